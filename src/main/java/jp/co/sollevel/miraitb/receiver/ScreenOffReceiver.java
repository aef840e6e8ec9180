/*
 * When the screen turns off, blanks the root BizReisen activity and deletes its cache if one
 * exists. It then stops the application's background and ThinkFree tasks and flags that login is
 * required after sleep.
 */
package jp.co.sollevel.miraitb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.sollevel.miraitb.BizReisen;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;

public class ScreenOffReceiver extends BroadcastReceiver {
	private static final String TAG = "ScreenOffReceiver";
	private OriginalApplication mApp;

	public ScreenOffReceiver(OriginalApplication app) {
		mApp = app;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");

		BizReisen biz = ActivityMapManager.getInstance().getRootActivity();
		if (biz != null) {
			biz.loadBlank();
			biz.deleteCacheOnSleep();
		}
		mApp.stopBackgroundTask();
		mApp.stopThinkFreeTask();
		BizReisen.setLoginAfterSleep();
	}
}
