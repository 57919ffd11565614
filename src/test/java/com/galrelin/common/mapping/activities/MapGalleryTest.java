/*
 * Exercises the map gallery (MapManagerActivity) and the map details screen. A map is added from a
 * picked photo through the crop screen. Maps are selected for the dive computer, which stores
 * their ids comma-joined under pref_dcc_maps_selected. Maps are deleted after a confirmation, a
 * recycled grid row is rebound, and site links are managed on the details screen. The grid is
 * measured and laid out by hand so its child views exist. Each dialog is answered with clickYes,
 * which idles the main looper so the confirmed action has run before the next assertion.
 */
package com.galrelin.common.mapping.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.camera.CropImage;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.R;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapGalleryTest extends ServerTestBase {
	private DiveMapManager manager;

	@Before
	public void setUp() {
		manager = DiveMapManager.getInstance();
	}

	/** The gallery as the planner's map preference opens it. */
	private ActivityController<MapManagerActivity> openGallery() {
		// An explicit intent to the gallery, with no extras, is how the planner's map preference
		// opens it.
		ActivityController<MapManagerActivity> gallery = Robolectric.buildActivity(MapManagerActivity.class,
				new Intent(app, MapManagerActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	/**
	 * Without measure and layout the GridView has no child views, and getChildAt would return
	 * null. The helper is called again after each change so the children show the current state.
	 */
	private static GridView grid(Activity activity) {
		GridView grid = activity.findViewById(R.id.grid_gallery);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 1000);
		return grid;
	}

	private static void clickYes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private DiveMap storeMap() {
		// Each stored map gets a real 300 x 200 bitmap, so it has an image file and a thumbnail.
		DiveMap map = new DiveMap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		manager.saveMap(map, app);
		return map;
	}

	private DiveSite storeSite(String name) {
		DiveSite site = new DiveSite();
		site.setName(name);
		DiveLogStore.getInstance().save(site);
		return site;
	}

	@Test
	public void addMapFromGalleryIsCroppedSavedAt1024AndShown() throws Exception {
		ActivityController<MapManagerActivity> controller = openGallery();
		MapManagerActivity gallery = controller.get();
		ShadowActivity shadow = shadowOf(gallery);
		assertEquals(0, grid(gallery).getCount());

		shadow.clickMenuItem(R.id.menuitem_add_map_gallery);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the gallery app hands back a 1600 x 1200 photo
		File photo = new File(app.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The gallery is paused and stopped before the result arrives, as it would be while the
		// picker was in front. It is resumed only after both results are delivered.
		controller.pause().stop();
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// Built with create() only: the crop screen finishes at once, and its result code and
		// intent are passed back to the gallery unchanged.
		Activity cropper = Robolectric.buildActivity(CropImage.class, crop).create().get();
		assertTrue(cropper.isFinishing());
		shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		controller.restart().start().resume();

		List<DiveMap> maps = manager.getAllMaps();
		assertEquals(1, maps.size());
		Bitmap image = manager.loadMap(maps.get(0).getId()).loadMapImage(app);
		// Although the photo was 1600 x 1200, the saved map image is 1024 x 1024.
		assertEquals(1024, image.getWidth());
		assertEquals(1024, image.getHeight());
		assertEquals(1, grid(gallery).getCount());
	}

	@Test
	public void selectMapsForTheComputerAndDeleteWithConfirm() {
		storeMap();
		DiveMap second = storeMap();
		DiveMap third = storeMap();
		MapManagerActivity gallery = openGallery().get();
		GridView grid = grid(gallery);
		assertEquals(3, grid.getCount());

		// a long press starts selection with that map, a tap adds another
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// a long press in selection mode shows that map checked at once; a tap takes it off again
		grid(gallery);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ImageView check = grid(gallery).getChildAt(0).findViewById(R.id.image_selected);
		assertEquals(R.drawable.btn_check_on, shadowOf(check.getDrawable()).getCreatedFromResId());
		// Tapping the map picked by the long press removes it again, so only second and third are
		// left when the selection is saved.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(gallery).clickMenuItem(R.id.menuitem_select);
		assertEquals(second.getId() + "," + third.getId(),
				PreferenceManager.getDefaultSharedPreferences(app).getString("pref_dcc_maps_selected", null));

		// Marking mode starts a fresh selection for deletion; the tap picks second.
		shadowOf(gallery).clickMenuItem(R.id.menuitem_mark_maps);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		shadowOf(gallery).clickMenuItem(R.id.menuitem_delete_map);
		clickYes();
		assertNull(manager.loadMap(second.getId()));
		// Deleting a map also removes the folder that holds its image file.
		assertFalse(new File(second.mapUri.getPath()).getParentFile().exists());
		assertEquals(2, grid(gallery).getCount());
		// the deleted map is no longer selected
		assertEquals(String.valueOf(third.getId()),
				PreferenceManager.getDefaultSharedPreferences(app).getString("pref_dcc_maps_selected", null));
	}

	@Test
	public void mapWithoutImageShowsNoThumbnailInARecycledRow() {
		storeMap();
		manager.saveMap(new DiveMap(), app);
		GridView grid = grid(openGallery().get());
		// Row 0's view, which shows a thumbnail, is passed in as the convertView for row 1, a map
		// with no image. The reused ImageView must be cleared, not keep map 0's thumbnail.
		View row = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
		assertNull(((ImageView) row.findViewById(R.id.image_item)).getDrawable());
	}

	@Test
	public void detailsListLinkedSitesAttachAndRemoveOnlyUnprotectedLinks() {
		DiveMap map = storeMap();
		DiveSite reef = storeSite("Reef");
		DiveSite wreck = storeSite("Wreck");
		// Reef is linked as a protected site, as if it came with the map, and Wreck as the user's
		// own link. The details list shows them in that order.
		manager.addProtectedSiteLink(map, reef.getId());
		manager.addSiteLink(map, wreck.getId());
		MapManagerActivity gallery = openGallery().get();
		GridView grid = grid(gallery);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = shadowOf(gallery).getNextStartedActivity();
		MapDetailsActivity details = Robolectric.buildActivity(MapDetailsActivity.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView sites = details.findViewById(R.id.list_sites);
		assertEquals(2, sites.getAdapter().getCount());

		// the link that came with the map stays
		sites.performItemClick(null, 0, 0);
		assertEquals("Reef came with this map and can't be removed.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(manager.isSiteProtected(map, reef.getId()));
		// the user's own link goes after the confirm
		sites.performItemClick(null, 1, 1);
		clickYes();
		assertEquals(1, sites.getAdapter().getCount());
		assertEquals("[" + reef.getId() + "]", manager.getSiteIds(map).toString());

		// attach a site picked in the site search
		shadowOf(details).clickMenuItem(R.id.menuitem_attach);
		clickYes();
		Intent search = shadowOf(details).getNextStartedActivityForResult().intent;
		assertEquals(DiveSiteSearchActivity.class.getName(), search.getComponent().getClassName());
		shadowOf(details).receiveResult(search, Activity.RESULT_OK,
				new Intent().putExtra("com.galrelin.common.divelog.activities.log", storeSite("Wall")));
		assertEquals(2, ((ListView) details.findViewById(R.id.list_sites)).getAdapter().getCount());
	}
}
