/*
 * Records uncaught exceptions as rows in a local crash-log table, then uploads pending rows as XML
 * to a URL built from the app's homepage host. setup must run first: it fills the static context
 * and application fields that every database and send method uses, and it installs a ClashReporter
 * as the default uncaught-exception handler. On a crash, uncaughtException stores a row with send
 * = 0 and chains to the earlier handler. bugreport then asks the user whether to send. Send posts
 * every send = 0 row from a worker thread, trying each row up to three times. Cancel marks all
 * pending rows send = 2.
 */
package jp.co.sollevel.miraitb.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import jp.co.sollevel.miraitb.ClashLogDataBaseHelper;
import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.app.OriginalApplication;
import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.sollevel.miraitb.tools.ClashLogXmlParser;
import jp.co.sollevel.miraitb.tools.DateUtil;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class ClashReporter implements Thread.UncaughtExceptionHandler, Constants {

	private static String TAG = "ClashReporter";
	
	/**
	 * Captured when the class loads, before setup replaces the default, so uncaughtException can
	 * pass the crash on to the handler installed earlier.
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	/**
	 * Set only by setup. mApp is the same application context cast to OriginalApplication.
	 */
	private static Context mContext = null;
	private static OriginalApplication mApp = null;
	
	// 再送信回数
	private static final int RETRY_COUNT = 3;
	
	/**
	 * Used to wrap the log text in a CDATA section in sendClashReport.
	 */
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	
	/**
	 * The send button uses the stored credentials on a new thread when WhiteListManager's
	 * showLoginDialog() returns true, and otherwise asks for a username first. The cancel button
	 * marks all pending rows as not to be resent.
	 */
	public static void bugreport(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.clash_report_title)
				.setMessage(R.string.clash_report_message)
				.setPositiveButton(R.string.clash_report_send,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (WhiteListManager.getInstance().showLoginDialog()) {
									// 通信はUIスレッドではできないので別スレッドで送信する
									new Thread(new Runnable() {
										public void run() {
											sendAllClashReport(activity);
										}
									}).start();
								} else {
									showTypeUsernameDialog(activity);
								}
							}
						})
				.setNegativeButton(R.string.clash_report_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								userCancel();
							}
						})
				.create().show();
	}

	/**
	 * 発生した例外からエラーログの文字列を生成します
	 * 
	 * @param e
	 * @return
	 */
	private String createReport(Throwable e) {
		// Builds the message plus a space (nothing when the message is null), then each frame's
		// toString with no separator. For example: "boom A.f(A.java:3)B.g(B.java:9)". Causes are
		// not included.
		StringBuffer sb = new StringBuffer();
		String m = e.getMessage();
		sb.append(m != null ? m + " " : "");
		for (StackTraceElement st : e.getStackTrace()) {
			sb.append(st.toString());
		}
		return sb.toString();
	}

	public static void deleteAll() {
		// Removes every crash row, whatever its send state.
		SQLiteDatabase db = (new ClashLogDataBaseHelper(mContext)).getWritableDatabase();
		db.delete("tbl_clash_report", null, null);
		db.close();
	}

	private static String getTimezoneString() {
		// Used both for the stored error time and for each send attempt's time.
		return DateUtil.stringFromDate(new Date());
	}
	
	private static String getURL() {
		// A null host makes sendClashReport return false without connecting. Otherwise "c1log/" is
		// appended directly, with no separator added.
		String host = StringUtil.getHost(mApp.getHomepage());
		if (host != null) {
			return host + "c1log/";
		}
		return null;
	}

	private static void sendAllClashReport(Activity activity) {
		// Sends the credentials currently held by the application object, not the username and
		// password saved in each row.
		sendAllClashReport(activity, mApp.getC1Username(), mApp.getC1Password());
	}
	
	private static void sendAllClashReport(Activity activity, String username) {
		// Path used after the username dialog; the password goes out as an empty string.
		sendAllClashReport(activity, username, "");
	}

	private static void sendAllClashReport(final Activity activity, String username, String password) {

		// Runs on a worker thread. Selects unsent rows (send = 0), oldest id first. Only columns
		// 0, 3 and 4 are read; the credentials sent are this method's arguments.
		SQLiteDatabase db = (new ClashLogDataBaseHelper(mContext)).getWritableDatabase();
		String[] dbColumn = new String[] { "id", "username", "password", "datetime", "log" };
		String dbWhere = "send = 0 ";
		String dbOrderBy = "id ASC";

		Cursor cursor = db.query("tbl_clash_report", dbColumn, dbWhere, null, null, null, dbOrderBy, null);
		cursor.moveToFirst();
		try {
			// Steps by count, with moveToNext at the end of each pass. With no pending rows,
			// getCount() is 0 and nothing is sent.
			for (int i=0; i<cursor.getCount(); i++) {
				String id = cursor.getString(0);
				String errorDatetimetz = cursor.getString(3);
				String log = cursor.getString(4);

				// 正否結果を保持する
				boolean isSuccess = false;
				// Failed attempts for this row. RETRY_COUNT is 3, so a row gets at most three
				// tries. For example, fail, fail, success marks the row sent with iRetry = 2.
				int iRetry = 0;

				// Each attempt takes a fresh send time, so the row records the time of the attempt
				// that succeeded.
				do {
					// 送信日時を生成
					String sendDatetimetz = getTimezoneString();

					// エラーロングレポートの送信
					isSuccess = sendClashReport(username, password, errorDatetimetz, sendDatetimetz, log);

					// updateTable marks the row send = 1, so later batches skip it.
					if (isSuccess) {
						// 送信状態の更新
						updateTable(db, id, sendDatetimetz);
					} else {
						iRetry ++;
						// After the third failure, an error dialog is posted to the UI thread,
						// because this worker thread cannot show it. The row stays send = 0 and
						// the loop moves on, so each failing row shows its own dialog.
						if (iRetry == RETRY_COUNT) {
							// ダイアログだしてから抜ける(ダイアログはUIスレッドで出す)
							activity.runOnUiThread(new Runnable() {
								public void run() {
									new AlertDialog.Builder(activity)
											.setIcon(android.R.drawable.ic_dialog_alert)
											.setTitle(R.string.error)
											.setMessage(R.string.clash_report_send_fail)
											.setPositiveButton(R.string.dialog_ok,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
														}
													}).create().show();
								}
							});
						}
					}
				} while (isSuccess == false && iRetry < RETRY_COUNT);

				// 送信回数判定用ログ
				Log.d(TAG, "ログ送信回数：" + iRetry);

				cursor.moveToNext();
			}

		} catch(Exception e) {
			// An exception thrown out of sendClashReport (bad URL, connect or read failure) ends
			// the whole batch with no further retries. Rows already sent stay marked; the rest
			// stay send = 0.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(activity)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.error)
							.setMessage(R.string.cannot_connect)
							.setPositiveButton(R.string.dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									})
							.create().show();
				}
			});
		}
		finally {
			// Runs on success and failure alike, so the cursor and database are released even when
			// the batch is cut short.
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
	}

	// XMLの特殊文字をエスケープする
	private static String escapeXml(String s) {
		// & is replaced first, so the entities added by later replacements are not escaped twice.
		// For example, "a<b&c" becomes "a&lt;b&amp;c". A null argument returns null, which string
		// concatenation writes as "null".
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * エラーレポート情報を送信します
	 * @param username
	 * @param password
	 * @param errorDatetimetz
	 * @param sendDatetimetz
	 * @param log
	 * @return
	 * @throws Exception
	 */
	private static boolean sendClashReport(String username, String password, String errorDatetimetz, String sendDatetimetz, String log) throws Exception {
		
		// Returns false with no network call when no URL can be built. Connection and I/O errors
		// are thrown to the caller instead of returning false.
		String strUrl = getURL();
		
		if (strUrl != null) {

			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);

			// IDとパスワード
			String idTag = "<id>" + escapeXml(username) + "</id>";
			String passTag = "<pass>" + escapeXml(password) + "</pass>";

			// 送信日時
			String timestampTag = "<datetimetz>" + sendDatetimetz + "</datetimetz>";

			// エラー日時
			String timestampErrTag = "<datetimetz>" + errorDatetimetz + "</datetimetz>";
			
			// エラーの詳細メッセージ（CDATA終端はCDATAを分割して埋め込む）
			String cdataLog = log != null ? log.replace(CDATA_END, "]]" + CDATA_END + CDATA_START + ">") : null;
			// Example: "x]]>y" becomes "x]]]]><![CDATA[>y". The first section ends after "]]" and
			// a new one starts with ">", so the text survives intact. A null log is written as
			// "null".
			String messageTag = "<message>" + CDATA_START + cdataLog + CDATA_END + "</message>";

			// デバイス名
			String deviceNameTag = "<device-info name=\"デバイス名\">" + Build.DEVICE + "</device-info>";
			// モデル名
			String modelNameTag = "<device-info name=\"モデル名\">"  + Build.MODEL + "</device-info>";
			// APIバージョン
			String apiVersionTag = "<device-info name=\"API\u30D0\u30FC\u30B8\u30E7\u30F3\">" +  Build.VERSION.SDK + "</device-info>";
				
			//for DebugLog
			Log.d(TAG, "id=" + username);
			// The password is masked in the debug log, while the username and the full log text
			// are written as they are.
			Log.d(TAG, "pass=****");
			Log.d(TAG, "sendDate=" + sendDatetimetz);
			Log.d(TAG, "errorDate=" + errorDatetimetz);
			Log.d(TAG, "message=" + log);
			Log.d(TAG, "device-info(デバイス名)=" + Build.DEVICE);
			Log.d(TAG, "device-info(モデル名)=" + Build.MODEL);
			Log.d(TAG, "device-info(APIバージョン)=" + Build.VERSION.SDK);
				
				
			/**
			 * 
			 * リクエストの送信
			 * 
			 */
			
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(osw);
			// Credentials go under auth, the send time under timestamp, and the error time,
			// message and device fields under log.
			String data = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" + 
							"<!DOCTYPE c1v3 SYSTEM \"dtd/cmd.dtd\">" + 
							"<c1v3>" + 
							"<auth>" + idTag + passTag + "</auth>" + 
							"<timestamp>" + timestampTag + "</timestamp>" + 
							"<log>" + timestampErrTag + messageTag + deviceNameTag + modelNameTag + apiVersionTag + "</log>" +
							"</c1v3>";
			
			// The writer buffers the text, so it reaches the connection only when writer.close()
			// flushes it. For HTTP, setDoOutput(true) makes this a POST, and getInputStream below
			// completes the exchange.
			writer.write(data);
			conn.connect();
			writer.close();
			osw.close();

			/**********************************
			 * レスポンスの取得
			 * 
			 *********************************/
			// ここで先ほど投げた通信結果を読み込みます
			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
			BufferedReader reader = new BufferedReader(isr);

			StringBuffer sb = new StringBuffer();

			String line;
			// Lines are joined without newline characters before parsing.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			isr.close();

			// Only a parse result exactly equal to "ok" counts as success. Any other result,
			// including null, returns false and triggers another try.
			if ("ok".equals(ClashLogXmlParser.parse(sb.toString()))) {
				Log.d(TAG, "ok");
				return true;
			} else {
				Log.d(TAG, "ng");
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Stores the application context, so the static field holds no activity. The cast throws
	 * ClassCastException if the application class is not OriginalApplication.
	 */
	public static void setup(Context context){
		mContext = context.getApplicationContext();
		mApp = (OriginalApplication) mContext.getApplicationContext();
		
		Thread.setDefaultUncaughtExceptionHandler(new ClashReporter());
	}
	
	/**
	 * Username entry with an empty context menu and long-press handling from
	 * DisableLongCliskListener. An empty entry reopens the same dialog. There is no cancel button,
	 * so dismissing the dialog leaves pending rows at send = 0.
	 */
	private static void showTypeUsernameDialog(final Activity activity) {
		final EditText usernameInput = new EditText(activity);
		usernameInput.setSingleLine(true);
		
		usernameInput.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
		usernameInput.setOnLongClickListener(new DisableLongCliskListener());
				
		new AlertDialog.Builder(activity)
				.setTitle(R.string.type_username_title)
				.setView(usernameInput)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								final String username = usernameInput.getText().toString();
								if (username == null || username.length() == 0) {
									showTypeUsernameDialog(activity);
								} else {
									// 通信はUIスレッドではできないので別スレッドで送信する
									new Thread(new Runnable() {
										public void run() {
											sendAllClashReport(activity, username);
										}
									}).start();
								}
								
							}
						}).show();
	}
	
	/**
	 * Marks one row sent (send = 1) and records its send time. The caller's db stays open for the
	 * remaining rows.
	 */
	private static void updateTable(SQLiteDatabase db, String id, String sendDatetimetz) {
		final String dbTable = "tbl_clash_report";
		
		String[] whereArgs = new String[] { id };

		// 送信済みフラグを更新
		ContentValues values = new ContentValues();
		values.put("send", 1);
		values.put("sendtime", sendDatetimetz);

		db.update(dbTable, values, "id = ?", whereArgs);
	}	
	
	/**
	 * Sets send = 2 on every pending row, so the send = 0 query never picks them up again. Rows
	 * already at 1 or 2 are untouched.
	 */
	private static void userCancel() {
		SQLiteDatabase db = (new ClashLogDataBaseHelper(mContext)).getWritableDatabase();

		// 再送しない設定
		ContentValues values = new ContentValues();
		values.put("send", 2);
		db.update("tbl_clash_report", values, "send = 0", null);

		db.close();
	}

	/**
	 * ログをDBに書き出す
	 * 
	 * @param log
	 */
	public static void writeDB(String log) {
		// Stores the current credentials and time with the log text. sendtime starts empty, and
		// send = 0 marks the row pending for the next sendAllClashReport.
		SQLiteDatabase db = (new ClashLogDataBaseHelper(mContext)).getWritableDatabase();

		// ログ登録
		ContentValues values = new ContentValues();
		String username = mApp.getC1Username();
		String password = mApp.getC1Password();
		String datetimetz = getTimezoneString();

		values.put("username", username);
		values.put("password", password);
		values.put("datetime", datetimetz);
		values.put("sendtime", "");
		values.put("log", log);
		values.put("send", 0);

		db.insert("tbl_clash_report", null, values);
		db.close();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Order matters: the row is written before the pause and before the earlier handler runs,
		// since that handler may end the process.
		ex.printStackTrace();

		mApp.clearCache();

		// ログを書き出す
		writeDB(createReport(ex));

		// Waits two seconds before chaining to the earlier handler; an interrupt only cuts the
		// wait short.
		try {
			Thread.sleep(2 * 1000);
		} catch (Exception e) {
		}

		// デフォルトのマネージャを呼び出してアプリ終了へ
		sDefaultHandler.uncaughtException(thread, ex);
	}

}
