/*
 * Shows a map fragment in pick mode and returns the picked point to the caller. pickListener puts
 * latitude and longitude as double extras into a RESULT_OK intent and finishes.
 * createPickerFragment attaches that listener, so an override must attach it too or no result is
 * returned.
 */
package com.galrelin.common.divelog.activities;

import android.app.Fragment;
import android.content.Intent;

import com.galrelin.common.divelog.fragments.SiteMapFragment;
import com.galrelin.common.divelog.widgets.OnLocationPickedListener;
import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.google.android.gms.maps.model.LatLng;

public class GPSPickerActivity extends SingleFragmentActivity {
	
	private OnLocationPickedListener pickListener = new OnLocationPickedListener() {
		
		@Override
		public void onLocationPicked(LatLng center) {
			Intent pickedPoint = new Intent();
			pickedPoint.putExtra("latitude", center.latitude);
			pickedPoint.putExtra("longitude", center.longitude);
			setResult(RESULT_OK, pickedPoint);
			finish();
		}
	};
	
	protected SiteMapFragment createPickerFragment()
	{
		SiteMapFragment pickerFragment = new SiteMapFragment();
		pickerFragment.setPickMode(true);
		pickerFragment.setOnLocationPickedListener(pickListener);
		return pickerFragment;
	}
	
	@Override
	protected Fragment createFragment() {
		return createPickerFragment();
	}
}
