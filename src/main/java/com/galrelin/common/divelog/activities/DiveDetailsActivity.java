/*
 * Supplies a DetailsFragment as the one fragment the base activity hosts, and a subclass can
 * override createDetailsFragment to supply another.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.DetailsFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class DiveDetailsActivity extends SingleFragmentActivity {

	protected DetailsFragment createDetailsFragment() {
		return new DetailsFragment();
	}
	
	@Override
	protected Fragment createFragment() {
		return createDetailsFragment();
	}
	
}
