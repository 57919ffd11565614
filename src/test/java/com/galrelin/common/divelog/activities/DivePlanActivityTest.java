/*
 * Drives the dive planner screen. Its settings live in a PreferenceFragment at
 * android.R.id.content backed by the default shared preferences, and earlier dives arrive through
 * the static DivePlanActivity.pendingHeaders. One test presets the plan preferences, makes a plan
 * through the pref_plan_make click listener, confirms the oxygen warning and saves the plan as a
 * log under a typed name. The other checks that clearing a number keeps the earlier value. The
 * saved plan reaches both DiveLogStore and the static DiveLogCompoundActivity.pendingHeader, and
 * the assertions read both.
 */
package com.galrelin.common.divelog.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galrelin.common.divelog.DiveLogTestBase;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.util.CalendarDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class DivePlanActivityTest extends DiveLogTestBase {

	@Test
	public void aPlannedDiveIsSavedAsALog() {
		DiveLogHeader morning = saveLog(3, "Morning", 18, 40);
		// CalendarDate counts months from zero: month 4 is May, which is why the start asserted
		// below reads 2024-05-02.
		morning.getUserData().setDate(new CalendarDate(2024, 4, 2, 9, 0));
		// Saving again puts the changed date into the store as well as into this object.
		DiveLogStore.getInstance().saveLog(app, morning);
		// commit writes synchronously, so the values are in place when the activity reads its
		// settings during setup.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_plan_mode", "depth")
				.putString("pref_plan_depth", "30").putString("pref_plan_o2", "32").putString("pref_plan_po2", "2").commit();
		DivePlanActivity.pendingHeaders = new DiveLogHeader[] { morning };
		DivePlanActivity activity = Robolectric.buildActivity(DivePlanActivity.class).setup().get();

		// 30 m on 32 % gives a ppO2 of 1.29, over the 1.2 limit: the plan waits for a yes.
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		Preference make = settings.findPreference("pref_plan_make");
		// The click listener is called directly instead of clicking the list row.
		make.getOnPreferenceClickListener().onPreferenceClick(make);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("1.29"));
		// The plan is drawn only once the warning is accepted, so the summary check has to come
		// after the positive button.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.format_profile_summary, "30.0 m", 30), ((android.widget.TextView) activity.findViewById(R.id.text_profile_summary)).getText().toString());

		shadowOf(activity).clickMenuItem(R.id.menuitem_save);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Afternoon");
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Saving the plan under a name closes the planner.
		assertTrue(activity.isFinishing());

		List<DiveLogHeader> logs = DiveLogStore.getInstance().getLogs(app, new DiveLogFilter());
		// The planner hands the saved plan on through DiveLogCompoundActivity.pendingHeader, and
		// it is the first log the store returns.
		DiveLogHeader plan = DiveLogCompoundActivity.pendingHeader;
		assertEquals(plan.getId(), logs.get(0).getId());
		// The saved plan carries type 2, unlike the type-3 morning log it was planned after.
		assertEquals(2, plan.getType());
		assertEquals("Afternoon", logs.get(0).getUserData().getTitle());
		// The expected start lies 100 minutes after the morning dive's 09:00 start.
		assertEquals("2024-05-02 10:40", logs.get(0).getUserData().getStartDate().formatPattern("yyyy-MM-dd HH:mm"));
		// The 32 % oxygen set in the preferences becomes the first tank's mix.
		assertEquals(0.32f, logs.get(0).getProfile().getTank(0).oxygenFraction, 1e-6);
		assertEquals(6, logs.get(0).getProfile().getSampleCount());
	}

	/** A number cleared in the settings is not stored: the plan is made with the one before. */
	@Test
	public void aClearedNumberKeepsTheOneBefore() {
		DivePlanActivity activity = Robolectric.buildActivity(DivePlanActivity.class).setup().get();
		PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference depth = (EditTextPreference) settings.findPreference("pref_plan_depth");
		ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
		// Row 1 of the preference list is clicked, which opens the depth dialog that
		// depth.getDialog() returns next.
		list.performItemClick(null, 1, 0);
		depth.getEditText().setText("");
		((AlertDialog) depth.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("18", depth.getText());
		Preference make = settings.findPreference("pref_plan_make");
		make.getOnPreferenceClickListener().onPreferenceClick(make);
		idle();
		// The plan still uses 18 m, with 40 minutes beside it, so the cleared entry changed
		// nothing in the made plan.
		assertEquals(activity.getString(R.string.format_profile_summary, "18.0 m", 40), ((android.widget.TextView) activity.findViewById(R.id.text_profile_summary)).getText().toString());
	}
}
