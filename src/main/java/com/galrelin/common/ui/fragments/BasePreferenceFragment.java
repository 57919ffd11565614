/*
 * Gives settings screens two hooks, a one-time setup and a refresh, which the fragment lifecycle
 * calls in that order.
 */
package com.galrelin.common.ui.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

/**
 * A settings screen whose subclass loads its preferences in onCreate. setupPreferences runs once
 * they are loaded, updatePreferences each time the screen comes back to the front.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

	protected abstract void setupPreferences(PreferenceScreen preferenceScreen);

	protected abstract void updatePreferences(PreferenceScreen preferenceScreen);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the subclass's onCreate, so the preference screen is already loaded.
		setupPreferences(getPreferenceScreen());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Also runs on the first resume, right after setupPreferences, as well as on every later
		// return to the front.
		updatePreferences(getPreferenceScreen());
	}
}
