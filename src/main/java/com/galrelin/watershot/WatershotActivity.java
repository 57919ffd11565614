/*
 * Routes the camera screen's buttons to the mode selector and to the full computer screen. Before
 * every resume it checks the selected mode and falls back to the gauge when that mode is not
 * licensed.
 */
package com.galrelin.watershot;

import android.content.Intent;

import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.sdc.activity.DiveComputerActivity;

/**
 * The launcher: the camera screen with the dive computer overlays. It is also the activity the
 * crash handler restarts.
 */
public class WatershotActivity extends DiveComputerActivity {

	@Override
	protected void onResume() {
		// A computer mode whose licence tier is gone falls back to the gauge.
		if (!DiveComputerPrefs.isLicensed(DiveComputerPrefs.getDiveMode(this)))
			DiveComputerPrefs.setDiveMode(this, DiveMode.Gauge);
		// The mode is corrected before the superclass resumes, so it resumes with the gauge mode
		// already set.
		super.onResume();
	}

	/** The open-mode button: leaves the camera for the dive mode selector. */
	@Override
	protected void openModeSelector() {
		startActivity(new Intent(this, DiveModeActivity.class));
	}

	/** Long press on button 2 in the computer modes: the full computer screen. */
	@Override
	protected void openComputerScreen() {
		startActivity(new Intent(this, WatershotComputerActivity.class));
	}

	@Override
	public void onMenuActionHandled() {
		// Closes the item dialog once a menu action is done.
		hideItemDialog();
	}
}
