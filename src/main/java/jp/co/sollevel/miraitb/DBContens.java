package jp.co.sollevel.miraitb;

import android.net.Uri;

/**
 * DBProviderのURI定義クラス
 */
public final class DBContens {

	/** DBProviderのauthority */
	public static final String URI_NAME = "jp.co.sollevel.miraitb.DBProvider";

	private DBContens() {
	}

	/**
	 * システムテーブル(tbl_system)
	 */
	public static final class SystemColumns {
		/** tbl_systemのURI */
		public static final Uri CONTENT_URI = Uri.parse("content://" + URI_NAME + "/system");

		private SystemColumns() {
		}
	}

	/**
	 * ブックマークテーブル(tbl_bookmark)
	 */
	public static final class BookmarkColumns {
		/** tbl_bookmarkのURI */
		public static final Uri CONTENT_URI = Uri.parse("content://" + URI_NAME + "/bookmark");

		private BookmarkColumns() {
		}
	}
}
