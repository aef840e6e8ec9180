/*
 * Holds process-wide state for the app and drives its shutdown. On creation it records the launch
 * time, puts the debug log under the data directory, registers screen on/off receivers, loads
 * default settings from string resources into static fields and turns cookies on. Two Timers run
 * periodic tasks every 200 ms or 1000 ms. Every kill path wipes the cache directory through
 * commonKillProcess and kills the process only while viewerPackageName is empty. Otherwise it
 * records mFinishTime and leaves the process alive. The homepage and whitelist getters combine
 * stored preferences with the menu and whitelist managers.
 */
package jp.co.sollevel.miraitb.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.mivarix.proxy.AmxProxy;
import jp.co.sollevel.miraitb.BizReisen;
import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.ModelChecker;
import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.log.DLog;
import jp.co.sollevel.miraitb.receiver.ScreenOffReceiver;
import jp.co.sollevel.miraitb.receiver.ScreenOnReceiver;
import jp.co.sollevel.miraitb.timertask.BackgroundTask;
import jp.co.sollevel.miraitb.timertask.ThinkFreeTask;
import jp.co.sollevel.miraitb.tools.FileUtil;
import jp.co.sollevel.miraitb.tools.PreferenceUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

/**
 * Application クラスを継承したクラスです。
 * ファイルキャッシュ以外の各種キャッシュ等を削除したり、アプリの終了処理実行します。
 * 
 */
public class OriginalApplication extends Application implements Constants {

    private static final String TAG = "OriginalApplication";

    /** インテント用 アプリ起動開始フラグ */
    public static final String ACTION_PROCESS_START = "action_process_start";
    /** インテント用 アプリ終了フラグ */
    public static final String ACTION_FINISH = "action_finish";
    /** インテント用 設定アクション */
    public static final String ACTION_SETTING = "action_setting";
    /** インテント用 認証・読み込みアクション */
    public static final String ACTION_AUTH_AND_LOAD = "action_auth_and_load";

    /**
     * Set to true only by prepareKill; nothing in this class resets it.
     */
    public static boolean isShutdown = false;
    public static boolean isResumeShutdown = false;

    /** シャットダウンタイマーのスレッド時間間隔（基本） */
    private static final long BACKGROUND_TASK_PERIOD = 1000L;
    /** シャットダウンタイマーのスレッド時間間隔（AQUOS向け対応） */
    private static final long BACKGROUND_TASK_PERIOD_SHORT = 200L;
    /** キャッシュ削除の再確認回数 */
    private static final int RETRY_LIMIT = 10;

    /** プロセスキルされる時刻を保持する */
    public static long mFinishTime = 0;
    /** バックグランドとなった時刻を保持する */
    public static long backgroundTime = 0;
    /** ユーザログインセッションがタイムアウトしたかどうかのフラグ */
    public static boolean sessionTimeout = false;

    /** アプリケーション起動時刻（ミリ秒）を保持する変数 */
    private long mLaunchTime = 0;

    /** スクリーンオン処理イベントを処理するレシーバ */
    private ScreenOnReceiver mScreenOnReceiver;
    /** スクリーンオフ処理イベントを処理するレシーバ */
    private ScreenOffReceiver mScreenOffReceiver;

    /** バックグランド処理管理用のタイマー */
    private Timer mTimer;

    /** シンクフリー対策のタイマー */
    private Timer thinkFreeTimer = null;

    /** バックグランド処理を行うスレッド */
    private BackgroundTask mBackgroundTask;

    /**
     * loadDefaultValues fills these from string resources during onCreate, so they stay null or
     * false until then.
     */
    public static String DEFAULT_HOMEPAGE;
    public static String DEFAULT_HOMEPAGE2;
    public static String DEFAULT_PASSCODE;

    public static boolean DEFAULT_RESTRICTION;

    public static boolean DEFAULT_LIMIT_BOOKADD;
    /**
     * loadDefaultValues overwrites DEFAULT_LIMIT_BOOKDISP as well, so its initial false only holds
     * before onCreate; DEFAULT_LOG_OUTPUT is not loaded there and keeps false unless assigned from
     * outside.
     */
    public static boolean DEFAULT_LIMIT_BOOKDISP = false;
    public static boolean DEFAULT_LIMIT_URL;
    public static boolean DEFAULT_LOG_OUTPUT = false;

    /**
     * These three flags are only stored and returned through their getters and setters; nothing in
     * this class reads them.
     */
    private boolean isHomepageChanged = false;//HOMEPAGEとSHOMEPAGEが変更されたかどうかのフラグ
    private boolean isWhitelistChanged = false;//ホワイトリストが変更されたかどうかのフラグ
    private boolean isActivationCodeChanged = false;

    /**
     * Package names of external viewers that are open. Whenever this set is non-empty, every kill
     * path leaves the process running, and it is cleared just before killProcess. It is a static
     * set with no locking and is read from Timer threads as well as from callers.
     */
    public static Set<String> viewerPackageName = new HashSet<String>();
    public static ComponentName COMPONENT_NAME = null;
    public static boolean BizreisenForceRestart = false;

    /**
     * キャッシュを削除し、自アプリケーションのプロセスキルを試みるスレッドを起動する
     */
    public void taskKill() {
        // The cache size is the recursive byte total under getCacheDir; zero means nothing is left
        // to delete, so the kill decision is made at once.
        if (getCacheSize() == 0) {
            Log.d(TAG, "Cache is cleared.");
            processKillWithJudgement(); // アプリが動いてるかもしれないので、処理を先にチェックする 
        } else {
            // キャッシュ削除の再実行
            FileUtil.deleteCacheDir(getCacheDir());
            // The root activity may be null, and then only the file-level delete above runs before
            // the recheck is scheduled.
            final BizReisen br = ActivityMapManager.getInstance().getRootActivity();
            if (br != null) {
                Log.d(TAG, "☆★☆キャッシュを強制削除します。☆★☆");
                try {
                    // Exceptions from the activity-side clearing are logged and swallowed, so the
                    // recheck below is scheduled anyway.
                    br.ClearCache(true, false);
                    br.clearNotification();
                } catch (Exception e) {
                    Log.e(TAG, "キャッシュ削除時にエラー", e);
                }
            }

            // 再確認のための処理を予約
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // retry is a static counter that only forceKill resets, so it keeps counting
                    // across the nested taskKill rounds started below.
                    retry++;
                    Log.d(TAG, "Cache is remain.Timer start.[" + retry + "] times");
                    // Example: each round waits 100 ms before this check and another 100 ms before
                    // taskKill runs again, so the tenth check (retry == 10) comes about 2 s after
                    // the first call and forces the kill decision whatever cache remains.
                    if (retry == RETRY_LIMIT) {
                        // 規定回数確認を実施しても削除されなかった場合は強制的に終了処理実行
                        processKillWithJudgement();// アプリが動いてるかもしれないので、処理を先にチェックする
                    } else if (getCacheSize() == 0) {
                        // 残っていたキャッシュが削除された場合
                        processKillWithJudgement();// アプリが動いてるかもしれないので、処理を先にチェックする
                    } else {
                        // キャッシュ削除の再実行
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Re-enters taskKill from a fresh Timer thread; it deletes the
                                // cache again and schedules the next check.
                                taskKill();
                            }
                        }, 100);
                    }
                }
            }, 100);
        }
    }

    /**
     * アプリケーションのリトライ回数
     * The recursive number of times
     */
    static int retry = 0;

    /**
     * Applicationの共通KILL処理
     * キャッシュを削除し、外部ビューワ未起動ならタイマータスクを停止する。
     * @param officeViewerRunning 外部ビューワ連携フラグ
     */
    private void commonKillProcess(boolean officeViewerRunning) {
        // Every kill path wipes the cache directory before it decides anything else.
        FileUtil.deleteCacheDir(getCacheDir());

        if (officeViewerRunning) {
            // Keeps the time of the first kill that an open viewer deferred; later calls leave it
            // alone while it is non-zero.
            if (mFinishTime == 0) {
                mFinishTime = System.currentTimeMillis();
            }
        } else {
            // With no viewer open, both timers are cancelled so their tasks stop running before
            // the caller kills the process.
            stopBackgroundTask();
            stopThinkFreeTask();
        }
    }

    /**
     * Walks the tree recursively and adds each file's byte length to total. A path whose listFiles
     * returns null adds nothing. Example: a cache with a 300-byte file and a subfolder holding a
     * 200-byte file gives 0 + 300 + 200 = 500.
     */
    private int count(final File file, int total) {
        File[] files = file.listFiles();
        if (files == null) {
            return total;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                total = count(f, total);
            } else {
                total += f.length();
            }
        }
        return total;
    }

    /**
     * キャッシュサイズ取得
     * @return キャッシュサイズ（バイト）
     */
    private int getCacheSize() {
        return count(getCacheDir(), 0);
    }

    /**
     * A viewer counts as running whenever the set holds at least one name.
     */
    private boolean isOfficeViewerRunning() {
        return viewerPackageName != null && viewerPackageName.size() > 0;
    }

    /**
     * Shared tail of taskKill: wipes the cache, then clears the set and kills the own process only
     * when no viewer is registered.
     */
    private void processKillWithJudgement() {
        boolean officeViewerRunning = isOfficeViewerRunning();
        commonKillProcess(officeViewerRunning);
        if (officeViewerRunning) {
            // 外部ビューワが起動している場合、キル処理しない
        } else {
            viewerPackageName.clear();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 内部filesディレクトリのファイルを削除する
     */
    class Thread_cleanInternalDir implements Runnable {
        public void run() {
            // The path is built from the package name under /data/data. Only direct children are
            // deleted and each delete result is ignored, so File.delete leaves any non-empty
            // subdirectory in place.
            File folder = new File("/data/data/" + getPackageName() + "/" + "files");
            if (folder.exists()) {
                File[] deleteFiles = folder.listFiles();
                for (File f : deleteFiles) {
                    Log.d(TAG, "delete file:" + f.getPath());
                    f.delete();
                    }
                }
            }
    }

    // --------------------------------------------------------------

    /**
     * ルートActivityのWebViewを削除する
     */
    public void removeWebView() {
        // Delegates to the root activity returned by ActivityMapManager.
        final BizReisen br = ActivityMapManager.getInstance().getRootActivity();
        br.removeWebView();
    }

    /**
     * 各種レシーバ登録
     */
    private void registReceivers() {
        // スクリーンオン処理のレシーバ登録
        mScreenOnReceiver = new ScreenOnReceiver(this);
        // Both receivers get this Application. Registration errors are swallowed, so the fields
        // are set even if a registration failed.
        mScreenOffReceiver = new ScreenOffReceiver(this);
        try {
            registerReceiver(mScreenOnReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_ON));
            registerReceiver(mScreenOffReceiver, new IntentFilter(
                    Intent.ACTION_SCREEN_OFF));
        } catch (Exception e) {
        }
    }

    /**
     * 内部ファイルを別スレッドで削除する
     */
    public void cleanInternalDir() {
        // Runs on a plain new thread so the caller is not blocked; the caller gets no handle to
        // wait for it.
        new Thread(new Thread_cleanInternalDir()).start();
    }

    private void loadDefaultValues() {
        DEFAULT_HOMEPAGE = getString(R.string.default_homepage);
        // Boolean.valueOf is true only for the text "true" in any letter case, so any other
        // resource text reads as false.
        DEFAULT_RESTRICTION = Boolean.valueOf(getString(R.string.default_restriction));
        DEFAULT_LIMIT_BOOKADD = Boolean.valueOf(getString(R.string.default_limit_bookadd));
        DEFAULT_LIMIT_BOOKDISP = Boolean.valueOf(getString(R.string.default_limit_bookdisp));
        DEFAULT_LIMIT_URL = Boolean.valueOf(getString(R.string.default_limit_url));
        DEFAULT_PASSCODE = getString(R.string.default_passcode);
    }

    private String preActivity;
    private String topActivty;
    private String userAgent;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        setLaunchTime(System.currentTimeMillis());
        // DLog writes into the log folder under the app's data directory.
        DLog.DIR_PATH = getApplicationInfo().dataDir + "/log/";

        /* レシーバ登録 */
        registReceivers();
        // Defaults are loaded here because getHomepage falls back to DEFAULT_HOMEPAGE when no
        // homepage is stored.
        loadDefaultValues();
        // CookieSyncManager has to be created before its instance is used; cookies are then
        // accepted app-wide.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public void startBackgroundTask() {
        Log.d(TAG, "startBackgroundTask");
        // タイマーが動いていたらキャンセル
        if (mTimer != null) {
            // Cancelling the old Timer first means repeated calls never leave two background tasks
            // on this timer.
            mTimer.cancel();
        }

        // タイマーを開始
        mTimer = new Timer();
        // 実行タスクの設定
        mBackgroundTask = new BackgroundTask(this);
        // Intervalを設定
        // 端末ごとの設定を分岐
        if (ModelChecker.isSharp205SH()) {
            // The first run is immediate. Models that ModelChecker flags poll every 200 ms, and
            // all others every 1000 ms; both flagged branches schedule the same period.
            mTimer.schedule(mBackgroundTask, 0, BACKGROUND_TASK_PERIOD_SHORT);
        } else if (ModelChecker.isSharp()) {

            mTimer.schedule(mBackgroundTask, 0, BACKGROUND_TASK_PERIOD_SHORT);
        } else {
            mTimer.schedule(mBackgroundTask, 0, BACKGROUND_TASK_PERIOD);
        }
    }

    /**
     * The stored whitelist is returned unchanged only when it is a URL and the stored homepage is
     * a proxy code; otherwise it is resolved against the homepage's host. Example: a stored value
     * "/list.xml" loses its leading slash and becomes getHost(homepage) + "list.xml", while an
     * empty value becomes getHost(homepage) + "whitelist/whitelist.xml".
     */
    public String generateWhitelist() {
        String whitelist = getWhitelist();
        if(!StringUtil.isURL(whitelist) || !StringUtil.isProxyCode(getHomepageOrg())) {
            String hp = getHomepage();
            String url = null;
            // A slash is appended before host extraction when it is missing; a null hp goes
            // straight to getHost.
            if(hp != null && !hp.endsWith("/")) {
                String tmpHp = hp + "/";
                url = StringUtil.getHost(tmpHp);
            } else {
                url = StringUtil.getHost(hp);
            }

            if(whitelist.length() > 0) {
                String tmpWl;
                if(whitelist.startsWith("/")) {
                    tmpWl = whitelist.substring(1);
                } else {
                    tmpWl = whitelist;
                }
                whitelist = url + tmpWl;
            } else {
                whitelist = url + "whitelist/whitelist.xml";
            }
        }
        return whitelist;
    }

    /**
     * Unlike startBackgroundTask, it does nothing while a timer already exists, so a second call
     * keeps the first schedule; it runs at once and then every 200 ms.
     */
    public void startThinkFreeTask() {
        if(thinkFreeTimer == null) {
            thinkFreeTimer = new Timer();
            ThinkFreeTask tfTask = new ThinkFreeTask(this);
            thinkFreeTimer.schedule(tfTask, 0, BACKGROUND_TASK_PERIOD_SHORT);
        }
    }

    public String getC1Username() {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_username, "");
    }

    public String getC1Password() {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_password, "");
    }

    /**
     * When the stored homepage is a proxy code, the URL of the first menu entry replaces it if the
     * menu has one. A slash is appended when the whitelist manager reports a login dialog, the
     * value lacks a trailing slash and StringUtil.isDigit is false for it.
     */
    public String getHomepage() {
        String hp = PreferenceUtil.getStringValue(this, R.string.pref_key_homepage, DEFAULT_HOMEPAGE);
        if(StringUtil.isProxyCode(hp)) {
            MenuListManager mm = MenuListManager.getInstance();
            if(mm.getFirstMenuInfo() != null) {
                hp = mm.getFirstMenuInfo().getUrl();
            }
        }
        if("".equals(hp)) {
            hp = "";
        } else if(WhiteListManager.getInstance().showLoginDialog() && !hp.endsWith("/") && !StringUtil.isDigit(hp)) {
            hp += "/";
        }
        return hp;
    }

    /**
     * Same as getHomepage except that a proxy code is kept as stored, and the fallback comes from
     * the resource directly, not from DEFAULT_HOMEPAGE.
     */
    public String getHomepageOrg() {
        String hp = PreferenceUtil.getStringValue(this, R.string.pref_key_homepage, getString(R.string.default_homepage));
        if("".equals(hp)) {
            hp = "";
        } else if(WhiteListManager.getInstance().showLoginDialog() && !hp.endsWith("/") && !StringUtil.isDigit(hp)) {
            hp += "/";
        }
        return hp;
    }

    public String getHomepage2() {
        // Joins the homepage with the path supplied by the whitelist manager through
        // StringUtil.concatURL.
        String spHomepage = WhiteListManager.getInstance().getHomepagePath();
        String homepage = getHomepage();
        return StringUtil.concatURL(homepage, spHomepage);
    }

    public String getWhitelist() {
        // A proxy-code homepage switches to the separate proxy whitelist preference; both
        // preferences default to empty.
        String wl = PreferenceUtil.getStringValue(this, R.string.pref_key_white_list, "");
        if(StringUtil.isProxyCode(getHomepageOrg())) {
            wl = PreferenceUtil.getStringValue(this, R.string.pref_key_proxy_whitelist, "");
        }
        return wl;
    }

    /**
     * 設定されたOfficeビューワのパッケージ名を返す
     * @return パッケージ名
     */
    public String getViewerPackageName() {
        return PreferenceUtil.getStringValue(this, R.string.pref_key_office_viewer, "");
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public String getPreActivity() {
        return preActivity;
    }

    public void setPreActivity(String preActivity) {
        this.preActivity = preActivity;
    }

    public String getTopActivty() {
        return topActivty;
    }

    public void setTopActivty(String topActivty) {
        this.topActivty = topActivty;
    }

    public long getLaunchTime() {
        return mLaunchTime;
    }

    private void setLaunchTime(long lt) {
        mLaunchTime = lt;
    }

    /**
     * デバッグ可能なビルドかどうかを返す
     * @return デバッグ可能ならtrue
     */
    public boolean isDebuggable() {
        // Reads FLAG_DEBUGGABLE from the installed ApplicationInfo; a package lookup failure
        // counts as not debuggable.
        PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so these cleanup steps
        // do not run on a real device.
        Log.d(TAG, "onTerminate");
        super.onTerminate();

        /* レシーバ削除 */
        unregistReceivers();
        AmxProxy.stop();
    }

    public void unregistReceivers() {
        // If the first unregister throws, for example because it was never registered, the second
        // is skipped; the fields are set to null either way.
        try {
            unregisterReceiver(mScreenOnReceiver);
            unregisterReceiver(mScreenOffReceiver);
        } catch (Exception e) {
        }
        mScreenOnReceiver = null;
        mScreenOffReceiver = null;
    }

    public boolean isHomepageChanged() {
        return isHomepageChanged;
    }

    public void setHomepageChanged(boolean isHomepageChanged) {
        this.isHomepageChanged = isHomepageChanged;
    }

    public void stopBackgroundTask() {
        // The null check lets this run when no timer exists; both references are dropped so that
        // startBackgroundTask builds fresh ones.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        mBackgroundTask = null;
    }

    public void stopThinkFreeTask() {
        if(thinkFreeTimer != null) {
            thinkFreeTimer.cancel();
        }
        thinkFreeTimer = null;
    }

    public boolean isWhitelistChanged() {
        return isWhitelistChanged;
    }

    public void setWhitelistChanged(boolean isWhitelistChanged) {
        this.isWhitelistChanged = isWhitelistChanged;
    }

    public boolean isActivationCodeChanged() {
        return isActivationCodeChanged;
    }

    public void setActivationCodeChanged(boolean isActivationCodeChanged) {
        this.isActivationCodeChanged = isActivationCodeChanged;
    }

    public void clearCache() {
        // Unlike taskKill, this deletes the cache directory only when a root activity exists, and
        // it ignores every exception.
        final BizReisen br = ActivityMapManager.getInstance().getRootActivity();
        if (br != null) {
            Log.d(TAG, "☆★☆キャッシュを強制削除します。☆★☆");
            try {
                br.ClearCache(true, true);
                br.clearNotification();

                FileUtil.deleteCacheDir(getCacheDir());
            } catch(Exception e) {
                //何もしない。
            }
        }
    }

    public void clearClipboard() {
        // On API 11 and later the primary clip is overwritten, once when long-click is prohibited
        // and otherwise 1000 times with an empty-text clip. Older APIs replace the text only when
        // there is some.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard 
                    = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if(DisableLongCliskListener.prohibitedLongClick()) {
                clipboard.setPrimaryClip(ClipData.newPlainText("　", "　"));
            } else {
                for(int i = 0;i < 1000;i++) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("　", ""));
                }
            }
        } else {
            android.text.ClipboardManager clipboard 
                    = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if(!TextUtils.isEmpty(clipboard.getText())) {
                clipboard.setText("　");
            }
        }
    }

    public void prepareKill() {
        isShutdown = true;
    }

    public void clash() {
        int clash_number = RETRY_LIMIT / 0 + 1;
    }

    public void timerCancel() {
        mTimer.cancel();
        thinkFreeTimer.cancel();
    }

    /**
     * Asks ActivityManager to restart each registered viewer package, then resets retry so that
     * taskKill gets its full ten checks. The set is not cleared here, so the kill is still
     * deferred while any name remains.
     */
    public void forceKill() {
        Log.d(TAG, "kill");
        Log.d(TAG, "viewerPackageName=" + viewerPackageName);
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (String packageName: viewerPackageName) {
            activityManager.restartPackage(packageName);
        }
        retry = 0;
        taskKill();
    }

    /**
     * アプリ終了処理(close)
     */
    public void kill() {
        Log.d(TAG, "kill");

        // The viewer state is read before the activities are finished, so the kill decision is
        // fixed at the moment of the call.
        final boolean officeViewerRunning = isOfficeViewerRunning();
        ActivityMapManager.getInstance().finishAllActivity();
        commonKillProcess(officeViewerRunning);
        try{
            // Blocks the caller's thread for BACKGROUND_TASK_PERIOD, 1000 ms, before the process
            // is killed.
            Thread.sleep(BACKGROUND_TASK_PERIOD);
        }catch (Exception e){
            //
        }
        Log.d(TAG,"Method kill application after sleep.");
        if (officeViewerRunning) {
            // 外部ビューワ起動中はプロセスを終了しない
            return;
        } else {
            viewerPackageName.clear();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void forceKillOld() {
        Log.d(TAG, "kill");
        Log.d(TAG, "viewerPackageName=" + viewerPackageName);
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (String packageName: viewerPackageName) {
            activityManager.restartPackage(packageName);
        }

        try{
            Thread.sleep(1000);
        }catch (Exception e){
            //
        }
        // getRunningTasks(1) returns at most the single most recent task. The kill path runs only
        // when that task's top activity belongs to another package; otherwise it only logs.
        ActivityManager.RunningTaskInfo rti = activityManager.getRunningTasks(1).get(0);
        ComponentName topActivity = rti.topActivity;
        String foregroundPackageName = topActivity.getPackageName();
        //前面のpackageNameが自アプリのpackageNameと同じでない場合のみ、アプリを終了する。
        if(!foregroundPackageName.equals(getPackageName())){
            final boolean officeViewerRunning = isOfficeViewerRunning();
            Log.d(TAG,"Application killed by timer.");
            Log.d(TAG,"foregroundPackageName="+foregroundPackageName);
            Log.d(TAG,"mApp.getPackageName()="+getPackageName());
            Log.d(TAG,"Browser.viewerPackageName="+viewerPackageName);
            commonKillProcess(officeViewerRunning);
            if (officeViewerRunning) {
                // 外部ビューワ起動中はプロセスを終了しない
                return;
            } else {
                viewerPackageName.clear();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }else{
            Log.d(TAG,"Timer is not kill application.");
            Log.d(TAG,"foregroundPackageName="+foregroundPackageName);
            Log.d(TAG,"mApp.getPackageName()="+getPackageName());
            Log.d(TAG,"Browser.viewerPackageName="+viewerPackageName);
        }
    }

    /**
     * キャッシュを削除し、外部ビューワ未起動ならプロセスを終了する
     */
    public void killAnyway() {
        // Same as kill, except that it finishes no activities and waits only 500 ms.
        Log.d(TAG, "killAnyway");
        final boolean officeViewerRunning = isOfficeViewerRunning();
        commonKillProcess(officeViewerRunning);
        try{
            Thread.sleep(500);
        }catch (Exception e){
            //
        }
        if (officeViewerRunning) {
            // 外部ビューワが起動している場合、キル処理しない
            return;
        } else {
            viewerPackageName.clear();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
