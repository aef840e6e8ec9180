/*
 * Deletes and measures files on disk. It removes image files written since a given time, whole
 * directory trees, and .txt/.log files in the log directory, and it totals sizes recursively. The
 * deleting methods return void, and they only log or ignore failures.
 */
package jp.co.sollevel.miraitb.tools;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

import jp.co.sollevel.miraitb.log.DLog;

public class FileUtil {

	/**
	 * Matched with a case-sensitive endsWith, so only all-lower or all-upper extensions pass;
	 * ".Jpg" does not.
	 */
	private static final String[] extNames = new String[] { ".jpg", ".JPG", ".png", ".PNG", ".bmp", ".BMP" };
	private final static FilenameFilter filter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			boolean ret = false;
			for (String name : extNames) {
				if (filename.endsWith(name)) {
					ret = true;
					break;
				}
			}
			return ret;
		}
	};

	// .dcnlog files
	private final static FilenameFilter dcnlogFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {

			// The name is lower-cased before comparing, so case is ignored only if
			// DLog.LOG_EXTENSION is itself lower case.
			String name = filename.toLowerCase();

			return name.endsWith(DLog.LOG_EXTENSION);
		}
	};

	/**
	 * Sums lengths recursively through subdirectories. Null, or a path that is neither file nor
	 * directory, counts as 0, and the total is kept as an int.
	 */
	public static int calcFileSize(File file) {
		int size = 0;
		if (file == null) {
		} else if (file.isFile()) {
			size = (int) file.length();
		} else if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				size += calcFileSize(f);
			}
		}
		return size;
	}

	public static void clearFilesAfterLaunch(File dir, long nLaunchedTime) {
		if (!dir.exists() || !dir.canWrite()) {
			return;
		}
		// Only image files pass the filter. Of those, only regular files modified at or after
		// nLaunchedTime (epoch ms, as File.lastModified returns) are deleted.
		File[] files = dir.listFiles(filter);
		for (File file : files) {
			if (file.isFile() && file.lastModified() >= nLaunchedTime) {
				if (file.delete()) {
					Log.d("BizReisen", "Success to delete file.");
				} else {
					Log.d("BizReisen", "Failed to delete file.");
				}
			}
		}
	}

	/**
	 * このアプリフォルダ配下の全てのファイルを削除する
	 * @param dir 対象フォルダ
	 */
	public static void deleteCacheDir(File dir) {
		try {
			for (File file : dir.listFiles()) {
				// The recursive call empties and removes subdirectories first, since File.delete
				// fails on a non-empty directory.
				if (file.isDirectory()) {
					deleteCacheDir(file);
					continue;
				}
				if (file.delete()) {
					Log.d("BizReisen", "Success to delete " + file.getName());
				} else {
					Log.d("BizReisen", "\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0Failed to delete file.\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0\u25a0");
				}
			}

			// Removes the now-empty directory itself. Any exception during the walk ends it
			// silently.
			dir.delete();

		} catch (Exception e) {
		}
	}

	/**
	 * ログファイルのクリア
	 *      クリア対象:ルートフォルダに生成されたログファイル(.txt, .log)
	 */
	public static void deleteLogFileOnInternal() {
		// 取得対象のパス
		File targetfile = new File(DLog.DIR_PATH);

		// パスが存在するかチェック
		if (!targetfile.exists()) {
			return;
		}

		File[] fileList = targetfile.listFiles();
		for (File f : fileList) {

			// Uses the full path, lower-cased, so ".TXT" and ".LOG" files are removed too.
			// Subdirectories are not searched.
			String MStr = f.toString();
			String MLogStr = MStr.toLowerCase();

			if (MLogStr.endsWith(".txt")) {
				f.delete();
			}
			if (MLogStr.endsWith(".log")) {
				f.delete();
			}
		}

	}

}
