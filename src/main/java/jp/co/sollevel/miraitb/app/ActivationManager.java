package jp.co.sollevel.miraitb.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アクティベーション状態を管理する(シングルトン)
 */
public class ActivationManager {

	/** 保存先(BizReisen.allResetで消去される) */
	private static final String PREF_NAME = "ALL_USER_ACTIVATION_STATUS";
	private static final String KEY_STATUS = "status";
	private static final String KEY_USER_ID = "user_id";

	private static final String ACTIVATED = "activated";

	private static final ActivationManager singleton = new ActivationManager();

	public static ActivationManager getInstance() {
		return singleton;
	}

	private SharedPreferences pref = null;
	private String status = null;
	private String userId = null;

	private ActivationManager() {
	}

	/**
	 * 保存されている状態を読み込む
	 * @param context コンテキスト
	 */
	public synchronized void load(Context context) {
		pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		status = pref.getString(KEY_STATUS, null);
		userId = pref.getString(KEY_USER_ID, null);
	}

	public synchronized boolean isActivated() {
		return ACTIVATED.equals(status);
	}

	/**
	 * @param status "activated" / "not_activated"
	 */
	public synchronized void setStatus(String status) {
		this.status = status;
		if (pref != null) {
			pref.edit().putString(KEY_STATUS, status).commit();
		}
	}

	public synchronized String getUserId() {
		return userId;
	}
}
