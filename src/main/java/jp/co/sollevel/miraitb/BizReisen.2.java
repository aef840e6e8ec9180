package jp.co.sollevel.miraitb;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import jp.co.sollevel.miraitb.app.MenuInfo;
import jp.co.sollevel.miraitb.app.MenuListManager;
import jp.co.sollevel.miraitb.app.ProxyManager;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseActivity;
import jp.co.sollevel.miraitb.http.client.C1HttpClient;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.tools.DateUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizReisen extends BaseActivity {
    private static final String TAG = "BizReisen";
    private static final String FILE_GN = "filegn";
    private static final String MAIL_GN = "mailgn";
    private static final String LOGIN_URL = "Login.do";
    private static final String SOCCER_AUTOLOGIN_URL = "StartPage.do";
    private static final String COLON = "|";
    private static final String PROXY_JSON_SERVER = "https://mdmbrowser.sollevel.biz/amache/";
    private static final String LOGIN_URL_FILENAME = "/c1login";

    private NotificationManager mNotificationManager;
    private Notification mSslNotification;

    private HashMap<String, String> cacheMap = new HashMap<String, String>();

    private ImageView mIvGoBack;
    private ImageView mIvGoBackEnable;

    private WebView webview;
    private static String useragent;

    private static String password;

    private WebViewClient mWebViewClient;
    private MyWebChromeClient mWebChromeClient;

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

    private TextView createTextView(String title) {
        TextView tv;
        tv = new TextView(this);
        tv.setHeight(StartCheckConstants.textHeight);
        tv.setText("　" + title);
        tv.setGravity(StartCheckConstants.textGravity);
        tv.setTextSize(16);
        tv.setTextColor(Color.WHITE);
        return tv;
    }

    private void deleteAllBookmark() {
        SQLiteDatabase db = new DBHelper(this).getWritableDatabase();
        db.delete("tbl_bookmark", null, null);
        db.close();
    }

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

    private void deleteOldClashReport() {
        String[] param = { "id", "datetime" };
        SQLiteDatabase db = (new ClashLogDataBaseHelper(this)).getWritableDatabase();
        Cursor cursor = db.query("tbl_clash_report", param, null, null, null, null, null, null);

        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            String id = cursor.getString(0);
            String datetime = cursor.getString(1);
            
            if (DateUtil.expiration(datetime)) {
                deleteTable(db, id);
            }
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
    }
    
    private static void deleteTable(SQLiteDatabase db, String id) {
        String whereClause = "id = ?";
        String[] whereArgs = { id };
        db.delete("tbl_clash_report", whereClause, whereArgs);
    }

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
        }
        Log.d(TAG, "authUrl=" + authUrl); //$NON-NLS-1$

        return authUrl;
    }

    private JSONArray getAmachPassFromJson(final JSONObject json) {
        JSONArray amachePass = null;
        try {
            amachePass = json.getJSONArray("amache_pass");
        } catch (JSONException e) {
            // Don't do anything.
        }
        return amachePass;
    }

    private String getJsonStr(String url) throws IOException {
        C1HttpClient httpClient = new C1HttpClient(this);
        HttpResponse response = httpClient.executeForJson(url);
        if (response == null) {
            return null;
        }
        return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
    }

    private String getLicenseFromJson(final JSONObject json) {
        String license = null;
        try {
            license = json.getString("license");
        } catch (JSONException e) {
            // Don't do anything.
        }
        return license;
    }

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
                        amachePass += COLON;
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

    public static String getStartupUrl(String webui) {
        String tercem = webui;
        if (webui == null || webui.length() == 0) {
            return tercem;
        }
        if (tercem.endsWith("/")) {
            tercem = tercem.substring(0, (tercem.length() - 1)); // Remove
                                                                        // last slash.
        }
        int pos = tercem.lastIndexOf("/");
        if (pos != -1) {
            tercem = tercem.substring(0, pos);
            tercem = tercem + LOGIN_URL_FILENAME;
        }
        return tercem;
    }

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

    private String getVersion() {
        String version = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), StartCheckConstants.packageInfoFlags);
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

    private void goBackWebPage() {
        WebBackForwardList bfList = webview.copyBackForwardList();
        int idx = bfList.getCurrentIndex();
        if (idx <= 0) {
            return;
        }
        WebHistoryItem bfItem = bfList.getItemAtIndex(idx - 1);
        String url = null;
        if (bfItem.getOriginalUrl() != null) {
            url = bfItem.getOriginalUrl();
        }
        else {
            url = bfItem.getUrl();
        }
        if (cacheMap.containsKey(url)) {
            String html = cacheMap.get(url);
            webview.loadDataWithBaseURL(url , html, "text/html", "UTF-8", url);
            mIvGoBack.setVisibility(StartCheckConstants.visibleValue);
            mIvGoBackEnable.setVisibility(View.VISIBLE);
        }
        else {
            webview.goBack();
        }
    }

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

    private void initNotification() {
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (!WhiteListManager.isApiUpper11()) {
            mSslNotification = new Notification();
            mSslNotification.icon = R.drawable.ssl;
            mSslNotification.tickerText = getString(R.string.notification_title_https);
            mSslNotification.when = System.currentTimeMillis();
            mSslNotification.flags = StartCheckConstants.notificationFlags;
        }
    }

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
}
