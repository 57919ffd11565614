/*
 * Drives the camera launcher under Robolectric. Each test picks a dive mode with setMode, builds
 * the activity, and works it through view clicks and timed presses of the BUTTONS views. It then
 * reads the outcome from the overlay dialog fragment tagged "dcc_dialog", the simulator panel,
 * toasts and the shared dive manager. Sensor and simulator readings reach the gauge
 * asynchronously, so two tests poll the depth label until it passes a threshold.
 */
package com.galrelin.watershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.hardware.Sensor;
import android.preference.PreferenceManager;
import android.view.View;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.activities.SettingsScreen;
import com.galrelin.common.compass.ui.CompassDialog;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.overlay.DepthTimeOverlay;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.stubs.sensor.SensorDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The launcher, the camera screen with the dive overlays, as the app starts it. */
public class WatershotActivityTest extends DiveScreenTestBase {
	/**
	 * Read by view, overlay, shown and simPanel, and left null until a test builds the activity,
	 * so those helpers throw a NullPointerException if called first.
	 */
	private WatershotActivity activity;

	private WatershotActivity launch() {
		// Written before the activity is built so it is already stored when start-up reads the
		// settings; the gauge test's metre heading is expected with this value set.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galrelin.sdcc.scuba_units", true).commit();
		activity = Robolectric.buildActivity(WatershotActivity.class).setup().get();
		idle(100);
		return activity;
	}

	private DialogFragment overlayFragment() {
		// Null when no overlay dialog is showing, which makes overlay() throw.
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dcc_dialog");
	}

	private View overlay() {
		// Looked up in the dialog's own window, since the overlay's views are not part of the
		// activity's view tree.
		return overlayFragment().getDialog().findViewById(R.id.frame);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private View button(int n) {
		return view(BUTTONS[n]);
	}

	@Test
	public void gaugeShowsDepthTemperatureAndDiveTimeOfTheReadings() {
		setMode(1);
		launch();
		assertTrue(overlayFragment() instanceof DepthTimeOverlay);
		assertEquals("Gauge", text(activity.getWindow().getDecorView(), R.id.label_dcc_mode));
		assertEquals("Depth (m)", text(overlay(), R.id.label_dive_depth_heading));
		// no sensor and no simulator: the warning shows, the simulator's buttons don't
		assertTrue(shown("No sensor connected"));
		assertEquals(View.GONE, simPanel().getVisibility());

		feed(60, 0, 12.5f, 12.5f);
		DiveSample last = manager.getCurrentSample();
		// The sample's depth may lie 0.3 m from the fed 12.5, while the label must match the
		// sample itself to one decimal.
		assertEquals(12.5f, last.getValue(DiveField.CurrentDepth), 0.3f);
		assertEquals(String.format("%.1f", last.getValue(DiveField.CurrentDepth)), text(overlay(), R.id.label_dive_depth));
		assertEquals("18.0", text(overlay(), R.id.label_dive_temp));
		// The label shows the sample's time plus one second as m:ss; a sample time of 59 s gives
		// 60, shown as "1:00".
		float time = last.getValue(DiveField.CurrentTime) + 1;
		assertEquals(String.format("%d:%02d", (int) time / 60, (int) time % 60), text(overlay(), R.id.label_dive_time));
	}

	@Test
	public void tiltSimulatorTurnedOnFromTheCameraMenuPlaysPausesFastForwardsAndStops() throws InterruptedException {
		setMode(1);
		ActivityController<WatershotActivity> launcher = Robolectric.buildActivity(WatershotActivity.class).setup();
		activity = launcher.get();
		// the settings open in front of the camera screen
		shadowOf(activity).clickMenuItem(R.id.item_settings);
		// The camera screen is paused while the settings activity changes the simulator preference
		// and resumed afterwards, in the order a real trip to the settings would give.
		launcher.pause();
		SettingsScreen.click(shadowOf(activity).getNextStartedActivity(), "Dive computer", "pref_bluebuddy_sim");
		launcher.resume();
		idle(100);
		View play = view(R.id.button_sim_play_pause);
		View fastForward = view(R.id.button_sim_toggle_fastforward);
		assertEquals(View.VISIBLE, simPanel().getVisibility());
		assertFalse(shown("No sensor connected"));
		// it waits paused until play
		assertFalse(manager.isTimerActive());
		assertEquals(R.drawable.ic_button_sim_play, background(play));
		play.performClick();
		assertTrue(manager.isTimerActive());
		assertEquals(R.drawable.ic_button_sim_pause, background(play));
		fastForward.performClick();
		// Fast forward sets the manager's time scale to 32, and the second click further down sets
		// it back to 1.
		assertEquals(32, manager.getTimeScale(), 0);
		assertEquals(R.drawable.ic_button_sim_fast_forward_active, background(fastForward));

		// tilting the phone forward takes the diver down; the gauge shows it
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 2.5f, 0, 9 }).build());
		// before the simulator's first tick the depth reads "--.-"
		for (int i = 0; i < 40 && (text(overlay(), R.id.label_dive_depth).startsWith("-") || Float.parseFloat(text(overlay(), R.id.label_dive_depth)) < 5); i++) {
			idle(100);
			Thread.sleep(100);
		}
		// If the simulator never ticked within the 40 passes, the label still reads "--.-" and
		// this parse throws instead of failing the assertion.
		assertTrue(Float.parseFloat(text(overlay(), R.id.label_dive_depth)) >= 5);

		fastForward.performClick();
		assertEquals(1, manager.getTimeScale(), 0);
		play.performClick();
		assertFalse(manager.isTimerActive());
		assertEquals(R.drawable.ic_button_sim_play, background(play));
		// stop: restarted, waiting paused
		play.performClick();
		view(R.id.button_sim_stop).performClick();
		assertFalse(manager.isTimerActive());
		assertEquals(R.drawable.ic_button_sim_play, background(play));
	}

	@Test
	public void computerModesStayClosedWithoutTheirLicenceTier() {
		// a computer mode left in the settings, no licence: the gauge
		setMode(2);
		launch();
		assertTrue(overlayFragment() instanceof DepthTimeOverlay);
		assertEquals("Gauge", text(activity.getWindow().getDecorView(), R.id.label_dcc_mode));
		// The stored mode itself falls back to Gauge, not only the label shown.
		assertEquals(DiveComputerPrefs.DiveMode.Gauge, DiveComputerPrefs.getDiveMode(app));
		// long press 2 opens the sleep screen, not the computer screen
		press(button(2), 2500);
		assertEquals(com.galrelin.common.sdc.activity.DiveComputerSleepActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// the mode button opens the mode selector
		view(R.id.button_open_mode).performClick();
		assertEquals(DiveModeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// the full computer screen, opened without the tier, closes at once
		assertTrue(Robolectric.buildActivity(WatershotComputerActivity.class).setup().get().isFinishing());
	}

	@Test
	public void fullComputerScreenKeepsOneCompassWhenTurned() {
		// the full computer screen, turned: it is made again with its saved state
		ActivityController<WatershotComputerActivity> computer = Robolectric.buildActivity(WatershotComputerActivity.class).setup();
		// recreate destroys the activity and builds a new one from its saved state, where a
		// restored compass fragment and a newly added one could both be present; counting
		// CompassDialog instances catches a second copy.
		computer.recreate();
		idle(100);
		int compasses = 0;
		for (Fragment f : computer.get().getFragmentManager().getFragments()) {
			if (f instanceof CompassDialog) compasses++;
		}
		assertEquals(1, compasses);
	}

	/**
	 * Called three times in one test, so this fixed sequence must reach the sensor menu from the
	 * camera screen each time, including after an earlier visit has closed the menu.
	 */
	private void openSensorMenu() {
		press(button(3), 2500);
		press(button(2), 10);
		press(button(3), 10);
	}

	@Test
	public void sensorMenuConnectsAndMonitorShowsTheSensor() throws InterruptedException {
		setMode(1);
		launch();
		openSensorMenu();
		assertTrue(shown("Connect"));
		// With no device address stored, choosing the connect entry only shows a toast.
		press(button(2), 10);
		press(button(3), 10);
		assertEquals("No device is connected.", ShadowToast.getTextOfLatestToast());

		// Storing an address and name gives the connect entry a device, and the same address is
		// used further down to set that sensor's water readings.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_address", "00:11:22:33:44:55")
				.putString("device_name", "BlueBuddy").commit();
		openSensorMenu();
		press(button(3), 10);
		// Checked right after the press with no wait, so the connect call has already updated the
		// communication manager when press returns.
		assertTrue(BlueBuddyCommunicationManager.getInstance().isConnected());
		assertFalse(view(R.id.layout_button_dialog).isShown());
		assertEquals("Connecting to BlueBuddy…", ShadowToast.getTextOfLatestToast());

		openSensorMenu();
		assertTrue(shown("Disconnect"));
		press(button(2), 10);
		press(button(3), 10);
		// The monitor is a dialog fragment with its own window, so its labels are read from that
		// dialog's decor view.
		DialogFragment monitor = (DialogFragment) activity.getFragmentManager().findFragmentByTag("monitor_dialog");
		AlertDialog dialog = (AlertDialog) monitor.getDialog();
		assertEquals("BlueBuddy", shadowOf(dialog).getTitle().toString());
		assertEquals("100%", text(dialog.getWindow().getDecorView(), R.id.lbl_battery_value));
		idle(1100);
		assertEquals("-60 dBm", text(dialog.getWindow().getDecorView(), R.id.lbl_rssi_value));
		monitor.dismiss();

		// the sensor's live readings reach the dive manager and the gauge
		SensorDevice.at("00:11:22:33:44:55").setWater(3000, 18);
		// Polls for at most 50 passes of 500 ms looper time plus 50 ms wall time until the depth
		// reaches 19, then expects 20 within 0.5.
		for (int i = 0; i < 50 && Float.parseFloat(text(overlay(), R.id.label_dive_depth)) < 19; i++) {
			idle(500);
			Thread.sleep(50);
		}
		assertEquals(20, Float.parseFloat(text(overlay(), R.id.label_dive_depth)), 0.5);
	}

	private boolean shown(String text) {
		ArrayList<View> found = new ArrayList<View>();
		// Searches only the activity window and only its visible views. A view matches when its
		// text contains the string, ignoring case, so "Connect" would also match "Disconnect".
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private View simPanel() {
		return (View) view(R.id.button_sim_play_pause).getParent();
	}
}
