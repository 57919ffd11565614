/*
 * Shows a DivePlannerPrefsFragment as the activity's single fragment; the camera and computer
 * screens open it through openModeSelector.
 */
package com.galrelin.watershot;

import com.galrelin.common.sdc.overlay.DivePlannerPrefsFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

/**
 * The dive mode selector: the dive mode and the planner settings (gas, elevation, water, maps).
 */
public class DiveModeActivity extends SingleFragmentActivity<DivePlannerPrefsFragment> {

	@Override
	protected DivePlannerPrefsFragment createFragment() {
		return new DivePlannerPrefsFragment();
	}
}
