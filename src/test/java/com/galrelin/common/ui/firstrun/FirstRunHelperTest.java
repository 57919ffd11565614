package com.galrelin.common.ui.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.galrelin.common.ui.R;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunHelperTest extends ServerTestBase {

	@Test
	public void whatsNewIsShownOncePerVersion() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		assertFalse(FirstRunHelper.wasShown(activity));

		FirstRunHelper.show(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.label_what_new), shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.app_whats_new), shadowOf(dialog).getMessage().toString());
		assertTrue(FirstRunHelper.wasShown(Robolectric.setupActivity(Activity.class)));

		// A new version shows it again.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode++;
		assertFalse(FirstRunHelper.wasShown(activity));
	}
}
