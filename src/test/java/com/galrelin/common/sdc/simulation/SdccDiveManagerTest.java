/*
 * Tests the dive computer simulation in SdccDiveManager by replaying pressure readings and
 * checking the DiveSample values sent to its listeners. replay feeds a profile through
 * restoreFromSamples and then stopRecording, and copies what the listener collected. Those cases
 * cover depth, no-deco time, deco stops and alarms, nitrox oxygen load, and the saved working set
 * and dive log. Other tests run the live timer, whose samples are polled with nextTicks instead.
 * The manager is a shared instance, so each test adds its listener in setUp and calls onDestroy in
 * tearDown.
 */
package com.galrelin.common.sdc.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.sdc.archive.WorkingSetManager;
import com.galrelin.common.sdc.archive.WorkingSetRecord;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.util.CalendarDate;
import com.galrelin.watershot.ServerTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SdccDiveManagerTest extends ServerTestBase {
	private SdccDiveManager manager;
	/**
	 * Synchronized because, in the timer tests, samples are added on the timer's thread while the
	 * test thread polls and copies the list.
	 */
	private final List<DiveSample> samples = Collections.synchronizedList(new ArrayList<DiveSample>());

	@Override
	protected void setUpDevice() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Gives the emulated device an accelerometer before the tests run.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Before
	public void setUp() {
		manager = SdccDiveManager.getInstance();
		manager.addListener(new SdccDiveManager.StateListener() {
			@Override
			public void onSample(DiveSample sample) {
				samples.add(sample);
			}
		});
	}

	@After
	public void tearDown() {
		manager.onDestroy();
	}

	/** A sensor reading at a depth in metres (1000 mbar at the surface, 100 more each metre) */
	private static SampleEntry at(int seconds, float metres) {
		// Worked example: 20 m gives 1000 + 100 * 20 = 3000 mbar, 36 m gives 4600, and 4.5 m gives
		// 1450. The cast truncates any fraction.
		SampleEntry entry = new SampleEntry();
		entry.time = seconds;
		entry.pressure = (int) (1000 + 100 * metres);
		entry.temperature = 18;
		return entry;
	}

	/** Feeds the readings as a restored dive and returns the samples the listeners got */
	private List<DiveSample> replay(SampleEntry... profile) {
		samples.clear();
		manager.restoreFromSamples(app, Arrays.asList(profile));
		manager.stopRecording();
		// A copy, so later replays or clears don't change the list a test holds.
		return new ArrayList<DiveSample>(samples);
	}

	/**
	 * Returns the first sample whose time is at or after the given second, or the last sample when
	 * none is. For example, 1970 in a dive whose last sample is at 1980 finds that one.
	 */
	private static DiveSample sampleAt(List<DiveSample> dive, float seconds) {
		for (DiveSample s : dive) {
			if (s.getValue(DiveField.CurrentTime) >= seconds) return s;
		}
		return dive.get(dive.size() - 1);
	}

	@Test
	public void sensorPressureGivesItsDepth() {
		// In sea water 1000 mbar reads as the surface and 4600 mbar as 35.7 m
		List<DiveSample> dive = replay(at(0, 0), at(60, 0), at(120, 36), at(180, 36));
		assertEquals(0, sampleAt(dive, 50).getValue(DiveField.CurrentDepth), 0);
		// The expected depth is 35.68 m, not 36, with a tolerance of 0.05 m, while the surface
		// must read exactly 0.
		assertEquals(35.68f, sampleAt(dive, 170).getValue(DiveField.CurrentDepth), 0.05f);
	}

	@Test
	public void noDecoTimeOnAirIsBuhlmanns() {
		// The model takes 3000 mbar as 20 m, where ZH-L16A on air allows 45.5 min: 44.5 are left
		// after the first minute
		List<DiveSample> dive = replay(at(0, 0), at(60, 0), at(61, 20), at(121, 20));
		assertEquals(44.5f, dive.get(dive.size() - 1).getValue(DiveField.NoDecoTime), 0.5f);
	}

	@Test
	public void squareProfileRunsOutOfNoDecoTimeIntoStops() {
		// 30 m for 25 min, up to 4.5 m at 9 m/min, stay, then down again
		List<DiveSample> dive = replay(at(0, 0), at(120, 30), at(1500, 30), at(1670, 4.5f), at(1950, 4.5f),
				at(2120, 30), at(2700, 30));

		// Starting from 299 makes the first minute's check only the upper bound. Each later minute
		// must be no more than the one before, so no-deco time never rises at 30 m.
		float previous = 299;
		for (int t = 300; t <= 1500; t += 60) {
			float noDeco = sampleAt(dive, t).getValue(DiveField.NoDecoTime);
			assertTrue("no-deco time at " + t + " s", noDeco <= previous && noDeco < 299);
			previous = noDeco;
		}
		DiveSample bottom = sampleAt(dive, 1490);
		assertEquals(0, bottom.getValue(DiveField.NoDecoTime), 0);
		assertTrue(bottom.getValue(DiveField.CompartmentLoad) >= 1);
		assertTrue(bottom.hasDecoStops());
		assertTrue(bottom.isAlarmActive(AlarmType.DecoEntry));
		float stop = bottom.getValue(DiveField.DecoCeiling);
		float ceiling = bottom.getValue(DiveField.DecoRealCeiling);
		// Both depths are positive, and the real ceiling is never deeper than the stop shown.
		assertTrue("stop " + stop + " ceiling " + ceiling, stop > 0 && ceiling > 0 && ceiling <= stop);
		assertTrue(bottom.getValue(DiveField.DecoFirstStopTime) > 0);
		assertTrue(bottom.getValue(DiveField.DecoTotalAscentTime) > 30 * 6);

		// The stops are worked off at 4.5 m; deco owed again later shows a stop again
		assertFalse(sampleAt(dive, 1940).hasDecoStops());
		DiveSample again = sampleAt(dive, 2690);
		assertTrue(again.getValue(DiveField.CompartmentLoad) >= 1);
		assertTrue(again.hasDecoStops());
		assertTrue(again.getValue(DiveField.DecoCeiling) > 0);
	}

	@Test
	public void surfacingOverAMissedStopRaisesTheViolation() {
		// 36 m for 28 min, then straight up at 9 m/min past the stop
		DiveSample surface = sampleAt(replay(at(0, 0), at(120, 36), at(1680, 36), at(1920, 0), at(1980, 0)), 1970);
		assertEquals(0, surface.getValue(DiveField.CurrentDepth), 0);
		assertTrue(surface.hasDecoStops());
		assertTrue(surface.isAlarmActive(AlarmType.DecoViolation));
	}

	@Test
	public void fastAscentRaisesItsAlarmUntilAcknowledged() {
		final List<AlarmType> afterAcknowledge = new ArrayList<AlarmType>();
		// A second listener acknowledges the alarm by calling triggerAlarm on the first FastAscent
		// sample. It then records the alarm type shown in every later sample.
		manager.addListener(new SdccDiveManager.StateListener() {
			private boolean acknowledged;

			@Override
			public void onSample(DiveSample sample) {
				if (acknowledged) {
					afterAcknowledge.add(sample.getAlarmType());
				} else if (sample.getAlarmType() == AlarmType.FastAscent) {
					manager.triggerAlarm(AlarmType.FastAscent);
					acknowledged = true;
				}
			}
		});
		// 18 m up to 6 m at 9 m/min raises nothing; from 6 m up at 18 m/min it does
		List<DiveSample> dive = replay(at(0, 0), at(60, 18), at(300, 18), at(380, 6), at(400, 0), at(410, 0));
		assertFalse(sampleAt(dive, 370).isAlarmActive(AlarmType.FastAscent));
		assertEquals(AlarmType.None, sampleAt(dive, 370).getAlarmType());
		DiveSample fast = sampleAt(dive, 395);
		assertTrue(fast.isAlarmActive(AlarmType.FastAscent));
		assertTrue(fast.getValue(DiveField.AscentRate) > 10 / 60f);

		// Acknowledged, the alarm stays active but is no longer the one shown
		assertFalse(afterAcknowledge.isEmpty());
		assertFalse(afterAcknowledge.contains(AlarmType.FastAscent));
	}

	@Test
	public void nitroxRaisesOxygenPressureAndCns() {
		SampleEntry[] profile = { at(0, 0), at(120, 30), at(1200, 30) };
		// The same profile is replayed twice; only the gas preferences change between the runs.
		DiveSample air = sampleAt(replay(profile), 1190);

		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("com.galrelin.sdcc.pref_dcc_mode", 3).putInt("scuba_gas_mix", 36).commit();
		DiveSample nitrox = sampleAt(replay(profile), 1190);

		assertEquals(0.21f, air.getValue(DiveField.AirMixO2), 0.001f);
		assertEquals(0.36f, nitrox.getValue(DiveField.AirMixO2), 0.001f);
		// At 30 m the reading is 4000 mbar, 4 bar. That gives 4 * 0.21 = 0.84 bar of oxygen on air
		// and 4 * 0.36 = 1.44 on the 36 % mix. Only the mix raises the PPO2 alarm.
		assertEquals(0.84f, air.getValue(DiveField.PPO2), 0.01f);
		assertEquals(1.44f, nitrox.getValue(DiveField.PPO2), 0.01f);
		assertFalse(air.isAlarmActive(AlarmType.PPO2Violation));
		assertTrue(nitrox.isAlarmActive(AlarmType.PPO2Violation));
		// More oxygen: more CNS load and OTU, less oxygen time; less nitrogen: more no-deco time
		assertTrue(nitrox.getValue(DiveField.OxygenToxicityLoad) > 2 * air.getValue(DiveField.OxygenToxicityLoad));
		assertTrue(nitrox.getValue(DiveField.OxygenToxicityUnits) > air.getValue(DiveField.OxygenToxicityUnits));
		assertTrue(nitrox.getValue(DiveField.OxygenToxicityTimeRemaining) < air.getValue(DiveField.OxygenToxicityTimeRemaining));
		assertTrue(nitrox.getValue(DiveField.NoDecoTime) > air.getValue(DiveField.NoDecoTime));
	}

	@Test
	public void finishedDiveIsSavedAndResumedByTheNextDive() {
		// The session must run in simulation for its end to be saved as a working set and a dive
		// log.
		assertTrue(manager.enterSimulation());
		// 20 m for 10 min, up, and the 120 s surface wait
		List<DiveSample> first = replay(at(0, 0), at(60, 20), at(660, 20), at(800, 0), at(950, 0));

		WorkingSetRecord saved = WorkingSetManager.getInstance().findLatest();
		DiveSample end = first.get(first.size() - 1);
		assertEquals("null", saved.devSerial);
		// The saved working set holds the tissue state of the last sample, and compartment 4 must
		// have loaded by more than 0.3.
		assertEquals(end.getCompartment(4).tissuePressure, saved.n2Tissues[4], 0.01f);
		assertTrue(saved.n2Tissues[4] > first.get(0).getCompartment(4).tissuePressure + 0.3f);
		assertTrue(saved.cnsValue > 0);

		List<DiveLogHeader> logs = DiveLogStore.getInstance().getLogs(app, new DiveLogFilter());
		assertEquals(1, logs.size());
		assertEquals(1, logs.get(0).getType());
		assertEquals(app.getString(com.galrelin.common.sdc.R.string.log_sim_default_title), logs.get(0).getUserData().getTitle());
		// 3000 mbar is the 20 m step, yet the log's maximum depth is expected near 19.77 m.
		assertEquals(19.77f, logs.get(0).getProfile().getMaxDepth(), 0.3f);

		// Half an hour later the next dive starts from the saved tissues
		saved.time = new CalendarDate(System.currentTimeMillis() - 30 * 60 * 1000);
		WorkingSetManager.getInstance().save(saved);
		DiveSample next = replay(at(0, 0), at(60, 0)).get(0);
		// The next dive's first sample starts from the saved tissues, still loaded above the first
		// dive's start, with CNS load carried over.
		assertTrue(next.getCompartment(7).tissuePressure > first.get(0).getCompartment(7).tissuePressure + 0.1f);
		assertTrue(next.getValue(DiveField.OxygenToxicityLoad) > 0);
	}

	@Test
	public void disconnectDuringTheSurfaceWaitSavesTheDive() {
		// This profile ends only 20 s after surfacing, inside the surface wait, so nothing is
		// saved yet.
		replay(at(0, 0), at(60, 20), at(600, 20), at(700, 0), at(720, 0));
		assertEquals(null, WorkingSetManager.getInstance().findLatest());

		samples.clear();
		// Disconnecting ends the session early; it saves the working set and a log of type 4,
		// leaves the manager inactive and sends one last surface sample.
		manager.onDisconnected();
		assertFalse(manager.isActive());
		assertTrue(WorkingSetManager.getInstance().findLatest().n2Tissues[4] > 1);
		List<DiveLogHeader> logs = DiveLogStore.getInstance().getLogs(app, new DiveLogFilter());
		assertEquals(1, logs.size());
		assertEquals(4, logs.get(0).getType());
		// The listeners get a last sample on the surface
		assertEquals(1, samples.size());
		assertEquals(0, samples.get(0).getValue(DiveField.CurrentDepth), 0);
	}

	/** Waits for the timer to deliver the next samples */
	private List<DiveSample> nextTicks(int count) throws InterruptedException {
		samples.clear();
		// Polls up to 50 times at 100 ms, about 5 seconds, without idling the main looper, since
		// the timer delivers on its own thread.
		for (int i = 0; i < 50 && samples.size() < count; i++) {
			Thread.sleep(100);
		}
		assertTrue(samples.size() >= count);
		return new ArrayList<DiveSample>(samples);
	}

	@Test
	public void tiltSimulatorTicksInDegreesAndFastForwards() throws InterruptedException {
		// Before the simulation starts, setting a time scale has no effect: the scale stays 1.
		manager.setTimeScale(32);
		assertEquals(1, manager.getTimeScale(), 0);

		assertTrue(manager.enterSimulation());
		assertTrue(manager.isTimerActive());
		// The tilt simulator's reading on the surface is 25 degrees Celsius
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<DiveSample> ticks = nextTicks(2);
		assertEquals(25, ticks.get(1).getValue(DiveField.WaterTemperature), 0);
		// At scale 1, consecutive ticks are 1 s apart in dive time; after setTimeScale(32) they
		// are 32 s apart.
		assertEquals(1, ticks.get(1).getValue(DiveField.CurrentTime) - ticks.get(0).getValue(DiveField.CurrentTime), 0);
		manager.setTimeScale(32);
		ticks = nextTicks(2);
		assertEquals(32, ticks.get(1).getValue(DiveField.CurrentTime) - ticks.get(0).getValue(DiveField.CurrentTime), 0);
	}

	@Test
	public void listenerAddedWhileSamplesGoOutGetsTheNextOnes() {
		final List<DiveSample> later = new ArrayList<DiveSample>();
		manager.addListener(new SdccDiveManager.StateListener() {
			private boolean added;

			@Override
			public void onSample(DiveSample sample) {
				if (!added) {
					added = true;
					// The new listener is added from inside a dispatch. It misses the sample in
					// flight and gets every one after it, hence a count of one less.
					manager.addListener(later::add);
				}
			}
		});
		List<DiveSample> dive = replay(at(0, 0), at(10, 0));
		assertEquals(dive.size() - 1, later.size());
	}

	@Test
	public void nextSessionStartsAfterOneThatEndedInTheSafetyStop() {
		// 15 m for 9 min, up to 5 m: in the safety stop when the session ends
		DiveSample stop = sampleAt(replay(at(0, 0), at(60, 15), at(600, 15), at(700, 5), at(720, 5)), 719);
		// The session ends at 5 m, while the 4.5 m safety stop is active.
		assertEquals(4.5f, stop.getValue(DiveField.SafetyStopDepth), 0);
		List<DiveSample> next = replay(at(0, 0), at(10, 0));
		// The next session must still start normally and stay at the surface.
		assertEquals(0, next.get(next.size() - 1).getValue(DiveField.CurrentDepth), 0);
	}

	@Test
	public void averageDepthWeighsEachDepthByItsTime() throws InterruptedException {
		assertTrue(manager.enterSimulation());
		// Sets up a constant 20 m dive, so the live ticks that follow continue at that depth.
		replay(at(0, 20), at(60, 20));
		// fast forward: 32 s between samples
		manager.setTimeScale(32);
		manager.startRecording();
		DiveSample last = nextTicks(2).get(1);
		manager.stopRecording();
		// After two ticks 32 s apart at a single depth, the time-weighted average must equal the
		// current depth within 0.05 m.
		assertEquals(last.getValue(DiveField.CurrentDepth), last.getValue(DiveField.AverageDepth), 0.05f);
	}
}
