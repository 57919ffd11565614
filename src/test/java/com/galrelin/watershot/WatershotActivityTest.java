package com.galrelin.watershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.hardware.Sensor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.overlay.DccOverlayFragment2;
import com.galrelin.common.sdc.overlay.DepthTimeOverlay;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;

import org.junit.Test;
import java.util.ArrayList;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher, the camera screen with the dive overlays, as the app starts it. */
public class WatershotActivityTest extends DiveScreenTestBase {
	private WatershotActivity activity;

	private WatershotActivity launch() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galrelin.sdcc.scuba_units", true).commit();
		activity = Robolectric.buildActivity(WatershotActivity.class).setup().get();
		idle(100);
		return activity;
	}

	private DialogFragment overlayFragment() {
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("dcc_dialog");
	}

	private View overlay() {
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
		assertEquals(12.5f, last.getValue(DiveField.CurrentDepth), 0.3f);
		assertEquals(String.format("%.1f", last.getValue(DiveField.CurrentDepth)), text(overlay(), R.id.label_dive_depth));
		assertEquals("18.0", text(overlay(), R.id.label_dive_temp));
		float time = last.getValue(DiveField.CurrentTime) + 1;
		assertEquals(String.format("%d:%02d", (int) time / 60, (int) time % 60), text(overlay(), R.id.label_dive_time));
	}

	@Test
	public void tiltSimulatorPlaysPausesFastForwardsAndStops() throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_bluebuddy_sim", true).commit();
		setMode(1);
		launch();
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
		assertEquals(32, manager.getTimeScale(), 0);
		assertEquals(R.drawable.ic_button_sim_fast_forward_active, background(fastForward));

		// tilting the phone forward takes the diver down; the gauge shows it
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 2.5f, 0, 9 }).build());
		for (int i = 0; i < 40 && Float.parseFloat(text(overlay(), R.id.label_dive_depth)) < 5; i++) {
			idle(100);
			Thread.sleep(100);
		}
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
	public void computerOverlayShowsTimesBarsStopsAndAlarmsAcknowledgedOnButton3() throws InterruptedException {
		restoreLicence(CameraLicenseType.AdvancedComputer);
		setMode(2);
		launch();
		assertTrue(overlayFragment() instanceof DccOverlayFragment2);
		assertEquals("Air", text(activity.getWindow().getDecorView(), R.id.label_dcc_mode));

		// 25 m for 3 min: below the 20 m depth alarm
		feed(60, 0, 25, 25, 25);
		DiveSample s = manager.getCurrentSample();
		View o = overlay();
		int noDeco = (int) (s.getValue(DiveField.NoDecoTime) * 60) + 1;
		assertEquals("No-deco", text(o, R.id.label_dive_time_remaining_heading));
		assertEquals(String.format("%d:%02d", noDeco / 60, noDeco % 60), text(o, R.id.label_dive_time_remaining));
		assertEquals(app.getColor(R.color.dcc_text_green), color(o, R.id.label_dive_time_remaining));
		assertEquals(0, ((ProgressBar) o.findViewById(R.id.pgb_bar_ascent)).getProgress());
		assertEquals((int) (s.getValue(DiveField.CompartmentLoad) * 100 / 1.2f), ((ProgressBar) o.findViewById(R.id.pgb_bar_nitrogen)).getProgress());
		assertEquals(View.GONE, o.findViewById(R.id.label_stop_heading).getVisibility());
		assertEquals("MAXIMUM DEPTH", text(o, R.id.label_dcc_warning_line_1));
		assertEquals(app.getColor(R.color.dcc_text_red), color(o, R.id.label_dcc_warning_line_1));
		assertEquals(R.drawable.ic_button_alarming_dismiss, background(button(3)));

		// button 3 acknowledges it: the next sample no longer shows it
		press(button(3), 10);
		manager.startRecording();
		for (int i = 0; i < 30 && o.findViewById(R.id.label_dcc_warning_line_1).isShown(); i++) {
			idle(100);
			Thread.sleep(100);
		}
		manager.stopRecording();
		assertFalse(o.findViewById(R.id.label_dcc_warning_line_1).isShown());
		assertEquals(R.drawable.ic_button_settings_playback, background(button(3)));

		// 30 m for 25 min: no no-deco time left and a deco stop
		float[] deco = new float[27];
		java.util.Arrays.fill(deco, 1, 27, 30);
		feed(60, deco);
		assertEquals("0:00", text(o, R.id.label_dive_time_remaining));
		assertEquals(app.getColor(R.color.dcc_text_red), color(o, R.id.label_dive_time_remaining));
		assertEquals("Deco stop", text(o, R.id.label_stop_heading));
		assertEquals(String.valueOf((int) manager.getCurrentSample().getValue(DiveField.DecoCeiling)), text(o, R.id.label_stop_depth));
		assertEquals("DECO STOP REQUIRED", text(o, R.id.label_dcc_warning_line_1));
		assertEquals(app.getColor(R.color.dcc_text_yellow), color(o, R.id.label_dcc_warning_line_1));
	}

	@Test
	public void nitroxWithItsTierShowsTheOxygenRow() {
		restoreLicence(CameraLicenseType.NitroxComputer);
		setMode(3);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("scuba_gas_mix", 32).commit();
		launch();
		assertEquals("Nitrox", text(activity.getWindow().getDecorView(), R.id.label_dcc_mode));
		feed(60, 0, 30, 30);
		assertTrue(view(R.id.layout_misc_data).isShown());
		assertEquals("32", text(activity.getWindow().getDecorView(), R.id.label_mix));
		assertEquals(String.format("%.2f", manager.getCurrentSample().getValue(DiveField.PPO2)),
				text(activity.getWindow().getDecorView(), R.id.label_po2));
	}

	@Test
	public void computerModesStayClosedWithoutTheirLicenceTier() {
		// a computer mode left in the settings, no licence: the gauge
		setMode(2);
		launch();
		assertTrue(overlayFragment() instanceof DepthTimeOverlay);
		assertEquals("Gauge", text(activity.getWindow().getDecorView(), R.id.label_dcc_mode));
		assertEquals(DiveComputerPrefs.DiveMode.Gauge, DiveComputerPrefs.getDiveMode(app));
		// long press 2 opens the sleep screen, not the computer screen
		press(button(2), 2500);
		assertEquals(com.galrelin.common.sdc.activity.DiveComputerSleepActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// the mode button opens the mode selector
		view(R.id.button_open_mode).performClick();
		assertEquals(DiveModeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private void openSensorMenu() {
		press(button(3), 2500);
		press(button(2), 10);
		press(button(3), 10);
	}

	@Test
	public void sensorMenuConnectsAndMonitorShowsTheSensor() {
		setMode(1);
		launch();
		openSensorMenu();
		assertTrue(shown("Connect"));
		press(button(2), 10);
		press(button(3), 10);
		assertEquals("No device is connected.", ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_address", "00:11:22:33:44:55")
				.putString("device_name", "BlueBuddy").commit();
		openSensorMenu();
		press(button(3), 10);
		assertTrue(BlueBuddyCommunicationManager.getInstance().isConnected());
		assertFalse(view(R.id.layout_button_dialog).isShown());
		assertEquals("Connecting to BlueBuddy…", ShadowToast.getTextOfLatestToast());

		openSensorMenu();
		assertTrue(shown("Disconnect"));
		press(button(2), 10);
		press(button(3), 10);
		DialogFragment monitor = (DialogFragment) activity.getFragmentManager().findFragmentByTag("monitor_dialog");
		AlertDialog dialog = (AlertDialog) monitor.getDialog();
		assertEquals("BlueBuddy", shadowOf(dialog).getTitle().toString());
		assertEquals("100%", text(dialog.getWindow().getDecorView(), R.id.lbl_battery_value));
		idle(1100);
		assertEquals("-60 dBm", text(dialog.getWindow().getDecorView(), R.id.lbl_rssi_value));
	}

	private static int color(View root, int id) {
		return ((TextView) root.findViewById(id)).getCurrentTextColor();
	}

	private boolean shown(String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	private View simPanel() {
		return (View) view(R.id.button_sim_play_pause).getParent();
	}
}
