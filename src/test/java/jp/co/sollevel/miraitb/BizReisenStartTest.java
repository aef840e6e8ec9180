package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import companyserver.CompanyServer;

/** 起動: BizReisen → 起動時チェック → StartCheckActivity (ホワイトリスト) → ホームページ */
@RunWith(HttpClientTestRunner.class)
public class BizReisenStartTest {

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	@Test
	public void homepageIsLoadedAfterTheWhitelistCheck() throws Exception {
		AndroidHost.setHomepage(server.getUrl());
		host.launch(20000);

		assertEquals(BizReisen.class, host.top().getClass());
		assertEquals(server.getUrl(), host.loadedUrl());
	}

	@Test
	public void unreachableWhitelistShowsTheErrorPageAndDialog() throws Exception {
		String url = server.getUrl();
		server.stop();
		AndroidHost.setHomepage(url);
		host.launch(20000);

		assertEquals("file:///android_asset/error.html", host.loadedUrl());
		// 次の操作 (ブックマーク) でホワイトリストの読み込み失敗ダイアログ
		host.top().findViewById(R.id.iv_bookmark).performClick();
		host.runUntilSettled(2000);
		assertTrue(host.dialogText(), host.dialogText().contains(
				RuntimeEnvironment.getApplication().getString(R.string.failed_to_loaded_white_list_message)));
	}

	/** チェック中に画面を回す: 作り直された画面がチェックの結果を返して閉じる (ホワイトリストのサーバーは応答せずに切る) */
	@Test
	public void rotatingDuringTheCheckStillReturnsItsResult() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			AndroidHost.setHomepage("http://127.0.0.1:" + silent.getLocalPort() + "/");
			host.launch(2000);
			assertEquals(StartCheckActivity.class, host.top().getClass());
			List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(host, "controllers");
			host.activities.set(1, controllers.get(1).recreate().get());
		}
		host.runUntilSettled(20000);

		assertEquals(BizReisen.class, host.top().getClass());
		assertEquals("file:///android_asset/error.html", host.loadedUrl());
	}

	/** 他のアプリが渡す URL (sollevel:) が最初のページで、フォーム自動ログインのページ: ID とパスワードを入れて送る */
	@Test
	public void linkedFormAuthPageAsTheFirstPageIsFilled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidHost.setHomepage(server.getUrl() + "c1/");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_white_list), "whitelist/login.xml").commit();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.setData(Uri.parse("sollevel:" + server.getUrl() + "c1/files/SC001"));
		ReflectionHelpers.callInstanceMethod(host, "start", ClassParameter.from(Intent.class, intent));
		host.runUntilSettled(20000);

		List<String> scripts = HostWebView.of(host.webView()).scripts;
		assertTrue(scripts.get(scripts.size() - 2).contains("value = 'files-taro'"));
	}

	@Test
	public void firstStartOpensTheSettings() throws Exception {
		host.launch(20000);

		assertEquals(SettingsActivity.class, host.top().getClass());
	}
}
