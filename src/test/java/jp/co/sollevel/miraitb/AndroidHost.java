package jp.co.sollevel.miraitb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.sollevel.miraitb.app.OriginalApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric の上で Android の役をする: マニフェストのランチャー Activity を起動し、
 * アプリが起動した Activity を順に動かして、その結果を呼び出し元へ返す。
 */
public class AndroidHost {

	/** 動いている Activity (先頭がランチャー) */
	public final List<Activity> activities = new ArrayList<Activity>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

	/** ランチャー Activity を起動し、画面が落ち着く (新しい Activity が起動されなくなる) まで動かす */
	public Activity launch(long timeoutMillis) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity launcher = start(intent);
		runUntilSettled(timeoutMillis);
		return launcher;
	}

	private Activity start(Intent intent) throws Exception {
		setTopTask(intent.getComponent());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller.get());
		controllers.add(controller);
		return controller.get();
	}

	/** プロセスの終わり: Activity を破棄し、アプリの定期タスクを止める。終了要求 (static) もプロセスと共に消える */
	public void shutdown() {
		for (ActivityController<? extends Activity> controller : controllers) {
			controller.pause().stop().destroy();
		}
		((OriginalApplication) RuntimeEnvironment.getApplication()).stopBackgroundTask();
		OriginalApplication.isShutdown = false;
	}

	/** ホームページ設定 (ユーザーが設定画面で入れるもの) */
	public static void setHomepage(String url) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_key_homepage), url).commit();
	}

	/** 前面のタスク (アプリの BackgroundTask が見る) */
	private static void setTopTask(ComponentName component) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = component;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** 起動された Activity を動かし、終わったら結果を返す。何も起きなくなるか時間切れまで */
	public void runUntilSettled(long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			for (Activity activity : new ArrayList<Activity>(activities)) {
				IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
				if (next != null) {
					start(next.intent);
					changed = true;
				}
				if (activity.isFinishing() && activities.indexOf(activity) > 0) {
					activities.remove(activity);
					Activity caller = activities.get(activities.size() - 1);
					shadowOf(caller).receiveResult(activity.getIntent(),
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
					changed = true;
				}
			}
			// 進行中のダイアログ (チェック中・ログイン中) が出ている間は待つ
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (changed || (dialog instanceof ProgressDialog && dialog.isShowing())) {
				quietSince = System.currentTimeMillis();
			}
			setTopTask(top().getComponentName());
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 一番上の Activity */
	public Activity top() {
		return activities.get(activities.size() - 1);
	}

	/** ランチャーの WebView が最後に読み込んだ URL */
	public String loadedUrl() {
		WebView webView = activities.get(0).findViewById(R.id.main_webview);
		return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
	}

	/** ランチャーの画面で今見えている WebView (ポップアップがあればその一番上) */
	public WebView webView() {
		List<WebView> found = new ArrayList<WebView>();
		collect(activities.get(0).getWindow().getDecorView(), found);
		return found.isEmpty() ? null : found.get(0);
	}

	private static void collect(View view, List<WebView> found) {
		if (view instanceof WebView && view.getVisibility() != View.GONE) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/** 表示中のダイアログ (タイトルとメッセージ)。無ければ null */
	public String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		if (dialog instanceof AlertDialog) {
			return shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage();
		}
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/** 画面に出ているもの */
	public String screen() {
		return "activity: " + top().getClass().getSimpleName()
				+ "\nloaded url: " + loadedUrl()
				+ "\npage title: " + (webView() == null ? null : webView().getTitle())
				+ "\ndialog: " + dialogText();
	}

	/** Android の実行環境が最後に受けた捕まらない例外 (プロセスの終わり)。無ければ null */
	public static Throwable fatalException;

	// Android の実行環境はアプリより先に既定のハンドラを入れておく: 捕まらない例外でプロセスを終える
	static {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				System.err.println("FATAL EXCEPTION: " + thread.getName() + ": " + ex);
				fatalException = ex;
			}
		});
	}

	/** 終わって外された Activity を止める (onPause, onStop を動かす) */
	public void stopFinished() {
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(controllers)) {
			if (!activities.contains(controller.get())) {
				controller.pause().stop();
				controllers.remove(controller);
			}
		}
	}
}
