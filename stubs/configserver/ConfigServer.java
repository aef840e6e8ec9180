/*
 * アプリの提供元の設定サーバー (https://mdmbrowser.sollevel.biz/amache/) の代わり (スタンドイン)。
 * 本物は使えないので、127.0.0.1:443 で https を話し、/amache/<企業コード>.json に stubs/amache/ の
 * サンプルの JSON を返す。無いコードは 404。ホスト名はテストの JVM の hosts (stubs/hosts) が 127.0.0.1 へ向け、
 * 鍵と証明書はビルドが keytool で作る stubs.p12 (テストの JVM の trust store も同じもの)。
 */
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ConfigServer {

	public static final String PASSWORD = "stubpass";

	private final HttpsServer server;
	private final Path root;

	public ConfigServer() throws Exception {
		root = Paths.get(System.getProperty("stubs.dir", "stubs"), "amache").toAbsolutePath().normalize();
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		server.createContext("/amache/", this::serveJson);
		server.start();
	}

	/** stubs.p12 の鍵で話す TLS サーバーの SSLContext (amache のスタンドインも使う) */
	public static SSLContext serverContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public void stop() {
		server.stop(0);
	}

	private void serveJson(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/amache/".length());
		Path file = root.resolve(name).normalize();
		byte[] body = "Not Found".getBytes("UTF-8");
		int status = 404;
		if (name.endsWith(".json") && file.startsWith(root) && Files.isRegularFile(file)) {
			body = Files.readAllBytes(file);
			status = 200;
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
