package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import jp.co.sollevel.miraitb.app.AutoLoginFormData;
import jp.co.sollevel.miraitb.app.AutoLoginInfo;
import jp.co.sollevel.miraitb.app.FormAuth;
import jp.co.sollevel.miraitb.app.MenuInfo;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.app.ProxyManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity {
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
	
	private static GeoLocationStatus geoLocationStatus;
	
	private ImageView mIvBookmark;
	private ImageView mIvMore;
	private ImageView mIvReload;
	private ImageView mIvStop;
	private ImageView mIvClose;
	private ProgressBar mPbWebView;
	private LinearLayout mLinearTitle;
	
	private List<WindowInfo> windowStateList = new ArrayList<BizReisen.WindowInfo>();
	private WebView webview;
	
	// SSLページかどうか判定
	private boolean isSSL = false;
	private String sslURL = null;
	
	// URLをキーにしたキャッシュクリアの通知を管理するマップ
	private HashMap<String, String> cacheMap = new HashMap<String, String>();
	
	// 最後に表示したURL
	private String lastURL = null;
	
	// 自動ログインの状態
	private AutoLoginStatus autoLoginStatus = AutoLoginStatus.NONE;
	private NotificationManager mNotificationManager;
	private Notification mSslNotification;
	
	// アプリ起動時のURL
	private static String startupURL;
	
	class MyWebChromeClient extends WebChromeClient {
		private int mProgress = 0;
		
		static {
			StartCheckActivity.initialize();
		}
		
		public MyWebChromeClient() { }
        @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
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

        	Context context = view.getContext();
        	webview.setVisibility(View.GONE);
        	
        	if (windowStateList.size() == 0) {
        		mIvBookmark.setVisibility(View.INVISIBLE);
        		mIvMore.setVisibility(View.GONE);
        		mIvClose.setVisibility(View.VISIBLE);
        	}
        	
            WebView newWebView = new WebView(context);
            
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
            subLayout.addView(newWebView, 0);
            
            WebView.WebViewTransport trans = (WebView.WebViewTransport) resultMsg.obj;
            trans.setWebView(newWebView);
            resultMsg.sendToTarget();
            webview.requestFocus(View.FOCUS_DOWN);
            
            if (windowStateList.size() > 0) {
            	ImageView ivLogo = ((ImageView)findViewById(R.id.iv_go_home));
            	ivLogo.setVisibility(View.GONE);
            }
            
            return true;
        }
    	
    	@Override
    	public void	onProgressChanged (WebView view, int progress) {
    		super.onProgressChanged(view, progress);
    		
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
			closePopupWindow();
		}
		
		 @Override
		 public boolean onShowFileChooser(
	             WebView webView, ValueCallback<Uri[]> filePathCallback,
	             WebChromeClient.FileChooserParams fileChooserParams) {
			 mUploadMessage5 = filePathCallback;
			 Intent intent = new Intent(BizReisen.this, ChooseFileActivity.class);
			 startActivityForResult(intent,
					 StartCheckActivity.REQUEST_CODE_FILE_CHOOSER);
			 return true;
	    }
		 
		 public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			 openFileChooser(uploadMsg, "", "");
		 }

		 public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			 openFileChooser(uploadMsg, acceptType, "");
		 }

		 public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			 mUploadMessage = uploadMsg;
			 Intent intent = new Intent(BizReisen.this, ChooseFileActivity.class);
			 startActivityForResult(intent,
	                    StartCheckActivity.REQUEST_CODE_FILE_CHOOSER);
     }
    	
    }
	
	class MyWebViewClient extends WebViewClient {
		boolean webviewHide = false;
		
		static {
			StartCheckActivity.initialize();
		}
		
		public MyWebViewClient() { }
		
		/**
		 * リダイレクト時にJavaScriptで自動ログインする必要のあるWebアプリであるかチェック
		 * 
		 * @param url URL
		 * @return true:自動ログインする／false:しない
		 */
		private boolean autoLogin(String url) {
			WhiteListManager whitelist = WhiteListManager.getInstance();
			List<FormAuth> formAuthList = whitelist.getFormAuthList();
			
			if (formAuthList != null) {
				for( FormAuth formAuth : formAuthList ) {
					if (url.contains(formAuth.getUrl())) {
						// サービスコードの直前まで取得
						int idx = formAuth.getUrl().lastIndexOf(StartCheckActivity.URL_SPLIT_CHAR);
						String tmpUrl = formAuth.getUrl();
						if (idx > 0) {
							tmpUrl = tmpUrl.substring(0,idx);
						}

						if(!lastURL.contains(tmpUrl)) {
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
			resend.sendToTarget();
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("BizReisen","onPageFinished");
			DLog.log("MyWebViewClient onPageFinished url = " + url);
			// 要素非表示ページを表示する
			if (!webviewHide) {
				view.setVisibility(View.VISIBLE);
			}
			
			// ロード完了したのでプログレスバー非表示
			setProgressBarVisibility(false);
			setProgressBarIndeterminateVisibility(false);
			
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
						@SuppressWarnings("deprecation")
						PendingIntent mPendingIntent = PendingIntent.getActivity(getApplication(), 0, null, 0);
						@SuppressWarnings("deprecation")
						String setTitle = getString(R.string.notification_title_https);
						@SuppressWarnings("deprecation")
						String setMessage = url;
						mSslNotification.setLatestEventInfo(getApplication(), setTitle, setMessage, mPendingIntent);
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
	
	class WindowInfo {
		private WebView webview = null;
		private boolean isSSL = false;
		private String sslURL = null;
		
		public WindowInfo(WebView webview, boolean isSSL, String sslURL) {
			this.webview = webview;
			this.isSSL = isSSL;
			this.sslURL = sslURL;
		}
		
		public String getSslURL() {
			return sslURL;
		}

		public WebView getWebView() {
			return webview;
		}
		
		public boolean isSsl() {
			return isSSL;
		}
		
	}
	
	
	// ウィンドウを削除する処理
	final private class RemoveWindow implements Runnable {
		
		@Override
		public void run() {
			removeWindow();
		}
		
	}
	

	
	private ValueCallback<Uri> mUploadMessage = null;
	private ValueCallback<Uri[]> mUploadMessage5 = null;

}
