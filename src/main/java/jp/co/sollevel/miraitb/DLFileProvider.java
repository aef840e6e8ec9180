/*
 * Serves files stored under the app's private files/docan directory as read-only descriptors
 * through a ContentProvider. Only the last path segment of the requested URI is used as the file
 * name. The other provider operations do nothing and return 0, null or true.
 */
package jp.co.sollevel.miraitb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 
 * 保存先のファイルを提供するクラス
 *
 */
public class DLFileProvider extends ContentProvider {

	private static final String TAG = "DLFileProvider";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * このクラスのメイン機能であるpublished fileに対応するfile描写の取得を行う
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor parcel = null;

		try {
			// Example: a URI ending in "a.pdf" resolves to the files directory plus
			// "/docan/a.pdf".
			String docan_dir_path = getContext().getFilesDir().getPath() + "/" + "docan";

			// Canonical paths resolve ".." and links, so the prefix check below compares real
			// locations; the appended separator stops a sibling directory whose name only begins
			// with docan from passing.
			File f = new File(docan_dir_path + "/" + uri.getLastPathSegment());

			// 保存先ディレクトリの外を指すパスは拒否する
			if (!f.getCanonicalPath().startsWith(new File(docan_dir_path).getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(uri.toString());
			}

			parcel = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);

		} catch (Exception e) {
			Log.d(TAG, "finally");
			// FileNotFoundException is rethrown to the caller, both for the rejection above and
			// for a missing file reported by ParcelFileDescriptor.open; any other exception
			// produces a null descriptor.
			if (e instanceof FileNotFoundException) {
				throw (FileNotFoundException) e;
			}
			parcel = null;
		}
		return parcel;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
