/*
 * Records which app version last showed the what's-new dialog. Callers check wasShown and call
 * show when it is false.
 */
package com.galrelin.common.ui.firstrun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.galrelin.common.ui.R;

/**
 * The "what's new" screen, shown once for each version of the app.
 */
public class FirstRunHelper {
	private static final String PREF_SHOWN_VERSION = "first_run_shown_version";

	private static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package counts as version 0.
			return 0;
		}
	}

	public static boolean wasShown(Context context) {
		// The default -1 makes a fresh install count as not shown.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SHOWN_VERSION, -1) == getVersion(context);
	}

	public static void show(Activity activity) {
		// The version is stored before the dialog opens, so closing it in any way still counts as
		// shown.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt(PREF_SHOWN_VERSION, getVersion(activity)).apply();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.label_what_new)
				.setMessage(R.string.app_whats_new)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
