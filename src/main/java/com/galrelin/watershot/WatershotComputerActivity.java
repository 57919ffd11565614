/*
 * Closes itself on resume when the selected mode has no computer screen, and sends its open-mode
 * button to the mode selector.
 */
package com.galrelin.watershot;

import android.content.Intent;

import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.sdc.activity.ComputerActivity;

/**
 * The full dive computer screen of the Computer and Nitrox modes, opened from the camera screen.
 */
public class WatershotComputerActivity extends ComputerActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Any other mode, or a computer mode without its licence tier, has no computer screen.
		DiveMode mode = DiveComputerPrefs.getDiveMode(this);
		// Relies on DiveMode order: modes declared before Computer are rejected, while Computer
		// and those after it are kept.
		if (mode.compareTo(DiveMode.Computer) < 0 || !DiveComputerPrefs.isLicensed(mode))
			finish();
	}

	@Override
	protected void openModeSelector() {
		startActivity(new Intent(this, DiveModeActivity.class));
	}

	@Override
	public void onMenuActionHandled() {
		hideItemDialog();
	}
}
