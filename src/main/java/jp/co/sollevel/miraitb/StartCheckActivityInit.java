package jp.co.sollevel.miraitb;

/**
 * 起動チェック関連の定数と初期化フック
 */
public class StartCheckActivityInit {

	/** スクロール位置の上限 */
	public static final int SCROLL_LIMIT = 20;

	/**
	 * 初期化フック（処理なし）
	 */
	public static void init() {
	}

}
