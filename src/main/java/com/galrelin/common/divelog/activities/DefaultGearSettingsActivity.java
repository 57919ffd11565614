/*
 * Shows a list of gear sets as a preference screen and swaps in a defaults editor when a
 * preference asks for the "DefaultGearSettingsFragment" fragment. onPostCreate puts the list into
 * the content area only on a fresh start. onPreferenceStartFragment builds the editor, gives it a
 * gear set index taken from the preference key, and pushes it on the back stack so Back brings the
 * list back. Any other fragment request goes to the parent class.
 */
package com.galrelin.common.divelog.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.galrelin.common.divelog.fragments.GearDefaultsFragment;
import com.galrelin.common.divelog.fragments.GearSetListFragment;
import com.galrelin.common.ui.activities.DelegatingPreferenceActivity;
import com.galrelin.common.util.ActivityHelper;

public class DefaultGearSettingsActivity extends DelegatingPreferenceActivity {
	
	private GearDefaultsFragment gearSetFragment;
	private GearSetListFragment gearListFragment;
         
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.enableHomeUp(this);
	}
    
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A recreated activity gets the list, and the defaults editor over it, back from the
		// fragment manager.
		if (savedInstanceState != null) return;
		
		gearListFragment = new GearSetListFragment();
		
		FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, gearListFragment); 
        transaction.commit();

	}
    
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref)
    {
    	boolean retval = true;
    	String key = pref.getKey();
    	
    	if (pref.getFragment().equals("DefaultGearSettingsFragment")) {
    			
    			gearSetFragment = new GearDefaultsFragment();
    			// Only these three keys set an index, so a preference with any other key opens an
    			// editor whose index was never set.
    			if (key.equals("user_gear_set_one"))
    				gearSetFragment.setGearSetIndex(1);
    			else if (key.equals("user_gear_set_two"))
    				gearSetFragment.setGearSetIndex(2);
    			else if (key.equals("user_gear_set_three"))
    				gearSetFragment.setGearSetIndex(3);
    			
    			FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Replace takes the list out of the container while the editor is shown, and the
                // back stack entry puts it back.
                transaction.replace(android.R.id.content, gearSetFragment);
                transaction.addToBackStack(null); // so fragment manager remembers & restores instance state
                transaction.commit();
    	}
    	else
    		retval = super.onPreferenceStartFragment(caller, pref);

		// True tells the framework the request was handled here, so it starts no fragment of its
		// own.
		return retval;
    }
 	
}
