/*
 * Creates the app's SQLite database file "database.sql" at schema version 2, with a settings
 * table, a bookmark table and a crash report table. SQLiteOpenHelper calls onCreate when the file
 * does not exist yet and onUpgrade when the stored version is lower than 2. onUpgrade drops the
 * settings and bookmark tables and then runs onCreate again.
 */
package jp.co.sollevel.miraitb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * DBHelperクラス
 *  データベースの作成をします
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * TAG
	 */
	public static final String TAG = "DBHelper";

	private Context context;

	/**
	 * コンテキストを設定します
	 * @param context コンテキスト
	 */
	public DBHelper(Context context) {
		// The database name and version passed here decide when onCreate or onUpgrade runs;
		// raising the version number is what triggers the rebuild in onUpgrade.
		super(context, "database.sql", null, 2);
		this.context = context;
		Log.d(TAG, context.getDatabasePath("database.sql").toString());
	}

	// テーブル作成時に呼び出される
	/**
	 * 実際にデータベースを作成します
	 * @param db SQLiteDatabase
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate(S)");

		StringBuilder builder = new StringBuilder();
		// The flag columns hold 0 or 1, with the meanings noted on each column; dates and the
		// password are stored as text.
		builder.append("CREATE TABLE tbl_system(");
		builder.append("home_page text,");//ホームページ
		builder.append("search_url text,");//検索画面URL
		builder.append("url_limit integer,");//URL設定数制限
		builder.append("search_limit integer,");//検索数制限
		builder.append("book_disp_limit integer,");//ブックマーク表示数制限
		builder.append("book_set_limit integer,");//ブックマーク追加制限
		builder.append("limit_flg integer,");//閲覧数Over(0:false、1:true)
		builder.append("pass_err_cnt integer,");//パスワードエラーカウント
		builder.append("pass_err_date text,");//最終パスワードエラー日時
		builder.append("passed text,");//パスワード
		builder.append("inst_time text,");//登録日時
		builder.append("last_time text,");//最終閲覧日時
		builder.append("end_flg integer)");//終了フラグ(0：表示中、1：終了)
		db.execSQL(builder.toString());

		builder = new StringBuilder();
		builder.append("CREATE TABLE tbl_bookmark(");
		// An integer PRIMARY KEY column aliases the SQLite rowid, so b_id is assigned
		// automatically when an insert leaves it out.
		builder.append("b_id integer PRIMARY KEY,");
		builder.append("name text,");
		builder.append("url text)");
		db.execSQL(builder.toString());
		// Crash Report Table
		db.execSQL("CREATE TABLE tbl_clash_report(id integer PRIMARY KEY,username text,password text,datetime text,log text,send integer)");
		Log.d(TAG, "onCreate(E)");
	}

	@Override
	/**
	 * データベースのアップデートを行います
	 * @param db SQLiteDatabase
	 * @param oldVer 前のバージョン
	 * @param newVer 次のバージョン
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Existing settings and bookmarks are discarded, not migrated; onCreate then runs its
		// CREATE statements again.
		db.execSQL("drop table if exists tbl_system");
		db.execSQL("drop table if exists tbl_bookmark");
		onCreate(db);
	}

}
