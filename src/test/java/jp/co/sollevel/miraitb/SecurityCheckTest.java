package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import cloudav.CloudAvServer;
import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.app.MalwareChecker;
import jp.co.sollevel.miraitb.app.MalwareDataBaseHelper;
import jp.co.velnelix.CloudAV.AVEngine;
import jp.co.velnelix.CloudAV.Apk;
import jp.co.velnelix.CloudAV.ServerResponseException;

/** 起動時チェック (USB・USB デバッグ・ネットワーク)、セキュリティチェック (アプリ・OS・マルウェア)、インストールチェック */
@RunWith(HttpClientTestRunner.class)
public class SecurityCheckTest {

	/** malware_server_url のポート */
	private static final int CLOUD_PORT = 8090;
	private static final String TROJAN_DEX = "dex\n035\0test trojan";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CompanyServer company;
	private CloudAvServer cloud;
	private Application app;
	private final AndroidHost host = new AndroidHost();

	@Before
	public void setUp() throws Exception {
		company = new CompanyServer(0);
		app = RuntimeEnvironment.getApplication();
		setPref(app.getString(R.string.pref_key_homepage), company.getUrl());
		// プロセスごとの AVEngine (前のテストの Application を持つ) を捨てる
		Field engine = MalwareChecker.class.getDeclaredField("engine");
		engine.setAccessible(true);
		engine.set(MalwareChecker.getInstance(), null);
	}

	@After
	public void tearDown() {
		host.shutdown();
		company.stop();
		if (cloud != null) {
			cloud.stop();
		}
	}

	private void setPref(String key, Object value) {
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
	}

	private void useWhitelist(String path) {
		setPref(app.getString(R.string.pref_key_white_list), path);
	}

	/** classes.dex とネイティブライブラリ (lib/armeabi/lib0.so …) の中身を決めたテスト APK (zip) */
	private File apk(String name, String packageName, String dex, String... libs) throws Exception {
		File apk = tmp.newFile(name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (String[] e : new String[][] {{"AndroidManifest.xml", "manifest " + packageName},
					{"classes.dex", dex}, {"META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n"}}) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1].getBytes("ISO-8859-1"));
			}
			for (int i = 0; i < libs.length; i++) {
				zip.putNextEntry(new ZipEntry("lib/armeabi/lib" + i + ".so"));
				zip.write(libs[i].getBytes("ISO-8859-1"));
			}
		}
		return apk;
	}

	/** テスト APK を作り、起動可能なアプリとしてインストールする */
	private void install(String packageName, String label, String dex, String... libs) throws Exception {
		File apk = apk(packageName + ".apk", packageName, dex, libs);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = 1;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = packageName + ".Main";
		launcher.activityInfo.applicationInfo = info.applicationInfo;
		launcher.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
	}

	private String dialog() {
		return host.dialogText();
	}

	private void pressOk() throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntilSettled(3000);
	}

	private void assertAppEnded(boolean ended) {
		assertEquals(ended, host.activities.get(0).isFinishing());
	}

	// ---- 起動時チェック ----

	@Test
	public void usbConnectedShowsDialog22AndOkEndsTheApp() throws Exception {
		setPref(app.getString(R.string.pref_key_usb_connected), true);
		host.launch(10000);

		assertEquals(app.getString(R.string.finish_check) + " / "
				+ app.getString(R.string.usb_connected_message, app.getString(R.string.app_name)), dialog());
		assertNull(host.loadedUrl());
		pressOk();
		assertAppEnded(true);
	}

	@Test
	public void usbDebuggingShowsDialog23() throws Exception {
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		host.launch(10000);
		assertTrue(dialog(), dialog().endsWith(app.getString(R.string.usb_debug_message, app.getString(R.string.app_name))));
		pressOk();
		assertAppEnded(true);
	}

	@Test
	public void noNetworkShowsDialog9() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.launch(10000);
		assertEquals(app.getString(R.string.network_is_not_connected_title) + " / "
				+ app.getString(R.string.network_is_not_connected_message), dialog());
		pressOk();
		assertAppEnded(true);
	}

	@Test
	public void debuggableBuildSkipsTheUsbChecks() throws Exception {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags
				|= ApplicationInfo.FLAG_DEBUGGABLE;
		setPref(app.getString(R.string.pref_key_usb_connected), true);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
		host.launch(20000);

		assertEquals(company.getUrl(), host.loadedUrl());
	}

	// ---- セキュリティチェック ----

	@Test
	public void cleanDevicePassesTheMalwareCheckAndTheHomepageLoads() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		useWhitelist("whitelist/malwarecheck.xml");
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		host.launch(20000);

		assertEquals(company.getUrl(), host.loadedUrl());
		assertNull(dialog());
		assertEquals(BizReisen.class, host.top().getClass());
	}

	@Test
	public void malwareFoundByTheCloudShowsDialog36ListingIt() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		useWhitelist("whitelist/malwarecheck.xml");
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		install("com.example.game", "Fun Game", TROJAN_DEX);
		host.launch(20000);

		assertEquals(ShowDialogActivity.class, host.top().getClass());
		assertEquals(app.getString(R.string.finish_check) + " / " + app.getString(R.string.malware_exist) + "・Fun Game\n", dialog());
		assertNull(host.loadedUrl());
		pressOk();
		assertAppEnded(true);
	}

	@Test
	public void malwareInASecondNativeLibraryIsFoundWhenTheCloudHasTheFirst() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		registerDevice();
		String[] libs = {"\u007fELF clean lib", "\u007fELF test trojan lib"};
		install("com.example.game", "Fun Game", "dex\n035\0game", libs);
		// 前の検査は 1 つ目のライブラリを送ったところで途切れた: クラウドにはこの APK と lib0.so の DNA だけがある
		String hash = new Apk(app.getPackageManager().getApplicationInfo("com.example.game", 0).publicSourceDir, "com.example.game").getHash();
		Field engine = MalwareChecker.class.getDeclaredField("engine");
		engine.setAccessible(true);
		((AVEngine) engine.get(MalwareChecker.getInstance())).collectApkInfo(
				new Apk(apk("part.apk", "com.example.game", "dex\n035\0game", libs[0]).getPath(), "com.example.game", hash));
		useWhitelist("whitelist/malwarecheck.xml");
		host.launch(20000);

		assertEquals(app.getString(R.string.finish_check) + " / " + app.getString(R.string.malware_exist) + "・Fun Game\n", dialog());
	}

	@Test
	public void appsOutsideTheAllowListShowDialog21() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		useWhitelist("whitelist/malwarecheck.xml");
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		install("com.example.other", "Other App", "dex\n035\0other");
		host.launch(20000);

		assertEquals(app.getString(R.string.finish_check) + " / " + app.getString(R.string.application_not_contains_white_list_message)
				+ "\n・Other App\n", dialog());
		pressOk();
		assertAppEnded(true);
	}

	@Test
	public void deniedAppShowsDialog21() throws Exception {
		install("com.example.filesharing", "File Sharing", "dex\n035\0share");
		host.launch(20000);

		assertEquals(app.getString(R.string.finish_check) + " / " + app.getString(R.string.application_contains_white_list_message)
				+ "\n・File Sharing\n", dialog());
	}

	@Test
	public void runningBlackAppShowsDialog33() throws Exception {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.example.screenrecorder";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		host.launch(20000);

		assertEquals(app.getString(R.string.finish_check) + " / " + app.getString(R.string.black_application_running)
				+ "・com.example.screenrecorder\n", dialog());
	}

	@Test
	public void osVersionNotAllowedShowsDialog30() throws Exception {
		useWhitelist("whitelist/oldos.xml");
		host.launch(20000);

		assertTrue(dialog(), dialog().contains(app.getString(R.string.white_list_not_allowed_version, android.os.Build.VERSION.RELEASE)));
	}

	@Test
	public void unreachableMalwareServerShowsDialog37AndTheAppGoesOn() throws Exception {
		useWhitelist("whitelist/malwarecheck.xml");
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		host.launch(20000);

		assertEquals(app.getString(R.string.confirm) + " / " + app.getString(R.string.malware_server_connect_error), dialog());
		pressOk();
		assertAppEnded(false);
	}

	@Test
	public void malwareServerTimeoutShowsDialog45() throws Exception {
		useWhitelist("whitelist/malwarecheck.xml");
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		// 接続は受けるが応答しないサーバー
		try (ServerSocket silent = new ServerSocket()) {
			silent.bind(new InetSocketAddress("127.0.0.1", CLOUD_PORT));
			host.launch(40000);
		}
		assertEquals(app.getString(R.string.finish_check) + " / " + app.getString(R.string.malware_send_timeout), dialog());
	}

	@Test
	public void malwareServerErrorWarnsAndTheHomepageStillLoads() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		assertTrue(MalwareChecker.getInstance().checkInstalledApplications(app));
		// サーバーが端末の登録を失う (再起動): 以後の要求は 401
		cloud.stop();
		cloud = new CloudAvServer(CLOUD_PORT);
		useWhitelist("whitelist/malwarecheck.xml");
		host.launch(20000);

		assertEquals(app.getString(R.string.confirm) + " / " + app.getString(R.string.malware_server_connect_error), dialog());
		pressOk();
		assertEquals(company.getUrl(), host.loadedUrl());
	}

	// ---- インストールチェック ----

	private void broadcast(String action, String packageName) throws Exception {
		// Android の役: マニフェストでこの放送を受けるレシーバーへ届ける
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 起動時チェックと同じくアプリの一覧を検査し、端末をクラウドに登録する */
	private void registerDevice() throws Exception {
		install("com.example.viewer", "Viewer", "dex\n035\0viewer");
		assertTrue(MalwareChecker.getInstance().checkInstalledApplications(app));
	}

	@Test
	public void installedMalwareIsNotifiedForUninstallAndLogged() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		registerDevice();
		install("com.example.game", "Fun Game", TROJAN_DEX);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game");
		waitFor(() -> cloud.installLogs().size() == 1);

		String message = "ただいまインストールしたFun Gameはマルウェアの可能性がありますので削除してください。SolleVel";
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(message, shadowOf(notification).getContentText());
		Intent details = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
		assertEquals("package:com.example.game", details.getDataString());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertTrue(cloud.installLogs().get(0), cloud.installLogs().get(0).endsWith("installed=true"));
	}

	@Test
	public void cleanInstallAndRemovalAreLoggedWithoutWarning() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		registerDevice();
		install("com.example.notes", "Notes", "dex\n035\0notes");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
		waitFor(() -> cloud.installLogs().size() == 1);
		assertTrue(cloud.installLogs().get(0).endsWith("installed=true"));

		shadowOf(app.getPackageManager()).removePackage("com.example.notes");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
		waitFor(() -> cloud.installLogs().get(0).endsWith("installed=false"));

		assertEquals(1, cloud.installLogs().size());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void failedInstallLogSearchFailsTheUploadWithoutPostingAnotherLog() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		registerDevice();
		cloud.stop();
		cloud = null;
		// 要求を記録してどれにも 500 を返すサーバー
		List<String> requests = new ArrayList<String>();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", CLOUD_PORT), 0);
		failing.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		try {
			MalwareChecker.getInstance().uploadPackage(app, new Apk(null, "com.example.notes", "0123abcd"));
			fail("no error");
		} catch (ServerResponseException expected) {
		} finally {
			failing.stop(0);
		}
		assertEquals(Collections.singletonList("GET /install_logs/search.json"), requests);
	}

	private int queued() {
		Cursor c = new MalwareDataBaseHelper(app).getReadableDatabase().rawQuery("select name from tbl_malware", null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void unreachableCloudQueuesTheInstallOnlyWhenAllUploadIsOn() throws Exception {
		cloud = new CloudAvServer(CLOUD_PORT);
		registerDevice();
		cloud.stop();
		cloud = null;

		install("com.example.notes", "Notes", "dex\n035\0notes");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
		// 送信設定がオフ: キューに入れずに終わる
		waitFor(() -> ShadowLog.getLogsForTag("InstallReceiver").stream().anyMatch(l -> l.msg.contains("キューには追加しません")));
		assertEquals(0, queued());
		setPref("PREFERENCE_KEY_ALL_UPLOAD", true);
		install("com.example.memo", "Memo", "dex\n035\0memo");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.memo");
		waitFor(() -> queued() > 0);

		Cursor c = new MalwareDataBaseHelper(app).getReadableDatabase().rawQuery("select name, label, installed, upload from tbl_malware", null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals("com.example.memo / Memo / true / false", c.getString(0) + " / " + c.getString(1) + " / " + c.getString(2) + " / " + c.getString(3));
		c.close();
	}
}
