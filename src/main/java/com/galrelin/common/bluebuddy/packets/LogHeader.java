/*
 * A plain record. DiveDownloadActivity uses sampleCount to tell when a log's samples are complete
 * and date to skip logs it already has.
 */
package com.galrelin.common.bluebuddy.packets;

import com.galrelin.common.util.CalendarDate;

/**
 * A stored log as the device lists it: number, start date, duration (s) and number of samples.
 */
public class LogHeader {
	public int logNumber;
	public CalendarDate date;
	public int duration;
	public int sampleCount;
}
