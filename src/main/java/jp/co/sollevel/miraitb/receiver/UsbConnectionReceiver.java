/*
 * Handles USB mass-storage broadcasts by storing the connection state as a boolean under the
 * pref_key_usb_connected key in default preferences. On connect it also opens a dialog activity.
 * Any other action is ignored.
 */
package jp.co.sollevel.miraitb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.sollevel.miraitb.BizReisen;
import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.ShowUsbConnectedDialogActivity;
import jp.co.sollevel.miraitb.app.ActivityMapManager;

public class UsbConnectionReceiver extends BroadcastReceiver {
	private static final String TAG = "UsbConnectionReceiver";

	private void processUsbConnected(Context context) {
		// The dialog is started only when a root BizReisen activity exists, but the connected flag
		// is written either way.
		BizReisen activity = ActivityMapManager.getInstance().getRootActivity();
		if (activity != null) {
            Intent intent = new Intent(activity, ShowUsbConnectedDialogActivity.class);
            activity.startActivity(intent);
		}
		
        SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(context.getString(R.string.pref_key_usb_connected), true);
    	// commit writes synchronously, so the flag is on disk before onReceive returns.
    	editor.commit();
	}
	
	private void processUsbDisConnected(Context context) {
        SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putBoolean(context.getString(R.string.pref_key_usb_connected), false);
    	editor.commit();
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// USB接続・抜去イベントの処理
		final String action = intent.getAction();
		Log.d(TAG, "action=" + action);
		
		// ACTION_UMS_CONNECTED sets the flag to true and ACTION_UMS_DISCONNECTED sets it to false.
		if (Intent.ACTION_UMS_CONNECTED.equals(action)) {
			processUsbConnected(context);
        }
		else if (Intent.ACTION_UMS_DISCONNECTED.equals(action)) {
			processUsbDisConnected(context);
        }		
	}
}
