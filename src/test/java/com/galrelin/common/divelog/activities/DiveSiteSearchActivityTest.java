/*
 * Tests the dive site search screen, which searches stored or online sites, opens a found or new
 * site in the editor, picks its position on a map and returns it as a DiveSite parcelable under
 * the com.galrelin.common.divelog.activities.log extra. Menu items switch the screen between text
 * search and a new site on the map, and the source menu switches to online sites, which need
 * login() first. Work done off the main thread is waited for with await, while idle() runs posted
 * work. Several tests recreate or pause the activity mid-flow to check that the editor survives.
 * Results from GPSPickerActivity are fed back by hand with receiveResult.
 */
package com.galrelin.common.divelog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogTestBase;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.storage.DiveLogStore;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DiveSiteSearchActivityTest extends DiveLogTestBase {

	/**
	 * Sends a down and an up at one point and one time, which the view sees as a single tap, not a
	 * drag or long press.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aFoundSiteGetsItsPositionFromTheMapAndIsReturned() {
		DiveSite stored = new DiveSite();
		stored.setName("Blue Hole");
		stored.setCountry("Egypt");
		DiveLogStore.getInstance().save(stored);

		ActivityController<DiveSiteSearchActivity> controller = Robolectric.buildActivity(DiveSiteSearchActivity.class).setup();
		DiveSiteSearchActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_sitesearch_text);
		idle();
		((TextView) activity.findViewById(R.id.edit_site_query)).setText("blue");
		activity.findViewById(R.id.button_site_search).performClick();
		ListView list = (ListView) activity.findViewById(R.id.list_sites);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		idle();
		// rotated, the editor keeps the site
		activity = controller.recreate().get();
		idle();
		assertEquals("Blue Hole", ((TextView) activity.findViewById(R.id.edit_site_name)).getText().toString());

		activity.findViewById(R.id.button_pick_position).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(GPSPickerActivity.class.getName(), pick.getComponent().getClassName());
		// The picker is built from the very intent the search screen started, so it gets the same
		// extras.
		GPSPickerActivity picker = Robolectric.buildActivity(GPSPickerActivity.class, pick).setup().get();
		idle();
		View map = ((ViewGroup) picker.findViewById(R.id.map_container)).getChildAt(0);
		// The tap lands 64 px right of and 128 px above the map centre, twice as far up as across.
		tap(map, map.getWidth() / 2f + 64, map.getHeight() / 2f - 128);
		picker.findViewById(R.id.button_pick_location).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		// Latitude divided by longitude, halved, is 1, so the picked latitude is twice the
		// longitude, matching the 128-to-64 offset of the tap.
		assertEquals(1.0, picked.getDoubleExtra("latitude", 0) / picked.getDoubleExtra("longitude", 0) / 2, 1e-6);

		// Robolectric does not pass the picker's result back by itself, so it is delivered to the
		// search screen here.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
		activity.findViewById(R.id.button_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		DiveSite result = shadowOf(activity).getResultIntent().getParcelableExtra("com.galrelin.common.divelog.activities.log");
		assertEquals(stored.getId(), result.getId());
		assertEquals("Blue Hole", result.getName());
		// The stored copy now has a position, so Done also writes the picked position to the
		// store, not only to the returned site.
		assertNotEquals(0, DiveLogStore.getInstance().getSite(stored.getId()).getLatitude(), 0);
		assertEquals(picked.getDoubleExtra("latitude", 0), result.getLatitude(), 1e-9);
	}

	/** The Location tab of a log without a site opens the search; cancelled, the log's tabs still switch. */
	@Test
	public void aCancelledSearchLeavesTheLogTabReachable() {
		DiveLogCompoundActivity.pendingHeader = DiveLogFactory.createHeader(3, app);
		DiveLogCompoundActivity log = Robolectric.buildActivity(DiveLogCompoundActivity.class).setup().get();
		// Tab 2 on a log with no site starts the search for a result instead of showing content.
		log.selectTab(2);
		idle();
		Intent search = shadowOf(log).getNextStartedActivityForResult().intent;
		assertEquals(DiveSiteSearchActivity.class.getName(), search.getComponent().getClassName());
		// Cancelling moves the selection back to tab 0, so the tab row never points at a tab with
		// no content.
		shadowOf(log).receiveResult(search, Activity.RESULT_CANCELED, null);
		assertEquals(0, log.getSelectedTab());
		log.selectTab(0);
		idle();
		assertNotNull(log.findViewById(R.id.edit_title));
	}

	@Test
	public void onlineSitesNeedALoginAndAreStoredWhenPicked() throws Exception {
		// Site records are written as property files in the sites directory under the test folder,
		// and the file name s-7 is what returns as the remote id below.
		new File(folder.getRoot(), "sites").mkdirs();
		Files.write(new File(folder.getRoot(), "sites/s-7.properties").toPath(),
				"name=Reef Garden\ncountry=Egypt\nlatitude=27.9\nlongitude=34.3\n".getBytes(StandardCharsets.UTF_8));
		DiveSiteSearchActivity activity = Robolectric.buildActivity(DiveSiteSearchActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_sitesearch_text);
		idle();
		shadowOf(activity).clickMenuItem(R.id.item_source_remote);
		// Before login the online source is refused with this toast.
		assertEquals(activity.getString(R.string.toast_error_login_required), ShadowToast.getTextOfLatestToast());

		login();
		shadowOf(activity).clickMenuItem(R.id.item_source_remote);
		((TextView) activity.findViewById(R.id.edit_site_query)).setText("reef");
		activity.findViewById(R.id.button_site_search).performClick();
		ListView list = (ListView) activity.findViewById(R.id.list_sites);
		// The online search answers off the main thread, so the test polls the adapter instead of
		// idling.
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		idle();
		activity.findViewById(R.id.button_done).performClick();
		DiveSite result = shadowOf(activity).getResultIntent().getParcelableExtra("com.galrelin.common.divelog.activities.log");
		assertEquals("s-7", result.getRemoteId());
		assertEquals(27.9, result.getLatitude(), 1e-9);
		// Picking an online site stores it locally, so findId finds it and the local copy keeps
		// the server's name.
		assertEquals(result.getId(), DiveLogStore.getInstance().findId(result));
		assertEquals("Reef Garden", DiveLogStore.getInstance().getSite(result.getId()).getName());
	}

	/** A new site picked on the map opens in the editor, also when the screen was left while its place was looked up. */
	@Test
	public void aSiteLookedUpWhileAwayOpensOnReturn() throws Exception {
		ActivityController<DiveSiteSearchActivity> controller = Robolectric.buildActivity(DiveSiteSearchActivity.class).setup();
		DiveSiteSearchActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_sitesearch_new);
		idle();
		View map = ((ViewGroup) activity.findViewById(R.id.map_container)).getChildAt(0);
		// The same offset as in the picker test places the new site away from 0,0.
		tap(map, map.getWidth() / 2f + 64, map.getHeight() / 2f - 128);
		activity.findViewById(R.id.button_pick_location).performClick();
		// The screen is paused, stopped and has its state saved while the place lookup still runs
		// behind the dialog.
		controller.pause().stop().saveInstanceState(new android.os.Bundle());
		// The dialog closing marks the lookup as finished while the screen is away.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		controller.start().resume();
		idle();
		// Back in front, the position text no longer shows 0,0, so the result that arrived while
		// away was applied on return.
		assertNotEquals(activity.getString(R.string.format_site_position, 0.0, 0.0),
				((TextView) activity.findViewById(R.id.text_site_position)).getText().toString());
	}

	/** An online site without a position is fetched once and opens in the editor. */
	@Test
	public void anOnlineSiteWithoutAPositionOpensInTheEditor() throws Exception {
		new File(folder.getRoot(), "sites").mkdirs();
		// The record has only a name, so picking it needs one more fetch for the position before
		// the editor can open.
		Files.write(new File(folder.getRoot(), "sites/s-8.properties").toPath(), "name=Reef Wall\n".getBytes(StandardCharsets.UTF_8));
		login();
		DiveSiteSearchActivity activity = Robolectric.buildActivity(DiveSiteSearchActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_sitesearch_text);
		idle();
		shadowOf(activity).clickMenuItem(R.id.item_source_remote);
		((TextView) activity.findViewById(R.id.edit_site_query)).setText("reef");
		activity.findViewById(R.id.button_site_search).performClick();
		ListView list = (ListView) activity.findViewById(R.id.list_sites);
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		// The editor appears only after that fetch, so the test waits for its view instead of
		// idling.
		await(() -> activity.findViewById(R.id.edit_site_name) != null);
		assertEquals("Reef Wall", ((TextView) activity.findViewById(R.id.edit_site_name)).getText().toString());
	}
}
