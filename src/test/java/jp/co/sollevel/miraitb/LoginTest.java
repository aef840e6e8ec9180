package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import companyserver.CompanyServer;

/** ログイン: C1 ログインダイアログ、フリックログイン、自動ログイン、スリープ後の再ログイン (ホワイトリスト login.xml) */
@RunWith(HttpClientTestRunner.class)
public class LoginTest {

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		ReflectionHelpers.setStaticField(BizReisen.class, "failPassword", new HashSet<String>());
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_homepage), server.getUrl() + "c1/")
				.putString(app.getString(R.string.pref_key_white_list), "whitelist/login.xml").commit();
		host.launch(20000);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** ホームボタン: C1 のログイン URL (ホームページ + StartPage.do) を開く */
	private void goHome() throws Exception {
		host.activities.get(0).findViewById(R.id.iv_go_home).performClick();
		host.runUntilSettled(5000);
	}

	/** 表示中の C1 ログインダイアログに入力して OK */
	private void login(String user, String password) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.c1_username)).setText(user);
		((EditText) dialog.findViewById(R.id.c1_password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntilSettled(10000);
	}

	@Test
	public void loginDialogPostsToLoginDoAndShowsThePortal() throws Exception {
		goHome();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.c1_username));
		login("taro", "sakura2024");
		assertEquals(server.getUrl() + "c1/Login.do", host.webView().getUrl());
		assertEquals("C1 ポータル", host.webView().getTitle());
		// 再読み込みは Login.do へ同じユーザーとパスワードで送り直す
		host.activities.get(0).findViewById(R.id.iv_reload).performClick();
		host.runUntilSettled(10000);
		assertEquals("C1 ポータル", host.webView().getTitle());
	}

	/** ほかのログイン URL (c1scripts など) のダイアログも、ホームページの Login.do でログインする */
	@Test
	public void loginDialogOfAScriptUrlPostsToTheHomepageLoginDo() throws Exception {
		HostWebView.of(host.webView()).followLink(server.getUrl() + "c1/c1scripts");
		host.runUntilSettled(5000);
		login("taro", "sakura2024");
		assertEquals(server.getUrl() + "c1/Login.do", host.webView().getUrl());
		assertEquals("C1 ポータル", host.webView().getTitle());
	}

	@Test
	public void wrongPasswordsShowTheDialogAgainUntilTheFailPolicyWipesTheSettings() throws Exception {
		goHome();
		login("taro", "wrong1");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.c1_password));
		login("taro", "wrong2");
		login("taro", "wrong3");
		// flickFailPolicy 3 回目: 設定を消して終了のダイアログ
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.message_login_fail_n_times)));
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_homepage), null));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntilSettled(2000);
		assertTrue(host.activities.get(0).isFinishing());
	}

	/** 絵キー: 種類 group のキー 1..4 を押して決定 */
	private void flick(int group) throws Exception {
		Activity flick = host.top();
		assertEquals(FlickLoginActivity.class, flick.getClass());
		flick.findViewById(MAIN_KEYS[group]).performClick();
		for (int id : new int[] { R.id.sub_key1, R.id.sub_key2, R.id.sub_key3, R.id.sub_key4 }) {
			flick.findViewById(id).performClick();
		}
		flick.findViewById(R.id.enter).performClick();
		host.runUntilSettled(10000);
	}

	private static final int[] MAIN_KEYS = { R.id.main_key1, R.id.main_key2 };

	private String flickMapping() {
		return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_flick_password_mapping), null);
	}

	@Test
	public void flickPasswordIsRegisteredAfterLoginAndThenLogsIn() throws Exception {
		goHome();
		login("taro", "sakura2024");
		// 登録: 同じ絵キーを 2 回
		flick(0);
		flick(0);
		assertEquals(BizReisen.class, host.top().getClass());
		assertNotNull(flickMapping());

		goHome();
		// 違う絵キーは失敗: もう一度フリックログイン
		flick(1);
		assertEquals(1, ReflectionHelpers.<Set<String>>getStaticField(BizReisen.class, "failPassword").size());
		flick(0);
		assertEquals(BizReisen.class, host.top().getClass());
		assertEquals(0, ReflectionHelpers.<Set<String>>getStaticField(BizReisen.class, "failPassword").size());
		assertEquals("C1 ポータル", host.webView().getTitle());
	}

	@Test
	public void menuPasswordResetRegistersANewFlickPassword() throws Exception {
		goHome();
		login("taro", "sakura2024");
		flick(0);
		flick(0);
		String old = flickMapping();

		host.activities.get(0).findViewById(R.id.iv_more).performClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (app.getString(R.string.menu_password_reset).equals(items.getItem(i))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		host.runUntilSettled(5000);
		assertEquals(null, flickMapping());
		flick(1);
		flick(1);
		assertNotNull(flickMapping());
		assertFalse(old.equals(flickMapping()));
	}

	@Test
	public void menuWithAutoCompleteFillsAndSubmitsTheSavedValues() throws Exception {
		String menuUrl = server.getUrl() + "c1/mail/";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_auto_login_form_data),
				"{\"" + menuUrl + "\":{\"user\":\"taro\",\"pass\":\"m'ail\"}}").commit();
		Activity main = host.activities.get(0);
		((ViewGroup) ((ViewGroup) main.findViewById(R.id.menulist)).getChildAt(0)).getChildAt(0).performClick();
		host.runUntilSettled(5000);

		WebView webView = main.findViewById(R.id.main_webview);
		List<String> scripts = HostWebView.of(webView).scripts;
		assertTrue(scripts.get(scripts.size() - 1).endsWith("android.setString(JSON.stringify(autocomplete));"));
		// ページのスクリプトが入力欄 (name="user" / "pass") を集めてブリッジを呼ぶ
		String fields = "{\"input_name\":[{\"inputtype\":\"text\",\"type\":\"name\",\"key\":\"user\",\"param\":\"user\"},"
				+ "{\"inputtype\":\"password\",\"type\":\"name\",\"key\":\"pass\",\"param\":\"pass\"}]}";
		callBridge(webView, "setString", fields);
		host.runUntilSettled(2000);
		assertEquals("javascript:document.getElementsByName('user')[0].value='taro';document.getElementsByName('pass')[0].value='m\\'ail';",
				scripts.get(scripts.size() - 2));
		assertEquals("javascript:document.forms[0].submit();", scripts.get(scripts.size() - 1));

		// 別のページがブリッジを呼んでも、保存値はそのページに書き込まない
		HostWebView.of(webView).followLink(server.getUrl());
		host.runUntilSettled(2000);
		int count = scripts.size();
		callBridge(webView, "setString", fields);
		host.runUntilSettled(2000);
		assertEquals(count, scripts.size());
	}

	/** 企業コードモード: ログインダイアログの ID とパスワードは、ページの入力欄を集めるスクリプトからブリッジ経由で入れて送る */
	@Test
	public void companyCodeLoginDialogFillsThePageThroughTheBridge() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pref_key_homepage), "0102").commit();
		WebView webView = host.webView();
		HostWebView.of(webView).followLink(server.getUrl() + "c1/StartPage.do");
		host.runUntilSettled(5000);
		login("taro", "sakura2024");
		List<String> scripts = HostWebView.of(webView).scripts;
		assertTrue(scripts.get(scripts.size() - 1).endsWith("android.setString(JSON.stringify(autocomplete));"));

		callBridge(webView, "setString", "{\"input_name\":[{\"inputtype\":\"text\",\"type\":\"name\",\"key\":\"userid\",\"param\":\"userid\"},"
				+ "{\"inputtype\":\"password\",\"type\":\"name\",\"key\":\"password\",\"param\":\"password\"}]}");
		host.runUntilSettled(2000);
		assertEquals("javascript:document.getElementsByName('userid')[0].value='taro';document.getElementsByName('password')[0].value='sakura2024';",
				scripts.get(scripts.size() - 2));
		assertEquals("javascript:setTimeout('document.forms[0].submit();', 1000);", scripts.get(scripts.size() - 1));
	}

	/** ページの JavaScript から呼ぶ: WebView は @JavascriptInterface の付いたメソッドだけを公開し、JavaBridge スレッドで呼ぶ */
	private static void callBridge(WebView webView, String method, String arg) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("android");
		Method m = bridge.getClass().getMethod(method, String.class);
		assertTrue(method + " is not exposed to JavaScript", m.isAnnotationPresent(JavascriptInterface.class));
		FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(bridge, arg));
		new Thread(call, "JavaBridge").start();
		call.get();
	}

	@Test
	public void formAuthPageIsFilledFromGetHiddenIdPassAndSubmitted() throws Exception {
		WebView webView = host.webView();
		HostWebView.of(webView).followLink(server.getUrl() + "c1/files/SC001");
		host.runUntilSettled(8000);

		List<String> scripts = HostWebView.of(webView).scripts;
		assertEquals("javascript:document.getElementsByName('id')[0].value = 'files-taro';"
				+ "document.getElementsByName('pw')[0].value = 'f\\'ile\\\\s';", scripts.get(scripts.size() - 2));
		assertEquals("javascript:document.forms[0].submit();", scripts.get(scripts.size() - 1));
	}

	@Test
	public void screenOffLogsInToTheHomepageAgainOnResume() throws Exception {
		Activity main = host.activities.get(0);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.runUntilSettled(2000);
		assertEquals("about:blank", host.loadedUrl());

		ReflectionHelpers.<List<ActivityController<?>>>getField(host, "controllers").get(0).pause().resume();
		host.runUntilSettled(5000);
		// ホームページの C1 ログイン (起動時と同じ c1login を X-UDID 付きで)
		assertEquals(server.getUrl() + "c1login", host.loadedUrl());
		assertNotNull(shadowOf(main.<WebView>findViewById(R.id.main_webview)).getLastAdditionalHttpHeaders().get("X-UDID"));
		assertEquals("C1 ログイン", host.webView().getTitle());
		goHome();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.c1_username));
	}
}
