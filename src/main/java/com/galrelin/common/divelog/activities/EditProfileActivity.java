/*
 * Hosts a new InfoFragment as the single fragment; subclasses can override createProfileFragment
 * to supply a different InfoFragment.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.InfoFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class EditProfileActivity extends SingleFragmentActivity {
	
	protected InfoFragment createProfileFragment()
	{
		return new InfoFragment();
	}
	
	@Override
	protected Fragment createFragment() {
		return createProfileFragment();
	}
}
