package jp.co.sollevel.miraitb.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

/**
 * 起動可能なアプリの情報
 */
public class AppData {

	private ResolveInfo info;
	private String label;

	public AppData(ResolveInfo info, String label) {
		this.info = info;
		this.label = label;
	}

	public String getPackageName() {
		return info.activityInfo.packageName;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return システムアプリでなければtrue
	 */
	public boolean isInstalledByUser() {
		return (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}
}
