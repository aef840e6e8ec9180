package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import amache.AmacheServer;
import companyserver.CompanyServer;
import configserver.ConfigServer;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.security.encrypt.EncryptManagerFactory;
import jp.co.mivarix.proxy.security.encrypt.IEncryptManager;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;
import jp.co.sollevel.miraitb.app.ProxyManager;

/**
 * 企業コードモード: 設定の JSON (設定サーバーのスタンドイン, https) → アクティベーション (amache のスタンドインが
 * いつも断る) → その後ろ (タイル・メニュー、直接モード) はテストが自分で状態を作る。
 * stubs/amache/ab.json はコード 0102 ("ab") の設定: amache 127.0.0.1:18080、ホワイトリストは 127.0.0.1:18081。
 */
@RunWith(HttpClientTestRunner.class)
public class CompanyCodeTest {

	private ConfigServer config;
	private AmacheServer amache;
	private CompanyServer company;
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		config = new ConfigServer();
		amache = new AmacheServer(18080);
		company = new CompanyServer(18081);
	}

	@After
	public void tearDown() throws Exception {
		host.shutdown();
		config.stop();
		amache.stop();
		company.stop();
	}

	private void setPref(int key, String value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(key), value).commit();
	}

	private String pref(int key) {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
	}

	private void launchWithCode(String code) throws Exception {
		setPref(R.string.pref_key_homepage, code);
		// 読めないコードでは読み込み中の表示が残るので、時間切れは短く
		host.launch(code.equals("0102") ? 30000 : 8000);
	}

	@Test
	public void companyCodeFetchesTheConfiguration() throws Exception {
		launchWithCode("0102");

		ProxyManager pm = ProxyManager.getInstance();
		assertEquals("127.0.0.1", pm.getProxyAddress());
		assertEquals(18080, pm.getProxyPort());
		assertEquals("AB-0001", pm.getLicense());
		assertTrue(pm.isProxyPass("https://intra.example.com") && !pm.isProxyPass("https://other.example.org"));
	}

	@Test
	public void activationIsRefusedAndTheAppGoesNoFurther() throws Exception {
		launchWithCode("0102");

		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.activation_error)));
		assertEquals("about:blank", host.loadedUrl());
		assertNull(pref(R.string.pref_key_homepage));
		// ローカル・プロキシは起動されず、WebView の経路も変わらない
		assertNull(System.getProperty("http.proxyHost"));
	}

	/** 保存されたプロキシのポートが数でない: エラーページで止まり、画面は落ちない */
	@Test
	public void storedProxyPortThatIsNotANumberShowsTheErrorPage() throws Exception {
		setPref(R.string.pref_key_proxy_url, "127.0.0.1");
		setPref(R.string.pref_key_proxy_port, "x");
		launchWithCode("0102");
		assertEquals("file:///android_asset/error.html", host.loadedUrl());
	}

	@Test
	public void unknownCodeShowsTheErrorPageAndClearsTheSettings() throws Exception {
		launchWithCode("0303");

		assertEquals("file:///android_asset/error.html", host.loadedUrl());
		assertEquals("", pref(R.string.pref_key_proxy_url));
		assertEquals("", pref(R.string.pref_key_proxy_port));
		assertEquals(false, ProxyManager.getInstance().useProxy());
	}

	@Test
	public void homeButtonShowsTheTileMenuAndATileLoadsItsUrl() throws Exception {
		launchWithCode("0102");
		// アクティベーションの後ろの状態: 企業コードとブックマークをテストが置き直す
		setPref(R.string.pref_key_homepage, "0102");
		ContentValues bookmark = new ContentValues();
		bookmark.put("name", "社内ポータル");
		bookmark.put("url", "https://portal.example.com/");
		app.getContentResolver().insert(DBContens.BookmarkColumns.CONTENT_URI, bookmark);

		View home = host.top().findViewById(R.id.iv_go_home);
		View scroll = host.top().findViewById(R.id.menulist_scroll);
		home.performClick();
		assertEquals(View.VISIBLE, scroll.getVisibility());
		ViewGroup tiles = host.top().findViewById(R.id.menulist);
		assertEquals(3, tiles.getChildCount());
		assertEquals(R.drawable.menulist_mailgn, tileImage(tiles, 0));
		assertEquals(R.drawable.menulist_filegn, tileImage(tiles, 1));
		assertEquals(R.drawable.menulist_blankgy, tileImage(tiles, 2));
		home.performClick();
		assertTrue(scroll.getVisibility() != View.VISIBLE);

		// メール (autoComplete) のタイルをタップ → その URL、読み終わると自動ログインの入力欄集め
		home.performClick();
		((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
		WebView webview = host.top().findViewById(R.id.main_webview);
		assertEquals("https://mail.example.com/webmail/", host.loadedUrl());
		shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://mail.example.com/webmail/");
		List<String> scripts = HostWebView.of(webview).scripts;
		assertTrue(scripts.get(scripts.size() - 1).contains("android.setString"));
	}

	private static int tileImage(ViewGroup tiles, int i) {
		ImageView iv = (ImageView) ((ViewGroup) tiles.getChildAt(i)).getChildAt(0);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void directModeAnswersTheProxyAuthWithTheEncryptedPassword() throws Exception {
		launchWithCode("0102");
		// アクティベーションの後ろの状態: セッションの鍵と IV とアクティベーションコードをテストが置く
		ISessionHandler session = AmacheSessionHelper.getSession();
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		session.setAmacheCode("amacheCodeX");
		session.setAESKey(key);
		for (int i = 0; i < 4; i++) {
			session.setAESIV(i, new byte[] {(byte) i, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
		}
		setPref(R.string.pref_key_activation, "ACT-777");

		WebView webview = host.top().findViewById(R.id.main_webview);
		WebViewClient client = shadowOf(webview).getWebViewClient();
		final String[] answer = new String[2];
		client.onReceivedHttpAuthRequest(webview, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				answer[0] = user;
				answer[1] = password;
			}
		}, "127.0.0.1", "amacheRealm");

		assertEquals("amacheCodeX", answer[0]);
		int iv = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 6;
		assertTrue(answer[1], answer[1].startsWith("amacheRealm" + iv + "|"));
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(session.getAESIV(iv)));
		String plain = new String(aes.doFinal(Base64.decode(answer[1].substring(answer[1].indexOf('|') + 1), Base64.DEFAULT)), "UTF-8");
		String[] parts = plain.split("\\|");
		assertTrue(plain, parts.length == 3 && parts[0].matches("\\d{9}") && parts[1].equals("ACT-777"));
	}

	@Test
	public void aNewAesKeyIsNotLimitedToLettersAndDigits() throws Exception {
		// 新しい鍵の 16 バイトが英数字と _ (63 文字) だけなら、1 バイトあたり 6 ビットの強さしかない
		byte[] key = EncryptManagerFactory.getInstance(EncryptManagerFactory.ALGORITHM.ALGORITHM_AES_128)
				.getParameter(IEncryptManager.ParamType.PARAM_KEY);
		assertEquals(16, key.length);
		assertFalse(new String(key, "ISO-8859-1").matches("[0-9a-zA-Z_]*"));
	}
}
