/*
 * Base activity that fills the content area with one fragment supplied by createFragment and turns
 * on home-up through ActivityHelper.
 */
package com.galrelin.common.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrelin.common.util.ActivityHelper;

public abstract class SingleFragmentActivity<T extends Fragment> extends AppCompatActivity {

	protected abstract T createFragment();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// A fragment restored after recreation is removed, so each onCreate shows a new fragment
		// and any restored fragment state is dropped.
		if (fm.findFragmentById(android.R.id.content) != null)
			ft.remove(fm.findFragmentById(android.R.id.content));
		ft.replace(android.R.id.content, createFragment());
		ft.commit();

	    ActivityHelper.enableHomeUp(this);

	}

}
