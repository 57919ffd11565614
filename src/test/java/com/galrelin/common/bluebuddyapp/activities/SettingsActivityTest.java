/*
 * Drives SettingsActivity under Robolectric against a simulated BLE sensor. setUp grants the
 * Bluetooth permissions, registers a listener on the shared BlueBuddyCommunicationManager that
 * records every state it reports, and makes the default adapter return one scan result at this
 * test's address. Each test opens the activity on a chosen fragment through open and finds that
 * fragment with fragment. It then clicks through lists or dialogs and advances the main looper
 * with idle, so posted work and timed sensor updates run before the asserts. The manager is a
 * single shared instance, so the per-test address and the states list are what each test reads its
 * own results from.
 */
package com.galrelin.common.bluebuddyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents.ConnectionListener;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents.ConnectionState;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.fragments.AutoLogFragment;
import com.galrelin.common.bluebuddy.fragments.DeviceManagerFragment;
import com.galrelin.common.bluebuddy.fragments.ResetFragment;
import com.galrelin.common.bluebuddy.fragments.ResetMasterFragment;
import com.galrelin.common.bluebuddy.fragments.ResetRestoreFragment;
import com.galrelin.common.bluebuddy.fragments.ScanFragment;
import com.galrelin.stubs.sensor.SensorDevice;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends ServerTestBase {
	/** A new sensor for each test */
	private static int sensors;
	/**
	 * Pre-incremented once per test, because JUnit builds a new instance for each test method. The
	 * first test gets 00:11:22:33:44:01 and the next 00:11:22:33:44:02. %02X keeps the last byte
	 * as two upper-case hex digits.
	 */
	private final String address = String.format("00:11:22:33:44:%02X", ++sensors);

	/**
	 * The shared instance from getInstance, fetched again in every setUp.
	 */
	private BlueBuddyCommunicationManager manager;
	/**
	 * Every state the manager reports, in order; the tests only compare the last entry.
	 */
	private final List<ConnectionState> states = new ArrayList<ConnectionState>();

	@Before
	public void setUp() {
		// Granted before any activity is built, so the permission checks on scanning and
		// connecting pass in every test.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		manager = BlueBuddyCommunicationManager.getInstance();
		manager.addConnectionListener(new ConnectionListener() {
			@Override
			public void onConnectionStateChanged(ConnectionState state) {
				states.add(state);
			}
		});
		// The sensor advertises while Bluetooth is on.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The device for this test's address; the name set on its shadow is the text the scan list
		// shows, which pickDevice checks.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName("BlueBuddy");
		// A single result with RSSI -50 and no scan record, so a scan started by the app finds
		// exactly this one device.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
	}

	/**
	 * setup() runs create, start and resume. With a fragment class, EXTRA_SHOW_FRAGMENT makes
	 * PreferenceActivity open that fragment directly; with null the header list is shown.
	 */
	private PreferenceActivity open(Class<?> fragment) {
		Intent intent = new Intent(app, SettingsActivity.class);
		if (fragment != null) {
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		}
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/**
	 * Runs main-looper tasks due within the given seconds while moving the fake clock forward.
	 * idle(0) runs only what is already due; larger values let timed polls fire.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first attached fragment of the type, or null when none is attached. Callers
	 * dereference the result at once, so a missing fragment fails the test with a
	 * NullPointerException.
	 */
	private static <T> T fragment(PreferenceActivity activity, Class<T> type) {
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	/**
	 * Requires item 0 to be the name set in setUp, then clicks position 0 with id 0, as a user
	 * picking the sensor would.
	 */
	private void pickDevice(ScanFragment scan) {
		ListView list = scan.getListView();
		assertEquals("BlueBuddy", list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
	}

	@Test
	public void settingsShowSensorDeviceAndAutoLogSections() {
		PreferenceActivity settings = open(null);
		ListView headers = settings.getListView();
		// Seven headers in all; position 1 is the Device header, and clicking it must leave
		// DeviceManagerFragment resumed.
		assertEquals(7, headers.getAdapter().getCount());
		assertEquals("Device", ((PreferenceActivity.Header) headers.getAdapter().getItem(1)).getTitle(settings.getResources()));
		headers.performItemClick(headers.getChildAt(1), 1, 1);
		// The header click only posts the fragment transaction; idling the looper commits it
		// before isResumed is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fragment(settings, DeviceManagerFragment.class).isResumed());
	}

	@Test
	public void scanAndConnectReachesListenersAndIsKept() {
		// Opens straight on ScanFragment and picks the sensor. After idling, the manager must be
		// connected, the last state must be Connected, and the address must be stored under
		// device_address.
		pickDevice(fragment(open(ScanFragment.class), ScanFragment.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isConnected());
		assertEquals(ConnectionState.Connected, states.get(states.size() - 1));
		assertEquals(address, PreferenceManager.getDefaultSharedPreferences(app).getString("device_address", null));
	}

	@Test
	public void autoLogShowsDepthAndTemperatureInChosenUnits() {
		// Sets user_units to Metric through the Dive computer header before connecting, so the
		// readings below come out in metres and degrees Celsius.
		SettingsScreen.choose(SettingsScreen.click(new Intent(app, SettingsActivity.class), "Dive computer", "user_units"), "Metric");
		manager.connect(address);
		PreferenceActivity settings = open(AutoLogFragment.class);
		idle(0);
		View root = fragment(settings, AutoLogFragment.class).getView();
		root.findViewById(R.id.btn_start_autodive).performClick();
		idle(0);
		assertEquals(View.VISIBLE, root.findViewById(R.id.layout_autolog_progress).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.layout_autolog_start).getVisibility());
		SensorDevice sensor = SensorDevice.at(address);
		// setWater(3000, 18) must show as 20.0 m and 18.0 °C within two seconds of fake time.
		sensor.setWater(3000, 18);
		idle(2);
		assertEquals("Depth: 20.0 m", text(root, R.id.lbl_depth_value));
		assertEquals("Temperature: 18.0 °C", text(root, R.id.lbl_temperature_value));
		// surfaced, the sensor stores the dive and the screen offers Start again
		idle(28);
		// The sensor has by now spent 2 + 28 = 30 s at the first reading. Twenty more seconds at
		// 1000 let it store exactly one log and bring back the enabled Start layout.
		sensor.setWater(1000, 20);
		idle(20);
		assertEquals(1, sensor.getLogCount());
		assertEquals(View.VISIBLE, root.findViewById(R.id.layout_autolog_start).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.layout_autolog_progress).getVisibility());
		assertTrue(root.findViewById(R.id.btn_start_autodive).isEnabled());
	}

	@Test
	public void deviceManagerDisconnectsOrToastsWhenNothingIsConnected() {
		// Connected before the screen opens, so clicking row 0 (no view, id 0) disconnects and the
		// listener's last state is Disconnected.
		manager.connect(address);
		PreferenceActivity settings = open(DeviceManagerFragment.class);
		ListView prefs = fragment(settings, DeviceManagerFragment.class).getListView();
		prefs.performItemClick(null, 0, 0);
		idle(0);
		assertFalse(manager.isConnected());
		assertEquals(ConnectionState.Disconnected, states.get(states.size() - 1));
		// Disconnected after the screen opened
		manager.connect(address);
		// The screen is opened while connected, then the connection is dropped under it, so the
		// same click must now only show the toast.
		prefs = fragment(open(DeviceManagerFragment.class), DeviceManagerFragment.class).getListView();
		manager.disconnect();
		prefs.performItemClick(null, 0, 0);
		assertEquals("No device is connected.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Picks the sensor, types into the latest dialog and confirms. The cast requires the dialog's
	 * custom view to be the EditText itself.
	 */
	private void enterPassword(ScanFragment scan, String password) {
		pickDevice(scan);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void masterResetAndRestoreNeedThePassword() {
		// Obtained before connecting so its autolog state and log count can be read throughout.
		SensorDevice sensor = SensorDevice.at(address);
		manager.connect(address);
		// One autolog cycle runs 60 s at the first reading and 20 s at 1000, leaving one log. The
		// second startAutoLog leaves autolog active for the recover step to clear.
		manager.startAutoLog();
		sensor.setWater(2000, 15);
		idle(60);
		sensor.setWater(1000, 20);
		idle(20);
		manager.startAutoLog();
		assertEquals(1, sensor.getLogCount());

		PreferenceActivity settings = open(ResetFragment.class);
		// Recover swaps in ResetRestoreFragment, whose child ScanFragment lists the sensor for the
		// password step.
		fragment(settings, ResetFragment.class).getView().findViewById(R.id.btn_recover).performClick();
		idle(0);
		ScanFragment scan = (ScanFragment) fragment(settings, ResetRestoreFragment.class)
				.getChildFragmentManager().findFragmentById(R.id.fragment_scan);
		// A wrong password leaves autolog running (state 1). 0000 stops it (state 0) but keeps the
		// one stored log.
		enterPassword(scan, "1234");
		assertEquals(1, sensor.getAutoLogState());
		enterPassword(scan, "0000");
		assertEquals(0, sensor.getAutoLogState());
		assertEquals(1, sensor.getLogCount());

		settings = open(ResetFragment.class);
		fragment(settings, ResetFragment.class).getView().findViewById(R.id.btn_master_reset).performClick();
		idle(0);
		scan = (ScanFragment) fragment(settings, ResetMasterFragment.class)
				.getChildFragmentManager().findFragmentById(R.id.fragment_scan);
		// An empty password is refused with a toast and nothing is erased; 0000 then wipes the log
		// count to zero.
		enterPassword(scan, "");
		assertEquals("Please enter the device password.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, sensor.getLogCount());
		enterPassword(scan, "0000");
		assertEquals(0, sensor.getLogCount());
	}

	/** Opens a reset screen, turns the device, then picks the one sensor found and enters its password. */
	private void resetAfterRotation(int button, Class<? extends Fragment> screen) {
		// Built here instead of through open so the ActivityController is kept for recreate.
		Intent intent = new Intent(app, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ResetFragment.class.getName());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		fragment(controller.get(), ResetFragment.class).getView().findViewById(button).performClick();
		idle(0);
		// recreate rebuilds the activity as a configuration change does. The reset screen and its
		// nested ScanFragment must come back, and controller.get() now returns the new instance.
		controller.recreate();
		idle(0);
		ListView list = ((ScanFragment) fragment(controller.get(), screen)
				.getChildFragmentManager().findFragmentById(R.id.fragment_scan)).getListView();
		// A sensor that does not tell its name is listed by its address.
		assertEquals(address, list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("0000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void resetScreensAfterARotationTakeASensorWithoutAName() {
		SensorDevice sensor = SensorDevice.at(address);
		// With the name cleared, the list must fall back to the address, as resetAfterRotation
		// asserts.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName(null);
		manager.connect(address);
		manager.startAutoLog();
		// startAutoLog sets the sensor's state to 1 and each reset with 0000 returns it to 0, so
		// it is started again before the master reset.
		assertEquals(1, sensor.getAutoLogState());
		resetAfterRotation(R.id.btn_recover, ResetRestoreFragment.class);
		assertEquals(0, sensor.getAutoLogState());
		manager.startAutoLog();
		assertEquals(1, sensor.getAutoLogState());
		resetAfterRotation(R.id.btn_master_reset, ResetMasterFragment.class);
		assertEquals(0, sensor.getAutoLogState());
	}
}
