/*
 * Drives the dive log screen through Robolectric, handing it a log through the static
 * DiveLogCompoundActivity.pendingHeader before each build, since the activity is built with no
 * extras. The tests type into views found by id, click buttons and menu items, and switch tabs
 * with selectTab. They call idle() after each switch so posted work runs before views are looked
 * up. The checks cover edits reaching DiveLogStore and showing again on reopening, planning being
 * gated by the licence and handing over the day's dives, and the tab row and content agreeing
 * after edits and recreation.
 */
package com.galrelin.common.divelog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.galrelin.common.billing.activities.PurchaseLicenseActivity;
import com.galrelin.common.divelog.DiveLogTestBase;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.stubs.StoreStandIn;
import com.galrelin.watershot.licensing.LicenseManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class DiveLogCompoundActivityTest extends DiveLogTestBase {

	/**
	 * Sets text straight on the view, so text watchers fire but no keyboard or focus events are
	 * simulated.
	 */
	private static void type(DiveLogCompoundActivity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(DiveLogCompoundActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void editedDetailsAndProfileAreThereWhenReopened() {
		DiveLogCompoundActivity.pendingHeader = DiveLogFactory.createHeader(3, app);
		ActivityController<DiveLogCompoundActivity> controller = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup();
		DiveLogCompoundActivity activity = controller.get();
		type(activity, R.id.edit_title, "Blue Hole");
		type(activity, R.id.edit_start_temperature, "24.5");
		// Saving here stores the detail fields before the profile tab opens, so the reopened log
		// must carry both the details and the profile.
		activity.findViewById(R.id.button_save).performClick();

		// Without samples the profile tab opens the editor; Edit goes back to the graph and saves.
		activity.selectTab(1);
		idle();
		// The depth editor exists only because the log has no samples yet, which is why it can be
		// typed into here.
		type(activity, R.id.edit_max_depth, "25");
		type(activity, R.id.edit_dive_time, "40");
		shadowOf(activity).clickMenuItem(R.id.menuitem_edit);
		idle();
		// The full shutdown runs before the store is read, so anything the activity writes while
		// closing is part of the check.
		controller.pause().stop().destroy();

		DiveLogHeader stored = DiveLogStore.getInstance().getLogs(app, new DiveLogFilter()).get(0);
		// A max depth of 25 and a time of 40 become a four-point profile.
		assertEquals(4, stored.getProfile().getSampleCount());
		// The stored header, not the edited object, is handed over, so the second screen shows
		// only what survived storage.
		DiveLogCompoundActivity.pendingHeader = stored;
		activity = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get();
		assertEquals("Blue Hole", text(activity, R.id.edit_title));
		assertEquals("24.5", text(activity, R.id.edit_start_temperature));
		activity.selectTab(1);
		idle();
		// Now that the profile has samples, the tab shows the graph and the depth editor is gone.
		assertNull(activity.findViewById(R.id.edit_max_depth));
		assertEquals(activity.getString(R.string.format_profile_summary, "25.0 m", 40), text(activity, R.id.text_profile_summary));
		assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.image_profile)).getDrawable());
	}

	@Test
	public void planningOpensOnlyAboveBasicWithTheDaysDives() {
		DiveLogHeader morning = saveLog(3, "Morning", 18, 40);
		// Two dives are stored for the day, and the planner later receives the one saved first
		// ahead of this one.
		DiveLogCompoundActivity.pendingHeader = saveLog(3, "Reef", 18, 40);
		DiveLogCompoundActivity activity = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_plan);
		assertEquals(activity.getString(R.string.toast_error_insufficient_license_analysis), ShadowToast.getTextOfLatestToast());
		assertEquals(PurchaseLicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The plan screen's static handover is still null, so the planner was never prepared.
		assertNull(DivePlanActivity.pendingHeaders);

		// a DivePal Full purchase the test puts into the store, taken in by the first-run restore
		new StoreStandIn(activity).addPurchase("watershot_android_divepal_advanced_464", "adv_license", System.currentTimeMillis());
		LicenseManager.billingClient.syncBilling();
		// The activity is built anew after the sync so that it reads the new licence state.
		activity = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_plan);
		assertEquals(DivePlanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The headers come earlier dive first with the current log last, and the last is the very
		// instance handed to this screen.
		assertEquals(morning.getId(), DivePlanActivity.pendingHeaders[0].getId());
		assertSame(DiveLogCompoundActivity.pendingHeader, DivePlanActivity.pendingHeaders[1]);
	}

	/** Without a log the screen closes; Edit away from the profile tab and a rotation leave the tab row and the content in step. */
	@Test
	public void tabsAndContentStayInStep() {
		// With no header handed over, the activity finishes during setup.
		assertTrue(Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get().isFinishing());

		DiveLogCompoundActivity.pendingHeader = DiveLogFactory.createHeader(3, app);
		ActivityController<DiveLogCompoundActivity> controller = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup();
		DiveLogCompoundActivity activity = controller.get();
		// Edit from the details tab keeps the details editor and must not bring up the profile
		// editor.
		shadowOf(activity).clickMenuItem(R.id.menuitem_edit);
		idle();
		assertNotNull(activity.findViewById(R.id.edit_title));
		assertNull(activity.findViewById(R.id.edit_max_depth));

		activity.selectTab(2);
		idle();
		// recreate runs a full destroy and rebuild, so the selected tab has to come back from
		// saved state.
		activity = controller.recreate().get();
		idle();
		assertEquals(2, activity.getSelectedTab());
		assertNotNull(activity.findViewById(R.id.edit_site_name));
		activity.selectTab(0);
		idle();
		// Switching back replaces the Location content instead of stacking the details over it.
		assertNotNull(activity.findViewById(R.id.edit_title));
		assertNull(activity.findViewById(R.id.edit_site_name));
	}
}
