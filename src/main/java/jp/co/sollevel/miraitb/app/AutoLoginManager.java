package jp.co.sollevel.miraitb.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;

/**
 * 自動入力の保存値を管理する(シングルトン)
 */
public class AutoLoginManager {

	private static final String TAG = "AutoLoginManager";

	private static final AutoLoginManager singleton = new AutoLoginManager();

	public static AutoLoginManager getInstance() {
		return singleton;
	}

	/** 画面URLごとの保存値 */
	private Map<String, AutoLoginSaveItem> savedItems = new HashMap<String, AutoLoginSaveItem>();

	private AutoLoginManager() {
	}

	/**
	 * 保存値を読み込む
	 * @param context コンテキスト
	 */
	public synchronized void init(Context context) {
		savedItems.clear();
		// 形式: {"<画面URL>": {"<param>": "<値>", ...}, ...}
		String json = PreferenceUtil.getStringValue(context, R.string.pref_key_auto_login_form_data, null);
		if (json == null || json.length() == 0) {
			return;
		}
		try {
			JSONObject pages = new JSONObject(json);
			Iterator<String> urls = pages.keys();
			while (urls.hasNext()) {
				String url = urls.next();
				JSONObject page = pages.getJSONObject(url);
				Map<String, String> values = new HashMap<String, String>();
				Iterator<String> params = page.keys();
				while (params.hasNext()) {
					String param = params.next();
					values.put(param, page.getString(param));
				}
				savedItems.put(url, new AutoLoginSaveItem(values));
			}
		} catch (JSONException e) {
			Log.d(TAG, "init error: " + e.getMessage());
		}
	}

	/**
	 * @param url 画面のURL
	 * @return 保存値、無い場合はnull
	 */
	public synchronized AutoLoginSaveItem getSavedItem(String url) {
		if (url == null) {
			return null;
		}
		return savedItems.get(url);
	}
}
