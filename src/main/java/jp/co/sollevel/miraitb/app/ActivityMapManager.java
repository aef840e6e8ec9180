package jp.co.sollevel.miraitb.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.co.sollevel.miraitb.BizReisen;

/**
 * 起動中のActivityを管理する(シングルトン)
 */
public class ActivityMapManager {

	private static final ActivityMapManager singleton = new ActivityMapManager();

	public static ActivityMapManager getInstance() {
		return singleton;
	}

	/** 起動中のActivity(登録順) */
	private final List<Activity> activityList = new ArrayList<Activity>();

	private ActivityMapManager() {
	}

	/**
	 * Activityを登録する(onCreateから呼ばれる)
	 */
	public synchronized void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Activityの登録を外す(onDestroyから呼ばれる)
	 */
	public synchronized void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 起動中のBizReisenを返す。無い場合はnull
	 */
	public synchronized BizReisen getRootActivity() {
		for (int i = activityList.size() - 1; i >= 0; i--) {
			Activity activity = activityList.get(i);
			if (activity instanceof BizReisen) {
				return (BizReisen) activity;
			}
		}
		return null;
	}

	/**
	 * 登録されている全てのActivityを終了する
	 */
	public synchronized void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activityList)) {
			activity.finish();
		}
	}
}
