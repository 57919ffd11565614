package com.galrelin.watershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrelin.common.compass.ui.CompassDialog;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.GeoReference;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.activity.DiveComputerSleepActivity;
import com.galrelin.common.sdc.overlay.DccDiveGraphFragment;
import com.galrelin.common.sdc.overlay.DccOverlayFragment2;
import com.galrelin.common.sdc.overlay.DiveProfileFragment;
import com.galrelin.common.sdc.overlay.MapCompassOverlay;
import com.galrelin.common.sdc.overlay.OxygenOverlay;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.util.UtmCoordinate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;

/** The full computer screen, opened from the camera screen in the Computer mode. */
public class WatershotComputerActivityTest extends DiveScreenTestBase {
	private WatershotComputerActivity activity;

	@Before
	public void computerMode() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galrelin.sdcc.scuba_units", true).commit();
		setMode(2);
	}

	/** Long press 2 on the camera screen, as the user opens it. */
	private WatershotComputerActivity open() {
		WatershotActivity camera = Robolectric.buildActivity(WatershotActivity.class).setup().get();
		idle(100);
		press(camera.findViewById(BUTTONS[2]), 2500);
		Intent started = shadowOf(camera).getNextStartedActivity();
		assertEquals(WatershotComputerActivity.class.getName(), started.getComponent().getClassName());
		activity = Robolectric.buildActivity(WatershotComputerActivity.class, started).setup().get();
		idle(100);
		return activity;
	}

	private Fragment mode() {
		return activity.getFragmentManager().findFragmentByTag("dcc_full_dialog");
	}

	private View button(int n) {
		return activity.findViewById(BUTTONS[n]);
	}

	private String text(int id) {
		return text(mode().getView(), id);
	}

	@Test
	public void button3CyclesMainProfileNitrogenAndMapsWithTheCompassInMain() {
		restoreLicence(CameraLicenseType.AdvancedComputer);
		open();
		CompassDialog compass = (CompassDialog) activity.getFragmentManager().findFragmentByTag("compass");
		assertTrue(mode() instanceof OxygenOverlay);
		assertFalse(compass.isHidden());
		assertEquals(R.drawable.ic_button_profile_settings, background(button(3)));
		assertEquals(R.drawable.ic_button_heading_timer, background(button(1)));
		// long press 1 starts the compass timer
		press(button(1), 2500);
		assertTrue(compass.isTiming());

		press(button(3), 10);
		assertTrue(mode() instanceof DccDiveGraphFragment);
		assertTrue(compass.isHidden());
		assertEquals(R.drawable.ic_button_tissue_settings, background(button(3)));
		feed(60, 0, 15, 15);
		assertEquals("18.0\u00b0C", text(R.id.label_dive_temp));
		assertNotNull(((ImageView) ((ViewGroup) mode().getView()).getChildAt(((ViewGroup) mode().getView()).getChildCount() - 1)).getDrawable());

		press(button(3), 10);
		assertTrue(mode() instanceof DiveProfileFragment);
		assertEquals(R.drawable.ic_button_maps_settings, background(button(3)));
		press(button(3), 10);
		assertTrue(mode() instanceof MapCompassOverlay);
		assertEquals(R.drawable.ic_button_main_settings, background(button(3)));
		assertEquals(R.drawable.ic_button_none_main, background(button(1)));
		press(button(3), 10);
		assertTrue(mode() instanceof OxygenOverlay);
		assertFalse(compass.isHidden());
	}

	/** A map 1 km square around the given position, saved as the map screens save one. */
	private int saveMap(double lat, double lon) {
		DiveMap map = new DiveMap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		DiveMapManager.getInstance().saveMap(map, app);
		UtmCoordinate c = UtmCoordinate.fromLatLon(lat, lon);
		DiveMapManager.getInstance().saveGeoReference(map, new GeoReference(c.getNorthing() + 500, c.getEasting() + 500,
				c.getNorthing() - 500, c.getEasting() - 500, c.getZone(), c.isNorth()));
		return map.getId();
	}

	@Test
	public void mapsShowTheSelectedMapsWithTheDiversPinHeadingAndRemainingTime() {
		restoreLicence(CameraLicenseType.AdvancedComputer);
		DiveMapPrefs.setSelectedMapIds(app, new int[] { saveMap(50.0, 8.0), saveMap(50.1, 8.0) });
		open();
		// the surface fix the dive manager takes
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.0);
		fix.setLongitude(8.0);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		for (int i = 0; i < 3; i++)
			press(button(3), 10);
		assertTrue(mode() instanceof MapCompassOverlay);
		assertEquals(R.drawable.ic_button_nextmap_main, background(button(1)));

		// at 18 m: the remaining time is the no-deco time in minutes
		feed(60, 0, 18, 18);
		int left = (int) (manager.getCurrentSample().getValue(DiveField.NoDecoTime) * 60) + 1;
		assertEquals(String.format("%d:%02d", left / 60, left % 60), text(R.id.label_dive_time_remaining));

		// on the surface the pin is in the middle of the first map
		feed(60, 0, 0);
		ImageView map = (ImageView) mode().getView().findViewById(R.id.img_map_view);
		View pin = mode().getView().findViewById(R.id.img_map_location);
		assertEquals(View.VISIBLE, pin.getVisibility());
		assertEquals(map.getWidth() / 2 - pin.getWidth() / 2, ((ViewGroup.MarginLayoutParams) pin.getLayoutParams()).rightMargin, 2);
		// the second map lies 11 km further north
		press(button(1), 10);
		feed(60, 0, 0);
		assertEquals(View.INVISIBLE, pin.getVisibility());

		// the compass heading, in degrees
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
					.setValues(type == Sensor.TYPE_ACCELEROMETER ? new float[] { 0, 0, 9.8f } : new float[] { 0, 30, -40 }).build());
		idle(100);
		// flat, magnetic north ahead, held in landscape: east
		assertEquals("90\u00b0", text(R.id.label_heading));
		assertEquals("E", text(R.id.label_direction));
	}

	@Test
	public void sleepScreenClosesOnAnAlarm() {
		restoreLicence(CameraLicenseType.AdvancedComputer);
		open();
		press(button(2), 2500);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DiveComputerSleepActivity.class.getName(), started.getComponent().getClassName());
		Activity sleep = Robolectric.buildActivity(DiveComputerSleepActivity.class, started).setup().get();
		idle(100);
		assertTrue(sleep.getFragmentManager().findFragmentByTag("dcc_sleep_dialog") instanceof DccOverlayFragment2);
		feed(60, 0, 10);
		assertFalse(sleep.isFinishing());
		// below the 20 m depth alarm
		feed(60, 0, 25);
		assertTrue(sleep.isFinishing());
	}

	@Test
	public void closesWithoutTheComputerLicenceTier() {
		activity = Robolectric.buildActivity(WatershotComputerActivity.class).setup().get();
		assertTrue(activity.isFinishing());
	}
}
