/*
 * Runs the local accept loop as one shared instance. getInstance loads a PKCS12 key store into a
 * TLS context and installs it as the JVM default. run binds a plain listening socket through
 * AmacheSocketFactory and hands each accepted connection, together with the shared handler list,
 * to its own ServerThread. isStopped and the listening socket are shared between the loop thread
 * and callers of stop, which sets the flag and then closes the socket so accept returns.
 */
package jp.co.mivarix.proxy.socket;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;
import jp.co.mivarix.proxy.pipeline.IMessageHandler;

import jp.co.mivarix.proxy.thread.ServerThread;

/**
 * ServerSocketをListenするシングルトンクラス。
 */
public class ServerSocketListner implements Runnable
{
	/**
	 * 標準ポート8080
	 */
	private static final int DEFAULT_PORT = 8080;

	/**
	 * 唯一のインスタンス
	 */
	protected static final ServerSocketListner theListner;

	static {
		ServerSocketListner instance = null;
		try {
			// Built eagerly when the class loads; a failure is logged and leaves theListner null.
			instance = new ServerSocketListner();
		}
		catch (HandleException e) {
			Log.error("ServerSocketListner instantiation error.", e);
		}
		theListner = instance;
	}

	// ------------------------------

	/**
	 * 呼ばれるMessageHandler
	 */
	protected static volatile ArrayList<IMessageHandler> handlerList = null;

	/**
	 * バインドするアドレス
	 */
	protected String ipAddress = null;

	/**
	 * 待機するポート
	 */
	protected int port = DEFAULT_PORT;

	/**
	 * 停止フラグ
	 */
	protected volatile boolean isStopped = false;

	// 停止時に閉じる待ち受けソケット
	private volatile IServerSocketWrapper ssw = null;

	private ServerSocketListner() throws HandleException {
		// These fixed values replace DEFAULT_PORT and the null address, so the listener binds only
		// the loopback interface on 5679 unless setPort is called before run.
		port = 5679;
		ipAddress = "127.0.0.1";
	}

	/**
	 * requestを順次受けるループ
	 * 
	 * @param ssw
	 * @throws Throwable
	 */
	private void doSocketLoop(IServerSocketWrapper ssw) throws Throwable {
		while (!this.isStopped) {
			try {
				// Blocks until a client connects; once stop has closed the socket this throws, and
				// the loop then sees isStopped and ends.
				ISocketWrapper sw = ssw.accept();
				Log.debug("accepted.");
				Log.debug("execute thread.");
				// Each connection gets its own thread and the handler list current at accept time;
				// threads already started keep the list they were given.
				ServerThread thread = new ServerThread(sw, handlerList);
				thread.start();
			}
			catch (HandleException e1) {
				// A failed accept is logged, and the loop keeps going while the flag is clear.
				Log.fatal("!!!IOError on main loop!!!");
			}
		}
	}

	/**
	 * TLSを初期化し、インスタンスを取得します。
	 * @param keyStoreStream PKCS12キーストアのストリーム
	 * @return インスタンス
	 */
	public static ServerSocketListner getInstance(InputStream keyStoreStream)
			throws HandleException {
		// Replaces the JVM default TLS context on every call, not only the first.
		theListner.initTLS(keyStoreStream, "<KEYSTORE_PASSWORD>", "<KEYSTORE_PASSWORD>", null, "");
		// Cleared here, before a thread calling run is started, so an earlier stop does not end
		// the new loop at once.
		theListner.isStopped = false; // 起動のたびに (スレッドが動く前に) 停止を解く
		return theListner;
	}

	public static void setHandlers(ArrayList<IMessageHandler> hl) {
		ServerSocketListner.handlerList = hl;
	}

	/**
	 * Listenするポートを返します。
	 * 
	 * @return port
	 */
	public int getPort() {
		return port;
	}

	protected void initTLS(InputStream storeStream, String storePassword, String keyPassword,
			String trustStorePath, String trustStorePassword) throws HandleException {
		KeyManagerFactory kmf = null;

		KeyStore ks; // keystore
		try {
			ks = KeyStore.getInstance("PKCS12");
			// The store and its private key are opened with the passwords passed in; any load or
			// key error becomes HandleException.
			ks.load(storeStream, storePassword.toCharArray());
			kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(ks, keyPassword.toCharArray());
		}
		catch (Exception e) {
			throw new HandleException(e);
		}

		TrustManager[] tma = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// With a null path an empty store is loaded, and initializing the factory with null
			// makes it use the platform's default trusted certificates.
			trustStore.load((trustStorePath != null) ? new FileInputStream(trustStorePath) : null,
					trustStorePassword.toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((trustStorePath != null) ? trustStore : null);
			tma = trustManagerFactory.getTrustManagers();
		} catch (Exception e) {
			throw new HandleException(e);
		}
		
		// SSLContextをTLSに
		SSLContext ssc = null;
		try {
			ssc = SSLContext.getInstance("TLS");
		}
		catch (NoSuchAlgorithmException e) {
			throw new HandleException(e);
		}


		try {
			KeyManager[] kma = kmf.getKeyManagers();
			// A null SecureRandom lets the provider choose its default randomness source.
			ssc.init(kma, tma, null);

			// getDefaultにSSLContextをセット
			SSLContext.setDefault(ssc);
		} 
		catch (KeyManagementException e) {
			throw new HandleException(e);
		}	
	}

	/**
	 * 実装:Runnable.run
	 */
	@Override
	public void run() {
		Log.debug("proxy thread started.");
		try {
			ssw = AmacheSocketFactory.getServerSocket(false, ipAddress, port);
		}
		catch (Throwable e) {
			Log.fatal("error on creating ServerSocket.", e);
			return;
		}
		// If stop ran before the socket existed, it only set the flag; calling it again here
		// closes the new socket and frees the port, and the loop below then exits at once.
		if (this.isStopped) {
			stop(); // 待ち受けを作る前に止められていた
		}
		Log.debug("start accepting server socket at port:" + this.port);
		try {
			doSocketLoop(ssw);
		}
		catch (Throwable e) {
			Log.fatal("unexpected Throwable at server socket thread.", e);
		}
		Log.debug("server socket on port " + this.port + " stopped.");
	}

	/**
	 * 待機するポートを設定します。
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * リクエスト待機を停止させます。
	 */
	public void stop() {
		// The flag is set before closing, so the accept failure caused by the close ends the loop
		// instead of being retried.
		this.isStopped = true;
		// If run has not created the socket yet, the failure is ignored here and run closes the
		// socket later after checking the flag.
		try { ((ServerSocketWrapperImpl) ssw).ssoc.close(); } catch (Exception ignore) { } // 待ち受けを終え、ポートを空ける
	}
}
