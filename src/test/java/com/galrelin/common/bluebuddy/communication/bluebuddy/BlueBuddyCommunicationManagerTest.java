package com.galrelin.common.bluebuddy.communication.bluebuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrelin.common.bluebuddy.communication.CommunicationEvents.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents.RawDataListener;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.bluebuddy.packets.AbsoluteHeader;
import com.galrelin.common.bluebuddy.packets.LogHeader;
import com.galrelin.common.bluebuddy.packets.parsing.PacketParser;
import com.galrelin.common.util.CalendarDate;
import com.galrelin.stubs.sensor.SensorDevice;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlueBuddyCommunicationManagerTest extends ServerTestBase {
	/** A new sensor for each test */
	private static int sensors;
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
		manager.requestWaterSample();
		idle(170);
		assertTrue(manager.isConnected());
		idle(11);
		assertFalse(manager.isConnected());

		manager.connect(address);
		manager.startStatusUpdates();
		idle(400);
		assertTrue(manager.isConnected());
		manager.stopStatusUpdates();
		idle(181);
		assertFalse(manager.isConnected());
	}

	/** Two auto-logged dives, then the requests the working-set synchronizer makes */
	@Test
	public void logsAreListedDownloadedAndReadFromMemory() {
		final List<int[]> counts = new ArrayList<int[]>();
		final List<LogHeader> headers = new ArrayList<LogHeader>();
		final List<DiveSample> samples = new ArrayList<DiveSample>();
		final List<byte[]> raw = new ArrayList<byte[]>();
		final int[] progress = {0};
		manager.addLogListener(new BlueBuddyCommunicationManager.LogListener() {
			@Override
			public void onLogCount(int last, int newest, int oldest) {
				counts.add(new int[] { last, newest, oldest });
			}

			@Override
			public void onLogHeader(LogHeader header) {
				headers.add(header);
			}

			@Override
			public void onLogSample(DiveSample sample) {
				samples.add(sample);
			}
		});
		manager.addRawDataListener(new RawDataListener() {
			@Override
			public void onRawData(byte requestCode, byte[] data) {
				raw.add(data);
			}
		});
		manager.addConnectionListener(new ConnectionListener() {
			@Override
			public void onProgress(int percentComplete) {
				progress[0] = percentComplete;
			}
		});
		// auto-disconnect off, as the sensor settings turn it off
		manager.setAutoDisconnect(false, 180);
		SensorDevice sensor = SensorDevice.at(address);
		manager.connect(address);
		long t0 = 1500000000000L;
		manager.setDeviceTime(new CalendarDate(t0));
		for (int dive = 1; dive <= 2; dive++) {
			manager.startAutoLog();
			sensor.setWater(1000 + 1000 * dive, 15);
			idle(30 * dive);
			sensor.setWater(1000, 20);
			idle(3600);
		}

		manager.requestLogsSince(new CalendarDate(t0 + 1800 * 1000));
		manager.requestAllLogsList();
		manager.requestLogHeader(2);
		manager.startLogDownload(2);
		manager.requestAbsoluteHeader(1);
		idle(0);
		assertArrayEquals(new int[] { 2, 2, 2 }, counts.get(0));
		assertArrayEquals(new int[] { 2, 2, 1 }, counts.get(1));
		LogHeader header = headers.get(0);
		assertEquals(6, header.sampleCount);
		assertEquals(60, header.duration);
		assertTrue(header.date.getMillis() > t0 + 3600 * 1000);
		assertEquals(6, samples.size());
		assertEquals(3000, samples.get(5).pressure);
		assertEquals(50, samples.get(5).time);
		assertEquals(100, progress[0]);

		AbsoluteHeader location = PacketParser.parseAbsoluteHeader(raw.get(0));
		assertEquals(0x2000 + 3 * 8, location.startAddress);
		manager.requestAbsoluteSamples((int) location.startAddress, 5);
		idle(0);
		SampleEntry[] entries = PacketParser.parseAbsoluteSamples(raw.get(1));
		assertEquals(2, entries[0].logNumber);
		assertEquals(3000, entries[0].pressure);
		// Past the last sample the memory is erased.
		assertEquals(0xFFFF, entries[1].logNumber);
	}
}
