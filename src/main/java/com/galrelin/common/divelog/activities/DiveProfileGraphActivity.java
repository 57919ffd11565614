/*
 * Hosts one profile graph fragment; createFragment delegates to newProfileFragment, so a subclass
 * can override that method to supply its own.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.ProfileGraphFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class DiveProfileGraphActivity extends SingleFragmentActivity {

	protected ProfileGraphFragment newProfileFragment() {
		return new ProfileGraphFragment();
	}
	
	@Override
	protected Fragment createFragment() {
		return newProfileFragment();
	}

}
