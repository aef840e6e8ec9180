package jp.co.sollevel.miraitb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.AndroidHost;
import jp.co.sollevel.miraitb.HttpClientTestRunner;
import jp.co.sollevel.miraitb.R;

/** ホワイトリスト: 会社サーバーのサンプルを読み、URL を許可・拒否する */
@RunWith(HttpClientTestRunner.class)
public class WhiteListManagerTest {

	private CompanyServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		app = RuntimeEnvironment.getApplication();
		AndroidHost.setHomepage(server.getUrl());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void sampleWhitelistIsLoadedAndGatesUrls() {
		WhiteListManager manager = WhiteListManager.getInstance();

		assertTrue(manager.startCheckApplicationWhiteList(app));
		assertEquals(WhiteListManager.Status.Complete, manager.getStatus());
		assertTrue(manager.showHomepageIcon());
		assertEquals("メール", MenuListManager.getInstance().getMenuInfo("https://mail.example.com/webmail/inbox").getTitle());

		assertTrue(manager.checkUrlWhiteList(server.getUrl() + "portal/top.html"));
		assertTrue(manager.checkUrlWhiteList("https://mail.example.com/webmail/inbox"));
		assertTrue(manager.checkUrlWhiteList("https://files.example.com/share/a.pdf"));
		assertFalse(manager.checkUrlWhiteList("https://www.example.org/"));
		assertFalse(manager.checkUrlWhiteList("http://files.example.com/share/a.pdf"));
	}

	@Test
	public void missingWhitelistIsNotFound() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_white_list), "whitelist/none.xml").commit();

		assertFalse(WhiteListManager.getInstance().startCheckApplicationWhiteList(app));
		assertEquals(WhiteListManager.Status.NotFound, WhiteListManager.getInstance().getStatus());
	}
}
