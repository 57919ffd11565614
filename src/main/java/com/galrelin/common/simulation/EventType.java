/*
 * The event kinds a sample can carry, with Nothing for no event.
 */
package com.galrelin.common.simulation;

/**
 * Event marked on a sample. The ordinal is written into dive logs, so the order stays.
 */
public enum EventType {
	Nothing,
	DropPoint,
	AscentPoint,
	PointOfInterest
}
