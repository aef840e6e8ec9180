/*
 * Shows the saved rows of the tbl_clash_report table as a list and opens ClashReportActivity for
 * the row the user taps, passing the row's id as the ID extra. setClashLog reads every row through
 * ClashLogDataBaseHelper into ClashLogEntry objects held by a ClashLogAdapter, and shows a centred
 * toast when the table is empty. onCreate also attaches an invisible floating TextView to the
 * window manager through a posted runnable, and onDestroy detaches it only if that runnable ran.
 */
package jp.co.sollevel.miraitb;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.sollevel.miraitb.base.BaseListActivity;

/** 動作ログ<BR>
 *
 */
public class ClashLog extends BaseListActivity {
	/** ダイアログ表示<BR> */
	private TextView mDialogText;
	/** ダイアログ<BR> */
	private boolean mReady;
	/** ウィンドウマネージャ<BR> */
	private WindowManager mWindowManager;
	/**リスト<BR> */
	private ListView mListView;
	/** オブジェット<BR> */
	Handler mHandler = new Handler();

	/**
	 * 動作ログ表示<BR>
	 */
	private void setClashLog() {
		// Sets a new adapter over an empty list first, then fills that same list from the cursor,
		// one entry per row carrying all seven columns. Any exception is printed and swallowed,
		// leaving the rows read so far in the list and skipping the empty-table toast. The finally
		// block closes the cursor and the database in every case.
		ClashLogDataBaseHelper clashlogdatabase = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try{
			// インスタンス
			ArrayList<ClashLogEntry> entries = new ArrayList<ClashLogEntry>();
			ClashLogAdapter mAdapter = new ClashLogAdapter(this,R.layout.clash_log,entries);
			setListAdapter(mAdapter);
			// データーベース
			clashlogdatabase  = new ClashLogDataBaseHelper(this);
			db = clashlogdatabase.getWritableDatabase();
			// No selection, grouping or ORDER BY is given, so every row of the table is returned.
			cursor =  db.query("tbl_clash_report",
					new String[] {
						  "id"			// ID(記号)
						, "username"	// ユーザー
						, "password"	// パスワード
						, "datetime"	// 発生日時
						, "sendtime"	// 送信日時
						, "log"			// ログ
						, "send"		// 送信フラグ
					},
					null ,null ,null ,null ,null ,null
				);
			
			if (cursor.moveToFirst()) {
				do {
					ClashLogEntry entry;
					int intColumnIndexID = cursor.getColumnIndexOrThrow("id");
					int intColumnIndexLNAME = cursor.getColumnIndexOrThrow("username");
					int intColumnIndexPWD = cursor.getColumnIndexOrThrow("password");
					int intColumnIndexDate = cursor.getColumnIndexOrThrow("datetime");
					int intColumnIndexSDate = cursor.getColumnIndexOrThrow("sendtime");
					int intColumnIndexLOG = cursor.getColumnIndexOrThrow("log");
					int intColumnIndexSEND = cursor.getColumnIndexOrThrow("send");
					entry = new ClashLogEntry();
					entry.setId(cursor.getString(intColumnIndexID));
					entry.setUsername(cursor.getString(intColumnIndexLNAME));
					entry.setPassword(cursor.getString(intColumnIndexPWD));
					entry.setClashDatetime(cursor.getString(intColumnIndexDate));
					entry.setSendDatetime(cursor.getString(intColumnIndexSDate));
					entry.setContents(cursor.getString(intColumnIndexLOG));
					// send is read with getInt as an integer flag, while every other column is
					// read as a string.
					entry.setSend(cursor.getInt(intColumnIndexSEND));
					entries.add(entry);
				} while (cursor.moveToNext());
			}
			// Reached only when the query succeeded; zero rows brings up the no_clash_log toast in
			// the screen centre for the long duration.
			if (cursor.getCount() == 0) {
				Toast toast = Toast.makeText(this, R.string.no_clash_log, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// カーソルクローズ
			if (cursor != null) {cursor.close();}
			if (db != null) {db.close();}
		}
	}

	/**
	 * override method
	 * Called when the activity is first created.<BR>
	 * <BR>
	 *＊＊For internal use<BR>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);

		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

		// The addView is deferred to mHandler so it runs after onCreate returns; mReady marks that
		// it happened so onDestroy knows whether to remove the view.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = true;
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						  WindowManager.LayoutParams.WRAP_CONTENT
						, WindowManager.LayoutParams.WRAP_CONTENT
						, WindowManager.LayoutParams.TYPE_APPLICATION
						, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						, PixelFormat.TRANSLUCENT);
				mWindowManager.addView(mDialogText, lp);
			}
		});

		// リストビュー
		mListView = getListView();
		if (mListView != null) {
			mListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// レポート画面を表示する
						Intent intent = new Intent(ClashLog.this, ClashReportActivity.class);
						// The entry comes from the adapter at the tapped position, so its id
						// matches the row shown there.
						ClashLogEntry clashlogentry = (ClashLogEntry)parent.getAdapter().getItem(position);
						intent.putExtra("ID", clashlogentry.getId());
						startActivity(intent);
					}
				}
			);
		}
		// Runs after the click listener is set; the adapter it installs replaces any earlier one.
		setClashLog();
	}

	/**
	 * override method <BR>
	 *＊＊For internal use <BR>
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// removeView runs only for a view that the posted runnable attached.
		if (mReady) {mWindowManager.removeView(mDialogText);}
		mReady = false;
	}
}
