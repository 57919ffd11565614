/*
 * One static slot, shared process-wide, that holds a class object and not an instance; it is null
 * until assigned.
 */
package com.galrelin.common.bluebuddy.communication.dcbuddy;

/**
 * Set by the app: the activity that the service's notification opens.
 */
public class DCBuddyServiceConfig {
	public static Class<?> activityClass;
}
