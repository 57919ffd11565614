/*
 * Only a holder for the nested enum; it has no members of its own.
 */
package com.galrelin.common.bluebuddyapp.device.list;

/**
 * The kinds of sensor the app works with.
 */
public class DeviceList {

	/** Kept in the preferences by name, so no name holds a ";" */
	public enum DeviceModel {
		BlueBuddy,
		DCBuddy
	}
}
