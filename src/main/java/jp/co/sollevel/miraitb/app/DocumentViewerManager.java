/*
 * Detects which external viewer apps are installed, so callers can tell whether a document of a
 * given MIME type can be opened. check(Context) rebuilds two cached lists and a flag. The PDF list
 * comes from launcher activities, and the document list comes from installed packages with a
 * version-code gate. The flag is set when a package is rejected for its version. The query methods
 * only read this cached state, so check must run first and again after apps change; until then
 * both lists are empty.
 */
package jp.co.sollevel.miraitb.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.sollevel.miraitb.Constants;
import jp.co.sollevel.miraitb.log.DLog;

public class DocumentViewerManager implements Constants {

	public static final String KEY_VIEWER_NAME = "viewer-name";

	public static final String KEY_PACKAGE_NAME = "package-name";

	private static final String FLIPLEAF_NAME = "Friburger";

	private static final String FLIPLEAF_PACKAGE_NAME = "com.friburger.pdfviewer";

	private static final String AOO_NAME = "DoCAN Office";

	private static final String AOO_PACKAGE_NAME = "jp.co.docanoffice_miraitb";

	/**
	 * All entries are lowercase and are matched as case-sensitive prefixes by isOfficeSuiteViewer.
	 */
	private static String[] officeSuiteViewerClassNamesV8 = {
		"com.mobisystems.office.word.wordactivity",
		"com.mobisystems.office.excel.excelactivity",
		"com.mobisystems.office.powerpoint.powerpointactivity",
		"com.mobisystems.office.pdf.pdfactivity",
		"com.mobisystems.office.word.wordeditorlauncher",
		"com.mobisystems.office.excel.exceleditorlauncher",
		"com.mobisystems.office.powerpoint.powerpointeditorlauncher",
		"com.mobisystems.office.pdf.pdfviewerlauncher"};

	/**
	 * Filled only by check, and the getters return these same list objects, so a later check
	 * clears the lists callers already hold.
	 */
	private List<Map<String, String>> documentViewerList = new ArrayList<Map<String, String>>();

	private List<Map<String, String>> pdfViewerList = new ArrayList<Map<String, String>>();

	private static final DocumentViewerManager singleton = new DocumentViewerManager();

	/**
	 * The same static map is added by reference on every check, so a caller that changes an entry
	 * changes it for every later result.
	 */
	private static Map<String, String> AOO_INFO = new HashMap<String, String>();
	static {
		AOO_INFO.put(KEY_VIEWER_NAME, AOO_NAME);
		AOO_INFO.put(KEY_PACKAGE_NAME, AOO_PACKAGE_NAME);
	};

	private static Map<String, String> FLIPLEAF_INFO = new HashMap<String, String>();
	static {
		FLIPLEAF_INFO.put(KEY_VIEWER_NAME, FLIPLEAF_NAME);
		FLIPLEAF_INFO.put(KEY_PACKAGE_NAME, FLIPLEAF_PACKAGE_NAME);
	};

	/**
	 * Static and reset by every check; set only when AOO_PACKAGE_NAME is found with a version code
	 * below the accepted minimum.
	 */
	private static boolean aooVersionIvalid = false;

	public static DocumentViewerManager getInstance () {

		return singleton;
	}

	public static boolean isMimeTypePdf (final String mimeType) {

		if (mimeType == null || mimeType.length() == 0) {
			return false;
		}

		if (mimeType.equals(MimeTypeManager.MIMETYPE_PDF)) {
			return true;
		}

		return false;
	}

	public static boolean isOfficeSuiteViewer (final String className) {

		boolean isMatch = false;
		for (String viewClassName : DocumentViewerManager.officeSuiteViewerClassNamesV8) {
			// A name with anything appended after a listed entry also matches; a null className
			// throws NullPointerException.
			if (className.startsWith(viewClassName)) {
				isMatch = true;
				break;
			}
		}
		return isMatch;
	}

	public void check (Context context) {

		documentViewerList.clear();
		pdfViewerList.clear();
		aooVersionIvalid = false;

		PackageManager packageManager = context.getPackageManager();
		// Only activities in the launcher category are seen, so a PDF viewer without a launcher
		// entry is not detected.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> app = packageManager.queryIntentActivities(intent, 0);

		for (ResolveInfo info : app) {
			final String packageName = info.activityInfo.packageName;
			DLog.log("Installed package name = " + packageName);

			if (FLIPLEAF_PACKAGE_NAME.equals(packageName)) {
				Log.d("BizReisen", "Flipleaf is installed.");
				DLog.log("Fri PDF XPS リーダービューアはインストールされています。");
				// Added once per matching launcher activity, so a package with several launcher
				// activities gives duplicate entries.
				pdfViewerList.add(FLIPLEAF_INFO);
			}
		}

		// This flag also lists packages that were uninstalled but kept their data directory, so
		// such a package can still pass the version check.
		int flag = PackageManager.GET_UNINSTALLED_PACKAGES;

		List<PackageInfo> packages = packageManager.getInstalledPackages(flag);

		int size = packages.size();
		for (int j = 0; j < size; j++) {

			PackageInfo packageInfo = packages.get(j);

			int versionCode = packageInfo.versionCode;

			String oPackageName = packageInfo.packageName;

			if (oPackageName != null) {

				if (oPackageName.equals(AOO_PACKAGE_NAME)) {
					// Only version code 74 and later is accepted as a document viewer
					if (versionCode >= 74) {
						Log.d("BizReisen", "AndroOpen Office is installed and version check ok.");
						documentViewerList.add(AOO_INFO);
					} else {
						Log.d("BizReisen", "AndroOpen Office のバージョンが不正です.");
						DLog.log("AndroOpen Office のバージョンが不正です。 Version code = " + versionCode);
						aooVersionIvalid = true;
					}
					// Scanning stops at the first AOO_PACKAGE_NAME entry, accepted or rejected, so
					// documentViewerList holds at most one entry.
					break;
				}
			}
		}

	}

	public List<Map<String, String>> getInstalledDocumentViewerList () {

		return documentViewerList;
	}

	public List<Map<String, String>> getInstalledPdfViewerList () {

		return pdfViewerList;
	}

	public String[] getItemList () {

		List<String> list = new ArrayList<String>();
		Iterator<Map<String, String>> ite = documentViewerList.iterator();
		while (ite.hasNext()) {
			Map<String, String> viewer = ite.next();
			list.add(viewer.get(KEY_VIEWER_NAME));
		}

		// Labels follow documentViewerList order; with no viewers the result is an empty array.
		return list.toArray(new String[] {});
	}

	public boolean isAOOVersionInvalid () {

		return aooVersionIvalid;
	}

	public boolean isDocumentViewerInstalled (final String mimeType) {

		if (mimeType == null || mimeType.length() == 0) {
			// A missing or empty type is treated as openable.
			return true;
		}

		boolean result = true;
		if (isMimeTypePdf(mimeType.toLowerCase())) {
			// When isApiUpper21() is true, a PDF counts as openable even with no detected PDF
			// viewer.
			if (!WhiteListManager.isApiUpper21() && pdfViewerList.size() <= 0) {
				result = false;
			}
		} else if (documentViewerList.size() <= 0) {
			result = false;
		}
		return result;
	}
	
	public boolean isMultiInstall () {
		if (documentViewerList.size() > 1) {
			return true;
		}
		return false;
	}
}
