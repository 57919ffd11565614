package com.galrelin.common.mapping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrelin.common.util.BasePrefs;

import java.util.List;

/**
 * Class to hold shared prefs related to dcc maps.
 *
 */
public class DiveMapPrefs extends BasePrefs
{
	/**
	 * Stored as comma-separated ids, e.g. [3, 7, 12] becomes "3,7,12"; an empty list stores "".
	 */
	public static void setSelectedMapIds(Context context, List<Integer> ids)
	{
		String rawIds = "";
		for (Integer id : ids)
			rawIds += id.intValue() + ",";
		// Drops the trailing comma left by the loop.
		if (rawIds.length() > 0)
			rawIds = rawIds.substring(0, rawIds.length()-1);

		putString(context, "pref_dcc_maps_selected", rawIds);
	}

	public static void setSelectedMapIds(Context context, int[] ids)
	{
		String rawIds = "";
		for (int id : ids)
			rawIds += id + ",";
		if (rawIds.length() > 0)
			rawIds = rawIds.substring(0, rawIds.length()-1);

		putString(context, "pref_dcc_maps_selected", rawIds);
	}

	public static void copyPrefMetricExtra(Intent intent, Activity activity)
	{
		// Copied only when present, so the new intent lacks the extra whenever the current one
		// does.
		if (activity.getIntent().hasExtra("com.galrelin.common.divelog.activities.PrefMetric"))
			intent.putExtra("com.galrelin.common.divelog.activities.PrefMetric",
					activity.getIntent().getStringExtra("com.galrelin.common.divelog.activities.PrefMetric"));
	}

	/**
	 * "" gives an empty array; an entry that is not a number becomes -1, e.g. "3,x,12" gives [3,
	 * -1, 12].
	 */
	public static int[] getSelectedMapIds(Context context)
	{
		String rawIds = getString(context, "pref_dcc_maps_selected", "");
		int[] ids;

		if (rawIds.isEmpty())
			ids = new int[0];
		else
		{
			String[] splitIds = rawIds.split(",");
			ids = new int[splitIds.length];
			for (int i = 0; i < ids.length; i++)
				try
				{
					ids[i] = Integer.parseInt(splitIds[i]);
				}
				catch (NumberFormatException e)
				{
					ids[i] = -1;
				}
		}

		return ids;
	}

	/**
	 * Get the current filter pref for country if any
	 *
	 * @param context The context
	 * @return The name of the country if a filter is set, else null
	 */
	public static String getFilterCountry(Context context)
	{
		return getString(context, "pref_map_filter_country", null);
	}

	/**
	 * Get the current filter pref for state if any
	 *
	 * @param context The context
	 * @return The name of the state if a filter is set, else null
	 */
	public static String getFilterState(Context context)
	{
		return getString(context, "pref_map_filter_state", null);
	}

	/**
	 * Get the current filter pref for site if any
	 *
	 * @param context The context
	 * @return The name of the site if a filter is set, else null
	 */
	public static String getFilterSite(Context context)
	{
		return getString(context, "pref_map_filter_site", null);
	}
}
