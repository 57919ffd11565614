/*
 * Test helpers that work SettingsActivity the way a user does. click builds the activity from an
 * intent, opens a header by its title, and clicks the preference row with a given key. choose then
 * picks an entry in the list dialog that row opened. Both idle the main looper after each click,
 * so transactions and dialogs are in place for the next step.
 */
package com.galrelin.common.bluebuddyapp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The settings screen as a user works it: a header opens its group, a click on a row its setting. */
public final class SettingsScreen {
	private SettingsScreen() {
	}

	/** Opens the settings the intent starts, then the header with the title (if any), and clicks the row with the key. */
	public static Preference click(Intent intent, String header, String key) {
		// The activity is always built as SettingsActivity, so an intent aimed elsewhere is
		// rejected here.
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		if (header != null) {
			clickRow(settings.getListView(), header);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Only the first PreferenceFragment is searched. If the key is absent, findPreference
		// gives null, nothing is clicked and null is returned.
		for (Fragment f : settings.getFragmentManager().getFragments()) {
			if (f instanceof PreferenceFragment) {
				Preference row = ((PreferenceFragment) f).findPreference(key);
				clickRow(((PreferenceFragment) f).getListView(), row);
				shadowOf(Looper.getMainLooper()).idle();
				return row;
			}
		}
		return null;
	}

	/** Picks the entry with the text in the list the row opened. */
	public static void choose(Preference row, String entry) {
		// indexOf yields -1 for an entry not found in getEntries, and that -1 is what clickOnItem
		// receives.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(((ListPreference) row).getEntries()).indexOf(entry));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks every position whose item is the given object itself, or a header whose resolved
	 * title equals it. The loop does not stop at a match, so every matching row is clicked.
	 */
	private static void clickRow(ListView list, Object row) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item == row || item instanceof PreferenceActivity.Header
					&& row.equals(((PreferenceActivity.Header) item).getTitle(list.getResources()))) {
				list.performItemClick(null, i, i);
			}
		}
	}
}
