/*
 * Drives CameraActivity through its four on-screen housing buttons on a landscape device. setUp
 * registers two cameras with JPEG and 30-step zoom parameters, a battery broadcast, a high-quality
 * camcorder profile and an inline AsyncTask executor, then starts the activity. Helpers turn
 * button numbers into taps or long presses and advance the main looper. Tests read back panel
 * labels, button background resources, camera parameters from the activity's camera field, files
 * under Pictures/Watershot and media-scanner records. tearDown destroys whatever controller the
 * field holds, so a test that rebuilds the activity must store the new controller there.
 */
package com.galrelin.common.camera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrelin.common.bluebuddyapp.activities.SettingsActivity;
import com.galrelin.common.bluebuddyapp.activities.SettingsScreen;
import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.PurchaseHolder;
import com.galrelin.common.camera.R;
import com.galrelin.common.camera.util.CameraPreview;
import com.galrelin.common.billing.Billing;
import com.galrelin.watershot.ServerTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

/** The camera screen on a landscape device with a back and a front camera, as the housing buttons drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CameraActivityTest extends ServerTestBase {
	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;
	/**
	 * The purchase held before setUp clears it, so a test can put it back.
	 */
	private Billing.PurchaseItem appPurchase;

	@Before
	public void setUp() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// Ids 0 and 1 with facing equal to the id; Camera.CameraInfo defines 0 as back and 1 as
		// front.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
			// The device's camera parameters: JPEG pictures and a zoom range of 30 steps.
			Camera camera = Camera.open(id);
			Camera.Parameters params = camera.getParameters();
			params.setPictureFormat(ImageFormat.JPEG);
			params.set("zoom-supported", "true");
			params.set("max-zoom", "30");
			camera.setParameters(params);
			// Released so the activity can open each camera itself.
			camera.release();
		}
		// Sticky, so a receiver registered later still gets it. Level 87 of scale 100 is expected
		// to show as 85% with the 85 icon.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, 2, 10000000, 30, 1920, 1080, 3, 128000, 48000, 2));
		// AsyncTasks run on the calling thread, so their work is done when the call that started
		// them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		appPurchase = PurchaseHolder.purchase;
		// With no purchase, a zoom long press reports the licence as unavailable.
		PurchaseHolder.purchase = null;
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Uses the field, so it also ends a controller a test rebuilt.
		controller.pause().stop().destroy();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View button(int n) {
		// The leading 0 is never looked up; it shifts the ids so button(1) to button(4) match the
		// housing numbers.
		return activity.findViewById(new int[] { 0, R.id.button_mf_1, R.id.button_mf_2, R.id.button_mf_3, R.id.button_mf_4 }[n]);
	}

	/** Holds a housing button down for the given time: a tap, or a long press past the 2 s delay. */
	private void press(int n, long heldMillis) {
		// Down and up are separate events with the fake clock advanced between them, so the
		// activity's delay timers see the hold time. idle(0) then runs what the release posted.
		button(n).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle(heldMillis);
		button(n).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		idle(0);
	}

	private void tap(int... buttons) {
		for (int n : buttons) {
			// A 10 ms hold counts as a tap.
			press(n, 10);
		}
	}

	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private int background(int n) {
		// The resource id the button's background was inflated from, so mode changes are checked
		// by drawable id.
		return shadowOf(button(n).getBackground()).getCreatedFromResId();
	}

	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private Camera camera() {
		// Reads the activity's private camera field, which is null while no camera is open.
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** Tap 2 in photo mode: the first shot waits for the auto-focus the camera reports. */
	private void shootAfterFocus() {
		tap(2);
		// Reports focus success to the callback the activity registered, letting the pending shot
		// proceed.
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		idle(0);
	}

	private String[] savedFiles() {
		String[] names = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Watershot").list();
		// list() gives null while the folder does not exist, so that case counts as zero files.
		return names == null ? new String[0] : names;
	}

	@Test
	public void opensPreviewWithModePanelBatteryAndTime() {
		ViewGroup preview = activity.findViewById(R.id.camera_preview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
		View panel = activity.findViewById(R.id.layout_mode_large);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_mode_small).getVisibility());
		assertEquals("Single", text(panel, R.id.label_mode));
		assertEquals("85%", text(panel, R.id.label_battery));
		assertEquals(R.drawable.stat_sys_battery_85, image(panel.findViewById(R.id.image_battery)));
		assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()), text(panel, R.id.label_time));
		assertEquals(R.drawable.ic_button_mode_zoom, background(1));
		assertEquals(R.drawable.ic_button_shoot_sleep, background(2));
		assertEquals(R.drawable.ic_button_settings_playback, background(3));
	}

	@Test
	public void singleShotAndBurstSaveJpegsAndScanThem() {
		shootAfterFocus();
		assertEquals(1, savedFiles().length);
		// Photo options -> Burst, then one tap takes the three frames of a burst.
		press(3, 2100);
		tap(2, 3, 2, 3);
		assertEquals("Burst", text(activity.findViewById(android.R.id.content), R.id.label_mode));
		tap(2);
		String[] files = savedFiles();
		assertEquals(4, files.length);
		for (String name : files) {
			assertTrue(name, name.matches("IMG_\\d{8}_\\d{6}_\\d{3}(_\\d)?\\.jpg"));
		}
		assertEquals(4, ShadowMediaScannerConnection.getSavedPaths().size());
		assertEquals("[image/*]", ShadowMediaScannerConnection.getSavedMimeTypes().toString());
	}

	@Test
	public void switchesToVideoRecordsAndBack() throws Exception {
		Camera photoCamera = camera();
		tap(1);
		assertEquals("Video", text(activity.findViewById(android.R.id.content), R.id.label_mode));
		assertEquals(CameraPrefs.CameraMode.Video, CameraPrefs.getCameraMode(app));
		// Switching to video reopens the camera, so the field holds a different instance.
		assertNotSame(photoCamera, camera());
		assertEquals(R.drawable.ic_button_record_sleep, background(2));
		tap(2);
		assertTrue(activity.isRecording());
		// No looper idling happens during the wait, so the counter must advance with real time;
		// after 300 ms it reads 0.x.
		Thread.sleep(300);
		idle(0);
		assertTrue(text(activity.findViewById(android.R.id.content), R.id.label_counter).matches("0\\.\\d"));
		tap(2);
		assertFalse(activity.isRecording());
		String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertTrue(path, path.matches(".*/Watershot/VID_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
		assertEquals("[video/*]", ShadowMediaScannerConnection.getSavedMimeTypes().toString());
		tap(1);
		assertEquals("Single", text(activity.findViewById(android.R.id.content), R.id.label_mode));
	}

	@Test
	public void zoomStaysClosedWithoutAComputerTier() {
		View zoomPanel = ((View) activity.findViewById(R.id.seek_zoom_level).getParent());
		// A long press of 1 asks for zoom; with purchase null this shows the licence-unavailable
		// message.
		press(1, 2100);
		assertEquals(app.getString(R.string.dialog_license_unavailable_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The purchase the app holds: no licence is stored and the licence server refuses, so no tier.
		PurchaseHolder.purchase = appPurchase;
		press(1, 2100);
		assertEquals(app.getString(R.string.dialog_license_advcam_required_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The zoom panel stays hidden, and five seconds later the dialog has closed by itself.
		assertEquals(View.INVISIBLE, zoomPanel.getVisibility());
		idle(5000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void button4LocksAndUnlocksFocus() {
		View lock = activity.findViewById(R.id.layout_mode_large).findViewById(R.id.image_focus_lock);
		assertEquals(View.INVISIBLE, lock.getVisibility());
		tap(4);
		assertEquals(View.VISIBLE, lock.getVisibility());
		// Locking switches to FOCUS_MODE_AUTO with one focus area and requests auto-focus.
		// Unlocking clears the areas back to null.
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
		assertEquals(1, camera().getParameters().getFocusAreas().size());
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
		tap(4);
		assertEquals(View.INVISIBLE, lock.getVisibility());
		assertEquals(null, camera().getParameters().getFocusAreas());
	}

	@Test
	public void menuChoosesCameraOrientationAndCompass() {
		View dialog = activity.findViewById(R.id.layout_button_dialog);
		press(3, 2100);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals("Compass", text(dialog.findViewById(R.id.layout_item_four), R.id.label_item_name));
		// Four labelled rows with Compass fourth; the fifth row is hidden. Buttons 1 to 3 change
		// to up, down and set.
		assertEquals(View.GONE, dialog.findViewById(R.id.layout_item_five).getVisibility());
		assertEquals(R.drawable.ic_button_up, background(1));
		assertEquals(R.drawable.ic_button_down, background(2));
		assertEquals(R.drawable.ic_button_set_back, background(3));
		// Up from the first row wraps to the last labelled one; long 3 goes back a level, then closes.
		tap(1);
		// Up from the first row lands on Compass, shown checked.
		assertEquals(R.drawable.select_checked, image(dialog.findViewById(R.id.layout_item_four).findViewById(R.id.image_item_checkbox)));
		tap(2, 2, 3);
		// Two downs and a select open a submenu whose first row is Single shot. Long 3 goes back
		// to the top level, whose first row is Camera type, and another long 3 closes the menu.
		assertEquals("Single shot", text(dialog.findViewById(R.id.layout_item_one), R.id.label_item_name));
		press(3, 2100);
		assertEquals("Camera type", text(dialog.findViewById(R.id.layout_item_one), R.id.label_item_name));
		press(3, 2100);
		assertEquals(View.INVISIBLE, dialog.getVisibility());
		assertEquals(R.drawable.ic_button_settings_playback, background(3));

		press(3, 2100);
		// Selecting the front camera stores facing direction 1 and opens camera id 1.
		tap(3, 2, 3);
		assertEquals(1, CameraPrefs.getCameraFacingDir(app));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		press(3, 2100);
		tap(2, 2, 3, 2, 3);
		// Orientation 1 is stored and requested; 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
		assertEquals(1, CameraPrefs.getCameraOrientation(app));
		assertEquals(1, activity.getRequestedOrientation());
		press(3, 2100);
		tap(2, 2, 2, 3);
		// Compass shows its fragment and turns button 1 into the heading control. A long press on
		// 1 then removes the fragment.
		assertTrue(activity.getFragmentManager().findFragmentByTag("compass").isVisible());
		assertEquals(R.drawable.ic_button_heading_camera, background(1));
		press(1, 2100);
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("compass"));
	}

	@Test
	public void idleTimeoutOpensSleepScreenAndAButtonWakes() throws Exception {
		// Timer 0 with a real 2.2 s sleep and no looper idling, so SleepActivity must be started
		// from work that runs in real time.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("cam_sleep_timer", 0).commit();
		Thread.sleep(2200);
		Intent sleep = shadowOf(activity).getNextStartedActivity();
		assertEquals(SleepActivity.class.getName(), sleep.getComponent().getClassName());
		// Pausing and stopping releases the camera, leaving the field null.
		controller.pause().stop();
		assertEquals(null, camera());

		SleepActivity screen = Robolectric.buildActivity(SleepActivity.class, sleep).setup().get();
		// The sleep screen dims the window to brightness 0.
		assertEquals(0f, screen.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(app.getString(R.string.label_wake), text(screen.findViewById(android.R.id.content), R.id.label_alert));
		assertEquals(R.drawable.ic_button_wake, shadowOf(screen.findViewById(R.id.button_mf_3).getBackground()).getCreatedFromResId());
		// Button 2 finishes the sleep screen; restarting and resuming the camera screen brings the
		// preview back.
		screen.findViewById(R.id.button_mf_2).performClick();
		assertTrue(screen.isFinishing());
		controller.restart().resume();
		ViewGroup preview = activity.findViewById(R.id.camera_preview);
		assertTrue(preview.getChildAt(0) instanceof CameraPreview);
	}

	/** After a pause the screen goes on taking the device's fixes: the GPS panel and the photos' position follow them. */
	@Test
	public void locationFollowsTheDeviceAfterAPause() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(10.5);
		fix.setTime(1000);
		shadowOf(locations).simulateLocation(fix);
		idle(0);
		controller.pause().resume();
		// A copy keeps the GPS provider and gets a later time and a new latitude.
		fix = new Location(fix);
		fix.setLatitude(20.5);
		fix.setTime(2000);
		shadowOf(locations).simulateLocation(fix);
		idle(0);
		// 20.5 degrees is 20° plus 0.5 x 60 = 30 minutes, north for a positive value. The camera
		// gets the same value as gps-latitude.
		assertEquals("20°30'0.0\"N", text(activity.findViewById(android.R.id.content), R.id.label_latitude));
		assertEquals("20.5", camera().getParameters().get("gps-latitude"));
	}

	@Test
	public void reviewSavesOrDiscardsTheShots() {
		// Turns the saving-photos setting On through the Camera header, so each shot opens
		// CameraReviewActivity for a result instead of being saved at once.
		SettingsScreen.choose(SettingsScreen.click(new Intent(app, SettingsActivity.class), "Camera", "com.galrelin.watershot.cam_saving_photos"), "On");
		shootAfterFocus();
		Intent review = shadowOf(activity).getNextStartedActivityForResult().intent;
		CameraReviewActivity screen = Robolectric.buildActivity(CameraReviewActivity.class, review).setup().get();
		// Button 2 cancels the review; the result is fed back to the camera screen by hand, and no
		// file is saved.
		screen.findViewById(R.id.button_mf_2).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadowOf(activity).receiveResult(review, Activity.RESULT_CANCELED, null);
		assertEquals(0, savedFiles().length);

		tap(2);
		review = shadowOf(activity).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(CameraReviewActivity.class, review).setup().get();
		// Button 3 returns RESULT_OK, and passing it back saves the one file.
		screen.findViewById(R.id.button_mf_3).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(activity).receiveResult(review, Activity.RESULT_OK, null);
		assertEquals(1, savedFiles().length);
	}

	@Test
	public void crashRecoveryExtraShowsTheRecoveryDialog() {
		// Any string under the crash-recovery extra makes the activity show the recovery dialog on
		// start.
		Intent intent = new Intent(app, CameraActivity.class).putExtra("com.galrelin.common.camera.activities.CRASH_RECOVERY", "boom");
		ActivityController<CameraActivity> recovered = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		assertEquals(app.getString(R.string.dialog_error_recovery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// This extra controller is not in the field, so it is destroyed here.
		recovered.pause().stop().destroy();
	}

	/** Panel size 0 hides the mode panel: shots, the focus lock and a recording go on without it. */
	@Test
	public void hiddenPanelShootsLocksFocusAndRecords() throws Exception {
		// The panel size is read when the activity starts, so it is rebuilt. The field is replaced
		// so tearDown ends the new one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("com.galrelin.watershot.cam_panel_size", 0).commit();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.layout_mode_large).getVisibility());
		shootAfterFocus();
		assertEquals(1, savedFiles().length);
		tap(4);
		assertEquals(1, camera().getParameters().getFocusAreas().size());
		tap(4);
		assertEquals(null, camera().getParameters().getFocusAreas());
		// 1 switches to video and 2 starts recording, with the panel still hidden.
		tap(1, 2);
		assertTrue(activity.isRecording());
		Thread.sleep(300);
		idle(0);
		tap(2);
		assertFalse(activity.isRecording());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().toString().contains("/VID_"));
	}

	@Test
	public void withoutACameraTheShutterRecordsNothing() {
		// With no camera info registered, the mode switch opens no camera and the shutter starts
		// no recording.
		ShadowCamera.clearCameraInfo();
		tap(1);
		assertEquals(null, camera());
		tap(2);
		assertFalse(activity.isRecording());
	}
}
