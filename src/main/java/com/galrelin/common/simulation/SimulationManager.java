/*
 * Sets the application's simulation flag from the dive computer preferences at start. It sets it
 * again after every change to the default shared preferences, whatever key changed.
 */
package com.galrelin.common.simulation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.util.SimulationHost;

/**
 * Keeps the application's simulation mode in step with the dive computer's simulation setting.
 */
public class SimulationManager {
	// Held here: the preferences keep their listeners only weakly
	private static SharedPreferences.OnSharedPreferenceChangeListener listener;

	public static void init(final Context context) {
		// The context must be the SimulationHost application itself, since any other context
		// throws ClassCastException here.
		final SimulationHost host = (SimulationHost) context;
		host.setSimulationMode(DiveComputerPrefs.isBluebuddySim(context));

		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				host.setSimulationMode(DiveComputerPrefs.isBluebuddySim(context));
			}
		};
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(listener);
	}
}
