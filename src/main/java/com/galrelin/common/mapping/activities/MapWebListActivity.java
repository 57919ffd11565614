/*
 * Shows map filter preferences for the web map list and uses one menu item to switch between the
 * filters and the map list fragment. The filtersShown flag records which one is in the content
 * container. The list is added on the back stack, so popping it brings the filters back.
 */
package com.galrelin.common.mapping.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.fragments.MapFilterPreferences;
import com.galrelin.common.mapping.fragments.MapListFragment;
import com.galrelin.common.util.ActivityHelper;

public class MapWebListActivity extends AppCompatActivity {

	private boolean filtersShown;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		// Clear the container if it already holds a fragment before adding ours
		if(fragmentManager.findFragmentById(android.R.id.content) != null)
			transaction.remove(fragmentManager.findFragmentById(android.R.id.content));
		
		transaction.add(android.R.id.content, new MapFilterPreferences());
		transaction.commit();
		
		filtersShown = true;
		
		ActivityHelper.enableHomeUp(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map_filter, menu);
		if(DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		// Traced cases: with filters showing, the list replaces them, goes on the back stack, and
		// the flag becomes false. With the list showing and a back stack entry, the entry is
		// popped, the flag becomes true, and swapped skips the replace. With the flag false and no
		// back stack entry, the flag becomes true and the list is put in again.
		if(item.getItemId() == R.id.menuitem_toggle_filter) {
			boolean swapped = false;
			if(!filtersShown) {
				FragmentManager fragmentManager = getFragmentManager();
				if(fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
					swapped = true;
				}

				filtersShown = true;
			}

			if(filtersShown && !swapped) {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.animator.fragment_transition_slide_up_in,
						R.animator.fragment_transition_fade_out,
						R.animator.fragment_transition_fade_in,
						R.animator.fragment_transition_slide_down_out);
				transaction.replace(android.R.id.content, new MapListFragment()); 
				// The back stack entry is what lets the toggle, or going back, return to the
				// filters.
				transaction.addToBackStack(null);
				transaction.commit();
				filtersShown = false;
			}
		} else if(DiveLogExtensions.menuExtension == null || !DiveLogExtensions.menuExtension.handleMenuItem(this, item)) {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.invalidateMenu(this);
	}

}
