package jp.co.sollevel.miraitb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import companyserver.CompanyServer;
import jp.co.sollevel.miraitb.app.MenuInfo;
import jp.co.sollevel.miraitb.app.MenuListManager;

/** ブックマーク: メイン画面の星 → MyBookmark (追加・一覧・開く・編集・削除) */
@RunWith(HttpClientTestRunner.class)
public class MyBookmarkTest {

	private CompanyServer server;
	private final AndroidHost host = new AndroidHost();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new CompanyServer(0);
		AndroidHost.setHomepage(server.getUrl());
		host.launch(20000);
	}

	@After
	public void tearDown() {
		host.shutdown();
		server.stop();
	}

	/** 星ボタンでブックマーク画面を開く */
	private MyBookmark open() throws Exception {
		host.activities.get(0).findViewById(R.id.iv_bookmark).performClick();
		host.runUntilSettled(2000);
		return (MyBookmark) host.top();
	}

	/** 先頭の [ブックマークの追加] をタップして出るダイアログ */
	private Dialog addDialog(MyBookmark bookmarks) {
		shadowOf(bookmarks.getListView()).performItemClick(0);
		return ShadowDialog.getLatestDialog();
	}

	/** ダイアログに入力して OK */
	private static void enter(Dialog dialog, String title, String url) {
		((EditText) dialog.findViewById(R.id.bookmark_title)).setText(title);
		((EditText) dialog.findViewById(R.id.bookmark_url)).setText(url);
		dialog.findViewById(R.id.bookmark_button_ok).performClick();
	}

	/** 一覧に出ている "タイトル url" (追加行を除く) */
	private static List<String> rows(MyBookmark bookmarks) {
		ListAdapter adapter = bookmarks.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i < adapter.getCount(); i++) {
			BookmarkEntry entry = (BookmarkEntry) adapter.getItem(i);
			rows.add(entry.getTitle() + " " + entry.getUrl());
		}
		return rows;
	}

	@Test
	public void addListAndOpenABookmark() throws Exception {
		MyBookmark bookmarks = open();
		Dialog dialog = addDialog(bookmarks);
		// 今のページのタイトルと URL が入っている
		assertEquals("ポータル", ((EditText) dialog.findViewById(R.id.bookmark_title)).getText().toString());
		assertEquals(server.getUrl(), ((EditText) dialog.findViewById(R.id.bookmark_url)).getText().toString());

		enter(dialog, "スタート", server.getUrl() + "StartPage.do");
		assertEquals("[スタート " + server.getUrl() + "StartPage.do]", rows(bookmarks).toString());
		// タイルメニューにも出る
		List<MenuInfo> menu = MenuListManager.getInstance().getMenuInfo(app.getContentResolver());
		assertEquals(server.getUrl() + "StartPage.do", menu.get(menu.size() - 1).getUrl());

		shadowOf(bookmarks.getListView()).performItemClick(1);
		host.runUntilSettled(2000);
		assertEquals(BizReisen.class, host.top().getClass());
		assertEquals(server.getUrl() + "StartPage.do", host.loadedUrl());
	}

	@Test
	public void aBookmarkOutsideTheWhitelistIsNotOpened() throws Exception {
		MyBookmark bookmarks = open();
		enter(addDialog(bookmarks), "外", "https://other.example.org/");
		shadowOf(bookmarks.getListView()).performItemClick(1);
		host.runUntilSettled(2000);

		assertEquals(server.getUrl(), host.loadedUrl());
		assertTrue(host.dialogText(), host.dialogText().contains(app.getString(R.string.load_except_white_list_message)));
	}

	@Test
	public void addRefusesEmptyFieldsAndDeniedHostsAndReplacesADuplicate() throws Exception {
		MyBookmark bookmarks = open();
		Dialog dialog = addDialog(bookmarks);
		enter(dialog, " ", server.getUrl());
		assertEquals(app.getString(R.string.bookmark_name_error),
				String.valueOf(((EditText) dialog.findViewById(R.id.bookmark_title)).getError()));
		enter(dialog, "題", "");
		assertEquals(app.getString(R.string.bookmark_url_error),
				String.valueOf(((EditText) dialog.findViewById(R.id.bookmark_url)).getError()));
		// ホワイトリストの denyBookmark (example.net) に後方一致するホスト
		enter(dialog, "題", "http://www.example.net/");
		assertTrue(host.dialogText(), host.dialogText().endsWith(app.getString(R.string.deny_bookmark)));
		assertTrue(dialog.isShowing());
		assertEquals(0, rows(bookmarks).size());

		enter(addDialog(bookmarks), "題", server.getUrl() + "a");
		enter(addDialog(bookmarks), "題", server.getUrl() + "a");
		assertEquals("[題 " + server.getUrl() + "a]", rows(bookmarks).toString());
	}

	/** プロバイダの追加と削除は、前の呼び出し (パスコードの tbl_system など) によらず URI のテーブルに */
	@Test
	public void providerInsertAndDeleteUseTheTableOfTheirUri() throws Exception {
		ContentResolver resolver = app.getContentResolver();
		ContentValues bookmark = new ContentValues();
		bookmark.put("name", "題");
		bookmark.put("url", server.getUrl() + "a");
		resolver.query(DBContens.SystemColumns.CONTENT_URI, null, null, null, null).close();
		resolver.insert(DBContens.BookmarkColumns.CONTENT_URI, bookmark);
		MyBookmark bookmarks = open();
		assertEquals("[題 " + server.getUrl() + "a]", rows(bookmarks).toString());

		resolver.query(DBContens.SystemColumns.CONTENT_URI, null, null, null, null).close();
		resolver.delete(DBContens.BookmarkColumns.CONTENT_URI, null, null);
		assertEquals(0, MenuListManager.getInstance().getBookmarkList(resolver).size());
	}

	@Test
	public void editAndDeleteFromTheLongPressMenu() throws Exception {
		MyBookmark bookmarks = open();
		enter(addDialog(bookmarks), "題", server.getUrl() + "a");
		ListView list = bookmarks.getListView();

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // 編集
		// スキームが無ければ bookmark_prefix を付ける
		enter(ShadowDialog.getLatestDialog(), "新題", "www.example.com/b");
		assertEquals("[新題 http://www.example.com/b]", rows(bookmarks).toString());

		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // 削除
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(host.dialogText().contains("新題"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, rows(bookmarks).size());
	}
}
