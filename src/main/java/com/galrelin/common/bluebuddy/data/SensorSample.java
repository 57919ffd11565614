/*
 * A plain mutable record whose constructor copies its three arguments unchanged. Example: 2500
 * mbar means 15 metres of water, since (2500 - 1000) / 100 = 15.
 */
package com.galrelin.common.bluebuddy.data;

/**
 * One reading of the depth sensor: absolute pressure in mbar (1000 at the surface, 100 more for
 * each metre of water), temperature in °C and time in seconds.
 */
public class SensorSample {
	public int pressure;
	public int temperature;
	public int time;

	public SensorSample(int pressure, int temperature, int time) {
		this.pressure = pressure;
		this.temperature = temperature;
		this.time = time;
	}
}
