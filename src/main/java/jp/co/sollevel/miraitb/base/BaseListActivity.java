/*
 * Gives list screens the same setup as BaseActivity. It hides the title bar, caches the
 * application object, registers with ActivityMapManager in onCreate and unregisters in onDestroy.
 */
package jp.co.sollevel.miraitb.base;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.Settings;
import jp.co.sollevel.miraitb.app.ActivityMapManager;
import jp.co.sollevel.miraitb.app.OriginalApplication;

/**
 * アプリケーション共通のListActivity基底クラス
 */
public abstract class BaseListActivity extends ListActivity implements
Constants
, Settings
{

	protected OriginalApplication mApp;

	protected Handler mHandler;

	/**
	 * Lets any dialog button end the app through kill, and it works only after onCreate has
	 * assigned mApp.
	 */
	protected final DialogInterface.OnClickListener finishOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mApp.kill();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BizReisen", "onCreate");
		// Runs ahead of super.onCreate, before a subclass can set content, so list screens also
		// show no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mApp = (OriginalApplication) getApplication();

		// Registration here and removal in onDestroy keep the manager's set matched to the list
		// screens that are live.
		ActivityMapManager.getInstance().addActivity(this);

		// Created on the thread running onCreate, so posted work runs on that thread.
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

	}

	@Override
	protected void onResume() {
		Log.d("BizReisen", "onResume");
		super.onResume();
	}

}
