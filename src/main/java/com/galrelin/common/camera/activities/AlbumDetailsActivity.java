/*
 * Shows one album image or video as either a preview pane or a details pane, with action bar items
 * to toggle panes, delete the item or share it. onResume loads the item from the intent extras set
 * by AlbumActivity and re-applies the remembered pane. onCreateOptionsMenu fills the share submenu
 * from ShareIntentFactory targets for that item, and onOptionsItemSelected toggles panes or asks
 * before deleting. currentTab and the two fragment fields are state shared between showFragment
 * and the menu handlers.
 */
package com.galrelin.common.camera.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.galrelin.common.camera.R;
import com.galrelin.common.camera.sharing.ShareIntentFactory;
import com.galrelin.common.camera.viewer.ImageDetailsFragment;
import com.galrelin.common.camera.viewer.ImageFragment;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.MediaItem;
import com.galrelin.common.util.MediaManager;

import java.util.List;

public class AlbumDetailsActivity extends AppCompatActivity {
	
	/**
	 * This is null when the intent carried neither extra, and both the delete and share code check
	 * for that.
	 */
	private MediaItem mediaItem;
	
	// keep track of which pane is active
	private int currentTab;
	/**
	 * Both fragments are built once in onCreate and swapped in and out of the content area, so
	 * toggling reuses them instead of recreating them.
	 */
	private Fragment imageFragment;
	private Fragment detailsFragment;
	
	/* Deletes the image when accepted in confirmation dialog.
	 */
	private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// delete image
			if (mediaItem != null) {
				// This only runs from the dialog's yes button, because the no button has a null
				// listener and just closes the dialog.
				MediaManager.deleteMedia(mediaItem, AlbumDetailsActivity.this);
			}
			
			// exit from activity
			finish();
		}
	};
	
	/* Switch to the details pane with specifications about the image or the actual image preview,
	*  depending on which one is requested. Those will be either: 0 - preview or 1 - details.
	*/
	private void showFragment(int index) {
		// The chosen fragment replaces whatever occupies android.R.id.content, so only one pane is
		// attached at a time.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		// switch to selected fragment
		switch (index) {
		case 0:
			ft.replace(android.R.id.content, imageFragment);
			break;
		case 1:
			ft.replace(android.R.id.content, detailsFragment);
			break;
		}

		// keep track of currently active fragment
		ft.commit();
		// The index is recorded so that onResume restores the same pane and the details toggle
		// knows which way to switch.
		currentTab = index;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create fragments
		imageFragment = new ImageFragment();
		detailsFragment = new ImageDetailsFragment();
		
		// start to display photo by default
		currentTab = 0;
		
		// enable home up
		ActivityHelper.enableHomeUp(this);
	}

	/* Creates the menu (inflates the menu xml resource into the view) at action bar that gives the 
	*  functionalities when using it, such as delete or share.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album_image, menu);
		
		// list sharing options
		MenuItem sharingMenuItem = menu.findItem(R.id.menuitem_share);
		SubMenu sharingMenu = sharingMenuItem.getSubMenu();
		
		// Without a loaded item no targets are queried, and the share submenu stays exactly as
		// inflated from the resource.
		if (mediaItem != null) {
			final List<ResolveInfo> sharingTargets = ShareIntentFactory.queryShareTargets(
					this, mediaItem.type);
			final PackageManager pm = getPackageManager();
			// Popular targets take orders 0, 1, 2 in the order they are found, while all others
			// share order 99, so the popular ones sort first. For example, two matches and three
			// others get orders 0, 1, 99, 99, 99.
			int popularIndex = 0;
			int otherIndex = 99;
			for (ResolveInfo target : sharingTargets) {
				int index;
	        	int groupId;
	        	
	        	// flash most popular applications
	        	if (target.activityInfo.name.toLowerCase().contains("facebook")
						|| target.activityInfo.name.toLowerCase().contains("email")
						|| target.activityInfo.name.toLowerCase().contains("gmail")
						|| target.activityInfo.name.toLowerCase().contains("twitter")) {
	        		index = popularIndex++;
	        		groupId = 0;
	        	} else {
	        		// append less popular applications after the popular ones
	        		index = otherIndex;
	        		groupId = 1;
	        	}
	            // Menu.NONE gives the item no id of its own, so its clicks are handled only by the
	            // listener attached below, never in onOptionsItemSelected.
	            final MenuItem menuItem = sharingMenu.add(groupId, 
	            		Menu.NONE, index, target.loadLabel(pm).toString());
	            menuItem.setIcon(target.loadIcon(pm));
	            
	            // set sharing callback
	            final Intent intent = ShareIntentFactory.createShareIntent(this, target, mediaItem);
	            if (menuItem != null) {
	                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	                    @Override
	                    public boolean onMenuItemClick(MenuItem item) {
	                    	startActivity(intent);
	                        return true;
	                    }
	                });
	            }
			}
			
			// disable menu if empty
			if (sharingMenu.size() == 0) {
				menu.removeItem(R.id.menuitem_share);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* The action bar functionalities are implemented here.
	*  A check is done and if details menu item was selected, either we switch to  
	*  the image details pane, or back to the image preview mode, depending on which one is currently 
	*  active. If it was the delete menu item selected instead, a confirmation dialog opens up, and 
	*  the deletion is confirmed.
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuitem_details) {
			// toggle fragment
			if (currentTab == 0) {
				showFragment(1);
			} else {
				showFragment(0);
			}
		} else if (id == R.id.menuitem_delete) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.dialog_confirm_delete_title);
			adb.setMessage(R.string.dialog_confirm_delete_image);
			adb.setIcon(android.R.drawable.ic_menu_delete);
			// The positive button deletes the item and finishes the screen, while the negative
			// button's null listener only dismisses the dialog.
			adb.setPositiveButton(android.R.string.yes, deleteListener);
			adb.setNegativeButton(android.R.string.no, null);
			adb.show();
		}
		// Both handled items still fall through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// display initial view
		showFragment(currentTab);
		
		// query details for selected image (type 0) or video (type 1)
		if (getIntent().hasExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID")) {
			// The item is looked up afresh on every resume. A missing id reads as -1, and the type
			// argument 0 or 1 matches the key that AlbumActivity used. When both keys are present,
			// the image key wins.
			mediaItem = MediaManager.findMediaById(this, 
					getIntent().getIntExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID", -1), 
					0);
		}
		else if (getIntent().hasExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID")) {
			mediaItem = MediaManager.findMediaById(this, 
					getIntent().getIntExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID", -1), 
					1);
		}
		else {
			mediaItem = null;
		}
	}

}
