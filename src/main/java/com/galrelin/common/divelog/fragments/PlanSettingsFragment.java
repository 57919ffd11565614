/*
 * Loads the planner preferences from XML and wires them: the plan request preference gets the
 * listener the host passed in, and four numeric text preferences show their value as summary and
 * refuse input that is not a number.
 */
package com.galrelin.common.divelog.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.R;

/**
 * The planner's settings (mode, depth, time, gas, ppO2 limit, surface interval, ascent), read by
 * DiveLogManager, and the preference that asks for the plan.
 */
public class PlanSettingsFragment extends PreferenceFragment {
	private Preference.OnPreferenceClickListener planRequestListener;

	/**
	 * Returning false makes the framework drop the new value, so text Float.parseFloat rejects,
	 * such as an empty field, is never stored and the summary stays.
	 */
	private Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			try {
				Float.parseFloat((String) newValue);
			} catch (NumberFormatException e) {
				return false;
			}
			preference.setSummary((String) newValue);
			return true;
		}
	};

	/**
	 * Must be called before onCreate, which reads the field once; a later call does not reach the
	 * preference.
	 */
	public void setOnPlanRequestListener(Preference.OnPreferenceClickListener listener) {
		planRequestListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_plan_settings);
		findPreference("pref_plan_make").setOnPreferenceClickListener(planRequestListener);
		for (String key : new String[] { "pref_plan_depth", "pref_plan_bottom_time", "pref_plan_o2", "pref_plan_surface_interval" }) {
			EditTextPreference preference = (EditTextPreference) findPreference(key);
			preference.setSummary(preference.getText());
			preference.setOnPreferenceChangeListener(summaryUpdater);
		}
	}
}
