/*
 * Base activity with a toolbar and a TabLayout whose tabs subclasses add by text resource.
 * Selecting or reselecting a tab records its position and lets showTab fill a FragmentTransaction,
 * which is then committed.
 */
package com.galrelin.common.ui.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.galrelin.common.ui.R;

public abstract class TabbedActivity extends AppCompatActivity {
	private TabLayout tabLayout;
	private int selectedTab;

	/**
	 * Works only after onCreate. TabLayout selects the first tab added, so that first call already
	 * triggers showTab(0).
	 */
	public void addTab(int textId) {
		TabLayout.Tab tab = tabLayout.newTab(); 
		tab.setText(textId);
		tabLayout.addTab(tab);
	}
	
	protected abstract void showTab (int position, FragmentTransaction ft);
	
	public void selectTab(int position) {
		// position must be an existing tab index, since getTabAt returns null otherwise.
		tabLayout.getTabAt(position).select();
	}
	
	public int getSelectedTab() {
		return selectedTab;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_tabs);
		
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar); 
		setSupportActionBar(tb);
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setOnTabSelectedListener(tabListener );

		selectedTab = 0;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}
	

	private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			int position = tab.getPosition();
			selectedTab = position;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			showTab(position, ft);
			ft.commit();
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			// Reselecting runs showTab again for the same position.
			onTabSelected(tab);
		}
	};

}
