/*
 * Checks the compass dialog fragment end to end. Shadow accelerometer and magnetic sensors feed it
 * readings, and the heading and direction labels are read after the main looper runs. Target
 * headings switch the turn hints, and the stopwatch is started, reset and then left running when
 * the fragment is removed. Removal must stop both the stopwatch and the dial's repeating task on
 * the fragment's handler.
 */
package com.galrelin.common.compass.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.compass.ResourceIds.ViewIds;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassDialogTest extends ServerTestBase {

	private static void send(ShadowSensorManager sensors, Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	@Test
	public void headingFromSensorsTargetHintAndStopwatch() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// Added before the dialog exists so that it finds both sensors when it registers its
		// listeners.
		sensors.addSensor(accel);
		sensors.addSensor(magnet);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CompassDialog compass = new CompassDialog();
		// commitNow makes the fragment's view exist before getView is read.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, compass, "compass").commitNow();
		View root = compass.getView();

		// Phone lying flat, magnetic north off to its left: the phone points east.
		send(sensors, accel, 0f, 0f, 9.81f);
		send(sensors, magnet, -30f, 0f, -40f);
		// Five seconds of looper time let the dial's periodic update apply the readings.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("90\u00b0", ((TextView) root.findViewById(ViewIds.label_heading)).getText().toString());
		assertEquals("E", ((TextView) root.findViewById(ViewIds.label_direction)).getText().toString());

		// A target 90 degrees to the left of the heading: the hint says turn left.
		compass.setHeadingTarget(0);
		// With the heading at 90, target 0 lies 90 degrees to the left, so only the left hint
		// shows and the on-target mark is hidden. Target 180 lies 90 degrees to the right.
		assertEquals(View.VISIBLE, root.findViewById(ViewIds.label_heading_outleft).getVisibility());
		assertEquals(View.INVISIBLE, root.findViewById(ViewIds.label_heading_home).getVisibility());
		compass.setHeadingTarget(180);
		assertEquals(View.VISIBLE, root.findViewById(ViewIds.label_heading_outright).getVisibility());
		compass.showCurrentHeading();
		// Targeting the current heading brings the on-target mark back.
		assertEquals(View.VISIBLE, root.findViewById(ViewIds.label_heading_home).getVisibility());

		compass.startTimer();
		assertTrue(compass.isTiming());
		// A real sleep, because the stopwatch reads elapsed time. After 300 ms and one idle the
		// label reads 00:01.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		TextView timer = (TextView) root.findViewById(ViewIds.label_timer);
		assertEquals("00:01", timer.getText().toString());
		compass.resetTimer();
		assertFalse(compass.isTiming());
		assertEquals("--:--", timer.getText().toString());

		// Closed while timing: neither the stopwatch nor the dial's ticks go on.
		compass.startTimer();
		activity.getFragmentManager().beginTransaction().remove(compass).commitNow();
		assertFalse(compass.isTiming());
		// The handler and its repeating task are private and are read by field name, so renaming
		// either field breaks this check.
		Handler handler = ReflectionHelpers.getField(compass, "handler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.<Runnable>getField(compass, "rotationTask")));
	}
}
