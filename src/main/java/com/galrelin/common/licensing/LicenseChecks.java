/*
 * Caches the last login and its licences in a private preferences file and mirrors them in static
 * fields. storeLogin copies the current licences from AppState into that file and then reloads it
 * through checkStored, and clearLogin wipes the file and reloads with null. checkStored is the
 * only method that fills the statics, so the getters return null until it has run once. A password
 * hash that does not match makes the cache unavailable.
 */
package com.galrelin.common.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.licensing.camera.CameraLicense;
import com.galrelin.common.licensing.divepal.DivePalLicense;
import com.galrelin.common.licensing.divepal.DivePalTier;

/**
 * The last successful login and the licences the server granted with it, kept in the preferences
 * so that they still count while the server can't be reached. They are loaded at start only when
 * the stored hashed password still matches, and count only until they expire.
 */
public class LicenseChecks {

	/**
	 * Set by checkStored; hasStoredLogin and both getStored methods depend on it.
	 */
	private static String user;
	private static boolean deviceLogin;
	private static boolean available;
	private static DivePalLicense divePalLicense;
	private static CameraLicense cameraLicense;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.galrelin.common.licensing.checks", Context.MODE_PRIVATE);
	}

	public static void checkStored(Context context, String hashedPassword) {
		SharedPreferences prefs = prefs(context);
		// A null or differing hash makes the cache unavailable; a missing stored hash reads as
		// null and never matches.
		available = hashedPassword != null && hashedPassword.equals(prefs.getString("hashed_password", null));
		if (available) {
			user = prefs.getString("user", null);
			deviceLogin = prefs.getBoolean("device_login", false);
			// Both licences are judged against this one timestamp.
			long now = System.currentTimeMillis();
			divePalLicense = new DivePalLicense(false);
			divePalLicense.tierCode = prefs.getInt("divepal_tier", 0);
			divePalLicense.expiration = prefs.getLong("divepal_expiration", 0);
			// Validity is recomputed rather than stored: tier 2 with an expiration an hour ago
			// loads as invalid, and tier 0 is invalid whatever its expiration.
			divePalLicense.valid = divePalLicense.tierCode > 0 && divePalLicense.expiration > now;
			cameraLicense = new CameraLicense(false);
			cameraLicense.typeCode = prefs.getInt("camera_type", 0);
			cameraLicense.expiresAt = prefs.getLong("camera_expiration", 0);
			// The camera keeps its stored active flag, which must also have an unexpired date; a
			// stored false stays false.
			cameraLicense.active = prefs.getBoolean("camera_active", false) && cameraLicense.expiresAt > now;
		} else {
			// Only user is reset here, which is enough to make hasStoredLogin return false.
			user = null;
		}
	}

	/** Keeps the login that just succeeded together with the licences the server holds for it. */
	public static void storeLogin(Context context, String username, String hashedPassword, String session, Integer userId) {
		AppState state = AppState.getInstance();
		// A missing camera licence is stored as inactive with type 0 and expiry 0.
		CameraLicense camera = state.getCameraLicenseCopy();
		if (camera == null) {
			camera = new CameraLicense(false);
		}
		prefs(context).edit()
			.putString("user", username)
			.putString("hashed_password", hashedPassword)
			.putBoolean("device_login", state.isDeviceLogin())
			.putInt("divepal_tier", DivePalTier.encode(state.getDivePalLicenseTier()))
			.putLong("divepal_expiration", state.getDivePalExpiration())
			.putBoolean("camera_active", camera.active)
			.putInt("camera_type", camera.typeCode)
			.putLong("camera_expiration", camera.expiresAt)
			.commit();
		// Reloads from the file just written, so the statics match what was stored and available
		// turns true for a non-null hash.
		checkStored(context, hashedPassword);
	}

	public static void clearLogin(Context context) {
		prefs(context).edit().clear().commit();
		// Null never matches, so available ends false and user null.
		checkStored(context, null);
	}

	public static boolean hasStoredLogin() {
		return user != null;
	}

	/** The stored user name of a login with name and password, else null. */
	public static String getStoredUserLogin() {
		return deviceLogin ? null : user;
	}

	/** The stored user name of a login with device, else null. */
	public static String getStoredDeviceLogin() {
		return deviceLogin ? user : null;
	}

	public static boolean isAvailable() {
		return available;
	}

	public static DivePalLicense getDivePalLicense() {
		return divePalLicense;
	}

	public static CameraLicense getCameraLicense() {
		return cameraLicense;
	}
}
