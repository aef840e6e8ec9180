package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import amache.AmacheServer;
import companyserver.CompanyServer;
import configserver.ConfigServer;
import jp.co.mivarix.proxy.AmacheProxyHelper;
import jp.co.mivarix.proxy.AmxProxy;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.thread.ServerThread;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;

/**
 * ローカル・プロキシ (127.0.0.1:5679): アクティベーションの後ろなので、テストが AmacheProxyHelper.setProxy で
 * amache のスタンドインへ向けて起動する。
 */
@RunWith(HttpClientTestRunner.class)
public class AmxProxyTest {

	private AmacheServer amache;
	private CompanyServer company;

	@Before
	public void setUp() throws Exception {
		amache = new AmacheServer(0);
		company = new CompanyServer(0);
		AmacheProxyHelper.setProxy(new WebView(RuntimeEnvironment.getApplication()), "127.0.0.1", amache.getPort());
		// 待ち受けはプロキシのスレッドが始める
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", 5679).close();
				break;
			} catch (ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@After
	public void tearDown() throws Exception {
		amache.stop();
		company.stop();
		for (String p : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) {
			System.clearProperty(p);
		}
	}

	@Test
	public void requestGoesThroughAmacheToItsTargetAndTheSessionKeyIsKept() throws Exception {
		ISessionHandler session = AmacheSessionHelper.getSession();
		session.setAESKey(null);
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals("5679", System.getProperty("http.proxyPort"));

		try (Socket s = new Socket("127.0.0.1", 5679)) {
			send(s.getOutputStream(), "GET " + company.getUrl() + "whitelist/whitelist.xml HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
			Reply r = read(s.getInputStream());
			assertTrue(r.head, r.head.startsWith("HTTP/1.1 200"));
			assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "whitelist", "whitelist.xml")), r.body);
		}
		assertEquals("k3y4amacheStub16", new String(session.getAESKey(), "UTF-8"));
		assertEquals(0x30, session.getAESIV(3)[0]);
	}

	@Test
	public void connectIsTunnelledWithTlsOnBothSides() throws Exception {
		ConfigServer config = new ConfigServer();
		try (Socket s = new Socket("127.0.0.1", 5679)) {
			SSLSocket tls = tunnel(s, "mdmbrowser.sollevel.biz:443");
			// 本体の無い POST (Content-Length: 0) の後の要求も CONNECT 先の URL に直して送られる
			for (String method : new String[] {"GET", "POST", "GET"}) {
				send(tls.getOutputStream(), method + " /amache/ab.json HTTP/1.1\r\nHost: mdmbrowser.sollevel.biz\r\n"
						+ (method.equals("POST") ? "Content-Length: 0\r\n\r\n" : "\r\n"));
				Reply r = read(tls.getInputStream());
				assertTrue(r.head, r.head.startsWith("HTTP/1.1 200"));
				assertArrayEquals(Files.readAllBytes(Paths.get(System.getProperty("stubs.dir"), "amache", "ab.json")), r.body);
			}
		} finally {
			config.stop();
		}
	}

	@Test
	public void aTunnelToAHostThatAmachesCertificateDoesNotNameIsClosed() throws Exception {
		// amache のスタンドインの証明書は mdmbrowser.sollevel.biz, www.googole.com, 127.0.0.1 のもの: localhost 宛ての上流 TLS は断られ、すぐ切れる
		try (Socket s = new Socket("127.0.0.1", 5679)) {
			s.setSoTimeout(20000);
			String reply = "";
			try {
				SSLSocket tls = tunnel(s, "localhost:443");
				send(tls.getOutputStream(), "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
				reply = read(tls.getInputStream()).head;
			} catch (IOException closed) {
				assertFalse(closed.toString(), closed instanceof SocketTimeoutException);
			}
			assertEquals("", reply);
		}
	}

	/** CONNECT して 200 を読み、ローカル側の TLS (アプリの鍵 assets/amxproxy.p12) を始める */
	private static SSLSocket tunnel(Socket s, String host) throws Exception {
		send(s.getOutputStream(), "CONNECT " + host + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n");
		Reply ok = read(s.getInputStream());
		assertTrue(ok.head, ok.head.startsWith("HTTP/1.1 200"));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("src/main/assets/amxproxy.p12")) {
			ks.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket(s, "127.0.0.1", 5679, true);
		tls.startHandshake();
		return tls;
	}

	@Test
	public void aPatchBodyAndAReplyWithoutContentLengthPassWhole() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; text.length() < 20000; i++) {
			text.append("  line ").append(i).append("\r\n");
		}
		peer("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + text);
		try (Socket s = new Socket("127.0.0.1", 5679)) {
			s.setSoTimeout(20000);
			send(s.getOutputStream(), "PATCH http://127.0.0.1/a HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 5\r\n\r\nhello");
			Reply r = read(s.getInputStream());
			assertTrue(r.head, r.head.startsWith("HTTP/1.1 200"));
			// 本体は接続が切れるまで: 返事の本文と、amache に届いた PATCH の本体
			assertEquals(text + "hello", new String(s.getInputStream().readAllBytes(), "UTF-8"));
		}
	}

	@Test
	public void aFailingAmacheEndsTheClientConnection() throws Exception {
		// amache に繋がらない → ローカル・プロキシの 500 の後で切れる。amache がリセット → すぐ切れる
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		ServerThread.setDocanPort(closed);
		for (int i = 0; i < 2; i++) {
			if (i == 1) {
				peer(null);
			}
			try (Socket s = new Socket("127.0.0.1", 5679)) {
				s.setSoTimeout(20000);
				if (i == 1) {
					send(s.getOutputStream(), "GET http://127.0.0.1/a HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
				}
				assertEquals(i == 0 ? "HTTP/1.1 500 internal server error.\r\n\r\n" : "", read(s.getInputStream()).head);
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	/**
	 * amache の代わりに接続を受け、要求 (頭と Content-Length の本体) を読んで reply と要求の本体を返して閉じる。reply が null ならリセット。
	 * setUp の待ち受け確認の接続も、そのスレッドが遅れて上流へ繋ぐとここへ来る (何も送らない) ので、接続ごとに別のスレッドで応える
	 */
	private static void peer(String reply) throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		ServerThread.setDocanPort(server.getLocalPort());
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					daemon(() -> {
						try (Socket c = s) {
							Reply request = read(c.getInputStream());
							if (reply == null) {
								c.setSoLinger(true, 0);
							} else {
								c.getOutputStream().write((reply + new String(request.body, "UTF-8")).getBytes("UTF-8"));
							}
							server.close();
						} catch (Exception e) {
							// テストが失敗を見る
						}
					});
				}
			} catch (IOException closed) {
				// 応えた後
			}
		});
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	@Test
	public void serverErrorAndRedirectRepliesCloseTheConnection() throws Exception {
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		HttpServer moved = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		moved.createContext("/", ex -> {
			ex.getResponseHeaders().set("Location", company.getUrl());
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		moved.start();
		try {
			// 宛先に届かない → amache の 500、移動 → 302。どちらも返事の後で切れる
			String[] urls = {"http://127.0.0.1:" + closed + "/", "http://127.0.0.1:" + moved.getAddress().getPort() + "/"};
			String[] statuses = {"HTTP/1.1 500", "HTTP/1.1 302"};
			for (int i = 0; i < urls.length; i++) {
				try (Socket s = new Socket("127.0.0.1", 5679)) {
					s.setSoTimeout(20000);
					send(s.getOutputStream(), "GET " + urls[i] + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
					Reply r = read(s.getInputStream());
					assertTrue(r.head, r.head.startsWith(statuses[i]));
					assertEquals(-1, s.getInputStream().read());
				}
			}
		} finally {
			moved.stop(0);
		}
	}

	@Test
	public void stopEndsTheLocalProxy() throws Exception {
		AmxProxy.stop();
		assertNotListening();
		// WebView の経路も止めたプロキシを向かない
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(System.getProperty("https.proxyHost"));
		// プロキシのスレッドが待ち受けを作る前に止めても、待ち受けは残らない
		AmacheProxyHelper.setProxy(new WebView(RuntimeEnvironment.getApplication()), "127.0.0.1", amache.getPort());
		AmxProxy.stop();
		Thread.sleep(500);
		assertNotListening();
	}

	/** 閉じた待ち受けは accept 中のスレッドが抜けるまで残るので、少し待つ */
	private static void assertNotListening() throws Exception {
		for (int i = 0; i < 20; i++) {
			try (Socket s = new Socket("127.0.0.1", 5679)) {
			} catch (ConnectException expected) {
				return;
			} catch (SocketException closing) {
				// 閉じる途中の待ち受けが受けた接続は切られる: もう一度
			}
			Thread.sleep(100);
		}
		fail("still listening");
	}

	private static void send(OutputStream out, String request) throws Exception {
		out.write(request.getBytes("UTF-8"));
		out.flush();
	}

	private static class Reply {
		String head;
		byte[] body;
	}

	/** 返事を 1 つ (頭と Content-Length の本体) */
	private static Reply read(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b == -1) {
				break;
			}
			head.write(b);
		}
		Reply r = new Reply();
		r.head = head.toString("UTF-8");
		int length = 0;
		for (String line : r.head.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		r.body = in.readNBytes(length);
		return r;
	}
}
