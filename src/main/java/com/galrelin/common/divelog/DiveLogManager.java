/*
 * Reads and writes the logbook's settings in the app's default shared preferences, and caches the
 * local logbook in a static list. Each gear set keeps every setting under a key with the set's
 * index appended by gearSetKey. getGearSettings turns the stored numbers back into a fraction and
 * kilograms. getFilter builds the DiveLogFilter that the list screen queries with, and the plan
 * getters parse numbers that are stored as text. The cached logbook is filled by ensureLoaded or
 * refresh and stays null until one of them runs.
 */
package com.galrelin.common.divelog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.simulation.tank.TankSpec;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The logbook's settings (filter, gear sets, plan, site search) and the loaded logbook.
 */
public final class DiveLogManager {

	/**
	 * One gear set as stored: weights in kg, end pressure in bar, air mix as a fraction.
	 */
	public static class GearSettingsValues {
		/**
		 * True only for the set whose index equals the stored default_gear_set.
		 */
		public boolean defaultGearSelect;
		public String gearSetName;
		public String bcdModel;
		public String bcdType;
		public String suitBrand;
		public DiveLogUserData.SuitType suitType;
		public DiveLogUserData.SuitForm suitForm;
		public TankSpec tank;
		public float tankAirMix;
		public int suitThickness;
		public float weights;
		public float tankEndPressure;
	}

	/**
	 * Shared by every caller and null until ensureLoaded or refresh runs.
	 */
	private static List<DiveLogHeader> logbook;

	/**
	 * Only static members, so instances are never made.
	 */
	private DiveLogManager() {
	}

	/**
	 * Every key in this class lives in the default preferences, so names must not clash with other
	 * settings kept there.
	 */
	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The key of a gear set's own copy of a setting. A key that already names the set is returned
	 * as it is.
	 */
	public static String gearSetKey(String key, int index) {
		// For example, ("default_weights", 2) gives "default_weights_2", and "default_weights_2"
		// with index 2 comes back unchanged.
		String suffix = "_" + index;
		return key.endsWith(suffix) ? key : key + suffix;
	}

	/**
	 * The default gear set, or set 1 when none was chosen.
	 */
	public static GearSettingsValues getGearSettings(Context context) {
		// The stored value is -1 when no default was chosen; any value below 1, such as 0 or -1,
		// falls back to set 1.
		int index = prefs(context).getInt("default_gear_set", -1);
		return getGearSettings(context, index < 1 ? 1 : index);
	}

	public static GearSettingsValues getGearSettings(Context context, int index) {
		SharedPreferences prefs = prefs(context);
		GearSettingsValues values = new GearSettingsValues();
		// When no default was chosen, set 1 from the one-argument overload still reports false
		// here.
		values.defaultGearSelect = prefs.getInt("default_gear_set", -1) == index;
		values.gearSetName = prefs.getString(gearSetKey("gear_set_name", index), null);
		values.bcdModel = prefs.getString(gearSetKey("default_bcd_model", index), null);
		values.bcdType = prefs.getString(gearSetKey("default_bcd_type", index), null);
		values.suitBrand = prefs.getString(gearSetKey("default_suit_brand", index), null);
		// The defaults apply only when a key is absent; a stored name that matches no enum
		// constant makes valueOf throw IllegalArgumentException.
		values.suitType = DiveLogUserData.SuitType.valueOf(prefs.getString(gearSetKey("default_suit_type", index), "Wetsuit"));
		values.suitForm = DiveLogUserData.SuitForm.valueOf(prefs.getString(gearSetKey("default_suit_form", index), "Full"));
		values.tank = TankSpec.create(TankSpec.TankModel.valueOf(prefs.getString(gearSetKey("default_tank_type", index), "AL80")));
		// The mix is stored as whole percent, so 21 becomes 0.21.
		values.tankAirMix = prefs.getInt(gearSetKey("default_tank_airmix", index), 21) / 100.0f;
		values.suitThickness = prefs.getInt(gearSetKey("default_suit_thickness", index), 5);
		// Weights are stored in tenths, so 75 becomes 7.5.
		values.weights = prefs.getInt(gearSetKey("default_weights", index), 0) / 10.0f;
		values.tankEndPressure = prefs.getFloat(gearSetKey("default_tank_endpressure", index), 40);
		return values;
	}

	/**
	 * The extra names the preference that holds the units; "i" there means imperial. Without the
	 * extra the logbook is metric.
	 */
	public static boolean isMetric(Context context, Intent intent, String extraName) {
		// For example, an extra naming the key "units" whose stored value is "m" gives true, while
		// a stored "i", or no stored value at all (the default is "i"), gives false.
		if (!intent.hasExtra(extraName)) return true;
		return !"i".equals(prefs(context).getString(intent.getStringExtra(extraName), "i"));
	}

	/**
	 * The list filter from the filter screen's settings. Log types are stored as a set of type
	 * codes, "p" standing for profiles only.
	 */
	public static DiveLogFilter getFilter(Context context) {
		SharedPreferences prefs = prefs(context);
		DiveLogFilter filter = new DiveLogFilter();
		// Any stored source other than "local" gives All, which makes the list also ask the
		// server.
		filter.source = "local".equals(prefs.getString("pref_divelog_filter_source", "local"))
				? DiveLogFilter.Source.Local : DiveLogFilter.Source.All;
		filter.orderBy = DiveLogFilter.OrderBy.valueOf(prefs.getString("pref_divelog_sort_orderby", "Date"));
		filter.orderDirection = DiveLogFilter.OrderDirection.valueOf(prefs.getString("pref_divelog_sort_direction", "Descending"));

		String owner = prefs.getString("pref_divelog_filter_owner", "MyLogs");
		// Only UserLogs carries a value, the user name; the other owner types add a null value.
		filter.addFilter(DiveLogFilter.FilterType.valueOf(owner), "UserLogs".equals(owner)
				? prefs.getString("pref_divelog_filter_owner_name", "") : null);

		// Copied, so removing "p" leaves the set returned by preferences untouched; the TreeSet
		// also sorts the codes, so {"s","p","b"} yields ProfilesOnly plus LogType "b,s".
		Set<String> types = new TreeSet<String>(prefs.getStringSet("pref_divelog_filter_type", new TreeSet<String>()));
		if (types.remove("p")) filter.addFilter(DiveLogFilter.FilterType.ProfilesOnly, null);
		if (!types.isEmpty()) filter.addFilter(DiveLogFilter.FilterType.LogType, String.join(",", types));

		// An empty string means no lower date bound, and the same holds for the upper bound below.
		String after = prefs.getString("pref_divelog_filter_date_after", "");
		if (!after.isEmpty()) filter.addFilter(DiveLogFilter.FilterType.DateStart, after);
		String before = prefs.getString("pref_divelog_filter_date_before", "");
		if (!before.isEmpty()) filter.addFilter(DiveLogFilter.FilterType.DateEnd, before);
		return filter;
	}

	private static float getNumber(Context context, String key, String defValue) {
		// Plan values are stored as text; text that is not a number makes parseFloat throw
		// NumberFormatException.
		return Float.parseFloat(prefs(context).getString(key, defValue));
	}

	/** "depth", "time", "custom" or "table". */
	public static String getPlanMode(Context context) {
		return prefs(context).getString("pref_plan_mode", "table");
	}

	/** Metres. */
	public static float getPlanDepth(Context context) {
		return getNumber(context, "pref_plan_depth", "18");
	}

	/** 0 for a ppO2 limit of 1.4, 2 for 1.2, else 1.6. */
	public static int getPo2Setting(Context context) {
		// The cast truncates, so a stored "1.5" reads as 1.
		return (int) getNumber(context, "pref_plan_po2", "0");
	}

	public static int getPlanO2Percent(Context context) {
		return (int) getNumber(context, "pref_plan_o2", "21");
	}

	/** Minutes. */
	public static int getPlanBottomTime(Context context) {
		return (int) getNumber(context, "pref_plan_bottom_time", "40");
	}

	/** Minutes. */
	public static int getPlanSurfaceInterval(Context context) {
		return (int) getNumber(context, "pref_plan_surface_interval", "60");
	}

	/** 1 ends the ascent with a safety stop. */
	public static int getPlanOption(Context context) {
		return (int) getNumber(context, "pref_plan_option", "1");
	}

	/** Where site searches look; Local until the user picks another. */
	public static DiveSiteSearchActivity.SourceFilter getSiteSource(Context context) {
		return DiveSiteSearchActivity.SourceFilter.valueOf(prefs(context).getString("pref_site_source", "Local"));
	}

	public static void setSiteSource(DiveSiteSearchActivity.SourceFilter source, Context context) {
		prefs(context).edit().putString("pref_site_source", source.toString()).apply();
	}

	public static int getMapType(Context context) {
		// The value is one of GoogleMap's MAP_TYPE constants, normal when unset.
		return prefs(context).getInt("pref_site_map_type", GoogleMap.MAP_TYPE_NORMAL);
	}

	public static void setMapType(int mapType, Context context) {
		prefs(context).edit().putInt("pref_site_map_type", mapType).apply();
	}

	/**
	 * Loads the local logbook if it is not loaded yet.
	 */
	public static void ensureLoaded(Context context) {
		// Loads only on the first call; later changes to the store need refresh.
		if (logbook == null) refresh(context);
	}

	/**
	 * Reads the whole local logbook again, newest first.
	 */
	public static void refresh(Context context) {
		// An empty filter means Local source sorted by Date descending with no filters. The list
		// is replaced, so a list taken earlier from getLogbook keeps the old contents.
		logbook = DiveLogStore.getInstance().getLogs(context, new DiveLogFilter());
	}

	public static List<DiveLogHeader> getLogbook() {
		// This is the shared list itself, not a copy, and it is null before loading.
		return logbook;
	}
}
