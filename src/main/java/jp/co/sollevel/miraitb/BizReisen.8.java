package jp.co.sollevel.miraitb;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.HashMap;
import java.util.List;
import jp.co.mivarix.proxy.webView.AmxWebViewClient;
import jp.co.sollevel.miraitb.app.ActivationManager;
import jp.co.sollevel.miraitb.app.AutoLoginFormData;
import jp.co.sollevel.miraitb.app.AutoLoginInfo;
import jp.co.sollevel.miraitb.app.FormAuth;
import jp.co.sollevel.miraitb.app.MenuInfo;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity {

	/** WebViewオブジェクト */
	private WebView webview;

	/** タイトルエリア（親） */
	private LinearLayout mLinearTitle;

	private ImageView mIvReload;

	private ImageView mIvStop;

	private String lastURL = null;

	private HashMap<String, String> cacheMap = new HashMap<String, String>();

	private NotificationManager mNotificationManager;

	private Notification mSslNotification;

	private AutoLoginStatus autoLoginStatus = AutoLoginStatus.NONE;

	private static String startupURL;

	private enum GeoLocationStatus {
		NONE, YES, NO
	}

	public enum AutoLoginStatus {
		NONE, MENU_TAPPED, STARTUP
	}

	/**
	 * Web Viewクライアント
	 */
	class AmacheWebViewClient extends AmxWebViewClient {
	
		boolean webviewHide = false;

		static {
			StartCheckActivityConstants.init();
		}

		public AmacheWebViewClient() {
		}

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
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Log.d("BizReisen", "onPageStarted:" + url);
			
			if(autoLogin(url)){
				view.setVisibility(View.INVISIBLE);
				webviewHide = true;
			}
			
			WhiteListManager whiteListManager = WhiteListManager.getInstance();
			
			if (!"file:///android_asset/error.html".equals(url)){
				switch(whiteListManager.getStatus()){
				case Ready:
				case NowLoading:
					// データ更新確認ダイアログ
					showDialog(25); 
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
			
			Log.d("BizReisen", "onPageFinished");
			if(!webviewHide){
				view.setVisibility(View.VISIBLE);
			}
			setProgressBarVisibility(false);
			setProgressBarIndeterminateVisibility(false);
			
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
					view.loadUrl("javascript:" + formAuth.getOnclick());
				}
			}
			
			webviewHide = false;
			lastURL = url;
		}

		

		private boolean autoLogin(String url) {
			List<FormAuth> formAuthList = WhiteListManager.getInstance().getFormAuthList();
			
			if(formAuthList != null){
				for(FormAuth formAuth : formAuthList){
					if(url.contains(formAuth.getUrl())){
						String lastUrlFritst = formAuth.getUrl();
						
						if(lastUrlFritst.lastIndexOf(StartCheckActivityConstants.URL_SEPARATOR)> 0 ){
							lastUrlFritst = lastUrlFritst.substring(0, lastUrlFritst.lastIndexOf(StartCheckActivityConstants.URL_SEPARATOR));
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
	
}
