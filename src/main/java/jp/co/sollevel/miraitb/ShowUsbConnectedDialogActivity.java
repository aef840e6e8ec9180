/*
 * Shows a single non-cancelable alert about a USB connection, with the app name filled into the
 * message and a Yes button handled by the inherited finishOnClickListener.
 */
package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import jp.co.sollevel.miraitb.base.BaseActivity;

public class ShowUsbConnectedDialogActivity extends BaseActivity {

	private void showUsbConnectedDialog() {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
		.setMessage(getString(R.string.usb_connected_message, getString(R.string.app_name)))
		.setPositiveButton(R.string.button_yes, finishOnClickListener).setCancelable(false).create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Posting to mHandler builds the dialog on a later pass of the handler's queue rather than
	    // inside onCreate itself.
	    mHandler.post(new Runnable() {
	    	
		      @Override
		      public void run() {
					showUsbConnectedDialog();
		      }
	    });
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Returns the same dialog as showUsbConnectedDialog for any id, for callers that use the
        // older showDialog mechanism.
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
		.setMessage(getString(R.string.usb_connected_message, getString(R.string.app_name)))
		.setPositiveButton(R.string.button_yes, finishOnClickListener).setCancelable(false).create();
	}

}
