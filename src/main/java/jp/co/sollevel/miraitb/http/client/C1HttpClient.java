package jp.co.sollevel.miraitb.http.client;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.co.sollevel.miraitb.BizReisen;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.tools.DeviceManager;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * C1サーバ等への通信を行うHTTPクライアント。
 * アプリのUser-Agent、X-UDIDヘッダ、WebViewのCookieを付けて送信する。
 */
public class C1HttpClient {

	private static final String TAG = "C1HttpClient";

	/** ログインフォームのユーザIDの項目名 */
	private static final String PARAM_USER = "userid";
	/** ログインフォームのパスワードの項目名 */
	private static final String PARAM_PASSWORD = "password";

	/** 接続タイムアウト(ミリ秒) */
	private static final int CONNECT_TIMEOUT = 10000;
	/** 読み込みタイムアウト(ミリ秒) */
	private static final int SOCKET_TIMEOUT = 30000;

	private Context context;
	private DefaultHttpClient httpClient;
	/** 直前に送信したリクエストのURI(相対のLocationの解決に使う) */
	private URI lastUri = null;

	public C1HttpClient(Context context) {
		this.context = context;
		httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT);
	}

	/**
	 * 指定URLにGETする
	 */
	public HttpResponse executeWithCustomHeader(String url) throws IOException {
		return executeWithCustomHeader(new HttpGet(url));
	}

	/**
	 * User-Agent、X-UDID、WebViewのCookieを付けてリクエストを送信する
	 */
	public HttpResponse executeWithCustomHeader(HttpUriRequest request) throws IOException {
		String userAgent = BizReisen.getUserAgent();
		if (userAgent != null) {
			request.setHeader("User-Agent", userAgent);
		}
		request.setHeader("X-UDID", DeviceManager.getDeviceId(context));
		// 呼び出し側がCookieを指定していなければWebViewのCookieを送る
		if (!request.containsHeader("Cookie")) {
			String cookie = CookieManager.getInstance().getCookie(request.getURI().toString());
			if (cookie != null) {
				request.setHeader("Cookie", cookie);
			}
		}
		lastUri = request.getURI();
		return httpClient.execute(request);
	}

	/**
	 * JSONを取得する
	 * @return レスポンス(200以外はnull)
	 */
	public HttpResponse executeForJson(String url) throws IOException {
		HttpResponse response = executeWithCustomHeader(url);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			Log.d(TAG, "executeForJson status=" + response.getStatusLine().getStatusCode());
			// 応答を読み終えて接続を返す
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			return null;
		}
		return response;
	}

	/**
	 * リダイレクトを自動で追わないようにする
	 */
	public void setAutoRedirectFalse() {
		HttpClientParams.setRedirecting(httpClient.getParams(), false);
	}

	/**
	 * C1ログインフォームのPOSTリクエストを生成する
	 */
	public HttpUriRequest generateAuthRequest(String url, String user, String pass) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(PARAM_USER, user));
		params.add(new BasicNameValuePair(PARAM_PASSWORD, pass));
		post.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return post;
	}

	/**
	 * リダイレクト先(Locationヘッダ)のURIを返す。相対指定は直前のリクエストのURIを基に解決する
	 */
	public URI getLocationURI(HttpResponse response) {
		Header location = response.getFirstHeader("Location");
		if (location == null) {
			return null;
		}
		return URIUtils.resolve(lastUri, location.getValue());
	}

	/**
	 * このクライアントが受け取ったCookieをWebViewのCookieManagerに設定する
	 */
	public void syncCookies(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
			cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue()
					+ "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath());
		}
		if (WhiteListManager.isApiUpper21()) {
			cookieManager.flush();
		} else {
			CookieSyncManager.getInstance().sync();
		}
	}

	/**
	 * 指定URLに接続できるか(HTTPステータスが400未満)
	 */
	public boolean checkConnection(String url) {
		try {
			HttpResponse response = executeWithCustomHeader(url);
			int statusCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "checkConnection " + url + " status=" + statusCode);
			// 応答を読み終えて接続を返す
			if (response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
			return statusCode < HttpStatus.SC_BAD_REQUEST;
		} catch (Exception e) {
			Log.d(TAG, "checkConnection " + url, e);
			return false;
		}
	}
}
