/*
 * Runs the dive download activity against a SensorDevice. The test first records two dives on the
 * sensor through the manager, then opens the download twice. It checks the logbook, the stored
 * device id and profile, and the working set. The second download shows that logs already stored
 * are skipped.
 */
package com.galrelin.common.bluebuddyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.sdc.archive.WorkingSetManager;
import com.galrelin.stubs.sensor.SensorDevice;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiveDownloadActivityTest extends ServerTestBase {

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Opens the download as the logbook's Add menu does and waits for the working set update */
	private static String download(Application app) throws InterruptedException {
		Intent intent = new Intent(app, DiveDownloadActivity.class)
				.putExtra("com.galrelin.common.bluebuddy.activities.SUPPRESS_OPTIONS", true);
		// setup takes the activity through create, start and resume.
		TextView status = (TextView) Robolectric.buildActivity(DiveDownloadActivity.class, intent).setup().get()
				.findViewById(R.id.lbl_download_status);
		// Runs main-thread tasks and sleeps 5 ms for up to 1000 rounds, about five seconds, so
		// background work can post its results. The text is returned even if it never ends with
		// "logbook.", so a timeout shows up as a failed assertEquals.
		for (int i = 0; i < 1000 && !status.getText().toString().endsWith("logbook."); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return status.getText().toString();
	}

	@Test
	public void downloadsNewLogsIntoTheLogbookAndWorkingSet() throws InterruptedException {
		BlueBuddyCommunicationManager manager = BlueBuddyCommunicationManager.getInstance();
		// auto-disconnect off, as the sensor settings turn it off
		manager.setAutoDisconnect(false, 180);

		// Two dives logged by the paired sensor, which is no longer connected
		String address = "00:33:44:55:66:77";
		SensorDevice sensor = SensorDevice.at(address);
		manager.connect(address);
		// Each dive starts auto-logging and changes the sensor's water reading twice, for 600 s
		// and then 3600 s of looper time. Only the first setWater value differs between the two
		// dives.
		for (int dive = 1; dive <= 2; dive++) {
			manager.startAutoLog();
			sensor.setWater(1000 + 1000 * dive, 15);
			idle(600);
			sensor.setWater(1000, 20);
			idle(3600);
		}
		// Disconnected so the activity has to connect on its own, to the address saved next.
		manager.disconnect();
		// commit writes synchronously, so the activity sees the address when it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_address", address).commit();

		assertEquals("2 new logs in the logbook.", download(app));
		List<DiveLogHeader> logs = DiveLogStore.getInstance().getLogs(app, new DiveLogFilter());
		assertEquals(2, logs.size());
		assertEquals(sensor.serial, logs.get(0).getProperty("bb_device_id"));
		assertEquals(20, logs.get(0).getProfile().getMaxDepth(), 0.01);
		assertEquals(60, logs.get(0).getProfile().getSampleCount());
		// After the two logs the working set's latest device records devLogId 2.
		assertEquals(2, WorkingSetManager.getInstance().findLatestDevice().devLogId);

		// Logs already in the logbook are not downloaded again.
		assertEquals("0 new logs in the logbook.", download(app));
		// The count stays at 2, so nothing was stored twice.
		assertEquals(2, DiveLogStore.getInstance().getLogs(app, new DiveLogFilter()).size());
	}
}
