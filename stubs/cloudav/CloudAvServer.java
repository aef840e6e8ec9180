/*
 * CloudAV SDK (jp.co.velnelix.CloudAV) のクラウドサーバーの代わり (スタンドイン)。
 * 本物のサーバーはここでは使えないので、CloudApiClient が呼ぶエンドポイントだけを 127.0.0.1 で受け、
 * メモリ上に端末の登録・APK とその DNA・インストールログを持つ。APK の脅威 (threat_hashes) は、
 * アップロードされた apkhash か DNA の datahash がこのフォルダの threats.txt (既知の悪性 SHA-1 と脅威名) に
 * あるときに返す。端末登録 (devices.json) 以外は登録済みの Basic 認証が要る (無ければ 401)。
 * アプリは文字列リソース malware_server_url (http://127.0.0.1:8090/) でここへつなぐ。
 */
package cloudav;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudAvServer {

	/** アップロードされた APK */
	static class ApkRecord {
		int id;
		String hash, packageName, name, path, versionName;
		int versionCode;
		final List<JSONObject> dnas = new ArrayList<JSONObject>();
	}

	/** インストールログ */
	static class InstallLog {
		int id;
		String device, apkHash;
		boolean installed;
		Date created, updated;
	}

	private final HttpServer server;
	/** 既知の悪性 SHA-1 → 脅威名 */
	private final Map<String, String> threats = new LinkedHashMap<String, String>();
	private final Map<String, String> devices = new LinkedHashMap<String, String>();
	private final Map<String, ApkRecord> apks = new LinkedHashMap<String, ApkRecord>();
	private final List<InstallLog> installLogs = new ArrayList<InstallLog>();
	private int nextId = 1;

	public CloudAvServer(int port) throws IOException {
		String dir = System.getProperty("stubs.dir", "stubs");
		for (String line : Files.readAllLines(Paths.get(dir, "cloudav", "threats.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+", 2);
			if (f.length == 2 && !f[0].startsWith("#")) {
				threats.put(f[0].toLowerCase(), f[1]);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** 記録されたインストールログ (apkhash と installed) */
	public synchronized List<String> installLogs() {
		List<String> list = new ArrayList<String>();
		for (InstallLog log : installLogs) {
			list.add(log.apkHash + " installed=" + log.installed);
		}
		return list;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		try {
			if (method.equals("POST") && path.equals("/devices.json")) {
				Map<String, String> f = form(new String(body, StandardCharsets.ISO_8859_1));
				String id = f.get("device[device_id]"), pw = f.get("device[password]");
				if (id == null || pw == null || !pw.equals(f.get("device[password_confirmation]")) || devices.containsKey(id)) {
					send(ex, 422, new JSONObject().put("error", "invalid device"));
					return;
				}
				devices.put(id, pw);
				send(ex, 201, new JSONObject().put("device_id", id));
				return;
			}
			String device = authorizedDevice(ex);
			if (device == null) {
				send(ex, 401, new JSONObject().put("error", "unauthorized"));
				return;
			}
			Matcher m;
			if (method.equals("GET") && (m = match("/apks/([^/]+)\\.json", path)) != null) {
				ApkRecord apk = apks.get(m.group(1));
				send(ex, apk == null ? 404 : 200, apk == null ? new JSONObject().put("error", "not found") : apkJson(apk));
			} else if (method.equals("POST") && path.equals("/apks")) {
				Map<String, String> f = form(new String(body, StandardCharsets.UTF_8));
				String hash = f.get("apk[apkhash]");
				if (hash == null) {
					send(ex, 422, new JSONObject().put("error", "apkhash missing"));
					return;
				}
				ApkRecord apk = apks.get(hash);
				if (apk == null) {
					apk = new ApkRecord();
					apk.id = nextId++;
					apk.hash = hash;
					apks.put(hash, apk);
				}
				apk.packageName = f.get("apk[package]");
				apk.name = f.get("apk[name]");
				apk.path = f.get("apk[path]");
				apk.versionName = f.get("apk[version_name]");
				apk.versionCode = Integer.parseInt(f.getOrDefault("apk[version_code]", "0"));
				send(ex, 201, apkJson(apk));
			} else if (method.equals("POST") && (m = match("/apks/([^/]+)/dnas\\.json", path)) != null) {
				ApkRecord apk = apks.get(m.group(1));
				if (apk == null) {
					send(ex, 404, new JSONObject().put("error", "not found"));
					return;
				}
				Map<String, String> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				JSONObject dna = new JSONObject().put("id", nextId++).put("name", parts.get("dna[name]"))
						.put("dna_type_id", Integer.parseInt(parts.get("dna[dna_type_id]")))
						.put("datahash", parts.get("dna[datahash]").toLowerCase())
						.put("size", Integer.parseInt(parts.get("dna[size]")));
				apk.dnas.add(dna);
				send(ex, 201, dna);
			} else if (method.equals("GET") && path.equals("/install_logs.json")) {
				JSONArray arr = new JSONArray();
				for (InstallLog log : installLogs) {
					if (log.device.equals(device) && apks.containsKey(log.apkHash)) {
						arr.put(logJson(log).put("apk", apkJson(apks.get(log.apkHash))));
					}
				}
				send(ex, 200, arr);
			} else if (method.equals("GET") && path.equals("/install_logs/search.json")) {
				InstallLog log = findLog(device, query.get("apk_id"));
				send(ex, log == null ? 404 : 200, log == null ? new JSONObject().put("error", "not found")
						: new JSONObject().put("id", log.id).put("installed", log.installed));
			} else if (method.equals("PUT") && (m = match("/install_logs/(\\d+)\\.json", path)) != null) {
				InstallLog log = null;
				for (InstallLog l : installLogs) {
					if (l.id == Integer.parseInt(m.group(1)) && l.device.equals(device)) {
						log = l;
					}
				}
				if (log == null) {
					send(ex, 404, new JSONObject().put("error", "not found"));
					return;
				}
				log.installed = "1".equals(form(new String(body, StandardCharsets.ISO_8859_1)).get("install_log[installed]"));
				log.updated = new Date();
				send(ex, 200, logJson(log));
			} else if (method.equals("POST") && path.equals("/install_logs.json")) {
				Map<String, String> f = form(new String(body, StandardCharsets.ISO_8859_1));
				InstallLog log = new InstallLog();
				log.id = nextId++;
				log.device = device;
				log.apkHash = f.get("install_log[apk_id]");
				log.installed = "1".equals(f.get("install_log[installed]"));
				log.created = log.updated = new Date();
				installLogs.add(log);
				send(ex, 201, logJson(log));
			} else if (method.equals("GET") && path.equals("/descriptions/search.json")) {
				String name = query.get("name");
				if (name == null || !threats.containsValue(name)) {
					send(ex, 404, new JSONObject().put("error", "not found"));
					return;
				}
				send(ex, 200, new JSONObject().put("id", 1).put("name", name).put("lang", query.get("lang"))
						.put("description", name + " は既知のマルウェアです。"));
			} else {
				send(ex, 404, new JSONObject().put("error", "not found"));
			}
		} catch (Exception e) {
			send(ex, 400, JSONObject.quote(String.valueOf(e)));
		}
	}

	/** Basic 認証の端末 ID。登録済みでなければ null */
	private String authorizedDevice(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String[] cred = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return cred.length == 2 && cred[1].equals(devices.get(cred[0])) ? cred[0] : null;
	}

	private InstallLog findLog(String device, String apkHash) {
		InstallLog found = null;
		for (InstallLog log : installLogs) {
			if (log.device.equals(device) && log.apkHash.equals(apkHash)) {
				found = log;
			}
		}
		return found;
	}

	/** APK の情報。脅威は apkhash と DNA の datahash を既知の悪性 SHA-1 と照らして決める */
	private JSONObject apkJson(ApkRecord apk) throws Exception {
		JSONArray found = new JSONArray();
		List<String> hashes = new ArrayList<String>();
		hashes.add(apk.hash);
		for (JSONObject dna : apk.dnas) {
			hashes.add(dna.getString("datahash"));
		}
		for (String hash : hashes) {
			if (threats.containsKey(hash)) {
				found.put(new JSONObject().put("id", found.length() + 1).put("name", threats.get(hash))
						.put("digest", hash).put("hash_type_id", 1).put("disabled", false));
			}
		}
		return new JSONObject().put("id", apk.id).put("apkhash", apk.hash).put("package", apk.packageName)
				.put("name", apk.name).put("version_code", apk.versionCode).put("version_name", apk.versionName)
				.put("dnas", new JSONArray(apk.dnas)).put("threat_hashes", found);
	}

	private JSONObject logJson(InstallLog log) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JSONObject().put("id", log.id).put("device_id", 1).put("apk_id", apks.containsKey(log.apkHash) ? apks.get(log.apkHash).id : 0)
				.put("installed", log.installed).put("created_at", f.format(log.created)).put("updated_at", f.format(log.updated));
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s != null && s.length() > 0) {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
				map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		return map;
	}

	/** multipart/form-data のテキストの部分 (名前 → 値) */
	private static Map<String, String> multipart(String contentType, byte[] body) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
			if (split > 0 && name.find()) {
				map.put(name.group(1), part.substring(split + 4).replaceAll("\r\n$", ""));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, Object json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
