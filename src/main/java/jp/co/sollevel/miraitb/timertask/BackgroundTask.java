package jp.co.sollevel.miraitb.timertask;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import jp.co.sollevel.miraitb.BizReisen;
import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.DummyActivity;
import jp.co.sollevel.miraitb.SettingsActivity;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.tools.FileUtil;

public class BackgroundTask extends TimerTask implements Constants {

    static final String TAG = "BackgroundTask";

    //
    // --------------------------------------------------
    // Member variables
    // --------------------------------------------------
    //

    //application context
    private OriginalApplication mApp;
    private Handler mHandler = new Handler();

    //
    // --------------------------------------------------
    // Constructor
    // --------------------------------------------------
    //
    public BackgroundTask(OriginalApplication app) {
        this.mApp = app;

    }

    /**
     * Check whether the application is allowed or prohibited.
     *
     * @return True if parameter app is in the allowed application list.
     */
    private boolean allowApplication(String app) {
        boolean allow = false;

        if (app != null && app.length() != 0) {
            List<String> allowList = WhiteListManager.getInstance().getAllowApplicationList();
            Set<String> setApp = new HashSet<String>();
            if (allowList != null) {
                setApp.addAll(allowList);
            }
            setApp.add("jp.co.sharp.android.memo");
            setApp.add("com.lge.QuickClip.QuickClipActivity");
            setApp.add("com.panasonic.mobile.handwriteinput.p03e");
            setApp.add("com.sonyericsson.notes");
            setApp.add("com.lge.QuickClip");

            if (! setApp.isEmpty()) {
                for (String a : setApp) {
                    if (app.equals(a)) {
                        allow = true;
                        break;
                    }
                }
            }
        }
        return allow;
    }

    private void deleteScreenshot() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtil.clearFilesAfterLaunch(SAMSUNG_SCREEN_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SHARP_SCREEN_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(XPERIA_PLAY_SCREEN_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(HTC_EVO_3D_12HT_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(HTC_J_13HT_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(OPTIMUS_X_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(OPTIMUS_VU_L_06D_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(OPTIMUS_VU_L_06D_DIR2, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(OPTIMUS_VU_L_06D_DIR3, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SHT21_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(PANTONE_200SH_DIR1, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(PANTONE_200SH_DIR2, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(PANTONE_200SH_DIR3, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(L_02E_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(PANTONE_203SH_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(L_04E_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SH_04E_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(P_03E_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(L_05E_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(P_03E2_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(DTAB_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SO_04E_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SOL22_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SH305_DIR1, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SH305_DIR2, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SH305_DIR3, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SH305_DIR4, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SOL25_DIR1, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SOL25_DIR2, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SOL25_DIR3, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SOL25_DIR4, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(CRYSTAL_X_402SH_DIR, mApp.getLaunchTime());
                FileUtil.clearFilesAfterLaunch(SO_01G_DIR, mApp.getLaunchTime());

                List<String> allowDirlist = WhiteListManager.getInstance().getCaptureFolderList();
                //clear setting folder too
                if (allowDirlist != null) {
                    for (String dir : allowDirlist) {
                        FileUtil.clearFilesAfterLaunch(new File(dir), mApp.getLaunchTime());
                    }
                }
            }
        });
    }

    private void deleteShare(View baseView) {

        boolean isShare = false;
        boolean isSearch = false;

        if (baseView instanceof ViewGroup) {
            ViewGroup baseViewGroup = (ViewGroup) baseView;

            for (int i = 0; i < baseViewGroup.getChildCount(); i++) {
                View view = baseViewGroup.getChildAt(i);

                if (!isSearch || !isShare) {
                    if (view.getClass().getName()
                            .equals("com.android.internal.view.menu.ActionMenuPresenter$OverflowMenuButton") ||
                            view.getClass().getName()
                                    .equals("com.android.internal.view.menu.ActionMenuView$OverflowMenuButton")) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                if (view.getClass().getName()
                        .equals("com.android.internal.view.menu.ActionMenuItemView")) {


                    CharSequence cs = view.getContentDescription();
                    if (cs != null) {
                        String text = cs.toString();
                        if (text != null) {
                            if (isShare(text)) {
                                view.setVisibility(View.INVISIBLE);
                                isShare = true;
                            }
                        }
                        if (text != null) {
                            if (isWebSearch(text)) {
                                view.setVisibility(View.INVISIBLE);
                                isSearch = true;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Return ActionBar Object
     *
     * @param v View Object
     * @return ActionBar Object
     */
    private View getActionBar(View v) {

        View actionBar = null;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child.getClass().getName().equals("com.android.internal.view.menu.ActionMenuView") ||
                        child.getClass().getName().equals("android.widget.ActionMenuView")) {
                    actionBar = child;
                    break;
                }
            }

        }

        return actionBar;
    }

    /**
     * Return ActionBarContextView Object
     *
     * @param v View Object
     * @return ActionBarContextView Object
     */
    private View getActionBarContextView(View v) {

        View result = null;

        if (v instanceof ViewGroup) {
            ViewGroup vg1 = (ViewGroup) v;
            for (int i = 0; i < vg1.getChildCount(); i++) {
                View v2 = vg1.getChildAt(i);
                if (v2 instanceof ViewGroup) {
                    ViewGroup vg2 = (ViewGroup) v2;
                    for (int j = 0; j < vg2.getChildCount(); j++) {
                        View vTarget = vg2.getChildAt(j);
                        String name = vTarget.getClass().getName();
                        if (name != null) {
                            if (name.equals("com.android.internal.widget.ActionBarContextView")) {
                                return vTarget;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    //
    // --------------------------------------------------
    // Member functions
    // --------------------------------------------------
    //
    private boolean isShare(String menu) {
        boolean isShare = false;
        if (menu != null) {
            if (menu.equals("共有")) {
                isShare = true;
            } else if (menu.toLowerCase().equals("share")) {
                isShare = true;
            }
        }
        return isShare;
    }

    private boolean isWebSearch(String menu) {
        boolean isSearch = false;
        if (menu != null) {
            if (menu.equals("ウェブ検索")) {
                isSearch = true;
            } else if (menu.toLowerCase().equals("web search")) {
                isSearch = true;
            }
        }
        return isSearch;
    }

    @Override
    public void run() {

        try {
            ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
            RunningTaskInfo running = am.getRunningTasks(1).get(0);
            String topName = running.topActivity.getPackageName();
            String className = running.topActivity.getClassName();
            String thisName = mApp.getPackageName();
            //delete files in all screenshot folders
            this.deleteScreenshot();
            if (allowApplication(topName)
                    || topName.equals(thisName)
                    || OriginalApplication.viewerPackageName.contains(topName)
                    || topName.equals("com.android.settings")
                    || topName.equals("android")
                    || topName.equals("com.sec.android.app.rakein")
                    || topName.equals("com.sec.spen.flashannotate")) {

            } else {

                for (String packageName : OriginalApplication.viewerPackageName) {
                    am.restartPackage(packageName);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mApp.clearClipboard();
                    }
                });
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    //hide menu item
                    ActivityMapManager manager = ActivityMapManager.getInstance();

                    if (manager != null) {

                        BizReisen root = manager.getRootActivity();
                        if (root != null) {

                            Window window = root.getWindow();
                            if (window != null) {
                                View decor = window.getDecorView();
                                if (decor != null) {
                                    View contextView = getActionBarContextView(decor);
                                    if (contextView != null) {
                                        View actionBar = getActionBar(contextView);
                                        if (actionBar != null) {
                                            deleteShare(actionBar);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            if (SettingsActivity.isMailerStart() == false) {
                if ((className != null
                        && (className.equals(	"com.android.internal.app.ChooserActivity") ||
                        className.startsWith			    ("com.sec.android.app.rakein")
                )) || className.startsWith("com.sec.spen.flashannotate"))
                {

                    if (OriginalApplication.BizreisenForceRestart == false) {
                        Intent i = new Intent(mApp, DummyActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mApp.startActivity(i);

                        OriginalApplication.BizreisenForceRestart = true;

                        BizReisen act = ActivityMapManager.getInstance().getRootActivity();
                        if (act != null) {
                            act.front();
                        }
                    }
                }

            } else {
                Log.d(TAG, "端末 ID 送信のため、タイマータスクを停止しています。");
            }

            if ( Build.MANUFACTURER.toLowerCase().equals("samsung") && WhiteListManager.isApiUpper14() ) {
                am.restartPackage( "com.sec.android.app.rakein" );
                am.restartPackage( "com.sec.spen.flashannotate" );
            }

            if (OriginalApplication.isShutdown) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mApp.clearClipboard();
                    }
                });
                mApp.killAnyway();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
