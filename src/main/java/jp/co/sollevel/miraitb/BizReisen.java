/*
 * Runs the app's main browser screen, a WebView wrapped in whitelist checks, login handling, an
 * optional local proxy and an HTTPS status notification. onCreate loads proxy settings, configures
 * the WebView and toolbar, and starts a chain of device checks and child activities; each child's
 * result comes back through onActivityResult, which moves startup on toward preLogin and
 * processLogin. Page navigation passes through AmacheWebViewClient or MyWebViewClient. These block
 * loads while the whitelist is not usable, send login-page URLs to processLogin, and update the
 * toolbar and HTTPS notice. Credential posting to Login.do runs on a worker thread in authAndLoad,
 * which posts every UI change back through mHandler. Pages opened by window.open become new
 * WebViews, and the hidden parents are stacked in windowStateList until they are closed.
 */
package jp.co.sollevel.miraitb;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.co.mivarix.proxy.AmacheAuthHelper;
import jp.co.mivarix.proxy.AmacheProxyHelper;
import jp.co.mivarix.proxy.AmxProxy;
import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.ssl.NoSecuritySSLSocketFactory;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;
import jp.co.mivarix.proxy.webView.AmxWebViewClient;
import jp.co.sollevel.miraitb.app.ActivationManager;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.AutoLoginFormData;
import jp.co.sollevel.miraitb.app.AutoLoginInfo;
import jp.co.sollevel.miraitb.app.AutoLoginManager;
import jp.co.sollevel.miraitb.app.FormAuth;
import jp.co.sollevel.miraitb.app.MenuInfo;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.ProxyManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.sollevel.miraitb.log.ClashReporter;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.DateUtil;
import jp.co.sollevel.miraitb.tools.DeviceManager;
import jp.co.sollevel.miraitb.tools.DialogUtil;
import jp.co.sollevel.miraitb.tools.FileUtil;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field webview always refers to the WebView on screen. When a popup opens it is replaced by
 * the new view, and the previous one waits in windowStateList, so every method that uses webview
 * acts on the topmost window.
 */
@SuppressWarnings("deprecation")
public class BizReisen extends BaseActivity{
	/**
	 * 位置情報機能ON/OFF状態を表す列挙子
	 *
	 */
	private static enum GeoLocationStatus {
		/** 未選択 */
		NONE,
		/** ON */
		YES,
		/** OFF */
		NO
	};

	//クラッシュレポートは１回のみ表示
	private static boolean showClashReport = false;

	/**
	 * Runnable that hides the overlay message. The stop button removes any pending copy before
	 * posting it again with mDelayTime, so each press restarts the 3000 ms countdown instead of
	 * adding a second timer.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	// メッセージを消すまでの時間
	private int mDelayTime = 3000;

	/**
	 * Size of the cache directory, measured in onCreate only when the app is debuggable and shown
	 * as a toast in every onResume. Because the field is static, it keeps the last measured value
	 * for the life of the process.
	 */
	private static int CACHE_SIZE = 0;

	/**
	 * Stack of WebViews hidden behind popups, each stored with the HTTPS flag and URL it had. The
	 * last entry is the window directly beneath the current webview, and an empty list means no
	 * popup is open. Button visibility and back-key handling in several methods depend on its
	 * size.
	 */
	private List<WindowInfo> windowStateList = new ArrayList<WindowInfo>();

	// SSLページかどうか判定
	private boolean isSSL = false;
	/** タイトルエリア（親） */
	private LinearLayout mLinearTitle;
	/**
	 * Progress bar inside the title bar overlay, with a maximum of 100. It is fed the values that
	 * MyWebChromeClient.onProgressChanged receives.
	 */
	private ProgressBar mPbWebView;
	private ImageView mIvReload;
	private ImageView mIvStop;
	private ImageView mIvBookmark;
	private ImageView mIvMore;
	/** WebViewオブジェクト */
	private WebView webview;
	/**
	 * Client currently set on the main WebView. After settings return, it is replaced by
	 * AmacheWebViewClient once the proxy is in use.
	 */
	private WebViewClient mWebViewClient;
	private MyWebChromeClient mWebChromeClient;
	/**
	 * URL field of the open move dialog, read when its move button is pressed.
	 */
	private TextView tv_url;
	/**
	 * URL of the current HTTPS page, paired with isSSL. sslStart sets it and sslEnd clears it, and
	 * it is restored from WindowInfo when a popup closes so notifySSL can show the revealed page's
	 * address.
	 */
	private String sslURL = null;

	// URLをキーにしたキャッシュクリアの通知を管理するマップ
	private HashMap<String, String> cacheMap = new HashMap<String, String>();

	/**
	 * Raised when FlickLoginActivity is launched from processLogin and lowered when request 21
	 * returns, so repeated processLogin calls in between do not open a second flick screen.
	 */
	private static boolean flickLoginCall = false;
	/**
	 * Password from the last login dialog or flick result, held in memory only, while the username
	 * is written to preferences. reloadWebPage reuses it to post to Login.do again.
	 */
	private static String password = null;
	/**
	 * Distinct passwords that reached a login-fail URL. Because this is a set, repeating the same
	 * wrong password counts once. It is emptied by an HTTP 200 result or when the fail policy
	 * count is reached.
	 */
	private static Set<String> failPassword = new HashSet<String>();
	/**
	 * Agent string rebuilt in initWebSettings from the WebView default plus a suffix and the
	 * package version. It is also sent as the User-Agent header when the proxy authenticates.
	 */
	private static String useragent = null;

	private NotificationManager mNotificationManager;
	/**
	 * Notification posted under id 1, the same id that every cancel in this class uses. On older
	 * API levels it is one object created in initNotification and updated in place; on newer
	 * levels it is built again each time it is published.
	 */
	private Notification mSslNotification;

	/**
	 * Object registered as the page-script name android. The field-collecting scripts call its
	 * setString, and authAndLoad stores the credentials on it in proxy mode.
	 */
	private ReferJavascriptInterface referJsInterface = null;

	// 最後に表示したURL
	private String lastURL = null;

	/** 端末スリープ時にログイン処理を実施 */
	private static boolean loginAfterSleep = false;

	// アプリ起動時のURL
	private static String startupURL = null;


	/**
	 * True from the first-run settings launch until the start check succeeds. While it is set, the
	 * homepage-changed and activation-changed branches for request 15 are skipped.
	 */
	private boolean firstStartup = false;

	/**
	 * Remembered answer to the geolocation prompt for the whole process. NONE shows the prompt,
	 * YES grants every later request at once, and NO leaves later requests without a call to the
	 * callback.
	 */
	private static GeoLocationStatus geoLocationStatus = GeoLocationStatus.NONE;

	/**
	 * 自動ログインの状態を表す列挙子
	 */
	public static enum AutoLoginStatus {
		/** 要求無し */
		NONE,
		/** メニューをタップした */
		MENU_TAPPED,
		/** 起動時要求 */
		STARTUP
	};

	// 自動ログインの状態
	private AutoLoginStatus autoLoginStatus = AutoLoginStatus.NONE;

	/**
	 * Close button for popups, shown only while windowStateList is non-empty; it replaces the
	 * settings button during that time.
	 */
	private ImageView mIvClose;
	private ImageView mIvGoBack;
	private ImageView mIvGoForward;
	/**
	 * Disabled-look images shown in place of the back and forward buttons.
	 * controlBackForwardVisibility keeps exactly one image of each pair visible.
	 */
	private ImageView mIvGoBackEnable;
	private ImageView mIvGoForwardEnable;

	//FileChooser
	private ValueCallback<Uri> mUploadMessage = null;
	/**
	 * Pending file chooser callbacks: the array form comes from onShowFileChooser and the single
	 * form from openFileChooser. When request 22 returns, both are answered if set and then
	 * cleared.
	 */
	private ValueCallback<Uri[]> mUploadMessage5 = null;

	//認証用
	String mRealm;
	/**
	 * Host, realm and handler of the open HTTP auth dialog, kept so onConfigurationChanged can
	 * rebuild the dialog for the same request.
	 */
	String mHost;
	HttpAuthHandler mHttpAuthHandler;
	AlertDialog mHttpAuthenicationDialog;

	/**
	 * Open URL-entry dialog, or null when none is open. Its buttons set it back to null, and
	 * onConfigurationChanged rebuilds it when it is set.
	 */
	AlertDialog mMoveDialog;
	Uri uri;

	/**
	 * Keeps at most one login dialog: showC1LoginDialog dismisses the previous one before building
	 * another, and onPause dismisses it too.
	 */
	private AlertDialog mC1LoginDialog;
	private TextView mDialogText;
	/**
	 * Login spinner shown from the UI thread and dismissed through mHandler from the authAndLoad
	 * worker. onPause also dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Becomes true once the runnable posted in onCreate has added mDialogText to the window
	 * manager. onDestroy removes the view only when it is true.
	 */
	private boolean mReady;
	/**
	 * Tells whether the overlay message is showing, so removeWindow hides it only once.
	 */
	private boolean mShowing;
	private WindowManager mWindowManager;

	/**
	 * Hides the bookmark button while any popup is open, or when restriction is on but the
	 * bookmark display limit is off; otherwise it shows the button. Missing preferences fall back
	 * to the OriginalApplication defaults. It is called on resume and whenever the popup stack
	 * empties.
	 */
	private void controlBookmarkVisibility() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean isRestriction = sp.getBoolean(getString(R.string.pref_key_restriction), OriginalApplication.DEFAULT_RESTRICTION);
		boolean isBmRestricted = sp.getBoolean(getString(R.string.pref_key_limit_bookmarkdisp), OriginalApplication.DEFAULT_LIMIT_BOOKDISP);
		if( (isRestriction && !isBmRestricted) || windowStateList.size() != 0 ) {
			//ブックマークvisible　以外ならInvisible
			mIvBookmark.setVisibility(View.INVISIBLE);
			return;
		}
		mIvBookmark.setVisibility(View.VISIBLE);
	}

	/**
	 * The home button follows the whitelist's homepage-icon flag, but a proxy-code homepage then
	 * forces it visible with the menu-list icon, overriding the first decision.
	 */
	private void controlHomepageButton() {
		ImageView btnGoHome = (ImageView) findViewById(R.id.iv_go_home);
		if (!WhiteListManager.getInstance().showHomepageIcon()) {
			btnGoHome.setVisibility(View.GONE);
		} else {
			btnGoHome.setImageResource(R.drawable.icon_home);
			btnGoHome.setVisibility(View.VISIBLE);
		}
		if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
			btnGoHome.setImageResource(R.drawable.icon_menulist);
			btnGoHome.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the menu list. The list is rebuilt from MenuListManager each time it opens, so menu
	 * changes appear on the next open.
	 */
	private void controlMenulist() {
		View menuScroll = findViewById(R.id.menulist_scroll);
		if (menuScroll.getVisibility() == View.GONE) {
			createMenuList();
			menuScroll.setVisibility(View.VISIBLE);
		} else {
			menuScroll.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the topmost popup. The current WebView is destroyed and detached, and the last
	 * stacked WebView becomes current again with its SSL state. Nothing happens when no popup is
	 * open.
	 */
	private void closePopupWindow() {
		if( windowStateList.size() == 0 ) {
			return;
		}
		webview.setVisibility(View.GONE);

		//画面に表示する為に追加していたので画面上から除去
		webview.destroy();
		ViewGroup vg = (ViewGroup)webview.getParent();
		if (vg != null) {
			vg.removeView(webview);
		}
		//画面から除去
		WindowInfo last = windowStateList.get( windowStateList.size()-1 );
		WebView lastWebview = last.getWebView();
		isSSL = last.isSsl();
		sslURL = last.getSslURL();
		// notifySSL runs after isSSL and sslURL are restored, so the status-bar notice matches the
		// revealed page, or is cancelled when that page was not HTTPS.
		notifySSL();
		lastWebview.setVisibility(View.VISIBLE);
		webview = lastWebview;
		windowStateList.remove(last);

		// Only when the stack becomes empty do the bookmark, settings and close buttons go back to
		// their no-popup state.
		if (windowStateList.isEmpty() ) {
			controlBookmarkVisibility();
			mIvMore.setVisibility(View.VISIBLE);
			mIvClose.setVisibility(View.GONE);
		}
		controlBackForwardVisibility();
		webview.requestFocus(View.FOCUS_DOWN);

		if(windowStateList.size() == 0){
			controlHomepageButton();
		}
	}

	/**
	 * Closes every popup at once. It destroys the current WebView and every stacked entry except
	 * the first, which is the original main WebView, then shows that view again with its SSL
	 * state. Example: with stack [main, p1] and p2 current, p2 and p1 are destroyed and main is
	 * shown.
	 */
	private void closeAllPopupWindow() {
		if( windowStateList.size() == 0 ) {
			return;
		}
		webview.setVisibility(View.GONE);

		//画面に表示する為に追加していたので画面上から除去
		webview.destroy();
		ViewGroup vg = (ViewGroup)webview.getParent();
		if (vg != null) {
			vg.removeView(webview);
		}
		//画面から除去
		WindowInfo last = windowStateList.get( 0 );
		windowStateList.remove(last);
		for (WindowInfo info : windowStateList) {
			WebView wv = info.getWebView();
			wv.setVisibility(View.GONE);
			wv.destroy();
			ViewGroup view = (ViewGroup)wv.getParent();
			if (view != null ) {
				view.removeView(wv);
			}
		}
		windowStateList.clear();
		WebView lastWebview = last.getWebView();

		lastWebview.setVisibility(View.VISIBLE);
		webview = lastWebview;
		isSSL = last.isSsl();
		sslURL = last.getSslURL();
		notifySSL();

		controlBookmarkVisibility();
		mIvMore.setVisibility(View.VISIBLE);

		mIvClose.setVisibility(View.GONE);

		controlBackForwardVisibility();
		webview.requestFocus(View.FOCUS_DOWN);
	}

	/**
	 * Shows each active arrow only when the current WebView's history allows that direction;
	 * otherwise its disabled image is shown instead.
	 */
	private void controlBackForwardVisibility() {
		if (webview.canGoForward()) {
			mIvGoForward.setVisibility(View.VISIBLE);
			mIvGoForwardEnable.setVisibility(View.GONE);
		} else {
			mIvGoForward.setVisibility(View.GONE);
			mIvGoForwardEnable.setVisibility(View.VISIBLE);
		}
		if (webview.canGoBack()) {
			mIvGoBack.setVisibility(View.VISIBLE);
			mIvGoBackEnable.setVisibility(View.GONE);
		} else {
			mIvGoBack.setVisibility(View.GONE);
			mIvGoBackEnable.setVisibility(View.VISIBLE);
		}
	}

	// ウィンドウを削除する処理
	private final class RemoveWindow implements Runnable {
		@Override
		public void run() {
			removeWindow();
		}
	}

	/**
	 * Logs in for url with the given credentials on a new thread. In proxy mode it stores the
	 * credentials on the script interface and runs a field-collecting script instead of posting.
	 * Otherwise it posts to the address from generateAuthUrl and follows redirects by hand,
	 * watching for the whitelist's success and fail URLs. It then loads the final body into the
	 * WebView or shows an error. All dialog and WebView work is posted to mHandler.
	 */
	private void authAndLoad(final String url, final String userName, final String password) {
		Log.d("BizReisen", "authAndLoad");

		// The spinner is shown only on the non-proxy path, because only that path ends in
		// stopC1LoginProgress.
		if(!StringUtil.isProxyCode(mApp.getHomepageOrg())){
			startC1LoginProgress();
		}
		final String user = userName;
		final String pass = password;

		// Worked out on the calling thread before the worker starts. It is null when url matches
		// none of the cases in generateAuthUrl.
		final String connectTo = generateAuthUrl(url);

		new Thread(new Runnable() {
			@Override
			public void run() {

				if(StringUtil.isProxyCode(mApp.getHomepageOrg())){
					AutoLoginManager.getInstance().init(mApp);

					referJsInterface.setUsername(user);
					referJsInterface.setPassword(pass);

					// WebView は UI スレッドで呼ぶ
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						// Collects every text and password input on the page as JSON, recording
						// its type, a lookup key (the id if present, otherwise the name) and a
						// parameter name, and hands the result to the interface through
						// android.setString.
						webview.loadUrl("javascript:"+
						"var autocomplete = {};"+
						"var input_names = [];"+
						"var elements = document.querySelectorAll(\"input[type='text'], input[type='password']\");"+
						"for(var i=0; i<elements.length; i++){"+
							"var input_name = {};"+
							"var idElement = elements[i].getAttribute(\"id\");"+
							"var nameElement = elements[i].getAttribute(\"name\");"+
							"input_name.inputtype = elements[i].getAttribute(\"type\").toLowerCase();"+
							"if(idElement && nameElement){"+
								"input_name.type = \"id\";"+
								"input_name.key = idElement;"+
								"input_name.param = nameElement;"+
							"}"+
							"if(idElement && !nameElement){"+
								"input_name.type = \"id\";"+
								"input_name.key = idElement;"+
								"input_name.param = idElement;"+
							"}"+
							"if(!idElement && nameElement){"+
								"input_name.type = \"name\";"+
								"input_name.key = nameElement;"+
								"input_name.param = nameElement;"+
					 		"}"+
							"input_names.push(input_name);"+
						"}"+
						"autocomplete.input_name = input_names;"+
						"android.setString(JSON.stringify(autocomplete));");
						}
					});

				}else{
					try {
						C1HttpClient client = new C1HttpClient(BizReisen.this);
						// Automatic redirects are turned off so each hop's address can be checked
						// against the whitelist's success and fail URLs.
						client.setAutoRedirectFalse();

						HttpPost post = (HttpPost)client.generateAuthRequest(connectTo,user,pass);

						WhiteListManager wlm = WhiteListManager.getInstance();
						boolean isLoginSuccess = false;
						boolean isLoginFail = false;
						// The first address is checked too, so a login endpoint that is itself a
						// success or fail URL counts even when no redirect follows.
						if( wlm.isLoginSuccess( connectTo ) )
							isLoginSuccess = true;
						if( wlm.isLoginFail( connectTo ) )
							isLoginFail = true;

						// The WebView's cookies for the original url go only on the first POST;
						// later hops use whatever generateAuthRequest puts on them.
						String cookie = CookieManager.getInstance().getCookie(url);
						if( cookie != null )
							post.setHeader("Cookie", cookie);

						HttpResponse response = client.executeWithCustomHeader(post);

						int statusCode = response.getStatusLine().getStatusCode();
						Log.d("BizReisen", "statusCode=" + statusCode);
						String base = null;
						int redirectCount = 0;
						// follow redirects manually, at most 20 times
						while( ( statusCode >= 300 && statusCode <= 399 ) && redirectCount < 20 ){
							post.abort();
							base = client.getLocationURI(response).toString();
							if( wlm.isLoginSuccess(base) ){
								isLoginSuccess = true;
							}

							if( wlm.isLoginFail(base) ){
								isLoginFail = true;
							}
							post = (HttpPost)client.generateAuthRequest(base,user,pass);

							response = client.executeWithCustomHeader(post);

							statusCode = response.getStatusLine().getStatusCode();
							redirectCount++;
						}

						// The final body is read as UTF-8 and stored in cacheMap under the last
						// redirect target. base stays null when no redirect happened.
						// goBackWebPage serves stored bodies again, and onPageFinished clears the
						// WebView cache for those URLs.
						final String data = EntityUtils.toString(response.getEntity(), "UTF-8");
						cacheMap.put(base, data);

						// A successful login on a whitelist that asks for flick input, with no
						// flick password saved yet, opens FlickLoginActivity.
						if (wlm.isFlickInput()
								&& !FlickKeyManager.getInstance().isPasswordSet()
								&& isLoginSuccess) {
							Intent intent = new Intent(BizReisen.this, FlickLoginActivity.class);
							startActivity(intent);
						}

						if (isLoginFail) {

							// Each distinct failed password counts once. When the count equals the
							// whitelist's fail policy, preferences, the address-check date store
							// and crash reports are wiped, and the app closes after the dialog.
							// Example: with a policy of 3, wrong passwords a, b, a, c trigger the
							// wipe on c.
							failPassword.add(pass);

							if (wlm.getFlickFailPolicy() == failPassword.size()) {
								failPassword.clear();
								PreferenceManager.getDefaultSharedPreferences(BizReisen.this).edit().clear().commit();
								getApplicationContext().getSharedPreferences("LAST_ADDRESS_CHECK_COMPLETE_DATE", MODE_PRIVATE).edit().clear().commit();
								ClashReporter.deleteAll();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder dialog = new AlertDialog.Builder(BizReisen.this);
										dialog.setTitle(getString(R.string.confirm));
										dialog.setMessage(R.string.message_login_fail_n_times);
										dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mApp.clearClipboard();
												finish();
												mApp.kill();
											}

										});
										dialog.create();
										dialog.show();
									}
								});
								return;
							}
							// Below the limit, a failed login reopens the login dialog for the
							// same url when the whitelist wants login dialogs and url is a login
							// page. The worker then returns without loading the response.
							if (WhiteListManager.getInstance().showLoginDialog() && showLoginDialog(url)) {
								processLogin(url, true);
								return;
							}
						}

						// This is the status of the last hop after the redirects.
						switch( statusCode ){
						case HttpStatus.SC_OK:
							// A 200 resets the failure count and calls syncCookies for the login
							// address. It then loads the body with that address as both base and
							// history URL, so relative links resolve against it.
							failPassword.clear();
							client.syncCookies(connectTo);
							final String historyUrl = connectTo;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									webview.loadDataWithBaseURL(connectTo, data, "text/html", "UTF-8", historyUrl);

									// The crash-report prompt appears at most once per process: on
									// the first page loaded while unsent reports exist.
									if (nonSendReportExists() && !showClashReport) {
										showClashReport = true;
										ClashReporter.bugreport(BizReisen.this);
									}
								}
							});
							break;
						case HttpStatus.SC_NOT_FOUND:
							// isFinishing is checked so no dialog is posted to an activity that is
							// closing.
							if( isFinishing() ) return;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									showDialog(6);
								}
							});
							break;
						default:
							if( isFinishing() ) return;
							final int finalStatusCode = statusCode;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									showHttpError(finalStatusCode);
								}
							});
							break;
						}
					} catch(ConnectTimeoutException e) {
						Log.e("BizReisen", "", e);
						if( isFinishing() ) return;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								showDialog(7);
							}
						});
					} catch( SocketTimeoutException e ) {
						Log.e("BizReisen", "", e);
						if( isFinishing() ) return;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								showDialog(8);
							}
						});
					} catch( Exception e ) {
						Log.e("BizReisen", "", e);
						if( isFinishing() ) return;
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								showConnectionError(connectTo);
							}
						});
					}finally {
						// The spinner is dismissed in every outcome, including the early returns
						// after the wipe or relogin paths, unless the activity is finishing.
						if(!isFinishing()){
							stopC1LoginProgress();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Decides whether logging stays on. With a stored start time of 0 or more that is less than
	 * 86,400,000 ms (24 hours) old, it records the log preference as on and returns true. Once the
	 * time is older, it turns DLog off, resets the start time to -1 and records the preference as
	 * off. A start time of -1 changes nothing and returns false.
	 */
	public static boolean checkLogOutput(Context context) {
		boolean retVal = false;

		long start = getLogStartTime(context);
		if(0 <= start) {
			if ( 86400000 < (System.currentTimeMillis() - start) ){
				//24時間経過時 ログ出力無効設定
				synchronized (DLog.enable) {
					DLog.enable = false;
				}

				clearLogStartTime(context);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(context.getString(R.string.pref_key_log_output), false);
				edit.commit();
			} else {
				//24時間未満の場合 ログ出力有効設定
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(context.getString(R.string.pref_key_log_output), true);
				edit.commit();

				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Stores -1, which getLogStartTime reads back as no logging period, so checkLogOutput leaves
	 * everything unchanged afterwards.
	 */
	public static void clearLogStartTime(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences("SHARED_PREFERENCE_LOG_OUTPUT_SETTING", MODE_PRIVATE).edit();
		edit.putString(context.getString(R.string.pref_key_log_output_date_time), "-1");
		edit.commit();
	}

	/**
	 * Reads the homepage code and activation code before allReset(false) clears all preferences,
	 * then writes only those two back. After this, the device still points at the same service and
	 * keeps its activation code.
	 */
	private void allResetWithoutActivationCode() {
		String org = mApp.getHomepageOrg();
		String at = PreferenceUtil.getStringValue(getApplicationContext(), R.string.pref_key_activation, "");
		allReset(false);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put( getString(R.string.pref_key_homepage), org);
		map.put( getString(R.string.pref_key_activation), at);
		PreferenceUtil.savePreference(BizReisen.this, map);
	}

	private void clearMenuList() {
		LinearLayout ll = (LinearLayout)findViewById(R.id.menulist);
		ll.removeAllViews();
	}

	/**
	 * Builds a tappable menu tile at a fixed 480 by 80 pixels. A tap hides the menu and sets
	 * autoLoginStatus to MENU_TAPPED, so onPageFinished collects the page's input fields. It also
	 * resets AutoLoginFormData to this url before loading it.
	 */
	private ImageView createImageView( String drawableName, final String url ) {
		ImageView view = new ImageView(this);
		view.setClickable(true);
		view.setScaleType(ImageView.ScaleType.FIT_START);
		view.setImageResource( getResourceId(drawableName) );
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(480, 80);
		view.setLayoutParams(param);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autoLoginStatus = AutoLoginStatus.MENU_TAPPED;

				findViewById(R.id.menulist_scroll).setVisibility(View.GONE);
				AutoLoginFormData af = AutoLoginFormData.getInstance();
				af.reset();
				af.setUrl(url);
				webview.loadUrl(url);
			}
		});
		return view;
	}

	/**
	 * One container per menu entry, with 5 pixel top and bottom margins; the tile image and its
	 * title text are stacked inside it.
	 */
	private FrameLayout createFrameLayout() {
		int pad = 5;
		FrameLayout layout = new FrameLayout(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, pad, 0, pad);
		layout.setLayoutParams(param);
		return layout;
	}

	/**
	 * Snapshot of a WebView hidden behind a popup, together with the HTTPS flag and URL it had, so
	 * closing the popup can bring back the matching SSL notice.
	 */
	class WindowInfo {
		private WebView webview = null;
		private boolean isSSL = false;
		private String sslURL = null;

		public String getSslURL() {
			return sslURL;
		}

		public WebView getWebView() {
			return webview;
		}

		public boolean isSsl() {
			return isSSL;
		}
		public WindowInfo(WebView webview, boolean isSSL, String sslURL) {
			super();
			this.webview = webview;
			this.isSSL = isSSL;
			this.sslURL = sslURL;
		}
	}

    private static final String TAG = "BizReisen";
    private static final String FILE_GN = "filegn";
    private static final String MAIL_GN = "mailgn";
    /**
     * Login endpoint suffix. generateAuthUrl builds login addresses with it, and reloadWebPage
     * posts credentials again for any URL that ends with it.
     */
    private static final String LOGIN_URL = "Login.do";
    /**
     * A URL ending with this has the suffix replaced by the login endpoint name in
     * generateAuthUrl.
     */
    private static final String SOCCER_AUTOLOGIN_URL = "StartPage.do";
    /**
     * Joins the proxy pass entries from the settings JSON into one stored string; for example,
     * entries a and b become a|b.
     */
    private static final String AMACHE_PASS_SEPARATOR = "|";
    /**
     * Base of the proxy settings address. getProxySetting appends the translated proxy code and
     * .json to it.
     */
    static final String PROXY_JSON_SERVER = "https://mdmbrowser.sollevel.biz/amache/";
    /**
     * Path that getStartupUrl puts in place of the last path segment.
     */
    private static final String LOGIN_URL_FILENAME = "/c1login";

    /**
     * Rebuilds the menu list from scratch: it clears it, then adds one frame per MenuInfo, each
     * holding the tile for its style with the title laid over it, in the order MenuListManager
     * returns them.
     */
    private void createMenuList() {
        ImageView iv;
        FrameLayout fl;
        TextView tv;

        clearMenuList();

        List<MenuInfo> menuInfo = MenuListManager.getInstance().getMenuInfo(
                getContentResolver());

        LinearLayout ll = (LinearLayout) findViewById(R.id.menulist);
        for (MenuInfo menuInfoData : menuInfo) {
            fl = createFrameLayout();
            ll.addView(fl);

            iv = createImageView(menuInfoData.getStyle(), menuInfoData.getUrl());
            fl.addView(iv);

            tv = createTextView(menuInfoData.getTitle());
            fl.addView(tv);
        }
    }

    /**
     * Title overlay sized to the 80 pixel tile height. The leading full-width space sets the text
     * in from the tile edge.
     */
    private TextView createTextView(String title) {
        TextView tv;
        tv = new TextView(this);
        tv.setHeight(80);
        tv.setText("　" + title);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setTextSize(16);
        tv.setTextColor(Color.WHITE);
        return tv;
    }

    /**
     * Calls delete with a null where clause, which removes every bookmark row.
     */
    private void deleteAllBookmark() {
        SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
        db.delete("tbl_bookmark", null, null);
        db.close();
    }

    /**
     * Deletes only the plain files directly inside path; subfolders and their contents stay. It
     * returns at once when the folder is missing or not writable. Each file's success or failure
     * is only logged.
     */
    public static void deleteFolder(File path) {
        if (!path.exists() || !path.canWrite()) return;
        for (File file : path.listFiles()) {
            if (file.isFile()) {
                if (file.delete()) {
                    Log.d(TAG, "Success to delete file." + file.getName());
                } else {
                    Log.d(TAG, "Failed to delete file." + file.getName());
                }
            }
        }
    }

    /**
     * Walks every crash report row and deletes those that DateUtil.expiration reports as expired,
     * using the same open database for the deletes.
     */
    private void deleteOldClashReport() {
        String[] param = { "id", "datetime" };
        SQLiteDatabase db = (new ClashLogDataBaseHelper(this)).getWritableDatabase();
        Cursor cursor = db.query("tbl_clash_report", param, null, null, null, null, null, null);

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            String id = cursor.getString(0);
            String datetime = cursor.getString(1);
            
            if (DateUtil.expiration(datetime)) {
                deleteClashReport(db, id);
            }
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }
    
    /**
     * Deletes one crash report row by id, passing the id as a bound argument.
     */
    private static void deleteClashReport(SQLiteDatabase db, String id) {
        String whereClause = "id = ?";
        String[] whereArgs = { id };
        db.delete("tbl_clash_report", whereClause, whereArgs);
    }

    /**
     * Maps a page URL to the login address to post to. Example, for homepage H: H gives H plus
     * Login.do. X/StartPage.do gives X/Login.do. A URL already ending in Login.do is kept as it
     * is. Other login-page endings, such as /c1scripts, fall back to H plus Login.do. Any other
     * URL gives null.
     */
    private String generateAuthUrl(String base) {
        Log.d(TAG, "baseUrl=" + base); //$NON-NLS-1$

        String authUrl = null;
        String homepage = mApp.getHomepage();

        Log.d(TAG, "homepage=" + homepage); //$NON-NLS-1$

        if (base.equals(homepage)) {
            authUrl = homepage + LOGIN_URL;
        } else if (base.endsWith(SOCCER_AUTOLOGIN_URL)) {
            authUrl = base.replace(SOCCER_AUTOLOGIN_URL, LOGIN_URL);
        } else if (base.endsWith(LOGIN_URL)) {
            authUrl = base;
        } else if (showLoginDialog(base)) {
            // その他のログイン URL (c1scripts など) はホームページの Login.do
            authUrl = homepage + LOGIN_URL;
        }
        Log.d(TAG, "authUrl=" + authUrl); //$NON-NLS-1$

        return authUrl;
    }

    /**
     * Returns null when the key is missing or is not an array. getProxySetting treats that as an
     * empty pass list.
     */
    private JSONArray getAmachPassFromJson(final JSONObject json) {
        JSONArray amachePass = null;
        try {
            amachePass = json.getJSONArray("amache_pass");
        } catch (JSONException e) {
            // Don't do anything.
        }
        return amachePass;
    }

    /**
     * Returns null when the client returns no response; otherwise it returns the body decoded as
     * UTF-8.
     */
    private String getJsonStr(String url) throws IOException {
        C1HttpClient httpClient = new C1HttpClient(this);
        HttpResponse response = httpClient.executeForJson(url);
        if (response == null) {
            return null;
        }
        return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    }

    /**
     * Returns null when the license key is missing; getProxySetting stores and passes on that null
     * as it is.
     */
    private String getLicenseFromJson(final JSONObject json) {
        String license = null;
        try {
            license = json.getString("license");
        } catch (JSONException e) {
            // Don't do anything.
        }
        return license;
    }

    /**
     * Parses the stored start time. A missing value or any text that does not parse gives -1,
     * which callers treat as no logging period.
     */
    private static long getLogStartTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "SHARED_PREFERENCE_LOG_OUTPUT_SETTING",
                Context.MODE_PRIVATE);
        String strStartTime = sp.getString(
                context.getString(R.string.pref_key_log_output_date_time), null);
        long startTime = -1;
        try {
            startTime = Long.parseLong(strStartTime);
        } catch (Exception e) {
        }
        return startTime;
    }

    public static String getPassword() {
        return password;
    }

    /**
     * Downloads the proxy settings JSON for the current homepage code. It stores the first proxy
     * address, port, joined pass list, whitelist and license in preferences, then passes them to
     * ProxyManager. Any failure blanks all five preferences and loads the bundled error page; this
     * includes a missing body, a missing amache array or a missing port. In that case ProxyManager
     * keeps the reset state from the start.
     */
    private void getProxySetting() {
        ProxyManager.getInstance().reset();

        String proxySetting = PROXY_JSON_SERVER
                + StringUtil.translateProxyCode(mApp.getHomepageOrg())
                + ".json";
        try {
            String jsonStr = getJsonStr(proxySetting);
            JSONObject json = new JSONObject(jsonStr);
            String proxyServerUrl = null;
            JSONArray amacheList = json.getJSONArray("amache");
            // An empty proxy list stores an empty address instead of failing. When several proxies
            // are listed, only the first is used.
            if (amacheList != null && amacheList.length() > 0) {
                proxyServerUrl = amacheList.getString(0);
            } else {
                proxyServerUrl = "";
            }
            String port = json.getString("port");
            String whitelist = getWhitelistFromJson(json);
            String license = getLicenseFromJson(json);
            String amachePass = "";
            JSONArray amachePassList = getAmachPassFromJson(json);
            if (amachePassList != null) {
                for (int i = 0; i < amachePassList.length(); i++) {
                    String pass = amachePassList.getString(i);
                    if (i != 0) {
                        amachePass += AMACHE_PASS_SEPARATOR;
                    }
                    amachePass = amachePass + pass;
                }
            }

            SharedPreferences.Editor edit = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .edit();
            edit.putString(getString(R.string.pref_key_proxy_url), proxyServerUrl);
            edit.putString(getString(R.string.pref_key_proxy_port), port);
            edit.putString(getString(R.string.pref_key_amache_pass), amachePass);
            edit.putString(getString(R.string.pref_key_proxy_whitelist), whitelist);
            edit.putString(
                    getString(R.string.pref_key_proxy_license),
                    license);
            edit.commit();

            ProxyManager proxyManager = ProxyManager.getInstance();
            proxyManager.setProxyAddress(proxyServerUrl);
            int intPort = 0;
            // The port is parsed only when both the homepage code and the port are non-empty. A
            // port that is not a number loads the error page and returns before the pass, code and
            // license reach ProxyManager, although the preferences have already been committed.
            if (mApp.getHomepageOrg() != null && mApp.getHomepageOrg().length() > 0 && port != null && port.length() > 0) {
                try {
                    intPort = Integer.parseInt(port);
                    proxyManager.setProxyPort(intPort);
                } catch (Exception e) {
                    webview.loadUrl("file:///android_asset/error.html");
                    return;
                }
            }
            proxyManager.setAmachPass(amachePass);
            proxyManager.setProxyCode(mApp.getHomepageOrg());
            proxyManager.setLicense(license);
        } catch (Exception e) {
            SharedPreferences.Editor edit = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .edit();
            edit.putString(getString(R.string.pref_key_proxy_url), "");
            edit.putString(getString(R.string.pref_key_proxy_port), "");
            edit.putString(getString(R.string.pref_key_amache_pass), "");
            edit.putString(getString(R.string.pref_key_proxy_whitelist), "");
            edit.putString(getString(R.string.pref_key_proxy_license), "");
            edit.commit();

            webview.loadUrl("file:///android_asset/error.html");
        }
    }

    /**
     * Maps a menu style name to its tile drawable, ignoring case. Null, empty, blankgy and any
     * unknown name all give the blank tile.
     */
    private int getResourceId(String imageName) {
        int resId = R.drawable.menulist_blankgy;
        if (imageName == null || imageName.length() == 0) {
            return resId;
        }
        else if (imageName.toLowerCase().equals("addrssgy")) {
            resId = R.drawable.menulist_addrssgy;
        }
        else if (imageName.toLowerCase().equals("blankgy")) {
        }
        else if (imageName.toLowerCase().equals(FILE_GN)) {
            resId = R.drawable.menulist_filegn;
        }
        else if (imageName.toLowerCase().equals("filegy")) {
            resId = R.drawable.menulist_filegy;
        }
        else if (imageName.toLowerCase().equals("fileo")) {
            resId = R.drawable.menulist_fileo;
        }
        else if (imageName.toLowerCase().equals("filey")) {
            resId = R.drawable.menulist_filey;
        }
        else if (imageName.toLowerCase().equals("mailb")) {
            resId = R.drawable.menulist_mailb;
        }
        else if (imageName.toLowerCase().equals(MAIL_GN)) {
            resId = R.drawable.menulist_mailgn;
        }
        else if (imageName.toLowerCase().equals("mailgy")) {
            resId = R.drawable.menulist_mailgy;
        }
        else if (imageName.toLowerCase().equals("mailo")) {
            resId = R.drawable.menulist_mailo;
        }
        else if (imageName.toLowerCase().equals("mailr")) {
            resId = R.drawable.menulist_mailr;
        }
        else if (imageName.toLowerCase().equals("maily")) {
            resId = R.drawable.menulist_maily;
        }
        else if (imageName.toLowerCase().equals("memogy")) {
            resId = R.drawable.menulist_memogy;
        }
        else if (imageName.toLowerCase().equals("notesgy")) {
            resId = R.drawable.menulist_notesgy;
        }
        else if (imageName.toLowerCase().equals("noteso")) {
            resId = R.drawable.menulist_noteso;
        }
        else if (imageName.toLowerCase().equals("otp")) {
            resId = R.drawable.menulist_otp;
        }
        else if (imageName.toLowerCase().equals("owab")) {
            resId = R.drawable.menulist_owab;
        }
        else if (imageName.toLowerCase().equals("owagy")) {
            resId = R.drawable.menulist_owagy;
        }
        else if (imageName.toLowerCase().equals("owao")) {
            resId = R.drawable.menulist_owao;
        }
        else if (imageName.toLowerCase().equals("scheb")) {
            resId = R.drawable.menulist_scheb;
        }
        else if (imageName.toLowerCase().equals("schegy")) {
            resId = R.drawable.menulist_schegy;
        }
        else if (imageName.toLowerCase().equals("scheo")) {
            resId = R.drawable.menulist_scheo;
        }
        else if (imageName.toLowerCase().equals("set")) {
            resId = R.drawable.menulist_set;
        }
        else if (imageName.toLowerCase().equals("sfb")) {
            resId = R.drawable.menulist_sfb;
        }
        else if (imageName.toLowerCase().equals("sfgy")) {
            resId = R.drawable.menulist_sfgy;
        }
        else if (imageName.toLowerCase().equals("todogy")) {
            resId = R.drawable.menulist_todogy;
        }
        else if (imageName.toLowerCase().equals("web1gy")) {
            resId = R.drawable.menulist_web1gy;
        }
        else if (imageName.toLowerCase().equals("web2gy")) {
            resId = R.drawable.menulist_web2gy;
        }
        else if (imageName.toLowerCase().equals("web3b")) {
            resId = R.drawable.menulist_web3b;
        }
        else if (imageName.toLowerCase().equals("web3gy")) {
            resId = R.drawable.menulist_web3gy;
        }
        else if (imageName.toLowerCase().equals("web4gy")) {
            resId = R.drawable.menulist_web4gy;
        }
        else if (imageName.toLowerCase().equals("web5gy")) {
            resId = R.drawable.menulist_web5gy;
        }
        else if (imageName.toLowerCase().equals("web6gy")) {
            resId = R.drawable.menulist_web6gy;
        }
        return resId;
    }

    /**
     * Replaces the last path segment with /c1login after dropping one trailing slash. Example:
     * x/app/top/ becomes x/app/top and then x/app/c1login. A value with no slash, or a null or
     * empty one, comes back unchanged.
     */
    public static String getStartupUrl(String webui) {
        String url = webui;
        if (webui == null || webui.length() == 0) {
            return url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, (url.length() - 1)); // Remove
                                                                        // last slash.
        }
        int pos = url.lastIndexOf("/");
        if (pos != -1) {
            url = url.substring(0, pos);
            url = url + LOGIN_URL_FILENAME;
        }
        return url;
    }

    /**
     * Reads the path the chooser returned under SELECT_URL; a null bundle gives null.
     */
    private String getUri(final Bundle bundle) {
        String uri = null;
        if (bundle != null) {
            uri = bundle.getString("SELECT_URL");
        }
        return uri;
    }

    public static String getUserAgent() {
        return useragent;
    }

    /**
     * Returns the package versionName, or an empty string when the package lookup fails.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            Log.d("getVersion", "Version get error.");
        }
        return version;
    }

    private String getWhitelistFromJson(final JSONObject json) {
        String whitelist = null;
        try {
            whitelist = json.getString("whitelist");
        } catch (JSONException e) {
            // Don't do anything.
        }
        return whitelist;
    }

    /**
     * Steps back one history entry. If that entry's URL has a stored login response in cacheMap,
     * the stored HTML is loaded under that URL instead of calling goBack, and the back arrow
     * switches to its disabled image. Nothing happens at history index 0.
     */
    private void goBackWebPage() {
        WebBackForwardList bfList = webview.copyBackForwardList();
        int idx = bfList.getCurrentIndex();
        if (idx <= 0) {
            return;
        }
        WebHistoryItem bfItem = bfList.getItemAtIndex(idx - 1);
        String url = null;
        // Uses the entry's original URL when it has one, otherwise its final URL.
        if (bfItem.getOriginalUrl() != null) {
            url = bfItem.getOriginalUrl();
        }
        else {
            url = bfItem.getUrl();
        }
        if (cacheMap.containsKey(url)) {
            String html = cacheMap.get(url);
            webview.loadDataWithBaseURL(url , html, "text/html", "UTF-8", url);
            mIvGoBack.setVisibility(View.GONE);
            mIvGoBackEnable.setVisibility(View.VISIBLE);
        }
        else {
            webview.goBack();
        }
    }

    /**
     * When a second homepage is set, it goes through the login flow only if it is a login page and
     * is loaded directly otherwise. Without one, the main homepage always goes through
     * processLogin. Both login calls post any dialog to the UI thread.
     */
    private void goHomePage() {
        if (mApp.getHomepage2() != null && mApp.getHomepage2().length() != 0) {
            if (showLoginDialog(mApp.getHomepage2())) {
                processLogin(mApp.getHomepage2(), true);
            } else {
                loadUrl(mApp.getHomepage2());
            }
        } else {
            processLogin(mApp.getHomepage(), true);
        }
    }

    /**
     * On older API levels one Notification object is prepared here and updated in place later. On
     * newer levels it stays null until the first HTTPS page builds one.
     */
    private void initNotification() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (!WhiteListManager.isApiUpper11()) {
            mSslNotification = new Notification();
            mSslNotification.icon = R.drawable.ssl;
            mSslNotification.tickerText = getString(R.string.notification_title_https);
            mSslNotification.when = System.currentTimeMillis();
            mSslNotification.flags = Notification.FLAG_NO_CLEAR;
        }
    }

    /**
     * Applies the same settings to the main WebView and every popup. Passwords and form data are
     * not saved. JavaScript may open windows automatically, and multiple windows are on, so
     * window.open reaches onCreateWindow. DOM storage and geolocation are on, and plugins from API
     * 8. The static user agent is rebuilt from the WebView default each time.
     */
    private void initWebSettings(final WebSettings webSettings) {
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 8) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        String default_useragent = webSettings.getUserAgentString();
        useragent = default_useragent + " CBRand/" + getVersion();
        mApp.setUserAgent(useragent);

        DLog.log("User agent = " + useragent);
        webSettings.setUserAgentString(useragent);
    }

    /**
     * Picks AmacheWebViewClient when ProxyManager reports the proxy in use, and MyWebViewClient
     * otherwise. It then sets the chrome client, download handling, and the listeners that limit
     * copy, paste and long presses.
     */
    private void initWebView(final WebView webview) {
        if (ProxyManager.getInstance().useProxy()) {
            mWebViewClient = new AmacheWebViewClient();
            webview.setWebViewClient(mWebViewClient);
        } else {
            mWebViewClient = new MyWebViewClient();
            webview.setWebViewClient(mWebViewClient);
        }
        mWebChromeClient = new MyWebChromeClient();
        webview.setWebChromeClient(mWebChromeClient);
        webview.setVerticalScrollbarOverlay(true);

        webview.setDownloadListener(new DownloadManager(this));
        webview.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        webview.setOnLongClickListener(new DisableLongCliskListener());
    }

  /**
   * Wires up the toolbar. Bookmark, reload, forward and back all check the whitelist status first:
   * dialog 24 while it failed to load, dialog 25 while it is Ready or loading, and they act only
   * in any other status. The home button starts hidden until controlHomepageButton shows it. The
   * title bar is only inflated here; onResume attaches it.
   */
  private void initWidget() {
    // ブックマークを登録します。
    mIvBookmark = (ImageView) findViewById(R.id.iv_bookmark);
    mIvBookmark.setImageResource(R.drawable.icon_star);
    mIvBookmark.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(24);
            break;
          case Ready:
          case NowLoading:
            showDialog(25);
            break;
          default:
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean limitbook = pref.getBoolean(getString(R.string.pref_key_limit_bookmarkadd), OriginalApplication.DEFAULT_LIMIT_BOOKADD);
            Intent intent = new Intent(BizReisen.this, MyBookmark.class);
            intent.putExtra("CURRENT_TITLE", webview.getTitle());
            intent.putExtra("CURRENT_URL", webview.getUrl());
            intent.putExtra("LIMIT_BOOKSET", limitbook);
            // The selected bookmark returns as request 9 in onActivityResult.
            startActivityForResult(intent, 9);
            break;
        }
      }
    });

    // ページをリロードします。
    mIvReload = (ImageView) findViewById(R.id.iv_reload);
    mIvReload.setImageResource(R.drawable.icon_circle_arrow_right);
    mIvReload.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(24);
            break;
          case Ready:
          case NowLoading:
            showDialog(25);
            break;
          default:
            // Hides a pending stop message before reloading, but only once the overlay view has
            // been attached.
            if (mReady) {
              removeWindow();
            }
            // When the bundled error page is showing, the reload button goes back to the previous
            // page instead of reloading the error page.
            if ("file:///android_asset/error.html".equals(webview.getUrl())) {
              goBackWebPage();
            } else {
              reloadWebPage();
            }
            break;
        }
      }
    });
    // デバッグ指定ありの場合は、クラッシュさせることが可能です。
    if (mApp.isDebuggable()) {
      // Only debuggable builds register this long press, which calls mApp.clash.
      mIvReload.setOnLongClickListener(new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          mApp.clash();
          return true;
        }
      });
    }

    // ページを読み込み中止します。
    mIvStop = (ImageView) findViewById(R.id.iv_stop);
    mIvStop.setImageResource(R.drawable.icon_cancel);
    mIvStop.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Shows the stop message in the overlay and restarts the 3000 ms hide timer before
        // stopping the load.
        mShowing = true;
        mDialogText.setVisibility(View.VISIBLE);
        mDialogText.setText(R.string.menu_button_stop_message);
        mHandler.removeCallbacks(mRemoveWindow);
        mHandler.postDelayed(mRemoveWindow, mDelayTime);
        webview.stopLoading();
      }
    });

    // 1つ先のページを表示します。
    mIvGoForward = (ImageView) findViewById(R.id.iv_go_forward);
    mIvGoForward.setImageResource(R.drawable.icon_arrow_right);
    mIvGoForward.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(24);
            break;
          case Ready:
          case NowLoading:
            showDialog(25);
            break;
          default:
            if (webview.canGoForward()) {
              webview.goForward();
            }
            break;
        }
      }
    });

    // 次ページが存在しない場合のソースw
    mIvGoForwardEnable = (ImageView) findViewById(R.id.iv_go_forward_enable);
    mIvGoForwardEnable.setImageResource(R.drawable.icon_arrow_right_enable);

    // 1つ前のページを表示します。
    mIvGoBack = (ImageView) findViewById(R.id.iv_go_back);
    mIvGoBack.setImageResource(R.drawable.icon_arrow_left);
    mIvGoBack.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        WhiteListManager whiteListManager = WhiteListManager.getInstance();
        switch (whiteListManager.getStatus()) {
          case NoConnection:
          case NotFound:
            showDialog(24);
            break;
          case Ready:
          case NowLoading:
            showDialog(25);
            break;
          default:
            if (webview.canGoBack()) {
              goBackWebPage();
            }
            break;
        }
      }
    });

    // 前ページが存在しない場合のソースw
    mIvGoBackEnable = (ImageView) findViewById(R.id.iv_go_back_enable);
    mIvGoBackEnable.setImageResource(R.drawable.icon_arrow_left_enable);

    // その他のメニューを表示します。
    mIvMore = (ImageView) findViewById(R.id.iv_more);
    mIvMore.setImageResource(R.drawable.icon_settings);
    mIvMore.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        showOtherMenu();
      }
    });

    // WindowManagerで追加したビューを閉じます。
    mIvClose = (ImageView) findViewById(R.id.iv_close);
    mIvClose.setImageResource(R.drawable.icon_close);
    mIvClose.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        BizReisen.this.closePopupWindow();
      }
    });
    mIvClose.setVisibility(View.GONE);

    // ホームページを表示します。(戻るとメニューリストに)
    ImageView ivGoHome = (ImageView) findViewById(R.id.iv_go_home);
    if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
      // メニューリストの場合はメインに戻るボタンの背景を変える
      ivGoHome.setImageResource(R.drawable.icon_menulist);
    } else {
      // メインに戻るボタンの背景
      ivGoHome.setImageResource(R.drawable.icon_home);
    }
    ivGoHome.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
          // メニューリストの場合
          controlMenulist();
        } else {
          // メニューリストでない場合
          if (0 == windowStateList.size()) {
            // 親削除した時も他にWindowが残っていない場合
            goHomePage();
          } else {
            // WindowManagerで追加したビューをすべて閉じて、HOMEを表示します。
            closeAllPopupWindow();
          }
        }
      }
    });
    ivGoHome.setVisibility(View.GONE);

    // タイトルバーを作成します。
    final LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent because onResume adds it to the window manager as an overlay and
    // onPause removes it.
    mLinearTitle = (LinearLayout) inflater.inflate(R.layout.title_bar, null);
    mPbWebView = (ProgressBar) mLinearTitle.findViewById(R.id.pb_webview);
    mPbWebView.setMax(100);
  }

	/**
	 * Only an empty homepage counts as first start.
	 */
	private boolean isFirstStartup() {
		String homepage = mApp.getHomepage();
		return "".equals(homepage);
	}


	/**
	 * Reads the start time before checkLogOutput can reset it, and turns DLog on with that time
	 * only while the 24 hour window is still open.
	 */
	private void loadLogSetting() {
		long startTime = getLogStartTime(this);
		if (checkLogOutput(this)) {
			synchronized (DLog.enable) {
				DLog.enable = Boolean.TRUE;
				DLog.setStartTime(startTime);
			}
		}
	}

	private void loadUrl(String url) {
		webview.loadUrl(url);
	}

	/**
	 * True when at least one crash report row has send equal to 0.
	 */
	private boolean nonSendReportExists() {
		ClashLogDataBaseHelper helper = new ClashLogDataBaseHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor mCursor = db.query("tbl_clash_report",
				new String[] { "id" }, // Which columns to return
				"send = 0 ", // Where clause
				null, // Where clause args
				null, // group by
				null, // having
				null, // order by
				null); // limit

		boolean ret = false;
		if (mCursor.moveToFirst() == true) {
			ret = true;
		}

		if (mCursor != null) {
			mCursor.close();
		}

		db.close();
		return ret;
	}

	/**
	 * Posts or cancels the HTTPS notice under id 1 according to isSSL and sslURL. FLAG_NO_CLEAR
	 * stops a clear-all from removing it. On older APIs it updates the object from
	 * initNotification instead of building a new one.
	 */
	private void notifySSL() {
		if (isSSL) {
			if (WhiteListManager.isApiUpper11() ) {
				mSslNotification = new Notification.Builder(this)
					.setSmallIcon(R.drawable.ssl)
					.setTicker(getString(R.string.notification_title_https))
					.setContentTitle(getString(R.string.notification_title_https))
					.setContentText(sslURL)
					.setWhen(System.currentTimeMillis())
					.getNotification();
				mSslNotification.flags = Notification.FLAG_NO_CLEAR;
			} else {
				mSslNotification.when = System.currentTimeMillis();
		
				PendingIntent contentIntent = PendingIntent.getActivity(
						getApplication(), 0, null, 0);
		
				mSslNotification.setLatestEventInfo(getApplication(),
						getString(R.string.notification_title_https), sslURL,
						contentIntent);
			}
			mNotificationManager.notify(1, mSslNotification);
		} else {
			mNotificationManager.cancel(1);
		}
	}

	/**
	 * Runs after the start check. If the malware server could not be reached, a notice that cannot
	 * be cancelled comes first; it swallows the menu and search keys and continues only from OK.
	 * In either case a null url starts preLogin on the homepage. Any other url goes to
	 * processLogin on the UI thread with the login dialog skipped.
	 */
	private void preLoginAndErrorCheck(final String url) {
		DLog.log("preLoginAndErrorCheck url = " + url);
		if (WhiteListManager.getInstance().isMalwareServerError()) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (url == null) {
						//再度preLogin実行
						preLogin(mApp.getHomepage());
					} else {
						processLogin(url, true,true);
					}
				}
			};
			StringBuffer message = new StringBuffer();
			message.append(getString(R.string.malware_server_connect_error));

			AlertDialog dialog = new AlertDialog.Builder(BizReisen.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.confirm).setMessage(message.toString())
					.setPositiveButton(R.string.dialog_ok, listener)
					.setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {

							switch (keyCode) {
							case KeyEvent.KEYCODE_MENU:
							case KeyEvent.KEYCODE_SEARCH:
								return true;
							default:
								return false;
							}
						}
					}).create();
			dialog.show();
		} else {
			Log.d("BizReisen", "preLoginAndErrorCheck URL = " +url);
			if (url == null) {
				preLogin(mApp.getHomepage());
			} else {
				processLogin(url, true,true);
			}
		}
	}

	/**
	 * Debug helper that logs every file under dir recursively, with folder names in brackets.
	 */
	private void printDir(File dir) {
		Log.d("BizReisen CACHE","[" + dir.getName() + "]");
		for (File f : dir.listFiles()) {
			if (f.isFile()) {
				Log.d("BizReisen CACHE",f.getName());
			} else {
				printDir(f);
			}
		}
	}

	/**
	 * Opens settings in startup mode as request 15; onActivityResult continues the startup from
	 * its result.
	 */
	private void processFirstStartup() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// 起動フラグON
		intent.putExtra("mode", SettingsActivity.Mode.Startup.toString());
		intent.putExtra("first_startup", "true");
		startActivityForResult(intent, 15);
	}

	private void processLogin(String url) {
		processLogin(url, false);
	}

	private void processLogin(String url, boolean runOnUiThread) {
		processLogin(url, runOnUiThread, false);
	}

	/**
	 * A URL outside the whitelist shows dialog 20. When the whitelist wants a login dialog and the
	 * caller did not ask to skip it, a saved flick password opens FlickLoginActivity, once until
	 * request 21 returns. Without one, the username and password dialog opens. In every other case
	 * the URL loads directly, and the one-time crash-report prompt may appear.
	 */
	private void processLogin(String url, boolean runOnUiThread,
			boolean skipC1loginDialog) {

		if (!WhiteListManager.getInstance().checkUrlWhiteList(url)) {
			showDialog(20);
		} else if (WhiteListManager.getInstance().showLoginDialog() && !skipC1loginDialog) {
			FlickKeyManager flickKeyManager = FlickKeyManager.getInstance();
			// The mapping is reloaded from preferences so isPasswordSet reflects a reset made from
			// the menu.
			flickKeyManager.loadKeyMapping(this);
			if (WhiteListManager.getInstance().isFlickInput()
					&& flickKeyManager.isPasswordSet()) {
				if (!flickLoginCall) {
					Intent intent = new Intent(BizReisen.this,
							FlickLoginActivity.class);
					intent.putExtra("LOGIN_URL", url);
					intent.putExtra("USERNAME", mApp.getC1Username());
					startActivityForResult(intent, 21);
					flickLoginCall = true;
				}
			} else {
				if (runOnUiThread) {
					showC1LoginDialogOnUIThread(url);
				} else {
					showC1LoginDialog(url);
				}
			}
		} else {
			loadUrl(url);
			if (nonSendReportExists() && showClashReport == false) {
				showClashReport = true;
				ClashReporter.bugreport(BizReisen.this);
			}
		}
	}

	/**
	 * When a device check fails, startup stops at that check's dialog; only a clean result goes on
	 * to processStartupSecond.
	 */
	private void processStartup() {
		boolean isStarted = startupCheck();
		if (!isStarted) {
			processStartupSecond();
		}
	}

	/**
	 * With no homepage configured, settings open first as request 15 and firstStartup is raised.
	 * Otherwise StartCheckActivity runs as request 17, and its result leads to login.
	 */
	private void processStartupSecond() {
		if (isFirstStartup()) {
			DLog.log("初回起動時");
			processFirstStartup();
			firstStartup = true;
		} else {
			// マルウェアチェック処理の呼び出し
			startActivityForResult(new Intent(this, StartCheckActivity.class),
					17);
		}
	}

	/**
	 * A page whose URL ends in Login.do is reloaded by posting the saved username and the
	 * in-memory password again through authAndLoad. Any other page uses WebView.reload. Nothing
	 * happens when the WebView has no URL.
	 */
	private void reloadWebPage() {
		String url = null;
		if (webview.getOriginalUrl() != null) {
			url = webview.getOriginalUrl();
		} else {
			url = webview.getUrl();
		}

		if (url == null || "".equals(url)) {
			return;
		}

		if (url.endsWith(LOGIN_URL)) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String username = sp.getString(getString(R.string.pref_key_username), "");
			String password = BizReisen.password;

			authAndLoad(url, username, password);
		} else {
			webview.reload();
		}
	}

	/**
	 * The flag check lets this run any number of times, both from the delayed runnable and from
	 * the reload button.
	 */
	private void removeWindow() {

		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Blanks the five proxy preferences. With an empty address and port, onCreate fetches them
	 * again on the next start if the homepage is a proxy code.
	 */
	private void resetProxySetting() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(getString(R.string.pref_key_proxy_url), "");
		spe.putString(getString(R.string.pref_key_proxy_port), "");
		spe.putString(getString(R.string.pref_key_amache_pass), "");
		spe.putString(getString(R.string.pref_key_proxy_whitelist), "");
		spe.putString(getString(R.string.pref_key_proxy_license), "");
		spe.commit();
	}

	/**
	 * Only the username is written to preferences; the password goes to the static field and ends
	 * with the process.
	 */
	private void saveC1UserInfo(String username, String password) {
		HashMap<String, String> preferences = new HashMap<String, String>();
		preferences.put(getString(R.string.pref_key_username), username);
		BizReisen.password = password;
		PreferenceUtil.savePreference(this, preferences);
	}

	/**
	 * onResume reads this flag once and then runs preLogin on the root activity.
	 */
	public static void setLoginAfterSleep() {
		loginAfterSleep = true;
	}

	/**
	 * The whitelist is checked again when the homepage or the whitelist changed in settings, or
	 * when its status is Ready.
	 */
	private boolean shouldLoadWhitelist() {
		return mApp.isHomepageChanged() || mApp.isWhitelistChanged()
				|| WhiteListManager.Status.Ready == WhiteListManager.getInstance().getStatus();
	}

	/**
	 * A login is needed when no real page is showing (null, empty or about:blank) or the homepage
	 * changed.
	 */
	private boolean shouldLogin() {
		String url = webview.getUrl();
		return url == null || "".equals(url) || "about:blank".equals(url)
				|| mApp.isHomepageChanged();
	}

	/**
	 * Builds the username and password dialog for url. Outside proxy mode the WebView is blanked
	 * first. An activation user id, when present, fills the username and locks the field;
	 * otherwise the saved username is filled in. The login button saves the credentials and calls
	 * authAndLoad. Focus goes to the password field when a username is already saved.
	 */
	private void showC1LoginDialog(final String url) {
		if (!StringUtil.isProxyCode(mApp.getHomepageOrg())) {
			webview.loadUrl("about:blank");
		}
		if (mC1LoginDialog != null) {
			mC1LoginDialog.dismiss();
		}
		LayoutInflater factory = LayoutInflater.from(BizReisen.this);
		View layout = factory.inflate(R.layout.c1_login_dialog, null);
		final EditText et_user = (EditText) layout
				.findViewById(R.id.c1_username);
		final EditText et_pass = (EditText) layout
				.findViewById(R.id.c1_password);

		et_user.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_user.setOnLongClickListener(new DisableLongCliskListener());
		et_pass.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_pass.setOnLongClickListener(new DisableLongCliskListener());
		String userId = ActivationManager.getInstance().getUserId();
		if (userId == null || userId.length() == 0) {
			et_user.setText(mApp.getC1Username());
		} else {
			// IDを固定+書き換え不可
			et_user.setText(userId);
			et_user.setEnabled(false);
			et_user.setFocusable(false);
			et_user.setFocusableInTouchMode(false);
		}

		// Debuggable builds fill in the stored password.
		if (mApp.isDebuggable()) {
			et_pass.setText(mApp.getC1Password());
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.login_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.login,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String username = et_user.getText().toString();
						String password = et_pass.getText().toString();
						saveC1UserInfo(username, password);
						authAndLoad(url, username, password);
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		mC1LoginDialog = builder.create();
		if (mApp.getC1Username() != null && mApp.getC1Username().length() > 0) {
			et_pass.requestFocus();
		} else {
			et_user.requestFocus();
		}
		mC1LoginDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mC1LoginDialog.show();
	}

	/**
	 * Posts through mHandler so WebView callbacks and worker threads can open the dialog.
	 */
	private void showC1LoginDialogOnUIThread(final String url) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showC1LoginDialog(url);
			}
		});
	}

	/**
	 * message is inserted into the connection_error string; authAndLoad passes the login address.
	 */
	private void showConnectionError(String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_connection_error)
				.setMessage(getString(R.string.connection_error, message))
				.setPositiveButton(R.string.dialog_ok, null).create().show();
	}

	/**
	 * Asks for HTTP auth credentials for host and realm, prefilling any given values;
	 * onConfigurationChanged passes them when it rebuilds the dialog. OK stores them in the
	 * WebView's auth store and proceeds. Cancel, back or an outside tap cancels the request. Every
	 * exit clears the handler and dialog fields. Host and realm are overwritten only by non-null
	 * values, and focusId 0 means the username field.
	 */
	private void showHttpAuthenication(final HttpAuthHandler handler, String thisHost,
			String thisRealm, String username, String password, int focusId) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.http_auth_dialog, null);
		EditText et_user = (EditText)v.findViewById(R.id.http_auth_username_edit);
		EditText et_pass = (EditText)v.findViewById(R.id.http_auth_password_edit);
		et_user.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_pass.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		et_user.setOnLongClickListener(new DisableLongCliskListener());
		et_pass.setOnLongClickListener(new DisableLongCliskListener());
		if (username != null) {
			EditText et = (EditText) v
					.findViewById(R.id.http_auth_username_edit);
			et.setText(username);
		}

		if (password != null) {
			EditText et = (EditText) v
					.findViewById(R.id.http_auth_password_edit);
			et.setText(password);
		}

		mHttpAuthHandler = handler;
		if (thisHost != null) {
			mHost = thisHost;
		}

		if (thisRealm != null) {
			mRealm = thisRealm;
		}

		TextView textview = (TextView) v.findViewById(R.id.host_view);
		textview.setText(thisHost);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(mRealm);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.setView(v);
		dialog.setPositiveButton(R.string.auth_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText et1 = (EditText) v
								.findViewById(R.id.http_auth_username_edit);
						EditText et2 = (EditText) v
								.findViewById(R.id.http_auth_password_edit);
						final String username = et1.getText().toString();
						final String password = et2.getText().toString();
						webview.setHttpAuthUsernamePassword(mHost, mRealm,
								username, password);
						handler.proceed(username, password);
						mHttpAuthHandler = null;
						mHttpAuthenicationDialog = null;
					}
				});
		dialog.setNegativeButton(R.string.auth_dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.cancel();
						mHttpAuthHandler = null;
						mHttpAuthenicationDialog = null;
					}
				});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handler.cancel();
				mHttpAuthHandler = null;
				mHttpAuthenicationDialog = null;
			}
		});
		AlertDialog dlg = dialog.create();
		if (focusId != 0) {
			v.findViewById(focusId).requestFocus();
		} else {
			v.findViewById(R.id.http_auth_username_edit).requestFocus();
		}
		dlg.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dlg.show();
		mHttpAuthenicationDialog = dlg;
	}

	private void showHttpError(int code) {
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.dialog_title_connection_error)
		.setMessage(getString(R.string.http_error, code))
		.setPositiveButton(R.string.dialog_ok, null).create().show();
	}

	/**
	 * Decides whether url is a login page from its ending, after dropping one trailing slash. The
	 * endings are StartPage.do, /c1scripts, /c1scriptssp, /c1notsp and /c1checkid. Example:
	 * a/c1scripts/ matches, but a/c1scripts?x=1 does not. Every navigation path uses this to send
	 * URLs to processLogin.
	 */
	private boolean showLoginDialog(String url) {
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		// URL endings that require the C1 login
		String[] urls = {
				"StartPage.do",
				"/c1scripts",
				"/c1scriptssp",
				"/c1notsp",
				"/c1checkid"
		};

		for (String target : urls) {
			if (url.endsWith(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * URL-entry dialog, filled with the current URL unless that is about:blank. A non-empty entry
	 * must pass the whitelist. Text not starting with http then gets the bookmark prefix string.
	 * Login pages go through processLogin, and other URLs load directly.
	 */
	private void showMove(String def_url) {
		LayoutInflater factory = LayoutInflater.from(this);
		View view = factory.inflate(R.layout.dialog_url, null);
		tv_url = (TextView) view.findViewById(R.id.url_edit);

		tv_url.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		tv_url.setOnLongClickListener(new DisableLongCliskListener());

		if (!"about:blank".equals(def_url)) {
			tv_url.setText(def_url);
		}

		view.computeScroll();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_move))
				.setView(view)
				.setPositiveButton(R.string.dialog_move,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								String url = tv_url.getText().toString();
								if (!"".equals(url)) {

									// The whitelist check runs on the text as typed, before the
									// prefix is added.
									if (!WhiteListManager.getInstance().checkUrlWhiteList(
											url)) {
										// ALERT1:URL移動メニューで、リストに含まれないURLを入力した場合
										showDialog(20);
										mMoveDialog = null;
										return;
									}

									if (!url.startsWith("http")) {
										url = getString(R.string.bookmark_prefix)
												+ url;
									}
									if (showLoginDialog(url)) {
										processLogin(url);
									} else {
										webview.loadUrl(url);
									}
								}
								mMoveDialog = null;
							}
						})
				.setNegativeButton(R.string.dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mMoveDialog = null;
							}
						});
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		tv_url.requestFocus();
		mMoveDialog = dialog;
	}

    /**
     * Builds the overflow menu and keeps each entry's position in a final local so the click
     * handler can compare which against it; -1 marks an absent entry. While the whitelist is not
     * Complete, only the last two positions are used. Example, with flick input, Complete, no
     * restriction and the home icon allowed: input URL 0, home 1, crash history 2, password reset
     * 3, then 4 and 5.
     */
    private void showOtherMenu() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final boolean restrictionEnabled = prefs.getBoolean(getString(R.string.pref_key_restriction), OriginalApplication.DEFAULT_RESTRICTION);
        final boolean limitUrlEnabled = prefs.getBoolean(getString(R.string.pref_key_limit_url), OriginalApplication.DEFAULT_LIMIT_URL);

        List<String> itemList = new ArrayList<String>();
        final int mWhichInputURL;
        final int mWhichHomepage;
        final int mWhichPreference;
        final int mWhichClashLog;
        final int mWhichFinish;
        final int mWhichResetPassword;

        // Menu positions are handed out in display order; -1 marks an item that is not shown.
        int counter = 0;

        WhiteListManager wm = WhiteListManager.getInstance();
        if (WhiteListManager.getInstance().isFlickInput()) {

            if (WhiteListManager.Status.Complete != wm.getStatus()) {
                mWhichInputURL = -1;
                mWhichHomepage = -1;
                mWhichClashLog = -1;
                mWhichPreference = counter++;
                mWhichFinish = counter++;
                mWhichResetPassword = -1;
            } else {
                if (restrictionEnabled && !limitUrlEnabled) {

                    mWhichInputURL = -1;

                    if (WhiteListManager.getInstance().showHomepageIcon()) {
                        mWhichHomepage = counter++;
                        itemList.add(this.getString(R.string.menu_homepage_title));

                        mWhichClashLog = counter++;
                        mWhichResetPassword = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                        itemList.add(getString(R.string.menu_password_reset));
                    } else {

                        mWhichHomepage = -1;
                        mWhichClashLog = counter++;
                        mWhichResetPassword = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                        itemList.add(getString(R.string.menu_password_reset));
                    }
                } else {

                    if (WhiteListManager.getInstance().showHomepageIcon()) {

                        mWhichInputURL = counter++;
                        itemList.add(this.getString(R.string.menu_input_url_title));

                        mWhichHomepage = counter++;
                        itemList.add(this.getString(R.string.menu_homepage_title));

                        mWhichClashLog = counter++;
                        mWhichResetPassword = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                        itemList.add(getString(R.string.menu_password_reset));
                    } else {

                        mWhichInputURL = counter++;
                        itemList.add(this.getString(R.string.menu_input_url_title));
                        mWhichHomepage = -1;
                        mWhichClashLog = counter++;
                        mWhichResetPassword = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                        itemList.add(getString(R.string.menu_password_reset));
                    }
                }
            }
        } else {

            mWhichResetPassword = -1;
            if (WhiteListManager.Status.Complete != wm.getStatus()) {
                mWhichInputURL = -1;
                mWhichHomepage = -1;
                mWhichClashLog = -1;
                mWhichPreference = counter++;
                mWhichFinish = counter++;
            }
            else {
                if (restrictionEnabled && !limitUrlEnabled) {

                    mWhichInputURL = -1;

                    if (WhiteListManager.getInstance().showHomepageIcon()) {

                        mWhichHomepage = counter++;
                        itemList.add(this.getString(R.string.menu_homepage_title));

                        mWhichClashLog = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                    } else {

                        mWhichHomepage = -1;
                        mWhichClashLog = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                    }
                } else {

                    if (WhiteListManager.getInstance().showHomepageIcon()) {

                        mWhichInputURL = counter++;
                        itemList.add(this.getString(R.string.menu_input_url_title));

                        mWhichHomepage = counter++;
                        itemList.add(this.getString(R.string.menu_homepage_title));

                        mWhichClashLog = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                    } else {

                        mWhichInputURL = counter++;
                        itemList.add(this.getString(R.string.menu_input_url_title));
                        mWhichHomepage = -1;
                        mWhichClashLog = counter++;
                        mWhichPreference = counter++;
                        mWhichFinish = counter++;

                        itemList.add(getString(R.string.clash_history));
                    }
                }
            }
        }
        // These two labels are appended in every branch, so they sit at the two positions counted
        // last, mWhichPreference and mWhichFinish.
        itemList.add(this.getString(R.string.menu_progress_title));
        itemList.add(this.getString(R.string.menu_stop_title));


        new AlertDialog.Builder(this).setTitle(R.string.menu_more_titile)
        .setItems(itemList.toArray(new String[] {}), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (which == mWhichInputURL) {
                    showMove(webview.getUrl());
                } else if (which == mWhichHomepage) {
                    goHomePage();
                } else if (which == mWhichPreference) {
                    boolean restrictionEnabled = prefs.getBoolean(getString(R.string.pref_key_restriction), OriginalApplication.DEFAULT_RESTRICTION);

                    Intent intent = new Intent(BizReisen.this, Passcode.class);
                    // Settings open directly when restriction is off or the homepage is a proxy
                    // code. Otherwise the passcode is confirmed first as request 10, and its
                    // result opens settings.
                    if (!restrictionEnabled || StringUtil.isProxyCode(mApp.getHomepageOrg())) {
                        Intent prefIntent = new Intent(BizReisen.this, SettingsActivity.class);
                        prefIntent.putExtra("NOW_URL", webview.getUrl());
                        startActivityForResult(prefIntent, 15);
                    } else {
                        intent.putExtra("mode", Passcode.Mode.Confirm.toString());
                        startActivityForResult(intent, 10);
                    }
                } else if (which == mWhichClashLog) {
                    Intent intent = new Intent(BizReisen.this, ClashLog.class);
                    startActivityForResult(intent, 16);
                } else if (which == mWhichFinish) {
                    // Clears the clipboard, finishes the activity, then asks the application to
                    // kill the process.
                    mApp.clearClipboard();
                    finish();


                    mApp.kill();
                } else if (which == mWhichResetPassword) {
                    // Clears the saved flick mapping and reloads it, so FlickKeyManager sees no
                    // password, then opens FlickLoginActivity to set a new one.
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString(getString(R.string.pref_key_flick_password_mapping), null);
                    e.commit();
                    FlickKeyManager.getInstance().loadKeyMapping(BizReisen.this);
                    Intent intent = new Intent(BizReisen.this, FlickLoginActivity.class);
                    startActivity(intent);
                }
            }
        }).create().show();
    }


    /**
     * Records that the page now loading is HTTPS; notifySSL and WindowInfo read this state later.
     */
    private void sslStart(String url) {
        isSSL = true;
        sslURL = url;
    }

    private void sslEnd() {
        isSSL = false;
        sslURL = null;
    }


    /**
     * Replaces any existing spinner, so only one is ever on screen.
     */
    private void startC1LoginProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.processing_login));
        mProgressDialog.show();
    }

    /**
     * Checks, in order, a USB connection, USB debugging and a missing network. The first that
     * applies shows its dialog, logs an error and returns true, which stops startup. If all pass,
     * it returns false.
     */
    private boolean startupCheck() {
        boolean ret = false;
        if (DeviceManager.isUsbConnected(this)) {
            DialogUtil.create(this, 22, null, null).show();
            ret = true;
            DLog.error("USB\u30b1\u30fc\u30d6\u30eb\u304c\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u3059\u3002");
        } else if (DeviceManager.isUsbDebugMode(this)) {
            DialogUtil.create(this, 23, null, null).show();
            ret = true;
            DLog.error("USB\u30c7\u30d0\u30c3\u30b0\u30e2\u30fc\u30c9\u304c\u6709\u52b9\u306b\u306a\u3063\u3066\u3044\u307e\u3059\u3002");
        } else if (!DeviceManager.checkNetworkConnection(this)) {
            DialogUtil.create(this, 9, null, null).show();
            ret = true;
            DLog.error("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u307e\u305b\u3093\u3002");
        }
        return ret;
    }

    /**
     * Posted because authAndLoad calls it from its worker thread.
     */
    private void stopC1LoginProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    private Uri uploadUri(String url) {
        String modelName = Build.MANUFACTURER + "|" + Build.MODEL;
        List<String> useFileSchemeModelNameList =
                WhiteListManager.getInstance().getUseFileSchemeModelNameList();

        String uri;
        Uri ret;
        if (useFileSchemeModelNameList != null && useFileSchemeModelNameList.contains(modelName)) {
            uri = Uri.fromFile(new File(url)).toString();
            ret = Uri.parse("file://" + url);
            Log.d("BizReisen", "upload path = " + uri);
        } else {
            uri = ContentResolver.SCHEME_CONTENT + "://" + DLFileProvider.class.getName() + "/" + StringUtil.getFilename(url);
            ret = Uri.parse(uri);
            Log.d("BizReisen", "upload path = " + uri);
        }
        return ret;
    }

    /**
     * Full reset, including the activation status store.
     */
    public void allReset() {
        allReset(true);
    }

    /**
     * Wipes local state: default preferences, the address and malware check dates, and the
     * activation status when asked. It also removes crash reports, the clipboard, the HTTPS
     * notice, WebView cache, cookies, history and saved auth, private files, the cache directory,
     * internal logs and bookmarks.
     */
    public void allReset(boolean initActivatedState) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();

        this.getApplicationContext().getSharedPreferences("LAST_ADDRESS_CHECK_COMPLETE_DATE", MODE_PRIVATE).edit().clear().commit();
        this.getApplicationContext().getSharedPreferences("LAST_MALWARE_CHECK_COMPLETE_DATE", MODE_PRIVATE).edit().clear().commit();
        this.getApplicationContext().getSharedPreferences("LAST_MALWARE_REPORT_DATE", MODE_PRIVATE).edit().clear().commit();

        if (initActivatedState) {
            this.getApplicationContext().getSharedPreferences("ALL_USER_ACTIVATION_STATUS", MODE_PRIVATE).edit().clear().commit();
        }

        ClashReporter.deleteAll();

        mApp.clearClipboard();

        clearNotification();

        this.ClearCache(true, true);

        FileUtil.deleteCacheDir(getCacheDir());

        FileUtil.deleteLogFileOnInternal();

        deleteAllBookmark();
    }

    /**
     * Lets code off the UI thread start a reset; the proxy auth failure path calls it on the root
     * activity.
     */
    public void allResetOnHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                allReset();
            }
        });
    }

    /**
     * Clears the WebView cache and history, saved HTTP auth credentials and web storage, and
     * deletes private files. Form data and cookies are cleared only when asked. It then calls
     * restartPackage for the package named in entry_value_office_suite and for the same name with
     * _registered added.
     */
    public void ClearCache(boolean deleteFormData, boolean deleteCookie) {
        webview.clearCache(true);
        if (deleteFormData) {
            webview.clearFormData();
        }
        if (deleteCookie) {
            CookieManager.getInstance().removeAllCookie();
        }
        webview.clearHistory();

        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        WebStorage.getInstance().deleteAllData();
        deleteCache();

        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).restartPackage(getString(R.string.entry_value_office_suite));
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).restartPackage(getString(R.string.entry_value_office_suite) + "_registered");
    }

    /**
     * Cancels id 1, the only notification id this class posts.
     */
    public void clearNotification() {
        mNotificationManager.cancel(1);
    }

    /**
     * Deletes every private file, then the plain files inside the docan folder; its subfolders
     * stay because deleteFolder does not recurse.
     */
    public void deleteCache() {
        for (String s : fileList()) {
            deleteFile(s);
        }
        deleteFolder(new File(getApplicationContext().getFilesDir().getPath() + "/"
                + "docan"));
    }

    /**
     * Does the same clearing as ClearCache(true, true) without the package restarts, then updates
     * the arrows for the emptied history.
     */
    public void deleteCacheOnSleep() {
        webview.clearCache(true);
        webview.clearFormData();
        CookieManager.getInstance().removeAllCookie();
        webview.clearHistory();

        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
        WebStorage.getInstance().deleteAllData();

        deleteCache();
        controlBackForwardVisibility();
    }

    /**
     * Starts CBRService and at once asks it to stop.
     */
    public void front() {
        Intent serviceStart = new Intent(this, CBRService.class);
        startService(serviceStart);
        stopService(serviceStart);
    }

    /**
     * Back goes one page back when history allows. With no history and no popup open, it shows the
     * exit dialog. With a popup open, it does nothing. In both cases the press returns before the
     * default handling; other keys and key releases reach super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webview.canGoBack()) {
                            goBackWebPage();
                            return true;
                        } else {
                            if( windowStateList.size() == 0 ){
                                showDialog(1) ;
                            }
                        }
                        return false;
                }
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }



    /**
     * Stops any load in progress before blanking; loadBlank below does not stop first.
     */
    public void loadAboutBlank() {
        webview.stopLoading();
        webview.loadUrl("about:blank");
    }

    public void loadBlank() {
        webview.loadUrl("about:blank");
    }

    public String getUrl() {
        return webview.getUrl();
    }

	/**
	 * Continues each flow that went through a child activity, keyed by request code. The pattern
	 * throughout is that a result either leads to login or shows the dialog for the current
	 * whitelist status.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("BizReisen", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		
		switch (requestCode) {
		case 9:
			switch (resultCode) {
			case RESULT_OK:
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String url = bundle.getString("SELECT_URL");
					// show an error dialog when the selected URL isn't in the whitelist
                    if(WhiteListManager.getInstance().checkUrlWhiteList(url)){
                        if (showLoginDialog(url)) {
                            processLogin(url, true);
                        } else {
                            webview.loadUrl(url);
                        }
                    }else{
                        showDialog(20);
                    }
				}
				break;
			default:
				break;
			}
			break;
			
		case 10:
			switch (resultCode) {
			case RESULT_OK:
				// go to settings
				String settingsMode = data.getStringExtra("mode");
				Intent settingsIntent = new Intent(BizReisen.this,
						SettingsActivity.class);
				settingsIntent.putExtra("mode", settingsMode);
				startActivityForResult(settingsIntent, 15);
				break;
			}
			break;
			
		case 15:
            // a new home URL was set, so clear the flick link
            if(mApp.isHomepageChanged() == true){
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor e = sp.edit();
                e.putString(getString(R.string.pref_key_flick_password_mapping), null);
                e.commit();
                
            }
			// Outside first setup, a homepage change needs a restart. The proxy preferences are
			// blanked so onCreate fetches them again, and dialog 41 offers the restart.
			if (mApp.isHomepageChanged() && firstStartup == false) {
				resetProxySetting();
				showDialog(41);
				break;
			}
			
            // A changed activation code keeps only the homepage and activation code and blanks the
            // page. It clears the proxy session's code and, when the proxy is in use,
            // authenticates again with the new code before preLogin.
            if(mApp.isActivationCodeChanged() && firstStartup == false){
                allResetWithoutActivationCode();
                webview.loadUrl("about:blank");
                
                ISessionHandler amacheSession = AmacheSessionHelper.getSession();
                if (amacheSession != null) {
                	amacheSession.setAmacheCode(null);
                
        		    ProxyManager proxyMng = ProxyManager.getInstance();
                	if (proxyMng.useProxy() == true) {
        				try {
        					KeyStore trustStoreNoAU = KeyStore.getInstance(KeyStore.getDefaultType());
        					trustStoreNoAU.load(null, null);    
        					String pwd = PreferenceUtil.getStringValue(this, R.string.pref_key_activation, "");

        		        // The two calls differ only in the second credential. The not-activated
        		        // path marks the status activated once executeAuth returns without
        		        // throwing.
        		        if(ActivationManager.getInstance().isActivated() == true){
        		            AmacheAuthHelper.build().withAmacheAddress(proxyMng.getProxyAddress(), proxyMng.getProxyPort())
        		                    .withHeader("X-UDID", DeviceManager.getDeviceId(this))
        		                    .withHeader("User-Agent", useragent)
        		                    .withAmacheDomain(proxyMng.getProxyCodeStr())
        		                    .withAmacheAuthCredential(pwd, "ACTIVATED_AUTH_CREDENTIAL_PLACEHOLDER")
        		                    .withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(trustStoreNoAU))
        		                    .executeAuth();
                        }else{
        		            AmacheAuthHelper.build().withAmacheAddress(proxyMng.getProxyAddress(), proxyMng.getProxyPort())
        		                    .withHeader("X-UDID", DeviceManager.getDeviceId(this))
        		                    .withHeader("User-Agent", useragent)
        		                    .withAmacheDomain(proxyMng.getProxyCodeStr())
        		                    .withAmacheAuthCredential(pwd, "ACTIVATION_AUTH_CREDENTIAL_PLACEHOLDER")
        		                    .withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(trustStoreNoAU))
        		                    .executeAuth();
        		            ActivationManager.getInstance().setStatus("activated");
                        }
                    }catch (Exception e) {
                        Log.d("error on initializing proxy.", e.getMessage());
                        // Only an exception whose message ends in 401 is treated as a rejected
                        // activation. The status becomes not_activated and the root activity shows
                        // the error, resets and blanks. The break then leaves the switch, so no
                        // login follows. Other failures are only logged.
                        if(e.getMessage() != null && e.getMessage().endsWith("401")){
                            ActivationManager.getInstance().setStatus("not_activated");
                            ActivityMapManager.getInstance().getRootActivity().showActivationErrorDialog();
                            ActivityMapManager.getInstance().getRootActivity().allResetOnHandler();
                            ActivityMapManager.getInstance().getRootActivity().loadAboutBlank();
                            break;
                        }
    				}
        		}
        		}

                preLogin(mApp.getHomepage());
                mApp.setHomepageChanged(false);
 		        mApp.setWhitelistChanged(false);
                mApp.setActivationCodeChanged(false);
                break;
            }
            
            
			// A changed proxy-code homepage fetches the proxy settings again; a non-proxy homepage
			// clears them from ProxyManager and preferences.
			if (mApp.isHomepageChanged() && StringUtil.isProxyCode(mApp.getHomepageOrg())) {
				getProxySetting();
			}else if (!StringUtil.isProxyCode(mApp.getHomepageOrg())) {
				ProxyManager.getInstance().reset();				
	            resetProxySetting();
			}
			
			ActivationManager.getInstance().load(this);
			
			// WebViewの通信部分に対してオリジナルWebViewClientをセット
        	if (ProxyManager.getInstance().useProxy() == true) {
        		mWebViewClient = new AmacheWebViewClient();
            	webview.setWebViewClient(mWebViewClient);
        	}
			
			// Check White list
			if(shouldLoadWhitelist()){
				mApp.setHomepageChanged(false);
				mApp.setWhitelistChanged(false);
				Intent intent = new Intent(BizReisen.this,
                        StartCheckActivity.class);
                startActivityForResult(intent,
                        17);
				break;
			}
			// Otherwise the homepage is logged in only when no page is showing or the homepage
			// changed.
			if (shouldLogin()) {
				processLogin(mApp.getHomepage(), true);
			}
			mApp.setHomepageChanged(false);
			mApp.setWhitelistChanged(false);
            mApp.setActivationCodeChanged(false);
			break;
		
		case 17:
		{
			String intentUrl = null;
			switch (resultCode) {
			case RESULT_OK:
				
				// Data on the launching intent becomes the first URL; when it starts with the
				// scheme prefix checked here, the prefix is cut off and the rest is used.
				if(getIntent() != null) {
					Uri intentUri = getIntent().getData();
					if(intentUri != null) {
						intentUrl = intentUri.toString();
						if(intentUrl.startsWith("sollevel:")) {
							Log.d("BizReisen", "Intent URL = " + intentUrl);
							intentUrl = intentUrl.substring("sollevel:".length());
						}
					}
				}
								
				controlHomepageButton();
				createMenuList();

				ProxyManager proxyMng = ProxyManager.getInstance();
				// With the proxy in use, it authenticates the same way as the activation-change
				// path, then routes the WebView through the proxy address and port. A routing
				// failure is only logged.
				if (proxyMng.useProxy() == true) {
					try {
						KeyStore trustStoreNoAU = KeyStore.getInstance(KeyStore.getDefaultType());
						trustStoreNoAU.load(null, null);
						String pwd = PreferenceUtil.getStringValue(this, R.string.pref_key_activation, "");

                        if(ActivationManager.getInstance().isActivated() == true){
                            AmacheAuthHelper.build().withAmacheAddress(proxyMng.getProxyAddress(), proxyMng.getProxyPort())
                                    .withHeader("X-UDID", DeviceManager.getDeviceId(this))
                                    .withHeader("User-Agent", useragent)
                                    .withAmacheDomain(proxyMng.getProxyCodeStr())
                                    .withAmacheAuthCredential(pwd, "ACTIVATED_AUTH_CREDENTIAL_PLACEHOLDER")
                                    .withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(trustStoreNoAU))
                                    .executeAuth();
                        } else{
                            AmacheAuthHelper.build().withAmacheAddress(proxyMng.getProxyAddress(), proxyMng.getProxyPort())
                                    .withHeader("X-UDID", DeviceManager.getDeviceId(this))
                                    .withHeader("User-Agent", useragent)
                                    .withAmacheDomain(proxyMng.getProxyCodeStr())
                                    .withAmacheAuthCredential(pwd, "ACTIVATION_AUTH_CREDENTIAL_PLACEHOLDER")
                                    .withCustomSSLSocketFactory(new NoSecuritySSLSocketFactory(trustStoreNoAU))
                                    .executeAuth();
                            ActivationManager.getInstance().setStatus("activated");
                        }
                    } catch (Exception e) {
						Log.d("error on initializing proxy.", e.getMessage());
						// On a 401 the break leaves the result-code switch, so
						// preLoginAndErrorCheck is not reached.
						if(e.getMessage() != null && e.getMessage().endsWith("401")){
						    ActivationManager.getInstance().setStatus("not_activated");
						    ActivityMapManager.getInstance().getRootActivity().showActivationErrorDialog();
						    ActivityMapManager.getInstance().getRootActivity().allResetOnHandler();
						    ActivityMapManager.getInstance().getRootActivity().loadAboutBlank();
	                        break;
						}
						
					}

					try {
						AmacheProxyHelper.setProxy(webview, proxyMng.getProxyAddress(), proxyMng.getProxyPort());
					} catch (HandleException e) {
						Log.d("error on routing to local proxy.", e.getMessage());
					}

				}
                firstStartup = false;               
				Log.d("BizReisen", "StartCheck URL = " + intentUrl);
				
		        preLoginAndErrorCheck(intentUrl);
				break;
			// Any other result maps the whitelist status to a dialog or the error page; statuses
			// not listed do nothing.
			default:
				if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.NoConnection) {
					webview.loadUrl("file:///android_asset/error.html");
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.APP_BLACKLIST) {
                    DialogUtil.sendShowDialogIntent(this, 21);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_SETTING_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, 26);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_BOOK_ERROR) {
                    // This status shows its dialog through ShowDialogActivity as request 20; when
                    // that returns, the status is forced to Complete and login continues.
                    Intent intent = new Intent(BizReisen.this, ShowDialogActivity.class);
                    intent.putExtra("dialogid", 27);
                    startActivityForResult(intent, 20);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_NAME_LENGTH_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, 29);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_BOOK_ERROR0) {
                    Intent intent0 = new Intent(BizReisen.this, ShowDialogActivity.class);
                    intent0.putExtra("dialogid", 28);
                    startActivityForResult(intent0, 20);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.NotFound) {
					webview.loadUrl("file:///android_asset/error.html");
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.VERSION_ERROR) {
					DialogUtil.sendShowDialogIntent(this, 30);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.BLACK_APPLICATION_RUNNING) {
					DialogUtil.sendShowDialogIntent(this, 33);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.MALWARE_EXIST) {
					DialogUtil.sendShowDialogIntent(this, 36);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.MALWARE_SERVER_CONNECT_ERROR) {
					DialogUtil.sendShowDialogIntent(this, 37);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.SESSION_KEEP_SETTING_ERROR) {
					DialogUtil.sendShowDialogIntent(this, 38);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.MALWARE_SEND_TIMEOUT) {
				    DialogUtil.sendShowDialogIntent(this, 45);
				}
				break;
			}
		}
            break;

        case 20:
            // Forces the whitelist to Complete, restores the home button and starts preLogin on
            // the homepage.
            WhiteListManager.getInstance().setStatus(WhiteListManager.Status.Complete);
            controlHomepageButton();
            preLoginAndErrorCheck(null);
            break;

		case 18:
			switch (resultCode) {
			// A successful result resumes startup at the homepage check; anything else shows
			// dialog 32.
			case RESULT_OK:
				processStartupSecond();
				break;
			default:
				DialogUtil.sendShowDialogIntent(this, 32);
				break;
			}
			break;
			
		case 16: {
		        // Coming back from the crash log opens the login dialog when no page is loaded.
		        if(shouldLogin()) {
		    	    showC1LoginDialogOnUIThread(mApp.getHomepage());
	      	}
	    }
		    break;
			
		case 21:
			// Always cleared so the next processLogin may open the flick screen again. Credentials
			// are saved when both are present, and the login runs only if the URL also came back.
			flickLoginCall = false;
			
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String userId = bundle.getString("USERNAME");
					String userPassword= bundle.getString("PASSWORD");
					
					if(userId != null && userPassword != null){
					    saveC1UserInfo(userId,userPassword);
					}
					
					String loginUrl = bundle.getString("LOGIN_URL");
					
					if (userId != null && userPassword != null && loginUrl != null) {
						authAndLoad(loginUrl, userId, userPassword);
					}
				}
			}
			break;
        case 22:
            // Each pending chooser callback is answered once, with null when the pick was
            // cancelled or had no path, and both are then cleared so a later chooser starts clean.
            if (mUploadMessage != null || mUploadMessage5 != null) {
                Uri result = null;

                Bundle bundle = null;
                if (data != null && resultCode == RESULT_OK)
                    bundle = data.getExtras();
				String filePath = getUri(bundle);
		        if (filePath != null) {
					Log.d("BizReisen", "Selected file = " + filePath);

                    result = uploadUri(filePath);
                }

                if (mUploadMessage != null)
                    mUploadMessage.onReceiveValue(result);

                if (mUploadMessage5 != null) {
                    if (result != null) {
                        Uri[] uri = {result};
                        mUploadMessage5.onReceiveValue(uri);
                    } else {
                        mUploadMessage5.onReceiveValue(null);
                    }
                }
            }
            mUploadMessage = null;
            mUploadMessage5 = null;
            break;
		default:
			break;
		}
		
	}
	
	/**
	 * Rebuilds open dialogs after a configuration change. The URL dialog reopens with the current
	 * page URL. The auth dialog reopens for the same handler, carrying over the typed username,
	 * password and the field that had focus.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("BizReisen", "onConfigurationChanged(S)");
		
		super.onConfigurationChanged(newConfig);
		
		if (mMoveDialog != null) {
			String url = webview.getUrl();
			mMoveDialog.dismiss();
			showMove(url);
		}
		
		if (mHttpAuthenicationDialog != null) {
			EditText userId = (EditText) mHttpAuthenicationDialog.findViewById(R.id.http_auth_username_edit);
			EditText userPassword = (EditText) mHttpAuthenicationDialog.findViewById(R.id.http_auth_password_edit);
			String id = userId.getText().toString();
			String password = userPassword.getText().toString();
			mHttpAuthenicationDialog.dismiss();

			// The focused field's id is read from the dismissed dialog and passed on, so the
			// rebuilt dialog focuses the same field.
			int focusId = mHttpAuthenicationDialog.getCurrentFocus().getId();
			
			showHttpAuthenication(mHttpAuthHandler, mHost, mRealm, id, password, focusId);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (WhiteListManager.isApiUpper14()) {
            // FLAG_SECURE marks the window as secure content, which keeps it out of screenshots.
            // It is set only when isApiUpper14 reports true.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

		// ログレベルファイルをロードする
        loadLogSetting();
        FileUtil.deleteLogFileOnInternal();
        DLog.log("onCreate start");
        
		if (mApp.isDebuggable()) {
			CACHE_SIZE = FileUtil.calcFileSize(getCacheDir());
			Log.d("BizReisen", "cacheSize=" + CACHE_SIZE);
			printDir(getCacheDir());
		}
		
		ClashReporter.setup(this);
		deleteOldClashReport();
		
		mApp.cleanInternalDir();
		
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Runs after onCreate returns; mReady records that the overlay was added, which onDestroy
		// and the reload button check.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = true;
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
               	mWindowManager.addView(mDialogText, lp);
			}
		});
		
		setContentView(R.layout.main);
		
		ActivationManager activation = ActivationManager.getInstance();
		activation.load(this);
		
		String url = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_url, "");
		String port = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_port, "");
		String pwd = PreferenceUtil.getStringValue(this, R.string.pref_key_amache_pass, "");
		String license = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_license, null);
		
		// With no stored address and port on a proxy-code homepage, the settings are fetched now.
		// Otherwise the stored values are passed to ProxyManager.
		if (StringUtil.isEmpty(url) && StringUtil.isEmpty(port) && StringUtil.isProxyCode(mApp.getHomepageOrg())) {
			webview = (WebView) findViewById(R.id.main_webview); // 取得失敗時に getProxySetting がエラーページを読む
			getProxySetting();
		}else {
			ProxyManager proxyMng = ProxyManager.getInstance();
			proxyMng.setProxyAddress(url);
			if (mApp.getHomepageOrg() != null && mApp.getHomepageOrg().length() > 0 && port != null && port.length() > 0) {
				try {
					proxyMng.setProxyPort(Integer.parseInt(port));
				} catch (Exception e) {
					// the web view is not looked up yet at this point
					webview = (WebView) findViewById(R.id.main_webview);
					webview.loadUrl("file:///android_asset/error.html");
					// onResume / onDestroy が使うもの
					initWidget();
					initNotification();
					// Returning here skips the WebView setup and the startup checks, leaving the
					// error page as the only content.
					return;
				}
			}
			proxyMng.setAmachPass(pwd);
			proxyMng.setProxyCode(mApp.getHomepageOrg());
			proxyMng.setLicense(license);
		}
		
		webview = (WebView) findViewById(R.id.main_webview);
		
		webview.setOnLongClickListener(new DisableLongCliskListener()); 
		
		// ProxyManager must be filled before this, because the client is chosen from useProxy.
		initWebView(webview);
		
		//キャッシュ・履歴・Cookieの初期化
		ClearCache(true, true);
				
		WebSettings settings = webview.getSettings();
		initWebSettings(settings);
		
		initWidget();
		initNotification();
		
		// Registered before processStartup, so every page loaded by the startup flow can reach the
		// interface.
		referJsInterface = new ReferJavascriptInterface(this, webview);
		// exposed to page scripts as "android"
		webview.addJavascriptInterface(referJsInterface, "android");
		
		mApp.startBackgroundTask();
		
		findViewById(R.id.menulist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.menulist_scroll).setVisibility(View.VISIBLE);
			}
		});
		
		processStartup();
		
		Log.d("BizReisen", "onCreate(E)");
		DLog.log("onCreate end");
	}

    //Dialog*********************************
    protected Dialog onCreateDialog(int id) {
        Log.d("BizReisen", "onCreateDialog");
        // Android builds and caches one dialog per id on first showDialog, so the messages chosen
        // here stay fixed after first use.
        Dialog dialog;
        switch (id) {
        case 20:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_title_connection_error)
            .setMessage(R.string.load_except_white_list_message)
            .setPositiveButton(R.string.dialog_ok, null)
            .create();
            break;
        case 24:
            dialog = DialogUtil.createErrorDialog(this, R.string.failed_to_loaded_white_list_message, null);
            break;
        case 25:
            dialog = DialogUtil.createErrorDialog(this, R.string.wait_please_now_loading_white_list, null);
            break;
        case 2:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.input_error)
            .setMessage(R.string.invalid_url)
            .setPositiveButton(R.string.dialog_ok, null)
            .create();
            break;
        case 9:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.network_is_not_connected_title)
            .setMessage(R.string.network_is_not_connected_message)
            .setPositiveButton(R.string.dialog_ok, finishOnClickListener)
            .create();
            break;
        case 7:
        case 8:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_title_connection_error)
            .setMessage(R.string.timeout)
            .setPositiveButton(R.string.dialog_ok, null)
            .create();
            break;
        case 6:
            dialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_title_connection_error)
            .setMessage(R.string.not_found_page)
            .setPositiveButton(R.string.dialog_ok, null)
            .create();
            break;
        case 1:
            // Exit confirmation from the back key: Yes clears caches, finishes, cancels the notice
            // and prepares the process kill; No only closes.
            dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.finish_dialog_title, getString(R.string.app_name)))
            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ClearCache(true, true);
                    finish();
                    clearNotification();
                    mApp.prepareKill();
                }
            })
            .setNegativeButton(R.string.button_no, null)
            .create();
            break;
        case 3:
            dialog = DialogUtil.createErrorDialog(this, R.string.no_viewer_setting, null);
            break;
        case 4:
            dialog = DialogUtil.createErrorDialog(this, R.string.not_found_viewer, null);
            break;
        case 42:
            dialog = DialogUtil.createErrorDialog(this, R.string.error_deny_download, null);
            break;
        case 40:
            dialog = DialogUtil.createErrorDialog(this, R.string.error_au_screenshot_share, null);
            break;
        case 43:
            dialog = DialogUtil.createErrorDialog(this, R.string.error_aoo_version_invalid, null);
            break;
        case 41://トップメニューURL変更時
            // Same restart sequence as the exit dialog, but with no negative button, so the only
            // choice is to restart.
            dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.change_url_and_restart))
            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ClearCache(true, true);
                    finish();
                    clearNotification();
                    mApp.prepareKill();
                }
            })
            .create();
            break;
        case 44://アクティベーション認証コード変更時
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.passcode_warning_title)
            .setMessage(R.string.change_activation_code_and_restart)
            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ClearCache(true, true);
                    finish();
                    clearNotification();
                    mApp.prepareKill();
                }
            })
            .create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }


    //Activity*******************************
    
    public void onDestroy() {
        // Runs on every destroy. It clears browsing state, the cache directory and internal logs.
        // It removes the overlay only if it was added, cancels the notice, destroys the WebView
        // and stops the local proxy when in use. webview is null afterwards.
        super.onDestroy();
        ClearCache(true, true);
        FileUtil.deleteCacheDir(getCacheDir());
        FileUtil.deleteLogFileOnInternal();
        if (mReady) {
            mWindowManager.removeView(mDialogText);
        }
        mReady = false;
        clearNotification();
        webview.destroy();
        webview = null;
        mApp.unregistReceivers();
        if (ProxyManager.getInstance().useProxy()) {
            AmxProxy.stop();
        }
    }
    protected void onNewIntent(Intent intent) {
        // A pending forced restart takes the intent without passing it on; otherwise the
        // background time is reset to 0 before normal handling.
        Log.d("BizReisen", "onNewIntent");
        if(OriginalApplication.BizreisenForceRestart){
            OriginalApplication.BizreisenForceRestart = false;
        } else {
            OriginalApplication.backgroundTime = 0;
            super.onNewIntent(intent);
        }
    }
    protected void onPause() {
        // Removes the title overlay that onResume adds. Each resume adds the same view again, so
        // the two must stay paired.
        super.onPause();
        mWindowManager.removeView(mLinearTitle);
        if (mC1LoginDialog != null) {
            mC1LoginDialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    protected void onResume() {
        // Each resume resets the mailer flag in SettingsActivity, marks a shutdown when a resume
        // shutdown is pending, and attaches the title overlay that cannot be focused or touched.
        super.onResume();
        SettingsActivity.setMailerStartFalse();
        if(OriginalApplication.isResumeShutdown){
            OriginalApplication.isShutdown = true;
        }
        if (mApp.isDebuggable()) {
            Toast.makeText(this, "cacheSize=" + CACHE_SIZE, Toast.LENGTH_SHORT).show();
        }
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.flags =
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        param.format = PixelFormat.TRANSLUCENT;
        mWindowManager.addView(mLinearTitle, param);
        controlBookmarkVisibility();
        // A login requested during sleep runs once, on the root activity held by
        // ActivityMapManager.
        if(loginAfterSleep){
            loginAfterSleep = false;
            ActivityMapManager.getInstance().getRootActivity().preLogin(mApp.getHomepage());
        }
    }
    /**
     * Loads the entry page. If login dialogs are on, the URL is not itself a login page and the
     * proxy code is not a proxy code, getStartupUrl's /c1login address is used instead. After the
     * whitelist check, proxy mode uses the first menu entry's URL and counts as auto-login. In
     * login-dialog mode the device id is sent as X-UDID. An auto-login start also saves
     * startupURL, so onPageFinished can offer the login dialog.
     */
    public void preLogin(String startupURL) {
        boolean showLoginDialog = WhiteListManager.getInstance().showLoginDialog();
        String startUrl = startupURL;
        boolean autoLogin = showLoginDialog(startupURL);
    	if (showLoginDialog && !autoLogin && !StringUtil.isProxyCode(ProxyManager.getInstance().getProxyCode())) {
    		startUrl = getStartupUrl(startupURL);
    	}
        if (!WhiteListManager.getInstance().checkUrlWhiteList(startUrl)) {
			showDialog(20);
    	} else {
	        String loginUrl = startUrl;
	        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
	            // Proxy mode: load the first menu entry, if any
	            List<MenuInfo> menuInfos = MenuListManager.getInstance().getMenuInfo(getContentResolver());
	            // With no menu entries, the whitelisted start URL is loaded unchanged.
	            if (menuInfos.size() > 0) {
	            	loginUrl = menuInfos.get(0).getUrl();
	            }
	            autoLogin = true;
	        }
	        if(showLoginDialog){
	        	if(autoLogin) {
	    		    autoLoginStatus = AutoLoginStatus.STARTUP;
	    		    BizReisen.startupURL = startupURL;
	                AutoLoginFormData formData = AutoLoginFormData.getInstance();
	                formData.reset();
	                formData.setUrl(startupURL);
	                Map<String, String> httpHeaders = new HashMap<String, String>();
	                httpHeaders.put("X-UDID", DeviceManager.getDeviceId(mApp));
	                webview.loadUrl(loginUrl, httpHeaders);
	    	    } else {
	                Map<String, String> httpHeaders = new HashMap<String, String>();
	                httpHeaders.put("X-UDID", DeviceManager.getDeviceId(mApp));
	                webview.loadUrl(loginUrl, httpHeaders);
	    	    }
	        } else {
	    	    webview.loadUrl(loginUrl);
	        }
    	}
    }

    /**
     * Closes all popups, then detaches the main WebView and the menu bar from the main layout
     * without destroying the WebView.
     */
    public void removeWebView() {
        closeAllPopupWindow();
        LinearLayout uiLayout = (LinearLayout)findViewById(R.id.main_layout);
        uiLayout.removeView(webview);
        uiLayout.removeView(findViewById(R.id.menu_bar));
    }

    /**
     * Same closing sequence as the restart dialogs, without clearing caches.
     */
    public void restart() {
        finish();
        clearNotification();
        mApp.prepareKill();
    }

    /**
     * Safe to call from any thread in the sense that the dialog is always built on mHandler's
     * thread; the worker thread only posts it. OK only closes the dialog.
     */
    public void showActivationErrorDialog() {
        new Thread( new Runnable() {
            public void run() {
                // 非同期処理
                mHandler.post(new Runnable() {
                    public void run() {
                        // UIスレッド上で実行
                        AlertDialog.Builder builder = 
                            new AlertDialog.Builder(BizReisen.this).
                                setTitle(android.R.string.dialog_alert_title).
                                setIcon(android.R.drawable.ic_dialog_alert).
                                setMessage(R.string.activation_error);
                        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                            }
                        });
                        builder.show();
                    }
                });
          }
        }).start();
    }

	/**
	 * Web Viewクライアント
	 */
	class AmacheWebViewClient extends AmxWebViewClient {
	
		/**
		 * Raised when onPageStarted hides an auto-login page and lowered at the end of
		 * onPageFinished, so the page stays hidden while the form is filled.
		 */
		boolean webviewHide = false;

		public AmacheWebViewClient() {
		}

		/**
		 * Gives the proxy client the activation code as its id and one of two passwords, chosen by
		 * activation state.
		 */
		@Override
		protected void setAmacheCredentials() {
			amache_id = PreferenceUtil.getStringValue(
					getApplicationContext(), R.string.pref_key_activation, "");

			if (ActivationManager.getInstance().isActivated()) {
				amache_pass = "<AMACHE_PASSWORD_ACTIVATED>";
			} else {
				amache_pass = "<AMACHE_PASSWORD_NOT_ACTIVATED>";
			}
		}

		/**
		 * Every branch before the last consumes the navigation by returning true. A whitelist that
		 * is loading or failed shows a dialog; login pages go to processLogin; mailto and tel open
		 * the mail or dial app; URLs outside the whitelist show dialog 20. Only whitelisted URLs
		 * reach the proxy client's own handling.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean ret = true;
			
			Log.d("BizReisen", "shouldOverrideUrlLoading:" + url);
			
			WhiteListManager whiteListManager = WhiteListManager.getInstance();
			switch(whiteListManager.getStatus()){
			case Ready:
			case NowLoading:
				// データ更新確認ダイアログ
				showDialog(25); 
				return ret;
			case NoConnection:
			case NotFound:
				// リトライダイアログ
				showDialog(24);
				return ret;
			default:
				break;
			}
			
			
			// When a jsessionid is present, everything from the first semicolon is dropped;
			// a/b;jsessionid=1?x becomes a/b, so the ending checks below see the plain path.
			if (url.contains(";jsessionid")) {
				url = url.substring(0, url.indexOf(";"));
			}
			
			if(showLoginDialog(url)){
				processLogin(url, true);
				return ret;
			}
			

			// メール対応
			if (url.startsWith("mailto:")) {
				Log.d("BizReisen", "mail to");
				final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri
						.parse(url));
				startActivity(intent);
				return ret;
			}

			// 電話
			if (url.startsWith("tel:")) {
				Log.d("BizReisen", "tel");
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse(url));
				startActivity(intent);
				return ret;
			}

			// ホワイトリスト以外へ遷移しようとした場合の処理
			if (!whiteListManager.checkUrlWhiteList(url)) {
				showDialog(20);
				view.stopLoading();
				return ret;
			}
			
			
			ret = super.shouldOverrideUrlLoading(view, url);

			return ret;
		}

		

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description,
				String failingUrl) {
			// Puts the bundled error page into the field webview, which is the topmost window.
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.d("BizReisen", "onReceivedError");
			
			Log.d("BizReisen", "errorCode=" + errorCode);
			Log.d("BizReisen", "description=" + description);
			Log.d("BizReisen", "failingUrl=" + failingUrl);
			
			webview.loadUrl("file:///android_asset/error.html");
		}
	

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			Log.d("BizReisen", "onFormResubmission");
			// Always resends the form data without asking.
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Hides an auto-login page and blocks loads while the whitelist is not usable. It
			// sends login pages to processLogin, then updates the toolbar and HTTPS notice for the
			// new URL.
			Log.d("BizReisen", "onPageStarted:" + url);
			
			if(autoLogin(url)){
				view.setVisibility(View.INVISIBLE);
				webviewHide = true;
			}
			
			WhiteListManager whiteListManager = WhiteListManager.getInstance();
			
			// The error page is exempt, so it can still appear when the whitelist failed to load.
			if (!"file:///android_asset/error.html".equals(url)){
				switch(whiteListManager.getStatus()){
				case Ready:
				case NowLoading:
					// データ更新確認ダイアログ
					showDialog(25); 
					// about:blank itself is let through; otherwise blanking would start this check
					// again.
					if(url != null && !url.equals("about:blank")){
						view.loadUrl("about:blank");
					}
					return;
				case NoConnection:
				case NotFound:
					// リトライダイアログ
					showDialog(24);
					if(url != null && !url.equals("about:blank")){
						view.loadUrl("about:blank");
					}
					return;
				default:
					break;
				}
			
			}
			
			if(WhiteListManager.getInstance().showLoginDialog() && showLoginDialog(url)){
				processLogin(url, true);
				return;
			}
			
			setProgressBarVisibility(true);
			setProgressBarIndeterminateVisibility(true);
			mIvReload.setVisibility(View.GONE);
			mIvStop.setVisibility(View.VISIBLE);
			// The previous page's notice and SSL state are cleared before the scheme check, so
			// non-HTTPS pages show no notice.
			mNotificationManager.cancel(1);
			sslEnd();

			if (URLUtil.isHttpsUrl(url)) {
				// ＳＳＬ通知領域
				if (WhiteListManager.isApiUpper11()) {
					mSslNotification = new Notification.Builder(getApplication())
					.setSmallIcon(R.drawable.ssl)
					.setTicker(getString(R.string.notification_title_https))
					.
					setContentTitle(getString(R.string.notification_title_https))
					.setContentText(url)
					.setWhen(System.currentTimeMillis())
					.getNotification();
					
					mSslNotification.flags = Notification.FLAG_NO_CLEAR;
				}
				else {
					mSslNotification.when = System.currentTimeMillis();
					PendingIntent contentIntent = PendingIntent.getActivity(getApplication(), 0, null, 0);
					mSslNotification.setLatestEventInfo(getApplication(), getString(R.string.notification_title_https), url, contentIntent);
				}
				mNotificationManager.notify(1, mSslNotification);
				sslStart(url);
			}

			mLinearTitle.setVisibility(View.VISIBLE);

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Shows the page unless an auto-login is pending and restores the toolbar. It collects
			// input fields after a menu tap, offers the login dialog after a startup auto-login
			// page, and fills and submits auto-login forms. lastURL is set last, so autoLogin
			// compares against the previous page.
			Log.d("BizReisen", "onPageFinished");
			if(!webviewHide){
				view.setVisibility(View.VISIBLE);
			}
			setProgressBarVisibility(false);
			setProgressBarIndeterminateVisibility(false);
			
			// URLs in cacheMap were loaded from login responses; the WebView cache is cleared for
			// them while cookies are kept.
			if(cacheMap.containsKey(url)){
				ClearCache(true, false);
			}

			mIvReload.setVisibility(View.VISIBLE);
			mIvStop.setVisibility(View.GONE);
			controlBackForwardVisibility();
			mLinearTitle.setVisibility(View.GONE);
			if (autoLoginStatus == AutoLoginStatus.MENU_TAPPED) {
				autoLoginStatus = AutoLoginStatus.NONE;
			    // 入力フィールドを収集する
				webview.loadUrl("javascript:var autocomplete = {};"
				        + "var input_names = [];"
				        + "var elements = document.querySelectorAll(\"input[type='text'], input[type='password']\");"
				        + "for(var i=0; i<elements.length; i++){"
				        + "var input_name = {};"
				        + "var idElement = elements[i].getAttribute(\"id\");"
				        + "var nameElement = elements[i].getAttribute(\"name\");"
				        + "input_name.inputtype = elements[i].getAttribute(\"type\").toLowerCase();"
				        + "if(idElement && nameElement){"
				        + "input_name.type = \"id\";" + "input_name.key = idElement;"
				        + "input_name.param = nameElement;" + "}" + "if(idElement && !nameElement){"
				        + "input_name.type = \"id\";" + "input_name.key = idElement;"
				        + "input_name.param = idElement;" + "}" + "if(!idElement && nameElement){"
				        + "input_name.type = \"name\";" + "input_name.key = nameElement;"
				        + "input_name.param = nameElement;" + "}"
				        + "input_names.push(input_name);" + "}"
				        + "autocomplete.input_name = input_names;"
				        + "android.setString(JSON.stringify(autocomplete));");
				AutoLoginFormData.getInstance().setLastUrl(url);
			}
			// Runs once per startup: if the startup URL's menu entry allows auto-complete, the
			// login dialog opens for the loaded page and startupURL is cleared.
			if (autoLoginStatus == AutoLoginStatus.STARTUP) {
				autoLoginStatus = AutoLoginStatus.NONE;
				MenuInfo menuInfo = MenuListManager.getInstance().getMenuInfo(startupURL);
				if(menuInfo != null && menuInfo.isAutoComplete()){
					startupURL = null;
					showC1LoginDialogOnUIThread(url);
					AutoLoginFormData.getInstance().setLastUrl(url);
				}
			}
			
			// 自動ログイン対象の場合は自動ログイン処理を行う
			if(autoLogin(url)){
				AutoLoginInfo loginInfo = AutoLoginInfo.getInstance();
				FormAuth formAuth = loginInfo.getFormAuth(url);
				
				String getServiceCodeParam = "GetHiddenIdPass.do" + "?" + "sc="
						+ formAuth.getServiceCode();
				// The hidden id and password come from GetHiddenIdPass.do on the homepage, keyed
				// by the form's service code. The form is filled only when both values came back.
				String getServiceCodeUrl = StringUtil.concatURL(
						mApp.getHomepage(), getServiceCodeParam);
				
				loginInfo.getJson(BizReisen.this, getServiceCodeUrl);
				
				if(loginInfo.getUsername() != null && loginInfo.getPassword() != null){
					
					// JavaScriptの文字列リテラル用にエスケープする
					String jsUsername = loginInfo.getUsername().replace("\\", "\\\\").replace("'", "\\'");
					String jsPassword = loginInfo.getPassword().replace("\\", "\\\\").replace("'", "\\'");
					StringBuffer jsSB = new StringBuffer();
					jsSB.append("javascript:");
					jsSB.append("document.getElementsByName('" + formAuth.getIdName() + "')[0].value = '" + jsUsername + "';");
					jsSB.append("document.getElementsByName('" + formAuth.getPwdName() + "')[0].value = '" + jsPassword + "';");
							view.loadUrl(jsSB.toString());
					// The form's onclick script runs as a separate load after the fields are
					// filled.
					view.loadUrl("javascript:" + formAuth.getOnclick());
				}
			}
			
			webviewHide = false;
			lastURL = url;
		}

		

		/**
		 * True when url contains a form-auth URL and the previous page was not under that URL's
		 * parent path. Example: for s/app/login, a matching page counts only if lastURL does not
		 * contain s/app, so the next page under s/app returns false.
		 */
		private boolean autoLogin(String url) {
			List<FormAuth> formAuthList = WhiteListManager.getInstance().getFormAuthList();
			
			if(formAuthList != null){
				for(FormAuth formAuth : formAuthList){
					if(url.contains(formAuth.getUrl())){
						String lastUrlFritst = formAuth.getUrl();
						
						if(lastUrlFritst.lastIndexOf("/")> 0 ){
							lastUrlFritst = lastUrlFritst.substring(0, lastUrlFritst.lastIndexOf("/"));
						}
						
						if(lastURL == null || !lastURL.contains(lastUrlFritst)){
							return true;
						}
					}
				}
			}
			return false;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			
			// Skips everything once the parent client has proceeded. Otherwise it reuses
			// credentials stored for this host and realm when the handler allows it, cancels when
			// either value is null, and asks with a dialog when none are stored.
			if(!handlerProceeded){
				String[] userPass = view.getHttpAuthUsernamePassword(host, realm);
			
				// アカウントＩＤとパスワードを設定する
				if (userPass != null && userPass.length == 2 && handler.useHttpAuthUsernamePassword()) {
					String user =  userPass[0];
					String pass =  userPass[1];
					Log.d("MyWebViewClient", "user=" + user);
						
						if(user != null && pass != null){
								handler.proceed(userPass[0], userPass[1]);
						} else {
							handler.cancel();
						}
				} else {
					// アカウントＩＤ、パスワードを入力するダイアログを表示する
					showHttpAuthenication(handler, host, realm, null, null, 0);
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			// Asks whether to continue after a certificate error; Yes proceeds, while No or
			// releasing the back key cancels.
			AlertDialog.Builder dialog = new AlertDialog.Builder(BizReisen.this);
			dialog.setMessage(getString(R.string.certificate_error, error.getUrl()));
			dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					handler.proceed();
				}
			});
			dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					handler.cancel();
				}
			});
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event)
					{
						if(event.getAction()==KeyEvent.ACTION_UP
								&& keyCode==KeyEvent.KEYCODE_BACK)
						{
							handler.cancel();
							dialog.dismiss();
							return true;
						}
						return false;
					}
			});
			dialog.create().show();
		}
	}

	/**
	 * One chrome client instance is shared by the main WebView and every popup. It handles popup
	 * creation and closing, progress, geolocation prompts and file choosers.
	 */
	class MyWebChromeClient extends WebChromeClient {
		/**
		 * Latest progress value. The posted runnable reads it later, so quick updates may all set
		 * the newest value.
		 */
		private int mProgress = 0;
		
		public MyWebChromeClient() { }
        @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // The first request shows a prompt that cannot be cancelled. OK records YES and grants
            // this origin without WebView keeping it; Cancel records NO. Later requests are
            // granted only after YES.
            super.onGeolocationPermissionsShowPrompt(origin, callback);

        	if (geoLocationStatus == GeoLocationStatus.NONE) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(BizReisen.this);
                builder.setTitle(R.string.app_name);
            	builder.setMessage(R.string.geolocation_confirm);
        		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

    	   	          public void onClick(DialogInterface dialog, int which) {
    	   	        	  geoLocationStatus = GeoLocationStatus.YES;
    	   	        	  callback.invoke(origin, true, false);
    	   	          }
    	   	        });
            	
            	builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

    	   	          public void onClick(DialogInterface dialog, int which) {
    	   	        	  geoLocationStatus = GeoLocationStatus.NO;
    	   	          }
    	   	        });
            	builder.setCancelable(false);
            	builder.show();
        	} else if (geoLocationStatus == GeoLocationStatus.YES) {
        		callback.invoke(origin, true, false);
        	}
        	
        	return;
        }
		/**
	     * JavaScriptのwindow.open()中の処理
	     * 
	     * @see android.webkit.WebChromeClient#onCreateWindow(android.webkit.WebView, boolean, boolean, android.os.Message)
	     */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                boolean userGesture, Message resultMsg) {

        	// Handles window.open. It hides the current WebView, pushes it with its SSL state,
        	// creates a new WebView set up like the main one, adds it to the menu list frame and
        	// returns it through the transport message.
        	Context context = view.getContext();
        	webview.setVisibility(View.GONE);
        	
        	// The toolbar switches to popup mode only when the first popup opens.
        	if (windowStateList.size() == 0) {
        		mIvBookmark.setVisibility(View.INVISIBLE);
        		mIvMore.setVisibility(View.GONE);
        		mIvClose.setVisibility(View.VISIBLE);
        	}
        	
            WebView newWebView = new WebView(context);
            
            // The outgoing view is pushed before webview is reassigned, so the entry holds the
            // parent.
            windowStateList.add(new WindowInfo(webview, isSSL, sslURL));

            webview = newWebView;

            initWebView(webview);
            
            WebSettings settings = webview.getSettings();
            
            initWebSettings(settings);
            
            // 3重以上の Window Open を禁止
            if (windowStateList.size() == 3) {
            	settings.setSupportMultipleWindows(false);
            }
            
            newWebView.setWebChromeClient(this);
            // This client is replaced right after by the proxy check, so the final client matches
            // the one initWebView chooses.
            newWebView.setWebViewClient(new MyWebViewClient());
            
            if (ProxyManager.getInstance().useProxy()) {
            	webview.setWebViewClient(new AmacheWebViewClient());
            } else {
            	webview.setWebViewClient(new MyWebViewClient());
            }
            
            FrameLayout subLayout = (FrameLayout)findViewById(R.id.menulist_frame);
            newWebView.setLayoutParams(new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.FILL_PARENT, 
            		LinearLayout.LayoutParams.FILL_PARENT));
            // Index 0 makes it the first child of the frame, drawn beneath the others.
            subLayout.addView(newWebView, 0);
            
            // The opener's transport receives the new view, and sendToTarget completes the
            // window.open.
            WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
            trans.setWebView(newWebView);
            resultMsg.sendToTarget();
            webview.requestFocus(View.FOCUS_DOWN);
            
            // Popups never show the home button; controlHomepageButton brings it back when the
            // last popup closes.
            if (windowStateList.size() > 0) {
            	ImageView ivGoHome = (ImageView) findViewById(R.id.iv_go_home);
            	ivGoHome.setVisibility(View.GONE);
            }
            
            return true;
        }
    	
    	@Override
    	public void	onProgressChanged (WebView view, int progress) {
    		super.onProgressChanged(view, progress);
    		
    		// Each update starts a short thread whose only job is to post the bar update to
    		// mHandler.
    		mProgress = progress;
    		Thread t = new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				mHandler.post(new Runnable() {
    					
    					@Override
    					public void run() {
    		                mPbWebView.setProgress(mProgress);
    					}
    				});
    			}
    			
    		});
    		t.start();
    	}

		@Override
		public void onCloseWindow(WebView window) {
			// A close request from any WebView pops the topmost popup.
			closePopupWindow();
		}
		
		 @Override
		 public boolean onShowFileChooser(
	             WebView webView, ValueCallback<Uri[]> filePathCallback,
	             WebChromeClient.FileChooserParams fileChooserParams) {
			 // Stores the callback and opens ChooseFileActivity as request 22; returning true
			 // means the callback will be answered from onActivityResult.
			 mUploadMessage5 = filePathCallback;
			 Intent intent = new Intent(BizReisen.this, ChooseFileActivity.class);
			 startActivityForResult(intent,
					 22);
			 return true;
	    }
		 
		 /**
		  * The shorter overloads pass empty strings on; accept type and capture are not used.
		  */
		 public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			 openFileChooser(uploadMsg, "", "");
		 }

		 public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			 openFileChooser(uploadMsg, acceptType, "");
		 }

		 public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			 // Stores the single-URI callback and opens the same chooser as request 22.
			 mUploadMessage = uploadMsg;
			 Intent intent = new Intent(BizReisen.this, ChooseFileActivity.class);
			 startActivityForResult(intent,
	                    22);
     }
    	
    }
	
	/**
	 * Client used when the proxy is not in use. Its checks follow the same order as
	 * AmacheWebViewClient and fall back to the plain WebViewClient.
	 */
	class MyWebViewClient extends WebViewClient {
		/**
		 * Raised by onPageStarted for auto-login pages and lowered at the end of onPageFinished,
		 * keeping the page hidden until the form has been filled.
		 */
		boolean webviewHide = false;
		
		public MyWebViewClient() { }
		
		/**
		 * リダイレクト時にJavaScriptで自動ログインする必要のあるWebアプリであるかチェック
		 * 
		 * @param url URL
		 * @return true:自動ログインする／false:しない
		 */
		private boolean autoLogin(String url) {
			// Same test as the proxy client: a form-auth URL contained in url, with lastURL not
			// under that URL's parent path.
			WhiteListManager whitelist = WhiteListManager.getInstance();
			List<FormAuth> formAuthList = whitelist.getFormAuthList();
			
			if (formAuthList != null) {
				for( FormAuth formAuth : formAuthList ) {
					if (url.contains(formAuth.getUrl())) {
						// サービスコードの直前まで取得
						int idx = formAuth.getUrl().lastIndexOf("/");
						String tmpUrl = formAuth.getUrl();
						if (idx > 0) {
							tmpUrl = tmpUrl.substring(0,idx);
						}

						if(lastURL == null || !lastURL.contains(tmpUrl)) {
							return true;
						}
					}
				}
			}
			
			return false;
		}
		
		/**
		 * JavaScriptの文字列リテラルに埋め込む値をエスケープする
		 * 
		 * @param value 埋め込む値
		 * @return エスケープ後の値
		 */
		private String escapeJsString(String value) {
			// Example: a value with a quote and a backslash, such as a'b\c, becomes a\'b\\c, so it
			// stays inside the single quotes of the injected script.
			return value.replace("\\", "\\\\").replace("'", "\\'");
		}
		
		/**
		 * フォーム再送信
		 * 
		 * @param view WebView
		 * @param dontResend 再送信しない場合の処理メッセージ
		 * @param resend 再送信する場合の処理メッセージ
		 */
		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			Log.d("BizReisen","onFormResubmission");
			// Always resends the form data without asking.
			resend.sendToTarget();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Restores the toolbar, collects fields after a menu tap, offers the startup login
			// dialog, and fills and submits auto-login forms. lastURL is updated last.
			Log.d("BizReisen","onPageFinished");
			DLog.log("MyWebViewClient onPageFinished url = " + url);
			// 要素非表示ページを表示する
			if (!webviewHide) {
				view.setVisibility(View.VISIBLE);
			}
			
			// ロード完了したのでプログレスバー非表示
			setProgressBarVisibility(false);
			setProgressBarIndeterminateVisibility(false);
			
			// URLs in cacheMap were loaded from login responses; the WebView cache is cleared for
			// them while cookies are kept.
			if (cacheMap.containsKey(url)) {
				// キャッシュを削除する
				ClearCache(true, false);
			}

	   		mIvReload.setVisibility(View.VISIBLE);
	   		mIvStop.setVisibility(View.GONE);
			controlBackForwardVisibility();
		    mLinearTitle.setVisibility(View.GONE);
		    
		    // メニューをタップして遷移した場合に入力項目を収集する
			if (autoLoginStatus == AutoLoginStatus.MENU_TAPPED) {
				// 処理は一度で終了させる
				autoLoginStatus = AutoLoginStatus.NONE;
				// 入力可能な項目（inputタグ）をすべて収集します。
				webview.loadUrl("javascript:var autocomplete = {};"+
					     "var input_names = [];"+
		                   "var elements = document.querySelectorAll(\"input[type='text'], input[type='password']\");"+
					     "for(var i=0; i<elements.length; i++){"+
					     "var input_name = {};"+
					     "var idElement = elements[i].getAttribute(\"id\");"+
					     "var nameElement = elements[i].getAttribute(\"name\");"+
					     "input_name.inputtype = elements[i].getAttribute(\"type\").toLowerCase();"+
					     "if(idElement && nameElement){"+
					     "input_name.type = \"id\";"+
					     "input_name.key = idElement;"+
					     "input_name.param = nameElement;"+
					     "}"+
					     "if(idElement && !nameElement){"+
					     "input_name.type = \"id\";"+
					     "input_name.key = idElement;"+
					     "input_name.param = idElement;"+
					     "}"+
					     "if(!idElement && nameElement){"+
					     "input_name.type = \"name\";"+
					     "input_name.key = nameElement;"+
					     "input_name.param = nameElement;"+
					     "}"+
					     "input_names.push(input_name);"+
					     "}"+
					     "autocomplete.input_name = input_names;"+
					     "android.setString(JSON.stringify(autocomplete));");
				// 今回通過したURLを保存
				AutoLoginFormData.getInstance().setLastUrl(url);
			}
			
			// アプリ起動時のURLに自動入力設定がある場合に確認してAutoCompleteを表示
			if (autoLoginStatus == AutoLoginStatus.STARTUP) {
				// 処理は一度で終了させる
				autoLoginStatus = AutoLoginStatus.NONE;
				
				// startupURL is cleared only when its menu entry allows auto-complete, so the
				// dialog appears at most once per startup.
				MenuInfo menuInfo = MenuListManager.getInstance().getMenuInfo(startupURL);
				if (menuInfo != null) {
					if (menuInfo.isAutoComplete()) {
						startupURL = null;
						// 自動入力設定のあるURLの場合、確認ダイアログを表示
						showC1LoginDialogOnUIThread(url);
						// 今回通過したURLを保存
						AutoLoginFormData.getInstance().setLastUrl(url);
					}
				}
			}
			
			if( autoLogin(url) ) {
				// 自動ログインが必要なWebアプリの場合はここに来きます。
				AutoLoginInfo autoLoginInfo = AutoLoginInfo.getInstance();
				FormAuth formAuth = autoLoginInfo.getFormAuth(url);

				// Credentials come from GetHiddenIdPass.do on the homepage, keyed by service code;
				// the form is filled and submitted only when both values are present.
				String urlBase = mApp.getHomepage();
				// GetHiddenIdPass.doにアクセスし、IDとパスワードを取得する。
				String idPassUrl = StringUtil.concatURL(urlBase, "GetHiddenIdPass.do?sc="+formAuth.getServiceCode());
				autoLoginInfo.getJson(BizReisen.this,idPassUrl);

				// IDとパスワードが取得できたら、自動ログインJavascriptを実行。
				if(autoLoginInfo.getUsername() != null && autoLoginInfo.getPassword() != null) {
					view.loadUrl(new StringBuffer()
					.append("javascript:")
					// 入力欄に値を設定
					.append("document.getElementsByName('"+formAuth.getIdName()+"')[0].value = '" + escapeJsString(autoLoginInfo.getUsername()) + "';")
					.append("document.getElementsByName('"+formAuth.getPwdName()+"')[0].value = '"  + escapeJsString(autoLoginInfo.getPassword()) + "';")
					.toString());
					
					// ログインボタン押下
					view.loadUrl("javascript:" + formAuth.getOnclick());
				}
			}
			
			webviewHide = false;
			lastURL = url;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Hides auto-login pages and turns loads to about:blank while the whitelist is loading
			// or failed; the error page is exempt. Login pages go to processLogin and skip the
			// progress and HTTPS updates. Other pages show progress and, for HTTPS, the notice.
			Log.d("BizReisen","onPageStarted:" + url);
			DLog.log("MyWebViewClient onPageStarted url = " + url);
			if(autoLogin(url) ) {
				// ロード完了するまで要素非表示
				view.setVisibility(View.INVISIBLE);
				webviewHide = true;
			}
			
			WhiteListManager whitelist = WhiteListManager.getInstance();
			// エラーページの読み込み時はホワイトリストの状態を確認しない
			if (!"file:///android_asset/error.html".equals(url)) {
				switch (whitelist.getStatus()) {
				case NowLoading:
				case Ready:
					showDialog(25);
					if (url != null && !url.equals("about:blank")) {
						// 空白ページに切り替える
						view.loadUrl("about:blank");
					}
					return;
	
				case NotFound:
				case NoConnection:
					showDialog(24);
					if (url != null && !url.equals("about:blank")) {
						// 空白ページに切り替える
						view.loadUrl("about:blank");
					}
					return;
				default:
					break;
				}
			}
			
			if (WhiteListManager.getInstance().showLoginDialog() && showLoginDialog(url)) {

				// 要求を受けたURLで、ログイン可否を判定してダイアログ表示
				processLogin(url, true);
				
			} else {
				// プログレスバー表示
				setProgressBarVisibility(true);
				setProgressBarIndeterminateVisibility(true);
		   		mIvReload.setVisibility(View.GONE);
		   		mIvStop.setVisibility(View.VISIBLE);
				
		   		// ステータスバーからHTTPS表示を消去
		   		mNotificationManager.cancel(1);
		   		sslEnd();
		   		
				if (URLUtil.isHttpsUrl(url)) {
				    // ステータスバーにHTTPS表示
					if(WhiteListManager.isApiUpper11() == true) {
						mSslNotification = new Notification.Builder(getApplication())
											.setSmallIcon(R.drawable.ssl)
											.setTicker(getString(R.string.notification_title_https))
											.setContentTitle(getString(R.string.notification_title_https))
											.setContentText(url)
											.setWhen(System.currentTimeMillis()).getNotification();
						mSslNotification.flags = Notification.FLAG_NO_CLEAR;
					} else {
						mSslNotification.when = System.currentTimeMillis();
						PendingIntent contentIntent = PendingIntent.getActivity(getApplication(), 0, null, 0);
						mSslNotification.setLatestEventInfo(getApplication(), getString(R.string.notification_title_https), url, contentIntent);
					}
					mNotificationManager.notify(1, mSslNotification);
		   		    
					// SSLページ用初期化処理
					sslStart(url);
				} 
					mLinearTitle.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Puts the bundled error page into the topmost WebView.
			Log.d("BizReisen","onReceivedError");
			Log.d("BizReisen","errorCode=" + errorCode);
			Log.d("BizReisen","description=" + description);
			Log.d("BizReisen","failingUrl=" + failingUrl);
			// エラー画面を表示する
			webview.loadUrl("file:///android_asset/error.html");
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {

			// ログイン情報を取得する
			String[] auth = view.getHttpAuthUsernamePassword(host, realm);
			
			// Stored credentials are used only when the handler allows it and both values exist;
			// otherwise the request is cancelled, or a dialog asks when nothing is stored.
			if (auth != null && 
					auth.length == 2 && 
					handler.useHttpAuthUsernamePassword()) {
				String user = auth[0];
				String pass = auth[1];
				Log.d("MyWebViewClient","user=" + user);
				if (user != null && pass != null) {
					handler.proceed(auth[0], auth[1]);
				} else {
					handler.cancel();
				}
			} else {
 				showHttpAuthenication(handler, host, realm, null, null, 0);
			}
		}
		
		// 証明書エラー時に続行するかをユーザーに確認する
		@Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
	        // Asks whether to continue after a certificate error. Yes proceeds; No, or releasing
	        // the back key, cancels and closes. Other keys pass through.
	        AlertDialog.Builder builder = new AlertDialog.Builder(BizReisen.this);
	        builder.setMessage(getString(R.string.certificate_error,error.getUrl()));
	        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handler.proceed();
				}
			});
	        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
		            handler.cancel();
				}
			});
	        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean retValue = true;
					
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
				            handler.cancel();
				            dialog.dismiss();
						} else {
							retValue = false;
						}
					} else {
						retValue = false;
					}
					
					
					return retValue;
				}
			});
	        
	        builder.create().show();
	    }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The checks follow the same order as the proxy client, in one chain. Every handled
			// case returns true; only whitelisted ordinary URLs reach WebViewClient's default.
			boolean retValue = true;
			
			Log.d("BizReisen","shouldOverrideUrlLoading:" + url);
			DLog.log("shouldOverrideUrlLoading url = " + url);

			WhiteListManager whitelist = WhiteListManager.getInstance();

			////////////////////////////////////////
			// ホワイトリスト上のチェック
			switch(whitelist.getStatus()){
			case Ready:
			case NowLoading:
				showDialog(25);
				return retValue;
			case NoConnection:
			case NotFound:
				showDialog(24);
				return retValue;
			default:
				break;
			}
				
			// ;<文字列>は全て取り除く
			if (url.contains(";jsessionid")) {
				// Everything from the first semicolon is dropped when a jsessionid is present.
				url = url.substring( 0, url.indexOf(";"));
			}
			
			if (showLoginDialog(url)) {
				// 要求を受けたURLで、ログイン可否を判定してダイアログ表示
				processLogin(url, true);
			} else if (url.startsWith("mailto:")){
				Log.d("BizReisen","mail to");

				// メール要求の場合にはメーラ起動
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				
				BizReisen.this.startActivity(sendIntent);
			} else if (url.startsWith("tel:")) {
				// 発信要求の場合
				Log.d("BizReisen","tel");
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				BizReisen.this.startActivity(dialIntent);
			} else if (!whitelist.checkUrlWhiteList(url)) {
				// ホワイトリストのチェック
				showDialog(20);
				view.stopLoading();
			} else {
					retValue = super.shouldOverrideUrlLoading(view, url);
			}

			return retValue;
		}
	}
}
