/*
 * Lists stored dive maps in a manager fragment and adds new maps from the gallery, the camera or
 * the cloud map list. All three sources return with request code 258. That result is cropped to at
 * most 1024x1024 into the temp file crop.png, and the crop result (259) decodes the file, scales
 * it down if needed and saves it as a new DiveMap through DiveMapManager. A selection mode flag is
 * shared with the fragment: the fragment reports changes through the listener, and the activity
 * switches menu groups and pushes the flag back. Unhandled menu items go to the fragment, then the
 * extension, then the superclass.
 */
package com.galrelin.common.mapping.activities;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.fragments.MapManagerFragment;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.activities.SingleFragmentActivity;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.PermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MapManagerActivity extends SingleFragmentActivity {

	private MapManagerFragment managerFragment;
	
	/**
	 * Kept from onCreateOptionsMenu; setSelectionMode uses it, and its first call comes from
	 * onCreateOptionsMenu after this is set.
	 */
	private Menu optionsMenu;
	/**
	 * Survives fragment creation and menu rebuilds, so both are restored to the same mode.
	 */
	private boolean selectionMode;
	
	/**
	 * Routes the fragment's mode changes to setSelectionMode so the menu groups follow the
	 * fragment.
	 */
	private MapManagerFragment.SelectionModeListener selectionListener = new MapManagerFragment.SelectionModeListener() {
		@Override
		public void onSelectionModeChanged(boolean selection) {
			setSelectionMode(selection);
		}
	};
	
	/**
	 * Temp files live in a tmp directory on external storage. The same name always gives the same
	 * path, so the code that starts a camera capture or crop and the code that reads the result
	 * refer to the same file.
	 */
	private File getTempFile(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "tmp/");
	    if(!dir.exists())
	        dir.mkdir();

		File f = new File(dir, name);
		try { f.createNewFile(); } catch(IOException ioe) { }
		return f;
	}
	
	/**
	 * A null uri starts nothing. Otherwise the crop output goes to crop.png at 1024 by 1024, and
	 * the result comes back with request code 259.
	 */
	private void startCrop(Uri data) {
		if(data != null) {
	        Uri croppedFile = Uri.fromFile(getTempFile("crop.png"));
			CropImageIntentBuilder crop = new CropImageIntentBuilder(1024, 1024, croppedFile);
			crop.setSourceImage(data);
			startActivityForResult(crop.getIntent(this), 259);
		}
	}
	
	/**
	 * Exactly one of the two menu groups is visible for each mode; the fragment is told the new
	 * mode too.
	 */
	private void setSelectionMode(boolean on) {
		selectionMode = on;
		
		if(selectionMode) {
	    	optionsMenu.setGroupVisible(R.id.menugroup_maps_no_selection, false);
	    	optionsMenu.setGroupVisible(R.id.menugroup_maps_selected, true);
		} else {
	    	optionsMenu.setGroupVisible(R.id.menugroup_maps_no_selection, true);
	    	optionsMenu.setGroupVisible(R.id.menugroup_maps_selected, false);
		}
		
		if(managerFragment != null)
			managerFragment.setSelectionMode(on);
	}
	
	/**
	 * Reuses the fragment and reattaches the listener and the current mode each time.
	 */
	protected MapManagerFragment createManagerFragment() {
		if(managerFragment == null)
			managerFragment = new MapManagerFragment();
		
		managerFragment.setSelectionListener(selectionListener);
		managerFragment.setSelectionMode(selectionMode);
		
		return managerFragment;
	}
	
	@Override
	protected Fragment createFragment() {
		return createManagerFragment();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 258:
			super.onActivityResult(requestCode, resultCode, data);
	        if(resultCode == RESULT_OK) {
	        	Uri pickedImage = null;
	        	if(data != null)
	        		pickedImage = data.getData();

    			// A camera capture written to EXTRA_OUTPUT may return no uri in data, so the
    			// capture.png path is used instead.
    			if(pickedImage == null)
    				pickedImage = Uri.fromFile(getTempFile("capture.png"));
	        	startCrop(pickedImage);
	        } 
	        break;
		case 259:
			// The image is read from crop.png, not from data; data only has to be non-null.
			if(resultCode == RESULT_OK && data != null) {
				try {
					Uri croppedFile = Uri.fromFile(getTempFile("crop.png"));
					InputStream in = getContentResolver().openInputStream(croppedFile);
					Bitmap mapImage = BitmapFactory.decodeStream(in);
					try { in.close(); } catch(IOException ioe) { }
					// Any image wider or taller than 1024 is scaled to exactly 1024 by 1024, so
					// 1200x800 becomes 1024x1024.
					if(mapImage.getWidth() > 1024 || mapImage.getHeight() > 1024)
						mapImage = Bitmap.createScaledBitmap(mapImage, 1024, 1024, true);
					// No map is saved when there is no manager instance.
					if(DiveMapManager.getInstance() != null) {
						DiveMap newMap = new DiveMap(mapImage);
						DiveMapManager.getInstance().saveMap(newMap, this);
					}
				} catch(FileNotFoundException fnfe) {
					fnfe.printStackTrace();
				}
			}
			break;
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.menu_map_manager, menu);
    	optionsMenu = menu;
    	// Applies the current mode to the newly inflated menu groups.
    	setSelectionMode(selectionMode);
    	
    	if(DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
    	}
    	
    	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not matched below go to the fragment first, then the extension, and the superclass
		// only if both decline.
		boolean consumed = true;

		int id = item.getItemId();
		if(id == R.id.menuitem_add_map_gallery) {
			Intent intent = new Intent(Intent.ACTION_PICK);
	        intent.setType("image/*");
	        startActivityForResult(intent, 258);
		} else if(id == R.id.menuitem_add_map_camera) {
            // The camera starts only when the helper returns true; otherwise nothing is launched
            // here.
            if(PermissionHelper.requestPermissions(this, R.string.dialog_rationale_disk_access_temp, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile("capture.png")));
                startActivityForResult(intent, 258);
            }
		} else if(id == R.id.menuitem_add_map_cloud) {
			// The cloud list needs a logged-in account provider; otherwise the login screen opens
			// with a toast explaining why.
			if(DiveLogExtensions.accountProvider != null && DiveLogExtensions.accountProvider.isLoggedIn()) {
				Intent intent = new Intent(this, MapWebListActivity.class);
				DiveMapPrefs.copyPrefMetricExtra(intent, this);
				startActivityForResult(intent, 258);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
				Toast.makeText(this, R.string.toast_login_cloud, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.menuitem_mark_maps) {
			setSelectionMode(true);
		} else if(id == R.id.menuitem_done) {
			setSelectionMode(false);
		} else if(!managerFragment.onMenuItemSelected(id) && (DiveLogExtensions.menuExtension == null || !DiveLogExtensions.menuExtension.handleMenuItem(this, item)))
			consumed = super.onOptionsItemSelected(item);
			
		return consumed;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.invalidateMenu(this);
	}
	
}
