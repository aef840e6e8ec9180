/*
 * Restarts the application's background task each time a broadcast arrives, using the
 * OriginalApplication passed to the constructor.
 */
package jp.co.sollevel.miraitb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.sollevel.miraitb.app.OriginalApplication;

public class ScreenOnReceiver extends BroadcastReceiver {
	private static final String TAG = "ScreenOnReceiver";
	private OriginalApplication mApp;

	public ScreenOnReceiver(OriginalApplication app) {
		mApp = app;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
			
		mApp.startBackgroundTask();
		
	}
}
