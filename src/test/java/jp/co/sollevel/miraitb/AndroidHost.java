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
import android.content.pm.PackageInfo;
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

	/** 動いている Activity (先頭がランチャー、最後が前面) */
	public final List<Activity> activities = new ArrayList<Activity>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	/** 他のアプリに向けた Intent (このアプリのコンポーネントを名指ししないもの。起動せずに記録する)、起動された順 */
	public final List<IntentForResult> startedOutside = new ArrayList<IntentForResult>();
	/** 前面にいる他のアプリ (起動した Activity と要求)。いなければ null */
	private Activity outsideCaller;
	private IntentForResult outsideRequest;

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
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
		activities.add(controller.get());
		controllers.add(controller);
		return controller.get();
	}

	private ActivityController<? extends Activity> controller(Activity activity) {
		return controllers.get(activities.indexOf(activity));
	}

	/** 前面 (窓のフォーカスを持ち、onResume 済み) の Activity。他のアプリが前面なら null */
	private Activity front() {
		return outsideRequest == null && !activities.isEmpty() ? top() : null;
	}

	/** 一番上の Activity が起動した Activity を前面に出す: 覆われる Activity はフォーカスを失って onPause、新しい画面の後に onStop */
	private void open(IntentForResult next) throws Exception {
		Activity caller = top();
		Activity covered = front();
		if (covered != null) {
			controller(covered).windowFocusChanged(false).pause();
		}
		ComponentName component = next.intent.getComponent();
		if (component != null && component.getPackageName().equals(caller.getPackageName())) {
			outsideRequest = null;
			start(next.intent);
		} else {
			startedOutside.add(next);
			outsideCaller = caller;
			outsideRequest = next;
		}
		if (covered != null) {
			controller(covered).stop();
		}
	}

	/** 終わった Activity を外し、結果を下の Activity へ返す。前面だったなら下の Activity が前面に戻る (onRestart, onStart, onActivityResult, onResume) */
	private void close(Activity finished) throws Exception {
		ActivityController<? extends Activity> controller = controller(finished);
		boolean wasFront = finished == front();
		if (wasFront) {
			controller.windowFocusChanged(false).pause();
		}
		Activity caller = activities.get(activities.indexOf(finished) - 1);
		activities.remove(finished);
		controllers.remove(controller);
		if (wasFront) {
			controller(caller).restart();
		}
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		if (wasFront) {
			controller(caller).resume().windowFocusChanged(true);
			controller.stop();
		}
		controller.destroy();
	}

	/** 前面の他のアプリが (ユーザーの戻るで) 終わる: 起動した Activity に結果 (キャンセル) が返り、前面に戻る */
	public void returnFromOutside() throws Exception {
		IntentForResult request = outsideRequest;
		outsideRequest = null;
		ActivityController<? extends Activity> controller = controller(top());
		controller.restart();
		if (request.requestCode >= 0) {
			shadowOf(outsideCaller).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		}
		controller.resume().windowFocusChanged(true);
		runUntilSettled(3000);
	}

	/** 通知パネルを引き出して閉じる: 前面の Activity の窓がフォーカスを失い、また得る */
	public void pullNotificationShade() {
		controller(front()).windowFocusChanged(false).windowFocusChanged(true);
	}

	/** プロセスの終わり: Activity を破棄し、アプリの定期タスクを止める。終了要求 (static) もプロセスと共に消える */
	public void shutdown() {
		Activity front = front();
		for (ActivityController<? extends Activity> controller : controllers) {
			if (controller.get() == front) {
				controller.windowFocusChanged(false).pause().stop();
			}
			controller.destroy();
		}
		((OriginalApplication) RuntimeEnvironment.getApplication()).stopBackgroundTask();
		((OriginalApplication) RuntimeEnvironment.getApplication()).stopThinkFreeTask();
		OriginalApplication.isShutdown = false;
	}

	/** ホームページ設定 (ユーザーが設定画面で入れるもの) */
	public static void setHomepage(String url) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.pref_key_homepage), url).commit();
	}

	/** DoCAN Office (アプリが文書を渡すビューア) を端末に入れる */
	public static void installDocanOffice(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "jp.co.docanoffice_miraitb";
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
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
			// 起動の記録はアプリ全体で一つ: 起動したのは前面 (他のアプリが前面ならその下) の Activity とみなす
			for (IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
				open(next);
				changed = true;
			}
			for (Activity activity : new ArrayList<Activity>(activities)) {
				if (activity.isFinishing() && activities.indexOf(activity) > 0) {
					close(activity);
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
}
