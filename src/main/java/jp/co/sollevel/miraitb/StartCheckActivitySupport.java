package jp.co.sollevel.miraitb;

import android.graphics.pdf.PdfRenderer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 起動チェック関連の定数と初期化フック
 */
public class StartCheckActivitySupport {

	/** エラー回数表示を隠すときの表示状態 */
	public static final int HIDDEN_VISIBILITY = View.GONE;

	/** 待ち時間（分・時間） */
	public static final int LONG_WAIT_AMOUNT = 15;

	/** 待ち時間を個別に表示するエラー回数の上限 */
	public static final int MAX_LISTED_ERROR_COUNT = 10;

	/** PDFページの描画モード */
	public static final int PAGE_RENDER_MODE = PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY;

	/** 画面キャプチャ禁止のウィンドウフラグ */
	public static final int SECURE_WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_SECURE;

	/** トーストの表示位置 */
	public static final int TOAST_GRAVITY = Gravity.CENTER;

	/**
	 * 初期化フック（処理なし）
	 */
	public static void initialize() {
	}

}
