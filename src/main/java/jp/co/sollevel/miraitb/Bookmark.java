/*
 * Lets the user pick, add, edit and delete browser bookmarks stored behind Browser.BOOKMARKS_URI,
 * and hands a chosen URL back to the calling activity as the SELECT_URL result. The LIMIT_BOOKSET
 * extra decides the mode: when it is 1, the list starts with an add row and a long press opens an
 * open/edit/delete menu; otherwise a tap only returns the URL. The menu stores the pressed row in
 * mEntry, and the edit and delete dialogs act on that row's id. Every successful save or delete
 * calls setBookmark, which rebuilds the list from the provider. A floating text view added to the
 * window manager shows a save message that a delayed RemoveWindow hides again.
 */
package jp.co.sollevel.miraitb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.sollevel.miraitb.base.BaseListActivity;

public class Bookmark extends BaseListActivity {
	private BookmarkEntry mEntry;
	private Dialog mBookmarkDialog;
	private EditText mTitleView, mUrlView;
	/**
	 * Mode flag from the LIMIT_BOOKSET extra. The value 1 adds the add row at position 0 and
	 * enables the long-press menu. Any other value gives a pick-only list, and it stays 0 when
	 * there are no extras or the key is absent.
	 */
	private int m_limit_bookset=0;
	private TextView mDialogText;
	/**
	 * True while the save message is visible; both save handlers set it and removeWindow clears
	 * it.
	 */
	private boolean mShowing;
	/**
	 * Set once the posted runnable in onCreate has attached mDialogText to the window manager, so
	 * onDestroy removes the view only if it was added.
	 */
	private boolean mReady;
	private WindowManager mWindowManager;
	/** リスト<BR> */
	private ListView mListView;
	/**
	 * One shared Runnable instance, so removeCallbacks can cancel a pending hide before a new one
	 * is posted.
	 */
	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();
	/**
	 * Milliseconds the save message stays visible; 3000 gives three seconds.
	 */
	private int mDelayTime = 3000;
	/** データベース抽出カラム<BR> */
	private String[] mColumns = {
			Browser.BookmarkColumns._ID
		,	Browser.BookmarkColumns.URL
		,	Browser.BookmarkColumns.TITLE
	};

	/**
	 * Opens the add form prefilled from the CURRENT_TITLE and CURRENT_URL extras and starts a
	 * fresh mEntry with those values. Saving validates both fields, replaces an existing row with
	 * the same URL and title, inserts the new row, refreshes the list and shows the timed save
	 * message. A validation error keeps the dialog open.
	 */
	private void displayAddDialog() {

		mBookmarkDialog = new Dialog(Bookmark.this);
		mBookmarkDialog.setContentView(R.layout.dialog_bookmark);
		mBookmarkDialog.setTitle(R.string.bookmark_dialog_title);
		mTitleView = (EditText) mBookmarkDialog.findViewById(R.id.bookmark_title);
		mUrlView = (EditText) mBookmarkDialog.findViewById(R.id.bookmark_url);
		mEntry = new BookmarkEntry();

		// データを受け取り
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mTitleView.setText(extras.getString("CURRENT_TITLE"));
			mUrlView.setText(extras.getString("CURRENT_URL"));
			mEntry.setTitle(extras.getString("CURRENT_TITLE"));
			mEntry.setUrl(extras.getString("CURRENT_URL"));
		}

		// キャンセルボタン
		Button mCancelButton = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBookmarkDialog.cancel();
			}
		});

		// 保存ボタン
		Button mOkButton = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cursor c = null;
				String sbn = mTitleView.getText().toString();
				String sbu = mUrlView.getText().toString();
				// The title is checked before the URL, so with both fields blank only the title
				// error appears; whitespace-only text counts as blank.
				if (sbn.trim().length() == 0) {
					mTitleView.setError(getString(R.string.bookmark_name_error));
				}else{
					mTitleView.setError(null);
					if (sbu.trim().length() == 0) {
						mUrlView.setError(getString(R.string.bookmark_url_error));
					}else{
						mUrlView.setError(null);

						// 登録済み検索
						c = getContentResolver().query(Browser.BOOKMARKS_URI, mColumns,
								"url = ? AND title = ?",
								new String[] {sbu, sbn}, null);
						// 登録済み削除
						if (c.moveToFirst()) {
							// The lookup above matched the URL as typed, before the prefix step
							// below. Only the first matching row's _ID is deleted, so one existing
							// duplicate is replaced by the insert instead of kept beside it.
							String[] selectionArgs = {c.getString(c.getColumnIndexOrThrow(Browser.BookmarkColumns._ID))};
							getContentResolver().delete(Browser.BOOKMARKS_URI, Browser.BookmarkColumns._ID + " = ?",
									selectionArgs);
						}
						// URL取得
						String prefix = getString(R.string.bookmark_prefix);
						if (!sbu.startsWith("http")) {sbu = prefix + sbu;}
						// 登録
						ContentValues values = new ContentValues();
						// BOOKMARK must be 1 because setBookmark lists only rows with BOOKMARK =
						// 1.
						values.put(Browser.BookmarkColumns.BOOKMARK, "1");
						values.put(Browser.BookmarkColumns.URL, sbu);
						values.put(Browser.BookmarkColumns.TITLE, sbn);
						getContentResolver().insert(Browser.BOOKMARKS_URI, values);
						// データ設定
						setBookmark();
						// クローズ
						if (c != null) {c.close();}
						// ダイアログ表示
						mShowing = true;
						mDialogText.setVisibility(View.VISIBLE);
						mDialogText.setText(R.string.bookmark_save_message);
						// Cancelling the pending hide before posting restarts the timer, so a
						// second save within three seconds still gets the full delay.
						mHandler.removeCallbacks(mRemoveWindow);
						mHandler.postDelayed(mRemoveWindow, mDelayTime);
						mBookmarkDialog.dismiss();
					}
				}
			}
		});
		mBookmarkDialog.show();
	}

	/**
	 * Asks to confirm deleting mEntry, the row chosen in the long-press menu; on OK that row is
	 * deleted by its _ID and the list is rebuilt.
	 */
	private void displayDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // bookmark_msg_delete is used as a format string whose placeholder receives the entry
        // title.
        String text = String.format(getText(R.string.bookmark_msg_delete).toString(), mEntry.getTitle());
        builder.setTitle(R.string.bookmark_title_delete);
        builder.setMessage(text);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int which) {
        		String[] selectionArgs = {mEntry.getId()};
            	getContentResolver().delete(Browser.BOOKMARKS_URI,
            			Browser.BookmarkColumns._ID + " = ?",
            			selectionArgs);
				// データ設定
				setBookmark();

        	}
        });
        // A null listener means the cancel button only closes the dialog.
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.show();
	}

	/**
	 * Opens the same form as the add dialog, filled from mEntry. On OK it updates that row by its
	 * _ID, using the same blank checks and http prefix rule. Unlike adding, no duplicate lookup is
	 * done.
	 */
	private void displayEditDialog() {

		mBookmarkDialog = new Dialog(Bookmark.this);
		mBookmarkDialog.setContentView(R.layout.dialog_bookmark);
		mBookmarkDialog.setTitle(R.string.bookmark_dialog_title);
		mTitleView = (EditText) mBookmarkDialog.findViewById(R.id.bookmark_title);
		mUrlView = (EditText) mBookmarkDialog.findViewById(R.id.bookmark_url);
		mTitleView.setText(mEntry.getTitle());
		mUrlView.setText(mEntry.getUrl());

		// キャンセルボタン
		Button mCancelButton = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBookmarkDialog.cancel();
			}
		});

		// OKボタン
		Button mOkButton = (Button)mBookmarkDialog.findViewById(R.id.bookmark_button_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sbn = mTitleView.getText().toString();
				String sbu = mUrlView.getText().toString();
				if (sbn.trim().length() == 0) {
					mTitleView.setError(getString(R.string.bookmark_name_error));
				}else{
					mTitleView.setError(null);
					if (sbu.trim().length() == 0) {
						mUrlView.setError(getString(R.string.bookmark_url_error));
					}else{
						mUrlView.setError(null);
						// URL取得
						String prefix = getString(R.string.bookmark_prefix);
						if (!sbu.startsWith("http")) {sbu = prefix + sbu;}
						// 登録
						ContentValues values = new ContentValues();
						values.put(Browser.BookmarkColumns.BOOKMARK, "1");
						values.put(Browser.BookmarkColumns.URL, sbu);
						values.put(Browser.BookmarkColumns.TITLE, sbn);
						getContentResolver().update(Browser.BOOKMARKS_URI, values,
								Browser.BookmarkColumns._ID + " = '" + mEntry.getId() + "'",
								null);
						// データ設定
						setBookmark();
						// ダイアログ表示
						mShowing = true;
						mDialogText.setVisibility(View.VISIBLE);
						mDialogText.setText(R.string.bookmark_save_message);
						mHandler.removeCallbacks(mRemoveWindow);
						mHandler.postDelayed(mRemoveWindow, mDelayTime);
						mBookmarkDialog.dismiss();
					}
				}
			}
		});
		mBookmarkDialog.show();
	}

	//***** ダイヤログ削除用スレッド *****//
	private final class RemoveWindow implements Runnable {
		@Override
		public void run() {removeWindow();}
	}

	/**
	 * LIMIT_BOOKSET is read before setBookmark runs at the end, since it decides whether the add
	 * row and the long-press menu exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 受取り
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_limit_bookset = extras.getInt("LIMIT_BOOKSET");
		}

		LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);

		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

		// Adding mDialogText is posted to mHandler rather than done inline, so it runs after
		// onCreate returns; mReady records that the add happened.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = true;
				// Not focusable and not touchable, so the overlay text never takes key or touch
				// input away from the list beneath it.
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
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
						// With the add row present, position 0 opens the add dialog. Any other row
						// returns its URL as SELECT_URL with RESULT_OK and closes this screen.
						if (position == 0 && m_limit_bookset == 1) {
							displayAddDialog();
						} else {
							String text = "";

							Intent intent = new Intent();
							BookmarkEntry entry = (BookmarkEntry)parent.getAdapter().getItem(position);
							text = entry.getUrl();
							intent.putExtra("SELECT_URL", text);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			);
			mListView.setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// Returning false leaves the add row's long press unhandled. In pick-only
						// mode the method returns true without showing anything, which consumes
						// the long press so no tap follows.
						if (position == 0 && m_limit_bookset == 1) {
							return false;
						}
						if (m_limit_bookset == 1) {
							mEntry = (BookmarkEntry)parent.getAdapter().getItem(position);
							AlertDialog.Builder builder = new AlertDialog.Builder(Bookmark.this);
							builder.setTitle(mEntry.getTitle() + LINE_SEPARATOR + mEntry.getUrl());
							builder.setIcon(android.R.drawable.ic_menu_mylocation);
							// リスト
							builder.setItems(R.array.select_dialog_items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The chosen item is matched by its text, not its
											// index, against the open and edit strings; any other
											// item falls through to delete.
											String[] items = getResources().getStringArray(R.array.select_dialog_items);
											if (items[which].equals(getString(R.string.select_dialog_open))) {
												Intent intent = new Intent();
												intent.putExtra("SELECT_URL", mEntry.getUrl());
												setResult(Activity.RESULT_OK, intent);
												finish();
											} else if (items[which].equals(getString(R.string.select_dialog_edit))) {
												// 編集ダイアログ
												displayEditDialog();
											} else{
												displayDeleteDialog();
											}
										}
									});
							// アラートダイア表示
							builder.create().show();
						}
						return true;
					}
				});
		}
		// アダプタ設定
		setBookmark();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReady) {
			mWindowManager.removeView(mDialogText);
		}
		mReady = false;
	}

	/**
	 * Hides the save message only if one is showing; the view stays in the window manager until
	 * onDestroy.
	 */
	private void removeWindow() {
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rebuilds the list from scratch. A new adapter is set over an empty list, then the optional
	 * add row and every bookmark row are appended to that same list, which BookmarkAdapter keeps
	 * as its data.
	 */
	@SuppressWarnings("deprecation")
	private void setBookmark() {
		Cursor c = null;
		Cursor cc = null;
		// データ抽出
		ArrayList<BookmarkEntry> entries = new ArrayList<BookmarkEntry>();
		BookmarkAdapter mAdapter = 
				new BookmarkAdapter(this,android.R.layout.simple_list_item_1, entries);
		setListAdapter(mAdapter);
		// ダイコン保存ブックマーク推加
		if (m_limit_bookset == 1) {
			// The add row gets no id; BookmarkAdapter uses the null id to draw the add icon.
			BookmarkEntry entry = new BookmarkEntry();
			String title = getString(R.string.bookmark_add);
			String url = "";
			Bundle extras = getIntent().getExtras();
			if (extras != null) {url = extras.getString("CURRENT_TITLE");}
			entry.setTitle(title);
			entry.setUrl(url);
			entries.add(entry);
		}

		//データ取得
		c = Browser.getAllBookmarks(getContentResolver());
		// getAllBookmarks のカーソルは URL の列だけなので URL で絞る
		StringBuffer select = new StringBuffer(Browser.BookmarkColumns.URL);
		// getAllBookmarks supplies only URLs, so a second query fetches ids and titles with one
		// placeholder per URL plus BOOKMARK = 1. With three URLs the selection is "url in (?,?,?)
		// AND bookmark = 1" with three arguments. With no bookmarks, no second query runs and the
		// list holds at most the add row.
		if (c.moveToFirst()){
			// Sized to the cursor count so each placeholder has exactly one argument at the same
			// index.
			String[] selectionArgs = new String[c.getCount()];
			int intColumnIndexId = c.getColumnIndexOrThrow(Browser.BookmarkColumns.URL);
			select.append(" in (");
			boolean notFirst = false;
			int index = 0;
			do {
				if (notFirst) {select.append(",");}
				select.append("?");
				selectionArgs[index] = c.getString(intColumnIndexId);
				notFirst = true;
				index ++;
			} while (c.moveToNext());
			select.append(") AND " + Browser.BookmarkColumns.BOOKMARK + " = 1");
			String selection = select.toString();
			cc = getContentResolver().query(Browser.BOOKMARKS_URI, mColumns, selection, selectionArgs,
					Browser.BookmarkColumns._ID + " DESC");
			// Rows arrive newest _ID first because of the _ID DESC order.
			if (cc.moveToFirst()) {
				do {
					int intColumnIndexID = cc.getColumnIndexOrThrow(Browser.BookmarkColumns._ID);
					int intColumnIndexTitle = cc.getColumnIndexOrThrow(Browser.BookmarkColumns.TITLE);
					int intColumnIndexUrl = cc.getColumnIndexOrThrow(Browser.BookmarkColumns.URL);
					String strTitle = cc.getString(intColumnIndexTitle);
					String strUrl = cc.getString(intColumnIndexUrl);

					BookmarkEntry entry = new BookmarkEntry();
					// Only provider rows get an id, which the edit and delete dialogs use as their
					// _ID key.
					entry.setId(cc.getString(intColumnIndexID));
					entry.setTitle(strTitle);
					entry.setUrl(strUrl);
					entries.add(entry);
				} while (cc.moveToNext());
			}
		}

		// クローズ
		if (c != null) {c.close();}
		if (cc != null) {cc.close();}
	}
}
