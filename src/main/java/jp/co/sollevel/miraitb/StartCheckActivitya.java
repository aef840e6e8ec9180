package jp.co.sollevel.miraitb;

import android.app.Notification;
import android.os.Process;
import android.view.Gravity;
import android.view.View;

import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * 起動チェック関連の共通定数と初期化フック
 */
public class StartCheckActivitya {

	/** ネットワーク未接続ダイアログのID */
	public static final int C = 9;

	/** USB接続ダイアログのID */
	public static final int l = 22;

	/** 設定画面（初回起動）のリクエストコード */
	public static final int J = 15;

	/** ホワイトリスト外URLのダイアログID */
	public static final int S = 20;

	/** AES鍵長（ビット）／メタデータ取得フラグ */
	public static final int N = 128;

	/** HTTPS通知のフラグ */
	public static final int O = Notification.FLAG_NO_CLEAR;

	/** クラッシュログ2行目の文字色（グレー値） */
	public static final int R = 170;

	/** クラッシュログ2行目の文字色（アルファ値） */
	public static final int v = 255;

	/** ブックマークURLの文字色（アルファ値） */
	public static final int URL_COLOR_ALPHA = 255;

	/** ブックマークURLの文字色（グレー値） */
	public static final int URL_COLOR_LEVEL = 170;

	/** amache認証のポート */
	public static final int AUTHPORT = 443;

	/** amache認証成功のステータス */
	public static final int AUTH_SUCCESS_STATUS = HttpURLConnection.HTTP_OK;

	/** IVの切替に使う時刻フィールド */
	public static final int CALENDAR_HOUR_FIELD = Calendar.HOUR_OF_DAY;

	/** IVの数 */
	public static final int IV_COUNT = 4;

	/** ClipDataが使えるSDKバージョン */
	public static final int CLIP_DATA_SDK_VERSION = 11;

	/** Build.SERIALが使えるSDKバージョン */
	public static final int MIN_SDK_FOR_SERIAL = 9;

	/** 接続タイムアウト（ミリ秒） */
	public static final int CONNECT_TIMEOUT = 5000;

	/** メッセージを消すまでの時間（ミリ秒） */
	public static final int DIALOG_DELAY = 3000;

	/** メッセージを消すまでの時間（ミリ秒） */
	public static final int messageDelayTime = 3000;

	/** トーストの表示位置 */
	public static final int TOAST_GRAVITY = Gravity.CENTER;

	/** トーストの表示位置 */
	public static final int toastGravity = Gravity.CENTER;

	/** 拡張子の区切り文字 */
	public static final String EXTENSION_SEPARATOR = ".";

	/** パスの区切り文字 */
	public static final String PATH_SEPARATOR = "/";

	/** メニュー項目を隠すときの表示状態 */
	public static final int HIDDEN_VISIBILITY = View.INVISIBLE;

	/** HTTPのポート */
	public static final int HTTP_PORT = 80;

	/** HTTPSのポート */
	public static final int HTTPS_PORT = 443;

	/** HTTPステータス 200 */
	public static final int HTTP_OK = HttpURLConnection.HTTP_OK;

	/** HTTPステータス 201 */
	public static final int HTTP_CREATED = HttpURLConnection.HTTP_CREATED;

	/** HTTPステータス 404 */
	public static final int HTTP_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;

	/** ダウンロードスレッドの優先度 */
	public static final int HTTP_DOWNLOAD_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;

	/** バージョン取得時のフラグ */
	public static final int PACKAGE_INFO_FLAGS = 0;

	/** 外部ビューワ起動のリクエストコード */
	public static final int REQUEST_CODE_CALL_PICKUP_APPLI_FROM_BIZ_REISEN = 100;

	/** キャッシュ削除の再確認回数 */
	public static final int RETRY_LIMIT = 10;

	/**
	 * 初期化フック（処理なし）
	 */
	public static void a() {
	}

	/**
	 * 初期化フック（処理なし）
	 */
	public static void initialize() {
	}

	/**
	 * 初期化フック（処理なし）
	 */
	public static void check() {
	}

}
