/*
 * Abstract set of hooks an activity can hand its menu creation, menu clicks and navigation drawer
 * item handling to, plus a helper that inflates a menu resource.
 */
package com.galrelin.common.ui.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public abstract class MenuCallback {

	/**
	 * creates the menu
	 */
	public abstract void createMenu(Activity activity, Menu menu);

	/**
	 * handles menu clicks (items)
	 */
	public abstract boolean handleMenuItem(Activity activity, MenuItem item);
	
	/**
	 * handles navigation drawer items
	 */
	public abstract boolean handleItem(NavigationDrawerActivity activity, int position, FragmentTransaction ft);
	
	public abstract void attachDrawer(NavigationDrawerActivity activity);
	
	/**
	 * Returns false when the activity has no MenuInflater or the resource throws InflateException;
	 * otherwise returns true.
	 */
	protected boolean inflateMenu(Activity activity, int resId, Menu menu) {
		boolean result = false;
		
		MenuInflater mi = activity.getMenuInflater();
		if (mi != null) {
			try {
				mi.inflate(resId, menu);
				result = true;
			} catch (InflateException e) {
			}
		}
		return result;
	}
}
