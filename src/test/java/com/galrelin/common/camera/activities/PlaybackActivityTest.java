/*
 * Checks the playback screen's browsing. Rows go into the in-memory media provider, the activity
 * is built, and taps on its multi-function buttons move through the items while the status label
 * shows position and count. Only items in the Watershot bucket are listed, ordered by date_added
 * across both images and video.
 */
package com.galrelin.common.camera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrelin.common.camera.R;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest extends ServerTestBase {
	private PlaybackActivity activity;

	@Before
	public void setUp() {
		FakeMediaProvider.rows.clear();
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	private void tap(int button) {
		View b = activity.findViewById(new int[] { 0, R.id.button_mf_1, R.id.button_mf_2, R.id.button_mf_3, R.id.button_mf_4 }[button]);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.label_status)).getText().toString();
	}

	@Test
	public void stepsThroughTheAppsItemsOldestFirstAndWraps() {
		// The Watershot items were added at 100 (image 11), 200 (video 21) and 300 (image 12), so
		// the order is 11, 21, 12 whatever the insertion order. Camera image 5 is left out, hence
		// the count of 3.
		FakeMediaProvider.add("images", 12, "Watershot", 300, 0, 0, 0, 1000, 40, 30, 0);
		FakeMediaProvider.add("images", 11, "Watershot", 100, 0, 0, 0, 1000, 40, 30, 0);
		FakeMediaProvider.add("images", 5, "Camera", 150, 0, 0, 0, 1000, 40, 30, 0);
		FakeMediaProvider.add("video", 21, "Watershot", 200, 0, 0, 0, 5000, 1920, 1080, 65000);
		activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		View play = activity.findViewById(R.id.button_mf_4);
		assertEquals("1 / 3", status());
		// The play button shows only while a video is the current item.
		assertEquals(View.GONE, play.getVisibility());
		tap(1);
		assertEquals("2 / 3", status());
		assertEquals(View.VISIBLE, play.getVisibility());
		tap(4);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("content://media/external/video/media/21", viewer.getDataString());
		// From item 2, two forward taps reach 3 and then wrap to 1.
		tap(1);
		tap(1);
		assertEquals("1 / 3", status());
		// Button 2 steps back, wrapping from 1 to 3, and button 3 closes the screen.
		tap(2);
		assertEquals("3 / 3", status());
		tap(3);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noItemsSaysSo() {
		FakeMediaProvider.add("images", 5, "Camera", 150, 0, 0, 0, 1000, 40, 30, 0);
		activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		// Only a Camera item exists, so nothing is listed and the main image is hidden.
		assertEquals("No items", status());
		assertEquals(View.GONE, activity.findViewById(R.id.image_main).getVisibility());
	}
}
