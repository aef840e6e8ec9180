package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.tools.DeviceManager;

/** 守り: 画面オフ、USB ストレージ、バックグラウンドの見張り (BackgroundTask)、終了 */
@RunWith(HttpClientTestRunner.class)
public class GuardTest {

	private static final String VIEWER = "com.example.docviewer";

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private OriginalApplication app;
	private Path stubs;
	private File captureFolder;

	@Before
	public void setUp() throws Exception {
		app = (OriginalApplication) RuntimeEnvironment.getApplication();
		// サンプルのホワイトリストの captureFolder をテストのフォルダに向けたコピーを配る
		stubs = Files.createTempDirectory("stubs");
		captureFolder = Files.createTempDirectory("capture").toFile();
		Files.createDirectories(stubs.resolve("whitelist"));
		Files.copy(Paths.get("stubs/index.html"), stubs.resolve("index.html"));
		Files.copy(Paths.get("stubs/report.docx"), stubs.resolve("report.docx"));
		String whitelist = new String(Files.readAllBytes(Paths.get("stubs/whitelist/whitelist.xml")), "UTF-8");
		Files.write(stubs.resolve("whitelist/whitelist.xml"), whitelist
				.replace("/sdcard/Pictures/Screenshots", captureFolder.getPath()).getBytes("UTF-8"));
		System.setProperty("stubs.dir", stubs.toString());
		server = new CompanyServer(0);
		System.clearProperty("stubs.dir");
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
		OriginalApplication.isShutdown = false;
		OriginalApplication.BizreisenForceRestart = false;
		OriginalApplication.viewerPackageName.clear();
	}

	private void launch() throws Exception {
		AndroidHost.setHomepage(server.getUrl());
		host.launch(20000);
		assertEquals(server.getUrl(), host.loadedUrl());
	}

	/** 前面のアプリ (BackgroundTask が見るタスク) */
	private void setFront(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** タイマーを回しながら UI スレッドの処理を進める */
	private void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File screenshot(File dir, String name, long modified) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[] { 1 });
		f.setLastModified(modified);
		return f;
	}

	private String clipboardText() {
		ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		return String.valueOf(clip.getItemAt(0).getText());
	}

	private void setClipboard(String text) {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
	}

	private String backgroundKilled() {
		return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	@Test
	public void screenOffBlanksThePageAndWipesAndTheGuardWaitsForScreenOn() throws Exception {
		launch();
		String url = server.getUrl();
		CookieManager.getInstance().setCookie(url, "session=abc");
		File download = new File(app.getFilesDir(), "report.pdf");
		File docan = new File(app.getFilesDir(), "docan/memo.docx");
		docan.getParentFile().mkdirs();
		Files.write(download.toPath(), new byte[] { 1 });
		Files.write(docan.toPath(), new byte[] { 1 });

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(200);

		assertEquals("about:blank", host.loadedUrl());
		assertNull(CookieManager.getInstance().getCookie(url));
		assertFalse(download.exists());
		assertFalse(docan.exists());
		// 見張りは止まっている: 新しいスクリーンショットは残る
		File shot = screenshot(Constants.SAMSUNG_SCREEN_DIR, "off.png", System.currentTimeMillis());
		idle(1500);
		assertTrue(shot.exists());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1500);
		assertFalse(shot.exists());
	}

	/** ブラウザの画面が無くなった後の画面オフでも見張りは止まる */
	@Test
	public void screenOffWithoutTheBrowserStopsTheGuard() throws Exception {
		launch();
		ActivityMapManager.getInstance().removeActivity(host.activities.get(0));

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(200);

		File shot = screenshot(Constants.SAMSUNG_SCREEN_DIR, "off.png", System.currentTimeMillis());
		idle(1500);
		assertTrue(shot.exists());
	}

	@Test
	public void usbStorageShowsTheFinishDialogWhoseYesEndsTheApp() throws Exception {
		launch();

		app.sendBroadcast(new Intent(Intent.ACTION_UMS_CONNECTED));
		host.runUntilSettled(3000);

		assertEquals(ShowUsbConnectedDialogActivity.class, host.top().getClass());
		assertEquals(app.getString(R.string.finish_check) + " / "
				+ app.getString(R.string.usb_connected_message, app.getString(R.string.app_name)), host.dialogText());
		// 次の起動がみるフラグ
		assertTrue(DeviceManager.isUsbConnected(app));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(host.activities.get(0).isFinishing());

		app.sendBroadcast(new Intent(Intent.ACTION_UMS_DISCONNECTED));
		idle(100);
		assertFalse(DeviceManager.isUsbConnected(app));
	}

	@Test
	public void guardDeletesScreenshotsTakenSinceTheStart() throws Exception {
		launch();
		long before = app.getLaunchTime() - 60000;
		File old = screenshot(Constants.SAMSUNG_SCREEN_DIR, "old.png", before);
		File shot = screenshot(Constants.SAMSUNG_SCREEN_DIR, "shot.png", System.currentTimeMillis());
		File captured = screenshot(captureFolder, "capture.jpg", System.currentTimeMillis());
		File oldCaptured = screenshot(captureFolder, "old.jpg", before);

		idle(1500);

		assertFalse(shot.exists());
		assertFalse(captured.exists());
		assertTrue(old.exists());
		assertTrue(oldCaptured.exists());
	}

	@Test
	public void foreignAppInFrontClearsTheClipboardAndStopsTheViewers() throws Exception {
		launch();
		OriginalApplication.viewerPackageName.add(VIEWER);
		setClipboard("secret");

		setFront("com.example.messenger", "com.example.messenger.Main");
		idle(1500);

		assertEquals("\u3000", clipboardText());
		assertEquals(VIEWER, backgroundKilled());
	}

	@Test
	public void appsTheWhitelistOrTheCodeAllowLeaveTheClipboard() throws Exception {
		launch();
		OriginalApplication.viewerPackageName.add(VIEWER);
		setClipboard("secret");

		// ホワイトリストの allowApp、起動したビューワ、設定
		for (String pkg : new String[] { "com.example.viewer", VIEWER, "com.android.settings" }) {
			setFront(pkg, pkg + ".Main");
			idle(1200);
		}

		assertEquals("secret", clipboardText());
		assertFalse(VIEWER.equals(backgroundKilled()));
	}

	@Test
	public void chooserInFrontBringsTheAppBack() throws Exception {
		launch();
		OriginalApplication.viewerPackageName.add(VIEWER);
		shadowOf(app).clearNextStartedActivities();
		shadowOf(app).clearStartedServices();

		setFront("android", "com.android.internal.app.ChooserActivity");
		idle(1500);

		// DummyActivity がビューワを止めて自分も終わる
		Intent dummy = shadowOf(app).getNextStartedActivity();
		assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
		assertNull("only once", shadowOf(app).getNextStartedActivity());
		DummyActivity activity = Robolectric.buildActivity(DummyActivity.class, dummy).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(VIEWER, backgroundKilled());

		// front() → CBRService が BizReisen を前面に戻す
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(CBRService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(CBRService.class, service).create().startCommand(0, 1);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(BizReisen.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	/** 文書をビューアに渡すと共有の見張り (ThinkFreeTask) が動き、ビューアの送信画面を閉じる */
	@Test
	public void viewersShareScreenIsClosedAfterADocumentIsHandedToIt() throws Exception {
		launch();
		AndroidHost.installDocanOffice(74);
		HostWebView.of(host.webView()).followLink(server.getUrl() + "report.docx");
		host.runUntilSettled(10000);
		String viewer = host.startedOutside.get(0).intent.getPackage();
		assertEquals("jp.co.docanoffice_miraitb", viewer);
		shadowOf(app).clearNextStartedActivities();

		setFront(viewer, "com.tf.thinkdroid.common.activity.SendChooserActivity");
		idle(1000);

		assertEquals(DummyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(viewer, backgroundKilled());
	}

	@Test
	public void finishDialogEndsTheAppOnTheGuardsNextRun() throws Exception {
		launch();
		File cache = new File(app.getCacheDir(), "page.cache");
		Files.write(cache.toPath(), new byte[] { 1 });
		setClipboard("secret");

		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.finish_dialog_title, app.getString(R.string.app_name)),
				String.valueOf(shadowOf(dialog).getTitle()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(OriginalApplication.isShutdown);

		// 見張りの次の回で終わる
		idle(2500);

		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(cache.exists());
		assertEquals("\u3000", clipboardText());
	}

	@Test
	public void killKeepsTheProcessWhileAViewerRuns() throws Exception {
		File cache = new File(app.getCacheDir(), "page.cache");
		Files.write(cache.toPath(), new byte[] { 1 });
		OriginalApplication.viewerPackageName.add(VIEWER);

		app.kill();

		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(cache.exists());
		assertTrue(OriginalApplication.viewerPackageName.contains(VIEWER));
	}
}
