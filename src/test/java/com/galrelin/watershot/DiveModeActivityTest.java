/*
 * Opens DiveModeActivity, whose content is a PreferenceFragment, and reads its rows by preference
 * key. The tests cover summaries built from the scuba settings in default shared preferences and
 * the selected map ids, a gas mix set on a sub-screen and shown on return, and the mode chooser
 * that requires a licence before the computer modes. The activity controller is kept in a field so
 * a test can pause and resume it, which rebuilds the summaries, and can read the activities it
 * starts.
 */
package com.galrelin.watershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.bluebuddyapp.activities.SettingsScreen;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.activities.MapManagerActivity;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.ui.preferences.SeekBarPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The dive mode selector with the planner's settings, opened from the dive screens' mode button. */
public class DiveModeActivityTest extends DiveScreenTestBase {
	private ActivityController<DiveModeActivity> controller;

	private PreferenceFragment open() {
		controller = Robolectric.buildActivity(DiveModeActivity.class).setup();
		// The fragment is found under the content id; open must run before summary or any use of
		// controller.
		return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static String summary(PreferenceFragment f, String key) {
		return f.findPreference(key).getSummary().toString();
	}

	@Test
	public void summariesShowGasElevationWaterAndSelectedMaps() {
		// Mode 1 reads as Gauge in the summary below.
		setMode(1);
		// Committed before open so the first summaries see them: units true gives metres, water
		// type 1 fresh water, and in Gauge mode the stored gas mix of 32 still reads Air.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("scuba_gas_mix", 32).putBoolean("com.galrelin.sdcc.scuba_units", true)
				.putInt("com.galrelin.sdcc.scuba_elevation", 300).putInt("com.galrelin.sdcc.scuba_water_type", 1).commit();
		DiveMapPrefs.setSelectedMapIds(app, new int[] { 4, 7 });
		PreferenceFragment f = open();
		assertEquals("Gauge", summary(f, "pref_disp_plan_mode"));
		assertEquals("Air", summary(f, "pref_disp_plan_gas_mix"));
		assertEquals("300 m", summary(f, "pref_disp_plan_elevation"));
		assertEquals("Fresh water", summary(f, "pref_disp_plan_water_type"));
		assertEquals("2 maps selected", summary(f, "pref_disp_plan_map_selection"));
		assertEquals(MapManagerActivity.class.getName(), f.findPreference("pref_disp_plan_map_selection").getIntent().getComponent().getClassName());

		// in feet the elevation is converted
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galrelin.sdcc.scuba_units", false).commit();
		controller.pause().resume();
		// 300 m at 3.2808 ft per metre is 984.2, shown as 984 ft.
		assertEquals("984 ft", summary(f, "pref_disp_plan_elevation"));
	}

	@Test
	public void gasMixSetOnItsSubScreenShowsInTheSummary() {
		setMode(3);
		PreferenceFragment f = open();
		// the Gas row, below the mode
		f.getListView().performItemClick(null, 1, 1);
		SeekBarPreference gas = (SeekBarPreference) SettingsScreen.click(shadowOf(controller.get()).getNextStartedActivity(), null, "scuba_gas_mix");
		AlertDialog dialog = (AlertDialog) gas.getDialog();
		((SeekBar) shadowOf(dialog).getView()).setProgress(32);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted before the planner reads the stored value.
		idle(0);
		// back on the planner
		controller.pause().resume();
		assertEquals("Nitrox 32%", summary(f, "pref_disp_plan_gas_mix"));
	}

	@Test
	public void computerModesNeedTheirLicenceTier() {
		PreferenceFragment f = open();
		ListPreference mode = (ListPreference) f.findPreference("pref_disp_plan_mode");
		Preference.OnPreferenceChangeListener chooser = mode.getOnPreferenceChangeListener();
		assertEquals("Camera", mode.getSummary());

		// without a licence the computer stays closed and the licence cart opens, offering the licences the mode
		// needs: Computer both computers, Nitrox the Nitrox one
		for (String chosen : new String[] { "2", "3" }) {
			// The listener returns false, so the ListPreference stores nothing and the mode stays
			// Camera.
			assertFalse(chooser.onPreferenceChange(mode, chosen));
			assertEquals(DiveMode.Camera, DiveComputerPrefs.getDiveMode(app));
			Intent started = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(PurchaseLicenseActivity.class.getName(), started.getComponent().getClassName());
			// The started Intent is given to a real PurchaseLicenseActivity to see which buy
			// buttons it enables: the first never, the second only for mode 2, the third for both
			// modes.
			ViewGroup products = Robolectric.buildActivity(PurchaseLicenseActivity.class, started).setup().get().findViewById(R.id.list_products);
			assertFalse(products.getChildAt(0).findViewById(R.id.button_buy).isEnabled());
			assertEquals(chosen.equals("2"), products.getChildAt(1).findViewById(R.id.button_buy).isEnabled());
			assertTrue(products.getChildAt(2).findViewById(R.id.button_buy).isEnabled());
		}
		// Gauge needs no licence: the listener accepts it and the mode is stored.
		assertTrue(chooser.onPreferenceChange(mode, "1"));
		assertEquals(DiveMode.Gauge, DiveComputerPrefs.getDiveMode(app));

	}
}
