/*
 * Static getters and setters for the dive computer settings, built on the BasePrefs put and get
 * helpers with the context passed in. Each value has a fixed key and a default used when nothing
 * is stored. Dive mode is stored as an enum ordinal and read back with a range check. getDiveSite
 * and getOxygenFraction combine stored values into derived results, and isLicensed checks a mode
 * against the current purchase tier.
 */
package com.galrelin.common.sdc;

import android.content.Context;
import android.location.Location;

import com.galrelin.common.camera.PurchaseHolder;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.util.BasePrefs;

/** Preference accessors for the dive computer settings */
public class DiveComputerPrefs extends BasePrefs {

	public final static String PREF_RECORDING_DEPTH = "com.galrelin.sdcc.computer_recording_depth";
	public final static String PREF_SCUBA_FRESH_SALT = "com.galrelin.sdcc.scuba_water_type";
	public final static String PREF_DCC_MODE = "com.galrelin.sdcc.pref_dcc_mode";
	public final static String PREF_RECORDING_LOG_NUM = "com.galrelin.sdcc.computer_recording_log_num";
	public final static String PREF_SCUBA_ELEVATION = "com.galrelin.sdcc.scuba_elevation";
	public static final String PREF_ALARM_DEPTH_SET_POINT = "com.galrelin.sdcc.pref_dcc_alarm_depth_set_point";
	public final static String PREF_DEEP_STOP_DEPTH = "com.galrelin.sdcc.pref_dcc_alarm_deepstop_depth";
	public final static String PREF_SCUBA_UNITS = "com.galrelin.sdcc.scuba_units";
	
	/**
	 * Stored by ordinal, so the order is part of the saved data, and isLicensed relies on Camera
	 * and Gauge coming before Computer.
	 */
	public enum DiveMode {
		Camera,
		
		Gauge,
		
		Computer,
		
		Nitrox
	}
	
	public static void setComputerRecordingDepth(Context context, float depth) {
		putFloat(context, PREF_RECORDING_DEPTH, depth);
	}
	
	public static void setScubaElevation(Context context, int elevation) {
		putInt(context, PREF_SCUBA_ELEVATION, elevation);
	}
	
	public static boolean isScubaUnits(Context context) {
		return getBoolean(context, PREF_SCUBA_UNITS, false);
	}
	
	public static void setDeepStopDepth(Context context, float depth) {
		putFloat(context, PREF_DEEP_STOP_DEPTH, depth);
	}
	
	/**
	 * Writes the number twice: as an int under the prefixed key and as a decimal string under the
	 * unprefixed key. For example, 7 is stored as 7 and "7".
	 */
	public static void setRecordingLogNum(Context context, int logNum) {
		putInt(context, PREF_RECORDING_LOG_NUM, logNum);
		putString(context, "computer_recording_log_num", String.format("%d", logNum));
	}
	
	public static boolean isBluebuddySim(Context context) {
		return getBoolean(context, "pref_bluebuddy_sim", false);
	}
	
	/**
	 * A stored water type of 0, the default, means salt water and any other value means fresh.
	 * Elevation goes onto the site as the altitude of a Location whose provider name is "null".
	 */
	public static DiveSite getDiveSite(Context context) {
		int elevation = getInt(context, PREF_SCUBA_ELEVATION, 0);
		int fresh_salt = getInt(context, PREF_SCUBA_FRESH_SALT, 0);
		DiveSite site = new DiveSite();
		if (fresh_salt == 0) {
			site.setWaterType(DiveSiteAttributes.WaterType.Salt);
		} else {
			site.setWaterType(DiveSiteAttributes.WaterType.Fresh);
		}
		
		// Set elevation on dive site
		Location l = new Location("null");
		l.setAltitude(elevation);
		site.setLocation(l);
		return site;
	}
	
	/** Sets the depth at which the depth alarm goes off */
	public static void setAlarmDepthSetPoint(Context context, float depth) {
		putFloat(context, PREF_ALARM_DEPTH_SET_POINT, depth);
	}
	
	/** Returns the fraction of oxygen for the current mix */
	public static float getOxygenFraction(Context context) {
		// Only Nitrox mode reads the stored mix, so 32 gives 0.32; every other mode returns 0.21
		// whatever mix is stored.
		if (getDiveMode(context) == DiveMode.Nitrox) {
			int gasMix = getInt(context, "scuba_gas_mix", 21);
			return gasMix / 100.0f;
		}
		
		return 0.21f;
	}
	
	/** Returns the oxygen percentage of the current mix */
	public static int getGasMix(Context context) {
		// Unlike getOxygenFraction, this returns the stored mix in every mode.
		return getInt(context, "scuba_gas_mix", 21);
	}
	
	public static float getRecordingDepth(Context context) {
		return getFloat(context, PREF_RECORDING_DEPTH, 0.5f);
	}
	
	/**
	 * Stored as an int and widened to float; the default is 60.
	 */
	public static float getRecordingTime(Context context) {
		return getInt(context, "computer_recording_time", 60);
	}
	
	public static float getRecordingSurfaceInterval(Context context) {
		return getInt(context, "computer_recording_surf", 120);
	}
	
	public static int getRecordingSamplingRate(Context context) {
		return getInt(context, "computer_recording_sampling", 10);
	}
	
	public static int getRecordingLogNum(Context context) {
		return getInt(context, PREF_RECORDING_LOG_NUM, 1);
	}
	
	/**
	 * With nothing stored the number reads as 1, so the first call saves 2; the string copy is
	 * updated too, as in setRecordingLogNum.
	 */
	public static void incrementRecordingLogNum(Context context) {
		int logNum = getRecordingLogNum(context) + 1;
		putInt(context, PREF_RECORDING_LOG_NUM, logNum);
		putString(context, "computer_recording_log_num", String.format("%d", logNum));
	}

	public static void setDiveMode(Context c, DiveMode mode) {
		putInt(c, PREF_DCC_MODE, mode.ordinal());
	}

	/**
	 * Computer needs the AdvancedComputer licence tier and Nitrox the NitroxComputer tier, as the
	 * purchase holder reports them; Camera and Gauge need none.
	 */
	public static boolean isLicensed(DiveMode mode) {
		// Enum order decides both checks: modes before Computer pass at once, and any tier at or
		// above the required one is accepted.
		if (mode.compareTo(DiveMode.Computer) < 0)
			return true;
		CameraLicenseType tier = mode == DiveMode.Nitrox ? CameraLicenseType.NitroxComputer : CameraLicenseType.AdvancedComputer;
		return PurchaseHolder.purchase.getCurrentComputerTier().compareTo(tier) >= 0;
	}

	public static DiveMode getDiveMode(Context c) {
		int val = getInt(c, PREF_DCC_MODE, DiveMode.Camera.ordinal());
		DiveMode[] values = DiveMode.values();
		// A stored ordinal outside the enum, such as 9, falls back to index 0, which is Camera.
		if (val < 0 || val >= values.length) val = 0;
		return values[val];
	}
	
	public static int getAlarmDtr(Context c) {
		return getInt(c, "pref_dcc_alarm_dtr", 5);
	}
	
	public static float getAlarmPo2(Context c) {
		return getFloat(c, "pref_dcc_alarm_po2", 1.4f);
	}
	
	public static boolean isSafeStopAlarmActive(Context c) {
		return getBoolean(c, "pref_dcc_alarm_safestop_active", true);
	}
	
	public static int getSafeStopTime(Context c) {
		return getInt(c, "pref_dcc_alarm_safestop_time", 3);
	}
	
	public static boolean isDeepStopAlarmActive(Context c) {
		return getBoolean(c, "pref_dcc_alarm_deepstop_active", true);
	}
	
	public static float getDeepStopDepth(Context c) {
		return getFloat(c, PREF_DEEP_STOP_DEPTH, 20f);
	}
	
	public static boolean isDepthAlarmActive(Context c) {
		return getBoolean(c, "pref_dcc_alarm_depth_active", true);
	}
	
	public static float getAlarmDepthSetPoint(Context c) {
		return getFloat(c, PREF_ALARM_DEPTH_SET_POINT, 20f);
	}
	
	public static boolean isTimeAlarmActive(Context c) {
		return getBoolean(c, "pref_dcc_alarm_time_active", true);
	}
	
	public static int getTimeAlarmSetPoint(Context c) {
		return getInt(c, "pref_dcc_alarm_time_set_point", 40);
	}
	
}
