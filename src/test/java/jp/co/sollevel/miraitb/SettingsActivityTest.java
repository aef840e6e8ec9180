package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;

/** 設定画面 (SettingsActivity) とパスコードロック (Passcode): メイン画面のメニュー「設定」から */
@RunWith(HttpClientTestRunner.class)
public class SettingsActivityTest {

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
		OriginalApplication.isShutdown = false; // 「リセットして再起動」の後
	}

	private void launch() throws Exception {
		AndroidHost.setHomepage(server.getUrl());
		host.launch(20000);
	}

	/** メニュー → 「設定」 */
	private Activity menuSettings() throws Exception {
		host.activities.get(0).findViewById(R.id.iv_more).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems())
				.indexOf(app.getString(R.string.menu_progress_title)));
		host.runUntilSettled(2000);
		return host.top();
	}

	/** 設定項目をタップ */
	private void click(int key) throws Exception {
		PreferenceActivity settings = (PreferenceActivity) host.top();
		settings.findPreference(app.getString(key)).performClick(settings.getPreferenceScreen());
		host.runUntilSettled(2000);
	}

	/** パスコード欄に入力 */
	private void type(String code) throws Exception {
		((EditText) host.top().findViewById(R.id.passcode_field)).setText(code);
		host.runUntilSettled(2000);
	}

	private void back() throws Exception {
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.runUntilSettled(3000);
	}

	private boolean pref(int key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(key), false);
	}

	/** 表示中のダイアログの OK */
	private void ok() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		host.runUntilSettled(2000);
	}

	/** ダイアログで戻る: エラーと待ちのダイアログは閉じない (閉じると待たずに入力できる) */
	private void backOnDialog() {
		ShadowDialog.getLatestDialog().onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private String waitMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passcode_wait_message2)).getText().toString();
	}

	@Test
	public void passcodeIsSetAskedForTheSettingsAndReleased() throws Exception {
		launch();
		assertEquals(SettingsActivity.class, menuSettings().getClass());
		click(R.string.pref_key_restriction);
		assertEquals(Passcode.class, host.top().getClass());
		type("1234");
		type("1234");
		assertEquals(SettingsActivity.class, host.top().getClass());
		assertTrue(pref(R.string.pref_key_restriction));
		assertTrue(pref(R.string.pref_key_limit_url));
		assertTrue(pref(R.string.pref_key_limit_bookmarkadd));
		// 一覧表示を外すと追加も外れる
		click(R.string.pref_key_limit_bookmarkdisp);
		assertFalse(pref(R.string.pref_key_limit_bookmarkdisp));
		assertFalse(pref(R.string.pref_key_limit_bookmarkadd));
		back();

		assertEquals(Passcode.class, menuSettings().getClass());
		type("1234");
		assertEquals(SettingsActivity.class, host.top().getClass());

		click(R.string.pref_key_restriction);
		assertEquals(Passcode.class, host.top().getClass());
		type("1234");
		assertEquals(SettingsActivity.class, host.top().getClass());
		assertFalse(pref(R.string.pref_key_restriction));
	}

	/** パスコード設定の画面を戻るで抜けると、制限は外れたまま設定画面に戻る (設定画面は裏で止まっている) */
	@Test
	public void backingOutOfThePasscodeSetScreenLeavesTheRestrictionOff() throws Exception {
		launch();
		menuSettings();
		click(R.string.pref_key_restriction);
		assertEquals(Passcode.class, host.top().getClass());
		back();

		assertEquals(SettingsActivity.class, host.top().getClass());
		assertFalse(pref(R.string.pref_key_restriction));
	}

	/** 誤入力の回数: 1 回目は数の表示、2 回目は警告、3 回目からはロックしてその回数の待ち時間 */
	@Test
	public void wrongPasscodesWarnThenLockForAGrowingWait() throws Exception {
		launch();
		menuSettings();
		click(R.string.pref_key_restriction);
		type("1234");
		type("1234");
		back();

		menuSettings();
		type("1111");
		assertEquals(app.getString(R.string.passcode_warning, 1),
				((TextView) host.top().findViewById(R.id.passcode_warning)).getText().toString());
		type("2222");
		assertEquals(app.getString(R.string.passcode_warning_title) + " / ", host.dialogText());
		ok();
		assertEquals(Passcode.class, host.top().getClass());
		type("3333");
		backOnDialog();
		ok(); // エラーダイアログ → 設定は開かない
		assertEquals(BizReisen.class, host.top().getClass());

		// 次の試行: 2 分待ち
		menuSettings();
		assertEquals(app.getString(R.string.passcode_wait_message_minutes, 2), waitMessage());
		backOnDialog();
		ok();
		assertEquals(BizReisen.class, host.top().getClass());

		// 2 分が過ぎた後なら入力できる。4 回目の誤りで 4 分待ち
		setErrorDate(3 * 60 * 1000);
		menuSettings();
		assertEquals(Passcode.class, host.top().getClass());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		type("4444");
		ok();
		menuSettings();
		assertEquals(app.getString(R.string.passcode_wait_message_minutes, 4), waitMessage());
		ok();

		// 9 回目の後のロックは 1 週間 (isPassed)。表示もそれに合う
		setErrorCount(9);
		setErrorDate(6 * DAY);
		menuSettings();
		assertEquals(app.getString(R.string.passcode_wait_message_weeks, 1), waitMessage());
		ok();
		setErrorDate(8 * DAY);
		menuSettings();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private void setErrorCount(int count) {
		ContentValues values = new ContentValues();
		values.put("pass_err_cnt", count);
		app.getContentResolver().update(DBContens.SystemColumns.CONTENT_URI, values, null, null);
	}

	/** 最後の誤入力の日時を ago ミリ秒前にする */
	private void setErrorDate(long ago) {
		ContentValues values = new ContentValues();
		values.put("pass_err_date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - ago)));
		app.getContentResolver().update(DBContens.SystemColumns.CONTENT_URI, values, null, null);
	}

	/** EditTextPreference のダイアログに入力して OK */
	private void enter(int key, String value) throws Exception {
		click(key);
		EditTextPreference item = (EditTextPreference) ((PreferenceActivity) host.top()).findPreference(app.getString(key));
		item.getEditText().setText(value);
		((AlertDialog) item.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		host.runUntilSettled(3000);
	}

	private String string(int key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
	}

	@Test
	public void firstStartAsksForTheHomepageThenLoadsIt() throws Exception {
		host.launch(20000);
		PreferenceActivity settings = (PreferenceActivity) host.top();
		assertEquals("Startup", settings.getIntent().getStringExtra("mode"));
		back();
		assertEquals(app.getString(R.string.empty_homepage), host.dialogText().split(" / ")[1]);
		enter(R.string.pref_key_homepage, server.getUrl());
		assertEquals(server.getUrl(), string(R.string.pref_key_homepage));
		assertEquals("1.0", settings.findPreference(app.getString(R.string.pref_key_version)).getSummary());

		back();
		assertEquals(BizReisen.class, host.top().getClass());
		assertEquals(server.getUrl(), host.loadedUrl());
	}

	/** 数字だけの企業コードはアクティベーションコードを求め、数字で始まるそれ以外は拒む */
	@Test
	public void companyCodeAsksForTheActivationCodeAndAnInvalidEntryIsRefused() throws Exception {
		launch();
		menuSettings();
		enter(R.string.pref_key_homepage, "12ab");
		assertEquals(app.getString(R.string.invalid_startup_url), host.dialogText().split(" / ")[1]);
		assertEquals(server.getUrl(), string(R.string.pref_key_homepage));
		ok();

		enter(R.string.pref_key_homepage, "0102");
		assertEquals("0102", string(R.string.pref_key_homepage));
		PreferenceActivity settings = (PreferenceActivity) host.top();
		assertTrue(settings.findPreference(app.getString(R.string.pref_key_activation)) != null);
		assertTrue(settings.findPreference(app.getString(R.string.pref_key_white_list)) == null);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.pref_title_activation_code), shadowOf(ask).getTitle());
		((EditText) shadowOf(ask).getView()).setText("9876");
		ok();
		assertEquals("9876", string(R.string.pref_key_activation));

		// 戻る: 企業コードの設定 (PROXY_JSON_SERVER) を確かめる。取れなければ設定画面に留まる
		back();
		assertEquals(app.getString(R.string.company_code_error) + " / ", host.dialogText());
		assertEquals(SettingsActivity.class, host.top().getClass());

		// 応答しない設定サーバー: 確認は戻るキーの処理 (UI スレッド) を止めない
		ok();
		try (ServerSocket silent = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
			long start = System.currentTimeMillis();
			host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		host.runUntilSettled(3000);
		assertEquals(app.getString(R.string.company_code_error) + " / ", host.dialogText());
	}

	/** 企業コードの項目をもう一度タップ: リセットして再起動 (ブックマーク・設定・キャッシュを消す) */
	@Test
	public void resetAndRestartWipesEverything() throws Exception {
		launch();
		ContentValues bookmark = new ContentValues();
		bookmark.put("name", "題");
		bookmark.put("url", server.getUrl());
		new DBHelper(app).getWritableDatabase().insert("tbl_bookmark", null, bookmark);
		File cached = new File(app.getCacheDir(), "page.cache");
		cached.createNewFile();
		menuSettings();
		enter(R.string.pref_key_homepage, "0102");
		ok();

		click(R.string.pref_key_homepage);
		assertEquals(app.getString(R.string.reset_startupurl_and_restart), host.dialogText().split(" / ")[1]);
		ok();
		assertEquals(null, string(R.string.pref_key_homepage));
		assertEquals(0, MenuListManager.getInstance().getBookmarkList(app.getContentResolver()).size());
		assertFalse(cached.exists());
		assertTrue(host.activities.get(0).isFinishing());
	}

	/** ホワイトリストのパス: 接続確認が通れば保存、通らなければ「保存しますか」の後で保存。戻ると読み直す */
	@Test
	public void whitelistPathIsSavedAfterTheConnectionCheckAndReloaded() throws Exception {
		launch();
		menuSettings();
		enter(R.string.pref_key_white_list, "whitelist/whitelist.xml");
		assertEquals("whitelist/whitelist.xml", string(R.string.pref_key_white_list));

		enter(R.string.pref_key_white_list, "/missing.xml");
		assertEquals("whitelist/whitelist.xml", string(R.string.pref_key_white_list));
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.connect_white_list_error_message)));
		ok();
		assertEquals("/missing.xml", string(R.string.pref_key_white_list));

		back();
		assertEquals("file:///android_asset/error.html", host.loadedUrl());
	}

	@Test
	public void leavingWithAChangedHomepageAsksToRestart() throws Exception {
		launch();
		menuSettings();
		enter(R.string.pref_key_homepage, server.getUrl() + "StartPage.do");
		back();
		assertEquals(BizReisen.class, host.top().getClass());
		assertEquals(app.getString(R.string.change_url_and_restart) + " / ", host.dialogText());
	}
}
