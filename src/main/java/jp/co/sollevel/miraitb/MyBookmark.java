/*
 * Shows the bookmarks stored through a content provider, newest first, and returns the tapped
 * bookmark's URL to the caller as the SELECT_URL extra with RESULT_OK. When the LIMIT_BOOKSET
 * extra is true, the list gains an add row at position 0, and a long press offers open, edit and
 * delete. The add and edit dialogs check the input, reject hosts on the deny list, add a scheme
 * prefix if needed, write through the ContentResolver and then rebuild the list with setBookmark.
 * mEntry is shared state: the long press sets it, and the edit and delete dialogs read it later.
 * After a save, a translucent overlay TextView shows a saved message, and RemoveWindow hides it
 * again after mDelayTime.
 */
package jp.co.sollevel.miraitb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.sollevel.miraitb.app.WhiteListManager;
import jp.co.sollevel.miraitb.base.BaseListActivity;
import jp.co.sollevel.miraitb.listener.DisableLongCliskListener;
import jp.co.sollevel.miraitb.listener.LimitCopyPasteOnCreateContextMenuListener;
import jp.co.sollevel.miraitb.tools.StringUtil;

public class MyBookmark extends BaseListActivity {

    /**
     * ListView
     */
    private ListView mListView;

    /**
     * URI
     */
    private Uri mUri;

    /**
     * ブックマークダイアログ
     */
    private Dialog mBookmarkDialog;

    /**
     * ブックマーク編集フラグ
     */
    private boolean m_limit_bookset;

    /**
     * ブックマークダイアログ：ブックマーク名
     */
    private EditText mTitleView;

    /**
     * ブックマークダイアログ：ブックマークURL
     */
    private EditText mUrlView;

    /**
     * ブックマーク
     */
    private BookmarkEntry mEntry;

    /**
     * WindowManager
     */
    private WindowManager mWindowManager;

    /**
     * ダイアログTEXT
     */
    private TextView mDialogText;

    /**
     * ダイアログ表示フラグ
     */
    private boolean mShowing;

    /**
     * ダイアログ表示ロード完了フラグ
     */
    private boolean mReady;

    /**
     * ハンドラ
     */
    Handler mHandler;

    /**
     * 保存済メッセージ消去処理
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();

    /**
     * 表示時間
     */
    private int mDelayTime;

    /**
     * コンストラクタ
     */
    public MyBookmark() {
        super();
        mUri = Uri.parse(DBContens.BookmarkColumns.CONTENT_URI.toString());
        mHandler = new Handler();
        // Milliseconds the saved message stays up. Each save cancels any pending hide before
        // posting a new one, so saves at 0 ms and 2000 ms hide the message at 5000 ms.
        mDelayTime = 3000;
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.co.sollevel.miraitb.base.BaseListActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this call stays ahead of
        // getListView and setListAdapter below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 各種パラメータを取得
        final Bundle bundle = getIntent().getExtras();
        // Without extras m_limit_bookset stays false. In that case there is no add row, position 0
        // is a real bookmark, and long presses never open the action menu.
        if (bundle != null) {
            // ブックマーク編集可能か？
            m_limit_bookset = bundle.getBoolean("LIMIT_BOOKSET");
        }
        // 表示パラメータを初期化
        LayoutInflater inflate =
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent and never added to the activity layout. It is
        // attached straight to the WindowManager as a floating overlay instead.
        mDialogText = (TextView)inflate.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The overlay is added from a posted runnable, which runs only after onCreate returns.
        // mReady records that addView really happened, so onDestroy removes the view only in that
        // case.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mReady = true;
                // The overlay sizes itself to its text. It is flagged not touchable and not
                // focusable, so taps and key input still reach the list underneath.
                WindowManager.LayoutParams lp =
                        new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION,
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });
        // 画面生成
        mListView = getListView();

        if (mListView != null) {
            // リスナ登録 選択イベント
            mListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView< ? > parent,
                        View view,
                        int position,
                        long id) {

                    // Position 0 is the add row only in edit mode. Outside edit mode, a tap on
                    // position 0 returns the newest bookmark like any other row.
                    if (m_limit_bookset // ブックマーク編集許可
                            && position == 0) { // かつ、先頭の[ブックマークの追加]

                        // 追加ダイアログを表示
                        displayAddDialog();

                    } else {

                        // ブックマークのURLを戻す
                        Intent intent = new Intent();
                        intent.putExtra("SELECT_URL",
                                ((BookmarkEntry)parent.getAdapter().getItem(position)).getUrl());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });

            // リスナ登録 長押しイベント
            mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView< ? > parent,
                        View view,
                        int position,
                        long id) {

                    // 処理済フラグ
                    boolean f_shori = true;

                    // Returning false leaves the long press unconsumed for position 0 in both
                    // modes. Other rows return true even when m_limit_bookset is false and nothing
                    // is shown.
                    if (position == 0) { // 先頭は[ブックマークの追加]

                        f_shori = false;

                    } else {

                        // mEntry must be set before the menu appears, because the menu callback,
                        // displayEditDialog and displayDeleteDialog all read it after this
                        // listener has returned.
                        if (m_limit_bookset) { // ブックマーク編集可能の場合のみ(＝ブックマーク編集画面)

                            // 選択したブックマークを取得
                            mEntry = (BookmarkEntry)parent.getAdapter().getItem(position);
                            // ダイアログ表示
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyBookmark.this);
                            builder.setTitle(mEntry.getTitle() +
                                    LINE_SEPARATOR +
                                    mEntry.getUrl());
                            builder.setIcon(android.R.drawable.ic_menu_mylocation);
                            builder.setItems(R.array.select_dialog_items,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The choice is made by comparing label text, not
                                            // index. Open and edit are matched by their strings,
                                            // and any other label falls through to delete, so
                                            // reordering the array does not change behaviour.
                                            final String[] items =
                                                    getResources().getStringArray(
                                                            R.array.select_dialog_items);
                                            if (items[which].equals(getString(R.string.select_dialog_open))) {
                                                Intent intent = new Intent();
                                                intent.putExtra("SELECT_URL", mEntry.getUrl());
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            } else if (items[which].equals(getString(R.string.select_dialog_edit))) {
                                                displayEditDialog();
                                            } else {
                                                displayDeleteDialog();
                                            }
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                    return f_shori;
                }

            });
        }
        // ブックマーク設定
        setBookmark();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a view that was actually attached can be removed. If the activity is destroyed
        // before the posted runnable ran, mReady is still false and removeView is skipped.
        if (mReady) {
            mWindowManager.removeView(mDialogText);
        }
        mReady = false;
    }

    /**
     * 追加ダイアログをセットして画面に表示する
     */
    private void displayAddDialog() {

        // ダイアログ表示
        mBookmarkDialog = new Dialog(this);
        // A new Dialog is built on each call. It replaces mBookmarkDialog, mTitleView and
        // mUrlView, which the OK and Cancel handlers below read.
        mBookmarkDialog.setContentView(R.layout.dialog_bookmark);
        mBookmarkDialog.setTitle(R.string.bookmark_dialog_title);
        // 各種ビュー表示
        mTitleView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_title);
        mUrlView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_url);

        // 選択内容を貼り付け不可に
        mTitleView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        mUrlView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());

        // ロングクリックを無効に
        mTitleView.setOnLongClickListener(new DisableLongCliskListener());
        mUrlView.setOnLongClickListener(new DisableLongCliskListener());

        // データを取得
        mEntry = new BookmarkEntry();
        // The fields are prefilled from the CURRENT_TITLE and CURRENT_URL extras. mEntry is
        // replaced by a fresh entry with no id, so any entry picked earlier by a long press is
        // dropped.
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mTitleView.setText(bundle.getString("CURRENT_TITLE"));
            mUrlView.setText(bundle.getString("CURRENT_URL"));
            mEntry.setTitle(bundle.getString("CURRENT_TITLE"));
            mEntry.setUrl(bundle.getString("CURRENT_URL"));
        }
        // ボタン定義OK
        Button ok = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_ok);
        // ok設定
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: title not blank, URL not blank, then the deny list. A
                // failing check returns early and leaves the dialog open with an error or message
                // shown.
                String title = mTitleView.getText().toString();
                String url = mUrlView.getText().toString();

                // タイトルが未入力の場合は中断
                if (title.trim().length() == 0) {
                    mTitleView.setError(getString(R.string.bookmark_name_error));
                    return;
                }
                else {
                    // タイトルのエラーを解除
                    mTitleView.setError(null);
                }
                // URLが未入力の場合は中断
                if (url.trim().length() == 0) {
                    mUrlView.setError(getString(R.string.bookmark_url_error));
                    return;
                }
                else {
                    // URLのエラーを解除
                    mUrlView.setError(null);
                }
                // ブックマーク登録不許可URLリストを取得
                List<String> denyBookmarkList = WhiteListManager.getInstance().getDenyBookmarkList();
                if (denyBookmarkList != null) {
                    // ブックマークするホスト名を取得
                    String hostName = StringUtil.getHostName(url);

                    boolean isDeny = false;
                    for (String denyBookmark : denyBookmarkList) {
                        // ブックマーク登録不許可URLリストのURLに後方一致で該当したら拒否にする
                        if (hostName != null && hostName.endsWith(denyBookmark)) {
                            isDeny = true;
                            break;
                        }
                    }

                    // ブックマーク登録不許可URLの場合はメッセージ表示して終了
                    if (isDeny) {
                        showDenyBookmarkMessage();
                        return;
                    }
                }
                // すでにあるブックマークか確認
                Cursor cursor = getContentResolver().query(mUri,
                        new String[] {
                                "b_id",
                                "name",
                                "url"
                        },
                        "url = ? AND name = ?",
                        new String[] {
                                url,
                                title
                        },
                        null);
                // 同一ブックマークが見つかれば先頭の1件を削除
                if (cursor.moveToFirst()) {
                    // Only the first matching row is deleted before the insert. Re-adding a
                    // bookmark therefore replaces one earlier copy instead of adding a duplicate
                    // of it.
                    final String id = cursor.getString(cursor.getColumnIndexOrThrow("b_id"));
                    final String[] args = new String[] {
                            id
                    };
                    getContentResolver().delete(mUri, "b_id = ?", args);
                }

                // URL プロトコルがなければ追加
                String savedURL;
                String prefix = getString(R.string.bookmark_prefix);
                if (!url.startsWith("http")) {
                    savedURL = prefix + url;
                } else {
                    savedURL = url;
                }
                // タイトルとURLのセット
                ContentValues values = new ContentValues();
                values.put("url", savedURL);
                values.put("name", title);
                // 追加実行
                getContentResolver().insert(mUri, values);
                // setBookmark rebuilds the whole list from the provider, so the new row appears in
                // b_id order.
                setBookmark();
                if (cursor != null)
                    cursor.close();
                // mShowing lets removeWindow know there is something to hide. Removing the pending
                // RemoveWindow before posting a new one restarts the timer rather than leaving an
                // earlier hide to fire early.
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
                // セット済メッセージ表示
                mDialogText.setText(R.string.bookmark_save_message);
                mHandler.removeCallbacks(mRemoveWindow);
                mHandler.postDelayed(mRemoveWindow, mDelayTime);
                // ダイアログクローズ
                mBookmarkDialog.dismiss();
            }

        });
        // ボタン定義Cancel
        Button cancel = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_cancel);
        // Cancel設定
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ダイアログクローズ
                mBookmarkDialog.cancel();
            }

        });
        // ダイアログ表示
        mBookmarkDialog.show();

    }

    /**
     * 編集ダイアログをセットして画面に表示する
     */
    private void displayEditDialog() {

        // ダイアログ表示
        mBookmarkDialog = new Dialog(this);
        // The same layout as the add dialog is reused. Here the fields are filled from mEntry,
        // which the long-press handler set.
        mBookmarkDialog.setContentView(R.layout.dialog_bookmark);
        mBookmarkDialog.setTitle(R.string.bookmark_dialog_title);
        // 各種ビュー表示
        mTitleView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_title);
        mUrlView = (EditText)mBookmarkDialog.findViewById(R.id.bookmark_url);

        // 選択内容を貼り付け不可に
        mTitleView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());
        mUrlView.setOnCreateContextMenuListener(new LimitCopyPasteOnCreateContextMenuListener());

        // ロングクリックを無効に
        mTitleView.setOnLongClickListener(new DisableLongCliskListener());
        mUrlView.setOnLongClickListener(new DisableLongCliskListener());

        // データを設定
        mTitleView.setText(mEntry.getTitle());
        mUrlView.setText(mEntry.getUrl());

        // ボタン定義OK
        Button ok = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_ok);
        // ok設定
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String title = mTitleView.getText().toString();
                String url = mUrlView.getText().toString();

                // タイトルが未入力の場合は中断
                if (title.trim().length() == 0) {
                    mTitleView.setError(getString(R.string.bookmark_name_error));
                    return;
                }
                else {
                    // タイトルのエラーを解除
                    mTitleView.setError(null);
                }
                // URLが未入力の場合は中断
                if (url.trim().length() == 0) {
                    mUrlView.setError(getString(R.string.bookmark_url_error));
                    return;
                }
                else {
                    // URLのエラーを解除
                    mUrlView.setError(null);
                }
                // ブックマーク登録不許可URLリストを取得
                List<String> denyBookmarkList = WhiteListManager.getInstance().getDenyBookmarkList();
                if (denyBookmarkList != null) {
                    // ブックマークするホスト名を取得
                    String hostName = StringUtil.getHostName(url);

                    boolean isDeny = false;
                    for (String denyBookmark : denyBookmarkList) {
                        // ブックマーク登録不許可URLリストのURLに後方一致で該当したら拒否にする
                        if (hostName != null && hostName.endsWith(denyBookmark)) {
                            isDeny = true;
                            break;
                        }
                    }

                    // ブックマーク登録不許可URLの場合はメッセージ表示して終了
                    if (isDeny) {
                        showDenyBookmarkMessage();
                        return;
                    }
                }
                // 編集IDを用意し
                String id = mEntry.getId();
                final String[] args = new String[] {
                        id
                };
                // http無ければ追加する
                String savedUrl;
                String prefix = getString(R.string.bookmark_prefix);
                if (!url.startsWith("http")) {
                    savedUrl = prefix + url;
                } else {
                    savedUrl = url;
                }
                // タイトルとURLのセット
                ContentValues values = new ContentValues();
                values.put("url", savedUrl);
                values.put("name", title);

                // Updating in place keeps the row's b_id, so under the b_id DESC ordering the
                // edited bookmark keeps its place in the list.
                getContentResolver().update(mUri, values, "b_id = ?", args);
                setBookmark();
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
                // セット済メッセージ表示
                mDialogText.setText(R.string.bookmark_save_message);
                mHandler.removeCallbacks(mRemoveWindow);
                mHandler.postDelayed(mRemoveWindow, mDelayTime);
                // ダイアログクローズ
                mBookmarkDialog.dismiss();
            }

        });
        // ボタン定義Cancel
        Button cancel = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_cancel);
        // Cancel設定
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ダイアログクローズ
                mBookmarkDialog.cancel();
            }

        });
        // ダイアログ表示
        mBookmarkDialog.show();

    }

    /**
     * 保存済メッセージを消す処理
     */
    private final class RemoveWindow implements Runnable {

        @Override
        public void run() {
            // A single RemoveWindow instance is kept in a field so that removeCallbacks can cancel
            // the exact runnable posted earlier.
            removeWindow();
        }
    }

    /**
     * 保存済メッセージを消す
     */
    private void removeWindow() {
        // Hides the overlay only while a message is showing. A call with nothing shown does
        // nothing.
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 削除ダイアログをセットして画面に表示する
     */
    private void displayDeleteDialog() {

        // ダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title of the long-pressed mEntry is substituted into the bookmark_msg_delete format
        // string to build the confirmation text.
        String format = getText(R.string.bookmark_msg_delete).toString();
        String message = String.format(format, mEntry.getTitle());
        builder.setTitle(R.string.bookmark_title_delete);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 削除してブックマークセット
                final String[] args = new String[] {
                        mEntry.getId()
                };
                // Deletes the row by the id of the long-pressed mEntry, then rebuilds the list.
                // The neutral button has a null listener, so cancelling only closes the dialog.
                getContentResolver().delete(mUri, "b_id = ?", args);
                setBookmark();
            }
        });
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
    }

    /**
     * ブックマークをセットして画面に反映する
     */
    private void setBookmark() {

        Cursor cursor = null;
        try {
            // 設定用にビューをセット
            ArrayList<BookmarkEntry> data = new ArrayList<BookmarkEntry>();
            // A fresh list and adapter are built on every call, so rows from a previous load are
            // discarded before the provider is queried again.
            BookmarkAdapter adapter = new BookmarkAdapter(this, R.layout.my_bookmark, data);
            setListAdapter(adapter);

            // The add row has no id and is always data's first element. This is why the click and
            // long-click listeners treat position 0 as the add row in edit mode.
            if (m_limit_bookset) {
                // 最上段に[ブックマークの追加]を挿入させる
                BookmarkEntry entry = new BookmarkEntry();
                String bookmarkAdd = getString(R.string.bookmark_add);
                final Bundle bundle = getIntent().getExtras();
                String url = "";
                if (bundle != null) {
                    url = bundle.getString("CURRENT_TITLE");
                }
                entry.setTitle(bookmarkAdd);
                entry.setUrl(url);
                data.add(entry);
            }

            // データを設定
            cursor = getContentResolver().query(mUri,
                    new String[] {
                            "b_id",
                            "name",
                            "url"
                    },
                    null,
                    null,
                    "b_id DESC");

            // Column indexes are looked up again on each row, and getColumnIndexOrThrow throws if
            // the provider omits a column.
            int columnId, columnName, columnUrl;
            if (cursor.moveToFirst()) {

                do {
                    // カラムを取得
                    columnId = cursor.getColumnIndexOrThrow("b_id");
                    columnName = cursor.getColumnIndexOrThrow("name");
                    columnUrl = cursor.getColumnIndexOrThrow("url");

                    BookmarkEntry entry = new BookmarkEntry();
                    entry.setId(cursor.getString(columnId));
                    entry.setTitle(cursor.getString(columnName));
                    entry.setUrl(cursor.getString(columnUrl));
                    data.add(entry);
                } while (cursor.moveToNext());

            }

            // 検索結果が0の場合はメッセージを表示
            if (cursor.getCount() == 0) {
                Toast toast = Toast.makeText(this, R.string.no_bookmark, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        } catch (Exception e) {
            // 特になにもしない

        } finally {
            // Cursorが残っていれば閉じておく
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * ブックマーク登録不許可のメッセージダイアログを表示します。
     */
    private void showDenyBookmarkMessage() {
        // The OK button has no listener, so it only dismisses this message. The add or edit dialog
        // underneath stays open for the user to correct the URL.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.confirm)
                .setMessage(R.string.deny_bookmark)
                .setPositiveButton(R.string.dialog_ok, null)
                .create()
                .show();
    }

}
