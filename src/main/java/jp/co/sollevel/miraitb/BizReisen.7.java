package jp.co.sollevel.miraitb;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.mivarix.proxy.AmxProxy;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.AutoLoginFormData;
import jp.co.sollevel.miraitb.app.MenuInfo;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.ProxyManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.tools.DeviceManager;
import jp.co.sollevel.miraitb.tools.DialogUtil;
import jp.co.sollevel.miraitb.tools.FileUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity {
    private static int CACHE_SIZE;
    private ProgressDialog mProgressDialog;
    private WindowManager mWindowManager;
    private LinearLayout mLinearTitle;
    private boolean mReady;
    private TextView mDialogText;
    private WebView webview;
    private AlertDialog mC1LoginDialog;
    private AutoLoginStatus autoLoginStatus = AutoLoginStatus.NONE;
    private static boolean loginAfterSleep;
    private static String startupURL;
    public enum AutoLoginStatus {
        NONE,
        MENU_TAPPED,
        STARTUP,
    }

    //Dialog*********************************
    protected Dialog onCreateDialog(int id) {
        Log.d("BizReisen", "onCreateDialog");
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
        Log.d("BizReisen", "onNewIntent");
        if(OriginalApplication.BizreisenForceRestart){
            OriginalApplication.BizreisenForceRestart = false;
        } else {
            OriginalApplication.backgroundTime = 0;
            super.onNewIntent(intent);
        }
    }
    protected void onPause() {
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
        if(loginAfterSleep){
            loginAfterSleep = false;
            ActivityMapManager.getInstance().getRootActivity().preLogin(mApp.getHomepage());
        }
    }
    public void preLogin(String startupURL) {
        boolean showLoginDialog = WhiteListManager.getInstance().showLoginDialog();
        String startUrl = startupURL;
        boolean autoLogin = showLoginDialog(startupURL);
    	if (showLoginDialog && !autoLogin && !StringUtil.isProxyCode(ProxyManager.getInstance().getProxyCode())) {
    		startUrl = getStartupUrl(startupURL);
    	}
        if (!WhiteListManager.getInstance().checkUrlWhiteList(startUrl)) {
			showDialog(StartCheckActivitya.S);
    	} else {
	        String loginUrl = startUrl;
	        if (StringUtil.isProxyCode(mApp.getHomepageOrg())) {
	            // Proxy mode: load the first menu entry, if any
	            List<MenuInfo> menuInfos = MenuListManager.getInstance().getMenuInfo(getContentResolver());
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

    public void removeWebView() {
        closeAllPopupWindow();
        LinearLayout uiLayout = (LinearLayout)findViewById(R.id.main_layout);
        uiLayout.removeView(webview);
        uiLayout.removeView((LinearLayout)findViewById(R.id.menu_bar));
    }

    public void restart() {
        finish();
        clearNotification();
        mApp.prepareKill();
    }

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
}
