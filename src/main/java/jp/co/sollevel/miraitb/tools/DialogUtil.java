/*
 * Builds the app's alert dialogs. create maps a numeric dialog ID to a dialog. The network-loss
 * and USB warnings end the app through the application's kill when confirmed. The error-message
 * cases go to createErrorDialog with the caller's errorListener. sendShowDialogIntent starts
 * ShowDialogActivity with the ID as an extra.
 */
package jp.co.sollevel.miraitb.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.ShowDialogActivity;
import jp.co.sollevel.miraitb.app.OriginalApplication;

/**
 * ダイアログの生成をするクラス
 *
 */
public class DialogUtil implements Constants {

	/**
	 * 何もしないボタンリスナ
	 */
	public final static OnClickListener lazyOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	/**
	 * ダイアログを生成する
	 * @param context コンテキスト
	 * @param dialog ダイアログID
	 * @return ダイアログ
	 */
	public static Dialog create(Context context, int dialog,
			OnClickListener errorListener, OnClickListener listener) {
		// The application is captured as final so the finish listener can call kill when its
		// button is pressed.
		final OriginalApplication app = (OriginalApplication) context.getApplicationContext();
		AlertDialog alertDialog = null;

		OnClickListener finishListener = new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				app.kill();
			}
		};

		// Handled IDs are 9, 14, 15, 17, 22 and 23. Any other value leaves alertDialog null, and
		// null is returned.
		switch (dialog) {
		// No network: the single OK button kills the app.
		case 9:
			alertDialog = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.network_is_not_connected_title)
					.setMessage(R.string.network_is_not_connected_message)
					.setPositiveButton(R.string.dialog_ok, finishListener)
					.create();
			break;
		// The error dialogs for IDs 15, 17 and 14 differ only in message. Their OK button runs
		// errorListener, or just dismisses when it is null.
		case 15:
			alertDialog = createErrorDialog(context,
					context.getString(R.string.connect_homepage_error_message),
					errorListener);
			break;
		case 17:
			alertDialog = createErrorDialog(context,
					context.getString(R.string.connect_white_list_error_message),
					errorListener);
			break;
		case 14:
			alertDialog = createErrorDialog(context,
					context.getString(R.string.notfound_white_list_message),
					errorListener);
			break;
		// USB-connected warning. It cannot be cancelled, so back does not dismiss it, and the yes
		// button, which kills the app, is the only way out. The message is formatted with the app
		// name.
		case 22:
			alertDialog = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.finish_check)
					.setMessage(context.getString(R.string.usb_connected_message, context.getString(R.string.app_name)))
					.setPositiveButton(R.string.button_yes, finishListener)
					.setCancelable(false)
					.create();
			break;
		// Same as 22, but with the USB debugging message.
		case 23:
			alertDialog = new AlertDialog.Builder(context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.finish_check)
					.setMessage(context.getString(R.string.usb_debug_message, context.getString(R.string.app_name)))
					.setPositiveButton(R.string.button_yes, finishListener)
					.setCancelable(false)
					.create();
			break;
		}

		return alertDialog;
	}

	/**
	 * Resolves the string resource and delegates to the String version.
	 */
	public static AlertDialog createErrorDialog(Context c, int id,
			OnClickListener listener) {
		return createErrorDialog(c, c.getString(id), listener);
	}

	/**
	 * Titled with the app's error string. Both branches add an OK button, and a null listener
	 * leaves it only dismissing the dialog.
	 */
	public static AlertDialog createErrorDialog(Context c, String msg,
			OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c)
				.setTitle(R.string.error)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg);

		if (listener != null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}

		return builder.create();
	}

	/**
	 * Same content as createErrorDialog but with the system alert title. It returns the builder
	 * without creating the dialog, so callers can add buttons or options before create.
	 */
	public static AlertDialog.Builder createErrorDialogBuilder(Context c, String msg,
			OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg);

		if (listener != null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}

		return builder;
	}

	/**
	 * Yes/no variant. A null listener leaves that button only dismissing the dialog.
	 */
	public static AlertDialog createSettingErrorDialog(Context c, String msg, OnClickListener yeslistener,
			OnClickListener nolistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c)
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg);

		builder.setPositiveButton(R.string.button_yes, yeslistener);
		builder.setNegativeButton(R.string.button_no, nolistener);

		return builder.create();
	}

	/**
	 * ダイアログを表示するインテントを送信する
	 * @param context コンテキスト
	 * @param dialogid ダイアログID
	 */
	public static void sendShowDialogIntent(Context context, int dialogid) {
		Intent dialog = new Intent(context, ShowDialogActivity.class);
		// The dialog ID travels as an int extra under the key "dialogid".
		dialog.putExtra("dialogid", dialogid);
		context.startActivity(dialog);
	}

}
