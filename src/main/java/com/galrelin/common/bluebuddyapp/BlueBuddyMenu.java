package com.galrelin.common.bluebuddyapp;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.galrelin.common.bluebuddyapp.activities.SettingsActivity;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.ui.activities.MenuCallback;
import com.galrelin.common.ui.activities.NavigationDrawerActivity;
import com.galrelin.common.util.ActivityHelper;

/**
 * 
 * BlueBuddy App Main Menu
 * 
 */

public class BlueBuddyMenu extends MenuCallback {
	
	/** The activity class */
	public static Class<? extends SettingsActivity> activityClass = SettingsActivity.class;
	
	/** The singleton instance */
	private static BlueBuddyMenu instance;
	
	/** The settings menu item id */
	private int settingsMenuId = -1;
	
	/** The sites menu item id */
	private int searchMenuId = -1;
	
	/** Constructor */
	private BlueBuddyMenu() { }

	/** 
	 * Returns the instance
	 * 
	 * @return the instance
	 */
	public static BlueBuddyMenu getInstance() {
		// Created lazily on first call; later calls return the same instance.
		if (instance == null) {
			instance = new BlueBuddyMenu();
		}
		return instance;
	}

	@Override
	public void createMenu(Activity activity, Menu menu) {
		// The settings item comes from the inflated menu and is removed when it should not appear.
		activity.getMenuInflater().inflate(R.menu.activity_main, menu);
		
		// Disable settings, if there is no specified activity to handle it
		if (!ActivityHelper.canHandleIntent(activity, new Intent(activity, activityClass))) {
			// Settings are dropped when no activity resolves activityClass. In a drawer activity
			// they are dropped too, since attachDrawer adds them to the drawer instead.
			menu.removeItem(R.id.item_settings);
		} else if (activity instanceof NavigationDrawerActivity) {
			// Remove if we have a drawer
			menu.removeItem(R.id.item_settings);
		}
	}

	@Override
	public void attachDrawer(NavigationDrawerActivity activity) {
		// Menu to search for sites
		searchMenuId = activity.addDrawerItem(R.string.title_sites, android.R.drawable.ic_menu_myplaces);
		
		// Add settings
		if (ActivityHelper.canHandleIntent(activity, new Intent(activity, activityClass))) {
			// Settings go in their own group after the sites item.
			activity.nextItemGroup();
			settingsMenuId = activity.addDrawerItem(R.string.title_settings, android.R.drawable.ic_menu_preferences);
		}
	}
	
	@Override
	public boolean handleMenuItem(Activity activity, MenuItem item) {		
		// Handle settings
		if (item.getItemId() == R.id.item_settings) {
			// Launch the settings activity
			activity.startActivity(new Intent(activity, activityClass));
			// Returning true marks the item as consumed; other items fall through as false.
			return true;
		}

		return false;
	}

	@Override
	public boolean handleItem(NavigationDrawerActivity activity, int itemId,
			FragmentTransaction transaction) {
		// Handle settings
		if (itemId == settingsMenuId) {
			// settingsMenuId stays -1 unless attachDrawer added the settings item.
			activity.startActivity(new Intent(activity, activityClass));
		} else if (itemId == searchMenuId) {
			Intent searchIntent = new Intent(activity, DiveSiteSearchActivity.class);
			AppPreferences.markUserUnits(searchIntent);
			// Opened for browsing, not to return a picked site.
			searchIntent.putExtra("com.galrelin.common.divelog.activities.DiveSiteSearchActivity.for_result", false);
			activity.startActivity(searchIntent);
		} else {
			// Unknown ids are left to the caller.
			return false;
		}
		return true;
	}

}
