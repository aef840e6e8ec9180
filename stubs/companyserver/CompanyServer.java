/*
 * 会社の Web サーバーの代わり (スタンドイン)。
 * 本物のサーバー (ホームページとホワイトリストを配る社内サーバー) はここでは使えないので、
 * 127.0.0.1 でこのフォルダ stubs/ のファイルを配る: /whitelist/whitelist.xml はサンプルのホワイトリスト、
 * / は index.html。無いファイルは 404。
 */
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class CompanyServer {

	private final HttpServer server;
	private final Path root;

	/** port 0 は空いているポート */
	public CompanyServer(int port) throws IOException {
		root = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serveFile);
		server.start();
	}

	/** ホームページの URL (末尾 "/") */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Path file = root.resolve(path.endsWith("/") ? path.substring(1) + "index.html" : path.substring(1)).normalize();
		if (file.startsWith(root) && Files.isRegularFile(file)) {
			String type = file.toString().endsWith(".xml") ? "text/xml; charset=UTF-8" : "text/html; charset=UTF-8";
			// ダウンロードされる文書 (PDF、Office) は拡張子の型で配る
			if (file.toString().matches(".*\\.(pdf|docx?|xlsx?|pptx?)")) type = URLConnection.guessContentTypeFromName(file.toString());
			send(exchange, 200, type, Files.readAllBytes(file));
		} else {
			send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
