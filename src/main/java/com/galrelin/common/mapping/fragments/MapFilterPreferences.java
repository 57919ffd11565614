/*
 * Shows the filter settings for the map search, a country list and free-text state and site
 * fields, and keeps each one's summary equal to its current value. The preference framework stores
 * the values. summaryUpdater refreshes a summary on each change, and onCreate also calls it once
 * per field with the value stored in DiveMapPrefs.
 */
package com.galrelin.common.mapping.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMapPrefs;

/**
 * A fragment that shows the map filter preferences.
 * 
 */
public class MapFilterPreferences extends PreferenceFragment {

    private ListPreference countryPreference;
    private EditTextPreference siteNamePreference;
    private EditTextPreference stateNamePreference;

    private Preference.OnPreferenceChangeListener summaryUpdater =
            new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference,
                Object newValue) {
            // A null value gives an empty summary instead of failing on toString.
            if (newValue != null) {
                preference.setSummary(newValue.toString());
                
            } else {
                preference.setSummary("");
            }
            // Returning true lets the framework save the new value.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(
                R.xml.prefs_map_filter);

        // The keys must match those in the preference XML, and each cast must match the preference
        // type declared there.
        countryPreference = (ListPreference)
                findPreference("pref_map_filter_country");
        stateNamePreference = (EditTextPreference)
                findPreference("pref_map_filter_state");
        siteNamePreference = (EditTextPreference)
                findPreference("pref_map_filter_site");

        countryPreference.setOnPreferenceChangeListener(summaryUpdater);
        stateNamePreference.setOnPreferenceChangeListener(summaryUpdater);
        siteNamePreference.setOnPreferenceChangeListener(summaryUpdater);

        // Called directly so the summaries show the stored values as soon as the screen opens,
        // before any change is made.
        summaryUpdater.onPreferenceChange(countryPreference,
                DiveMapPrefs.getFilterCountry(getActivity()));
        summaryUpdater.onPreferenceChange(stateNamePreference,
                DiveMapPrefs.getFilterState(getActivity()));
        summaryUpdater.onPreferenceChange(siteNamePreference,
                DiveMapPrefs.getFilterSite(getActivity()));
    }
}
