package jp.co.sollevel.miraitb;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.log.ClashReporter;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.DeviceManager;
import jp.co.sollevel.miraitb.tools.DialogUtil;
import jp.co.sollevel.miraitb.tools.FileUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class BizReisen extends BaseActivity {

    private WebView webview;

    private ProgressDialog mProgressDialog;

    private List<WindowInfo> windowStateList = new ArrayList<WindowInfo>();

    private NotificationManager mNotificationManager;

    private boolean isSSL = false;

    private String sslURL = null;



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
                    mApp.clearClipboard();
                    finish();


                    mApp.kill();
                } else if (which == mWhichResetPassword) {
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


    private void sslStart(String url) {
        isSSL = true;
        sslURL = url;
    }

    private void sslEnd() {
        isSSL = false;
        sslURL = null;
    }


    private void startC1LoginProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(this.getString(R.string.processing_login));
        mProgressDialog.show();
    }

    private boolean startupCheck() {
        boolean ret = false;
        if (DeviceManager.isUsbConnected(this)) {
            DialogUtil.create(this, StartCheckActivitya.l, null, null).show();
            ret = true;
            DLog.error("USB\u30b1\u30fc\u30d6\u30eb\u304c\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u3059\u3002");
        } else if (DeviceManager.isUsbDebugMode(this)) {
            DialogUtil.create(this, 23, null, null).show();
            ret = true;
            DLog.error("USB\u30c7\u30d0\u30c3\u30b0\u30e2\u30fc\u30c9\u304c\u6709\u52b9\u306b\u306a\u3063\u3066\u3044\u307e\u3059\u3002");
        } else if (!DeviceManager.checkNetworkConnection(this)) {
            DialogUtil.create(this, StartCheckActivitya.C, null, null).show();
            ret = true;
            DLog.error("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3057\u3066\u3044\u307e\u305b\u3093\u3002");
        }
        return ret;
    }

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

    public void allReset() {
        allReset(true);
    }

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

    public void allResetOnHandler() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                allReset();
            }
        });
    }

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

    public void clearNotification() {
        mNotificationManager.cancel(1);
    }

    public void deleteCache() {
        for (String s : fileList()) {
            deleteFile(s);
        }
        deleteFolder(new File(getApplicationContext().getFilesDir().getPath() + "/"
                + "docan"));
    }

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

    public void front() {
        Intent serviceStart = new Intent(this, CBRService.class);
        startService(serviceStart);
        stopService(serviceStart);
    }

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
}
