/*
 * Opens or creates the SQLite file for crash reports, which holds the single table
 * tbl_clash_report; ClashReportActivity reads its columns by name.
 */
package jp.co.sollevel.miraitb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ClashLogDataBaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "clash_log_database.sql";

    private static final int DATABASE_VERSION = 1;

    public ClashLogDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Logs the full on-device path of the database file.
        Log.d(getClass().getName(), context.getDatabasePath(DATABASE_NAME).toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(getClass().getName(), "onCreate(S)");

        // Because id is an integer primary key, SQLite assigns it when an insert leaves it out.
        String sql = "CREATE TABLE tbl_clash_report"
                + "(id integer PRIMARY KEY,username text,password text,datetime text,sendtime text,log text,send integer)";
        db.execSQL(sql);

        Log.d(getClass().getName(), "onCreate(E)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so every stored report is
        // lost.
        String sql = "drop table if exists tbl_clash_report";
        db.execSQL(sql);
        onCreate(db);
    }
}
