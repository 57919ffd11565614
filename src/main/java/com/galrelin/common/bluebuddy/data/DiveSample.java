/*
 * Adds nothing to SensorSample: the constructor passes pressure, temperature and time straight
 * through in the same units.
 */
package com.galrelin.common.bluebuddy.data;

/**
 * A sensor reading as the device reports it: live, in a downloaded log or as a water sample.
 */
public class DiveSample extends SensorSample {

	public DiveSample(int pressure, int temperature, int time) {
		super(pressure, temperature, time);
	}
}
