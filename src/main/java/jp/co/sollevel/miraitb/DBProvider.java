/*
 * Exposes tbl_system and tbl_bookmark through a ContentProvider by mapping the paths "system" and
 * "bookmark" under the DBContens.URI_NAME authority to table names. onCreate opens one writable
 * database through DBHelper. Every query, insert, update and delete then runs on that shared
 * handle, and each call picks its table from the URI it is given. update works as an upsert and
 * inserts the values when no row matched.
 */
package jp.co.sollevel.miraitb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class DBProvider extends ContentProvider {

    private static final int TABLEID1 = 1001;
    private static final int TABLEID2 = 1002;

    private static final UriMatcher URL_MATCHER;

    static {
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(DBContens.URI_NAME, "system", TABLEID1);
        URL_MATCHER.addURI(DBContens.URI_NAME, "bookmark", TABLEID2);
    }

    private SQLiteDatabase mDB;

    /**
     * uriのテーブル名 (呼び出しごとにuriから決める)
     */
    private static String getTable(Uri uri) {
        String table = null;
        switch (URL_MATCHER.match(uri)) {
        case TABLEID1:
            table = "tbl_system";
            break;
        case TABLEID2:
            table = "tbl_bookmark";
            break;
        default:
            break;
        }
        return table;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return mDB.delete(getTable(uri), where, whereArgs);
    }

    @Override
    public String getType(Uri uri) {
        // uriからMime Typeを返す。
        // プロバイダがデータの形式を複数持っていなければnullでもいい
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The caller gets back the URI it passed in, unchanged, not a URI carrying the new row id.
        mDB.insert(getTable(uri), "", values);
        return uri;
    }

    @Override
    public boolean onCreate() {
        mDB = new DBHelper(getContext()).getWritableDatabase();
        return mDB != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where,
            String[] whereArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(getTable(uri));

        Cursor c = qb.query(mDB, projection, where, whereArgs, null, null,
                sortOrder);

        // 問い合わせ先Uriをcursorに設定して
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] whereArgs) {

        int ret = 0;

        String table = getTable(uri);
        // Example: on an empty tbl_system, an update with a null where clause changes 0 rows, so
        // the same values are inserted as the first row instead.
        ret = mDB.update(table, values, where, whereArgs);

        if (ret == 0) {
            mDB.insert(table, "", values);
        }

        // Callers receive 1 whether rows were updated or a row was inserted, not the real number
        // of changed rows.
        return 1;
    }

}
