/*
 * Opens the logbook list several times within one test to check the what's-new dialog: shown with
 * its title and text on the first start, not shown again for the same version code, and shown
 * again once the package's version code is raised.
 */
package com.galrelin.common.ui.firstrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galrelin.common.divelog.activities.DiveListActivity;
import com.galrelin.common.ui.R;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FirstRunHelperTest extends ServerTestBase {

	@Test
	public void theLogbookShowsWhatsNewOncePerVersion() {
		DiveListActivity list = Robolectric.setupActivity(DiveListActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.label_what_new), shadowOf(dialog).getTitle().toString());
		assertEquals(list.getString(R.string.app_whats_new), shadowOf(dialog).getMessage().toString());

		// reset forgets the last dialog, so a null after the second start means that start showed
		// none.
		ShadowDialog.reset();
		Robolectric.setupActivity(DiveListActivity.class);
		assertNull(ShadowDialog.getLatestDialog());

		// A new version shows it again.
		shadowOf(list.getPackageManager()).getInternalMutablePackageInfo(list.getPackageName()).versionCode++;
		Robolectric.setupActivity(DiveListActivity.class);
		assertNotNull(ShadowDialog.getLatestDialog());
	}
}
