package jp.co.sollevel.miraitb;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.security.KeyStore;

import jp.co.mivarix.proxy.AmacheAuthHelper;
import jp.co.mivarix.proxy.AmacheProxyHelper;
import jp.co.mivarix.proxy.exception.HandleException;
import jp.co.mivarix.proxy.pipeline.ISessionHandler;
import jp.co.mivarix.proxy.ssl.NoSecuritySSLSocketFactory;
import jp.co.mivarix.proxy.webView.AmacheSessionHelper;
import jp.co.sollevel.miraitb.app.ActivationManager;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.ProxyManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.log.ClashReporter;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.DeviceManager;
import jp.co.sollevel.miraitb.tools.DialogUtil;
import jp.co.sollevel.miraitb.tools.FileUtil;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity {
	private boolean mReady;
	
	private ReferJavascriptInterface referJsInterface = null;
    private boolean firstStartup = false;
	
	private static int CACHE_SIZE;
	private static boolean flickLoginCall;
	
	private WebView webview;
	
	private WebViewClient mWebViewClient;
	private static String useragent;
    
    private WindowManager mWindowManager;
    private TextView mDialogText;

    String mHost;
    String mRealm;
    HttpAuthHandler mHttpAuthHandler;
    AlertDialog mHttpAuthenicationDialog;
    AlertDialog mMoveDialog;
    Uri uri;

    private ValueCallback<Uri> mUploadMessage = null;
    private ValueCallback<Uri[]> mUploadMessage5 = null;
	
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
			if (mApp.isHomepageChanged() && firstStartup == false) {
				resetProxySetting();
				showDialog(41);
				break;
			}
			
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
			default:
				if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.NoConnection) {
					webview.loadUrl("file:///android_asset/error.html");
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.APP_BLACKLIST) {
                    DialogUtil.sendShowDialogIntent(this, 21);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_SETTING_ERROR) {
                    DialogUtil.sendShowDialogIntent(this, 26);
				} else if (WhiteListManager.getInstance().getStatus() == WhiteListManager.Status.ADDRESS_BOOK_ERROR) {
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
            WhiteListManager.getInstance().setStatus(WhiteListManager.Status.Complete);
            controlHomepageButton();
            preLoginAndErrorCheck(null);
            break;

		case 18:
			switch (resultCode) {
			case RESULT_OK:
				processStartupSecond();
				break;
			default:
				DialogUtil.sendShowDialogIntent(this, 32);
				break;
			}
			break;
			
		case 16: {
		        if(shouldLogin()) {
		    	    showC1LoginDialogOnUIThread(mApp.getHomepage());
	      	}
	    }
		    break;
			
		case 21:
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

			int focusId = mHttpAuthenicationDialog.getCurrentFocus().getId();
			
			showHttpAuthenication(mHttpAuthHandler, mHost, mRealm, id, password, focusId);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (WhiteListManager.isApiUpper14()) {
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
		
		if (StringUtil.isEmpty(url) && StringUtil.isEmpty(port) && StringUtil.isProxyCode(mApp.getHomepageOrg())) {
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
					return;
				}
			}
			proxyMng.setAmachPass(pwd);
			proxyMng.setProxyCode(mApp.getHomepageOrg());
			proxyMng.setLicense(license);
		}
		
		webview = (WebView) findViewById(R.id.main_webview);
		
		webview.setOnLongClickListener(new DisableLongCliskListener()); 
		
		initWebView(webview);
		
		//キャッシュ・履歴・Cookieの初期化
		ClearCache(true, true);
				
		WebSettings settings = webview.getSettings();
		initWebSettings(settings);
		
		initWidget();
		initNotification();
		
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
}
