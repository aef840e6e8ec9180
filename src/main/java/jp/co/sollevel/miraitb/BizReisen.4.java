package jp.co.sollevel.miraitb;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import jp.co.sollevel.miraitb.app.ActivationManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.sollevel.miraitb.log.ClashReporter;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity{
	private static boolean loginAfterSleep = false;
	private static boolean flickLoginCall = false;
	private static boolean showClashReport = false;

	private boolean isSSL = false;
	private String sslURL = null;
	private static String password = null;
	private boolean mShowing;
	private NotificationManager mNotificationManager;
	private TextView mDialogText;
	private Notification mSslNotification;
	private TextView tv_url;
	private WebView webview;
	AlertDialog mMoveDialog;
	HttpAuthHandler mHttpAuthHandler;
	AlertDialog mHttpAuthenicationDialog;
	
	String mHost;
	String mRealm;
	private AlertDialog mC1LoginDialog;
	
	private boolean firstStartup = false;

	private boolean isFirstStartup() {
		String homepage = mApp.getHomepage();
		return "".equals(homepage);
	}


	private void loadLogSetting() {
		long startTime = getLogStartTime(this);
		if (checkLogOutput(this)) {
			synchronized (DLog.enable) {
				DLog.enable = Boolean.TRUE;
				DLog.setStartTime(startTime);
			}
		}
	}

	private void loadUrl(String url) {
		webview.loadUrl(url);
	}

	private boolean nonSendReportExists() {
		ClashLogDataBaseHelper helper = new ClashLogDataBaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor mCursor = db.query("tbl_clash_report",
				new String[] { "id" }, // Which columns to return
				"send = 0 ", // Where clause
				null, // Where clause args
				null, // group by
				null, // having
				null, // order by
				null); // limit

		boolean ret = false;
		if (mCursor.moveToFirst() == true) {
			ret = true;
		}

		if (mCursor != null) {
			mCursor.close();
		}

		db.close();
		return ret;
	}

	private void notifySSL() {
		if (isSSL) {
			if (WhiteListManager.isApiUpper11() ) {
				mSslNotification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ssl)
					.setTicker(getString(R.string.notification_title_https))
					.setContentTitle(getString(R.string.notification_title_https))
					.setContentText(sslURL)
					.setWhen(System.currentTimeMillis())
					.getNotification();
				mSslNotification.flags = StartCheckActivitya.O;
			} else {
				mSslNotification.when = System.currentTimeMillis();
		
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplication(), 0, null, 0);
		
				mSslNotification.setLatestEventInfo(getApplication(),
						getString(R.string.notification_title_https), sslURL,
						contentIntent);
			}
			mNotificationManager.notify(1, mSslNotification);
		} else {
			mNotificationManager.cancel(1);
		}
	}

	private void preLoginAndErrorCheck(final String url) {
		DLog.log("preLoginAndErrorCheck url = " + url);
		if (WhiteListManager.getInstance().isMalwareServerError()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (url == null) {
						//再度preLogin実行
						preLogin(mApp.getHomepage());
					} else {
						processLogin(url, true,true);
					}
				}
			};
			StringBuffer message = new StringBuffer();
			message.append(getString(R.string.malware_server_connect_error));

			AlertDialog dialog = new AlertDialog.Builder(BizReisen.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm).setMessage(message.toString())
					.setPositiveButton(R.string.dialog_ok, listener)
					.setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {

							switch (keyCode) {
							case KeyEvent.KEYCODE_MENU:
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								return false;
							}
						}
					}).create();
			dialog.show();
		} else {
			Log.d("BizReisen", "preLoginAndErrorCheck URL = " +url);
			if (url == null) {
				preLogin(mApp.getHomepage());
			} else {
				processLogin(url, true,true);
			}
		}
	}

	private void printDir(File dir) {
		Log.d("BizReisen CACHE","[" + dir.getName() + "]");
		for (File f : dir.listFiles()) {
			if (f.isFile()) {
				Log.d("BizReisen CACHE",f.getName());
			} else {
				printDir(f);
			}
		}
	}

	private void processFirstStartup() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// 起動フラグON
		intent.putExtra("mode", SettingsActivity.Mode.Startup.toString());
		intent.putExtra("first_startup", "true");
		startActivityForResult(intent, StartCheckActivitya.J);
	}

	private void processLogin(String url) {
		processLogin(url, false);
	}

	private void processLogin(String url, boolean runOnUiThread) {
		processLogin(url, runOnUiThread, false);
	}

	private void processLogin(String url, boolean runOnUiThread,
			boolean skipC1loginDialog) {

		if (!WhiteListManager.getInstance().checkUrlWhiteList(url)) {
			showDialog(20);
		} else if (WhiteListManager.getInstance().showLoginDialog() && !skipC1loginDialog) {
			FlickKeyManager flickKeyManager = FlickKeyManager.getInstance();
			flickKeyManager.loadKeyMapping(this);
			if (WhiteListManager.getInstance().isFlickInput()
					&& flickKeyManager.isPasswordSet()) {
				if (!flickLoginCall) {
					Intent intent = new Intent(BizReisen.this,
							FlickLoginActivity.class);
					intent.putExtra("LOGIN_URL", url);
					intent.putExtra("USERNAME", mApp.getC1Username());
					startActivityForResult(intent, 21);
					flickLoginCall = true;
				}
			} else {
				if (runOnUiThread) {
					showC1LoginDialogOnUIThread(url);
				} else {
					showC1LoginDialog(url);
				}
			}
		} else {
			loadUrl(url);
			if (nonSendReportExists() && showClashReport == false) {
				showClashReport = true;
				ClashReporter.bugreport(BizReisen.this);
			}
		}
	}

	private void processStartup() {
		boolean isStarted = startupCheck();
		if (!isStarted) {
			processStartupSecond();
		}
	}

	private void processStartupSecond() {
		if (isFirstStartup()) {
			DLog.log("初回起動時");
			processFirstStartup();
			firstStartup = true;
		} else {
			// マルウェアチェック処理の呼び出し
			startActivityForResult(new Intent(this, StartCheckActivity.class),
					17);
		}
	}

	private void reloadWebPage() {
		String url = null;
		if (webview.getOriginalUrl() != null) {
			url = webview.getOriginalUrl();
		} else {
			url = webview.getUrl();
		}

		if (url == null || "".equals(url)) {
			return;
		}

		if (url.endsWith("Login.do")) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String username = sp.getString(getString(R.string.pref_key_username), "");
			String password = sp.getString(getString(R.string.pref_key_password), "");

			authAndLoad(url, username, password);
		} else {
			webview.reload();
		}
	}

	private void removeWindow() {

		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	private void resetProxySetting() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(getString(R.string.pref_key_proxy_url), "");
		spe.putString(getString(R.string.pref_key_proxy_port), "");
		spe.putString(getString(R.string.pref_key_amache_pass), "");
		spe.putString(getString(R.string.pref_key_proxy_whitelist), "");
		spe.putString(getString(R.string.pref_key_proxy_license), "");
		spe.commit();
	}

	private void saveC1UserInfo(String username, String password) {
		HashMap<String, String> preferences = new HashMap<String, String>();
		preferences.put(getString(R.string.pref_key_username), username);
		BizReisen.password = password;
		PreferenceUtil.savePreference(this, preferences);
	}

	public static void setLoginAfterSleep() {
		loginAfterSleep = true;
	}

	private boolean shouldLoadWhitelist() {
		return mApp.isHomepageChanged() || mApp.isWhitelistChanged()
				|| WhiteListManager.Status.Ready == WhiteListManager.getInstance().getStatus();
	}

	private boolean shouldLogin() {
		String url = webview.getUrl();
		return url == null || "".equals(url) || "about:blank".equals(url)
				|| mApp.isHomepageChanged();
	}

	private void showC1LoginDialog(final String url) {
		if (!StringUtil.isProxyCode(mApp.getHomepageOrg())) {
			webview.loadUrl("about:blank");
		}
		if (mC1LoginDialog != null) {
			mC1LoginDialog.dismiss();
		}
		LayoutInflater factory = LayoutInflater.from(BizReisen.this);
		View layout = factory.inflate(R.layout.c1_login_dialog, null);
		final EditText et_user = (EditText) layout
				.findViewById(R.id.c1_username);
		final EditText et_pass = (EditText) layout
				.findViewById(R.id.c1_password);

		et_user.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_user.setOnLongClickListener(new DisableLongCliskListener());
		et_pass.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_pass.setOnLongClickListener(new DisableLongCliskListener());
		String userId = ActivationManager.getInstance().getUserId();
		if (userId == null || userId.length() == 0) {
			et_user.setText(mApp.getC1Username());
		} else {
			// IDを固定+書き換え不可
			et_user.setText(userId);
			et_user.setEnabled(false);
			et_user.setFocusable(false);
			et_user.setFocusableInTouchMode(false);
		}

		if (mApp.isDebuggable()) {
			et_pass.setText(mApp.getC1Password());
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.login_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.login,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String username = et_user.getText().toString();
						String password = et_pass.getText().toString();
						saveC1UserInfo(username, password);
						authAndLoad(url, username, password);
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		mC1LoginDialog = builder.create();
		if (mApp.getC1Username() != null && mApp.getC1Username().length() > 0) {
			et_pass.requestFocus();
		} else {
			et_user.requestFocus();
		}
		mC1LoginDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mC1LoginDialog.show();
	}

	private void showC1LoginDialogOnUIThread(final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showC1LoginDialog(url);
			}
		});
	}

	private void showConnectionError(String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_connection_error)
				.setMessage(getString(R.string.connection_error, message))
				.setPositiveButton(R.string.dialog_ok, null).create().show();
	}

	private void showHttpAuthenication(final HttpAuthHandler handler, String thisHost,
			String thisRealm, String username, String password, int focusId) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.http_auth_dialog, null);
		EditText et_user = (EditText)v.findViewById(R.id.http_auth_username_edit);
		EditText et_pass = (EditText)v.findViewById(R.id.http_auth_password_edit);
		et_user.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_pass.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_user.setOnLongClickListener(new DisableLongCliskListener());
		et_pass.setOnLongClickListener(new DisableLongCliskListener());
		if (username != null) {
			EditText et = (EditText) v
					.findViewById(R.id.http_auth_username_edit);
			et.setText(username);
		}

		if (password != null) {
			EditText et = (EditText) v
					.findViewById(R.id.http_auth_password_edit);
			et.setText(password);
		}

		mHttpAuthHandler = handler;
		if (thisHost != null) {
			mHost = thisHost;
		}

		if (thisRealm != null) {
			mRealm = thisRealm;
		}

		TextView textview = (TextView) v.findViewById(R.id.host_view);
		textview.setText(thisHost);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(mRealm);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setView(v);
		dialog.setPositiveButton(R.string.auth_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText et1 = (EditText) v
								.findViewById(R.id.http_auth_username_edit);
						EditText et2 = (EditText) v
								.findViewById(R.id.http_auth_password_edit);
						final String username = et1.getText().toString();
						final String password = et2.getText().toString();
						webview.setHttpAuthUsernamePassword(mHost, mRealm,
								username, password);
						handler.proceed(username, password);
						mHttpAuthHandler = null;
						mHttpAuthenicationDialog = null;
					}
				});
		dialog.setNegativeButton(R.string.auth_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.cancel();
						mHttpAuthHandler = null;
						mHttpAuthenicationDialog = null;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handler.cancel();
				mHttpAuthHandler = null;
				mHttpAuthenicationDialog = null;
			}
		});
		AlertDialog dlg = dialog.create();
		if (focusId != 0) {
			v.findViewById(focusId).requestFocus();
		} else {
			v.findViewById(R.id.http_auth_username_edit).requestFocus();
		}
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.show();
		mHttpAuthenicationDialog = dlg;
	}

	private void showHttpError(int code) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.dialog_title_connection_error)
		.setMessage(getString(R.string.http_error, code))
		.setPositiveButton(R.string.dialog_ok, null).create().show();
	}

	private boolean showLoginDialog(String url) {
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		// URL endings that require the C1 login
		String[] urls = {
				"StartPage.do",
				"/c1scripts",
				"/c1scriptssp",
				"/c1notsp",
				"/c1checkid"
		};

		for (String target : urls) {
			if (url.endsWith(target)) {
				return true;
			}
		}
		return false;
	}

	private void showMove(String def_url) {
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.dialog_url, null);
		tv_url = (TextView) view.findViewById(R.id.url_edit);

		tv_url.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		tv_url.setOnLongClickListener(new DisableLongCliskListener());

		if (!"about:blank".equals(def_url)) {
			tv_url.setText(def_url);
		}

		view.computeScroll();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_move))
				.setView(view)
				.setPositiveButton(R.string.dialog_move,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								String url = tv_url.getText().toString();
								if (!"".equals(url)) {

									if (!WhiteListManager.getInstance().checkUrlWhiteList(
											url)) {
										// ALERT1:URL移動メニューで、リストに含まれないURLを入力した場合
										showDialog(StartCheckActivitya.S);
										mMoveDialog = null;
										return;
									}

									if (!url.startsWith("http")) {
										url = getString(R.string.bookmark_prefix)
												+ url;
									}
									if (showLoginDialog(url)) {
										processLogin(url);
									} else {
										webview.loadUrl(url);
									}
								}
								mMoveDialog = null;
							}
						})
				.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mMoveDialog = null;
							}
						});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		tv_url.requestFocus();
		mMoveDialog = dialog;
	}
}
