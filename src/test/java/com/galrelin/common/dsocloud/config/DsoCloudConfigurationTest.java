/*
 * Checks that a saved dive log can be uploaded once from the log screen's share menu. Two
 * preferences are set through the settings screen first. A log header is then saved and handed to
 * the activity through the static pendingHeader. The options menu is rebuilt before and after
 * login(). After the share entry fires, the test waits on the header's uploaded flag and reads the
 * properties file the upload left under the test folder. It also checks that the menu no longer
 * offers sharing.
 */
package com.galrelin.common.dsocloud.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.SubMenu;

import com.galrelin.common.bluebuddyapp.activities.SettingsActivity;
import com.galrelin.common.bluebuddyapp.activities.SettingsScreen;
import com.galrelin.common.divelog.DiveLogTestBase;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DsoCloudConfigurationTest extends DiveLogTestBase {

	/**
	 * The menu is invalidated and idle() is called before it is read. This way each check sees a
	 * menu built for the current login and upload state, not the one left from activity setup.
	 */
	private Menu menu(DiveLogCompoundActivity activity) {
		activity.invalidateOptionsMenu();
		idle();
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void uploadsALogFromItsShareMenuOnce() throws Exception {
		Intent settings = new Intent(app, SettingsActivity.class);
		// Clicks the scientific-mode preference, then picks "Proficiency" as the default purpose.
		// The upload read back below is expected to carry "2" as its purpose.
		SettingsScreen.click(settings, "DSO cloud", "com.galrelin.dsocloud.scientific_mode");
		SettingsScreen.choose(SettingsScreen.click(settings, "DSO cloud", "com.galrelin.dsocloud.aaus_default_purpose"), "Proficiency");
		// The device id stored here under "bb_device_id" must reach the upload both as its own
		// device_id property and inside the log text.
		DiveLogHeader header = DiveLogFactory.createHeader(4, app);
		header.putDeviceInfo("bb_device_id", "BB-0042");
		DiveLogStore.getInstance().saveLog(app, header);
		// Set before the activity is built, so the activity opens this header rather than any
		// other.
		DiveLogCompoundActivity.pendingHeader = header;
		DiveLogCompoundActivity activity = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get();
		// nobody logged in: no cloud account, no share menu
		assertNull(menu(activity).findItem(R.id.menuitem_share_log));

		login();
		SubMenu share = menu(activity).findItem(R.id.menuitem_share_log).getSubMenu();
		assertEquals(1, share.size());
		assertEquals(app.getString(R.string.action_dso_upload_share), share.getItem(0).getTitle().toString());
		// The submenu holds exactly one entry (asserted above), so item 0 is the cloud upload.
		share.performIdentifierAction(share.getItem(0).getItemId(), 0);
		// Polls until the header reports it was uploaded; the assertions after it depend on the
		// upload having finished.
		await(header::isUploaded);
		assertTrue(header.isUploaded());
		assertEquals(app.getString(R.string.toast_share_success), ShadowToast.getTextOfLatestToast());
		Properties upload = new Properties();
		// The upload's fields are read back from dso/1.properties under the test folder root, as a
		// Java properties file.
		try (FileInputStream in = new FileInputStream(new File(folder.getRoot(), "dso/1.properties"))) {
			upload.load(in);
		}
		assertEquals("BB-0042", upload.getProperty("device_id"));
		assertEquals("2", upload.getProperty("purpose"));
		assertTrue(upload.getProperty("log").contains("\"bb_device_id\""));
		// uploaded: the entry no longer applies, so the share menu goes
		assertNull(menu(activity).findItem(R.id.menuitem_share_log));
	}
}
