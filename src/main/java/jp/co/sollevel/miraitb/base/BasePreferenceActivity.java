/*
 * Shares the setup that BaseActivity gives, for preference screens. It also listens for
 * shared-preference changes while the screen is in the foreground. The listener is registered in
 * onResume and removed in onPause. Changes made while paused never reach
 * onSharedPreferenceChanged.
 */
package jp.co.sollevel.miraitb.base;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Window;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.Settings;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;

/**
 * アプリケーション共通のPreferenceActivity基底クラス
 */
public class BasePreferenceActivity extends PreferenceActivity implements
Constants
, Settings
, SharedPreferences.OnSharedPreferenceChangeListener
{

	protected OriginalApplication mApp;

	protected Handler mHandler;

	protected final DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mApp.kill();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BizReisen", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mApp = (OriginalApplication) getApplication();

		ActivityMapManager.getInstance().addActivity(this);

		mHandler = new Handler();

	}

	@Override
	protected void onDestroy() {
		Log.d("BizReisen", "onDestroy");
		super.onDestroy();
		ActivityMapManager.getInstance().removeActivity(this);
	}

	@Override
	protected void onPause() {
		Log.d("BizReisen", "onPause");
		super.onPause();
		// Unregisters on each pause so the activity is not called back while hidden;
		// getPreferenceScreen must return a screen here, or this throws.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		Log.d("BizReisen", "onResume");
		super.onResume();
		// Requires subclasses to have added preferences before the first resume, since a missing
		// preference screen makes this line throw.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
