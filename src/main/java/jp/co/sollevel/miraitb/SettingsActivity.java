/*
 * Builds and runs the browser's settings screen: it loads the preference layout from XML, then
 * adds connection, restriction, debug, log, version and policy items in code according to the
 * requested mode. Changes to the homepage and whitelist are vetted in change listeners; a
 * non-empty whitelist is checked over the network on a worker thread and saved through the UI
 * handler. The back key is intercepted so the homepage can be validated and a company code can be
 * checked before leaving, and so the application learns which values changed since the screen
 * opened. Log output can be switched on and off, and switching it off mails an encrypted log
 * archive.
 */
package jp.co.sollevel.miraitb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BasePreferenceActivity;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.sollevel.miraitb.listener.SaveSettingListener;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.log.SDLog;
import jp.co.sollevel.miraitb.tools.DeviceManager;
import jp.co.sollevel.miraitb.tools.DialogUtil;
import jp.co.sollevel.miraitb.tools.FileUtil;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * Handles back-key validation itself and refreshes item summaries from onSharedPreferenceChanged,
 * which is registered only between onResume and onPause.
 */
public class SettingsActivity extends BasePreferenceActivity {

	public static final String TAG = "SettingsActivity";
	/**
	 * Intent extra key; only the exact string "true" turns on first-startup handling of the
	 * homepage item.
	 */
	public static final String FIRST_STARTUP = "first_startup";
	/**
	 * Intent extra key whose value must be an exact Mode constant name, because Mode.valueOf
	 * throws IllegalArgumentException for any other string; a missing extra means Normal.
	 */
	public static final String PARAM_MODE = "mode";

	/**
	 * Startup matches no case in initPreferenceScreen, so it shows only the shared connection
	 * items plus the log, version and policy sections.
	 */
	enum Mode {
		Startup, Normal, Debug
	}

	/**
	 * 初回起動時の設定画面か否か
	 */
	private boolean firstStartup = false;

	/**
	 * SettingsActivity表示時のホームページ値
	 */
	private String beforeHomepage;

	/**
	 * SettingsActivity表示時のホワイトリスト値
	 */
	private String beforeWhitelist;

	/**
	 * SettingsActivity表示時のアクティベーション値
	 */
	private String beforeActivationCode;

	/**
	 * RootのPreferenceScreen
	 */
	private PreferenceScreen ps_root;

	/**
	 * 制限機能カテゴリー
	 */
	private PreferenceCategory pc_limit_function;

	/**
	 * 通常（運用）モード時のPreferenceメンバ
	 */
	private CheckBoxPreference cb_restriction;
	private CheckBoxPreference cb_limit_url;
	private CheckBoxPreference cb_limit_bookmarkdisp;
	private CheckBoxPreference cb_limit_bookmarkadd;

	/**
	 * ホームページのEditTextPreference
	 */
	private EditTextPreference et_homepage;

	/**
	 * ホワイトリストのEditTextPreference
	 */
	private EditTextPreference et_whitelist;

	/**
	 * アクティベーションコードのEditTextPreference
	 */
	private EditTextPreference et_activation;

	/**
	 * 「はい」ボタン処理（設定保存）
	 */
	private SaveSettingListener yesListener;

	/**
	 * mailerが起動されたかどうか
	 */
	private static boolean mailerStart = false;

	/**
	 * Static, so the flag outlives this activity instance; it is set true when the log mail
	 * chooser is launched and cleared when that chooser returns with request code 23 or through
	 * setMailerStartFalse.
	 */
	public static boolean isMailerStart() {
		return mailerStart;
	}

	public static void setMailerStartFalse() {
		mailerStart = false;
	}

	/**
	 * 接続確認プログレスダイアログ
	 */
	private ProgressDialog progressDialog;

	/**
	 * 戻るキーで行った企業コードの接続確認の結果 (確認の結果で戻るを処理する間だけ入る)
	 */
	private Boolean companyCodeChecked = null;

	/**
	 * Constructor
	 */
	public SettingsActivity() {
		// Created once per activity; CheckConnectionThread fills in its key and value before
		// showing the error dialog, so choosing yes saves the value that failed the connection
		// check.
		yesListener = new SaveSettingListener(this);
	}

	/**
	 * 接続確認プログレスダイアログ
	 */
	class CheckConnectionProgressDialog extends ProgressDialog {

		/**
		 * Cannot be cancelled by the user, so it stays up until stopProgress dismisses it after
		 * the check thread finishes.
		 */
		public CheckConnectionProgressDialog(Context context) {
			super(context);
			this.setMessage(context.getString(R.string.now_check_connection));
			this.setIndeterminate(true);
			this.setCancelable(false);
		}
	}

	/**
	 * 接続確認処理タスク
	 */
	class CheckConnectionThread extends Thread {

		/**
		 * The preference key and the raw value entered; the value, not the joined URL, is what
		 * gets saved.
		 */
		private String key;
		private String url;
		private AlertDialog dialog;

		/**
		 * The dialog is built here on the UI thread, ahead of the network work, so run only has to
		 * show it.
		 */
		public CheckConnectionThread(String key, String url, int errCode) {
			this.key = key;
			this.url = url;
			this.dialog = createDialog(errCode);
		}

		/**
		 * Only the codes 16 and 18 yield a dialog; any other code returns null.
		 */
		private AlertDialog createDialog(int urlType) {
			AlertDialog dialog = null;
			String message = null;
			switch (urlType) {
			case 16:
				message = getString(R.string.connect_homepage_error_message);
				message += getString(R.string.save_setting_question);
				dialog = DialogUtil.createSettingErrorDialog(
						SettingsActivity.this, message, yesListener, null);
				break;
			case 18:
				message = getString(R.string.connect_white_list_error_message);
				message += getString(R.string.save_setting_question);
				dialog = DialogUtil.createSettingErrorDialog(
						SettingsActivity.this, message, yesListener, null);
				break;
			}
			return dialog;
		}

		@Override
		public void run() {
			// Runs off the UI thread because checkConnection does network I/O; all UI work and
			// saving is posted back through mHandler.
			C1HttpClient client = new C1HttpClient(SettingsActivity.this);
			String targetURL = null;
			// ホワイトリストの場合はURLを連結
			if (key.equals(getString(R.string.pref_key_white_list))) {
				// A whitelist entry is treated as a path under the current homepage's host, so the
				// two are joined before the check.
				String homepage = mApp.getHomepageOrg();
				String head = StringUtil.getHost(homepage);
				// 先頭の「/」(スラッシュ)を削除
				String path = url.startsWith("/") ? url.substring(1) : url;
				// For example, an entry "/docs/a" becomes "docs/a" and is appended to whatever
				// StringUtil.getHost returns for the stored homepage.
				targetURL = head + path;

			} else if (key.equals(getString(R.string.pref_key_homepage2))) {
				// The secondary homepage key is resolved relative to the stored homepage through
				// StringUtil.concatURL; any other key is checked as given.
				targetURL = StringUtil.concatURL(mApp.getHomepageOrg(), url);
			} else {
				targetURL = url;
			}

			// On failure the value is not saved; the dialog asks whether to save anyway, and its
			// yes button uses the key and value stored in yesListener here.
			if (!client.checkConnection(targetURL)) {
				yesListener.setKey(key);
				yesListener.setValue(url);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						dialog.show();
					}
				});
			} else {
				// On success the value is saved on the UI thread, which in turn fires
				// onSharedPreferenceChanged and refreshes the item's summary.
				mHandler.post(new Runnable(){
					@Override
					public void run(){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put(key, url);
						PreferenceUtil.savePreference(SettingsActivity.this, params);
					}
				});
			}
			// 処理完了
			mHandler.post(new Runnable() {
				// Posted last, so the handler runs it after the save or the dialog show queued
				// above, and the progress dialog closes only once the outcome is on screen.
				@Override
				public void run() {
					stopProgress();
				}
			});
		}

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of BACK is intercepted; key-up and all other keys fall through to the
		// default handling.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			// 戻るキーを押下
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// ホームページが入っていなかった場合
				if (!validateHomepage()) {
					// Leaving is refused while the stored homepage is null or empty.
					DialogUtil.createErrorDialog(this,
							getString(R.string.empty_homepage), null).show();
					// Returning true consumes the press, so the activity stays open.
					return true;
				} else if (companyCodeChecked == null && StringUtil.isProxyCode(mApp.getHomepageOrg())) {
					// 企業コードの接続確認は UI スレッドの外で行い、結果を持って戻るをもう一度処理する
					new Thread() {
						@Override
						public void run() {
							// The company-code check does network I/O, so it runs on a plain
							// thread and only its result is handed back to the UI thread.
							final boolean ret = checkCompanyCode();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Stores the result, replays a synthetic BACK down and up so
									// this method runs again and takes the FALSE or the success
									// branch, then resets to null so that the next real press
									// checks again.
									companyCodeChecked = ret;
									dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
									dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
									companyCodeChecked = null;
								}
							});
						}
					}.start();
					// The original press is consumed while the check runs; leaving happens only
					// through the replayed event.
					return true;
				} else if (Boolean.FALSE.equals(companyCodeChecked)) {
					// A failed check shows an error with a single button that does nothing, and
					// the user stays on this screen.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this).setTitle(R.string.company_code_error);
					alertDialog.setPositiveButton(R.string.button_yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 何もしない
									return;
								}
							});
					alertDialog.show();
					return true;
				} else {
					// Reached with a non-proxy homepage or a passed check; each change flag is
					// recorded on the application, and a changed homepage or whitelist sets the
					// whitelist manager's status to Ready.
					if (homepageChanged()) {
						// ホームページが変更されている場合
						mApp.setHomepageChanged(true);
						WhiteListManager.getInstance().setStatus(
								WhiteListManager.Status.Ready);
					} else {
						mApp.setHomepageChanged(false);
					}
					if (whitelistChanged()) {
						// ホワイトリストが変更されている場合
						mApp.setWhitelistChanged(true);
						WhiteListManager.getInstance().setStatus(
								WhiteListManager.Status.Ready);
					} else {
						mApp.setWhitelistChanged(false);
					}
					// Both branches hand the event to the superclass so the activity closes; they
					// differ only in the activation flag.
					if (activationCodeChanged()) {
						mApp.setActivationCodeChanged(true);
						return super.dispatchKeyEvent(event);
					} else {
						mApp.setActivationCodeChanged(false);
						return super.dispatchKeyEvent(event);
					}
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The XML layout must be loaded before initPreferenceScreen, because the homepage and
		// whitelist items are looked up from it by key.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Intent intent = getIntent();
		// Intentから情報取得
		String param = intent.getStringExtra(PARAM_MODE);
		// デバッグ用
		Log.d(TAG, "mode=" + param);

		// ログ出力処理
		BizReisen.checkLogOutput(this);

		Mode mode = null;
		if (param == null) {
			mode = Mode.Normal;
		} else {
			// Throws IllegalArgumentException if the extra is not exactly Startup, Normal or
			// Debug.
			mode = Mode.valueOf(Mode.class, param);
		}
		// 初回か否か
		param = intent.getStringExtra(FIRST_STARTUP);
		// Any other value, including "TRUE", leaves firstStartup false.
		if (param != null && param.equals("true")) {
			this.firstStartup = true;
		}

		// Must run before the snapshots below: with a company-code homepage it clears the stored
		// whitelist, and the baseline then already holds that cleared value.
		this.initPreferenceScreen(mode);

		// Homepageを覚える
		beforeHomepage = mApp.getHomepageOrg();
		// These snapshots are the baseline that homepageChanged, whitelistChanged and
		// activationCodeChanged compare against when the user presses back.
		beforeWhitelist = getWhitelist();
		// アクティベーションを覚える
		beforeActivationCode = getActivationCode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Summaries are refreshed only while the screen is in the foreground; the listener is
		// removed again in onPause.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Preference画面初期処理
	 */
	private void initPreferenceScreen(Mode mode) {
		// rootとなるPreferenceScreenを取得
		// xmlでは記述できないインスタンス用
		this.ps_root = this.getPreferenceScreen();

		// デバッグ／通常モードで必ず共通する設定項目
		this.initCommonPreferenceScreen();

		// Debug also calls the Normal setup, so debug mode shows every restriction item plus the
		// debug category.
		switch (mode) {
		case Normal:
			this.initNormalPreferenceScreen();
			break;
		case Debug:
			this.initDebugPreferenceScreen();
			break;
		}

		// デバッグ／通常モードで必ず共通する設定項目
		this.initVersion();
		// Categories appear in the order they are added to the root, so log output comes before
		// version and security policy.
		this.initLogOutput();
		this.initSecurityPolicy();
	}

	/**
	 * 制限機能（通常Mode項目も含め）／デバッグモード共通の項目（カテゴリ：接続先の設定）
	 */
	private void initCommonPreferenceScreen() {
		// ホームページ設定
		String homepage = mApp.getHomepageOrg();
		// ホワイトリスト設定
		String whitelist = getWhitelist();
		// Comes from the XML layout, so the key string must match the one in R.xml.preferences or
		// the cast and calls below fail.
		et_homepage = (EditTextPreference) findPreference(getString(R.string.pref_key_homepage));
		// 入力チェック用
		et_homepage.setText(homepage);
		// バレバレなのを弱く
		et_homepage.setSummary(mask(homepage));

		// Returning true lets the preference persist newValue after this listener; returning false
		// rejects it.
		et_homepage
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						boolean ret = true;

						// A proxy code made of digits switches the screen to activation-code
						// entry, a proxy code with other characters is rejected, and any other
						// value is treated as a plain homepage URL.
						String value = newValue.toString();
						// 企業コードが設定されたか
						if (StringUtil.isProxyCode(value)) {
							if (StringUtil.isDigit(value)) {
								// アクティベーションコードも入れてもらう
								removeWhitelistPreference();
								et_homepage.getEditText().setInputType(
										InputType.TYPE_CLASS_TEXT
												| InputType.TYPE_TEXT_VARIATION_PASSWORD);
								// The activation item is added only once; showActivationCodeDialog
								// then prompts for the code immediately.
								addActivationPreference();
								showActivationCodeDialog();
							} else {
								// 企業コード形式ではない
								String errorMsg = getString(R.string.invalid_startup_url);
								AlertDialog.Builder dialog = new AlertDialog.Builder(
										SettingsActivity.this)
										.setTitle(
												android.R.string.dialog_alert_title)
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setMessage(errorMsg);
								dialog.setPositiveButton(R.string.button_yes,
										yesListener);
								dialog.show();
								// Rejected, so the stored homepage keeps its previous value.
								ret = false;
							}
						} else {
							// 企業コードではない
							et_homepage.getEditText().setInputType(
									InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_NORMAL);
							// removeActivationPreference clears the homepage text, but because
							// this listener then returns true the preference persists newValue
							// afterwards.
							removeActivationPreference();
							addWhitelistPreference();
						}
						return ret;
					}
				});

		// 「全て選択」「切り取り」「コピー」の3項目のみメニューに追加
		et_homepage.getEditText().setOnCreateContextMenuListener(
				new LimitCopyPasteOnCreateContextMenuListener());
		// ロングタップ禁止
		et_homepage.getEditText().setOnLongClickListener(
				new DisableLongCliskListener());

		// ホームページ変更
		et_homepage
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// True is returned only in the company-code case, which consumes the
						// click; the other paths return false and show the edit dialog themselves.
						boolean ret = false;

						String homepage = mApp.getHomepageOrg();

						// 初回設定時
						if (firstStartup) {
							// ダイアログ表示
							((EditTextPreference) preference).getDialog().show();
						} else if (StringUtil.isProxyCode(homepage)) {
							// 企業コードの場合はリセットして再起動
							((EditTextPreference) preference).getDialog().hide();

							AlertDialog.Builder dialog = new AlertDialog.Builder(
									SettingsActivity.this)
									.setTitle(android.R.string.dialog_alert_title)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setMessage(
											R.string.reset_startupurl_and_restart);
							dialog.setPositiveButton(R.string.button_yes,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// allReset runs before restart on the root activity,
											// so the restarted app starts from the reset state.
											ActivityMapManager
													.getInstance()
													.getRootActivity()
													.allReset();
											ActivityMapManager
													.getInstance()
													.getRootActivity()
													.restart();
										}

									});
							dialog.show();
							ret = true;
						} else {
							// ダイアログ表示
							((EditTextPreference) preference).getDialog().show();
						}

						return ret;
					}
				});

		// ホワイトリスト処理
		et_whitelist = (EditTextPreference) findPreference(getString(R.string.pref_key_white_list));
		// 直接値を設定するので、EditTextにsetText()は不要
		et_whitelist.setSummary(whitelist);

		et_whitelist
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// A false result keeps the preference from persisting the value here; the
						// check thread saves it later.
						boolean ret = false;

						String key = getString(R.string.pref_key_white_list);
						String whitelist = newValue.toString();

						// 空文字の場合は接続確認せずに設定保存
						if ("".equals(whitelist)) {
							ret = true;
						} else {
							// ここでプログレスダイアログを開始
							startProgress();
							new CheckConnectionThread(key, whitelist,
									18).start();
							ret = false;
						}
						return ret;
					}
				});

		// 「全て選択」「切り取り」「コピー」の3項目のみメニューに追加
		et_whitelist.getEditText().setOnCreateContextMenuListener(
				new LimitCopyPasteOnCreateContextMenuListener());
		// ロングタップ禁止
		et_whitelist.getEditText().setOnLongClickListener(
				new DisableLongCliskListener());

		// 企業コードで設定されたホームページの場合
		if (StringUtil.isProxyCode(homepage)) {
			// 入力タイプを、password用に変更
			// (0x00000080 + 0x00000001)
			et_homepage.getEditText().setInputType(
					InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
			// With a company-code homepage the whitelist item is hidden (clearing its stored
			// value), the activation item is shown, and it is filled from the stored code.
			removeWhitelistPreference();
			addActivationPreference();
			setDefaultActivationCode();

		} else {
			// 企業コードではなくホームページが設定されている場合
			et_whitelist.setEnabled(true);
		}
	}

	/**
	 * アクティベーションコードの表示を追加
	 */
	private void addActivationPreference() {
		// Created lazily and only when absent, so repeated calls add the item once;
		// removeActivationPreference sets it back to null so it can be built again.
		if (this.et_activation == null) {
			this.et_activation = new EditTextPreference(this);
			this.et_activation.setTitle(R.string.pref_title_activation_code);
			this.et_activation
					.setDialogTitle(R.string.pref_title_activation_code);

			// The key links this item to the stored activation code, so its text is persisted and
			// onSharedPreferenceChanged sees updates to it.
			this.et_activation.setKey(getString(R.string.pref_key_activation));

			// 「全て選択」「切り取り」「コピー」の3項目のみメニューに追加
			this.et_activation.getEditText().setOnCreateContextMenuListener(
					new LimitCopyPasteOnCreateContextMenuListener());
			// ロングタップ禁止
			this.et_activation.getEditText().setOnLongClickListener(
					new DisableLongCliskListener());

			PreferenceCategory pc_homepage_setting = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
			// Placed in the connection category that also holds the homepage item.
			pc_homepage_setting.addPreference(et_activation);
		}

	}

	/**
	 * Does nothing if the activation item has not been added.
	 */
	private void showActivationCodeDialog() {
		if (this.et_activation != null) {
			final EditText editView = new EditText(this);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.pref_title_activation_code)
					.setView(editView)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String code = editView.getText().toString();
									et_activation.setSummary(code);
									// setText persists the code, which fires
									// onSharedPreferenceChanged; a cancelled dialog stores
									// nothing.
									et_activation.setText(code);
								}
							})
					.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			// ソフトキーボードの直接表示
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
		}
	}

	/**
	 * Besides removing the item, this clears the stored homepage text and drops the field so a
	 * later add recreates it.
	 */
	private void removeActivationPreference() {
		if (this.et_activation != null) {
			PreferenceCategory pc_homepage_setting = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
			pc_homepage_setting.removePreference(this.et_activation);
			et_homepage.setText("");
			this.et_activation = null;
		}

	}

	/**
	 * ホワイトリストの表示を追加
	 */
	private void addWhitelistPreference() {
		PreferenceCategory pc_homepage_setting = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
		// Re-adds the field kept from the XML layout; et_whitelist itself is never set to null.
		pc_homepage_setting.addPreference(et_whitelist);
	}

	/**
	 * ホワイトリストの表示を削除
	 */
	private void removeWhitelistPreference() {
		PreferenceCategory pc_homepage_setting = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_title1));
		pc_homepage_setting.removePreference(this.et_whitelist);
		// setText persists the empty string, so hiding the item also clears the stored whitelist.
		et_whitelist.setText("");
	}

	/**
	 * デフォルトのアクティベーションコードの値を設定
	 */
	private void setDefaultActivationCode() {
		// Reads the stored code, default "", and shows it only if the activation item exists.
		String code = getActivationCode();
		if (this.et_activation != null) {
			this.et_activation.setText(code);
			this.et_activation.setSummary(code);
		}
	}

	/**
	 * デバッグモードの項目を追加
	 */
	private void initDebugPreferenceScreen() {
		// 通常モードの設定項目を追加
		this.initNormalPreferenceScreen();

		// 「デバッグ」カテゴリー領域を作成
		PreferenceCategory cat = new PreferenceCategory(this);
		// 「デバッグ」カテゴリー領域のタイトル
		cat.setTitle("デバッグ");

		// ＜デバッグ用＞
		// SDカードログ出力用設定
		CheckBoxPreference cb_sdlog = new CheckBoxPreference(this);
		cb_sdlog.setTitle("SDカードログ出力");
		// The checkbox state is copied into the SDLog flag on each click, with a toast confirming
		// the new state.
		cb_sdlog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				synchronized (SDLog.enable) {
					SDLog.enable = ((CheckBoxPreference) preference)
							.isChecked();
					// ＜デバッグ用＞
					if (SDLog.enable) {
						Toast.makeText(SettingsActivity.this, "出力開始",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SettingsActivity.this, "出力終了",
								Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			}
		});

		// 内部ファイル一覧
		Preference content = new Preference(this);
		content.setTitle("内部ファイル一覧");
		content.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				StringBuilder sb = new StringBuilder();

				// Lists the app's internal files directory; a missing or empty directory shows a
				// "no files" message.
				File dirFile = new File("/data/data/" + getPackageName()
						+ "/files/");
				String[] fileList = dirFile.list();
				if (fileList == null || fileList.length == 0) {
					sb.append("ファイルはありません。");
				} else {
					for (String fileNm : fileList) {
						sb.append(fileNm + "\n");
					}
				}

				new AlertDialog.Builder(SettingsActivity.this).setMessage(
						sb.toString()).create().show();

				// Returning false leaves the preference's default click handling in place.
				return false;
			}
		});

		// rootに「デバッグ」カテゴリー領域追加
		ps_root.addPreference(cat);
		// 「デバッグ」カテゴリー領域の下に設定項目を持たせる
		cat.addPreference(cb_sdlog);
		cat.addPreference(content);
	}

	/**
	 * 通常モードの項目を追加
	 */
	private void initNormalPreferenceScreen() {
		// 制限機能カテゴリー領域を作成
		pc_limit_function = new PreferenceCategory(this);
		// 制限機能カテゴリー領域のタイトル
		pc_limit_function.setTitle(R.string.pref_category_title2);

		// 制限機能カテゴリー領域をrootに追加
		ps_root.addPreference(pc_limit_function);

		// 制限機能カテゴリ項目１「設定変更の制限」
		cb_restriction = new CheckBoxPreference(this);
		// 制限機能カテゴリ項目２「URL入力時の制限」
		cb_limit_url = new CheckBoxPreference(this);
		// 制限機能カテゴリ項目３「ブックマークの一覧表示の制限」
		cb_limit_bookmarkdisp = new CheckBoxPreference(this);
		// 制限機能カテゴリ項目４「ブックマーク追加の制限」
		cb_limit_bookmarkadd = new CheckBoxPreference(this);

		// The checkboxes are attached before their keys and dependencies are set, so setDependency
		// can find the restriction box in the same screen.
		pc_limit_function.addPreference(cb_restriction);
		pc_limit_function.addPreference(cb_limit_url);
		pc_limit_function.addPreference(cb_limit_bookmarkdisp);
		pc_limit_function.addPreference(cb_limit_bookmarkadd);

		// 設定変更をロック
		String key_restriction = getString(R.string.pref_key_restriction);
		cb_restriction.setKey(key_restriction);
		cb_restriction.setTitle(R.string.pref_title_restriction);
		cb_restriction
				.setDefaultValue(OriginalApplication.DEFAULT_RESTRICTION);
		cb_restriction.setSummaryOn(R.string.pref_summery_restriction_on);
		cb_restriction.setSummaryOff(R.string.pref_summery_restriction_off);

		// The initial state is read from storage, falling back to the application default parsed
		// as a Boolean.
		cb_restriction.setChecked(PreferenceUtil.getBooleanValue(this,
				key_restriction,
				Boolean.valueOf(OriginalApplication.DEFAULT_RESTRICTION)));

		// URL入力時の制限
		String key_limit_url = getString(R.string.pref_key_limit_url);
		cb_limit_url.setKey(key_limit_url);
		cb_limit_url.setTitle(R.string.pref_title_limit_url);
		// Disabled whenever the restriction checkbox is unchecked.
		cb_limit_url.setDependency(key_restriction);
		cb_limit_url.setSummaryOn(R.string.pref_summery_limit_url_on);
		cb_limit_url.setSummaryOff(R.string.pref_summery_limit_url_off);
		cb_limit_url.setChecked(PreferenceUtil.getBooleanValue(this,
				key_limit_url,
				Boolean.valueOf(OriginalApplication.DEFAULT_LIMIT_URL)));

		// ブックマークの一覧表示を禁止
		String key_limit_bookmarkdisp = getString(R.string.pref_key_limit_bookmarkdisp);
		cb_limit_bookmarkdisp.setKey(key_limit_bookmarkdisp);
		cb_limit_bookmarkdisp.setTitle(R.string.pref_title_limit_bookmarkdisp);
		cb_limit_bookmarkdisp.setDependency(key_restriction);
		cb_limit_bookmarkdisp
				.setSummaryOn(R.string.pref_summery_limit_bookmarkdisp_on);
		cb_limit_bookmarkdisp
				.setSummaryOff(R.string.pref_summery_limit_bookmarkdisp_off);
		cb_limit_bookmarkdisp.setChecked(PreferenceUtil
				.getBooleanValue(
						this,
						key_limit_bookmarkdisp,
						Boolean.valueOf(OriginalApplication.DEFAULT_LIMIT_BOOKDISP)));

		// ブックマークの追加を禁止
		String key_limit_bookmarkadd = getString(R.string.pref_key_limit_bookmarkadd);
		cb_limit_bookmarkadd.setKey(key_limit_bookmarkadd);
		cb_limit_bookmarkadd.setTitle(R.string.pref_title_limit_bookmarkadd);
		// Chained to the bookmark-list item rather than to the restriction item, so adding is
		// locked only when listing is locked.
		cb_limit_bookmarkadd.setDependency(key_limit_bookmarkdisp); // 一覧表示の設定状態に使う
		cb_limit_bookmarkadd
				.setDefaultValue(OriginalApplication.DEFAULT_LIMIT_BOOKADD);
		cb_limit_bookmarkadd
				.setSummaryOn(R.string.pref_summery_limit_bookmarkadd_on);
		cb_limit_bookmarkadd
				.setSummaryOff(R.string.pref_summery_limit_bookmarkadd_off);
		cb_limit_bookmarkadd.setChecked(PreferenceUtil
				.getBooleanValue(
						this,
						key_limit_bookmarkadd,
						Boolean.valueOf(OriginalApplication.DEFAULT_LIMIT_BOOKADD)));
	}

	/**
	 * バージョンの項目を追加
	 */
	private void initVersion() {
		PreferenceCategory pc_version_header = new PreferenceCategory(this);
		pc_version_header.setTitle(R.string.pref_category_title3);
		ps_root.addPreference(pc_version_header);
		Preference p_version = new Preference(this);
		p_version.setKey(getString(R.string.pref_key_version));
		p_version.setTitle(R.string.pref_title_version);
		pc_version_header.addPreference(p_version);

		// The summary shows the package's versionName; if the package lookup fails the stack trace
		// is printed and the summary stays empty.
		PackageManager package_manager = getPackageManager();
		try {
			PackageInfo packageInfo = package_manager.getPackageInfo(
					getPackageName(), 0);
			p_version.setSummary(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * セキュリティポリシーの項目を追加
	 */
	private void initSecurityPolicy() {
		PreferenceCategory pc_security_policy_header = new PreferenceCategory(
				this);
		pc_security_policy_header
				.setTitle(R.string.pref_category_title_security_policy);
		ps_root.addPreference(pc_security_policy_header);

		// セキュリティポリシー
		Preference pref_security_policy = new Preference(this);
		pref_security_policy.setKey(getString(R.string.pref_key_securitypolicy));
		// The same string serves as the item's title and as the URL opened with ACTION_VIEW.
		final String securityPolicyUrl = getString(R.string.security_policy_url);
		pref_security_policy.setTitle(securityPolicyUrl);
		pref_security_policy
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {
						// セキュリティポリシーのWebページに遷移
						Uri uri = Uri.parse(securityPolicyUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return false;
					}
				});
		pc_security_policy_header.addPreference(pref_security_policy);

		// 著作権
		Preference pref_copyright = new Preference(this);
		pref_copyright.setKey(getString(R.string.pref_key_copyright));
		final String sollevelUrl = getString(R.string.sollevel_url);
		pref_copyright.setTitle(R.string.pref_category_title_copyright);
		pref_copyright
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {
						// 著作権者のWebページに遷移
						Uri uri = Uri.parse(sollevelUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						return false;
					}
				});
		pref_copyright.setSummary(R.string.pref_title_copyright);
		pc_security_policy_header.addPreference(pref_copyright);
	}

	/**
	 * The switch persists under the log-output key; its change listener starts logging, or stops
	 * it and mails the log.
	 */
	private void initLogOutput() {
		PreferenceCategory cat = new PreferenceCategory(this);
		// 「ログ」カテゴリー領域のタイトル
		cat.setTitle(R.string.pref_title_log);

		SwitchPreference cb_log = new SwitchPreference(this);
		cb_log.setTitle(R.string.pref_title_log_output);
		cb_log.setKey(getString(R.string.pref_key_log_output));

		cb_log.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {

				// Non-Boolean values are accepted without any side effect.
				if (!(newValue instanceof Boolean)) {
					return true;
				}

				Boolean check = (Boolean) newValue;
				// Enables DLog and stamps one start time into both the shared log preferences and
				// DLog, then writes device details as the first entries.
				if (check == true) {
					// ログ出力開始
					synchronized (DLog.enable) {
						DLog.enable = true;
						// 共通領域のログ出力開始日時を指定
						long date = System.currentTimeMillis();
						setLogOutputStartTime(date);
						// DLog用にも
						DLog.setStartTime(date);
						// ログに端末情報を載せる
						DLog.log("ログ出力開始");
						DLog.log("Android Version = " + Build.VERSION.SDK_INT);
						DLog.log("MANUFACTURER = " + Build.MANUFACTURER);
						DLog.log("Build.MODEL = " + Build.MODEL);
					}
				} else {
					// ログ出力終了
					DLog.log("ログ出力終了");
					// Logging stops and the stored start time is cleared before the archive is
					// built, so the closing message is included in it.
					DLog.enable = false;
					// ログ出力開始日時をクリア
					BizReisen.clearLogStartTime(SettingsActivity.this);

					// メーラー起動中
					mailerStart = true;

					String deviceId = DeviceManager
							.getDeviceId(getApplicationContext());

					// ログ送信処理 -->
					Intent mailto = new Intent();
					mailto.setAction(Intent.ACTION_SENDTO);
					mailto.setData(Uri.parse("mailto:"));
					String subject = "[MDMBrowser+ ログ] 2016/02/25";
					mailto.putExtra(Intent.EXTRA_SUBJECT, subject);
					mailto.putExtra(Intent.EXTRA_TEXT, deviceId);
					// The log is zipped, then the zip is encrypted; the result is attached only if
					// the encrypted file exists, otherwise the mail carries only the device ID.
					String target = DLog.createZipFile(mApp);
					String fname = DLog.createEncryptedFile(mApp, target);
					File newAttachFile = new File(fname);
					if (newAttachFile.exists()) {
						Uri uri = Uri.parse("file://" + newAttachFile);
						mailto.putExtra(Intent.EXTRA_STREAM, uri);
					}
					// Request code 23 sends control to onActivityResult, which deletes the
					// internal log file and clears mailerStart.
					startActivityForResult(
							Intent.createChooser(mailto, "select"), 23);
					// <-- ログ送信処理
					return true;

				}
				return true;
			}
		});

		ps_root.addPreference(cat);
		cat.addPreference(cb_log);
	}

	/**
	 * Stored as a decimal string in a separate preferences file; commit writes synchronously
	 * before DLog is given the same time.
	 */
	private void setLogOutputStartTime(long time) {
		// ログ出力設定を保存
		SharedPreferences sp = getSharedPreferences(
				"SHARED_PREFERENCE_LOG_OUTPUT_SETTING",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// キー
		edit.putString(
				getString(R.string.pref_key_log_output_date_time),
				new Long(time).toString());
		edit.commit();
	}

	/**
	 * 表示を弱くマスク
	 *
	 * @param homepage
	 * @return
	 */
	private static String mask(String homepage) {
		// Only company-code values are masked: a proxy code of length 5 becomes five asterisks,
		// and a normal URL is returned unchanged.
		if (StringUtil.isProxyCode(homepage)) {
			// esのsetSummaryを"*******"表示させる
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < homepage.length(); i++) {
				sb.append("*");
			}
			homepage = sb.toString();
		}
		return homepage;
	}

	/**
	 * ホームページ値 妥当性検査
	 *
	 * @return
	 */
	private boolean validateHomepage() {
		// True only for a non-null, non-empty homepage.
		boolean ret = false;
		String homepage = mApp.getHomepageOrg();
		if (homepage != null && !"".equals(homepage)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Called from the back-key path only after validateHomepage passed, so the homepage is
	 * non-null here.
	 */
	private boolean homepageChanged() {
		boolean ret = false;
		String homepage = mApp.getHomepageOrg();
		if (!homepage.equals(beforeHomepage)) {
			ret = true;
		}
		return ret;
	}

	private boolean whitelistChanged() {
		boolean ret = false;
		String whitelist = getWhitelist();
		// getWhitelist defaults to "", so the comparison never meets a null on this side.
		if (!whitelist.equals(beforeWhitelist)) {
			ret = true;
		}
		return ret;
	}

	private boolean activationCodeChanged() {
		boolean ret = false;
		String activationCode = getActivationCode();
		if (!activationCode.equals(beforeActivationCode)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 主に企業コードのURLに対する接続をチェックする
	 *
	 * @return
	 */
	private boolean checkCompanyCode() {
		// Any homepage that is not a proxy code passes without a network call; a proxy code is
		// turned into the server URL plus the translated code plus ".json" and must answer
		// checkConnection.
		boolean ret = true;
		String homepage = mApp.getHomepageOrg();
		if (StringUtil.isProxyCode(homepage)) {
			String url = BizReisen.PROXY_JSON_SERVER
					+ StringUtil.translateProxyCode(homepage) + ".json";
			C1HttpClient client = new C1HttpClient(this);
			if (!client.checkConnection(url)) {
				ret = false;
			}
		}
		return ret;
	}

	// --------------------------------------------------------------------------------------------
	// Preference関係
	// --------------------------------------------------------------------------------------------
	public String getActivationCode() {
		// An unset activation code reads as "", so change detection compares strings, never null.
		String value = PreferenceUtil.getStringValue(this,
				R.string.pref_key_activation, "");
		return value;
	}

	public String getWhitelist() {
		String value = PreferenceUtil.getStringValue(this,
				R.string.pref_key_white_list, "");
		return value;
	}

	/**
	 * Preferenceが変更された際に呼び出されます。
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every homepage write, including those from the listeners above, re-masks the summary and
		// syncs the edit text.
		if (getString(R.string.pref_key_homepage).equals(key)) {
			// 表示を弱くマスクしてEditPreference にセット
			String homepage = sharedPreferences.getString(key, "");
			et_homepage.setSummary(mask(homepage));
			// 入力チェック用
			et_homepage.setText(homepage);
		} else if (getString(R.string.pref_key_white_list).equals(key)) {
			String value = sharedPreferences.getString(key, "");
			et_whitelist.setSummary(value);
			// 入力チェック用
			et_whitelist.setText(value);
		} else if (getString(R.string.pref_key_restriction).equals(key)) {
			// Toggling the restriction opens the passcode screen in Save mode when it is being set
			// and in Release mode when it is being cleared, with request code 10.
			boolean ret = sharedPreferences.getBoolean(key, false);
			// パスコード確認用アクティビティを起動
			Intent intent = new Intent(this, Passcode.class);
			intent.putExtra("mode", ret ? Passcode.Mode.Save.toString()
					: Passcode.Mode.Release.toString());
			startActivityForResult(intent, 10);
		} else if (getString(R.string.pref_key_limit_bookmarkdisp).equals(key)) {
			// Unchecking the list restriction also unchecks the add restriction.
			if (!sharedPreferences.getBoolean(key, false)) {
				// ブックマークの一覧表示の禁止を解除した場合、連動してブックマークの追加禁止もはずす。
				cb_limit_bookmarkadd.setChecked(false);
			}
		} else if (getString(R.string.pref_key_activation).equals(key)) {
			String value = sharedPreferences.getString(key, "");
			// The activation item exists only while the homepage is a company code, so updates are
			// ignored otherwise.
			if (this.et_activation != null) {
				this.et_activation.setSummary(value);
				this.et_activation.setText(value);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent content) {
		switch (requestCode) {
		// パスコード画面からの戻り
		case 10:
			switch (resultCode) {
			// A confirmed passcode sets all three restriction checkboxes to checked.
			case Activity.RESULT_OK:
				cb_limit_bookmarkadd.setChecked(true);
				cb_limit_bookmarkdisp.setChecked(true);
				cb_limit_url.setChecked(true);
				break;
			// A cancelled passcode inverts the restriction checkbox, returning it to its state
			// before the toggle.
			case Activity.RESULT_CANCELED:
				boolean check = cb_restriction.isChecked();
				cb_restriction.setChecked(check == true ? false : true);
				break;
			}
			break;
		// Return from the log mail chooser: the mailer flag is cleared and the internal log file
		// is deleted.
		case 23:
			mailerStart = false;
			FileUtil.deleteLogFileOnInternal();
			break;
		}
	}

	// --------------------------------------------------------------------------------------------
	// プログレス制御関係
	// --------------------------------------------------------------------------------------------

	/**
	 * プログレスダイアログの表示
	 */
	private void startProgress() {
		// Any previous dialog is dismissed before being replaced, so only one progress dialog is
		// tracked.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = new CheckConnectionProgressDialog(this);
		progressDialog.show();
	}

	/**
	 * プログレスダイアログを非表示にする
	 */
	private void stopProgress() {
		// Safe to call before any dialog has been created; the field keeps the dismissed dialog
		// until startProgress replaces it.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
