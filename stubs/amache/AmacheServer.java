/*
 * amache サーバー (企業コードの JSON の "amache" と "port" が指すプロキシ) の代わり (スタンドイン)。
 * 本物は使えないので、127.0.0.1 で素直なフォワード・プロキシをする: 受けた要求 (絶対 URI) をその宛先
 * (会社サーバー・設定サーバーのスタンドイン) へ送り、返事を Content-Length 付きで返す。返事にはこの
 * プロキシのセッション (stubs/amache/session.properties の X-AMACHE-KEY と X-AMACHE-IV0..3) を付ける。
 * 宛先に届かなければ 500。CONNECT には 200 (Content-Length: 0) を返し、そのソケットで TLS サーバーになる
 * (鍵は stubs.p12)。アクティベーションの認証 (auth.do) はいつも 401 で断る。
 */
package amache;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import configserver.ConfigServer;

public class AmacheServer {

	private final ServerSocket server;
	private final SSLContext tls;
	private final Properties session = new Properties();

	/** port 0 は空いているポート */
	public AmacheServer(int port) throws Exception {
		try (InputStream in = new FileInputStream(Paths.get(System.getProperty("stubs.dir", "stubs"), "amache", "session.properties").toFile())) {
			session.load(in);
		}
		tls = ConfigServer.serverContext();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// 閉じられた
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			List<String> head;
			while ((head = readHead(in)) != null) {
				String[] start = head.get(0).split(" ");
				if ("CONNECT".equalsIgnoreCase(start[0])) {
					out.write("HTTP/1.1 200 Connection established\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
					out.flush();
					SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), true);
					ssl.setUseClientMode(false);
					in = ssl.getInputStream();
					out = ssl.getOutputStream();
					continue;
				}
				byte[] body = in.readNBytes(Math.max(0, intHeader(head, "Content-Length")));
				if (start[1].contains("/auth.do")) {
					// アクティベーションの認証はいつも断る
					reply(out, "401 Unauthorized", new ArrayList<String>(), new byte[0]);
					continue;
				}
				if (!forward(start[0], start[1], head, body, out)) {
					return;
				}
			}
		} catch (IOException e) {
			// 相手が閉じた
		}
	}

	/** 宛先へ送って返事を返す。宛先に届かなければ 500 を返して false */
	private boolean forward(String method, String url, List<String> head, byte[] body, OutputStream out) throws IOException {
		List<String> headers = new ArrayList<String>();
		byte[] data;
		String status;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			for (String line : head.subList(1, head.size())) {
				String name = line.substring(0, line.indexOf(':')).trim();
				if (!name.matches("(?i)host|connection|content-length|proxy-.*")) {
					c.addRequestProperty(name, line.substring(line.indexOf(':') + 1).trim());
				}
			}
			if (body.length > 0) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			status = c.getResponseCode() + " " + c.getResponseMessage();
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			data = in == null ? new byte[0] : in.readAllBytes();
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				if (h.getKey() != null && !h.getKey().matches("(?i)transfer-encoding|content-length|connection|keep-alive")) {
					for (String v : h.getValue()) {
						headers.add(h.getKey() + ": " + v);
					}
				}
			}
		} catch (IOException e) {
			reply(out, "500 Internal Server Error", headers, new byte[0]);
			return false;
		}
		for (String name : session.stringPropertyNames()) {
			headers.add(name + ": " + session.getProperty(name));
		}
		reply(out, status, headers, data);
		return true;
	}

	private static void reply(OutputStream out, String status, List<String> headers, byte[] body) throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		for (String h : headers) {
			sb.append(h).append("\r\n");
		}
		sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
		out.write(sb.toString().getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	private static int intHeader(List<String> head, String name) {
		for (String line : head) {
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
				return Integer.parseInt(line.substring(name.length() + 1).trim());
			}
		}
		return -1;
	}

	/** 要求の頭 (開始行とヘッダ)。接続が終わっていれば null */
	private static List<String> readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				String s = line.toString("UTF-8").trim();
				line.reset();
				if (s.isEmpty()) {
					if (!lines.isEmpty()) {
						return lines;
					}
				} else {
					lines.add(s);
				}
			} else {
				line.write(b);
			}
		}
		return null;
	}
}
