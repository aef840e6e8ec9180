/*
 * Creates listening sockets and outgoing client connections, plain or over TLS, using the platform
 * default factories, and wraps them in ServerSocketWrapperImpl or SocketWrapperImpl. Server
 * sockets are created unbound so the reuse-address option can be set before binding. Client
 * connections resolve the host once, try up to RETRY_COUNT times, and turn every failure into
 * HandleException.
 */
package jp.co.mivarix.proxy.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;

/**
 * 通常またはSSLのSocketを作成するファクトリクラス。
 */
public class AmacheSocketFactory
{
	/**
	 * 接続タイムアウト時間。
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;	// 30秒
	
	/**
	 * 接続リトライ回数。
	 */
	public static final int RETRY_COUNT = 3; 
	
	/**
	 * HTTPスキーム。
	 */
	public static final String SCHEME_HTTP = "http";
	
	/**
	 * HTTPSスキーム。
	 */
	public static final String SCHEME_HTTPS = "https";

	/**
	 * ServerSocketWrapperの生成（is_sslがtrueの場合はSSL）
	 * 
	 * @param is_ssl
	 * @param ip
	 * @param port
	 * @return ServerSocketWrapperImpl ServerSocketWrapperのインスタンス。
	 * @throws HandleException
	 */
	protected static IServerSocketWrapper getNormalServerSocket(boolean is_ssl, String ip, int port) throws HandleException {
		ServerSocket ssoc;
		ServerSocketFactory factory = (is_ssl)? 
									SSLServerSocketFactory.getDefault()
									: ServerSocketFactory.getDefault();

		try {
			ssoc = factory.createServerSocket();
			// Client certificates are requested but not required, so handshakes with clients that
			// send none still proceed.
			if (ssoc instanceof SSLServerSocket)
				((SSLServerSocket) ssoc).setWantClientAuth(true);
		}
		catch (IOException e1) {
			throw new HandleException("could not create server socket.", e1);
		}
		
		Log.debug("Listner on (IP:" + ip + ") port " + port + " listning...");

		try {
			// Set before bind because the option has no effect afterwards; it lets a restarted
			// listener rebind a port whose old connections are still in TIME_WAIT.
			ssoc.setReuseAddress(true);
			// A null ip binds the wildcard address on the given port.
			ssoc.bind((ip == null)? 
										 new InetSocketAddress(port)
										: new InetSocketAddress(ip, port));
		}
		catch (IOException e) {
			// Closing here keeps a failed bind from leaving the socket open; close errors are
			// dropped so that the bind error is the one that propagates.
			try { ssoc.close(); } catch (IOException ignore) { }
			throw new HandleException("could not bind server socket.", e);
		}

		return new ServerSocketWrapperImpl(ssoc);
	}

	/**
	 * サーバサイドで待機するServerSocketWrapperインスタンスを生成します。
	 * 
	 * @param ssl SSLを使用するか
	 * @param ip 待機時にbindするIPアドレス。
	 * @param port 待機するポート番号。
	 * @return ServerSocketWrapper インスタンス。
	 * @throws HandleException
	 */
	public static IServerSocketWrapper getServerSocket(boolean ssl, String ip, int port)
			throws HandleException {
		return getNormalServerSocket(ssl, ip, port);
	}

	/**
	 * 指定ホスト・ポートに接続するクライアントソケットを生成します。接続はRETRY_COUNT回まで試行します。
	 * 
	 * @param ssl
	 * @param host
	 * @param port
	 * @return ClientSocketWrapper クライアントインスタンス。
	 * @throws HandleException
	 */
	public static ISocketWrapper getSocket(boolean ssl, String host, int port)
			throws HandleException {
		InetAddress addr;
		Socket socket = null;

		try {
			// Resolved once, outside the retry loop, so an unknown host fails at once without
			// retries.
			addr = InetAddress.getByName(host);
		}
		catch (UnknownHostException e) {
			Log.error("UnknownHost.", e);
			throw new HandleException("UnknownHostException.", e);
		}

		Log.debug("connect to " + host + "(" + addr.getAddress() + ")");
		int retry_count = 0;
		for (; retry_count < RETRY_COUNT; retry_count++) {
			if (ssl) {
				SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

				SSLSocket sslSocket = null;
				try {
					sslSocket = (SSLSocket) factory.createSocket(addr, port);
					// Forces the handshake now, so certificate or protocol errors count as a
					// failed attempt here rather than showing up at the first read or write.
					sslSocket.startHandshake();
					socket = sslSocket;
					break;
				}
				catch (IOException e) {
					Log.error("SSLSocket create failed.(" + (retry_count + 1) + "/" + RETRY_COUNT + ")", e);
					if (sslSocket != null) {
						try { sslSocket.close(); } catch (IOException ignore) { }
					}
				}
			}
			else {
				socket = new Socket();
				try {
					// Each attempt gives up after DEFAULT_TIMEOUT, 30 seconds, so three timeouts
					// take about 90 seconds in all.
					socket.connect((new InetSocketAddress(addr, port)), DEFAULT_TIMEOUT);
					break;
				} catch (IOException e) {
					Log.error("socket connection error.(" + (retry_count + 1) + "/" + RETRY_COUNT + ")", e);
				}
			}
		}
		
		// A successful attempt breaks out with the counter below RETRY_COUNT, e.g. success on the
		// third try leaves 2; only three failures leave 3 and reach this throw.
		if (retry_count >= RETRY_COUNT) {
			throw new HandleException("Could not connect to amache.");
		}

		return new SocketWrapperImpl(socket);
	}
}
