/*
 * Drives sharing from the playback screen against a local HTTP server. The class starts one
 * VendorServer on a temporary folder and points twitter4j's REST base URL and the
 * twitter_oauth_url preference at its port. It gives the media provider one Watershot photo with
 * id 11, whose content URI opens a three-byte file. Each test presses the screen's multi-function
 * buttons to pick a share row, then polls the main looper until the expected toast appears. The
 * Twitter test checks the posted status through what the server writes into the shared folder.
 */
package com.galrelin.common.camera.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.Request;
import com.facebook.Session;
import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.R;
import com.galrelin.stubs.VendorServer;
import com.galrelin.watershot.ServerTestBase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityShareTest extends ServerTestBase {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static VendorServer server;

	private PlaybackActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server choose, and every URL below reads the real port back through
		// getPort.
		server = new VendorServer(0, folder.getRoot());
		server.start();
		// twitter4j's own setting, pointed at this test's server as the machine's would be at the stand-in
		System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + server.getPort() + "/twitter/1.1/");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() throws IOException {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("twitter_oauth_url", "http://127.0.0.1:" + server.getPort() + "/twitter/oauth/").commit();
		// Cleared before the provider is registered so that only this test's photo, id 11, is
		// listed.
		FakeMediaProvider.rows.clear();
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		FakeMediaProvider.add("images", 11, "Watershot", 100, 0, 0, 0, 1000, 40, 30, 0);
		// a media store hands the photo as a file opened through a ParcelFileDescriptor
		File photo = new File(folder.getRoot(), "photo11.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/11"),
				() -> {
					try {
						return new ParcelFileDescriptor.AutoCloseInputStream(
								ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY));
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
		activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
	}

	private void press(int button, long heldMillis) {
		// Index 0 is a placeholder, so buttons are numbered 1 to 3 as on screen.
		View b = activity.findViewById(new int[] { 0, R.id.button_mf_1, R.id.button_mf_2, R.id.button_mf_3 }[button]);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Advancing the main looper's clock while the button is down lets delayed callbacks posted
		// on touch-down run first. As a result, 2000 ms acts as a long press and 0 ms as a tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long 3 opens the share dialog, tap 1 moves to the next row (rows times), long 3 shares. */
	private void share(int row) {
		press(3, 2000);
		for (int i = 0; i < row; i++)
			press(1, 0);
		press(3, 2000);
	}

	protected static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 2000 rounds of 5 ms, about ten seconds in all. The main looper is idled each round
		// so that results posted from background network work get handled.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	private void awaitToast(int text) throws InterruptedException {
		// Before any toast the latest text is null and equals returns false, so the wait goes on.
		await(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sharesToFacebookAfterARefusedSignIn() throws Exception {
		// Uploads are counted from the size at the start rather than assumed to start at zero.
		int uploads = Request.getUploads().size();
		Session.refusal = "Sign-in refused";
		try {
			share(0);
			awaitToast(R.string.toast_facebook_prep);
		} finally {
			// Reset in finally so that the second share, and later tests, sign in normally even if
			// the wait fails.
			Session.refusal = null;
		}
		// A refused sign-in shows the preparation toast and uploads nothing.
		assertEquals(uploads, Request.getUploads().size());

		share(0);
		awaitToast(R.string.toast_share_success);
		assertEquals(uploads + 1, Request.getUploads().size());
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_button_dialog).getVisibility());
	}

	@Test
	public void authorizesTwitterThenPostsThePhotoWithTheMessage() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sharing_message", "Reef at dawn").commit();
		// Row 1 is Twitter. With no stored token it shows the preparation toast and starts the
		// OAuth screen instead of posting.
		share(1);
		awaitToast(R.string.toast_twitter_prep);
		Intent prepare = shadowOf(app).getNextStartedActivity();
		assertEquals(PrepareTwitterOauthActivity.class.getName(), prepare.getComponent().getClassName());

		ActivityController<PrepareTwitterOauthActivity> oauth = Robolectric.buildActivity(PrepareTwitterOauthActivity.class, prepare).setup();
		// The OAuth screen starts the browser only after its request to the server returns, so the
		// test polls for it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// the browser: the stand-in's authorize page grants at once and sends it to the callback
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302's Location, the app's callback URI, can be read.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Checks that the manifest routes the callback URI to the OAuth screen as a browsable
		// view, as a browser would.
		assertEquals(PrepareTwitterOauthActivity.class.getName(),
				app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		// Delivered as a new intent to the running OAuth screen, which completes the exchange,
		// stores the token and secret, and finishes.
		oauth.newIntent(callback);
		awaitToast(R.string.toast_twitter_oauth_success);
		assertFalse(CameraPrefs.getTwitterToken(app).isEmpty());
		assertFalse(CameraPrefs.getTwitterSecret(app).isEmpty());
		assertTrue(oauth.get().isFinishing());

		share(1);
		awaitToast(R.string.toast_share_success);
		// The server keeps the first posted status's text and media as files in its folder.
		File status = new File(folder.getRoot(), "twitter/1.txt");
		assertEquals("Reef at dawn", new String(Files.readAllBytes(status.toPath()), "UTF-8"));
		assertTrue(new File(folder.getRoot(), "twitter/1.media").length() > 0);
	}
}
