/*
 * Runs the whitelist check once while a progress dialog is shown. It then finishes with RESULT_OK
 * when the check passes and RESULT_CANCELED otherwise. State is static so it outlives a single
 * instance. If the activity is recreated mid-check, onCreate only redisplays the dialog with the
 * last status text, and the background task reports to the newest instance through activity.
 */
package jp.co.sollevel.miraitb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.sollevel.miraitb.app.WhiteListManager;

/**
 * セキュリティチェック中のダイアログを表示し、チェック結果を返すActivity
 */
public class StartCheckActivity extends Activity implements Constants {

	private static boolean isCheck = false;
	private static ProgressDialog securityCheckDialog = null;
	private static Timer timer = null;
	private static TimerTask task = null;
	private static String message = null;
	/** 今の画面 (回転で作り直されても、チェックの結果はこれに返す) */
	private static StartCheckActivity activity = null;

	/**
	 * Each instance registers this receiver for STATUS_CHANGE broadcasts. It shows the new status
	 * text and caches it in the static message so a recreated screen can redisplay it; a broadcast
	 * without a message extra changes nothing.
	 */
	private static final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != securityCheckDialog) {
				String message = intent.getExtras().getString("message");
				if (null != message) {
					securityCheckDialog.setMessage(message);
					StartCheckActivity.message = message;
				}
			}
		}

	};

	/**
	 * セキュリティチェック処理を行う。
	 */
	private void securityCheck() {
		securityCheckDialog = ProgressDialog.show(this, "", "セキュリティチェック中です...", true);
		securityCheckDialog.show();

		timer = new Timer();
		// Runs on the Timer's own thread 100 ms after scheduling. Calling cancel first makes the
		// timer one-shot, so its thread ends once this task returns.
		task = new TimerTask() {

			@Override
			public void run() {
				timer.cancel();

				// The check uses the starting instance as its context, while the result and finish
				// go to activity, the latest instance.
				if (WhiteListManager.getInstance().startCheckApplicationWhiteList(StartCheckActivity.this)) {
					activity.setResult(Activity.RESULT_OK);
				} else {
					activity.setResult(Activity.RESULT_CANCELED);
				}

				// Clearing isCheck and message lets the next launch start a fresh check instead of
				// redisplaying an old status.
				isCheck = false;
				message = null;
				securityCheckDialog.dismiss();
				activity.finish();
			}
		};
		timer.schedule(task, 100);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction("STATUS_CHANGE");
		registerReceiver(receiver, filter);

		// isCheck is static, so a recreated instance sees a check in progress and only restores
		// the dialog, using the cached status text when one has arrived.
		if (!isCheck) {
			isCheck = true;

			securityCheck();
		} else if (null == message) {
			securityCheckDialog = ProgressDialog.show(this, "", "セキュリティチェック中です...", true);
			securityCheckDialog.show();
		} else {
			securityCheckDialog = ProgressDialog.show(this, "", message, true);
			securityCheckDialog.show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes this instance's dialog window as it goes away; a recreated instance shows a fresh
		// dialog in onCreate.
		if (null != securityCheckDialog) {
			securityCheckDialog.dismiss();
		}

		unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
