/*
 * Gives dive screen tests a simulated device and helpers. setUpDevice, which ServerTestBase runs
 * before the Application is created, grants camera and fine location, adds a back camera, a
 * battery at 80 of 100, and accelerometer and magnetic field sensors. The helpers write the mode
 * preference, feed depth samples to the SdccDiveManager singleton, hold buttons down for a set
 * time while advancing the main looper clock, and read texts and background resources.
 */
package com.galrelin.watershot;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.simulation.SdccDiveManager;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A device with a back camera, an accelerometer and a battery, where the app has started.
 */
@Config(qualifiers = "land")
public abstract class DiveScreenTestBase extends ServerTestBase {
	/**
	 * Set in findManager, which JUnit runs after the base class's startApp, so it is the instance
	 * created in this run once the statics were reset.
	 */
	protected SdccDiveManager manager;
	protected SensorManager sensors;

	@Override
	protected void setUpDevice() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
	}

	@Before
	public void findManager() {
		manager = SdccDiveManager.getInstance();
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void setMode(int mode) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("com.galrelin.sdcc.pref_dcc_mode", mode).commit();
	}

	/** Readings at depths in metres every given seconds, fed to the dive manager as a restored dive. */
	protected void feed(int seconds, float... metres) {
		List<SampleEntry> dive = new ArrayList<SampleEntry>();
		for (int i = 0; i < metres.length; i++) {
			SampleEntry e = new SampleEntry();
			e.time = i * seconds;
			// Pressure is 1000 plus 100 per metre: the surface gives 1000, 10 m gives 2000, and
			// the int cast drops fractions, so 2.504 m gives 1250.
			e.pressure = (int) (1000 + 100 * metres[i]);
			e.temperature = 18;
			dive.add(e);
		}
		manager.restoreFromSamples(app, dive);
		// idle(100) then advances the main looper 100 ms so work posted by the restore runs before
		// the test reads the screens.
		manager.stopRecording();
		idle(100);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Holds a housing button down: a tap, or past the 2 s delay a long press. */
	protected static void press(View button, long heldMillis) {
		// Both events are at 0, 0 with times 0; only the looper time advanced between them
		// separates down from up, so heldMillis decides tap or long press.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle(heldMillis);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The 10 ms after the up lets the handling of the release run.
		idle(10);
	}

	protected static int background(View view) {
		// The resource id the background drawable was created from, so tests compare it with
		// drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * The 0 at the head makes BUTTONS[n] the button numbered n, for n from 1 to 3.
	 */
	protected static final int[] BUTTONS = { 0, R.id.button_mf_1, R.id.button_mf_2, R.id.button_mf_3 };
}
