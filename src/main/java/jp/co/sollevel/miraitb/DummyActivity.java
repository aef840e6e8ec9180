/*
 * On every start it calls ActivityManager.restartPackage for each package name listed in
 * OriginalApplication.viewerPackageName and then finishes itself, so it leaves no screen behind.
 */
package jp.co.sollevel.miraitb;

import android.app.ActivityManager;

import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.base.BaseActivity;

/**
 * DummyActivityクラス
 * viewerのパッケージを終了させてから自身も終了する
 *
 */
public class DummyActivity extends BaseActivity {

	/**
	 * 開始時に呼ばれる
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Viewer終了処理
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		for (String viewerPkg : OriginalApplication.viewerPackageName) {
			am.restartPackage(viewerPkg);
		}

		// Activity終了
		finish();
	}
}
