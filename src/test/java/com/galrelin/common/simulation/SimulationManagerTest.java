package com.galrelin.common.simulation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galrelin.common.util.SimulationHost;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimulationManagerTest extends ServerTestBase {

	@Test
	public void simulationModeFollowsTheSetting() {
		SimulationHost host = (SimulationHost) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
		prefs.edit().putBoolean("pref_bluebuddy_sim", true).commit();
		assertTrue(host.isSimulationMode());
		prefs.edit().putBoolean("pref_bluebuddy_sim", false).commit();
		assertFalse(host.isSimulationMode());
	}
}
