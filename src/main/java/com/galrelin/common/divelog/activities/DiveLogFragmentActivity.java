package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.GearSettingsHostFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

/**
 * This activity displays a single GearSettingsHostFragment.
 */
public class DiveLogFragmentActivity extends SingleFragmentActivity {

	/**
	 * Create the fragment and hand it the pending header, if there is one.
	 */
	protected GearSettingsHostFragment createDiveLogFragment() {
		// Only the header pending when the fragment is created is handed over; when pendingHeader
		// is null the fragment gets no header.
		GearSettingsHostFragment fragment = new GearSettingsHostFragment();

		// Pass along the header from DiveLogCompoundActivity, if one is pending
		if (DiveLogCompoundActivity.pendingHeader != null)
			fragment.setHeader(DiveLogCompoundActivity.pendingHeader);

		return fragment;
	}

	@Override
	protected Fragment createFragment() {
		return createDiveLogFragment();
	}
}
