/*
 * A plain mutable record with public int fields, filled in by PacketParser.parseAbsoluteSamples.
 */
package com.galrelin.common.bluebuddy.data;

/**
 * One sample read from the device's memory: the log it belongs to, seconds since the log's start,
 * pressure (mbar) and temperature (°C).
 */
public class SampleEntry {
	public int logNumber;
	public int time;
	public int pressure;
	public int temperature;
}
