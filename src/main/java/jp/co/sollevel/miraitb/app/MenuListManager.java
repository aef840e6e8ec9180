/*
 * Keeps one shared, app-wide list of registered menu entries and answers URL lookups against it,
 * mostly by prefix matching. The list is filled by calling reset and then addMenuInfo for each
 * entry. Lookups scan it in insertion order, so when several entries match, the one added earliest
 * wins. getMenuInfo(ContentResolver) returns the registered entries followed by entries built from
 * bookmark rows read from a content provider.
 */
package jp.co.sollevel.miraitb.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.DBContens;

public class MenuListManager implements Constants{

	/** MenuListManagerクラス シングルトン */
	private static final MenuListManager singleton = new MenuListManager();

	public static MenuListManager getInstance() {
		return singleton;
	}

	/** 登録済みのメニュー情報. */
	private List<MenuInfo> menulist = new ArrayList<MenuInfo>();
	 
	/**
	 * コンストラクタ.外部からのnewを禁止
	 */
	private MenuListManager(){
		super();
	}

	public String getOnclick(String url) {
		if (url != null) {
			for (MenuInfo menu : menulist) {
				if (url.startsWith(menu.getUrl())) {
					return menu.getOnclick();
				}
			}
		}
		return null;
	}

	public MenuInfo getMenuInfo(String url) {
		if (url != null) {
			for (MenuInfo menu : menulist) {
				if (url.startsWith(menu.getUrl())) {
					return menu;
				}
			}
		}
		return null;
	}

	public List<AutoLoginFormItem> getFormItem(String url) {
		if (url != null) {
			for (MenuInfo menu : menulist) {
				if (url.startsWith(menu.getUrl())) {
					return menu.getInputNameList();
				}
			}
		}
		return null;
	}

	public boolean isSaveURL(String url) {
		boolean rtn = false;
		for (MenuInfo menu : menulist) {
			if (url.endsWith(menu.getUrl())) {
				// 最後がURLと一致するとTrue
				rtn = true;
				break;
			}
		}
		return rtn;
	}

	public void reset() {
		menulist.clear();
	}

	public void addMenuInfo(MenuInfo info) {
		menulist.add(info);
	}

	// メニュー情報リスト取得
	public List<MenuInfo> getMenuInfo(ContentResolver resolver) {
		// The list is newly built, so adding to or removing from it leaves menulist untouched; the
		// MenuInfo objects themselves are shared.
		List<MenuInfo> result = new ArrayList<MenuInfo>();

		// 登録済みメニューとブックマークデータの取得
		result.addAll(menulist);
		result.addAll(getBookmarkList(resolver));

		return result;
	}

	// ブックマークデータからメニュー情報取得
	public List<MenuInfo> getBookmarkList(ContentResolver resolver) {

		List<MenuInfo> result = new ArrayList<MenuInfo>();

		Uri uri = Uri.parse(DBContens.BookmarkColumns.CONTENT_URI.toString());

		try{
			final String ID = "b_id";
			final String URL = "url";
			final String NAME = "name";

			// Rows come back with the highest b_id first.
			final String ORDER = ID + " DESC";

			// 変数に取得したカラム名を代入する
			final String DBColumnName[] = {
					ID, NAME, URL
			};
			Cursor cursor = resolver.query(uri, DBColumnName, null, null, ORDER);


			// An empty cursor makes moveToFirst false, which leaves the result empty.
			if (cursor.moveToFirst()) {
				do {
					int name_idx = cursor.getColumnIndexOrThrow(NAME);
					int url_idx = cursor.getColumnIndexOrThrow(URL);

					String title = cursor.getString(name_idx);
					String url = cursor.getString(url_idx);

					// Only the URL and title are filled in; the other MenuInfo fields keep their
					// defaults.
					MenuInfo info = new MenuInfo();

					info.setUrl(url);
					info.setTitle(title);

					result.add(info);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}catch(Exception ignor){
			// 取得できない場合は空のリストを返す
		}

		// If an exception occurs partway through, the rows added before it are still returned.
		return result;
	}

	/**
	 * Returns the first or last registered entry, or null when the list is empty.
	 */
	public MenuInfo getFirstMenuInfo() {
		if (menulist != null && menulist.size() != 0) {
			return menulist.get(0);
		}
		return null;
	}

	public MenuInfo getLastMenuInfo() {
		if (menulist != null && menulist.size() != 0) {
			return menulist.get(menulist.size() - 1);
		}
		return null;
	}
}
