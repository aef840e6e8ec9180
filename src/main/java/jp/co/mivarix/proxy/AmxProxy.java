package jp.co.mivarix.proxy;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.socket.ServerSocketListner;
import jp.co.mivarix.proxy.thread.ServerThread;

/**
 * ローカル・プロキシの起動・停止と経路の切り替えを行う
 */
public class AmxProxy {

	/**
	 * ハンドラ・リスト上の位置
	 */
	public enum HANDLER {
		REQUEST_HANDLER, RESPONSE_HANDLER
	}

	/**
	 * 通信経路
	 * LOCAL_PROXY_MODE: ローカル・プロキシ経由、AMACHE_DIRECT_MODE: amache へ直接
	 */
	public enum MODE {
		LOCAL_PROXY_MODE, AMACHE_DIRECT_MODE
	}

	/** ローカルTLS用の PKCS12 キーストア（assets） */
	private static final String KEYSTORE_ASSET = "amxproxy.p12";

	/** ローカル・プロキシの待ち受けアドレス（ServerSocketListner と同じ） */
	private static final String LOCAL_ADDRESS = "127.0.0.1";

	private static ServerSocketListner listener = null;

	private AmxProxy() {}

	/**
	 * ローカル・プロキシを起動する（起動済みなら何もしない）
	 * 
	 * @param context assets を読むコンテキスト
	 * @throws HandleException
	 */
	public static synchronized void start(Context context) throws HandleException {
		if (listener != null) {
			return;
		}
		InputStream p12 = null;
		try {
			p12 = context.getAssets().open(KEYSTORE_ASSET);
			listener = ServerSocketListner.getInstance(p12);
		} catch (IOException e) {
			throw new HandleException(e);
		} finally {
			if (p12 != null) {
				try { p12.close(); } catch (IOException ignore) { }
			}
		}
		new Thread(listener, "AmxProxy").start();
		Log.debug("local proxy started on " + LOCAL_ADDRESS + ":" + listener.getPort());
	}

	/**
	 * ローカル・プロキシを停止する
	 */
	public static synchronized void stop() {
		if (listener != null) {
			listener.stop();
			// 経路が止めたローカル・プロキシを向いていれば外す（起動前と同じく経路なし）
			if (LOCAL_ADDRESS.equals(System.getProperty("http.proxyHost"))
					&& String.valueOf(listener.getPort()).equals(System.getProperty("http.proxyPort"))) {
				for (String key : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
					System.clearProperty(key);
				}
			}
			listener = null;
		}
	}

	/**
	 * WebView の通信経路を切り替える
	 * 
	 * @param mode
	 */
	public static synchronized void switchMode(MODE mode) {
		if (mode == MODE.AMACHE_DIRECT_MODE) {
			setRoute(ServerThread.getDocanAddress(), ServerThread.getDocanPort());
		} else if (listener != null) {
			setRoute(LOCAL_ADDRESS, listener.getPort());
		}
	}

	// WebView(Chromium) と HttpURLConnection はプロセスの http(s).proxyHost/Port を参照する（フレームワークのみで使える唯一の経路設定）
	private static void setRoute(String host, int port) {
		String p = String.valueOf(port);
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", p);
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", p);
		Log.debug("route to " + host + ":" + p);
	}
}
