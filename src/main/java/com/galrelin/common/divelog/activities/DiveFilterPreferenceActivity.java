/*
 * Shows the dive list's sort and filter options and keeps each option's summary text in step with
 * the filter that DiveLogManager reads back. A listener on the default shared preferences calls
 * updateSummaries after every change, and onCreate makes the first call once the preferences are
 * looked up. Activity metadata can hide the owner filter. The listener is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.galrelin.common.divelog.activities;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StreamUtils;

public class DiveFilterPreferenceActivity extends DelegatingPreferenceActivity {
	
	private Preference dateBeforePref; 
	private PreferenceGroup filterGroup;
	private Preference ownerNamePref;
	private Preference dateAfterPref;
	private Preference logTypePref;
	private Preference orderByPref;
	private Preference sortDirectionPref;
	private Preference ownerPref;
	
	/**
	 * Fires for a change to any key in the default preferences, not only the filter keys, and
	 * redraws every summary each time.
	 */
	private OnSharedPreferenceChangeListener preferenceListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			updateSummaries();
		}
	};
		
	/**
	 * Reads the filter fresh each time and rebuilds all summaries from it, so the shown text never
	 * depends on earlier calls.
	 */
	private void updateSummaries() {
		DiveLogFilter filter = DiveLogManager.getFilter(this);
		switch (filter.orderBy) {
		case Date:
			orderByPref.setSummary(R.string.array_order_by_date);
			break;
		case Location:
			orderByPref.setSummary(R.string.array_order_by_loc);
			break;
		case Name:
			orderByPref.setSummary(R.string.array_order_by_name);
			break;
		case Owner:
			orderByPref.setSummary(R.string.array_order_by_owner);
			break;
		case Type:
			orderByPref.setSummary(R.string.array_order_by_type);
			break;
		}
		
		switch (filter.orderDirection) {
		case Ascending:
			sortDirectionPref.setSummary(R.string.array_order_method_asc);
			break;
		case Descending:
			sortDirectionPref.setSummary(R.string.array_order_method_desc);
			break;
		}
		
		// Resets the owner to "me" and hides the owner name row. The loop then changes the
		// summary, and adds the name row back only for a UserLogs filter.
		ownerPref.setSummary(R.string.array_filter_log_owners_me);
		filterGroup.removePreference(ownerNamePref);
		
		boolean profileOnly = false;
		boolean logTypeSet = false;
		boolean dateAfterSet = false;
		boolean dateBeforeSet = false;
		String type = null;
		
		// When the filter has no pairs, the loop is skipped and every summary keeps its default
		// set below.
		Pair<DiveLogFilter.FilterType, String>[] pairs = filter.getFilters();
		
		if (pairs != null) {
			for (Pair<DiveLogFilter.FilterType, String> pair : pairs) {
				if (pair.first == DiveLogFilter.FilterType.MyLogs)
					ownerPref.setSummary(R.string.array_filter_log_owners_me);
				else if (pair.first == DiveLogFilter.FilterType.FriendsLogs)
					ownerPref.setSummary(R.string.array_filter_log_owners_friend);
				else if (pair.first == DiveLogFilter.FilterType.AllLogs)
					ownerPref.setSummary(R.string.array_filter_log_owners_all);
				else if (pair.first == DiveLogFilter.FilterType.UserLogs) {
					ownerPref.setSummary(R.string.array_filter_log_owners_user);
					filterGroup.addPreference(ownerNamePref);
					ownerNamePref.setSummary(pair.second);
				}
				
				else if (pair.first == DiveLogFilter.FilterType.LogType) {
					// An empty value, or one nine characters or longer, counts as no type. If
					// several LogType pairs appear, the last one decides.
					if (!StreamUtils.isEmpty(pair.second) && pair.second.length() < 9) {
						type = pair.second;
						logTypeSet = true;
					}
					else { 
						logTypeSet = false;
					}
				}
				else if (pair.first == DiveLogFilter.FilterType.ProfilesOnly) {
					profileOnly = true;
				}
				
				else if (pair.first == DiveLogFilter.FilterType.DateEnd) {
					dateBeforePref.setSummary(pair.second);
					dateBeforeSet = true;
				}
				else if (pair.first == DiveLogFilter.FilterType.DateStart) {
					dateAfterPref.setSummary(pair.second);
					dateAfterSet = true;
				}
			}
		}
		
		// With no type set, the summary still shows whether profiles are hidden. Outside this
		// branch the ProfilesOnly flag is not used.
		if (logTypeSet == false) {
			if (profileOnly == true)
				logTypePref.setSummary(R.string.array_filter_log_types_all_hideprof);
			else
				logTypePref.setSummary(R.string.array_filter_log_types_all);
		}
		else {
			// Each single code from "0" to "4" has its own label. Any other short value, for
			// example "13", gets the generic "some types" summary.
			if (type.equals("0"))
				logTypePref.setSummary(R.string.array_filter_log_types_web);
			else if (type.equals("1"))
				logTypePref.setSummary(R.string.array_filter_log_types_virtual);
			else if (type.equals("2"))
				logTypePref.setSummary(R.string.array_filter_log_types_plan);
			else if (type.equals("3"))
				logTypePref.setSummary(R.string.array_filter_log_types_manual);
			else if (type.equals("4"))
				logTypePref.setSummary(R.string.array_filter_log_types_imported);
			else
				logTypePref.setSummary(R.string.pref_filter_log_types_some);
		}
		
		// Dates missing from the filter show "any". Dates that are present already got their raw
		// text in the loop.
		if (!dateAfterSet) dateAfterPref.setSummary(R.string.pref_filter_date_any);
		if (!dateBeforeSet) dateBeforePref.setSummary(R.string.pref_filter_date_any);
	}

	
	@Override
    public void onBackPressed() {
		// Finishes first, then sets a slide-down exit, matching the slide-up entry set in
		// onCreate.
		finish(); 
		overridePendingTransition(R.anim.activity_transition_static, 
				R.anim.activity_transition_slide_down_out);
    }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The findPreference calls below need this screen loaded first, or they would all return
		// null.
		addPreferencesFromResource(R.xml.pref_filter_options);

		overridePendingTransition(R.anim.activity_transition_slide_up_in, 
				R.anim.activity_transition_static);
		
		orderByPref = findPreference("pref_divelog_sort_orderby");
		sortDirectionPref = findPreference("pref_divelog_sort_direction");
		ownerPref = findPreference("pref_divelog_filter_owner");
		ownerNamePref = findPreference("pref_divelog_filter_owner_name");
		logTypePref = findPreference("pref_divelog_filter_type");
		dateAfterPref = findPreference("pref_divelog_filter_date_after");
		dateBeforePref = findPreference("pref_divelog_filter_date_before");
		filterGroup = (PreferenceGroup) findPreference("pref_group_filter");
		
		
		// Customization of this screen
		boolean hideOnlineFilters = false;
		
		// The activity's manifest metadata can set hide_online_filters. If the lookup fails, the
		// flag stays false and the owner filter stays on screen.
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;

			if (bundle != null && bundle.containsKey("hide_online_filters")) {
				hideOnlineFilters = bundle.getBoolean("hide_online_filters");
			}
		} catch (NameNotFoundException e) {}
		
		if (hideOnlineFilters == true) {
			filterGroup.removePreference(ownerPref);
		}
		
		
		
		// Registered before the first updateSummaries, so no change is missed between showing the
		// screen and listening.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(preferenceListener);
		updateSummaries();
		
		ActivityHelper.enableHomeUp(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters here to match the register in onCreate, so the shared preferences stop
		// calling into a destroyed activity.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
	}
	
}
