package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.app.WhiteListManager;

/**
 * メイン画面のブラウズ: リンクと URL 入力、戻る/進む/再読込/中止/ホーム、ポップアップ、メニュー、
 * https と証明書エラーと HTTP 認証、mailto/tel。会社サーバーのスタンドインのほかに、テスト側のサイト
 * (http と、JVM が信頼しない証明書の https) をホワイトリストの &lt;url&gt; に加えて使う。
 */
@RunWith(HttpClientTestRunner.class)
public class BrowsingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final AndroidHost host = new AndroidHost();
	private CompanyServer server;
	private HttpServer site;
	private HttpsServer secure;
	private int hits;

	@Before
	public void setUp() throws Exception {
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", this::page);
		site.start();
		// アプリの資産のキーストア (JVM が信頼しない自己署名の証明書)
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("src/main/assets/amxproxy.p12")) {
			keys.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
		factory.init(keys, "<KEYSTORE_PASSWORD>".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(context));
		secure.createContext("/", this::page);
		secure.start();
	}

	@After
	public void tearDown() {
		if (!host.activities.isEmpty()) {
			host.shutdown();
		}
		server.stop();
		site.stop(0);
		secure.stop(0);
	}

	/** テストのサイト: タイトルはパスと通し番号。/secret は Basic 認証 (user / pass) */
	private void page(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String authorization = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes());
		int status = 200;
		if (path.startsWith("/secret") && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test realm\"");
			status = 401;
		}
		byte[] body = ("<html><head><title>" + path + " " + (++hits) + "</title></head></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String siteUrl(String path) {
		return "http://127.0.0.1:" + site.getAddress().getPort() + path;
	}

	private String secureUrl(String path) {
		return "https://127.0.0.1:" + secure.getAddress().getPort() + path;
	}

	/** サンプルのホワイトリストにテストのサイトを加えた stubs で会社サーバーを立て、アプリを起動する */
	private void launch(boolean homepageIcon) throws Exception {
		Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"));
		Path dir = folder.newFolder("stubs").toPath();
		Files.createDirectories(dir.resolve("whitelist"));
		Files.copy(stubs.resolve("index.html"), dir.resolve("index.html"));
		String whitelist = new String(Files.readAllBytes(stubs.resolve("whitelist/whitelist.xml")), StandardCharsets.UTF_8)
				.replace("<homepageIcon>true", "<homepageIcon>" + homepageIcon)
				.replace("</whitelist>", "<url>" + siteUrl("/") + "</url><url>" + secureUrl("/") + "</url></whitelist>");
		Files.write(dir.resolve("whitelist/whitelist.xml"), whitelist.getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubs.dir", dir.toString());
		try {
			server = new CompanyServer(0);
		} finally {
			System.setProperty("stubs.dir", stubs.toString());
		}
		AndroidHost.setHomepage(server.getUrl());
		host.launch(20000);
		assertEquals(server.getUrl(), host.loadedUrl());
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return host.top().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	private void followLink(String url) {
		HostWebView.of(host.webView()).followLink(url);
		idle();
	}

	private String title() {
		return host.webView().getTitle();
	}

	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** 表示中のダイアログのメッセージ (無ければ null)。見たら閉じる */
	private String takeDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		String text = String.valueOf(shadowOf(dialog).getMessage());
		dialog.dismiss();
		return text;
	}

	/** メニュー (iv_more) の項目 */
	private CharSequence[] menuItems() {
		click(R.id.iv_more);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
	}

	private void chooseMenu(int label) {
		CharSequence[] items = menuItems();
		int index = Arrays.asList(items).indexOf(string(label));
		assertTrue(Arrays.toString(items), index >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	/** メニューの URL 入力に打ち込んで「移動」 */
	private void typeUrl(String url) {
		chooseMenu(R.string.menu_input_url_title);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.url_edit)).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void pressBack() {
		host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private Notification sslNotification() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	// ---- URL を開く

	@Test
	public void linkToAWhitelistedPageLoads() throws Exception {
		launch(true);
		followLink(siteUrl("/a"));

		assertEquals("/a 1", title());
		assertNull(takeDialog());
	}

	@Test
	public void linkOutsideTheWhitelistIsRefused() throws Exception {
		launch(true);
		followLink("http://127.0.0.2/outside");

		assertEquals(string(R.string.load_except_white_list_message), takeDialog());
		assertEquals("ポータル", title());
	}

	@Test
	public void linkWhileTheWhitelistIsNotLoadedIsRefused() throws Exception {
		launch(true);
		WhiteListManager.getInstance().setStatus(WhiteListManager.Status.NowLoading);
		followLink(siteUrl("/a"));
		assertEquals(string(R.string.wait_please_now_loading_white_list), takeDialog());

		WhiteListManager.getInstance().setStatus(WhiteListManager.Status.NoConnection);
		followLink(siteUrl("/a"));
		assertEquals(string(R.string.failed_to_loaded_white_list_message), takeDialog());
		assertEquals(0, hits);
	}

	@Test
	public void typedUrlInTheWhitelistLoads() throws Exception {
		launch(true);
		typeUrl(siteUrl("/typed"));

		assertEquals(siteUrl("/typed"), host.loadedUrl());
		assertEquals("/typed 1", title());
	}

	@Test
	public void typedUrlOutsideTheWhitelistInvalidOrEmptyIsNotLoaded() throws Exception {
		launch(true);
		typeUrl("http://127.0.0.2/outside");
		assertEquals(string(R.string.load_except_white_list_message), takeDialog());
		typeUrl("not a url");
		assertEquals(string(R.string.load_except_white_list_message), takeDialog());
		typeUrl("");
		assertNull(takeDialog());

		assertEquals(server.getUrl(), host.loadedUrl());
		assertEquals(0, hits);
	}

	// ---- 移動

	@Test
	public void backAndForwardSwapTheirIcons() throws Exception {
		launch(true);
		assertEquals(View.GONE, view(R.id.iv_go_back).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.iv_go_back_enable).getVisibility());
		followLink(siteUrl("/a"));
		assertEquals(View.VISIBLE, view(R.id.iv_go_back).getVisibility());
		assertEquals(View.GONE, view(R.id.iv_go_back_enable).getVisibility());

		click(R.id.iv_go_back);
		assertEquals("ポータル", title());
		assertEquals(View.GONE, view(R.id.iv_go_back).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.iv_go_forward).getVisibility());
		assertEquals(View.GONE, view(R.id.iv_go_forward_enable).getVisibility());

		click(R.id.iv_go_forward);
		assertEquals("/a 2", title());
		assertEquals(View.GONE, view(R.id.iv_go_forward).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.iv_go_forward_enable).getVisibility());

		pressBack();
		assertEquals("ポータル", title());
		assertNull(takeDialog());
	}

	@Test
	public void reloadFetchesThePageAgain() throws Exception {
		launch(true);
		followLink(siteUrl("/a"));
		click(R.id.iv_reload);

		assertEquals("/a 2", title());
	}

	@Test
	public void stopCancelsTheLoadAndShowsTheStopMessage() throws Exception {
		launch(true);
		HostWebView.of(host.webView()).followLink(siteUrl("/a"));
		click(R.id.iv_stop);

		assertEquals(0, hits);
		// 画面に重ねた表示 (WindowManager に足したビュー)
		TextView message = null;
		for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(host.top().getWindowManager())).getViews()) {
			message = overlay instanceof TextView ? (TextView) overlay : message;
		}
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(string(R.string.menu_button_stop_message), message.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, message.getVisibility());
	}

	@Test
	public void homeOpensTheHomepagePath() throws Exception {
		launch(true);
		followLink(siteUrl("/a"));
		assertEquals(View.VISIBLE, view(R.id.iv_go_home).getVisibility());
		click(R.id.iv_go_home);

		assertEquals(server.getUrl() + "StartPage.do", host.loadedUrl());
	}

	@Test
	public void homeButtonAndMenuItemNeedTheHomepageIcon() throws Exception {
		launch(false);

		assertEquals(View.GONE, view(R.id.iv_go_home).getVisibility());
		assertFalse(Arrays.asList(menuItems()).contains(string(R.string.menu_homepage_title)));
	}

	// ---- ポップアップ

	@Test
	public void popupOpensInFrontAndCloseReturns() throws Exception {
		launch(true);
		WebView main = host.webView();
		assertTrue(HostWebView.of(main).openWindow(siteUrl("/pop")));
		idle();

		assertNotSame(main, host.webView());
		assertEquals("/pop 1", title());
		assertEquals(View.VISIBLE, view(R.id.iv_close).getVisibility());
		click(R.id.iv_close);
		assertSame(main, host.webView());
		assertEquals(View.GONE, view(R.id.iv_close).getVisibility());
		assertEquals("ポータル", title());
	}

	@Test
	public void homeButtonIsHiddenWhilePopupsAreOpen() throws Exception {
		launch(true);
		WebView main = host.webView();
		HostWebView.of(main).openWindow(siteUrl("/pop1"));
		idle();
		HostWebView.of(host.webView()).openWindow(siteUrl("/pop2"));
		idle();
		assertEquals("/pop2 2", title());
		assertEquals(View.GONE, view(R.id.iv_go_home).getVisibility());
		click(R.id.iv_close);
		assertEquals(View.GONE, view(R.id.iv_go_home).getVisibility());
		click(R.id.iv_close);

		assertSame(main, host.webView());
		assertEquals(View.VISIBLE, view(R.id.iv_go_home).getVisibility());
	}

	// ---- メニュー

	@Test
	public void menuItemsFollowTheWhitelistAndRestriction() throws Exception {
		launch(true);
		assertEquals(Arrays.asList(string(R.string.menu_input_url_title), string(R.string.menu_homepage_title),
				string(R.string.clash_history), string(R.string.menu_progress_title), string(R.string.menu_stop_title)),
				Arrays.asList(menuItems()));
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_restriction), true)
				.putBoolean(app.getString(R.string.pref_key_limit_url), false).commit();
		assertFalse(Arrays.asList(menuItems()).contains(string(R.string.menu_input_url_title)));
		WhiteListManager.getInstance().setStatus(WhiteListManager.Status.NoConnection);
		assertEquals(Arrays.asList(string(R.string.menu_progress_title), string(R.string.menu_stop_title)),
				Arrays.asList(menuItems()));
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		launch(true);
		chooseMenu(R.string.menu_stop_title);

		assertTrue(host.top().isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void backKeyOnTheFirstPageAsksToExit() throws Exception {
		launch(true);
		pressBack();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.finish_dialog_title, string(R.string.app_name)),
				String.valueOf(shadowOf(dialog).getTitle()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(host.top().isFinishing());
	}

	// ---- ページの安全性

	@Test
	public void httpsPageShowsTheSslNotificationAndHttpClearsIt() throws Exception {
		launch(true);
		followLink(secureUrl("/s"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("/s 1", title());
		Notification notification = sslNotification();
		assertEquals(string(R.string.notification_title_https), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(secureUrl("/s"), notification.extras.getString(Notification.EXTRA_TEXT));
		followLink(siteUrl("/a"));
		assertNull(sslNotification());
	}

	@Test
	public void certificateErrorAsksTheUserAndCancelShowsNothing() throws Exception {
		launch(true);
		followLink(secureUrl("/s"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.certificate_error, secureUrl("/s")),
				String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertNull(HostWebView.of(host.webView()).html);
	}

	@Test
	public void httpAuthenticationAsksForUserAndPassword() throws Exception {
		launch(true);
		followLink(siteUrl("/secret"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("test realm", String.valueOf(shadowOf(dialog).getTitle()));
		((EditText) dialog.findViewById(R.id.http_auth_username_edit)).setText("user");
		((EditText) dialog.findViewById(R.id.http_auth_password_edit)).setText("pass");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("/secret 2", title());
	}

	// ---- mailto: と tel:

	@Test
	public void mailtoAndTelLinksStartTheirIntents() throws Exception {
		launch(true);
		followLink("mailto:someone@example.com");
		host.runUntilSettled(2000);
		Intent mail = host.startedOutside.get(0).intent;
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:someone@example.com", mail.getDataString());
		host.returnFromOutside();
		followLink("tel:0123456789");
		host.runUntilSettled(2000);
		Intent tel = host.startedOutside.get(1).intent;
		assertEquals(Intent.ACTION_DIAL, tel.getAction());
		assertEquals("tel:0123456789", tel.getDataString());
	}
}
