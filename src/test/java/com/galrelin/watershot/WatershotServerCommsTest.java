/*
 * Works the app's server calls against the local server from ServerTestBase: registration, failed
 * login, password reset, licence requests, dive logs and sites. Callbacks from collect() append
 * each reply, or "error: " and the message, to one list. awaitResult drains that list oldest
 * first, so a test reads replies in the order they came. Server data is laid out as files under
 * folder's root before the calls, in logs/ and sites/, and outbox/ is counted afterwards.
 */
package com.galrelin.watershot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.comm.DiveLogResponse;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.networking.login.RegisterAccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WatershotServerCommsTest extends ServerTestBase {
	/**
	 * Shared by every callback a test creates; awaitResult removes one entry per call, and the
	 * licence test checks that the list ends empty.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private SharedPreferences prefs;

	@Override
	protected void setUpDevice() {
		// the app has run before: its first-run licence requests are done
		CameraPrefs.resetPurchasesRestored(app);
	}

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Both paths write to the list, so replies and failures are read the same way; a failure is
	 * told apart only by its "error: " prefix.
	 */
	private <T> ResultCallback<T> collect() {
		return new ResultCallback<T>() {
			@Override
			public void onResult(T result) {
				results.add(result);
			}

			@Override
			public void onError(String message) {
				results.add("error: " + message);
			}
		};
	}

	private Object awaitResult() throws InterruptedException {
		// Blocks until a reply is in, then takes the oldest one.
		await(() -> !results.isEmpty());
		return results.remove(0);
	}

	/**
	 * Fills and submits the login form but does not wait, so callers await a toast or the finish
	 * themselves. The type parameter lets it build subclasses of LoginActivity.
	 */
	private <A extends LoginActivity> A typeLogin(Class<A> type, String name, String password) {
		A activity = Robolectric.buildActivity(type).setup().get();
		((EditText) activity.findViewById(R.id.edit_username)).setText(name);
		((EditText) activity.findViewById(R.id.edit_password)).setText(password);
		activity.findViewById(R.id.button_login).performClick();
		return activity;
	}

	private void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Reaches registration through the login screen's register button, building the activity from
	 * the intent that button started. It fills every field with matching passwords, ticks the
	 * terms box, submits, and returns without waiting for the reply.
	 */
	private RegisterAccountActivity fillRegistration(String name, String email) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_register).performClick();
		RegisterAccountActivity activity = Robolectric.buildActivity(RegisterAccountActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		setText(activity, R.id.edit_username, name);
		setText(activity, R.id.edit_password, "secret1");
		setText(activity, R.id.edit_password_confirm, "secret1");
		setText(activity, R.id.edit_email, email);
		setText(activity, R.id.edit_firstname, "Ann");
		setText(activity, R.id.edit_lastname, "Diver");
		((CheckBox) activity.findViewById(R.id.chk_accept_tos)).setChecked(true);
		activity.findViewById(R.id.button_login).performClick();
		// Submitting shows a dialog whose positive button must be pressed to go on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	@Test
	public void registerStoresTheLoginAndRefusesATakenName() throws Exception {
		RegisterAccountActivity activity = fillRegistration("diver01", "diver@example.org");
		await(activity::isFinishing);
		assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("diver01", prefs.getString("user", null));
		assertEquals(HASHED_PASSWORD, prefs.getString("hashed_password", null));

		// Without this reset, the await below would see the success toast left from the first
		// registration and return at once.
		ShadowToast.reset();
		activity = fillRegistration("diver01", "other@example.org");
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.register_failed_nametaken), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheFailure() throws Exception {
		register();
		LoginActivity activity = typeLogin(LoginActivity.class, "diver01", "wrong12");
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(comms.isLoggedIn());
		assertNull(prefs.getString("user", null));
		assertFalse(LicenseChecks.hasStoredLogin());
	}

	@Test
	public void passwordResetIsSentForAKnownAddressOnly() throws Exception {
		register();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The unknown address goes first, and each round resets the toasts so its await waits for
		// that round's reply. The outbox count of one then shows that only the known address got a
		// message.
		for (String email : new String[] { "nobody@example.org", "diver@example.org" }) {
			ShadowToast.reset();
			activity.findViewById(R.id.button_reset_password).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(email);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			await(() -> ShadowToast.getLatestToast() != null);
		}
		assertEquals(app.getString(R.string.reset_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new File(folder.getRoot(), "outbox").list().length);
	}

	@Test
	public void licenceRequestsFindNoneAndShareOneSlot() throws Exception {
		// The not-logged-in and SDCC licence requests share one slot. While the first is pending
		// the second is refused with false, and once its reply is in the same call is accepted.
		// Each reply is an empty list.
		assertTrue(comms.requestNotLoggedInLicenses("device", collect()));
		assertFalse(comms.requestNotLoggedInSdccLicenses("device", collect()));
		assertEquals("[]", awaitResult().toString());
		assertTrue(comms.requestNotLoggedInSdccLicenses("device", collect()));
		assertEquals("[]", awaitResult().toString());
		assertTrue(results.isEmpty());
	}

	@Test
	public void diveLogsAndSitesComeFromTheServer() throws Exception {
		login();
		File logs = new File(folder.getRoot(), "logs");
		File sites = new File(folder.getRoot(), "sites");
		logs.mkdirs();
		sites.mkdirs();
		// Log 001 names another owner and is expected to come back marked foreign, while 002 is
		// not.
		Files.write(new File(logs, "001.json").toPath(),
				"{\"type\":0,\"user_id\":3,\"owner\":\"diver03\"}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logs, "002.json").toPath(), "{\"user_id\":1}".getBytes(StandardCharsets.UTF_8));
		// The site's remote id is taken from the file name, 5001.
		Files.write(new File(sites, "5001.properties").toPath(),
				"name=Blue Hole\ncountry=Belize\nlatitude=17.3\n".getBytes(StandardCharsets.UTF_8));

		assertTrue(comms.requestDiveLogs(new DiveLogFilter(), collect()));
		// one request of a kind at a time
		assertFalse(comms.requestDiveLogs(new DiveLogFilter(), collect()));
		DiveLogResponse response = (DiveLogResponse) awaitResult();
		assertEquals(1, response.totalPages);
		assertEquals("diver03", response.logs.get(0).getOwner());
		assertTrue(response.logs.get(0).isForeign());
		assertFalse(response.logs.get(1).isForeign());

		assertTrue(comms.fetchSite("5001", false, collect()));
		DiveSite site = (DiveSite) awaitResult();
		assertEquals("Blue Hole", site.getName());
		assertEquals("5001", site.getRemoteId());
		assertEquals(0, site.getLatitude(), 0);
		// An id with no file under sites comes back through onError as "unknown_site".
		assertTrue(comms.fetchSite("5002", true, collect()));
		assertEquals("error: unknown_site", awaitResult());
	}
}
