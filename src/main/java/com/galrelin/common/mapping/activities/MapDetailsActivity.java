/*
 * Shows one dive map, passed in the launching intent, in a details fragment and offers menu
 * actions on it: mark or unmark it in the stored list of selected map ids, delete it after
 * confirmation, or link a dive site chosen on a search screen. The map field is set in onCreate
 * and then read by fragment creation, the menu handlers and the result handler. Selection state is
 * read from DiveMapPrefs each time the menu is built, and selecting or deselecting asks for a
 * rebuild so the matching item appears. Menu items not matched here go to the optional
 * DiveLogExtensions menu extension, then the superclass.
 */
package com.galrelin.common.mapping.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.fragments.MapDetailsFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.galrelin.common.util.ActivityHelper;

import java.util.ArrayList;

public class MapDetailsActivity extends SingleFragmentActivity {

	/**
	 * Created once and reused; it is handed the map again whenever a site link is added.
	 */
	private MapDetailsFragment detailsFragment;
	/**
	 * Stays null unless the intent carries the map extra.
	 */
	private DiveMap map;
	
	/**
	 * Handles the dive-site search result. On RESULT_OK it reads the chosen site, records the link
	 * through DiveMapManager, then passes the map to the fragment again so it can show the new
	 * link; any other result code is ignored.
	 */
	private void handleDiveSiteResult(int result, Intent data) {
		if(result == RESULT_OK) {
			DiveSite site = data.getParcelableExtra("com.galrelin.common.divelog.activities.log");
			DiveMapManager.getInstance().addSiteLink(map, site.getId());
			detailsFragment.setMap(map);
		}
	}
	
	/**
	 * Rebuilds the selected id list without this map's id, removing every copy: stored [3, 7, 3]
	 * with map id 3 becomes [7]. The menu rebuild then shows the select item again.
	 */
	private void deselectMap() {
		int[] maps = DiveMapPrefs.getSelectedMapIds(this);
		
		ArrayList<Integer> currMaps = new ArrayList<Integer>();
		for(int m : maps) {
			if(m != map.getId())
				currMaps.add(m);
		}
		
		DiveMapPrefs.setSelectedMapIds(this, currMaps);
		ActivityHelper.invalidateMenu(this);
	}
	
	/**
	 * Drops any existing copies of this id and then appends it once, so it appears exactly once,
	 * at the end: [3, 7] with id 3 becomes [7, 3], and [7] becomes [7, 3].
	 */
	private void selectMap() {
		int[] maps = DiveMapPrefs.getSelectedMapIds(this);
		
		ArrayList<Integer> currMaps = new ArrayList<Integer>();
		for(int m : maps) {
			if(m != map.getId())
				currMaps.add(m);
		}
		
		currMaps.add(map.getId());
		
		DiveMapPrefs.setSelectedMapIds(this, currMaps);
		ActivityHelper.invalidateMenu(this);
	}
	
	private void confirmDeleteMap() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_confirm_delete_maps_title);
		builder.setMessage(R.string.dialog_confirm_delete_maps_single);
		// A null listener means "no" only dismisses the dialog.
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DiveMapManager.getInstance().deleteMap(map.getId(), MapDetailsActivity.this);
				// Finishes because the shown map has just been deleted.
				finish();
			}
		});
		
		builder.setCancelable(true);
		builder.show();
	}
	
	private void attachDiveSite() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_map_attach_single);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(MapDetailsActivity.this, DiveSiteSearchActivity.class);
				DiveMapPrefs.copyPrefMetricExtra(intent, MapDetailsActivity.this);
				// The result returns through onActivityResult with this request code and reaches
				// handleDiveSiteResult.
				startActivityForResult(intent, 4097);
			}
		});
		builder.show();
	}
	
	/**
	 * Reuses an existing fragment instead of making a new one, and gives it the map only if
	 * onCreate has already read it.
	 */
	protected MapDetailsFragment createDetailsFragment() {
		if(detailsFragment == null)
			detailsFragment = new MapDetailsFragment();
		
		if(map != null && detailsFragment != null)
			detailsFragment.setMap(map);
		
		return detailsFragment;
	}
	
	@Override
	protected Fragment createFragment() {
		return createDetailsFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this activity's own request code is handled here; every other code goes to the
		// superclass.
		if(requestCode == 4097)
			handleDiveSiteResult(resultCode, data);
		else 
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Intent intent = getIntent();
		if(intent.hasExtra("com.galrelin.sdcc.activities.MapDetailsActivity.EXTRA_MAP")) {
			map = intent.getParcelableExtra("com.galrelin.sdcc.activities.MapDetailsActivity.EXTRA_MAP");
			// The fragment may already exist at this point, so the map is pushed to it here as
			// well as in createDetailsFragment.
			if(map != null && detailsFragment != null)
				detailsFragment.setMap(map);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_map_details, menu);
		// Becomes true if any stored selected id equals this map's id, and decides which of the
		// two items is removed below.
		boolean selected = false;
		int[] maps = DiveMapPrefs.getSelectedMapIds(this);
		for(int id : maps) {
			if(id == map.getId())
				selected = true;
		}
		
		// Remove the select or deselect item based on current selection state
		if(selected)
			menu.removeItem(R.id.menuitem_select);
		else 
			menu.removeItem(R.id.menuitem_deselect);
		
		// Extension items are added after the removal, so they are never affected by it.
		if(DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the four items handled here; otherwise the extension gets the item first,
		// and the superclass only if the extension is absent or declines it.
		boolean consumed = true;
		
		if(item.getItemId() == R.id.menuitem_delete_map)
			confirmDeleteMap();
		else if(item.getItemId() == R.id.menuitem_select) 
			selectMap();
		else if(item.getItemId() == R.id.menuitem_deselect) 
			deselectMap();
		else if(item.getItemId() == R.id.menuitem_attach) 
			attachDiveSite();
		else if(DiveLogExtensions.menuExtension == null || !DiveLogExtensions.menuExtension.handleMenuItem(this, item)) 
			consumed = super.onOptionsItemSelected(item);
			
		return consumed;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the menu on each resume so the select or deselect item matches the current
		// stored selection.
		ActivityHelper.invalidateMenu(this);
	}
	
}
