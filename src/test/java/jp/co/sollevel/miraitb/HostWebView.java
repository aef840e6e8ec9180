package jp.co.sollevel.miraitb;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * テストのホストで WebView の役をする (robolectric.properties の shadows で全 WebView に掛かる)。
 * Robolectric の WebView は loadUrl を記録するだけなので、WebView と同じように読み込みごとに
 * アプリの WebViewClient (onPageStarted → 読み込み → onPageFinished、リダイレクトは shouldOverrideUrlLoading、
 * 401 は onReceivedHttpAuthRequest、証明書エラーは onReceivedSslError、通信エラーは onReceivedError、
 * 表示しない応答は onPageFinished の代わりにダウンロードリスナーの onDownloadStart) と
 * WebChromeClient (onReceivedTitle) を呼ぶ。ページはこのマシン (ループバック) からだけ読む。
 * javascript: は実行せず scripts に記録する。ユーザーの操作 (リンク、window.open、window.close、
 * ファイル選択) は followLink / openWindow / closeWindow / chooseFile。
 * UI スレッドの外からの loadUrl は WebView と同じく (targetSdkVersion 18 から) 例外。
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

	@RealObject
	private WebView view;

	/** loadUrl された javascript: (順に) */
	public final List<String> scripts = new ArrayList<String>();
	/** 今のページの HTML とタイトル */
	public String html;
	private String title;
	/** 読み込みの世代: 新しい読み込みと stopLoading が前の読み込みを止める */
	private int generation;
	/** chooseFile にアプリが返したもの */
	public Uri[] chosenFiles;
	public boolean fileChosen;

	public static HostWebView of(WebView webView) {
		return (HostWebView) Shadow.extract(webView);
	}

	@Implementation
	protected void loadUrl(String url) {
		loadUrl(url, null);
	}

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
		}
		if (url.startsWith("javascript:")) {
			scripts.add(url);
			return;
		}
		super.loadUrl(url, headers);
		navigate(url, null, true);
	}

	@Implementation
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		navigate(historyUrl != null ? historyUrl : baseUrl, data, true);
	}

	@Implementation
	protected void stopLoading() {
		generation++;
	}

	@Implementation
	protected void reload() {
		super.reload();
		navigate(getUrl(), null, false);
	}

	@Implementation
	protected void goBack() {
		if (canGoBack()) {
			super.goBack();
			navigate(getUrl(), null, false);
		}
	}

	@Implementation
	protected void goForward() {
		if (canGoForward()) {
			super.goForward();
			navigate(getUrl(), null, false);
		}
	}

	@Implementation
	protected String getTitle() {
		return title != null ? title : super.getTitle();
	}

	/** ユーザーがページのリンクをたどる: アプリが止めなければ読み込む */
	public void followLink(String url) {
		url = getUrl() == null ? url : resolve(getUrl(), url);
		WebViewClient client = getWebViewClient();
		if (client == null || !client.shouldOverrideUrlLoading(view, url)) {
			navigate(url, null, true);
		}
	}

	/** ページの window.open(url): アプリが新しい WebView を渡せば、そこで url を開く */
	public boolean openWindow(final String url) {
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				of(((WebView.WebViewTransport) msg.obj).getWebView()).followLink(url);
			}
		};
		Message message = handler.obtainMessage(0, view.new WebViewTransport());
		return getWebChromeClient().onCreateWindow(view, false, true, message);
	}

	/** ページの window.close() */
	public void closeWindow() {
		getWebChromeClient().onCloseWindow(view);
	}

	/** ページのファイル入力: アプリの答えは chosenFiles / fileChosen に */
	public boolean chooseFile() {
		return getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				chosenFiles = value;
				fileChosen = true;
			}
		}, null);
	}

	private void navigate(String url, String body, boolean push) {
		if (push) {
			pushEntryToHistory(url);
		}
		start(++generation, url, body);
	}

	/** 読み込みを始める (WebView と同じくメインスレッドで後から) */
	private void start(final int gen, final String url, final String body) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (gen != generation) {
					return;
				}
				html = null;
				title = null;
				if (getWebViewClient() != null) {
					getWebViewClient().onPageStarted(view, url, null);
				}
				if (body == null && (url.startsWith("http:") || url.startsWith("https:"))) {
					fetch(gen, url, null);
				} else {
					finish(gen, url, body);
				}
			}
		});
	}

	private void fetch(final int gen, final String url, String authorization) {
		if (gen != generation) {
			return;
		}
		WebViewClient client = getWebViewClient();
		HttpURLConnection connection = null;
		try {
			URL target = new URL(url);
			if (!InetAddress.getByName(target.getHost()).isLoopbackAddress()) {
				throw new IOException("not on this machine: " + target.getHost());
			}
			connection = (HttpURLConnection) target.openConnection();
			connection.setInstanceFollowRedirects(false);
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			int status;
			try {
				status = connection.getResponseCode();
			} catch (SSLException e) {
				sslError(gen, url);
				return;
			}
			for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
					CookieManager.getInstance().setCookie(url, connection.getHeaderField(i));
				}
			}
			String location = connection.getHeaderField("Location");
			if (status >= 300 && status < 400 && location != null) {
				location = resolve(url, location);
				if (client == null || !client.shouldOverrideUrlLoading(view, location)) {
					// リダイレクト先が今の履歴項目になる
					ReflectionHelpers.<List<String>>getField(this, "history")
							.set(ReflectionHelpers.<Integer>getField(this, "historyIndex"), location);
					ReflectionHelpers.setField(this, "originalUrl", location);
					start(gen, location, null);
				}
				return;
			}
			// 表示しない応答 (添付か、text/* と image/* 以外) はダウンロードリスナーへ。ページは今のまま
			String disposition = connection.getHeaderField("Content-Disposition");
			String mimetype = String.valueOf(connection.getContentType()).split(";")[0].trim();
			if (status < 300 && getDownloadListener() != null && ((disposition != null && disposition.toLowerCase().startsWith("attachment"))
					|| !(mimetype.startsWith("text/") || mimetype.startsWith("image/")))) {
				List<String> history = ReflectionHelpers.getField(this, "history");
				int index = ReflectionHelpers.<Integer>getField(this, "historyIndex");
				if (index > 0 && url.equals(history.get(index))) {
					history.remove(index);
					ReflectionHelpers.setField(this, "historyIndex", index - 1);
					ReflectionHelpers.setField(this, "originalUrl", history.get(index - 1));
				}
				getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(), disposition, mimetype,
						connection.getContentLengthLong());
				return;
			}
			String challenge = connection.getHeaderField("WWW-Authenticate");
			final String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (status == 401 && challenge != null && client != null) {
				Matcher realm = Pattern.compile("realm=\"([^\"]*)\"").matcher(challenge);
				final boolean retry = authorization != null;
				client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
					@Override
					public boolean useHttpAuthUsernamePassword() {
						return !retry;
					}

					@Override
					public void proceed(String user, String password) {
						fetch(gen, url, "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
					}

					@Override
					public void cancel() {
						finish(gen, url, body);
					}
				}, target.getHost(), realm.find() ? realm.group(1) : "");
				return;
			}
			finish(gen, url, body);
		} catch (IOException e) {
			if (client != null) {
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
			}
			finish(gen, url, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** 証明書が信頼できない: 証明書を取ってアプリに尋ね、続行なら表示する */
	private void sslError(final int gen, final String url) throws IOException {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) { }
				public void checkServerTrusted(X509Certificate[] chain, String authType) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			connection.setSSLSocketFactory(context.getSocketFactory());
			connection.setHostnameVerifier((host, session) -> true);
		} catch (Exception e) {
			throw new IOException(e);
		}
		connection.connect();
		X509Certificate certificate = (X509Certificate) connection.getServerCertificates()[0];
		final String body = read(connection.getInputStream());
		connection.disconnect();
		getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void proceed() {
				finish(gen, url, body);
			}

			@Override
			public void cancel() {
				generation++;
			}
		}, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
	}

	private void finish(int gen, String url, String body) {
		if (gen != generation) {
			return;
		}
		html = body;
		Matcher matcher = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(body == null ? "" : body);
		title = matcher.find() ? matcher.group(1).trim() : null;
		if (getWebChromeClient() != null) {
			getWebChromeClient().onProgressChanged(view, 100);
			if (title != null) {
				getWebChromeClient().onReceivedTitle(view, title);
			}
		}
		if (getWebViewClient() != null) {
			getWebViewClient().onPageFinished(view, url);
		}
	}

	private static String resolve(String base, String url) {
		try {
			return new URL(new URL(base), url).toString();
		} catch (IOException e) {
			return url;
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}
}
