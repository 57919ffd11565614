/*
 * Builds the dive planner's preference screen and keeps its summaries matched to the stored
 * planner settings. onCreate inflates the XML screen, finds its entries, and attaches intents:
 * three open settings groups and one opens the map manager. It also wires up the mode listener.
 * The listener lets the dive mode change only when that mode is licensed; otherwise it opens the
 * upgrade purchase and rejects the change. onResume rereads the mode, gas mix, water type,
 * elevation and map count and formats each as a summary, with a plain-number fallback when
 * formatting fails. It then loads and refreshes the dive log.
 */
package com.galrelin.common.sdc.overlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.galrelin.common.bluebuddyapp.activities.SettingsActivity;
import com.galrelin.common.camera.PurchaseHolder;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.activities.MapManagerActivity;
import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.simulation.DiveSiteAttributes;
import com.galrelin.common.ui.fragments.BasePreferenceFragment;

import java.text.MessageFormat;

public class DivePlannerPrefsFragment extends
		BasePreferenceFragment {

	private Preference gasMixPref;
	private Preference elevationPref;	
	private Preference waterTypePref;
	private Preference mapPref;
	private ListPreference modePref;

	/**
	 * The dive mode chooser. Computer and Nitrox need their computer licence tier: without it the
	 * mode stays and the licence cart opens.
	 */
	private Preference.OnPreferenceChangeListener modeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// The list value is a string index taken as a DiveMode ordinal, so the XML entry
			// values must follow the enum order; for example "1" maps to DiveMode.values()[1].
			DiveMode mode = DiveMode.values()[Integer.parseInt((String) value)];
			if (!DiveComputerPrefs.isLicensed(mode)) {
				// Nitrox asks for the Nitrox computer licence; any other unlicensed mode asks for
				// the advanced computer licence.
				startActivity(PurchaseHolder.purchase.createComputerUpgradeIntent(getActivity(),
						mode == DiveMode.Nitrox ? CameraLicenseType.NitroxComputer : CameraLicenseType.AdvancedComputer));
				// Returning false makes the ListPreference keep its old value, so the screen still
				// shows the previous mode.
				return false;
			}
			DiveComputerPrefs.setDiveMode(getActivity(), mode);
			preference.setSummary(modePref.getEntries()[mode.ordinal()]);
			return true;
		}
	};
	
	/**
	 * Both hooks are empty because this screen does its setup in onCreate and refreshes it in
	 * onResume.
	 */
	@Override
	protected void setupPreferences(PreferenceScreen screen) {		
	}

	@Override
	protected void updatePreferences(PreferenceScreen screen) {		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs_dive_planner);

		gasMixPref = findPreference("pref_disp_plan_gas_mix");
		elevationPref = findPreference("pref_disp_plan_elevation");
		waterTypePref = findPreference("pref_disp_plan_water_type");
		mapPref = findPreference("pref_disp_plan_map_selection");
		// The cast needs this key to be a ListPreference in prefs_dive_planner.
		modePref = (ListPreference)findPreference("pref_disp_plan_mode");
		modePref.setOnPreferenceChangeListener(modeListener);
		gasMixPref.setIntent(SettingsActivity.createGroupIntent(getActivity(), "prefs_planner_gas_mix"));
		elevationPref.setIntent(SettingsActivity.createGroupIntent(getActivity(), "prefs_planner_elevation"));
		waterTypePref.setIntent(SettingsActivity.createGroupIntent(getActivity(), "prefs_planner_water_type"));
		// The map entry may be missing from the XML, so its intent is attached only when it is
		// found.
		if (mapPref != null) {
			Intent intent = new Intent(this.getActivity().getBaseContext(), MapManagerActivity.class);
			mapPref.setIntent(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Activity activity = this.getActivity();
		
		// The mode is read back from storage on every resume, so the selection and summary follow
		// changes made elsewhere.
		modePref.setValueIndex(DiveComputerPrefs.getDiveMode(activity).ordinal());
		modePref.setSummary(modePref.getEntry());

		// Display summary information for the setting of gas mix
		int oxygenPercent = DiveComputerPrefs.getGasMix(activity);
		// mixChoice is 1 for Nitrox and 0 otherwise; for Nitrox at 32 percent the pattern receives
		// the arguments {1, 32, 0}.
		int mixChoice = (DiveComputerPrefs.getDiveMode(activity) == DiveComputerPrefs.DiveMode.Nitrox) ? 1 : 0;
		// MessageFormat throws IllegalArgumentException for a bad pattern or argument. Arguments
		// 0, 1 and 2 receive mixChoice, oxygenPercent and 0.
		try {
			MessageFormat format = new MessageFormat(getString(R.string.format_airmix));
			gasMixPref.setSummary(format.format(new Integer[] {mixChoice, oxygenPercent, 0}));
		} catch(IllegalArgumentException err) {
			// The fallback shows only the oxygen percentage, for example "32".
			gasMixPref.setSummary(String.format("%d", oxygenPercent));
		}

		// Display summary information for water type
		DiveSite site = DiveComputerPrefs.getDiveSite(activity);
		if (site.getWaterType() == DiveSiteAttributes.WaterType.Fresh) {
			waterTypePref.setSummary(R.string.label_water_type_fresh);
		} else {
			waterTypePref.setSummary(R.string.label_water_type_salt);
		}		
		
		// Display summary information for elevation
		try {
			// Elevation is held in meters: with scuba units it is shown as is under the meters
			// pattern, otherwise it is converted to feet for the feet pattern.
			MessageFormat format = (DiveComputerPrefs.isScubaUnits(activity) == true)
				? new MessageFormat(getString(R.string.format_elevation_meters))
				: new MessageFormat(getString(R.string.format_elevation_feet));
 
			elevationPref.setSummary(format.format(new Object[] {Float.valueOf(DiveComputerPrefs.isScubaUnits(activity)
					? site.getElevation() : UnitConverter.metersToFeet(site.getElevation()))}));
		} catch (IllegalArgumentException err) {
			// This fallback prints the raw meter value with %f whichever unit is selected.
			elevationPref.setSummary(String.format("%f", site.getElevation()));
		}

		// Display summary information for map selection
		int[] mapIds = DiveMapPrefs.getSelectedMapIds(activity);
		// A null id array is counted as zero selected maps.
		int mapCount = (mapIds == null) ? 0 : mapIds.length;
		try {
			MessageFormat format = new MessageFormat(getString(R.string.format_map_count));
			mapPref.setSummary(format.format(new Object[] {Integer.valueOf(mapCount)}));
		} catch (IllegalArgumentException err) {
			mapPref.setSummary(String.format("%d", mapCount));
		}	
	
		// The dive log is loaded if needed before it is refreshed.
		DiveLogManager.ensureLoaded(activity);
		DiveLogManager.refresh(activity);
		
	}
}
