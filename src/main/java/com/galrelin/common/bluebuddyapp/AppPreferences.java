package com.galrelin.common.bluebuddyapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddyapp.device.list.DeviceList;
import com.galrelin.common.util.BasePrefs;
import com.galrelin.common.util.StreamUtils;

import java.util.Set;

/** Shortcuts to shared settings */
public class AppPreferences extends BasePrefs {
	
	/**
	 * Puts the user units extra into the intent
	 * 
	 * @param i
	 *            the intent
	 */
	public static void markUserUnits(Intent i) {
		// Tells the receiving activity to read units from the "user_units" preference.
		i.putExtra("com.galrelin.common.divelog.activities.PrefMetric", "user_units");
	}
	
	/**
	 * Saves a recent device into the recent devices list
	 * 
	 * @param d the device 
	 * @param c the context
	 */
	public static void saveRecentDevice(DeviceList.DeviceModel d, Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor e = prefs.edit();
		
		// The last device is always overwritten, even when the recent list is unchanged.
		e.putString("com.galrelin.dcbuddy.last_devices", d.toString());
		
		DeviceList.DeviceModel[] recent = getRecentDevices(c);
		// The new device goes first, followed by up to 9 other previous entries in their old
		// order, without duplicates of d. Saving B with recent "A;B;C" gives "B;A;C". If d is
		// already first, the list is left as is.
		if (recent.length == 0) {
			e.putString("com.galrelin.dcbuddy.recent_devices", d.toString());
		} else if (recent[0] != d) {
			int usedCount = 1;
			String fullRecentList = d.toString(); 
			for (int i = 0; i < recent.length; i++) {
				if (recent[i] != d && usedCount < 10) {
					usedCount++;
					// Entries are written with toString and read back with valueOf, joined by ";".
					// toString must yield a string valueOf accepts and that contains no ";".
					fullRecentList += ";" + recent[i].toString();
				}
			}
			
			e.putString("com.galrelin.dcbuddy.recent_devices", fullRecentList);
		}
		// apply writes asynchronously, but later reads through the same preferences already see
		// the change.
		e.apply();
	}
	
	/**
	 * Returns whether we should use metric units
	 * 
	 * @param c the context
	 * 
	 * @return true if user-defined units are set to metric
	 */
	public static boolean isMetric(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String metric = prefs.getString("user_units", "i");
		// Any value other than "i", including unknown ones, counts as metric. A missing value
		// means imperial.
		return !metric.equals("i");
	}
	
	/**
	 * Returns the conservatism level
	 * 
	 * @param c the context
	 * 
	 * @return the conservatism level, or -1 if the setting is unknown
	 */
	public static int getConservatismLevel(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String cl = prefs.getString("user_conservatism", "m");
		// Mapping: "l" gives 2, "m" (also the default) gives 0, "c" gives 1. Any other string
		// gives -1.
		if (cl.equals("l")) {
			return 2;
		} else if (cl.equals("m")) {
			return 0;
		} else if (cl.equals("c")) {
			return 1;
		}
		return -1;
	}
	
	/**
	 * Returns whether we should use proximity detection
	 * 
	 * @param c the context
	 * 
	 * @return true if proximity detection is activated
	 */
	public static boolean isProximityManaged(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("device_manage_byproximity", false);
	}
	
	/**
	 * Returns whether we should auto-disconnect devices
	 * 
	 * @param c the context
	 * 
	 * @return true if auto-disconnect is allowed
	 */
	public static boolean isAutoDisconnect(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("device_manage_autodisconnect", true);
	}
	
	/**
	 * Returns the proximity distance
	 * 
	 * @param c the context
	 * 
	 * @return the proximity distance
	 */
	public static int getProximityRange(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getInt("device_manage_byproximity_range", 5);
	}
	
	/**
	 * Returns the proximity threshold
	 * 
	 * @param c the context
	 * 
	 * @return the proximity threshold
	 */
	public static int getProximityThreshold(Context c) {
		// Linear in the range: the default 5 gives -50, 0 gives -25 and 10 gives -75. A larger
		// range lowers the threshold.
		return -25 - getProximityRange(c) * 5;
	}
	
	/**
	 * Returns the paired device address
	 * 
	 * @param c the context
	 * 
	 * @return the device address
	 */
	public static String getDeviceAddress(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("device_address", null);
	}
	
	/**
	 * Returns the paired device type
	 * 
	 * @param c the context
	 * 
	 * @return the device type
	 */
	public static String getDeviceType(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getString("device_type", null);
	}
	
	/**
	 * Returns the paired device name
	 * 
	 * @param c the context
	 * 
	 * @return the device name
	 */
	public static String getDeviceName(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Unlike address and type, a missing name yields "" rather than null.
		return prefs.getString("device_name", "");
	}
	
	/**
	 * Whether the scientific mode has been enabled
	 * 
	 * @param c the context
	 * 
	 * @return true if scientific mode is set
	 */
	public static boolean isScientificMode(Context c) {
		return getBoolean(c, "com.galrelin.dsocloud.scientific_mode", false);
	}
	
	/**
	 * The AAUS logger purpose setting
	 * 
	 * @param c the context
	 * 
	 * @return the logger purpose
	 */
	public static String getAausPurpose(Context c) {
		// The AAUS settings all default to "0" when unset.
		return getString(c, "com.galrelin.dsocloud.aaus_default_purpose", "0");
	}
	
	/**
	 * The AAUS logger "mode" selection
	 * 
	 * @param c the context
	 * 
	 * @return the logger selection
	 */
	public static String getAausMode(Context c) {
		return getString(c, "com.galrelin.dsocloud.aaus_default_mode", "0");
	}
	
	/**
	 * The AAUS selected gas (choice ID)
	 * 
	 * @param c the context
	 * 
	 * @return the selected gas
	 */
	public static String getAausGas(Context c) {
		return getString(c, "com.galrelin.dsocloud.aaus_default_gas", "0");
	}

	/**
	 * The AAUS planning choice
	 * 
	 * @param c the context
	 * 
	 * @return the selected planning setting
	 */
	public static String getAausPlanning(Context c) {
		return getString(c, "com.galrelin.dsocloud.aaus_default_planning", "0");
	}
	
	/**
	 * The AAUS environment codes
	 * 
	 * @param c the context
	 * 
	 * @return the environment codes separated by semicolon
	 */
	public static String getAausEnvironment(Context c) {
		Set<String> env = getStringSet(c, "com.galrelin.dsocloud.aaus_default_environment", (String[])null);
		// A missing set gives "". Otherwise entries are joined with ";" and no leading separator,
		// e.g. {a, b} gives "a;b". Entry order follows the set's iteration order.
		if (env == null) {
			return "";
		} else {
			String e = "";
			for (String s : env) {
				if (e.length() > 0) {
					e += ";";
				}
				e += s;
			}
			return e;
		}
	}
	
	/**
	 * Fetches the recently used devices
	 * 
	 * @param c the context
	 * 
	 * @return array of recently used devices
	 */
	public static DeviceList.DeviceModel[] getRecentDevices(Context c) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		String recents = sp.getString("com.galrelin.dcbuddy.recent_devices", "");
		
		// Both a missing and an empty list give an empty array, never null.
		if (StreamUtils.isEmpty(recents)) {
			return new DeviceList.DeviceModel[0];
		}
		
		String[] recentStrings = recents.split(";");
		DeviceList.DeviceModel[] recentDevices = new DeviceList.DeviceModel[recentStrings.length];
		for (int i = 0; i < recentStrings.length; i++) {
			// Each entry is passed to valueOf as is; nothing is filtered or skipped here.
			recentDevices[i] = DeviceList.DeviceModel.valueOf(recentStrings[i]);
		}
		return recentDevices;
	}
}
