/*
 * 会社の Web サーバーの代わり (スタンドイン)。
 * 本物のサーバー (ホームページとホワイトリストを配る社内サーバー) はここでは使えないので、
 * 127.0.0.1 でこのフォルダ stubs/ のファイルを配る: /whitelist/whitelist.xml はサンプルのホワイトリスト、
 * / は index.html。無いファイルは 404。
 * C1 のログイン (/c1/Login.do) と隠し ID・パスワード (/c1/GetHiddenIdPass.do?sc=) は stubs/login/ のサンプルデータから答え、
 * ログイン用のホワイトリスト /whitelist/login.xml は {server} をこのサーバーの URL にして配る。
 */
package companyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class CompanyServer {

	private final HttpServer server;
	private final Path root;

	/** port 0 は空いているポート */
	public CompanyServer(int port) throws IOException {
		root = Paths.get(System.getProperty("stubs.dir", "stubs")).toAbsolutePath().normalize();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/c1log/", this::receiveClashLog);
		server.createContext("/c1/Login.do", this::login);
		server.createContext("/c1/GetHiddenIdPass.do", this::hiddenIdPass);
		server.createContext("/whitelist/login.xml", this::loginWhitelist);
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

	/** C1 のログイン: userid / password を stubs/login/accounts.properties と照合し、成功ページか失敗ページへリダイレクトする */
	private void login(HttpExchange exchange) throws IOException {
		Properties form = new Properties();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.setProperty(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String password = loadProperties("login/accounts.properties").getProperty(form.getProperty("userid", ""));
		boolean success = password != null && password.equals(form.getProperty("password"));
		exchange.getResponseHeaders().set("Location", success ? "StartPage.do" : "LoginError.do");
		send(exchange, 302, "text/plain; charset=UTF-8", new byte[0]);
	}

	/** フォーム自動ログインの ID とパスワード (JSON {"id","password"}): stubs/login/hiddenidpass.properties の sc.id / sc.password */
	private void hiddenIdPass(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String sc = query != null && query.startsWith("sc=") ? query.substring(3) : "";
		Properties data = loadProperties("login/hiddenidpass.properties");
		String id = data.getProperty(sc + ".id");
		if (id == null) {
			send(exchange, 404, "text/plain; charset=UTF-8", "Not Found".getBytes("UTF-8"));
			return;
		}
		String json = "{\"id\":" + quote(id) + ",\"password\":" + quote(data.getProperty(sc + ".password", "")) + "}";
		send(exchange, 200, "application/json; charset=UTF-8", json.getBytes("UTF-8"));
	}

	/** ログイン用のホワイトリスト: {server} をこのサーバーの URL にする */
	private void loginWhitelist(HttpExchange exchange) throws IOException {
		String xml = new String(Files.readAllBytes(root.resolve("whitelist/login.xml")), StandardCharsets.UTF_8);
		send(exchange, 200, "text/xml; charset=UTF-8", xml.replace("{server}", getUrl()).getBytes("UTF-8"));
	}

	private Properties loadProperties(String name) throws IOException {
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(root.resolve(name), StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		return properties;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** c1log/ が受け取ったクラッシュレポート (解析した c1v3 XML、受け取った順) */
	public final java.util.List<org.w3c.dom.Document> clashLogs = new java.util.concurrent.CopyOnWriteArrayList<org.w3c.dom.Document>();

	/**
	 * c1log/: アプリ (ClashReporter) が POST するクラッシュレポートの XML を読んで保持し、
	 * ClashLogXmlParser が読む形 (c1v3/result/message) で "ok" と答える。読めない XML には "error"。
	 */
	private void receiveClashLog(HttpExchange exchange) throws IOException {
		String message = "ok";
		try {
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// DOCTYPE の dtd/cmd.dtd は読みに行かない
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			org.w3c.dom.Document report = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			if ("c1v3".equals(report.getDocumentElement().getNodeName()) && report.getElementsByTagName("log").getLength() > 0) {
				clashLogs.add(report);
			} else {
				message = "error";
			}
		} catch (Exception e) {
			message = "error";
		}
		send(exchange, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>"
				+ "<c1v3><result><message>" + message + "</message></result></c1v3>").getBytes("UTF-8"));
	}
}
