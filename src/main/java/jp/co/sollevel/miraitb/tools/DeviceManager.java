/*
 * Answers device questions for the app: network connectivity, the launcher app list, a device
 * identifier and USB state. deviceId is a static cache shared by all callers. The first
 * getDeviceId call fills it, and later calls return it unchanged. Both USB checks return false
 * whenever the application reports itself debuggable.
 */
package jp.co.sollevel.miraitb.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.sollevel.miraitb.R;
import jp.co.sollevel.miraitb.app.AppData;
import jp.co.sollevel.miraitb.app.OriginalApplication;

public class DeviceManager {
	/**
	 * Cached identifier. Once set, even to "", it is never recomputed here.
	 */
	private static String deviceId;
	private static final String TAG = "DeviceManager";

	public static boolean checkNetworkConnection(Context context) {
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, hence the null check before
		// isConnected.
		NetworkInfo info = con.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * Get list of launchable applications on the device, optionally only
	 * the ones installed by the user.
	 *
	 */
	public static List<AppData> getApplicationList(Context context,
			boolean user_apps_only) {
		Log.d(TAG, "getApplicationList(S)");

		List<AppData> apps = new ArrayList<AppData>();
		PackageManager pm = context.getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Matches activities with the MAIN action and LAUNCHER category. An app with several such
		// activities appears once per activity.
		List<ResolveInfo> launchableAppList = pm.queryIntentActivities(
				mainIntent, 0);
		if (launchableAppList != null) {
			for (ResolveInfo info : launchableAppList) {
				// Each entry carries its loaded label converted to a String, and the user-only
				// filter is applied per entry.
				AppData application = new AppData(info, info.loadLabel(pm).toString());
				if (user_apps_only) {
					if (application.isInstalledByUser()) {
						apps.add(application);
					}
				} else {
					apps.add(application);
				}
			}
		}
		Log.d(TAG, "getApplicationList(E)");
		return apps;
	}

	/**
	 * Device identifier: SIM serial number, device ID, build serial or
	 * Wi-Fi MAC address, whichever is found first. The result is cached.
	 *
	 * @param context
	 * @return device identifier, or an empty string
	 */
	public static String getDeviceId(Context context) {
		if (deviceId != null) {
			return deviceId;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deviceId = tm.getSimSerialNumber();
			// An empty SIM serial counts as missing, so the telephony device ID is tried next.
			if (deviceId == null || deviceId.length() == 0) {
				deviceId = tm.getDeviceId();
			}
		}
		// Only null triggers the next fallbacks, so an empty string from getDeviceId is kept as
		// the identifier.
		if (deviceId == null) {
			// Build.SERIAL exists from GINGERBREAD (API 9) on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				deviceId = Build.SERIAL;
			}
		}
		if (deviceId == null) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// Last resort is the Wi-Fi MAC address from the current connection info.
			deviceId = wm.getConnectionInfo().getMacAddress();
		}
		if (deviceId == null) {
			// Set to "" so callers never get null, and the empty result is cached too.
			deviceId = "";
		}
		return deviceId;
	}

	/**
	 * USBを接続しているかどうか
	 */
	public static boolean isUsbConnected(Context context) {
		if (((OriginalApplication) context.getApplicationContext()).isDebuggable()) {
			// 開発時は常にfalseを返す
			return false;
		}
		// USB state comes from a boolean preference that defaults to false when unset. No hardware
		// is queried here.
		return PreferenceUtil.getBooleanValue(context, context.getString(R.string.pref_key_usb_connected), false);
	}

	/**
	 * USBDEBUGモードかどうか
	 *
	 * @param context
	 * @return USBDEBUGモード
	 */
	@SuppressWarnings("deprecation")
	public static boolean isUsbDebugMode(Context context) {
		if (((OriginalApplication) context.getApplicationContext()).isDebuggable()) {
			// 開発時は常にfalseを返す
			return false;
		}
		// Defaults to 0, so a missing ADB_ENABLED setting is logged and reported as not in debug
		// mode.
		int adbEnabled = 0;
		try {
			adbEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, "", e);
		}
		return adbEnabled == 1;
	}
}
