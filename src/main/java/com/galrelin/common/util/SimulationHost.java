/*
 * Holds the flag in memory only: it is false until SimulationManager.init sets it, and it is not
 * saved.
 */
package com.galrelin.common.util;

import android.app.Application;

/**
 * Application base that tells whether the dive computer runs on simulated sensor data.
 */
public class SimulationHost extends Application {
	private boolean simulationMode;

	public boolean isSimulationMode() {
		return simulationMode;
	}

	public void setSimulationMode(boolean simulationMode) {
		this.simulationMode = simulationMode;
	}
}
