/*
 * Checks the album and its details screen against a FakeMediaProvider registered under the media
 * authority, seeded with one image (id 11) and one video (id 21). The first test reaches the album
 * from the launcher's menu and inspects the grid adapter. The others build AlbumDetailsActivity
 * directly from an id extra and drive its menu, confirm dialog and map. Deletions are verified by
 * counting the provider's rows afterwards.
 */
package com.galrelin.common.camera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galrelin.common.camera.R;
import com.galrelin.watershot.DiveScreenTestBase;
import com.galrelin.watershot.WatershotActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest extends DiveScreenTestBase {
	/**
	 * Key under which the album passes the chosen image id; the missing-item test uses the
	 * matching VIDEO_ID key.
	 */
	private static final String IMAGE_ID = "com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID";

	@Before
	public void setUp() {
		// The rows are static, so they are cleared before each test and seeded again.
		FakeMediaProvider.rows.clear();
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		// Every thumbnail MediaStore returns is this 96 x 96 bitmap.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
		// Per the asserts below: 2097152 bytes show as 2.0 mb (2097152 / 1048576), 4000 x 3000 is
		// the image size, 28.5 and -80.6 centre the map, and the video's 65000 shows as 1:05.
		FakeMediaProvider.add("images", 11, "Watershot", 100, 1500000000000L, 28.5f, -80.6f, 2097152, 4000, 3000, 0);
		FakeMediaProvider.add("video", 21, "Watershot", 200, 0, 0, 0, 5000, 1920, 1080, 65000);
	}

	@Test
	public void launchersAlbumShowsTheItemsAndOpensDetails() {
		WatershotActivity launcher = Robolectric.buildActivity(WatershotActivity.class).setup().get();
		assertNotNull(shadowOf(launcher).getOptionsMenu().findItem(R.id.menuitem_album));
		shadowOf(launcher).clickMenuItem(R.id.menuitem_album);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, started).setup().get();
		GridView grid = album.findViewById(R.id.grid_gallery);
		ListAdapter adapter = grid.getAdapter();
		// Two seeded rows give two cells. Cell 1 is the video, showing its info layout and a width
		// of 144.
		assertEquals(2, adapter.getCount());
		View video = adapter.getView(1, null, grid);
		assertEquals(View.VISIBLE, video.findViewById(R.id.layout_video_info).getVisibility());
		assertEquals("1:05", ((TextView) video.findViewById(R.id.label_video_time)).getText().toString());
		assertEquals(144, video.getLayoutParams().width);
		// Clicking cell 0 must start AlbumDetailsActivity with id 11 under IMAGE_ID.
		grid.performItemClick(null, 0, 0);
		Intent details = shadowOf(album).getNextStartedActivity();
		assertEquals(AlbumDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(11, details.getIntExtra(IMAGE_ID, -1));
	}

	@Test
	public void detailsShowSizeDateAndMapThenDeleteAfterConfirm() {
		Intent intent = new Intent().putExtra(IMAGE_ID, 11);
		AlbumDetailsActivity details = Robolectric.buildActivity(AlbumDetailsActivity.class, intent).setup().get();
		// An image shows no play button.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.button_play).getVisibility());
		shadowOf(details).clickMenuItem(R.id.menuitem_details);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2.0 mb\n4000 x 3000", ((TextView) details.findViewById(R.id.label_size_details)).getText().toString());
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(1500000000000L)),
				((TextView) details.findViewById(R.id.label_taken_details)).getText().toString());
		Fragment detailsFragment = details.getFragmentManager().findFragmentById(android.R.id.content);
		MapFragment map = (MapFragment) detailsFragment.getChildFragmentManager().findFragmentById(R.id.map_location);
		// A one-element array lets the lambda hand the map out. It is read right after
		// getMapAsync, so the callback must run before that call returns.
		final GoogleMap[] ready = new GoogleMap[1];
		map.getMapAsync(googleMap -> ready[0] = googleMap);
		assertEquals(28.5, ready[0].getCameraPosition().target.latitude, 1e-5);
		assertEquals(-80.6, ready[0].getCameraPosition().target.longitude, 1e-5);
		// The camera sits five zoom levels below the map's maximum.
		assertEquals(ready[0].getMaxZoomLevel() - 5, ready[0].getCameraPosition().zoom, 0);

		shadowOf(details).clickMenuItem(R.id.menuitem_delete);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this item?", shadowOf(confirm).getMessage());
		// Confirming deletes only the image row, leaving the video row, and finishes the screen.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, FakeMediaProvider.rows.size());
		assertEquals("video", FakeMediaProvider.rows.get(0).getAsString("table"));
		assertTrue(details.isFinishing());
	}

	/** A video id that matches no stored item: the screens show nothing of it and delete nothing. */
	@Test
	public void detailsOfAMissingItemNeitherPlayNorCrash() {
		// Id 99 matches neither seeded row.
		Intent intent = new Intent().putExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.VIDEO_ID", 99);
		AlbumDetailsActivity details = Robolectric.buildActivity(AlbumDetailsActivity.class, intent).setup().get();
		details.findViewById(R.id.button_play).performClick();
		assertNull(shadowOf(details).getNextStartedActivity());
		shadowOf(details).clickMenuItem(R.id.menuitem_details);
		shadowOf(Looper.getMainLooper()).idle();
		// With no item, the size label stays empty. Confirming delete removes nothing, since both
		// rows remain, yet the screen still finishes.
		assertEquals("", ((TextView) details.findViewById(R.id.label_size_details)).getText().toString());
		shadowOf(details).clickMenuItem(R.id.menuitem_delete);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, FakeMediaProvider.rows.size());
		assertTrue(details.isFinishing());
	}
}
