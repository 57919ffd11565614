/*
 * Exercises the dive list screen and the screens it opens: filter, editor, export, statistics,
 * gear sets, about page and device login. Logs are saved through the base class, each screen is
 * built with Robolectric, and results are read from views, files, preferences or started intents.
 * Several tests rely on the list reloading when the controller goes through pause and resume. They
 * also rely on DiveLogCompoundActivity.pendingHeader handing the edited log between screens.
 */
package com.galrelin.common.divelog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.DiveLogTestBase;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.networking.login.DeviceLoginActivity;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.ui.activities.InfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class DiveListActivityTest extends DiveLogTestBase {

	private static String titles(ListView list) {
		StringBuilder out = new StringBuilder();
		// Each row view is built fresh with no recycled view, so titles come from the adapter's
		// data even for rows not on screen. Every title is followed by a separator, e.g.
		// "Arch|Wreck|".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			out.append(((TextView) item.findViewById(R.id.text_log_title)).getText()).append('|');
		}
		return out.toString();
	}

	@Test
	public void listShowsStoredLogsAsFilteredAndTheServersWhenLoggedIn() throws Exception {
		saveLog(3, "Wreck", 30, 25);
		saveLog(2, "Plan", 18, 40);
		saveLog(3, "Arch", 12, 50);
		serverLog("Cave", "buddy");

		ActivityController<DiveListActivity> controller = Robolectric.buildActivity(DiveListActivity.class).setup();
		DiveListActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.list_logs);
		// Before filtering, all three local logs are listed and the server log is not.
		assertEquals(3, list.getAdapter().getCount());

		DiveFilterPreferenceActivity filter = Robolectric.buildActivity(DiveFilterPreferenceActivity.class).setup().get();
		((ListPreference) filter.findPreference("pref_divelog_sort_orderby")).setValue("Name");
		((ListPreference) filter.findPreference("pref_divelog_sort_direction")).setValue("Ascending");
		((MultiSelectListPreference) filter.findPreference("pref_divelog_filter_type")).setValues(Collections.singleton("3"));
		// Each preference's summary shows the label of the chosen entry.
		assertEquals(filter.getString(R.string.array_order_by_name), filter.findPreference("pref_divelog_sort_orderby").getSummary());
		assertEquals(filter.getString(R.string.array_filter_log_types_manual), filter.findPreference("pref_divelog_filter_type").getSummary());
		// Pause and resume reload the list with the new preferences. The type filter keeps the two
		// type 3 logs, and Name ascending puts Arch before Wreck.
		controller.pause().resume();
		assertEquals("Arch|Wreck|", titles(list));

		// Online logs need a login: the list's button acts as the "Log In" menu item.
		((RadioButton) activity.findViewById(R.id.rdo_source_remote)).setChecked(true);
		// With the remote source selected and no login, the list shows a login button instead of
		// the server's logs.
		View login = activity.findViewById(R.id.button_login);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		login();
		controller.pause().resume();
		// Server logs arrive asynchronously, so the count is polled. They follow the local logs,
		// with their owner in parentheses.
		await(() -> list.getAdapter().getCount() == 3);
		assertEquals("Arch|Wreck|Cave (buddy)|", titles(list));
		assertEquals(View.GONE, login.getVisibility());

		((RadioButton) activity.findViewById(R.id.rdo_source_local)).setChecked(true);
		// Switching back to the local source drops the server log again.
		assertEquals("Arch|Wreck|", titles(list));
	}

	@Test
	public void addEntersAManualLogInTheTabbedEditor() {
		ActivityController<DiveListActivity> controller = Robolectric.buildActivity(DiveListActivity.class).setup();
		DiveListActivity activity = controller.get();
		// The add menu's dialog, item 0, starts the editor and hands it a new type 3 header
		// through the static pendingHeader rather than through the intent.
		shadowOf(activity).clickMenuItem(R.id.menuitem_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(DiveLogCompoundActivity.class.getName(), started.getComponent().getClassName());

		DiveLogHeader header = DiveLogCompoundActivity.pendingHeader;
		assertEquals(3, header.getType());
		DiveLogCompoundActivity log = Robolectric.buildActivity(DiveLogCompoundActivity.class, started).setup().get();
		assertEquals(3, ((android.support.design.widget.TabLayout) log.findViewById(R.id.tabs)).getTabCount());
		((TextView) log.findViewById(R.id.edit_title)).setText("Night dive");
		// in the user's units, imperial by default
		((TextView) log.findViewById(R.id.edit_start_temperature)).setText("50");
		// Saving writes the fields back into the same header object, which the store gives id 1.
		log.findViewById(R.id.button_save).performClick();
		assertEquals("Night dive", header.getUserData().getTitle());
		assertSame(header, DiveLogCompoundActivity.pendingHeader);
		assertEquals(1, header.getId());

		// opened from the list, the log reads in the units it was entered in
		controller.pause().resume();
		ListView list = (ListView) activity.findViewById(R.id.list_logs);
		// Clicking the first row opens the editor again for the saved log.
		list.performItemClick(list.getChildAt(0), 0, 0);
		log = Robolectric.buildActivity(DiveLogCompoundActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The temperature entered as 50 reads back as 50.0 with no conversion.
		assertEquals("50.0", ((TextView) log.findViewById(R.id.edit_start_temperature)).getText().toString());
	}

	@Test
	public void logbookIsExportedAndCounted() throws Exception {
		saveLog(3, "Wreck", 30, 25);
		saveLog(4, "Arch, west side", 12, 50);
		saveLog(2, "Plan", 40, 20);
		DiveListActivity activity = Robolectric.buildActivity(DiveListActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.menuitem_export);
		LogbookExportActivity export = Robolectric.buildActivity(LogbookExportActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		export.findViewById(R.id.button_export).performClick();
		// The export is written to the app's external files folder.
		List<String> lines = Files.readAllLines(new File(export.getExternalFilesDir(null), "logbook.csv").toPath());
		// Four lines for the three saved logs.
		assertEquals(4, lines.size());
		assertTrue(lines.contains("0," + lines.get(2).split(",")[1] + ",\"Arch, west side\",4,12.0,50,\"\""));

		shadowOf(activity).clickMenuItem(R.id.menuitem_statistics);
		// The expected text is built from the same format resource, so only its five arguments are
		// checked, with the depth given in feet.
		LogbookStatsActivity stats = Robolectric.buildActivity(LogbookStatsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// the launcher's logbook follows the user's units, imperial by default
		assertEquals(stats.getString(R.string.format_stats, 2, 1, 15, "98.4 ft", 50), ((TextView) stats.findViewById(R.id.text_stats)).getText().toString());
	}

	@Test
	public void aDefaultGearSetFillsNewLogs() {
		DiveListActivity activity = Robolectric.buildActivity(DiveListActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menuitem_gear);
		ActivityController<DefaultGearSettingsActivity> gearScreen = Robolectric.buildActivity(DefaultGearSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		DefaultGearSettingsActivity gear = gearScreen.get();
		PreferenceFragment sets = (PreferenceFragment) gear.getFragmentManager().findFragmentById(android.R.id.content);
		// Opens set two as a nested fragment, the way a click on its preference would. The idle
		// lets the transaction finish before the fragment is looked up.
		gear.onPreferenceStartFragment(sets, sets.findPreference("user_gear_set_two"));
		idle();
		PreferenceFragment set = (PreferenceFragment) gear.getFragmentManager().findFragmentById(android.R.id.content);
		((ListPreference) set.findPreference("default_suit_type_2")).setValue("Drysuit");
		// rotated, the screen still edits set two
		gear = gearScreen.recreate().get();
		// After recreate the fragment is restored from saved state, so set two is still the one
		// shown.
		idle();
		set = (PreferenceFragment) gear.getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) set.findPreference("gear_set_name_2")).setText("Cold water");
		Preference select = set.findPreference("default_gear_select_2");
		// A click on the select preference makes set two the default, which its checked box shows.
		set.onPreferenceTreeClick(set.getPreferenceScreen(), select);
		assertTrue(((CheckBoxPreference) select).isChecked());
		// Back, as the platform's Activity.onBackPressed does it (Robolectric's only finishes).
		gear.getFragmentManager().popBackStackImmediate();
		// Back on the list, only the default set shows the checked icon.
		sets = (PreferenceFragment) gear.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(R.drawable.ic_action_checked_light, shadowOf(sets.findPreference("user_gear_set_two").getIcon()).getCreatedFromResId());
		assertEquals(R.drawable.ic_action_unchecked_light, shadowOf(sets.findPreference("user_gear_set_one").getIcon()).getCreatedFromResId());

		// A new type 3 log takes its suit type from the default set.
		DiveLogHeader log = DiveLogFactory.createHeader(3, activity);
		assertEquals(DiveLogUserData.SuitType.Drysuit, log.getUserData().getSuitType());
		// A freshly opened screen shows the stored name as set two's title.
		PreferenceFragment reopened = (PreferenceFragment) Robolectric.buildActivity(DefaultGearSettingsActivity.class).setup().get()
				.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Cold water", reopened.findPreference("user_gear_set_two").getTitle());
	}

	@Test
	public void aboutLinksTheHomepage() {
		DiveListActivity activity = Robolectric.buildActivity(DiveListActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
		TextView link = (TextView) info.findViewById(R.id.lbl_homepage_text);
		assertEquals(info.getString(R.string.app_homepage_name), link.getText().toString());
		// A down and up inside the label follow its link, which starts a browser view of the
		// homepage.
		link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Intent browser = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(info.getString(R.string.app_homepage_link), browser.getDataString());
	}

	@Test
	public void deviceLoginRefusesAWrongPasswordAndStoresAGoodOne() throws Exception {
		register();
		DiveListActivity activity = Robolectric.buildActivity(DiveListActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_login);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		login.findViewById(R.id.button_device_login).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(DeviceLoginActivity.class.getName(), started.getComponent().getClassName());
		// in landscape the form scrolls, so its last button keeps its height
		RuntimeEnvironment.setQualifiers("+land");
		// Built after the landscape qualifier is set, so it lays out in landscape.
		DeviceLoginActivity device = Robolectric.buildActivity(DeviceLoginActivity.class, started).setup().get();
		assertEquals(device.findViewById(R.id.button_login).getHeight(), device.findViewById(R.id.button_about).getHeight());

		((TextView) device.findViewById(R.id.edit_username)).setText("diver01");
		((TextView) device.findViewById(R.id.edit_password)).setText("wrong12");
		device.findViewById(R.id.button_login).performClick();
		// The login answer arrives asynchronously, so the test waits for any toast and then checks
		// that it is the failure message.
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(device.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		// A failed login keeps the screen open for another try.
		assertFalse(device.isFinishing());

		((TextView) device.findViewById(R.id.edit_password)).setText("secret1");
		device.findViewById(R.id.button_login).performClick();
		// With the right password the screen finishes once the server answers.
		await(device::isFinishing);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The login is kept in default preferences as a type and a hashed password, and is also
		// reflected in comms and LicenseChecks.
		assertEquals(2, prefs.getInt("login_type", 0));
		assertEquals(HASHED_PASSWORD, prefs.getString("hashed_password", null));
		assertTrue(comms.isDeviceLogin());
		assertEquals("diver01", LicenseChecks.getStoredDeviceLogin());
		// the launcher's login callback took the login's dive pal licence
		assertNotNull(DiveLogExtensions.divePalLicense);
		// the login screen ends with the device login's result
		shadowOf(login).receiveResult(started, shadowOf(device).getResultCode(), null);
		// The device screen's result code is fed back to the login screen by hand, after which the
		// login screen finishes with RESULT_OK.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}
}
