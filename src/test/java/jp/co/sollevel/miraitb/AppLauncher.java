package jp.co.sollevel.miraitb;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import companyserver.CompanyServer;

/**
 * アプリの起動 (README の起動コマンド): 会社サーバーのスタンドインを立て、ホームページ設定をそこへ向けて
 * Robolectric 上でアプリを起動し、画面に出たものを表示する。-Dhomepage= (空) で初回起動 (ホームページ未設定)。
 */
@RunWith(HttpClientTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		CompanyServer server = new CompanyServer(0);
		try {
			String homepage = System.getProperty("homepage", server.getUrl());
			if (homepage.length() > 0) {
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
						.putString(RuntimeEnvironment.getApplication().getString(R.string.pref_key_homepage), homepage).commit();
			}
			AndroidHost host = new AndroidHost();
			host.launch(20000);
			System.out.println("==== BizReisen ====\nhomepage setting: " + homepage + "\n" + host.screen());
			host.shutdown();
		} finally {
			server.stop();
		}
	}
}
