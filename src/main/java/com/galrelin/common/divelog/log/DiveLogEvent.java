package com.galrelin.common.divelog.log;

/**
 * An event recorded during a dive: its time in seconds, the event code and where it happened.
 */
public interface DiveLogEvent {
	float getTime();

	int getEvent();

	double getLatitude();

	double getLongitude();
}
