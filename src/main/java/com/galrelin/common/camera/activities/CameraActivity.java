/*
 * Runs a full-screen camera that takes single photos, bursts or videos, driven by four numbered
 * buttons whose clicks and long presses the base class routes into onButtonClicked and
 * onButtonLongPressed. onResume asks for permissions, opens the camera with its preview and
 * picture settings, applies the stored capture mode, and starts the clock, idle timer and location
 * updates; onPause stops recording, may release the camera and cancels those timers. A photo goes
 * from takeSnapshot through optional auto-focus and the shutter and picture callbacks, then to a
 * review activity or a background task that writes every buffered frame in pendingPhotos to a
 * timestamped file. Video uses MediaRecorder, with a 100 ms timer that posts overlay updates to
 * uiHandler and can end a countdown recording.
 */
package com.galrelin.common.camera.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.CameraPrefs.CameraMode;
import com.galrelin.common.camera.PurchaseHolder;
import com.galrelin.common.camera.R;
import com.galrelin.common.camera.util.CameraPreview;
import com.galrelin.common.camera.util.CameraViews;
import com.galrelin.common.compass.ui.CompassDialog;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.CoordinateFormatter;
import com.galrelin.common.util.GpsProcessor;
import com.galrelin.common.util.MediaManager;
import com.galrelin.common.util.PermissionHelper;
import com.galrelin.common.util.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends CameraControlActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Preview view that openCamera inserts at index 0 of the camera_preview layout and
	 * releaseCamera removes; startVideo also hands its surface to MediaRecorder as the preview
	 * display.
	 */
	private CameraPreview cameraPreview;
	private TextView modeLabel;
	private TextView timeLabel;
	private TextView batteryLabel;
	private ImageView batteryImage;
	private View shutterFlashView;
	private TextView counterLabel;
	private ImageView focusLockImage;
	private ImageView modeIcon;

	private Animation shutterFlashAnim;
	private Animation shutterFlashFastAnim;

	/**
	 * Created in onCreate on the main thread; Timer tasks and the location callback post UI work
	 * through it, and it runs the clock updater and the auto-closing license dialogs.
	 */
	protected Handler uiHandler;

	private Camera camera;
	/**
	 * Stays -1 until openCamera opens a camera; startVideo treats -1 as "use the default camera's
	 * CamcorderProfile".
	 */
	private int cameraId;
	private CameraMode captureMode;

	/**
	 * Panel size preference read in onResume: 1 uses the small info panel, 2 the large one, and
	 * any other value hides both, so mode icon and label are never updated for it.
	 */
	private int modeIconSize;
	/**
	 * Non-null exactly while a recording is running; isRecording reads nothing else.
	 */
	private MediaRecorder mediaRecorder;
	private File videoFile;
	private Calendar videoStartTime;
	/**
	 * Tracks which of the two video icons is showing, so the blink only swaps the image at the
	 * half-second boundaries.
	 */
	private boolean recordIndicatorOn;

	/**
	 * maxZoom is 0 when the camera has no zoom; zoomLevel is the raw driver index from 0 to
	 * maxZoom, while the seek bar shows either that raw index (maxZoom below 10) or a 0-10 scale.
	 */
	private int maxZoom;
	private int zoomLevel;
	private boolean zoomMode;

	private Timer videoTimer;
	private Timer idleTimer;
	/**
	 * Non-null while an overlay update is queued on uiHandler; the recording timer skips its tick
	 * until the UI thread has run and cleared it, so updates cannot pile up.
	 */
	private Runnable overlayUpdater;
	/**
	 * Reset by cancelPress on every user action; the idle timer compares it against the
	 * sleep-timer preference.
	 */
	private Calendar lastActivityTime;

	protected View largeInfoPanel;
	protected View smallInfoPanel;
	protected View savingIndicator;
	protected View focusIndicator;
	protected View gpsPanel;
	protected View zoomPanel;
	protected SeekBar zoomSeekBar;

	private TextView latitudeLabel;
	private TextView longitudeLabel;
	protected GpsProcessor locationTracker;

	/**
	 * Set after takeSnapshot calls takePicture directly and cleared in pictureCallback; while set,
	 * takeSnapshot refuses to start another shot.
	 */
	private boolean cameraBusy;

	/**
	 * Raw frames delivered by pictureCallback, held until the save task writes them or a rejected
	 * review discards them.
	 */
	private List<byte[]> pendingPhotos;
	/**
	 * Cleared when a snapshot starts and set once the last frame of the shot arrives, so a late
	 * auto-focus callback cannot trigger a second capture.
	 */
	private boolean pictureTaken;
	/**
	 * Picture format read when the shot completes; the save task uses it to pick the jpg or bmp
	 * extension.
	 */
	private int pictureFormat;
	private int burstCount;
	/**
	 * Set while the review activity is shown so onPause keeps the camera open; onResume clears it.
	 */
	private boolean reviewPending;

	/**
	 * Non-null from task creation until onPostExecute; takeSnapshot does nothing while a save is
	 * in progress.
	 */
	private AsyncTask<Void, Void, Void> saveTask;
	/**
	 * Time of the last successful auto-focus; takeSnapshot skips refocusing within 1500 ms of it.
	 */
	private long lastAutoFocusTime;
	/**
	 * True when a continuous focus mode is active, in which case focusRunnable and takeSnapshot
	 * never call autoFocus themselves.
	 */
	private boolean continuousFocus;
	private boolean focusLocked;

	private CompassDialog compassFragment;

	protected int getLayoutId() {
		return R.layout.activity_camera;
	}

	private boolean isCompassVisible() {
		// False until the compass fragment has been created at least once by toggleCompass.
		return compassFragment == null ? false : compassFragment.isVisible();
	}

	/**
	 * Button 1 click, checked in priority order: an open menu moves to the previous item, a
	 * visible compass shows the current heading, zoom mode zooms in, and otherwise the capture
	 * mode toggles between photo and video.
	 */
	private void onUpButton() {
		if (isModeActive()) {
			selectPreviousItem();
		} else {
			if (isCompassVisible()) {
				compassFragment.showCurrentHeading();
			} else {
				if (zoomMode) {
					// Zooming in stops at maxZoom, so further presses at full zoom change nothing.
					if (zoomLevel < maxZoom) {
						Camera.Parameters params = camera.getParameters();
						// Small zoom ranges move one driver step per press and show the raw level
						// on the seek bar.
						if (maxZoom < 10) {
							params.setZoom(++zoomLevel);
							zoomSeekBar.setProgress(zoomLevel);
						} else {
							// Larger ranges move a tenth of the range: with maxZoom 30 the step is
							// 3, so zoomLevel 27 becomes 30 and the seek bar shows 30 * 10 / 30 =
							// 10.
							int step = maxZoom / 10;
							zoomLevel = Math.min(maxZoom, zoomLevel + step);

							params.setZoom(zoomLevel);
							zoomSeekBar.setProgress(zoomLevel * 10 / maxZoom);
						}
						camera.setParameters(params);
					}
				} else {
					switch (captureMode) {
					case Burst:
					case SingleShot:
						setCaptureMode(CameraMode.Video);
						break;
					// Leaving Video stops any running recording first, because setCaptureMode
					// releases and reopens the camera when switching away from Video.
					case Video:
						if (isRecording()) {
							stopVideo();
						}
						setCaptureMode(CameraMode.SingleShot);
						break;

					}
				}
			}
		}
	}

	/**
	 * Button 2 click: advances an open menu, otherwise takes a photo or starts or stops a
	 * recording depending on the capture mode.
	 */
	private void onShutterButton() {

		if (isModeActive()) {
			selectNextItem();
		} else {
			switch (captureMode) {
			case Burst:
				// Burst resets its frame counter before the first frame; pictureCallback
				// increments it and keeps shooting until the preference count is reached.
				burstCount = 0;
				takeSnapshot();
				break;
			case SingleShot:
				takeSnapshot();
				break;
			case Video:
				// The recorder field doubles as the recording flag, so the same button both starts
				// and stops video.
				if (mediaRecorder == null) {
					startVideo();
				} else {
					stopVideo();
				}
				break;

			}
		}
	}

	/**
	 * Button 3 click: confirms an open menu, does nothing while the compass is visible, zooms out
	 * in zoom mode, and otherwise opens the playback activity.
	 */
	private void onDownButton() {
		if (isModeActive()) {
			confirmSelection();
		} else {
			if (!isCompassVisible()) {
				if (zoomMode) {
					if (zoomLevel > 0) {
						Camera.Parameters params = camera.getParameters();
						if (maxZoom < 10) {
							params.setZoom(--zoomLevel);
							zoomSeekBar.setProgress(zoomLevel);
						} else {

							// Mirrors zooming in: with maxZoom 30 the step is 3, so zoomLevel 2
							// clamps to 0 and the seek bar shows 0.
							int step = maxZoom / 10;
							zoomLevel = Math.max(0, zoomLevel - step);

							params.setZoom(zoomLevel);
							zoomSeekBar.setProgress(zoomLevel * 10 / maxZoom);
						}
						camera.setParameters(params);
					}
				} else {
					startActivity(new Intent(getBaseContext(),
							PlaybackActivity.class));
				}
			}
		}
	}

	/**
	 * Button 4 click. In photo modes it toggles a focus lock on the frame centre; in Video it only
	 * refocuses on the centre. Locking prefers FIXED then AUTO focus; unlocking prefers
	 * CONTINUOUS_PICTURE, then AUTO, then FIXED. If none of the candidate modes is supported, the
	 * focus mode and continuousFocus keep their previous values.
	 */
	private void toggleFocusLock() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<String> modes = params.getSupportedFocusModes();

			if (captureMode != CameraMode.Video) {
				if (!focusLocked) {
					if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
						continuousFocus = false;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						continuousFocus = false;
					}

					// Center focus area
					List<Camera.Area> areas = new ArrayList<Camera.Area>();
					// Focus areas use driver coordinates where -1000..1000 span the frame, so this
					// 100 by 100 square covers the central 5% of each dimension, with weight 1.
					areas.add(new Camera.Area(new Rect(-50, -50, 50, 50), 1));
					params.setFocusAreas(areas);

					camera.setParameters(params);
					focusLocked = true;

					if (focusLockImage != null) {
						focusLockImage.setVisibility(View.VISIBLE);
					}

					// Runs auto-focus once on the new centre area; focusRunnable does nothing if
					// continuousFocus is still true.
					focusRunnable.run();
				} else {
					// Unlock focus
					params.setFocusAreas(null);
					if (modes
							.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						continuousFocus = true;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						continuousFocus = false;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
						continuousFocus = false;
					}

					camera.setParameters(params);
					uiHandler.removeCallbacks(focusRunnable);
					focusLocked = false;

					focusIndicator.setVisibility(View.INVISIBLE);
					if (focusLockImage != null) {
						focusLockImage.setVisibility(View.INVISIBLE);
					}

					// AUTO and FIXED do not refocus on their own, so one auto-focus pass is run
					// immediately after unlocking.
					if (!continuousFocus) {
						camera.autoFocus(focusDoneCallback);
					}
				}
			} else {
				// Center focus area
				List<Camera.Area> areas = new ArrayList<Camera.Area>();
				areas.add(new Camera.Area(new Rect(-50, -50, 50, 50), 1));
				params.setFocusAreas(areas);

				camera.setParameters(params);

				focusRunnable.run();
			}
		}
	}

	/**
	 * Button 1 long press: closes the compass if visible, otherwise toggles zoom mode unless a
	 * menu is open.
	 */
	private void onModeButton() {
		if (isCompassVisible()) {
			toggleCompass();
		} else if (!isModeActive()) {
			toggleZoom();
		}
	}

	/**
	 * Button 2 long press opens the SleepActivity screen, but only when neither the compass nor a
	 * menu is showing.
	 */
	private void onPlaybackButton() {
		if (!isCompassVisible() && !isModeActive()) {
			openPlayback();
		}
	}

	/**
	 * Button 3 long press: steps back in an open menu, or closes compass and zoom mode before
	 * opening the settings menu so the buttons start from their default images.
	 */
	private void onSettingsButton() {
		if (isModeActive()) {
			goBack();
		} else {
			if ((compassFragment != null) && compassFragment.isVisible()) {
				toggleCompass();
			}
			if (zoomMode) {
				toggleZoom();
			}
			showItemDialog();
		}
	}

	/**
	 * Button 4 long press has no action.
	 */
	private void onEmptyAction() {
	}

	private void toggleCompass() {
		// Counts as user activity, restarting the idle period.
		cancelPress();

		if (compassFragment == null) {
			compassFragment = new CompassDialog();
		}

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Closing restores button 1 to the zoom or plain mode image and button 2 to the record or
		// shoot image of the current mode; opening swaps them to the compass-screen images.
		if (compassFragment.isVisible()) {
			ft.remove(compassFragment);

			// The zoom image is shown only when the open camera reported a zoom range.
			if (maxZoom > 0) {
				setButtonBackground(R.drawable.ic_button_mode_zoom, 1);
			} else {
				setButtonBackground(R.drawable.ic_button_mode, 1);
			}
			if (captureMode == CameraMode.Video) {
				setButtonBackground(R.drawable.ic_button_record_sleep, 2);
			} else {
				setButtonBackground(R.drawable.ic_button_shoot_sleep, 2);
			}
		} else {
			ft.add(android.R.id.content, compassFragment, "compass");

			setButtonBackground(R.drawable.ic_button_heading_camera, 1);
			if (captureMode == CameraMode.Video) {
				setButtonBackground(R.drawable.ic_button_record, 2);
			} else {
				setButtonBackground(R.drawable.ic_button_camera, 2);
			}
		}

		ft.commit();
	}

	/**
	 * Zoom mode needs a purchase whose tier compares at or above AdvancedCamera; otherwise a
	 * dialog explains why and closes itself after 5000 ms. Entering zoom mode syncs the seek bar
	 * with the same scaling as the up and down buttons.
	 */
	private void toggleZoom() {
		if (PurchaseHolder.purchase != null) {
			if (PurchaseHolder.purchase.getCurrentComputerTier().compareTo(
					CameraLicenseType.AdvancedCamera) >= 0) {
				if (!zoomMode) {
					zoomMode = true;
					setButtonBackground(R.drawable.ic_button_camera_zoom, 1);
					setButtonBackground(R.drawable.ic_button_settings_zoom_out, 3);

					// Example: maxZoom 30 and zoomLevel 9 show 9 * 10 / 30 = 3 on the 10-step bar.
					if (maxZoom < 10) {
						zoomSeekBar.setProgress(zoomLevel);
					} else {
						zoomSeekBar.setProgress(zoomLevel * 10 / maxZoom);
					}

					zoomPanel.setVisibility(View.VISIBLE);
				} else {
					zoomMode = false;
					setButtonBackground(R.drawable.ic_button_mode_zoom, 1);
					setButtonBackground(R.drawable.ic_button_settings_playback, 3);
					zoomPanel.setVisibility(View.INVISIBLE);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.dialog_license_advcam_required_title);
				builder.setMessage(R.string.dialog_license_advcam_required_msg);

				final AlertDialog dialog = builder.show();
				// Closes the dialog after 5 seconds if the user has not dismissed it.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						dialog.cancel();
					}
				}, 5000);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setTitle(R.string.dialog_license_unavailable_title);
			builder.setMessage(R.string.dialog_license_unavailable_msg);

			final AlertDialog dialog = builder.show();
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dialog.cancel();
				}
			}, 5000);
		}
	}

	/** Create a File for saving a photo or video */
	private File createOutputFile(String extension) {
		// Returns null when storage write permission is missing or the target directory cannot be
		// created; otherwise returns a not-yet-existing file path. Storage index 0 means the
		// public Pictures directory under the app name, and any other index selects a secondary
		// storage root.
		File dest = null;
		String appName = getString(R.string.app_name);

		int storageIndex = CameraPrefs.getSavingLocation(this);
		if (PermissionHelper.hasPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
			if (storageIndex != 0) {
				// Extended storage
				if (Build.VERSION.SDK_INT < 19) {
					// SECONDARY_STORAGE holds a colon-separated list of storage roots
					String secondaryStorage = System.getenv("SECONDARY_STORAGE");
					if (!StreamUtils.isEmpty(secondaryStorage)) {
						String storage[] = secondaryStorage.split(":");
						int index = storageIndex - 1;
						if ((index >= 0) && (index < storage.length)) {
							dest = new File(storage[index]
									+ "/Android/data/" + getPackageName()
									+ "/files", appName);
						}
					}
				} else {
					// Use getExternalFilesDirs to enumerate directories
					File storage[] = getExternalFilesDirs(appName);
					if (storage != null) {
						if ((storageIndex > 0) && (storageIndex < storage.length)) {
							dest = storage[storageIndex];
						}
					}
				}

				// A secondary directory that cannot be created is dropped, so the default storage
				// below is used instead.
				if (dest != null) {
					if (!dest.exists()) {
						if (!dest.mkdirs()) {
							dest = null;
						}
					}
				}
			}

			// Default storage
			if (dest == null) {
				dest = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						appName);

				// The toast is posted to uiHandler because this method also runs on the save
				// task's background thread; resetting the preference to 0 makes later calls go
				// straight to default storage.
				if (storageIndex != 0) {
					// Selected storage is unavailable; reset the preference
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast toast = Toast
									.makeText(
											CameraActivity.this,
											R.string.toast_error_missing_secondary_storage,
											Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					});

					CameraPrefs.setSavingLocation(0, this);
				}
			}

			// Create the storage directory if it does not exist
			if (!dest.exists()) {
				if (!dest.mkdirs()) {
					Log.d(appName, "failed to create directory");
					return null;
				}
			}

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS")
					.format(new Date());
			File mediaFile;
			// Only the mp4 extension gets the VID_ prefix; every other extension gets IMG_.
			if (extension.equals("mp4")) {
				mediaFile = new File(dest.getPath() + File.separator + "VID_"
						+ timeStamp + "." + extension);
			} else {
				mediaFile = new File(dest.getPath() + File.separator + "IMG_"
						+ timeStamp + "." + extension);
			}
			// Burst frames saved within the same millisecond get a running number instead of
			// overwriting each other.
			String mediaPath = mediaFile.getPath();
			// Example: if IMG_<stamp>.jpg exists the next candidate is IMG_<stamp>_1.jpg, then _2,
			// until a free name is found.
			for (int i = 1; mediaFile.exists(); i++) {
				mediaFile = new File(mediaPath.replace("." + extension, "_" + i + "." + extension));
			}

			dest = mediaFile;
		} else {
			Log.d(appName, "Cannot save file: permission not granted");
		}

		return dest;
	}

	/**
	 * Updates icon, label and button images only for panel sizes 1 and 2, then stores the mode in
	 * memory and in preferences. The camera is reopened only when crossing between photo and
	 * video, because openCamera chooses focus modes and builds the preview from captureMode; Burst
	 * and SingleShot switch without reopening. On the first call captureMode is still null, so a
	 * stored Video mode reopens the camera while a stored photo mode does not.
	 */
	private void setCaptureMode(CameraMode mode) {
		boolean cameraSetupNeeded = false;
		switch (mode) {
		case SingleShot:
			cameraSetupNeeded = captureMode == CameraMode.Video;

			if ((modeIconSize == 1) || (modeIconSize == 2)) {
				if (modeIconSize == 1) {
					modeIcon.setImageResource(R.drawable.ic_camera);
				} else if (modeIconSize == 2) {
					modeIcon.setImageResource(R.drawable.ic_camera_large);
				}
				modeLabel.setText(R.string.label_cameramode_singleshot_short);

				if (maxZoom > 0) {
					setButtonBackground(R.drawable.ic_button_mode_zoom, 1);
				} else {
					setButtonBackground(R.drawable.ic_button_mode, 1);
				}
				setButtonBackground(R.drawable.ic_button_shoot_sleep, 2);
			}
			break;
		case Burst:
			cameraSetupNeeded = captureMode == CameraMode.Video;

			if ((modeIconSize == 1) || (modeIconSize == 2)) {
				if (modeIconSize == 1) {
					modeIcon.setImageResource(R.drawable.ic_camera);
				} else if (modeIconSize == 2) {
					modeIcon.setImageResource(R.drawable.ic_camera_large);
				}
				modeLabel.setText(R.string.label_cameramode_burst_short);

				if (maxZoom > 0) {
					setButtonBackground(R.drawable.ic_button_mode_zoom, 1);
				} else {
					setButtonBackground(R.drawable.ic_button_mode, 1);
				}
				setButtonBackground(R.drawable.ic_button_shoot_sleep, 2);
			}
			break;
		case Video:
			cameraSetupNeeded = captureMode != CameraMode.Video;

			if ((modeIconSize == 1) || (modeIconSize == 2)) {
				if (modeIconSize == 1) {
					modeIcon.setImageResource(R.drawable.ic_video);
				} else if (modeIconSize == 2) {
					modeIcon.setImageResource(R.drawable.ic_video_large);
				}
				modeLabel.setText(R.string.label_cameramode_video_short);

				if (maxZoom > 0) {
					setButtonBackground(R.drawable.ic_button_mode_zoom, 1);
				} else {
					setButtonBackground(R.drawable.ic_button_mode, 1);
				}
				setButtonBackground(R.drawable.ic_button_record_sleep, 2);
			}
			break;
		}
		// Assigned before the reopen below, since openCamera reads captureMode.
		captureMode = mode;
		CameraPrefs.setCameraMode(mode, this);

		// Ensure all necessary permissions are granted
		if (cameraSetupNeeded) {
			// Reopens only when requestPermissions returns true; otherwise
			// onRequestPermissionsResult opens the camera once CAMERA and RECORD_AUDIO are
			// granted.
			if (PermissionHelper.requestPermissions(this,
					R.string.dialog_rationale_camera_permissions,
					new String[] { Manifest.permission.CAMERA,
							Manifest.permission.RECORD_AUDIO,
							Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
				releaseCamera();
				openCamera();
			}
		}
	}

	/**
	 * Opens the first camera whose facing matches the preference, falling back to camera 0, then
	 * inserts the preview and configures zoom, picture size, flash and focus before starting
	 * location. It assigns the camera field without releasing an existing one, so the reopen paths
	 * call releaseCamera first.
	 */
	private void openCamera() {
		PackageManager pm = getPackageManager();
		// Look for the preferred camera only if the camera feature is available
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			try {
				// Use the preferred camera facing
				int cameraFacing = CameraPrefs.getCameraFacingDir(this);
				int numCameras = Camera.getNumberOfCameras();
				for (int i = 0; i < numCameras; i++) {
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(i, info);
					if (info.facing == cameraFacing) {
						camera = Camera.open(i);
						cameraId = i;
						cameraBusy = false;
						break;
					}
				}
			} catch (Exception e) {
				Log.d("CameraActivity", "Error accessing camera: " + e.getMessage());
			}
		} else {
			Log.d("CameraActivity", "No Camera Detected!");
		}
		// Also reached when the camera feature is missing, no camera matched the preferred facing,
		// or opening it threw.
		if ((camera == null) && (Camera.getNumberOfCameras() > 0)) {
			// Fall back to the first camera
			try {
				camera = Camera.open(0);
				cameraId = 0;
			} catch (Exception e) {
				Log.d("CameraActivity", "Error accessing camera: " + e.getMessage());
			}
		}
		if (camera != null) {
			// Create our Preview view
			cameraPreview = new CameraPreview(this, camera, captureMode);
			cameraPreview
					.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// Add the preview under the controls view
			RelativeLayout preview = ((RelativeLayout) findViewById(R.id.camera_preview));
			// Index 0 draws the preview beneath the overlay views already in the layout.
			preview.addView(cameraPreview, 0);

			// Setup camera parameters
			Camera.Parameters params = camera.getParameters();

			// Check zoom capability
			if (params.isZoomSupported()) {
				maxZoom = params.getMaxZoom();
				zoomLevel = 0;
				params.setZoom(zoomLevel);

				if (maxZoom < 10) {
					// Ranges below 10 map one seek bar step to one driver step.
					zoomSeekBar.setMax(maxZoom);
				} else {
					// Scale the seek bar to 10 steps
					zoomSeekBar.setMax(10);
				}
			} else {
				maxZoom = 0;
				zoomLevel = 0;
			}

			// Pick the largest picture resolution matching the screen aspect
			List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
			Camera.Size optimalSize = null;

			Point resolution = new Point();
			getWindowManager().getDefaultDisplay().getSize(resolution);

			// The screen aspect is normalised to at least 1, e.g. 1080x1920 gives 0.5625, inverted
			// to about 1.778 with invertAspect true.
			float screenAspect = (float) resolution.x / (float) resolution.y;
			boolean invertAspect;
			if (screenAspect < 1.0f) {
				screenAspect = 1.0f / screenAspect;
				invertAspect = true;
			} else {
				invertAspect = false;
			}

			// Only sizes within 0.01 of the screen aspect qualify, and the largest area wins; for
			// about 1.778 a 1920x1080 size qualifies (1.7778) but 1600x1200 (1.333) does not.
			for (Camera.Size size : pictureSizes) {
				float sizeAspect = (float) size.width / (float) size.height;

				if (Math.abs(screenAspect - sizeAspect) < 0.01f) {
					if ((optimalSize == null)
							|| (size.width * size.height > optimalSize.width
									* optimalSize.height)) {
						optimalSize = size;
					}
				}
			}
			// If no size matches, the driver's default picture size and rotation are left
			// unchanged.
			if (optimalSize != null) {
				params.setPictureSize(optimalSize.width, optimalSize.height);
				// A portrait screen rotates saved pictures by 90 degrees.
				if (invertAspect) {
					params.setRotation(90);
				} else {
					params.setRotation(0);
				}
			}

			// Disable flash by default
			if (params.getSupportedFlashModes() != null
					&& params.getSupportedFlashModes().contains(
							Camera.Parameters.FLASH_MODE_OFF)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}

			// Video prefers CONTINUOUS_VIDEO, photo modes prefer CONTINUOUS_PICTURE, each falling
			// back to AUTO then FIXED; continuousFocus records whether the camera focuses by
			// itself.
			List<String> modes = params.getSupportedFocusModes();
			if (modes != null) {
				if (captureMode == CameraMode.Video) {
					if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						continuousFocus = true;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						continuousFocus = false;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
						continuousFocus = false;
					}
				} else {
					if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						continuousFocus = true;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						continuousFocus = false;
					} else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
						continuousFocus = false;
					}
				}
			}

			// A rejected parameter set keeps the camera and preview open and only shows a toast.
			try {
				camera.setParameters(params);
			} catch (RuntimeException e) {
				Toast.makeText(this,
						R.string.toast_error_camera_initialization,
						Toast.LENGTH_LONG).show();
				Log.w("CameraActivity", e);
			}

			// Initialize GPS and location-related stuff
			initLocation();
		} else {
			Toast.makeText(this, "Error while acquiring camera.", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Does nothing for a camera or preview that is already gone, so it can be called before every
	 * reopen.
	 */
	private void releaseCamera() {
		if (camera != null) {
			// stop the preview
			camera.stopPreview();
			// release the camera for other applications
			camera.release();
			camera = null;
		}

		if (cameraPreview != null) {
			// remove the camera preview
			RelativeLayout preview = ((RelativeLayout) findViewById(R.id.camera_preview));
			preview.removeView(cameraPreview);
			cameraPreview = null;
		}
	}

	/**
	 * Clears the previous fix and, with fine-location permission, feeds the last known GPS and
	 * network fixes to locationTracker. Live updates are requested only when the GPS preference is
	 * on: GPS every 10 s or 5 m, network every 60 s or 20 m.
	 */
	protected void initLocation() {
		locationTracker.clearLastLocation();
		if (PermissionHelper.hasPermissions(this,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
			LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> locProviders = locManager.getAllProviders();
			if (locProviders != null) {
				if (locProviders.contains(LocationManager.GPS_PROVIDER)) {
					if (CameraPrefs.isGpsEnabled(this)) {
						locManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 10000, 5, gpsListener);
					}
					locationTracker.processLocation(locManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER));
				}
				if (locProviders.contains(LocationManager.NETWORK_PROVIDER)) {
					if (CameraPrefs.isGpsEnabled(this)) {
						locManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 60000, 20,
								networkListener);
					}
					locationTracker.processLocation(locManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
				}
			}

			// The panel is shown here only when GPS is enabled; locationCallback also shows it
			// when a fix is accepted.
			if (CameraPrefs.isGpsEnabled(this)) {
				gpsPanel.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Both location listeners only forward fixes to locationTracker, which decides whether to
	 * accept them.
	 */
	private LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationTracker.processLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationTracker.processLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Called for fixes GpsProcessor accepts. Shows the GPS panel unless a menu is open, prints
	 * coordinates with 2 decimals, and writes the fix into the camera parameters so captured
	 * pictures carry it.
	 */
	private GpsProcessor.Listener locationCallback = new GpsProcessor.Listener() {
		@Override
		public void onLocationAccepted(Location location) {
			if ((gpsPanel.getVisibility() != View.VISIBLE) && !isModeActive()) {
				gpsPanel.setVisibility(View.VISIBLE);
			}

			latitudeLabel.setText(CoordinateFormatter.formatLatitude(
					location.getLatitude(), 2));
			longitudeLabel.setText(CoordinateFormatter.formatLongitude(
					location.getLongitude(), 2));

			// Tag pictures with the current position
			if (camera != null) {
				try {
					Camera.Parameters params = camera.getParameters();
					params.removeGpsData();
					params.setGpsLongitude(location.getLongitude());
					params.setGpsLatitude(location.getLatitude());
					params.setGpsAltitude(location.getAltitude());
					// Location times are in milliseconds, while the camera takes the GPS timestamp
					// in seconds.
					params.setGpsTimestamp(location.getTime() / 1000);
					camera.setParameters(params);
				} catch (RuntimeException e) {
				}
			}
		}
	};

	/**
	 * Used by takeSnapshot when focus is not recent: it first runs focusDoneCallback to record the
	 * focus time and hide the indicator, then shoots only on success and only if this shot has not
	 * already produced its picture.
	 */
	private Camera.AutoFocusCallback shutterAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Shot happens only if auto-focus has completed.
			focusDoneCallback.onAutoFocus(success, camera);
			if (success && !pictureTaken) {
				camera.takePicture(shutterCallback, null, pictureCallback);
			}
		}
	};

	/**
	 * Records the time of a successful focus for takeSnapshot's 1500 ms window and hides the focus
	 * indicator; a failed focus changes nothing.
	 */
	private Camera.AutoFocusCallback focusDoneCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				Log.d("CameraActivity", "Auto-focus moved");
				lastAutoFocusTime = Calendar.getInstance().getTimeInMillis();

				if (focusIndicator.getVisibility() == View.VISIBLE) {
					focusIndicator.setVisibility(View.INVISIBLE);
				}

				if (captureMode == CameraMode.Video) {
					// Clear the focus area once focused in video mode
					Camera.Parameters params = CameraActivity.this.camera
							.getParameters();
					params.setFocusAreas(null);
					CameraActivity.this.camera.setParameters(params);
				}

			}
		}
	};

	/**
	 * Shows the focus indicator and starts one auto-focus pass; it does nothing when there is no
	 * camera or continuous focus is active.
	 */
	private Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			// Start auto-focus if not in continuous focus mode
			if ((camera != null) && !continuousFocus) {
				focusIndicator.setVisibility(View.VISIBLE);
				camera.autoFocus(focusDoneCallback);
			}
		}
	};

	/**
	 * Does nothing without a camera, while a save task runs, or while a direct capture is in
	 * flight. Example: a successful focus 800 ms ago, a focus lock or continuous focus shoots at
	 * once; a focus 2000 ms ago in AUTO mode runs auto-focus first and shoots from
	 * shutterAutoFocusCallback.
	 */
	public void takeSnapshot() {

		if ((camera != null) && (saveTask == null)) {
			if (cameraBusy) {
				Log.d("CameraActivity", "takeSnapshot blocked - camera is busy.");
				return;
			} else {
				long now = Calendar.getInstance().getTimeInMillis();
				pictureTaken = false;
				if ((now - lastAutoFocusTime < 1500) || focusLocked
						|| continuousFocus) {
					// Shot capture
					camera.takePicture(shutterCallback, null, pictureCallback);

					// Camera stays busy until the picture callback runs
					cameraBusy = true;
				} else {
					// Use callback to schedule a delayed capture when AF has
					// completed
					camera.autoFocus(shutterAutoFocusCallback);
				}
			}
		}
	}

	/**
	 * Buffers each frame and restarts the preview, which stops after takePicture. Example with a
	 * burst preference of 5: frames 1 to 4 update the counter and shoot again, and frame 5 makes
	 * burstCount 5, which ends the shot. SingleShot finishes at the first frame.
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			pendingPhotos.add(data);
			cameraBusy = false;

			CameraActivity.this.camera.startPreview();

			// Repeat shots in Burst mode
			if ((captureMode == CameraMode.Burst)
					&& (++burstCount < CameraPrefs.getBurstCount(CameraActivity.this))) {
				if (counterLabel != null) {
					counterLabel.setText(String.format("%d", burstCount));
				}
				CameraActivity.this.camera.takePicture(shutterCallback, null, pictureCallback);
			} else {
				if (counterLabel != null) {
					counterLabel.setText("");
				}
				pictureFormat = CameraActivity.this.camera.getParameters().getPictureFormat();

				if (CameraPrefs.isSavingPhotos(CameraActivity.this)) {
					reviewPending = true;
					Intent i = new Intent(getBaseContext(), CameraReviewActivity.class);
					// The review activity receives only the last frame through its static field,
					// while pendingPhotos still holds every frame; its result arrives in
					// onActivityResult with request code 1.
					CameraReviewActivity.pictureData = data;
					startActivityForResult(i, 1);
				} else {
					// Start saving in background
					startSaveTask().execute();
				}
				pictureTaken = true;
			}
		}
	};

	/**
	 * Plays the slow flash for single shots and the fast one for bursts; video shows no flash.
	 */
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Animation flashAnim = null;
			if (captureMode == CameraMode.SingleShot) {
				flashAnim = shutterFlashAnim;
			} else if (captureMode == CameraMode.Burst) {
				flashAnim = shutterFlashFastAnim;
			}

			if (flashAnim != null) {
				shutterFlashView.startAnimation(flashAnim);
			}
		}
	};

	/**
	 * Refreshes the time and battery readout and reposts itself every 60 seconds; onResume starts
	 * it and onPause removes it.
	 */
	private Runnable clockUpdater = new Runnable() {
		@Override
		public void run() {

			Date currentTime = new Date();
			DateFormat timeFormat = DateFormat
					.getTimeInstance(DateFormat.SHORT);
			timeLabel.setText(timeFormat.format(currentTime));

			// Update battery status
			Intent battIntent = registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			float level = battIntent.getIntExtra(
					BatteryManager.EXTRA_LEVEL, -1);
			float scale = battIntent.getIntExtra(
					BatteryManager.EXTRA_SCALE, -1);
			level /= scale;

			// Rounds the level down to a multiple of 5: a level of 0.73 gives 14.6, truncated to
			// 14, shown as 70%.
			int percent = (int) (level * 20f) * 5;
			batteryLabel.setText(String.format("%d%%", percent));

			// Eight battery images, each chosen by the first threshold the level exceeds; 0.73
			// selects the 71 image.
			if (level > 0.95f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_100);
			} else if (level > 0.8f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_85);
			} else if (level > 0.65f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_71);
			} else if (level > 0.5f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_57);
			} else if (level > 0.35f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_43);
			} else if (level > 0.2f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_28);
			} else if (level > 0.05f) {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_15);
			} else {
				batteryImage.setImageResource(R.drawable.stat_sys_battery_0);
			}

			// Reschedule
			uiHandler.postDelayed(this, 60 * 1000);
		}
	};

	public boolean isRecording() {
		return mediaRecorder != null;
	}

	/**
	 * Follows the MediaRecorder order: stop the preview and unlock the camera before handing it
	 * over, set sources before the profile, and set the output file and preview surface before
	 * prepare and start. Any running recording is stopped first.
	 */
	public void startVideo() {
		Log.d("CameraActivity", "startVideo");

		if (camera == null) {
			return;
		}

		if (isRecording()) {
			// Stop the current recording
			stopVideo();
		}

		// Step 1: Unlock and set camera to MediaRecorder
		camera.stopPreview();
		camera.unlock();

		mediaRecorder = new MediaRecorder();
		mediaRecorder.setCamera(camera);

		// Step 2: Set sources
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Step 3: Set a CamcorderProfile
		CamcorderProfile profile;
		if (cameraId == -1) {
			// -1 means no camera id was recorded, so the default camera's high-quality profile is
			// used.
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		} else {
			profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
		}
		mediaRecorder.setProfile(profile);
		mediaRecorder.setVideoFrameRate(profile.videoFrameRate);

		// Picks the file extension from the profile's container format, defaulting to mp4.
		switch (profile.fileFormat) {
		case MediaRecorder.OutputFormat.MPEG_4:
			videoFile = createOutputFile("mp4");
			break;
		case MediaRecorder.OutputFormat.RAW_AMR:
			videoFile = createOutputFile("amr");
			break;
		case MediaRecorder.OutputFormat.AMR_WB:
			videoFile = createOutputFile("amr");
			break;
		case MediaRecorder.OutputFormat.AAC_ADTS:
			videoFile = createOutputFile("aac");
			break;
		case MediaRecorder.OutputFormat.THREE_GPP:
			videoFile = createOutputFile("3gp");
			break;
		default:
			videoFile = createOutputFile("mp4");
			break;
		}

		// When no output file could be created, none is set on the recorder.
		if (videoFile != null) {
			mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
		}

		// Step 5: Set the preview output
		mediaRecorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());

		// Step 6: Prepare configured MediaRecorder
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Start video timer immediately
			videoTimer = new Timer();
			videoStartTime = Calendar.getInstance();
			// Ticks every 100 ms from the start, driving the counter and the blinking record icon.
			videoTimer.schedule(createRecordingTimerTask(), 0, 100);
		} catch (IllegalStateException e) {
			Log.d("CameraActivity",
					"IllegalStateException preparing MediaRecorder: " + e.getMessage());
			stopVideo();
			camera.lock();
		} catch (IOException e) {
			Log.d("CameraActivity",
					"IOException preparing MediaRecorder: " + e.getMessage());
			stopVideo();
			camera.lock();
		}
	}

	/**
	 * Runs on the Timer thread and only computes values; the UI changes go to uiHandler in
	 * overlayUpdater. Ticks are skipped while a previous update is still queued.
	 */
	private TimerTask createRecordingTimerTask() {
		return new TimerTask() {

			@Override
			public void run() {
				if (isRecording() && (overlayUpdater == null)) {
					boolean terminate = false;

					Calendar now = Calendar.getInstance();
					long elapsed = now.getTimeInMillis()
							- videoStartTime.getTimeInMillis();

					float displayTime = elapsed / 1000.0f;
					// With the video timer on, the counter counts down: a 30 s limit and 12,300 ms
					// elapsed show 17.7, and reaching 0 stops the recording.
					if (CameraPrefs.isVideoTimerOn(CameraActivity.this)) {
						displayTime = CameraPrefs.getVideoTimer(CameraActivity.this)
								- displayTime;
						if (displayTime <= 0) {
							displayTime = 0.0f;
							terminate = true;
						}
					}

					int modeIconResId = -1;
					boolean modeIconChanged = false;
					// The first half of each second shows the plain icon and the second half the
					// recording icon; e.g. 1,700 ms elapsed (700 past the second) with the
					// indicator off switches to the recording icon.
					if (recordIndicatorOn && ((elapsed % 1000) < 500)) {
						if (modeIconSize == 1) {
							modeIconResId = R.drawable.ic_video;
						} else if (modeIconSize == 2) {
							modeIconResId = R.drawable.ic_video_large;
						}
						recordIndicatorOn = false;
						modeIconChanged = true;
					} else if (!recordIndicatorOn && ((elapsed % 1000) > 500)) {
						if (modeIconSize == 1) {
							modeIconResId = R.drawable.ic_video_rec;
						} else if (modeIconSize == 2) {
							modeIconResId = R.drawable.ic_video_rec_large;
						}
						recordIndicatorOn = true;
						modeIconChanged = true;
					}

					// Copies into finals so the posted runnable sees this tick's values.
					final boolean modeIconChangedF = modeIconChanged;
					final int modeIconResIdF = modeIconResId;

					final boolean terminateF = terminate;
					final String timeVal = String.format("%.1f", displayTime);
					overlayUpdater = new Runnable() {
						@Override
						public void run() {
							if (counterLabel != null) {
								counterLabel.setText(timeVal);
							}

							if (modeIconChangedF && (modeIconResIdF >= 0)) {
								modeIcon.setImageResource(modeIconResIdF);
							}

							// Cleared before stopVideo so the next tick may post again and
							// stopVideo finds nothing to remove.
							overlayUpdater = null;
							if (terminateF) {
								stopVideo();
							}
						}
					};

					uiHandler.post(overlayUpdater);
				}
			}
		};
	}

	/**
	 * On a successful stop the file is handed to MediaManager; if stop throws, the recorder is
	 * still released and the partial file deleted. Either way the timer, any queued overlay
	 * update, the counter and the record icon are reset.
	 */
	public void stopVideo() {
		Log.d("CameraActivity", "stopVideo");
		if (isRecording()) {
			try {
				mediaRecorder.stop();
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;

				if (videoFile != null) {
					MediaManager.scanMediaFile(videoFile, this);
					videoFile = null;
				}
			} catch (RuntimeException e) {
				mediaRecorder.reset();
				mediaRecorder.release();
				mediaRecorder = null;
				if (videoFile != null) {
					videoFile.delete();
					videoFile = null;
				}
				Log.w("CameraActivity", e);
			}
			// Stop the video timer
			if (videoTimer != null) {
				videoTimer.cancel();
			}
			if (overlayUpdater != null) {
				uiHandler.removeCallbacks(overlayUpdater);
				overlayUpdater = null;
			}
			if (counterLabel != null) {
				counterLabel.setText("");
			}

			if (modeIconSize == 1) {
				modeIcon.setImageResource(R.drawable.ic_video);
			} else if (modeIconSize == 2) {
				modeIcon.setImageResource(R.drawable.ic_video_large);
			}
			recordIndicatorOn = false;
		}
	}

	/**
	 * Checks every second on the Timer thread; while not recording, more seconds of inactivity
	 * than the sleep-timer preference opens SleepActivity. With a 60 s timer it fires at 61 s, and
	 * cancelPress then restarts the count.
	 */
	private TimerTask createIdleTimerTask() {
		return new TimerTask() {
			@Override
			public void run() {
				if (!isRecording()) {
					Calendar now = Calendar.getInstance();
					int elapsedSeconds = (int) ((now.getTimeInMillis() - lastActivityTime
							.getTimeInMillis()) / 1000);

					if (elapsedSeconds > CameraPrefs.getSleepTimer(CameraActivity.this)) {
						cancelPress();
						openPlayback();
					}
				}
			}
		};
	}

	@Override
	protected void cancelPress() {
		lastActivityTime = Calendar.getInstance();
	}

	/**
	 * Menu mode 1 is the top level: indexes 0-2 open modes 2-4 (camera facing, photo options,
	 * orientation) and index 3 opens the compass. Mode 2 saves the facing and reopens the camera,
	 * mode 3 sets the photo capture mode, and mode 4 stores and applies 0 landscape or 1 portrait.
	 */
	@Override
	protected void onItemSelected(int mode, int index) {
		switch (mode) {
		case 1:
			if (index == 3) {
				hideItemDialog();
				toggleCompass();
			} else {
				// Index 0 maps to mode 2, 1 to 3 and 2 to 4, matching the labels in getItemState.
				this.pushMode(index + 2);
			}
			break;
		case 2:
			if (index == 0) {
				CameraPrefs.setCameraFacingDir(Camera.CameraInfo.CAMERA_FACING_BACK, this);
				hideItemDialog();
			} else if (index == 1) {
				CameraPrefs.setCameraFacingDir(Camera.CameraInfo.CAMERA_FACING_FRONT, this);
				hideItemDialog();
			}

			// Reopen the camera
			if (PermissionHelper.requestPermissions(this,
					R.string.dialog_rationale_camera_permissions,
					new String[] { Manifest.permission.CAMERA,
							Manifest.permission.RECORD_AUDIO,
							Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
				releaseCamera();
				openCamera();
			}
			break;
		case 3:
			if (index == 0) {
				setCaptureMode(CameraMode.SingleShot);
				hideItemDialog();
			} else if (index == 1) {
				setCaptureMode(CameraMode.Burst);
				hideItemDialog();
			}
			break;
		case 4:
			if (index == 0) {
				CameraPrefs.setCameraOrientation(0, this);
				ActivityHelper.setOrientation(this, 0);
				hideItemDialog();
			} else if (index == 1) {
				CameraPrefs.setCameraOrientation(1, this);
				ActivityHelper.setOrientation(this, 1);
				hideItemDialog();
			}
			break;
		}
	}

	/**
	 * Returns the string resource that labels each entry of the menu modes used by onItemSelected.
	 */
	@Override
	protected int getItemState(int mode, int index) {
		switch (mode) {
		case 1:
			switch (index) {
			case 0:
				return R.string.label_camdialog_cameratype;
			case 1:
				return R.string.label_camdialog_photoopts;
			case 2:
				return R.string.label_camdialog_orientation;
			case 3:
				return R.string.label_camdialog_compass;
			}
			break;
		case 2:
			switch (index) {
			case 0:
				return R.string.label_camdialog_cameratype_back;
			case 1:
				return R.string.label_camdialog_cameratype_front;
			}
			break;
		case 3:
			switch (index) {
			case 0:
				return R.string.label_camdialog_photoopts_single;
			case 1:
				return R.string.label_camdialog_photoopts_burst;
			}
			break;
		case 4:
			switch (index) {
			case 0:
				return R.string.label_camdialog_orientation_land;
			case 1:
				return R.string.label_camdialog_orientation_port;
			}
			break;
		}

		// 0 means no label for that mode and index.
		return 0;
	}

	/**
	 * Button numbers are the same 1-4 used with setButtonBackground.
	 */
	@Override
	protected void onButtonClicked(int button) {
		switch (button) {
		case 1:
			onUpButton();
			break;
		case 2:
			onShutterButton();
			break;
		case 3:
			onDownButton();
			break;
		case 4:
			toggleFocusLock();
			break;
		}
	}

	@Override
	protected void onButtonLongPressed(int button) {
		switch (button) {
		case 1:
			onModeButton();
			break;
		case 2:
			onPlaybackButton();
			break;
		case 3:
			onSettingsButton();
			break;
		case 4:
			onEmptyAction();
			break;
		}
	}

	protected void openPlayback() {
		Intent intent = new Intent(getBaseContext(), SleepActivity.class);
		startActivity(intent);
	}

	/**
	 * Request code 1 is the photo review: OK saves every buffered frame, and any other result
	 * discards them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				startSaveTask().execute();
			} else {
				pendingPhotos.clear();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the save task and stores it in saveTask before execute, so takeSnapshot is blocked as
	 * soon as saving is requested; onPostExecute clears it again.
	 */
	private AsyncTask<Void, Void, Void> startSaveTask() {
		saveTask = new AsyncTask<Void, Void, Void>() {
			protected Void saveAll(Void... params) {
				for (byte[] photoData : pendingPhotos) {
					// Write photo to file
					File pictureFile;
					// JPEG frames get a jpg name; any other format is written as raw bytes with a
					// bmp name.
					switch (pictureFormat) {
					case ImageFormat.JPEG:
						pictureFile = createOutputFile("jpg");
						break;
					default:
						pictureFile = createOutputFile("bmp");
						break;
					}
					if (pictureFile == null) {
						Log.d("CameraActivity",
								"Error creating media file, check storage permissions");
					} else {
						try {
							FileOutputStream fos = new FileOutputStream(pictureFile);
							fos.write(photoData);
							fos.close();
						} catch (FileNotFoundException e) {
							Log.d("CameraActivity", "File not found: " + e.getMessage());
						} catch (IOException e) {
							Log.d("CameraActivity",
									"Error accessing file: " + e.getMessage());
						}
						// Hands each written file to MediaManager.
						MediaManager.scanMediaFile(pictureFile, CameraActivity.this);
					}
				}
				// Cleared after the loop, so frames from the finished shot are not saved twice.
				pendingPhotos.clear();

				return null;
			}

			protected void hideSavingIndicator(Void param) {
				savingIndicator.setVisibility(View.INVISIBLE);
				saveTask = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				return saveAll(params);
			}

			@Override
			protected void onPostExecute(Void param) {
				hideSavingIndicator(param);
			}

			@Override
			protected void onPreExecute() {
				savingIndicator.setVisibility(View.VISIBLE);
			}
		};

		return saveTask;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base layout must contain the camera_preview layout that openCamera and releaseCamera
		// look up.
		setContentView(getLayoutId());

		Log.d("CameraActivity", "Build.MODEL:");
		Log.d("CameraActivity", Build.MODEL);
		Log.d("CameraActivity", "Build.MANUFACTURER:");
		Log.d("CameraActivity", Build.MANUFACTURER);
		Log.d("CameraActivity", "Build.PRODUCT:");
		Log.d("CameraActivity", Build.PRODUCT);

		ViewGroup previewParent = (ViewGroup) findViewById(R.id.camera_preview);

		LayoutInflater inflater = this.getLayoutInflater();

		// The overlay panels are built by CameraViews into the preview's parent layout, then
		// positioned below with dp margins converted to pixels for this display, e.g. 10 dp on a
		// density of 2.0 is 20 px.
		CameraViews.addMfButtonsView((ViewGroup) findViewById(android.R.id.content),
				inflater, CameraPrefs.getPhoneModel(this),
				CameraPrefs.getHousingModel(this));
		CameraViews.addDialogView(previewParent, inflater);
		gpsPanel = CameraViews.addGpsView(previewParent, inflater);
		largeInfoPanel = CameraViews.addModeView(previewParent, inflater,
				CameraViews.ViewSize.Large);
		smallInfoPanel = CameraViews.addModeView(previewParent, inflater,
				CameraViews.ViewSize.Small);
		savingIndicator = CameraViews.addStatusView(previewParent, inflater,
				R.string.label_camdialog_saving);
		zoomPanel = CameraViews.addZoomView(previewParent, inflater);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if ((largeInfoPanel != null) || (smallInfoPanel != null)) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.topMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			params.leftMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			if (largeInfoPanel != null) {
				largeInfoPanel.setLayoutParams(params);
			}
			if (smallInfoPanel != null) {
				smallInfoPanel.setLayoutParams(params);
			}
		}

		if (savingIndicator != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.bottomMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 88, metrics);
			params.rightMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 88, metrics);
			savingIndicator.setLayoutParams(params);
		}

		if (gpsPanel != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// In the natural rotation the GPS panel sits below the mode button; otherwise it sits
			// to its right, aligned to its bottom.
			if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
				params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.button_open_mode);
				params.addRule(RelativeLayout.BELOW, R.id.button_open_mode);
			} else {
				params.addRule(RelativeLayout.RIGHT_OF, R.id.button_open_mode);
				params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.button_open_mode);
				params.bottomMargin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
			}

			gpsPanel.setLayoutParams(params);
		}

		if (zoomPanel != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.leftMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 63, metrics);
			params.topMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 88, metrics);
			// In rotated layouts the zoom panel leaves 163 dp on the right instead of 63 dp.
			if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
				params.rightMargin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 63, metrics);
			} else {
				params.rightMargin = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 163, metrics);
			}
			zoomPanel.setLayoutParams(params);
		}

		pendingPhotos = new ArrayList<byte[]>();

		shutterFlashView = findViewById(R.id.shutter_flash);
		focusIndicator = findViewById(R.id.shutter_focus);

		initControls(savedInstanceState);

		latitudeLabel = (TextView) findViewById(R.id.label_latitude);
		longitudeLabel = (TextView) findViewById(R.id.label_longitude);

		focusIndicator.setVisibility(View.INVISIBLE);
		savingIndicator.setVisibility(View.INVISIBLE);
		shutterFlashView.setVisibility(View.INVISIBLE);

		zoomPanel.setVisibility(View.INVISIBLE);
		zoomSeekBar = (SeekBar) zoomPanel.findViewById(R.id.seek_zoom_level);

		shutterFlashAnim = AnimationUtils.loadAnimation(this, R.anim.shutter_flash);
		shutterFlashFastAnim = AnimationUtils.loadAnimation(this,
				R.anim.shutter_flash_fast);

		// One listener serves both flash animations, keeping the flash view visible only while an
		// animation runs.
		Animation.AnimationListener flashEndListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				shutterFlashView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				shutterFlashView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};

		shutterFlashAnim.setAnimationListener(flashEndListener);
		shutterFlashFastAnim.setAnimationListener(flashEndListener);

		gpsPanel.setVisibility(View.GONE);

		setButtonBackground(R.drawable.ic_button_mode_zoom, 1);
		setButtonBackground(R.drawable.ic_button_shoot_sleep, 2);
		setButtonBackground(R.drawable.ic_button_settings_playback, 3);
		setButtonBackground(R.drawable.ic_button_autofocus, 4);

		// Create UI update handler
		uiHandler = new Handler();
		// Reset here so startVideo's -1 check works until a camera is opened.
		cameraId = -1;
		cameraBusy = false;
		zoomMode = false;

		// Create LocationTracker
		locationTracker = new GpsProcessor();
		// Accepted fixes reach locationCallback, which updates the GPS panel and the camera's GPS
		// tags.
		locationTracker.setListener(locationCallback);

		// A crash-recovery extra in the starting intent shows an explanatory dialog that closes on
		// an outside touch.
		if (getIntent().hasExtra("com.galrelin.common.camera.activities.CRASH_RECOVERY")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dialog_error_recovery);
			builder.setCancelable(true);

			final AlertDialog dialog = builder.show();
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releasing here also removes the preview view from the layout.
		if (camera != null) {
			releaseCamera();
		}

		if (PermissionHelper.hasPermissions(this,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
			LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(gpsListener);
			locManager.removeUpdates(networkListener);
		}
	}

	/**
	 * Lets the screen turn off, stops any recording and, only when sleep mode is off and no photo
	 * review is shown, releases the camera. The clock, idle timer and location listeners are
	 * stopped until onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		ActivityHelper.allowScreenOff(this);

		if (isRecording()) {
			// Stop the current recording
			stopVideo();
		}

		if (CameraPrefs.isSleepModeOff(this) && !reviewPending) {
			// Release the camera so other applications can use it
			releaseCamera();
		}

		// Pause the handler
		uiHandler.removeCallbacks(clockUpdater);
		// A cancelled Timer cannot take new tasks, so onResume creates a new idleTimer.
		idleTimer.cancel();

		if (CameraPrefs.isGpsEnabled(this)
				&& PermissionHelper.hasPermissions(this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
			LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locManager.removeUpdates(gpsListener);
			locManager.removeUpdates(networkListener);
		}
	}

	/**
	 * Opens the camera once CAMERA and RECORD_AUDIO are granted and starts location once fine
	 * location is granted; a single result can trigger both.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		if (PermissionHelper.permissionsGranted(requestCode, permissions,
				grantResults, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO)) {
			openCamera();
		}
		if (PermissionHelper.permissionsGranted(requestCode, permissions,
				grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
			initLocation();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		ActivityHelper.keepScreenOn(this);

		// Preference 0 asks for landscape and 1 for portrait; any other value leaves
		// requestedOrientationValue 0, which matches no configuration, so the camera is not opened
		// here.
		int cameraOrientation = CameraPrefs.getCameraOrientation(this);
		int requestedOrientationValue = 0;
		if (cameraOrientation == 0) {
			requestedOrientationValue = Configuration.ORIENTATION_LANDSCAPE;
		} else if (cameraOrientation == 1) {
			requestedOrientationValue = Configuration.ORIENTATION_PORTRAIT;
		}

		// The camera opens only while the screen is already in the requested orientation;
		// otherwise it stays closed and setOrientation below requests the change.
		if ((camera == null)
				&& (requestedOrientationValue == getResources().getConfiguration().orientation)) {
			// Ensure all necessary permissions are granted
			if (PermissionHelper.requestPermissions(this,
					R.string.dialog_rationale_camera_permissions,
					new String[] { Manifest.permission.CAMERA,
							Manifest.permission.RECORD_AUDIO,
							Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
				openCamera();
			}
		}
		ActivityHelper.setOrientation(this, cameraOrientation);

		// Load modeIconSize preference
		modeIconSize = CameraPrefs.getCameraPanelSize(this);

		View modePanel = null;
		// Size 1 shows the small panel and size 2 the large one; any other size hides both and
		// binds no labels, so the clock is not started.
		switch (modeIconSize) {
		default:
			largeInfoPanel.setVisibility(View.GONE);
			smallInfoPanel.setVisibility(View.GONE);
			break;

		case 1:
			largeInfoPanel.setVisibility(View.GONE);
			smallInfoPanel.setVisibility(View.VISIBLE);
			modePanel = smallInfoPanel;
			break;

		case 2:
			largeInfoPanel.setVisibility(View.VISIBLE);
			smallInfoPanel.setVisibility(View.GONE);
			modePanel = largeInfoPanel;
			break;
		}

		if (modePanel != null) {
			modeLabel = (TextView) modePanel.findViewById(R.id.label_mode);
			timeLabel = (TextView) modePanel.findViewById(R.id.label_time);
			batteryLabel = (TextView) modePanel.findViewById(R.id.label_battery);
			counterLabel = (TextView) modePanel.findViewById(R.id.label_counter);
			modeIcon = (ImageView) modePanel.findViewById(R.id.image_mode);
			batteryImage = (ImageView) modePanel.findViewById(R.id.image_battery);
			focusLockImage = (ImageView) modePanel
					.findViewById(R.id.image_focus_lock);

			if (focusLocked) {
				focusLockImage.setVisibility(View.VISIBLE);
			} else {
				focusLockImage.setVisibility(View.INVISIBLE);
			}

			// Starts the clock and battery readout at once; clockUpdater then repeats every
			// minute.
			uiHandler.post(clockUpdater);
			counterLabel.setText("");
		}

		// Requires modeIcon to be initialized
		setCaptureMode(CameraPrefs.getCameraMode(this));

		// When GPS is off or permission is not yet held the panel stays hidden; a later grant
		// starts location through onRequestPermissionsResult.
		if (CameraPrefs.isGpsEnabled(this)
				&& PermissionHelper.requestPermissions(this,
						R.string.dialog_rationale_gps_permission,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION })) {
			initLocation();
		} else {
			gpsPanel.setVisibility(View.GONE);
		}

		idleTimer = new Timer();
		// Checks inactivity every second, starting one second after resume.
		idleTimer.schedule(createIdleTimerTask(), 1000, 1000);

		// Resuming counts as user activity, so the idle period starts from now.
		cancelPress();

		// The review has returned by now, so later pauses may release the camera again.
		reviewPending = false;
	}
}
