package jp.co.sollevel.miraitb;

import org.junit.Test;
import org.junit.runner.RunWith;

import amache.AmacheServer;
import companyserver.CompanyServer;
import configserver.ConfigServer;
import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * アプリの起動 (README の起動コマンド): 会社サーバーのスタンドインを立て、ホームページ設定をそこへ向けて
 * Robolectric 上でアプリを起動し、画面に出たものを表示する。-Dhomepage= (空) で初回起動 (ホームページ未設定)。
 * -Dhomepage=0102 (企業コード) では設定サーバーと amache のスタンドインも立てる。
 */
@RunWith(HttpClientTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		// 企業コード (数字) なら設定サーバーと amache のスタンドインも立てる (サンプルの JSON が会社サーバーを 18081 に置く)
		String code = System.getProperty("homepage", "");
		boolean proxyCode = StringUtil.isProxyCode(code);
		ConfigServer config = proxyCode ? new ConfigServer() : null;
		AmacheServer amache = proxyCode ? new AmacheServer(18080) : null;
		CompanyServer server = new CompanyServer(proxyCode ? 18081 : 0);
		try {
			String homepage = System.getProperty("homepage", server.getUrl());
			if (homepage.length() > 0) {
				AndroidHost.setHomepage(homepage);
			}
			AndroidHost host = new AndroidHost();
			host.launch(20000);
			System.out.println("==== BizReisen ====\nhomepage setting: " + homepage + "\n" + host.screen());
			host.shutdown();
		} finally {
			server.stop();
			if (proxyCode) {
				config.stop();
				amache.stop();
			}
		}
	}
}
