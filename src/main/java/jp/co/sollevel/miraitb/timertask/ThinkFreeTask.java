package jp.co.sollevel.miraitb.timertask;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.TimerTask;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.DummyActivity;
import jp.co.sollevel.miraitb.app.OriginalApplication;

public class ThinkFreeTask extends TimerTask implements Constants {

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
    public ThinkFreeTask(OriginalApplication app) {
        this.mApp = app;

    }

    private void checkThinkFreeShare(final RunningTaskInfo running) {

        final String cName = running.topActivity.getClassName();

        if (cName.equals("com.tf.thinkdroid.common.activity.SendChooserActivity")) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(mApp, DummyActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mApp.startActivity(i);

                    String packageName = running.topActivity.getPackageName();

                    ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(packageName);
                }
            });
        }
    }

    @Override
    public void run() {

        try {
            ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);
            checkThinkFreeShare(am.getRunningTasks(1).get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
