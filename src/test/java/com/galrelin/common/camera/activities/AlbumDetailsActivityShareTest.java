package com.galrelin.common.camera.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.galrelin.common.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class AlbumDetailsActivityShareTest {

	/** An installed app whose activity takes images sent to it. */
	private static void install(PackageManager pm, String pkg, String activity, String label) throws Exception {
		ComponentName component = new ComponentName(pkg, activity);
		shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("image/*");
		shadowOf(pm).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void shareListsTheTargetsAndSendsTheItemWithTheMessage() throws Exception {
		FakeMediaProvider.rows.clear();
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
		FakeMediaProvider.add("images", 11, "Watershot", 100, 0, 0, 0, 1000, 40, 30, 0);
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		install(pm, "org.example.notes", "org.example.notes.NoteActivity", "Notes");
		install(pm, "org.example.mail", "org.example.mail.EmailComposeActivity", "Mail");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("sharing_message", "Reef at dawn").commit();

		Intent intent = new Intent().putExtra("com.galrelin.common.camera.activities.PictureDetailsActivity.IMAGE_ID", 11);
		AlbumDetailsActivity details = Robolectric.buildActivity(AlbumDetailsActivity.class, intent).setup().get();
		Menu menu = shadowOf(details).getOptionsMenu();
		SubMenu targets = menu.findItem(R.id.menuitem_share).getSubMenu();
		assertEquals(2, targets.size());
		MenuItem mail = targets.getItem(0);
		assertEquals("Mail", mail.getTitle().toString());
		assertEquals("Notes", targets.getItem(1).getTitle().toString());

		targets.performIdentifierAction(mail.getItemId(), 0);
		Intent sent = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		assertEquals("org.example.mail.EmailComposeActivity", sent.getComponent().getClassName());
		assertEquals(Uri.parse("content://media/external/images/media/11"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Reef at dawn", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
