/*
 * Reads and writes values in the app's default SharedPreferences. The overloads taking an int key
 * look up that string resource as the preference key, then delegate to the String versions.
 */
package jp.co.sollevel.miraitb.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * PreferenceのUtil群
 *
 */
public class PreferenceUtil {
	public static Boolean getBooleanValue(Context context, int key, Boolean def) {
		return getBooleanValue(context, context.getString(key), def);
	}

	public static Boolean getBooleanValue(Context context, String key, Boolean def) {
		SharedPreferences pref = getDefaultSharedPreferences(context);
		return pref.getBoolean(key, def);
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		// Uses the application context so every caller reaches the same default preferences file,
		// whichever Context it holds.
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static String getStringValue(Context context, int key, String def) {
		return getStringValue(context, context.getString(key), def);
	}

	public static String getStringValue(Context context, String key, String def) {
		SharedPreferences pref = getDefaultSharedPreferences(context);
		return pref.getString(key, def);
	}

	public static void savePreference(Context context, Map<String, String> mapValues) {
		//設定を保存
		SharedPreferences pref = getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Every entry is written as a string in one editor. commit writes synchronously, and its
		// success flag is not returned.
		for (String key : mapValues.keySet()) {
			editor.putString(key, mapValues.get(key));
		}
		editor.commit();
	}

}
