package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.log.ClashReporter;
import jp.co.sollevel.miraitb.tools.DateUtil;

/** クラッシュの記録、クラッシュ履歴、クラッシュレポートの送信 */
@RunWith(HttpClientTestRunner.class)
public class ClashReportTest {

	private static final long HOUR = 60 * 60 * 1000L;

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		AndroidHost.setHomepage(server.getUrl());
		// 新しいプロセス: 送信の確認はプロセスごとに一度
		ReflectionHelpers.setStaticField(BizReisen.class, "showClashReport", false);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** 前に記録されたクラッシュ (crashedHoursAgo 時間前) */
	private void recordedReport(String log, long crashedHoursAgo) {
		ContentValues values = new ContentValues();
		values.put("username", "");
		values.put("password", "");
		values.put("datetime", DateUtil.stringFromDate(new Date(System.currentTimeMillis() - crashedHoursAgo * HOUR)));
		values.put("sendtime", "");
		values.put("log", log);
		values.put("send", 0);
		SQLiteDatabase db = new ClashLogDataBaseHelper(app).getWritableDatabase();
		db.insert("tbl_clash_report", null, values);
		db.close();
	}

	/** 記録されたレポート: "送信フラグ|ログ" */
	private List<String> reports() {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = new ClashLogDataBaseHelper(app).getReadableDatabase();
		Cursor cursor = db.query("tbl_clash_report", new String[] { "send", "log" }, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			rows.add(cursor.getInt(0) + "|" + cursor.getString(1));
		}
		cursor.close();
		db.close();
		return rows;
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		host.runUntilSettled(2000);
	}

	/** ホームボタン: ホームページを読み込む (未送信のレポートがあれば送信の確認) */
	private void goHome() throws Exception {
		host.top().findViewById(R.id.iv_go_home).performClick();
		host.runUntilSettled(2000);
	}

	/** 送信の確認で「送信」、ユーザー名を入れて OK */
	private void sendAs(String username) throws Exception {
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.clash_report_message)));
		press(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(dialog()).getView()).setText(username);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void longPressOnReloadInADebuggableBuildRecordsTheCrash() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		host.launch(20000);

		try {
			host.top().findViewById(R.id.iv_reload).performLongClick();
			fail("no crash");
		} catch (ArithmeticException e) {
			// Android では捕まらない例外はスレッドの既定のハンドラへ渡る
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			assertSame(e, AndroidHost.fatalException);
		}

		List<String> rows = reports();
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("0|/ by zero jp.co.sollevel.miraitb.app.OriginalApplication.clash"));
	}

	@Test
	public void reportsOlderThanADayAreDeletedAtStart() throws Exception {
		recordedReport("old", 25);
		recordedReport("recent", 1);
		host.launch(20000);

		assertEquals(Arrays.asList("0|recent"), reports());
	}

	@Test
	public void unsentReportIsSentToTheCompanyServerAfterThePageLoad() throws Exception {
		recordedReport("java.lang.IllegalStateException at Foo.bar", 1);
		host.launch(20000);
		goHome();

		// Android は UI スレッドでの通信を NetworkOnMainThreadException で止める
		final ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) throw new NetworkOnMainThreadException();
				return system.select(uri);
			}
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			sendAs("taro");
		} finally {
			ProxySelector.setDefault(system);
		}

		assertEquals(1, server.clashLogs.size());
		org.w3c.dom.Document sent = server.clashLogs.get(0);
		assertEquals("taro", sent.getElementsByTagName("id").item(0).getTextContent());
		assertEquals("java.lang.IllegalStateException at Foo.bar", sent.getElementsByTagName("message").item(0).getTextContent());
		assertEquals(Arrays.asList("1|java.lang.IllegalStateException at Foo.bar"), reports());
	}

	@Test
	public void reportTheServerCannotReadFailsAfterTheRetriesAndStaysUnsent() throws Exception {
		recordedReport("bad \u0001 log", 1);
		host.launch(20000);
		goHome();

		sendAs("taro");

		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.clash_report_send_fail)));
		assertEquals(0, server.clashLogs.size());
		assertEquals(Arrays.asList("0|bad \u0001 log"), reports());
	}

	@Test
	public void withoutAHomepageServerNothingIsSent() throws Exception {
		recordedReport("log", 1);
		host.launch(20000);
		goHome();
		AndroidHost.setHomepage("");

		sendAs("taro");

		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.clash_report_send_fail)));
		assertEquals(Arrays.asList("0|log"), reports());
	}

	@Test
	public void historyListsTheCancelledReportAndShowsItsDetail() throws Exception {
		recordedReport("the log", 1);
		host.launch(20000);
		goHome();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("2|the log"), reports());

		openHistory();
		ListView list = ((ClashLog) host.top()).getListView();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		host.runUntilSettled(2000);

		assertEquals(ClashReportActivity.class, host.top().getClass());
		assertEquals("the log", ((TextView) host.top().findViewById(R.id.log_contents)).getText().toString());
		assertEquals("ユーザーキャンセル", ((TextView) host.top().findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void emptyHistorySaysThereIsNoClashLog() throws Exception {
		host.launch(20000);

		openHistory();

		assertEquals(0, ((ClashLog) host.top()).getListView().getAdapter().getCount());
		assertEquals(app.getString(R.string.no_clash_log), ShadowToast.getTextOfLatestToast());
	}

	/** メニュー → クラッシュ履歴 */
	private void openHistory() throws Exception {
		host.top().findViewById(R.id.iv_more).performClick();
		host.runUntilSettled(2000);
		List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(items.indexOf(app.getString(R.string.clash_history)));
		host.runUntilSettled(2000);
		assertEquals(ClashLog.class, host.top().getClass());
	}
}
