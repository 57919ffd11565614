/*
 * Camera activity that adds dive-computer behaviour on top of its parent. On each resume it reads
 * the stored dive mode and swaps in the matching overlay fragment under the tag "dcc_dialog". It
 * then rebuilds the alarm tracker and fetches the shared dive manager through a
 * SimulationUiUpdater. Each dive sample goes from the manager's listener into the alarm tracker,
 * whose state changes set the icon of button 3; the UI handler then shows or hides the CNS, PPO2
 * and mix readouts. Menu ids carry a group in their high nibble (0x10 camera, 0x20 device), which
 * decides whether selections, labels and pushed modes go to the parent or to DeviceMenuActions.
 */
package com.galrelin.common.sdc.activity;

import static com.galrelin.common.math.FloatMath.isNear;
import static com.galrelin.common.sdc.DiveComputerPrefs.getDiveMode;
import static com.galrelin.common.sdc.DiveComputerPrefs.getOxygenFraction;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galrelin.common.bluebuddy.communication.CommunicationEvents.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.BlueBuddyMenu;
import com.galrelin.common.camera.activities.AlbumActivity;
import com.galrelin.common.camera.activities.CameraActivity;
import com.galrelin.common.camera.util.CrashHandler;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.control.AlarmStateTracker;
import com.galrelin.common.sdc.control.AlarmStateTracker.AlarmListener;
import com.galrelin.common.sdc.control.AlarmStateTracker.AlarmState;
import com.galrelin.common.sdc.control.DeviceMenuActions;
import com.galrelin.common.sdc.control.SimulationUiUpdater;
import com.galrelin.common.sdc.overlay.BaseOverlayFragment;
import com.galrelin.common.sdc.overlay.DccComputerOverlayFragment;
import com.galrelin.common.sdc.overlay.DepthTimeOverlay;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.sdc.simulation.SensorDepthSimulator;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;

/**
 * Subclasses must supply openModeSelector and openComputerScreen. The activity also serves as the
 * host passed to DeviceMenuActions.handleMenuAction.
 */
public abstract class DiveComputerActivity extends CameraActivity 
		implements DeviceMenuActions.ActionHost {

	/**
	 * High-nibble group (16 or 32) of the last routed menu selection, 0 until one happens.
	 * pushMode ORs it into mode numbers that carry no group.
	 */
	private int modeFlag;
	/**
	 * Read before super.onCreate in onCreate and replaced by applyMode on every resume. The
	 * button, icon and alarm handlers test it for Computer or Nitrox.
	 */
	private DiveMode mode;
	private AlarmStateTracker alarmHandler;
	/**
	 * Alarm type of the newest sample; an acknowledgeable alarm on button 3 passes this value back
	 * to the dive manager.
	 */
	private AlarmType lastAlarmType;
	private SdccDiveManager diveManager;
	/**
	 * Overlay currently shown, or null in modes that have none (for example Camera).
	 */
	private BaseOverlayFragment dialog;

	protected DiveMode getCurrentDiveMode() {
		return mode;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_dive_computer;
	}

	/**
	 * Removes the held overlay, or, when none is held, any fragment found under "dcc_dialog", in
	 * the same transaction that adds the replacement. Only Gauge, Computer and Nitrox get an
	 * overlay. When there is none, the removal is committed directly; otherwise the transaction
	 * goes to show().
	 */
	private void applyMode(DiveMode mode) {
		final FragmentTransaction t = getFragmentManager().beginTransaction();
		if (dialog != null)
			t.remove(dialog);
		else {
			final Fragment f = getFragmentManager().findFragmentByTag(
					"dcc_dialog");
			if (f != null)
				t.remove(f);
		}
		if (mode == DiveMode.Gauge)
			dialog = new DepthTimeOverlay();
		else if (mode == DiveMode.Computer || mode == DiveMode.Nitrox)
			dialog = new DccComputerOverlayFragment();
		else
			dialog = null;
		if (dialog != null) {
			dialog.show(t, "dcc_dialog");
			// An inactive manager is not attached here; the overlay is also handed to
			// SimulationUiUpdater in initDiveManager, which onResume calls right after this
			// method.
			if (diveManager != null && diveManager.isActive())
				dialog.attachDiveManager(diveManager);
			// The GPS panel is hidden whenever an overlay is shown, so the two are not displayed
			// together.
			if (gpsPanel.getVisibility() == View.VISIBLE)
				gpsPanel.setVisibility(View.GONE);
		}
		else
			t.commit();

		// Outside the computer modes no alarm handling resets button 3, so it shows the playback
		// icon here.
		if (mode != DiveMode.Computer && mode != DiveMode.Nitrox)
			setButtonBackground(R.drawable.ic_button_settings_playback, 3);

		modeLabel.setVisibility(View.VISIBLE);
		// For Computer and Nitrox the label follows the stored oxygen fraction: 0.2105 lies within
		// 0.001 of 0.21 and shows the air label, while 0.32 shows the nitrox label. Modes without
		// a case go INVISIBLE, keeping their layout space.
		switch (mode) {
		case Computer:
		case Nitrox:
			if (isNear(getOxygenFraction(this), 0.21f, 0.001f))
				modeLabel.setText(R.string.label_dcc_nx_mode_air);
			else
				modeLabel.setText(R.string.label_dcc_nx_mode_nitrox);
			break;
		case Gauge:
			modeLabel.setText(R.string.label_dcc_nx_mode_gauge);
			break;
		case Camera:
			modeLabel.setText(R.string.label_dcc_nx_mode_camera);
			break;
		default:
			modeLabel.setVisibility(View.INVISIBLE);
		}

		this.mode = mode;
	}

	/**
	 * The icon shows the action of the next tap. While the timer runs it shows play and the tap
	 * stops recording; otherwise it shows pause and the tap starts recording.
	 */
	private OnClickListener playPauseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (diveManager.isTimerActive()) {
				v.setBackgroundResource(R.drawable.ic_button_sim_play);
				diveManager.stopRecording();
			}
			else {
				v.setBackgroundResource(R.drawable.ic_button_sim_pause);
				diveManager.startRecording();
			}
		}
	};

	/**
	 * Resets the simulated depth, restarts the manager with this activity, and leaves recording
	 * stopped. The play/pause icon is set back to play to match.
	 */
	private OnClickListener stopListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SensorDepthSimulator.getInstance().reset();
			diveManager.start(DiveComputerActivity.this);
			diveManager.stopRecording();
			simulationPanel.findViewById(R.id.button_sim_play_pause)
					.setBackgroundResource(R.drawable.ic_button_sim_play);
		}
	};

	/**
	 * The toggle's checked state chooses the time scale: checked gives 32, unchecked returns to 1.
	 * Its icon is swapped to match.
	 */
	private OnClickListener fastForwardListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (((ToggleButton) v).isChecked()) {
				diveManager.setTimeScale(32.0f);
				v.setBackgroundResource(R.drawable.ic_button_sim_fast_forward_active);
			}
			else {
				diveManager.setTimeScale(1.0f);
				v.setBackgroundResource(R.drawable.ic_button_sim_fast_forward_inactive);
			}
		}
	};
	
	protected abstract void openModeSelector();
	protected abstract void openComputerScreen();
	private View.OnClickListener openModeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openModeSelector();
		}
	};

	/**
	 * Group 1 selects the case mode; otherwise the high nibble routes the item
	 * to the camera menu (0x10) or to the device menu (0x20).
	 */
	@Override
	protected void onItemSelected(int menuItemId, int itemIndex) {
		// Group 1 pushes a mode number that already carries its group: 17 is 0x10|1 (camera, mode
		// 1), 33 is 0x20|1 (device, mode 1). Other item indexes do nothing.
		if (menuItemId == 1) {
			switch (itemIndex) {
			case 0: // Camera
				pushMode(17);
				break;
			case 1: // Sensor
				pushMode(33);
				break;
			}
		}
		else {
			// For example, id 0x13 sets modeFlag to 16 and passes item 3 to the parent. Id 0x22
			// sets 32 and runs device action 2. Any other high nibble is ignored.
			if ((menuItemId&0xf0) == 16) {
				modeFlag = 16;
				super.onItemSelected(menuItemId&0x0f, itemIndex);
			}
			else if ((menuItemId&0xf0) == 32) {
				modeFlag = 32;
				DeviceMenuActions.handleMenuAction(this, this, menuItemId&0x0f, itemIndex);
			}
		}
	}
	
	/**
	 * Returns the label resource for a menu item, or 0 if there is none.
	 */
	@Override
	protected int getItemState(int groupId, int itemIndex) {
		// Group 17 item 3 is checked before the camera-group branch, so the parent's label for
		// item 3 of its mode 1 is replaced by 0.
		if (groupId == 1) {
			switch (itemIndex) {
			case 0: // Camera
				return R.string.label_casedialog_camera;
			case 1: // Sensor
				return R.string.label_casedialog_sensor;
			}
		}
		else if (groupId == 17 && itemIndex == 3)
			return 0;
		else if ((groupId&0xf0) == 16)
			return super.getItemState(groupId&0x0f, itemIndex);
		else if ((groupId&0xf0) == 32)
			return DeviceMenuActions.menuLabelFor(groupId&0x0f, itemIndex);
		// Reached for unknown groups and for group 1 indexes other than 0 and 1.
		return 0;
	}
	
	@Override
	protected void onButtonClicked(int button) {
		// What button 3 does depends on the alarm state. When Inactive, the parent handles it.
		// When Acknowledgeable, the last alarm type goes to triggerAlarm. When Unacknowledgeable,
		// nothing happens.
		if (button == 3) {
			switch (alarmHandler.getState()) {
			case Inactive:
				super.onButtonClicked(button);
				break;
			case Acknowledgeable:
				diveManager.triggerAlarm(lastAlarmType);
				break;
			}
		}
		else {
			super.onButtonClicked(button);
			// In mode 1 with item 3 selected, move on to item 0 or 2.
			if (isModeActive() && getMode() == 1 && getSelectedItem() == 3) {
				if (button == 2)
					selectItem(0);
				else
					selectItem(2);
			}
		}
	}

	@Override
	protected void onButtonLongPressed(int button) {
		// A long press on button 3 during any alarm acts like a click. A long press on button 2 in
		// computer modes, with no mode active, opens the computer screen, which matches the
		// comp-screen icons chosen in setButtonBackground.
		if (button == 3 && alarmHandler.getState() != AlarmState.Inactive)
			onButtonClicked(button);
		else if (button == 2 && (mode == DiveMode.Computer || mode == DiveMode.Nitrox) && !isModeActive())
			openComputerScreen();
		else
			super.onButtonLongPressed(button);
	}

	/**
	 * The overlay is hidden while the item dialog is shown and shown again by hideItemDialog, so
	 * only one of them is visible at a time.
	 */
	@Override
	protected void showItemDialog() {
		super.showItemDialog();
		if (dialog != null)
			getFragmentManager().beginTransaction().hide(dialog).commit();
	}
	
	@Override
	public void hideItemDialog() {
		super.hideItemDialog();
		if (dialog != null)
			getFragmentManager().beginTransaction().show(dialog).commit();
	}
	
	@Override
	public void pushMode(int mode) {
		// A mode with no group takes the last routed group. For example, pushMode(2) after a
		// device-menu selection becomes 0x22 = 34. Before any routed selection, modeFlag is 0 and
		// the number passes unchanged.
		if ((mode&0xf0) == 0)
			super.pushMode(modeFlag|mode);
		else
			super.pushMode(mode);
	}
	
	@Override
	protected void setButtonBackground(int resId, int button) {
		// In computer modes the two sleep icons of button 2 are swapped for comp-screen variants;
		// every other icon and button passes through unchanged.
		if (button == 2 && (mode == DiveMode.Computer || mode == DiveMode.Nitrox)) {
			if (resId == R.drawable.ic_button_shoot_sleep)
				super.setButtonBackground(R.drawable.ic_button_shoot_comp_screen, button);
			else if (resId == R.drawable.ic_button_record_sleep)
				super.setButtonBackground(R.drawable.ic_button_record_comp_screen, button);
			else
				super.setButtonBackground(resId, button);
		}
		else
			super.setButtonBackground(resId, button);
	}

	/**
	 * Called on every dive sample.
	 * Updates the alarm state and shows or hides the CNS, PPO2 and mix data.
	 */
	private SdccDiveManager.StateListener diveListener = new SdccDiveManager.StateListener() {
		@Override
		public void onSample(final DiveSample sample) {
			// The alarm tracker is updated on the thread delivering the sample. Only the view
			// changes are posted to uiHandler, and they are skipped while it is null.
			lastAlarmType = sample.getAlarmType();
			alarmHandler.updateState(lastAlarmType);
			if (uiHandler != null) {
				// The readouts are hidden when the sample's mix is air (0.21 within 0.001) and the
				// stored mode is not Nitrox. In Nitrox mode they show even on air.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						//Display cns, ppo2, airmix info
						if (isNear(sample.getValue(DiveField.AirMixO2), 0.21f, 0.001f) 
								&& getDiveMode(DiveComputerActivity.this) != DiveMode.Nitrox) {
							cnsHeading.setVisibility(View.GONE);
							cnsLabel.setVisibility(View.GONE);
							miscDataLayout.setVisibility(View.GONE);							
						} else {
							cnsHeading.setVisibility(View.VISIBLE);
							cnsLabel.setVisibility(View.VISIBLE);
							miscDataLayout.setVisibility(View.VISIBLE);
							// "%.2f" rounds to two places in the default locale, so a PPO2 of
							// 1.234 shows "1.23".
							po2Label.setText(String.format("%.2f", sample.getValue(DiveField.PPO2)));
							// The load is scaled to a percentage and truncated: 0.456 becomes
							// 45.6, then 45. The mix line does the same, so 0.5 shows "50".
							cnsLabel.setText(String.format("%d", (int)(sample.getValue(DiveField.OxygenToxicityLoad)*100)));
							mixLabel.setText(String.format("%d", (int)(sample.getValue(DiveField.AirMixO2)*100)));
						}
					}
				});
			}
		}
	};

	private ConnectionListener connectionListener = new ConnectionListener() {
		@Override public void onError(int error) { }
		@Override
		public void onConnectionStateChanged(ConnectionState state) {
			// Both connecting and disconnecting rebuild the manager link through initDiveManager,
			// posted 1 ms later to uiHandler rather than run inside the callback. Other states are
			// ignored.
			if (state == ConnectionState.Connected || state == ConnectionState.Disconnected)
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initDiveManager();
					}
				}, 1);
		}
	};

	// Show the connection icon depending on the BlueBuddy connection, polled every 5 seconds:
	private Runnable connectionPoller = new Runnable() {
		@Override
		public void run() {
			// The manager singleton may be null, which counts as disconnected.
			boolean connected = BlueBuddyCommunicationManager.getInstance() != null 
					&& BlueBuddyCommunicationManager.getInstance().isConnected();
			if (connected)
				connectedImage.setVisibility(View.VISIBLE);
			else
				connectedImage.setVisibility(View.INVISIBLE);
			// Reschedules itself, so the 5-second cycle continues until onPause removes the
			// callbacks.
			uiHandler.postDelayed(this, 5 * 1000);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes each registration made while resumed. diveManager stays null if no updater has
		// finished yet.
		if (BlueBuddyCommunicationManager.getInstance() != null)
			BlueBuddyCommunicationManager.getInstance().removeConnectionListener(connectionListener);
		if (diveManager != null)
			diveManager.removeListener(diveListener);
		uiHandler.removeCallbacks(connectionPoller);
	}

	@Override
	protected void onResume() {
		// applyMode runs first so the new overlay exists when initDiveManager hands it to the
		// updater. The alarm tracker is rebuilt on every resume with the current uiHandler.
		applyMode(getDiveMode(this));
		super.onResume();
		alarmHandler = new AlarmStateTracker(alarmListener, uiHandler);
		initDiveManager();
		
		if (BlueBuddyCommunicationManager.getInstance() != null)
			BlueBuddyCommunicationManager.getInstance().addConnectionListener(connectionListener);
		// Running it once sets the icon at once and starts the polling cycle.
		connectionPoller.run();
		// The readouts start hidden until the first sample decides.
		cnsHeading.setVisibility(View.GONE);
		cnsLabel.setVisibility(View.GONE);
		miscDataLayout.setVisibility(View.GONE);		
	}

	/**
	 * Listener for alarm state changes:
	 *  In computer modes, switches the icon of button 3 between the alarm icons
	 *  and playback.
	 */
	private AlarmListener alarmListener = new AlarmListener() {
		@Override
		public void onStateChanged(AlarmState state) {
			// Outside computer modes, state changes leave button 3 as applyMode set it.
			if (mode == DiveMode.Computer || mode == DiveMode.Nitrox) {
				switch (state) {
				case Inactive:
					setButtonBackground(R.drawable.ic_button_settings_playback, 3);
					break;
				case Acknowledgeable:
					// Any open item dialog is closed before the alarm icon appears on button 3.
					if (isModeActive())
						DiveComputerActivity.this.hideItemDialog();
					setButtonBackground(R.drawable.ic_button_alarming_dismiss, 3);
					break;
				case Unacknowledgeable:
					if (isModeActive())
						DiveComputerActivity.this.hideItemDialog();
					setButtonBackground(R.drawable.ic_button_alarming_undismissable, 3);
					break;
				}
			}
		}
	};

	@Override
	protected void openPlayback() {
		// Playback opens the sleep activity, which finishes itself on an alarm in computer modes.
		Intent j = new Intent(getBaseContext(), DiveComputerSleepActivity.class);
		startActivity(j);
	}

	/**
	 * The updater gets the current simulation panel and overlay. Only its finish callback fetches
	 * the manager singleton and registers diveListener, so diveManager stays null until that
	 * callback runs.
	 */
	private void initDiveManager() {
		SimulationUiUpdater updater = new SimulationUiUpdater(
				simulationPanel, dialog, this, uiHandler);
		updater.setFinishCallback(new Runnable() {
			@Override
			public void run() {
				diveManager = SdccDiveManager.getInstance(); 
				diveManager.addListener(diveListener);
				// Hide controls if dive-manager active or in camera mode.
				if (diveManager.isActive() || getDiveMode(DiveComputerActivity.this) == DiveMode.Camera)
					connectionWarning.setVisibility(View.GONE);
				else
					connectionWarning.setVisibility(View.VISIBLE);
			}
		});
		updater.run();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashHandler.setEnabled(true);

		// Set before super.onCreate so the field is filled before the parent's setup runs.
		mode = getDiveMode(this);

		super.onCreate(savedInstanceState);

		connectedImage = findViewById(R.id.image_connected);
		modeLabel = (TextView) findViewById(R.id.label_dcc_mode);
		
		openModeButton = findViewById(R.id.button_open_mode);
		openModeButton.setOnClickListener(openModeListener);
		
		// The inflater may return null, in which case the simulation controls are skipped.
		simulationPanel = DiveComputerViewInflater.addSimControls(
				(ViewGroup) findViewById(R.id.camera_preview), getLayoutInflater());

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (simulationPanel != null) {
			LayoutParams simLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// In ROTATION_0 the panel spans button_mf_4's width at the bottom with a 100 dp
			// margin. In other rotations it spans the button's height at the right, with 100 dp
			// right and 84 dp top margins. At a density of 2, 100 dp becomes 200 px.
			if (getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
				simLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.button_mf_4);
				simLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.button_mf_4);
				simLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				simLayoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);			
			} else {
				simLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.button_mf_4);
				simLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.button_mf_4);
				simLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				simLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);		
				simLayoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 84, metrics);
			}

			simulationPanel.setLayoutParams(simLayoutParams);
			simulationPanel.findViewById(R.id.button_sim_play_pause)
					.setOnClickListener(playPauseListener);
			simulationPanel.findViewById(R.id.button_sim_stop)
					.setOnClickListener(stopListener);
			simulationPanel.findViewById(R.id.button_sim_toggle_fastforward)
					.setOnClickListener(fastForwardListener);
			// Starts hidden and is registered as a control view.
			simulationPanel.setVisibility(View.GONE);
			addControlView(simulationPanel);
		}

		connectionWarning = DiveComputerViewInflater.addConnectionWarning(
				(ViewGroup) findViewById(R.id.camera_preview),
				getLayoutInflater());
		if (connectionWarning != null) {
			// 250 dp wide, 20 dp from the left, vertically centred. It stays hidden until
			// initDiveManager decides.
			LayoutParams connLayoutParams = new RelativeLayout.LayoutParams(
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							250, metrics), LayoutParams.WRAP_CONTENT);
			connLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			connLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			connLayoutParams.leftMargin = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			connectionWarning.setLayoutParams(connLayoutParams);
			addControlView(connectionWarning);
			connectionWarning.setVisibility(View.GONE);
		}

		// These views are first used by onResume and the posted sample runnable, both of which
		// follow onCreate.
		cnsHeading = (TextView) findViewById(R.id.label_cns_heading);
		cnsLabel = (TextView) findViewById(R.id.label_cns);
		po2Label = (TextView) findViewById(R.id.label_po2);
		mixLabel = (TextView) findViewById(R.id.label_mix);
		miscDataLayout = findViewById(R.id.layout_misc_data);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_case_mode, menu);
		// Inflates the case-mode items first, then lets BlueBuddyMenu add its own items to the
		// same menu.
		BlueBuddyMenu.getInstance().createMenu(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// BlueBuddyMenu gets the first chance at every item; only items it does not handle fall
		// through to the checks below.
		if (BlueBuddyMenu.getInstance().handleMenuItem(this, item))
			return true;
		if (item.getItemId() == R.id.menuitem_open_mode) {
			openModeSelector();
			return true;
		}
		if (item.getItemId() == R.id.menuitem_album) {
			startActivity(new Intent(this, AlbumActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
  
	/**
	 * Assigned once in onCreate and read later from lifecycle methods and runnables posted to
	 * uiHandler.
	 */
	private TextView cnsHeading;
	private TextView cnsLabel;
	private View connectionWarning;
	private View simulationPanel;
	private View connectedImage;
	private TextView modeLabel;
	private View openModeButton;
	private TextView po2Label;
	private TextView mixLabel;
	private View miscDataLayout;
}
