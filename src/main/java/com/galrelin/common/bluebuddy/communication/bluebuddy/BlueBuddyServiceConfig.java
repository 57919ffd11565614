/*
 * A single static field shared across the process; it stays null until the app assigns it.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

/**
 * Set by the app: the activity that the service's notification opens.
 */
public class BlueBuddyServiceConfig {
	public static Class<?> activityClass;
}
