/*
 * Wraps the default SharedPreferences in static getters and setters keyed by string. Writes use
 * apply, so the new value is in memory at once and saved to storage in the background. Callers
 * must read a key with the getter of the type it was written with.
 */
package com.galrelin.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Typed access to the default shared preferences for the settings classes.
 */
public class BasePrefs {

	protected static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static int getInt(Context context, String key, int defValue) {
		// The stored type must match the getter. A key that NumberListPreference saved as an int
		// throws ClassCastException from getFloat, and the other way round.
		return getPrefs(context).getInt(key, defValue);
	}

	public static float getFloat(Context context, String key, float defValue) {
		return getPrefs(context).getFloat(key, defValue);
	}

	public static String getString(Context context, String key, String defValue) {
		return getPrefs(context).getString(key, defValue);
	}

	/** With no defaults a missing set gives null. */
	public static Set<String> getStringSet(Context context, String key, String... defValues) {
		// Called with no default values, defValues is an empty array, so a missing key gives an
		// empty set; only an explicit null array gives null.
		return getPrefs(context).getStringSet(key, defValues == null ? null : new HashSet<String>(Arrays.asList(defValues)));
	}

	public static void putInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).apply();
	}

	public static void putFloat(Context context, String key, float value) {
		getPrefs(context).edit().putFloat(key, value).apply();
	}

	public static void putString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).apply();
	}
}
