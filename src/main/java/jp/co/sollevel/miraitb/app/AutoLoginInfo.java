package jp.co.sollevel.miraitb.app;

import android.content.Context;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import jp.co.sollevel.miraitb.http.client.C1HttpClient;

/**
 * Webアプリへの自動ログイン情報(シングルトン)
 */
public class AutoLoginInfo {

	private static final String TAG = "AutoLoginInfo";

	/** 取得を待つ最大時間(ミリ秒)。UIスレッドから呼ばれるためANR(5秒)より短くする */
	private static final long JSON_WAIT_TIME = 4000;

	private static final AutoLoginInfo singleton = new AutoLoginInfo();

	public static AutoLoginInfo getInstance() {
		return singleton;
	}

	/** 取得したID */
	private String username = null;
	/** 取得したパスワード */
	private String password = null;

	private AutoLoginInfo() {
	}

	/**
	 * URLに該当するホワイトリストのフォーム認証情報を返す。無い場合はnull
	 */
	public FormAuth getFormAuth(String url) {
		List<FormAuth> formAuthList = WhiteListManager.getInstance().getFormAuthList();
		if (url != null && formAuthList != null) {
			for (FormAuth formAuth : formAuthList) {
				if (url.contains(formAuth.getUrl())) {
					return formAuth;
				}
			}
		}
		return null;
	}

	/**
	 * GetHiddenIdPass.doからIDとパスワードを取得する。
	 * 通信は別スレッドで行い、一定時間だけ終了を待つ。取得できない場合はどちらもnull
	 */
	public void getJson(final Context context, final String url) {
		username = null;
		password = null;

		FutureTask<JSONObject> task = new FutureTask<JSONObject>(new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				C1HttpClient client = new C1HttpClient(context);
				HttpResponse response = client.executeForJson(url);
				if (response == null) {
					return null;
				}
				return new JSONObject(EntityUtils.toString(response.getEntity(), HTTP.UTF_8));
			}
		});
		new Thread(task).start();

		try {
			JSONObject json = task.get(JSON_WAIT_TIME, TimeUnit.MILLISECONDS);
			if (json != null) {
				String id = json.getString("id");
				String pass = json.getString("password");
				username = id;
				password = pass;
			}
		} catch (Exception e) {
			Log.e(TAG, "ID・パスワードの取得に失敗", e);
			task.cancel(true);
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
