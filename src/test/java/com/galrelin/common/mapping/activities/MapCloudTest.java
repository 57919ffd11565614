/*
 * Drives the cloud map flow end to end. The gallery's cloud menu item starts the web list, where
 * the country filter is set and the search run. A tapped result row starts the download screen,
 * which either downloads a free map or offers a priced one for sale. Robolectric does not launch
 * started activities itself, so each helper takes the started intent and builds the next activity
 * from it. Site property files written in setUp give downloaded site links names to resolve to. A
 * last test calls MapLoader directly to refresh a map that is already stored.
 */
package com.galrelin.common.mapping.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.comm.MapLoader;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapCloudTest extends ServerTestBase {
	private DiveMapManager manager;

	@Before
	public void setUp() throws Exception {
		File data = folder.getRoot();
		// The sites folder under the test root holds one properties file per site id. The download
		// test later expects the first linked site to be named "Half Moon Wall".
		new File(data, "sites").mkdirs();
		Files.write(new File(data, "sites/5001.properties").toPath(), "name=Half Moon Wall\ncountry=Honduras\n".getBytes());
		Files.write(new File(data, "sites/5002.properties").toPath(), "name=Half Moon Garden\ncountry=Honduras\n".getBytes());
		manager = DiveMapManager.getInstance();
		// Each test starts logged in, since the cloud list and downloads are used only in that
		// state.
		login();
	}

	/** Gallery menu "cloud", the filters set to the country, then the result list. */
	private MapWebListActivity openCloudList(String country) throws Exception {
		MapManagerActivity gallery = Robolectric.buildActivity(MapManagerActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(gallery).clickMenuItem(R.id.menuitem_add_map_cloud);
		// The gallery starts the list for a result; its intent is taken here and used to build the
		// list activity.
		Intent cloud = shadowOf(gallery).getNextStartedActivityForResult().intent;
		MapWebListActivity list = Robolectric.buildActivity(MapWebListActivity.class, cloud).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The filter screen is a PreferenceFragment placed in android.R.id.content of the list
		// activity.
		PreferenceFragment filters = (PreferenceFragment) list.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference countries = (ListPreference) filters.findPreference("pref_map_filter_country");
		// as the list dialog does on a choice
		if (countries.getOnPreferenceChangeListener().onPreferenceChange(countries, country))
			countries.setValue(country);
		assertEquals(country, countries.getSummary());
		// Toggling the filter menu item runs the search with the chosen country; idling lets the
		// request start.
		shadowOf(list).clickMenuItem(R.id.menuitem_toggle_filter);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/**
	 * The adapter is set only once the search result has arrived, so the list is polled until it
	 * exists.
	 */
	private static ListView results(Activity list) throws InterruptedException {
		ListView rows = list.findViewById(R.id.list_maps);
		await(() -> rows.getAdapter() != null);
		return rows;
	}

	/** Taps the result row and opens the download screen it starts. */
	private static Activity openRow(Activity list, int row) throws InterruptedException {
		// The click carries a null view, so the activity's handler must work from the position
		// alone.
		results(list).performItemClick(null, row, row);
		Intent download = shadowOf(list).getNextStartedActivity();
		// The row starts the download screen without expecting a result; its intent builds
		// MapDownloadActivity.
		Activity screen = Robolectric.buildActivity(MapDownloadActivity.class, download).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void cloudListShowsFilteredMapsNotStoredAndServerErrors() throws Exception {
		// A stored map carrying serverId 101 must be left out of the cloud list, even though it
		// matches the filter.
		DiveMap stored = new DiveMap();
		stored.serverId = "101";
		manager.saveMap(stored, app);
		MapWebListActivity list = openCloudList("Honduras");
		ListView rows = results(list);
		// 101 is stored already, 102 is in Mexico
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("Aguila Wreck", ((TextView) row.findViewById(R.id.label_title)).getText().toString());
		// The status line joins the price and whether the map is georeferenced.
		assertEquals("2.99, georeferenced", ((TextView) row.findViewById(R.id.label_status)).getText().toString());

		// With the server down, toggling the filter twice puts it back to the same country and
		// searches again. That failing search has to surface as a toast.
		server.stop();
		shadowOf(list).clickMenuItem(R.id.menuitem_toggle_filter);
		shadowOf(list).clickMenuItem(R.id.menuitem_toggle_filter);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connect"));
	}

	@Test
	public void freeMapDownloadsWithItsSitesAndGeoReference() throws Exception {
		// Row 0 is a free map, so the buy button is hidden and the download button alone is
		// offered.
		Activity screen = openRow(openCloudList("Honduras"), 0);
		assertEquals(View.GONE, screen.findViewById(R.id.button_buy).getVisibility());
		screen.findViewById(R.id.button_download).performClick();
		// The screen finishes by itself once the download has been stored.
		await(screen::isFinishing);
		assertEquals("Map downloaded.", ShadowToast.getTextOfLatestToast());

		List<DiveMap> maps = manager.getAllMaps();
		assertEquals(1, maps.size());
		DiveMap map = maps.get(0);
		assertEquals("Half Moon Reef", map.name);
		assertEquals("Honduras", map.country);
		// The downloaded image is 512 px wide, and the map arrives georeferenced with its two site
		// links.
		assertEquals(512, map.loadMapImage(app).getWidth());
		assertTrue(manager.hasGeoReference(map));
		List<Integer> sites = manager.getSiteIds(map);
		assertEquals(2, sites.size());
		for (int id : sites) {
			// Sites that came with a download are protected links, which the details screen
			// refuses to remove.
			assertTrue(manager.isSiteProtected(map, id));
		}
		DiveSite site = DiveLogStore.getInstance().getSite(sites.get(0));
		assertEquals("Half Moon Wall", site.getName());
	}

	@Test
	public void failedDownloadCanBeTriedAgain() throws Exception {
		Activity screen = openRow(openCloudList("Honduras"), 0);
		Button download = screen.findViewById(R.id.button_download);
		// The server is stopped after the screen has opened, so only the download request itself
		// fails.
		server.stop();
		download.performClick();
		// The button is disabled while the attempt runs and comes back enabled, with its plain
		// label, once it has failed. The screen stays open for another try.
		assertFalse(download.isEnabled());
		await(download::isEnabled);
		assertTrue(download.isEnabled());
		assertEquals("Download", download.getText().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pricedMapOffersBuyAndStaysUnbought() throws Exception {
		MapWebListActivity list = openCloudList("Honduras");
		Activity screen = openRow(list, 1);
		Button buy = screen.findViewById(R.id.button_buy);
		// The buy button becomes enabled only after the price is known; its label carries the
		// price.
		await(buy::isEnabled);
		assertEquals("Buy for US$ 2.99", buy.getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.button_download).getVisibility());

		// the store takes no payment: the purchase ends unpaid
		buy.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(buy.isEnabled());
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.button_download).getVisibility());
		// getAllMaps returns null rather than an empty list when nothing is stored.
		assertNull(manager.getAllMaps());

		// a priced map the store doesn't sell is asked for once, and not offered
		Button notSold = openRow(openCloudList("Egypt"), 0).findViewById(R.id.button_buy);
		// Waits for the store's answer, which turns the button into a disabled "Not available".
		await(() -> notSold.getText().toString().equals("Not available"));
		assertEquals("Not available", notSold.getText().toString());
		assertFalse(notSold.isEnabled());
	}

	@Test
	public void storedMapDownloadsAgainWithoutASiteRepository() throws Exception {
		DiveMap stored = new DiveMap();
		stored.serverId = "101";
		manager.saveMap(stored, app);
		// With no site provider the loader still completes, but it stores no site links
		// (getSiteIds returns null).
		DiveLogExtensions.siteProvider = null;
		MapLoader loader = new MapLoader(app);
		// A one-element array lets the completion lambda set a flag the test can poll.
		boolean[] done = new boolean[1];
		loader.setCompletionListener(() -> done[0] = true);
		// Loading serverId 101 fills in the already stored row instead of adding a second map; the
		// test reloads it by its local id.
		loader.load("101");
		await(() -> done[0]);
		assertFalse(loader.hasError());
		// the same row, now with the details and the geo reference
		DiveMap map = manager.loadMap(stored.getId());
		assertEquals("Half Moon Reef", map.name);
		assertTrue(manager.hasGeoReference(map));
		assertNull(manager.getSiteIds(map));
	}
}
