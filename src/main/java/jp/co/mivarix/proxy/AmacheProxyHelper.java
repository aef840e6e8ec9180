package jp.co.mivarix.proxy;

import android.webkit.WebView;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.thread.ServerThread;

/**
 * WebView をローカル・プロキシ経由で amache に接続させる
 */
public class AmacheProxyHelper {

	private AmacheProxyHelper() {}

	/**
	 * 接続先 amache を設定してローカル・プロキシを起動し、WebView の経路をそこへ向ける
	 * 
	 * @param webview
	 * @param host amache のホスト
	 * @param port amache のポート
	 * @throws HandleException
	 */
	public static void setProxy(WebView webview, String host, int port) throws HandleException {
		ServerThread.setDocanAddress(host);
		ServerThread.setDocanPort(port);
		AmxProxy.start(webview.getContext());
		AmxProxy.switchMode(AmxProxy.MODE.LOCAL_PROXY_MODE);
	}
}
