package jp.co.sollevel.miraitb;

import android.view.View;

/**
 * 起動チェック関連の定数と初期化フック
 */
public class StartCheckActivityHelper {

	/** ビューを隠すときの表示状態（ソケットタイムアウトのダイアログIDとしても使用） */
	public static final int HIDDEN = View.GONE;

	/** Android 2.2 のSDKレベル */
	public static final int LEGACY_SDK_LEVEL = 8;

	/** メニュー項目の上下マージン（px） */
	public static final int MENU_MARGIN = 5;

	/** バージョン取得時のフラグ */
	public static final int PACKAGE_INFO_FLAGS = 0;

	/** ホワイトリスト接続エラーのコード */
	public static final int S_WHITELIST = 18;

	/**
	 * 初期化フック（処理なし）
	 */
	public static void init() {
	}

	/**
	 * 初期化フック（処理なし）
	 */
	public static void initialize() {
	}

}
