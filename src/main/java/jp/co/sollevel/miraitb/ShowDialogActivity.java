/*
 * Shows one modal alert chosen by an integer id passed in the launching Intent under KEY. onResume
 * reads the id once, guarded by the shown flag, and dispatches to a builder method; any id without
 * one goes to DialogUtil.create. Message text comes from string resources and, for some ids, from
 * name lists held by the WhiteListManager and MalwareChecker singletons. Every dialog is set
 * non-cancelable, and the ones built here also consume Search and Menu presses, so the button is
 * the only way out. Most buttons use the inherited finishOnClickListener, while the upload-error
 * dialog uses noDialog.
 */
package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import java.util.List;

import jp.co.sollevel.miraitb.app.MalwareChecker;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.tools.DialogUtil;

/**
 * ダイアログを表示するActivityクラス
 */
public class ShowDialogActivity extends BaseActivity {

	/**
	 * Intent extra name that carries the dialog id read by onResume.
	 */
	public static final String KEY = "dialogid";
	private static final String TAG = "ShowDialogActivity";

	/**
	 * ダイアログを表示済みか (再開のたびに重ねて表示しない)
	 */
	private boolean shown = false;

	/**
	 * Activityを終了するOnClickListener
	 */
	private DialogInterface.OnClickListener finishDialog = new DialogInterface.OnClickListener() {

		// Given to DialogUtil.create for ids without a builder here; finish() closes this activity
		// along with the dialog.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	};

	/**
	 * 何もしないOnClickListener
	 */
	private DialogInterface.OnClickListener noDialog = new DialogInterface.OnClickListener() {

		// Used only by the upload-error dialog. An AlertDialog button dismisses its dialog on
		// click, so that dialog closes but this activity stays on screen.
		@Override
		public void onClick(DialogInterface dialog, int which) {

		}
	};

	/**
	 * ホワイトリストに含まれないアプリケーション、および、ホワイトリストに含まれるが許可されないアプリケーションの一覧を表示する
	 */
	private void showApplicationBlackListDialog() {

		// Builds up to two sections: names outside the whitelist, then whitelisted names that are
		// not permitted. Each name gets its own bullet line.
		StringBuffer message = new StringBuffer();
		List<String> blackList = WhiteListManager.getInstance().getApplicationBlackList();
		if (blackList != null && !blackList.isEmpty()) {
			// The heading is added only when there is at least one name, so an empty list adds
			// nothing to the message.
			message.append(getString(R.string.application_not_contains_white_list_message)+"\n");
		}
		for (String name : blackList) {
			message.append("・" + name + "\n");
		}

		// Second section. For example, with one name in each list the message reads heading,
		// bullet, blank line, heading, bullet.
		List<String> groupBlackList = WhiteListManager.getInstance().getApplicationGroupBlackList();
		if (blackList != null && !groupBlackList.isEmpty()) {
			// A blank line separates the sections only when the first section was written.
			if (blackList != null && !blackList.isEmpty()) {
				message.append("\n");
			}
			message.append(getString(R.string.application_contains_white_list_message)+"\n");
			for (String name : groupBlackList) {
				message.append("・" + name + "\n");
			}
		}
		// Not cancelable, so Back cannot dismiss it and the OK button is the only way to close it.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
				.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					// Returning true consumes Search and Menu presses while the dialog is up;
					// every other key returns false and gets default handling.
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						return ret;
					}
				}).create().show();
	}

	/**
	 * 許可されていないアプリケーションの起動を検出
	 */
	private void showBlackApplicationRunningDialog() {
		StringBuffer message = new StringBuffer();
		// The resource text is appended without a newline of its own, then one bullet line follows
		// per running app name.
		message.append(getString(R.string.black_application_running));
		List<String> list = WhiteListManager.getInstance().getBlackApplicationNameList();
		for (String name : list) {
			message.append("・" + name + "\n");
		}
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
		.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret;
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
					ret = true;
					break;
				default:
					ret = false;
					break;
				}
				return ret;
			}
		}).create().show();
	}

	/**
	 * マルウェアの存在を通知
	 */
	private void showMalwareExistDialog() {
		// Same layout as the running-app dialog: resource text, then one bullet line per name from
		// MalwareChecker.
		StringBuffer message = new StringBuffer();
		message.append(getString(R.string.malware_exist));
		List<String> list = MalwareChecker.getInstance().getMalwareList();
		for (String name : list) {
			message.append("・" + name + "\n");
		}
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
		.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret;
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
					ret = true;
					break;
				default:
					ret = false;
					break;
				}
				return ret;
			}
		}).create().show();
	}

	/**
	 * マルウェア送信管理サーバタイムアウトを通知
	 */
	private void showMalwareSendTimeoutDialog() {
		// Fixed resource message with no list, so no buffer is built here.
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
		.setMessage(getString(R.string.malware_send_timeout)).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
		.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret;
				switch (keyCode) {
				case KeyEvent.KEYCODE_SEARCH:
				case KeyEvent.KEYCODE_MENU:
					ret = true;
					break;
				default:
					ret = false;
					break;
				}
				return ret;
			}
		}).create().show();
	}

	/**
	 * マルウェア送信管理サーバへの通信エラーを通知
	 */
	private void showMalwareUploadErrorDialog() {
		// Titled as a confirmation rather than a check end. Its OK uses noDialog, so the activity
		// remains open after the dialog closes.
		StringBuffer message = new StringBuffer().append(getString(R.string.malware_server_connect_error));
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm)
				.setMessage(message.toString())
				.setPositiveButton(R.string.dialog_ok, noDialog)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// ret starts false and the switch has no default, which gives the same
						// result as the other key handlers.
						boolean ret = false;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						}
						return ret;
					}
				}).create().show();

	}

	/**
	 * 設定されていないバージョンからの起動を通知する。
	 */
	private void showNotAllowedVersionDialog() {

		// Fills the resource's format argument with the device's Android release string.
		String message = getString(R.string.white_list_not_allowed_version, Build.VERSION.RELEASE);
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
				.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						return ret;
					}
				}).create().show();
	}

	/**
	 * ユーザ一機能パスワードの入力エラーを通知
	 */
	private void showPasswordErrorDialog() {
		String message = getString(R.string.white_list_password_error);
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
				.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						return ret;
					}
				}).create().show();
	}

	/**
	 * ユーザ一機能パスワードの設定値エラー（桁数が不正）を通知
	 */
	private void showPasswordLengthSettingInvalidDialog() {
		// Single fixed resource message; closing it goes through finishOnClickListener like the
		// other check-end dialogs.
		StringBuffer message = new StringBuffer().append(getString(R.string.white_list_error_password_length));
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
				.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						return ret;
					}
				}).create().show();
	}

	/**
	 * ユーザ一機能パスワードの設定値エラー（設定文字種が不正）を通知
	 */
	private void showPasswordQuolitySettingInvalidDialog() {
		StringBuffer message = new StringBuffer().append(getString(R.string.white_list_error_password_quolity));
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.finish_check)
				.setMessage(message.toString()).setPositiveButton(R.string.dialog_ok, finishOnClickListener).setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						default:
							ret = false;
							break;
						}
						return ret;
					}
				}).create().show();
	}

	/**
	 * セッション維持機能の設定値エラーを通知
	 */
	private void showSessionKeepSettingErrorDialog() {
		StringBuffer message = new StringBuffer().append(getString(R.string.session_keep_setting_error));
		// Uses the confirm title, but unlike the upload-error dialog its OK goes through
		// finishOnClickListener.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm)
				.setMessage(message.toString())
				.setPositiveButton(R.string.dialog_ok, finishOnClickListener)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret = false;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						}
						return ret;
					}
				}).create().show();

	}

	/**
	 * セッションタイムアウトの設定値エラーを通知
	 */
	private void showSessionTimeoutErrorDialog() {
		StringBuffer message = new StringBuffer().append(getString(R.string.session_timeout_error));
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm)
				.setMessage(message.toString())
				.setPositiveButton(R.string.dialog_ok, finishOnClickListener)
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean ret = false;
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_MENU:
							ret = true;
							break;
						}
						return ret;
					}
				}).create().show();

	}

	/**
	 * Only logs. The shown flag stays set, so the next resume will not rebuild the dialog.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// A later onResume on the same instance returns here, so each instance shows at most one
		// dialog.
		if (shown) {
			return;
		}
		shown = true;
		// A missing extra yields Integer.MIN_VALUE, which matches no case and goes to the default
		// branch.
		int showDialogId = getIntent().getIntExtra(KEY, Integer.MIN_VALUE);
		// Ids 21, 30, 31, 33 to 39 and 45 have builders here. For example, id 36 shows the malware
		// list.
		switch (showDialogId) {
		case 21:
			showApplicationBlackListDialog();
			break;
		case 30:
			showNotAllowedVersionDialog();
			break;
		case 31:
			showPasswordErrorDialog();
			break;
		case 33:
			showBlackApplicationRunningDialog();
			break;
		case 34:
			showPasswordQuolitySettingInvalidDialog();
			break;
		case 35:
			showPasswordLengthSettingInvalidDialog();
			break;
		case 36:
			showMalwareExistDialog();
			break;
		case 37:
			showMalwareUploadErrorDialog();
			break;
		case 38:
			showSessionKeepSettingErrorDialog();
			break;
		case 39:
			showSessionTimeoutErrorDialog();
			break;
		case 45:
			showMalwareSendTimeoutDialog();
			break;
		default:
			// Any other id, including the missing-extra default, is handed to DialogUtil.create
			// with finishDialog as the listener and is made non-cancelable here.
			Dialog dialog = DialogUtil.create(this, showDialogId, finishDialog, null);
			dialog.setCancelable(false);
			dialog.show();
			break;
		}
	}

}
