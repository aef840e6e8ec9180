package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.log.SDLog;
import jp.co.sollevel.miraitb.tools.CryptUtil;

/** 設定のログ出力 (DLog、24 時間、メールで送る暗号化ログ) とデバッグモードの SD カードログ */
@RunWith(HttpClientTestRunner.class)
public class DebugLogTest {

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		AndroidHost.setHomepage(server.getUrl());
		// 新しいプロセス
		DLog.enable = false;
		SDLog.enable = false;
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** メニュー → 設定 */
	private void openSettings() throws Exception {
		host.top().findViewById(R.id.iv_more).performClick();
		host.runUntilSettled(2000);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(items.indexOf(app.getString(R.string.menu_progress_title)));
		host.runUntilSettled(2000);
	}

	/** 設定画面の項目をタップする */
	private void tap(String title) throws Exception {
		PreferenceActivity settings = (PreferenceActivity) host.top();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
				settings.getListView().performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no item " + title);
	}

	private static String logStartTime(Context context) {
		return context.getSharedPreferences("SHARED_PREFERENCE_LOG_OUTPUT_SETTING", Context.MODE_PRIVATE)
				.getString(context.getString(R.string.pref_key_log_output_date_time), null);
	}

	@Test
	public void logSwitchLogsAndSwitchingItOffMailsTheEncryptedLog() throws Exception {
		host.launch(20000);
		openSettings();

		tap(app.getString(R.string.pref_title_log_output));
		assertTrue(DLog.enable);
		DLog.log("page loaded");
		tap(app.getString(R.string.pref_title_log_output));

		assertFalse(DLog.enable);
		assertEquals("-1", logStartTime(app));
		host.runUntilSettled(2000);
		IntentForResult chooser = host.startedOutside.get(0);
		assertEquals(23, chooser.requestCode);
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// 暗号化: AES/CBC、キーはファイル名の MD5、固定の IV
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(MessageDigest.getInstance("MD5").digest(attached.getName().getBytes()), "AES"),
				new IvParameterSpec(CryptUtil.hex2bin("6dfc74b3748a613f48b1c427e619b37a")));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(cipher.doFinal(Files.readAllBytes(attached.toPath()))));
		assertTrue(zip.getNextEntry().getName().endsWith(".txt"));
		String log = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("[VERBOS] ログ出力開始\r\n"));
		assertTrue(log, log.contains("[VERBOS] page loaded\r\n"));
		assertTrue(log, log.contains("[VERBOS] ログ出力終了\r\n"));

		// メールアプリから戻ると平文のログはログのフォルダから消える
		assertEquals(1, plainLogs().length);
		host.returnFromOutside();
		assertEquals(0, plainLogs().length);
	}

	private static File[] plainLogs() {
		File[] logs = new File(DLog.DIR_PATH).listFiles((dir, name) -> name.endsWith(".txt"));
		return logs == null ? new File[0] : logs;
	}

	@Test
	public void logOutputEndsTwentyFourHoursAfterItWasSwitchedOn() throws Exception {
		setLogStartedHoursAgo(23);
		host.launch(20000);
		assertTrue(DLog.enable);

		setLogStartedHoursAgo(25);
		openSettings();

		assertFalse(DLog.enable);
		assertEquals("-1", logStartTime(app));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(app.getString(R.string.pref_key_log_output), true));
	}

	private void setLogStartedHoursAgo(long hours) {
		app.getSharedPreferences("SHARED_PREFERENCE_LOG_OUTPUT_SETTING", Context.MODE_PRIVATE).edit()
				.putString(app.getString(R.string.pref_key_log_output_date_time),
						String.valueOf(System.currentTimeMillis() - hours * 60 * 60 * 1000L)).commit();
	}

	@Test
	public void debugModeSdCardLogSwitchSetsSDLogEnable() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_restriction), true).commit();
		host.launch(20000);
		openSettings();
		// パスコード画面でデバッグモードのコード
		((EditText) host.top().findViewById(R.id.passcode_field)).setText("*00#");
		host.runUntilSettled(2000);
		assertEquals(SettingsActivity.class, host.top().getClass());

		tap("SDカードログ出力");
		assertTrue(SDLog.enable);
		tap("SDカードログ出力");
		assertFalse(SDLog.enable);
	}
}
