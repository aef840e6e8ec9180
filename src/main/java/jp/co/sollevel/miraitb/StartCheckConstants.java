package jp.co.sollevel.miraitb;

import android.app.Notification;
import android.view.Gravity;
import android.view.View;

/**
 * 起動チェック関連の定数
 */
public class StartCheckConstants {

	/** HTTPS通知のフラグ */
	public static final int notificationFlags = Notification.FLAG_NO_CLEAR;

	/** バージョン取得時のフラグ */
	public static final int packageInfoFlags = 0;

	/** メニュー名の表示位置 */
	public static final int textGravity = Gravity.CENTER_VERTICAL;

	/** メニュー名の高さ（px） */
	public static final int textHeight = 80;

	/** 戻るボタンを隠すときの表示状態 */
	public static final int visibleValue = View.GONE;

}
