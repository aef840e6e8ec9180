package jp.co.sollevel.miraitb;

import android.view.View;

import java.net.HttpURLConnection;

/**
 * 起動チェック関連の定数と初期化フック
 */
public class StartCheckActivityConstants {

	/** IVの数 */
	public static final int AES_IV_COUNT = 4;

	/** ファイルコピーのバッファサイズ */
	public static final int BUFFER_SIZE = 1024;

	/** ホワイトリスト読込失敗のダイアログID */
	public static final int DIALOG_WHITELIST_ERROR = 24;

	/** ホワイトリスト読込中のダイアログID */
	public static final int DIALOG_WHITELIST_LOADING = 25;

	/** ボタンを隠すときの表示状態 */
	public static final int HIDDEN_VISIBILITY = View.GONE;

	/** プログレスバーの最大値 */
	public static final int PROGRESS_MAX = 100;

	/** Connection: close を付けるステータスの上限（この値を含まない） */
	public static final int STATUS_CLOSE_LIMIT = HttpURLConnection.HTTP_BAD_REQUEST;

	/** ボディのないステータス */
	public static final int STATUS_NO_BODY = HttpURLConnection.HTTP_NO_CONTENT;

	/** サーバエラーのステータス */
	public static final int STATUS_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;

	/** URLの区切り文字 */
	public static final String URL_SEPARATOR = "/";

	/**
	 * 初期化フック（処理なし）
	 */
	public static void init() {
	}

}
