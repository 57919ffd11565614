/*
 * Returns a stable per-installation id: the first call generates a random UUID and stores it under
 * device_id in the default preferences, and every later call returns that stored value.
 */
package com.galrelin.common.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The id of this installation, sent to the server with device logins, licence requests and
 * purchase checks. Made once and kept in the preferences.
 */
public class DeviceIds {

	public static String getDeviceId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit, not apply, so the id is written before it is returned.
			prefs.edit().putString("device_id", id).commit();
		}
		return id;
	}
}
