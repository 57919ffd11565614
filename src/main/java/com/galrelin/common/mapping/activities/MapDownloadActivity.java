/*
 * Hosts a map download fragment and hands it the web map header passed in the launching intent.
 * Results for request code 256 go to the optional DiveLogExtensions result handler, and menu
 * creation and item handling go first to the optional menu extension and then to the superclass.
 */
package com.galrelin.common.mapping.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.mapping.comm.DiveMapWebHeader;
import com.galrelin.common.mapping.fragments.MapDownloadFragment;
import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.galrelin.common.util.ActivityHelper;

public class MapDownloadActivity extends SingleFragmentActivity {

	private MapDownloadFragment downloadFragment;
	
	protected MapDownloadFragment createDownloadFragment() {
		// Makes a new fragment on every call and overwrites the field, unlike the details
		// activity, which reuses its fragment.
		downloadFragment = new MapDownloadFragment();
		return downloadFragment;
	}
	
	@Override
	protected Fragment createFragment() {
		return createDownloadFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When no result handler is registered, results with this code are dropped and not passed
		// to the superclass.
		if(requestCode == 256) {
			if(DiveLogExtensions.resultHandler != null)
				DiveLogExtensions.resultHandler.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);	
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent.hasExtra("com.galrelin.sdcc.activities.DIVE_MAP_HEADER")) {
			DiveMapWebHeader header = intent.getParcelableExtra("com.galrelin.sdcc.activities.DIVE_MAP_HEADER");
			// The header reaches the fragment only if the fragment was already created by this
			// point; otherwise it is not passed on here.
			if(header != null && downloadFragment != null)
				downloadFragment.setHeader(header);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The extension gets the first look, and the superclass gets the item only if the
		// extension is absent or returns false.
		if(DiveLogExtensions.menuExtension != null && DiveLogExtensions.menuExtension.handleMenuItem(this, item))
			return true;
		else 
			return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.invalidateMenu(this);
	}
	
}
