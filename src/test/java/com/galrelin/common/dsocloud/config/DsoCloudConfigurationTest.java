package com.galrelin.common.dsocloud.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.SubMenu;

import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.ShareMenuEntry;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.dsocloud.account.DsoCloudAccount;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.StreamUtils;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DsoCloudConfigurationTest extends ServerTestBase {
	private int replies;

	private <T> ResultCallback<T> counted() {
		return new ResultCallback<T>() {
			@Override
			public void onResult(T result) {
				replies++;
			}

			@Override
			public void onError(String message) {
				throw new AssertionError(message);
			}
		};
	}

	private Menu menu(DiveLogCompoundActivity activity) {
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void uploadsALogFromItsShareMenuOnce() throws Exception {
		// as BlueBuddyApplication joins the store and registers the DSO cloud entry at start
		DiveLogStore.getInstance().init(app);
		DiveLogExtensions.logExporter = DiveLogStore.getInstance();
		DsoCloudConfiguration config = new DsoCloudConfiguration(DsoCloudAccount.getCurrent(), app);
		ShareRegistry.getInstance().add(new ShareMenuEntry(config, R.string.action_dso_upload_share, R.drawable.ic_action_dsocloud_upload,
				h -> h != null && DsoCloudAccount.getCurrent() != null && !StreamUtils.isEmpty(h.getProperty("bb_device_id"))
						&& AppPreferences.isScientificMode(app) && !h.isUploaded()));
		ShareRegistry.getInstance().setup(comms, app);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.galrelin.dsocloud.scientific_mode", true)
				.putString("com.galrelin.dsocloud.aaus_default_purpose", "2").commit();
		DiveLogHeader header = DiveLogFactory.createHeader(4, app);
		header.putDeviceInfo("bb_device_id", "BB-0042");
		DiveLogStore.getInstance().saveLog(app, header);
		DiveLogCompoundActivity.pendingHeader = header;
		DiveLogCompoundActivity activity = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get();
		// nobody logged in: no cloud account, no share menu
		assertNull(menu(activity).findItem(R.id.menuitem_share_log));

		comms.register("diver01", "5ebe2294ecd0e0f08eab7690d2a6ee69", "diver@example.org", "Ann", "Diver", counted());
		await(() -> replies == 1);
		comms.login("diver01", "5ebe2294ecd0e0f08eab7690d2a6ee69", "device", counted());
		await(() -> replies == 2);
		SubMenu share = menu(activity).findItem(R.id.menuitem_share_log).getSubMenu();
		assertEquals(1, share.size());
		assertEquals(app.getString(R.string.action_dso_upload_share), share.getItem(0).getTitle().toString());
		share.performIdentifierAction(share.getItem(0).getItemId(), 0);
		await(header::isUploaded);
		assertTrue(header.isUploaded());
		assertEquals(app.getString(R.string.toast_share_success), ShadowToast.getTextOfLatestToast());
		Properties upload = new Properties();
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
