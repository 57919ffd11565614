/*
 * Hosts the dive list fragment inside a navigation drawer, along with a header switch that chooses
 * local or all logs. Drawer items, menu items and account state go through the optional hooks in
 * DiveLogExtensions, and each hook is skipped when it is null. The switch writes the source
 * preference and refreshes the list. Activity metadata can pin the source and hide the switch. The
 * login state stored in onResume is compared again whenever the menu is rebuilt, so the list
 * refreshes after a login or logout.
 */
package com.galrelin.common.divelog.activities;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.fragments.DiveListFragment;
import com.galrelin.common.ui.activities.NavigationDrawerActivity;
import com.galrelin.common.ui.firstrun.FirstRunHelper;
import com.galrelin.common.util.ActivityHelper;

public class DiveListActivity extends NavigationDrawerActivity {
	
	private RadioButton localRadio;
	private RadioButton remoteRadio;
	private boolean loggedIn;
	private DiveListFragment listFragment;
	private MenuItem loginMenuItem;
	private View sourceSwitchView;
	
	/**
	 * Acts as if the "Log In" menu item were chosen. It does nothing until onCreateOptionsMenu has
	 * found that item.
	 */
	protected View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (loginMenuItem != null) 
				onOptionsItemSelected(loginMenuItem);
		}
	};
	
	private CompoundButton.OnCheckedChangeListener sourceCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DiveListActivity.this);
			// Only the button that became checked writes the preference, so a switch writes once
			// and not again when the other button unchecks.
			if (isChecked) {
				Editor editor = sharedPref.edit();
				if (buttonView == localRadio) {
					editor.putString("pref_divelog_filter_source", "local");
				}
				else {
					editor.putString("pref_divelog_filter_source", "all");
				}
				// Commit writes before returning, so the refresh below reads the new source.
				editor.commit();
				listFragment.refresh();
			}
		};
	};
	
	@Override
	protected void selectItem(int position, FragmentTransaction ft) {
		// Drawer selections go to the extension handler, and those it leaves to the menu extension.
		// Nothing happens when none is installed.
		if (DiveLogExtensions.activityHandler != null && DiveLogExtensions.activityHandler.handleItem(this, position, ft)) {
			return;
		}
		if (DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.handleItem(this, position, ft);
		}
	}
	
	protected DiveListFragment createListFragment() {
		return new DiveListFragment();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The launcher starts the logbook without units; it and the screens it opens follow the user's units.
		AppPreferences.markUserUnits(getIntent());
		super.onCreate(savedInstanceState);
		
		listFragment = createListFragment();
		listFragment.setLoginClickListener(loginClickListener);
		
		getFragmentManager().beginTransaction().replace(R.id.content, listFragment).commit();
		
		if (DiveLogExtensions.activityHandler != null) {
			DiveLogExtensions.activityHandler.attachDrawer(this);
		}
		if (DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.attachDrawer(this);
		}
		
		// Without a source_mode entry, the user chooses the source, starting from the stored
		// filter.
		String source = "all";
		try {
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			Bundle bundle = info.metaData;

			if (bundle != null && bundle.containsKey("source_mode")) {
				source = bundle.getString("source_mode");
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		sourceSwitchView = inflateHeader(R.layout.view_log_source_switch);
		localRadio = (RadioButton) sourceSwitchView.findViewById(R.id.rdo_source_local);
		remoteRadio = (RadioButton) sourceSwitchView.findViewById(R.id.rdo_source_remote);
		
		// "all" only shows the saved choice. "cloud" and "local" force one source, save it and
		// hide the switch. Any other value leaves both buttons unchecked.
		if (source.equals("all")) {
			 if (DiveLogManager.getFilter(this).source == DiveLogFilter.Source.Local) {
				 localRadio.setChecked(true);
			 }
			 else {
				 remoteRadio.setChecked(true);
			 }
		}
		else if (source.equals("cloud")) {
			remoteRadio.setChecked(true);
			// Called directly because the listeners are attached only below, so setChecked above
			// triggered nothing. This saves the forced source and refreshes the list.
			sourceCheckedListener.onCheckedChanged(remoteRadio, true);
			sourceSwitchView.setVisibility(View.GONE);
		}
		else if (source.equals("local")) {
			localRadio.setChecked(true);
			sourceCheckedListener.onCheckedChanged(localRadio, true);
			sourceSwitchView.setVisibility(View.GONE);
		}

		localRadio.setOnCheckedChangeListener(sourceCheckedListener);
		remoteRadio.setOnCheckedChangeListener(sourceCheckedListener);
		
		ActivityHelper.enableHomeUp(this);
		
		// The first-run screen appears only when this activity starts the task and has not shown
		// it before.
		if (isTaskRoot() && !FirstRunHelper.wasShown(this)) {
			FirstRunHelper.show(this);
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (DiveLogExtensions.activityHandler != null) {
    		DiveLogExtensions.activityHandler.createMenu(this, menu);
    	}
		
		// Searches from the last item back, by the literal title, so the last item titled "Log In"
		// wins.
		for (int i=menu.size() - 1; i >= 0; i--) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals("Log In")) {
				loginMenuItem = item;
				break;
			} 
		}
		
		boolean newLoggedIn = DiveLogExtensions.accountProvider != null && DiveLogExtensions.accountProvider.isLoggedIn();
		// Refreshes only when the login state differs from the stored value. For example, stored
		// false and now logged in gives true, so it stores true and refreshes once.
		if (loggedIn ^ newLoggedIn) {
			loggedIn = newLoggedIn;
			listFragment.refresh();
		}
		
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item){
		if (DiveLogExtensions.activityHandler != null && DiveLogExtensions.activityHandler.handleMenuItem(this, item))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stores the current state before rebuilding the menu, so a change in the rebuild below is
		// seen only if it happens after this point.
		loggedIn = DiveLogExtensions.accountProvider != null && DiveLogExtensions.accountProvider.isLoggedIn();
		invalidateOptionsMenu();
	}
	
}
