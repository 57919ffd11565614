/*
 * Base activity with a left-edge navigation drawer whose items subclasses add at runtime. onCreate
 * must run first: it sets the layout, finds the NavigationView and DrawerLayout and wires an
 * ActionBarDrawerToggle to the home button. Each added item's index in drawerItems is its
 * position. Tapping an item looks up that index, opens a FragmentTransaction, lets selectItem fill
 * it and commits it.
 */
package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.galrelin.common.ui.R;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationDrawerActivity extends AppCompatActivity {
	private DrawerLayout drawer;
	private ActionBarDrawerToggle drawerToggle;
	private int selectedPosition;
	private int itemGroup;

	private NavigationView navigationView;
	
	private List<MenuItem> drawerItems;

	/**
	 * Adds the item to the current group with id and order 0 and returns its position, which is
	 * the value selectItem later receives. It works only after onCreate has created the list and
	 * found the view.
	 */
	public int addDrawerItem(int textId, int iconId) {
		MenuItem mi = navigationView.getMenu().add(itemGroup, 0, 0, textId); 
		mi.setIcon(iconId);
		drawerItems.add(mi);
		return drawerItems.size()-1;
	}
	
	public View inflateHeader(int layoutId) {
		View view = getLayoutInflater().inflate(layoutId, null);
		navigationView.addHeaderView(view);
		return view;
	}
	
	protected abstract void selectItem (int position, FragmentTransaction ft);
	
	/**
	 * Items added after this call go into a new menu group; group ids start again at 0 in each
	 * onCreate.
	 */
	public void nextItemGroup() {
		itemGroup++;
	}

	public void closeDrawer() {
		drawer.closeDrawer(Gravity.LEFT);
	}
	public boolean isDrawerOpen() {
		return drawer.isDrawerOpen(Gravity.LEFT);
	}
	
	
	@Override
	public void onBackPressed() {
		if (isDrawerOpen())
			closeDrawer();
		else
			super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_drawer);
		
		drawerItems = new ArrayList<MenuItem>();
		navigationView = (NavigationView) findViewById(R.id.drawer);
		navigationView.setNavigationItemSelectedListener(itemSelectedListener );

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawer, R.string.button_open_drawer, R.string.button_close_drawer);
		drawer.setDrawerListener(drawerToggle);
		
		selectedPosition = 0;
		itemGroup = 0;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle take home button taps so they open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;
		else
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the toggle icon to the drawer state once any restored state has been applied.
		drawerToggle.syncState();
	}
	

	private NavigationView.OnNavigationItemSelectedListener itemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
		@Override
		public boolean onNavigationItemSelected(MenuItem mi) {
			// indexOf gives -1 for an item not added through addDrawerItem.
			int position = drawerItems.indexOf(mi);
			selectedPosition = position;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			selectItem(position, ft);
			ft.commit();
			// Returning false keeps NavigationView from showing the item as selected.
			return false;
		}
	};
	
}
