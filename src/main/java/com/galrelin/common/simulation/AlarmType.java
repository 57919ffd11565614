/*
 * Lists the alarms a sample can raise, in one enum with the query values isAlarmActive takes.
 */
package com.galrelin.common.simulation;

/**
 * None, Any and Deco are queries for DiveSample.isAlarmActive; the others are the alarms.
 */
public enum AlarmType {
	None,
	Any,
	Deco,
	FastAscent,
	CNSLimit,
	DecoViolation,
	DecoHold,
	DecoEntry,
	PPO2Violation,
	LowOxygenTime,
	LowNoDecoTime,
	LowAirTime,
	ExceededMaxDepth,
	ExceededElapsedDiveTime
}
