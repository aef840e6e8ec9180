package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import jp.co.sollevel.miraitb.app.AutoLoginFormData;
import jp.co.sollevel.miraitb.app.AutoLoginManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;
import jp.co.sollevel.miraitb.log.ClashReporter;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class BizReisen extends BaseActivity{
	private enum GeoLocationStatus {
		NONE,
		YES,
		NO,
	}

	static {
		StartCheckActivityHelper.init();
	}

	//クラッシュレポートは１回のみ表示
	private static boolean showClashReport = false;

	private RemoveWindow mRemoveWindow = new RemoveWindow();
	private int mDelayTime = 3000;

	private static int CACHE_SIZE = 0;

	private List<WindowInfo> windowStateList = new ArrayList<WindowInfo>();

	private boolean isSSL = false;
	private LinearLayout mLinearTitle;
	private ProgressBar mPbWebView;
	private ImageView mIvReload;
	private ImageView mIvStop;
	private ImageView mIvBookmark;
	private ImageView mIvMore;
	private WebView webview;
	private WebViewClient mWebViewClient;
	private MyWebChromeClient mWebChromeClient;
	private TextView tv_url;
	private String sslURL = null;

	private HashMap<String, String> cacheMap = new HashMap<String, String>();

	private static boolean flickLoginCall = false;
	private static String password = null;
	private static Set<String> failPassword = new HashSet<String>();
	private static String useragent = null;

	private NotificationManager mNotificationManager;
	private Notification mSslNotification;

	private ReferJavascriptInterface referJsInterface = null;

	private String lastURL = null;

	/** 端末スリープ時にログイン処理を実施 */
	private static boolean loginAfterSleep = false;

	private static String startupURL = null;


	private boolean firstStartup = false;

	private static GeoLocationStatus geoLocationStatus = GeoLocationStatus.NONE;

	public enum AutoLoginStatus{
		NONE, MENU_TAPPED, STARTUP
	}

	private AutoLoginStatus autoLoginStatus = AutoLoginStatus.NONE;

	private ImageView mIvClose;
	private ImageView mIvGoBack;
	private ImageView mIvGoForward;
	private ImageView mIvGoBackEnable;
	private ImageView mIvGoForwardEnable;

	//FileChooser
	private ValueCallback<Uri> mUploadMessage = null;
	private ValueCallback<Uri[]> mUploadMessage5 = null;

	//認証用
	String mRealm;
	String mHost;
	HttpAuthHandler mHttpAuthHandler;
	AlertDialog mHttpAuthenicationDialog;

	AlertDialog mMoveDialog;
	Uri uri;

	private AlertDialog mC1LoginDialog;
	private TextView mDialogText;
	private ProgressDialog mProgressDialog;
	private boolean mReady;
	private boolean mShowing;
	private WindowManager mWindowManager;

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

	private void controlHomepageButton() {
		ImageView btnGoHome = (ImageView) findViewById(R.id.iv_go_home);
		if (!WhiteListManager.getInstance().showHomepageIcon()) {
			btnGoHome.setVisibility(StartCheckActivityHelper.HIDDEN);
		} else {
			btnGoHome.setImageResource(R.drawable.icon_home);
			btnGoHome.setVisibility(View.VISIBLE);
		}
		if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
			btnGoHome.setImageResource(R.drawable.icon_menulist);
			btnGoHome.setVisibility(View.VISIBLE);
		}
	}

	private void controlMenulist() {
		int hidden = StartCheckActivityHelper.HIDDEN;
		View menuScroll = findViewById(R.id.menulist_scroll);
		if (menuScroll.getVisibility() == hidden) {
			createMenuList();
			menuScroll.setVisibility(View.VISIBLE);
		} else {
			menuScroll.setVisibility(hidden);
		}
	}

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
		notifySSL();
		lastWebview.setVisibility(View.VISIBLE);
		webview = lastWebview;
		windowStateList.remove(last);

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

	private void controlBackForwardVisibility() {
		int gone = StartCheckActivityHelper.HIDDEN;
		if (webview.canGoForward()) {
			mIvGoForward.setVisibility(View.VISIBLE);
			mIvGoForwardEnable.setVisibility(gone);
		} else {
			mIvGoForward.setVisibility(gone);
			mIvGoForwardEnable.setVisibility(View.VISIBLE);
		}
		if (webview.canGoBack()) {
			mIvGoBack.setVisibility(View.VISIBLE);
			mIvGoBackEnable.setVisibility(gone);
		} else {
			mIvGoBack.setVisibility(gone);
			mIvGoBackEnable.setVisibility(View.VISIBLE);
		}
	}

	private final class RemoveWindow implements Runnable {
		@Override
		public void run() {
			removeWindow();
		}
	}

	private void authAndLoad(final String url, final String userName, final String password) {
		Log.d("BizReisen", "authAndLoad");

		if(!StringUtil.isProxyCode(mApp.getHomepageOrg())){
			startC1LoginProgress();
		}
		final String user = userName;
		final String pass = password;

		final String connectTo = generateAuthUrl(url);

		new Thread(new Runnable() {
			@Override
			public void run() {

				if(StringUtil.isProxyCode(mApp.getHomepageOrg())){
					AutoLoginManager.getInstance().init(mApp);

					referJsInterface.setUsername(user);
					referJsInterface.setPassword(pass);

					 {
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

				}else{
					try {
						C1HttpClient client = new C1HttpClient(BizReisen.this);
						client.setAutoRedirectFalse();

						HttpPost post = (HttpPost)client.generateAuthRequest(connectTo,user,pass);

						WhiteListManager wlm = WhiteListManager.getInstance();
						boolean isLoginSuccess = false;
						boolean isLoginFail = false;
						if( wlm.isLoginSuccess( connectTo ) )
							isLoginSuccess = true;
						if( wlm.isLoginFail( connectTo ) )
							isLoginFail = true;

						String cookie = CookieManager.getInstance().getCookie(url);
						if( cookie != null )
							post.setHeader("Cookie", cookie);

						HttpResponse response = client.executeWithCustomHeader(post);

						int statusCode = response.getStatusLine().getStatusCode();
						Log.d("BizReisen", "statusCode=" + statusCode);
						String base = null;
						int timeoutCount = 0;
						// follow redirects manually, at most 20 times
						while( ( statusCode >= 300 && statusCode <= 399 ) && timeoutCount < 20 ){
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
							timeoutCount++;
						}

						final String data = EntityUtils.toString(response.getEntity(), "UTF-8");
						cacheMap.put(base, data);

						if (wlm.isFlickInput()
								&& !FlickKeyManager.getInstance().isPasswordSet()
								&& isLoginSuccess) {
							Intent intent = new Intent(BizReisen.this, FlickLoginActivity.class);
							startActivity(intent);
						}

						if (isLoginFail) {

							failPassword.add(pass);

							if (wlm.getFlickFailPolicy() == failPassword.size()) {
								failPassword.clear();
								PreferenceManager.getDefaultSharedPreferences(BizReisen.this).edit().clear().commit();
								getApplicationContext().getSharedPreferences("LAST_ADDRESS_CHECK_COMPLETE_DATE", 0).edit().clear().commit();
								ClashReporter.deleteAll();
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder dialog = new AlertDialog.Builder(BizReisen.this);
										dialog.setTitle(getString(R.string.confirm));
										dialog.setMessage(R.string.message_login_fail_n_times);
										dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface id, int which) {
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
							if (WhiteListManager.getInstance().showLoginDialog() && showLoginDialog(url)) {
								processLogin(url, true);
								return;
							}
						}

						switch( statusCode ){
						case HttpStatus.SC_OK:
							failPassword.clear();
							client.syncCookies(connectTo);
							final String historyUrl = connectTo;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									webview.loadDataWithBaseURL(connectTo, data, "text/html", "UTF-8", historyUrl);

									if (nonSendReportExists() && !showClashReport) {
										showClashReport = true;
										ClashReporter.bugreport(BizReisen.this);
									}
								}
							});
							break;
						case HttpStatus.SC_NOT_FOUND:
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
								showDialog(StartCheckActivityHelper.HIDDEN);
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
						if(!isFinishing()){
							stopC1LoginProgress();
						}
					}
				}
			}
		}).start();
	}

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

	public static void clearLogStartTime(Context context) {
		SharedPreferences.Editor edit = context.getSharedPreferences("SHARED_PREFERENCE_LOG_OUTPUT_SETTING", MODE_PRIVATE).edit();
		edit.putString(context.getString(R.string.pref_key_log_output_date_time), "-1");
		edit.commit();
	}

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

				findViewById(R.id.menulist_scroll).setVisibility(StartCheckActivityHelper.HIDDEN);
				AutoLoginFormData af = AutoLoginFormData.getInstance();
				af.reset();
				af.setUrl(url);
				webview.loadUrl(url);
			}
		});
		return view;
	}

	private FrameLayout createFrameLayout() {
		int pad = StartCheckActivityHelper.MENU_MARGIN;
		FrameLayout layout = new FrameLayout(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(0, pad, 0, pad);
		layout.setLayoutParams(param);
		return layout;
	}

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
}
