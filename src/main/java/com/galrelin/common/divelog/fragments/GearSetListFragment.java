/*
 * Lists three fixed gear sets, titled from the name each set stores under its keyed
 * "gear_set_name" entry, and marks the default set with a checked icon. Titles are set once on
 * creation. The marks are recomputed on every resume from "default_gear_set", the key written when
 * a set is chosen as the default.
 */
package com.galrelin.common.divelog.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.util.StreamUtils;

/**
 * A preference fragment that lists the three gear sets,
 * titled with their user-given names
 */
public class GearSetListFragment extends PreferenceFragment {
	private Preference gearSetOne;
	private Preference gearSetTwo;
	private Preference gearSetThree;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_gear_sets);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Null means the name was never set; missing or empty names keep the title from the XML.
		String gearSetOneName = prefs.getString(DiveLogManager.gearSetKey("gear_set_name", 1), null);
		String gearSetTwoName = prefs.getString(DiveLogManager.gearSetKey("gear_set_name", 2), null);
		String gearSetThreeName = prefs.getString(DiveLogManager.gearSetKey("gear_set_name", 3), null);

		gearSetOne	= findPreference("user_gear_set_one");
		gearSetTwo	= findPreference("user_gear_set_two");
		gearSetThree = findPreference("user_gear_set_three");
		
		if (!StreamUtils.isEmpty(gearSetOneName))
			gearSetOne.setTitle(gearSetOneName);
		if (!StreamUtils.isEmpty(gearSetTwoName))
			gearSetTwo.setTitle(gearSetTwoName);
		if (!StreamUtils.isEmpty(gearSetThreeName))
			gearSetThree.setTitle(gearSetThreeName);
	}

	// Mark the gear set that is currently set as the default in the UI
	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// This is -1 when no default has been chosen; the switch then leaves all three unchecked.
		int defaultGearSet = prefs.getInt("default_gear_set", -1);
		// All icons are reset first so that only the current default ends up checked, even if it
		// changed while the fragment was paused.
		gearSetOne.setIcon(R.drawable.ic_action_unchecked_light);
		gearSetTwo.setIcon(R.drawable.ic_action_unchecked_light);
		gearSetThree.setIcon(R.drawable.ic_action_unchecked_light);
		switch (defaultGearSet) {
		case 1:
			gearSetOne.setIcon(R.drawable.ic_action_checked_light);
			break;
		case 2:
			gearSetTwo.setIcon(R.drawable.ic_action_checked_light);
			break;
		case 3:
			gearSetThree.setIcon(R.drawable.ic_action_checked_light);
			break;
		case -1:
		default:
			break;
		}
	}

}
