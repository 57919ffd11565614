/*
 * Hosts a new LogbookStatsFragment as the single fragment; createStatsFragment is the hook
 * subclasses override to supply another one.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;

import com.galrelin.common.divelog.fragments.LogbookStatsFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;

public class LogbookStatsActivity extends SingleFragmentActivity {

	protected LogbookStatsFragment createStatsFragment() {
		return new LogbookStatsFragment();
	}
	
	@Override
	protected Fragment createFragment() {
		return createStatsFragment();
	}
}
