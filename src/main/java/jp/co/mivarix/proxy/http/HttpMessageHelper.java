package jp.co.mivarix.proxy.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import android.util.Base64;

import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.log.Log;

/**
 * IHttpMessage のプロトコルヘッダを読み書きするヘルパ
 * ヘッダの形式は "1行目\r\n(名前: 値\r\n)*"（末尾の空行なし）
 * 変更はすぐに元の IHttpMessage に書き戻す
 */
public class HttpMessageHelper implements IHttpMessageHelper {

	/**
	 * リクエスト・メソッド
	 */
	public enum HttpMethod {
		GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH
	}

	private static final String CRLF = "\r\n";

	/** 元のメッセージ */
	protected IHttpMessage source = null;

	/** 1行目（リクエストライン／ステータスライン） */
	protected String protocolLine = "";

	/** ヘッダ行（順序を保つ） */
	protected ArrayList<String> lines = new ArrayList<String>();

	public HttpMessageHelper(IHttpMessage header) throws HandleException {
		setHttpMessageSource(header);
	}

	/** ヘッダ行の名前部分（':' がなければ null） */
	private static String nameOf(String line) {
		int idx = line.indexOf(':');
		return (idx < 0) ? null : line.substring(0, idx).trim();
	}

	/** ヘッダ行の値部分 */
	private static String valueOf(String line) {
		return line.substring(line.indexOf(':') + 1).trim();
	}

	/** 1行目とヘッダ行からプロトコルヘッダを組み立てる */
	private String build() {
		StringBuilder sb = new StringBuilder(protocolLine).append(CRLF);
		for (String line : lines) {
			sb.append(line).append(CRLF);
		}
		return sb.toString();
	}

	/** 1行目を空白で区切ったトークン */
	private String[] tokens() {
		return protocolLine.trim().split("\\s+");
	}

	@Override
	public void addHeader(String name, String value) throws HandleException {
		lines.add(name + ": " + value);
		update();
	}

	@Override
	public void dump() {
		Log.debug(build());
	}

	@Override
	public String getCharacterSet() {
		String type = getContentType();
		if (type == null) {
			return null;
		}
		for (String param : type.split(";")) {
			String p = param.trim();
			if (p.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
				return p.substring("charset=".length()).replace("\"", "").trim();
			}
		}
		return null;
	}

	@Override
	public CONTENTCODING getContentEncoding() {
		String enc = getHeader("Content-Encoding");
		if (enc == null) {
			return CONTENTCODING.none;
		}
		enc = enc.toLowerCase(Locale.ENGLISH);
		if (enc.contains("gzip")) {
			return CONTENTCODING.GZIP;
		} else if (enc.contains("deflate")) {
			return CONTENTCODING.DELFLATE;
		} else if (enc.contains("compress")) {
			return CONTENTCODING.COMPRESS;
		} else if (enc.contains("identity")) {
			return CONTENTCODING.IDENTITY;
		}
		return CONTENTCODING.none;
	}

	/**
	 * Content-Length がない／数値でない場合は -1
	 */
	@Override
	public int getContentLength() {
		String len = getHeader("Content-Length");
		if (len == null) {
			return -1;
		}
		try {
			return Integer.parseInt(len);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	/**
	 * レスポンスは Set-Cookie、リクエストは Cookie の値
	 */
	@Override
	public ArrayList<String> getCookies() throws HandleException {
		boolean isResponse = protocolLine.startsWith("HTTP/");
		return new ArrayList<String>(getHeaders(isResponse ? "Set-Cookie" : "Cookie"));
	}

	@Override
	public String getHeader(String name) {
		for (String line : lines) {
			if (name.equalsIgnoreCase(nameOf(line))) {
				return valueOf(line);
			}
		}
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (String line : lines) {
			String name = nameOf(line);
			if (name != null) {
				names.add(name);
			}
		}
		return names;
	}

	@Override
	public List<String> getHeaders(String name) {
		ArrayList<String> values = new ArrayList<String>();
		for (String line : lines) {
			if (name.equalsIgnoreCase(nameOf(line))) {
				values.add(valueOf(line));
			}
		}
		return values;
	}

	@Override
	public IHttpMessage getHttpMessageSource() {
		return source;
	}

	@Override
	public long getLength() {
		try {
			byte[] body = source.getProtocolBody();
			return (body == null) ? 0 : body.length;
		} catch (HandleException e) {
			return 0;
		}
	}

	@Override
	public HttpMethod getMethod() throws HandleException {
		String token = tokens()[0];
		try {
			return HttpMethod.valueOf(token);
		} catch (IllegalArgumentException e) {
			throw new HandleException("unknown method:" + token, e);
		}
	}

	@Override
	public String getProtocolLine() {
		return protocolLine;
	}

	@Override
	public String getRequestUrl() throws HandleException {
		String[] t = tokens();
		if (t.length < 2) {
			throw new HandleException("no request url:" + protocolLine);
		}
		return t[1];
	}

	/**
	 * ステータスラインでない場合は -1
	 */
	@Override
	public int getStatus() {
		String[] t = tokens();
		if (t.length < 2 || !t[0].startsWith("HTTP/")) {
			return -1;
		}
		try {
			return Integer.parseInt(t[1]);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public String getTransferEncoding() {
		return getHeader("Transfer-Encoding");
	}

	@Override
	public boolean isChunkMode() {
		String te = getTransferEncoding();
		return te != null && te.toLowerCase(Locale.ENGLISH).contains("chunked");
	}

	@Override
	public void removeHeader(String name) throws HandleException {
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (name.equalsIgnoreCase(nameOf(lines.get(i)))) {
				lines.remove(i);
			}
		}
		update();
	}

	@Override
	public void setBasicCredencials(String userName, String password) throws HandleException {
		try {
			byte[] credential = (userName + ":" + password).getBytes("UTF-8");
			setHeader("Authorization", "Basic " + Base64.encodeToString(credential, Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			throw new HandleException(e);
		}
	}

	@Override
	public void setHeader(String name, String value) throws HandleException {
		int pos = -1;
		for (int i = lines.size() - 1; i >= 0; i--) {
			if (name.equalsIgnoreCase(nameOf(lines.get(i)))) {
				lines.remove(i);
				pos = i;
			}
		}
		if (pos < 0) {
			lines.add(name + ": " + value);
		} else {
			lines.add(pos, name + ": " + value);
		}
		update();
	}

	/**
	 * 元のメッセージを設定し、そのヘッダを読み込む
	 */
	@Override
	public void setHttpMessageSource(IHttpMessage httpMessage) throws HandleException {
		source = httpMessage;
		protocolLine = "";
		lines.clear();
		String header = source.getProtocolHeader();
		if (header == null) {
			return;
		}
		boolean first = true;
		for (String line : header.split("\r?\n")) {
			if (line.trim().length() == 0) {
				continue;
			}
			if (first) {
				protocolLine = line.trim();
				first = false;
			} else {
				lines.add(line);
			}
		}
	}

	@Override
	public void setMethod(HttpMethod method) throws HandleException {
		int idx = protocolLine.indexOf(' ');
		setProtocolLine(method.name() + ((idx < 0) ? "" : protocolLine.substring(idx)));
	}

	@Override
	public void setProtocolLine(String protocolLine) throws HandleException {
		this.protocolLine = protocolLine;
		update();
	}

	/**
	 * ヘッダ順序を保ったまま、元のメッセージへ書き戻す
	 */
	@Override
	public void update() throws HandleException {
		source.setProtocolHeader(build());
	}

}
