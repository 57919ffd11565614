/*
 * Checks the Application's start-up and the dive-log screens against the local server from
 * ServerTestBase. It covers which singletons exist and which licence requests the first run sends,
 * logging in and out through the dive list's menu, adding a sensor download, and the drawer's
 * entries. Apart from login, the started screens are not followed into; each check reads the
 * intent the dive list started or the dialog it showed.
 */
package com.galrelin.watershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DCBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.activities.DiveDownloadActivity;
import com.galrelin.common.bluebuddyapp.activities.SettingsActivity;
import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.divelog.activities.DiveListActivity;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.stubs.sensor.SensorDevice;
import com.galrelin.watershot.licensing.LicenseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class WatershotApplicationTest extends ServerTestBase {

	@Test
	public void appStartsWithItsServicesAndRestoresLicencesOnFirstRun() throws Exception {
		assertEquals(WatershotApplication.class, app.getClass());
		assertNotNull(BlueBuddyCommunicationManager.getInstance());
		assertNotNull(DCBuddyCommunicationManager.getInstance());
		assertNotNull(SdccDiveManager.getInstance());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The default of true means only a stored false passes.
		assertFalse(prefs.getBoolean("simulation_computer_avail", true));

		// First run: the licences bought on this device are asked for; the server has none.
		assertEquals(Arrays.asList("mobile/divePAL/user/NotLoggedInLicense.php", "mobile/divePAL/user/NotLoggedInSDCCLicense.php"), server.asked);
		assertFalse(LicenseManager.hasComputerTier(CameraLicenseType.AdvancedCamera));
		assertFalse(CameraPrefs.isPurchasesRestored(app));
	}

	private static Menu menu(DiveListActivity list) {
		// A fresh menu is filled on every call, so it shows the items for the login state at that
		// moment.
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuLogsInAndOut() throws Exception {
		register();
		DiveListActivity list = Robolectric.buildActivity(DiveListActivity.class).setup().get();
		// Before login the menu has no logout item; after login it has no login item.
		assertNull(menu(list).findItem(R.id.menu_logout));

		shadowOf(list).clickMenuItem(R.id.menu_login);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((TextView) login.findViewById(R.id.edit_username)).setText("diver01");
		((TextView) login.findViewById(R.id.edit_password)).setText("secret1");
		login.findViewById(R.id.button_login).performClick();
		// The login does not finish within the click, so await polls until the login screen has
		// closed.
		await(() -> login.isFinishing());
		assertNull(menu(list).findItem(R.id.menu_login));
		assertTrue(comms.isLoggedIn());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("diver01", prefs.getString("user", null));
		// The preferences hold the password's hash, equal to HASHED_PASSWORD, rather than the
		// typed text.
		assertEquals(HASHED_PASSWORD, prefs.getString("hashed_password", null));
		assertEquals(1, prefs.getInt("login_type", 0));
		assertEquals("diver01", LicenseChecks.getStoredUserLogin());
		assertTrue(LicenseChecks.isAvailable());

		shadowOf(list).clickMenuItem(R.id.menu_logout);
		// Logout waits for its confirmation dialog, and pressing the positive button carries it
		// out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !comms.isLoggedIn());
		assertNull(prefs.getString("hashed_password", null));
		assertFalse(LicenseChecks.hasStoredLogin());
		assertNotNull(menu(list).findItem(R.id.menu_login));
	}

	private static Intent addBlueBuddyDownload(DiveListActivity list) {
		// The add menu opens a chooser in which item 1 is the sensor download. The result is the
		// activity that choice started, or null when it showed a dialog instead.
		shadowOf(list).clickMenuItem(R.id.menuitem_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void addDownloadNeedsTheSensor() {
		DiveListActivity list = Robolectric.buildActivity(DiveListActivity.class).setup().get();
		assertNull(addBlueBuddyDownload(list));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_createlog_bluebuddy_noconnection), shadowOf(notice).getMessage().toString());

		SensorDevice.at("00:33:44:55:66:88");
		BlueBuddyCommunicationManager.getInstance().connect("00:33:44:55:66:88");
		Intent download = addBlueBuddyDownload(list);
		assertEquals(DiveDownloadActivity.class.getName(), download.getComponent().getClassName());
		// The default of false means only an extra set to true passes.
		assertTrue(download.getBooleanExtra("com.galrelin.common.bluebuddy.activities.SUPPRESS_OPTIONS", false));
	}

	/**
	 * Walks the view tree depth first and clicks the parent of every TextView whose whole text
	 * equals the title, since the row around the label takes the click. It does not stop at the
	 * first match.
	 */
	private static void pickDrawerItem(View view, String title) {
		if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) {
			((View) view.getParent()).performClick();
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				pickDrawerItem(((android.view.ViewGroup) view).getChildAt(i), title);
			}
		}
	}

	@Test
	public void drawerOpensSitesAndSettings() {
		DiveListActivity list = Robolectric.buildActivity(DiveListActivity.class).setup().get();
		View drawer = list.findViewById(R.id.drawer);
		pickDrawerItem(drawer, app.getString(R.string.title_sites));
		Intent sites = shadowOf(list).getNextStartedActivity();
		assertEquals(DiveSiteSearchActivity.class.getName(), sites.getComponent().getClassName());
		// The default of true means this passes only when the drawer sets the extra to false.
		assertFalse(sites.getBooleanExtra("com.galrelin.common.divelog.activities.DiveSiteSearchActivity.for_result", true));
		pickDrawerItem(drawer, app.getString(R.string.title_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
