/*
 * Checks the manager's idle disconnect timing on Robolectric's main looper. There, idle advances
 * the clock without real waiting.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BlueBuddyCommunicationManagerTest extends ServerTestBase {
	/** A new sensor for each test */
	private static int sensors;
	/**
	 * Runs once per test instance, so the first test gets an address ending in 01, and the tenth
	 * one ending in 0A.
	 */
	private final String address = String.format("00:22:33:44:55:%02X", ++sensors);

	private BlueBuddyCommunicationManager manager;

	@Before
	public void setUp() {
		manager = BlueBuddyCommunicationManager.getInstance();
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void autoDisconnectsWhenIdleButNotWhileUpdating() {
		manager.connect(address);
		idle(170);
		// The request restarts the idle timer. 340 s after connecting the link is still up, and
		// 181 s after the request it is gone, so the timeout lies between 170 and 181 s of
		// idleness.
		manager.requestWaterSample();
		idle(170);
		assertTrue(manager.isConnected());
		idle(11);
		assertFalse(manager.isConnected());

		manager.connect(address);
		// Status updates keep the link up past the idle timeout until they are stopped.
		manager.startStatusUpdates();
		idle(400);
		assertTrue(manager.isConnected());
		manager.stopStatusUpdates();
		idle(181);
		assertFalse(manager.isConnected());
	}
}
