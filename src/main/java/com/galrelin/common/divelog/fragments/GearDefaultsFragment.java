/*
 * Edits one numbered gear set through a preference screen loaded from XML, with every preference
 * key rewritten by DiveLogManager.gearSetKey so that each set stores its values apart. The index
 * comes from setGearSetIndex or from the saved state, and it is applied again in onResume; keys
 * are only rewritten once the fragment has been added. Weight and end pressure are edited in the
 * user's units through helper keys, and the change listener converts them into metric values under
 * separate keys. Every change posts a refresh that rebuilds all summaries from
 * DiveLogManager.getGearSettings, and clicking the select checkbox records this index as the
 * default gear set.
 */
package com.galrelin.common.divelog.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.math.FloatMath;
import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.simulation.tank.TankSpec;
import com.galrelin.common.ui.preferences.ProgramaticListPreference;
import com.galrelin.common.ui.preferences.SeekBarPreference;
import com.galrelin.common.util.StreamUtils;

import java.text.MessageFormat;

/**
 ** This is the fragment that displays a GearSet, and all of its normal (and optional)
 ** preferences.
 **/
public class GearDefaultsFragment extends PreferenceFragment {
    /**
     * Index of the gear set being edited; it is folded into every preference key and saved across
     * recreation. A value of 0 is skipped by onCreate and onResume, so keys are only applied there
     * for a nonzero index.
     */
    private int gearSetIndex;

    // Controls for the UI
    private CheckBoxPreference defaultGearSelect;
    private EditTextPreference gearSetName;
    private EditTextPreference bcdModel;
    private EditTextPreference bcdType;
    private EditTextPreference suitBrand;
    private ProgramaticListPreference tankType;
    private ListPreference suitType;
    private ListPreference suitForm;
    private SeekBarPreference weights;
    private SeekBarPreference tankAirMix;
    private SeekBarPreference tankEndPressure;
    private SeekBarPreference suitThickness;
    private Preference tankDefaults;
    private Preference suitDefaults;
    private Preference bcdDefaults;

    // Callbacks, mainly to handle the Metric Vs. Imperial pref.
    private Handler handler = new Handler();
    /**
     * Shared by every keyed preference. Keys are compared in their keyed form, so these checks
     * only match after applyGearSetKeys has run with the current index.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            if (key.equals(DiveLogManager.gearSetKey("_default_weights_in_units", gearSetIndex))) {
                // Store the weight in metric units, scaled by 10
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                if (DiveLogManager.isMetric(
                        getActivity(),
                        getActivity().getIntent(),
                        "com.galrelin.common.divelog.activities.PrefMetric")) {
                    // Metric weight is kept as an int in tenths of a kilogram under a second key:
                    // a seek bar value of 12 is stored as 120.
                    prefsEditor.putInt(DiveLogManager.gearSetKey("default_weights", gearSetIndex), (((Integer) newValue) * 10));
                } else {
                    // Imperial input is converted to kilograms, scaled by ten and truncated to
                    // int, so the stored value is metric whatever the display units.
                    prefsEditor.putInt(DiveLogManager.gearSetKey("default_weights", gearSetIndex), (int) (UnitConverter.poundsToKilograms(((Integer) newValue)) * 10.0f));
                }
                // commit() writes synchronously, so the refresh posted next reads the converted
                // value.
                prefsEditor.commit();
                scheduleRefresh();
            } else if (key.equals(DiveLogManager.gearSetKey("_default_tank_endpressure_in_units", gearSetIndex))) {
                // Store the end pressure in metric units
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                if (DiveLogManager.isMetric(
                        getActivity(),
                        getActivity().getIntent(),
                        "com.galrelin.common.divelog.activities.PrefMetric")) {
                    // Metric end pressure is stored as a float of the bar value unchanged; for
                    // example, 40 becomes 40.0.
                    prefsEditor.putFloat(DiveLogManager.gearSetKey("default_tank_endpressure", gearSetIndex), (((Integer) newValue)));
                } else {
                    // Imperial input in psi is converted to bar before storing, so the stored key
                    // stays metric.
                    prefsEditor.putFloat(DiveLogManager.gearSetKey("default_tank_endpressure", gearSetIndex), UnitConverter.psiToBar(((Integer) newValue)));
                }
                prefsEditor.commit();
                scheduleRefresh();
            } else {
                // Any other change only needs the summaries redrawn.
                scheduleRefresh();
            }
            // Returning true lets the preference also persist newValue under its own keyed name,
            // in display units.
            return true;
        }
    };

    // Method to refresh the ui
    private void scheduleRefresh() {
        // Schedule a ui update after the change propagates
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener runs before Android stores the new value, so the summaries are
                // rebuilt in a later pass of the message loop, after the value has been saved.
                updateSummaries();
            }
        });
    }

    /**
     * Gives every preference below the root a key for the current gear set index,
     * so that the gear sets don't overlap, and attaches the change listener.
     */
    private void applyGearSetKeys(PreferenceScreen root) {
        // Walks the tree recursively; nested screens keep their own keys, and only their children
        // are rewritten and given the listener.
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference preference = root.getPreference(i);
            // The exact class check means only plain PreferenceScreen instances are descended
            // into; any other type, subclasses included, is treated as a leaf.
            if (preference.getClass() == PreferenceScreen.class) {
                applyGearSetKeys((PreferenceScreen) preference);
            } else {
                // The key is built from the key the preference holds at that moment, so each call
                // wraps whatever key it already has.
                preference.setKey(DiveLogManager.gearSetKey(preference.getKey(), gearSetIndex));
                preference.setOnPreferenceChangeListener(preferenceChangeListener);
            }
        }
    }

    /**
     * Reads all values for the current set in one call and writes them into the summaries; text
     * fields that are empty keep their previous summary rather than being cleared.
     */
    private void updateSummaries() {
        DiveLogManager.GearSettingsValues values =
                DiveLogManager.getGearSettings(getActivity(), gearSetIndex);

        defaultGearSelect.setChecked(values.defaultGearSelect);
        if (!StreamUtils.isEmpty(values.gearSetName))
            gearSetName.setSummary(values.gearSetName);
        if (!StreamUtils.isEmpty(values.bcdModel))
            bcdModel.setSummary(values.bcdModel);
        if (!StreamUtils.isEmpty(values.bcdType))
            bcdType.setSummary(values.bcdType);
        if (!StreamUtils.isEmpty(values.suitBrand))
            suitBrand.setSummary(values.suitBrand);
        suitForm.setSummary(values.suitForm.toString());
        suitType.setSummary(values.suitType.toString());

        if (values.tank != null && !StreamUtils.isEmpty(values.tank.name))
            tankType.setSummary(values.tank.name);

        // This summary is set again below, once the mix has been compared with 0.21.
        tankAirMix.setSummary(MessageFormat.format(getString(R.string.format_tank_mix), (int) (values.tankAirMix * 100.0f), 0));
        suitThickness.setSummary(MessageFormat.format(getString(R.string.format_thickness), values.suitThickness));
        // Summaries show the user's units while stored values stay metric, so the imperial branch
        // converts kilograms and bar back for display.
        if (DiveLogManager.isMetric(
                getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric")) {
            weights.setSummary(MessageFormat.format(getString(R.string.format_weight_kg), values.weights));
            // The second format argument is 0 in metric and 1 in imperial; the format resource
            // decides how it is used.
            tankEndPressure.setSummary(MessageFormat.format(getString(R.string.format_tank_pressure), values.tankEndPressure, 0));
        } else {
            weights.setSummary(MessageFormat.format(getString(R.string.format_weight_lbs),
                    UnitConverter.kilogramsToPounds(values.weights)));
            tankEndPressure.setSummary(MessageFormat.format(getString(R.string.format_tank_pressure),
                    UnitConverter.barToPsi(values.tankEndPressure), 1));
        }
        // The mix is compared within 0.0001, so 0.2100 and 0.21005 both take the first branch. The
        // last format argument is 0 here and 1 otherwise, and only the other branch appends the
        // mix to the tank summary.
        if (FloatMath.isNear(values.tankAirMix, 0.21f, 0.0001f)) {
            tankAirMix.setSummary(MessageFormat.format(getString(R.string.format_tank_mix), (int) (values.tankAirMix * 100.0f), 0, 0));
            if (values.tank != null && !StreamUtils.isEmpty(values.tank.name))
                tankDefaults.setSummary(values.tank.name);
        } else {
            tankAirMix.setSummary(MessageFormat.format(getString(R.string.format_tank_mix), (int) (values.tankAirMix * 100.0f), 0, 1));
            tankDefaults.setSummary(values.tank.name + ' ' + tankAirMix.getSummary());
        }

        // The BCD group summary prefers the type and falls back to the model; if both are empty,
        // it keeps its old summary.
        if (!StreamUtils.isEmpty(values.bcdType))
            bcdDefaults.setSummary(values.bcdType);
        else if (!StreamUtils.isEmpty(values.bcdModel))
            bcdDefaults.setSummary(values.bcdModel);

        // For a wetsuit, the group summary reuses the thickness summary set above, so that line
        // must run first; other suit types show only the type name.
        if (values.suitType == DiveLogUserData.SuitType.None)
            suitDefaults.setSummary(DiveLogUserData.SuitType.None.toString());
        else if (values.suitType == DiveLogUserData.SuitType.Wetsuit)
            suitDefaults.setSummary(suitThickness.getSummary() + " " + DiveLogUserData.SuitType.Wetsuit.toString());
        else if (values.suitType == DiveLogUserData.SuitType.Drysuit)
            suitDefaults.setSummary(DiveLogUserData.SuitType.Drysuit.toString());
    }

    /**
     * Tell this Fragment which GearSet to use.
     */
    public void setGearSetIndex(int gearSetIndex) {
        // Stored even before the fragment is added, so onCreate can pick it up and apply it.
        this.gearSetIndex = gearSetIndex;

        // As long as the fragment has been added...
        if (isAdded()) {
            // Needs the preference screen, which exists only once the fragment is added and
            // onCreate has loaded the XML.
            applyGearSetKeys(getPreferenceScreen());
            updateSummaries();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the unkeyed layout; the lookups below use the raw XML keys, so they must run
        // before any keys are rewritten.
        addPreferencesFromResource(R.xml.settings_gear_set);

        defaultGearSelect = (CheckBoxPreference) findPreference("default_gear_select");
        gearSetName = (EditTextPreference) findPreference("gear_set_name");
        bcdModel = (EditTextPreference) findPreference("default_bcd_model");
        bcdType = (EditTextPreference) findPreference("default_bcd_type");
        suitBrand = (EditTextPreference) findPreference("default_suit_brand");
        tankType = (ProgramaticListPreference) findPreference("default_tank_type");
        suitType = (ListPreference) findPreference("default_suit_type");
        suitForm = (ListPreference) findPreference("default_suit_form");
        weights = (SeekBarPreference) findPreference("_default_weights_in_units");
        tankAirMix = (SeekBarPreference) findPreference("default_tank_airmix");
        tankEndPressure = (SeekBarPreference) findPreference("_default_tank_endpressure_in_units");
        suitThickness = (SeekBarPreference) findPreference("default_suit_thickness");
        tankDefaults = findPreference("tank_defaults");
        bcdDefaults = findPreference("bcd_defaults");
        suitDefaults = findPreference("suit_defaults");

        // The tank list fills the choice: names are shown, and the string form of each model is
        // the stored value.
        TankSpec[] tanks = TankSpec.getTankList();

        String entries[] = new String[tanks.length];
        String entryValues[] = new String[tanks.length];
        for (int i = 0; i < tanks.length; ++i) {
            entries[i] = tanks[i].name;
            entryValues[i] = tanks[i].model.toString();
        }

        tankType.setEntries(entries);
        tankType.setEntryValues(entryValues);

        // Seek bar ranges follow the display units: weight goes up to 50 kg or 100 lb, and end
        // pressure up to 200 bar with default 40 or 3000 psi with default 500.
        if (DiveLogManager.isMetric(
                getActivity(), getActivity().getIntent(), "com.galrelin.common.divelog.activities.PrefMetric")) {
            weights.setMax(50);
            tankEndPressure.setMax(200);
            tankEndPressure.setDefaultValue(40);
        } else {
            weights.setMax(100);
            tankEndPressure.setMax(3000);
            tankEndPressure.setDefaultValue(500);
        }

        // A recreated fragment gets its gear set index back from the saved state
        if (savedInstanceState != null) gearSetIndex = savedInstanceState.getInt("gear_set_index");

        // If the gear set index was set before onCreate(), apply it now
        if (gearSetIndex != 0 && defaultGearSelect != null) {
            // A fragment restored from a bundle also takes this path, since the index has just
            // been read back.
            setGearSetIndex(gearSetIndex);
        }
    }

    // Selecting this gear set as the default one
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;
        String key = preference.getKey();
        // Preferences without a key are reported as unhandled and are not passed to the
        // superclass.
        if (key == null) {
            handled = false;
        } else if (key.equals(DiveLogManager.gearSetKey("default_gear_select", gearSetIndex))) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // The default set is stored under a global unkeyed key, which GearSetListFragment
            // reads to mark the default in its list.
            editor.putInt("default_gear_set", gearSetIndex);
            editor.commit();
            // Redraws at once so the checkbox reflects the new default.
            updateSummaries();
            handled = true;
        } else {
            // Other clicks fall through so that nested screens and dialogs open normally.
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }

    // Re-apply the gear set keys and refresh the summaries
    @Override
    public void onResume() {
        super.onResume();
        // Reapplies keys and summaries each time the fragment resumes, picking up values changed
        // while it was paused.
        if (gearSetIndex != 0 && defaultGearSelect != null) {
            setGearSetIndex(gearSetIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the read in onCreate so the index survives recreation.
        outState.putInt("gear_set_index", gearSetIndex);
    }
}
