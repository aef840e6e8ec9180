/*
 * Holds the running app's package name, version code and name, and the OS release string, read
 * once at construction; CloudApiClient sends them as request headers and registration fields.
 */
package jp.co.velnelix.CloudAV;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

final class DeviceInfo
{
	private String	packageName;
	private int		versionCode;
	private String	versionName;
	private String	androidVersion;
	
	DeviceInfo(Context context)
	{
		this.packageName = context.getPackageName();

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			this.versionCode = info.versionCode;
			this.versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.androidVersion = Build.VERSION.RELEASE;
	}

	public final String getPackageName()
	{
		return packageName;
	}

	public final int getVersionCode()
	{
		return versionCode;
	}

	public final String getVersionName()
	{
		return versionName;
	}

	public final String getAndroidVersion()
	{
		return androidVersion;
	}
}
