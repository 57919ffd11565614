/*
 * Starts the two Bluetooth communication services and configures each once its singleton appears.
 * It points the static hooks of the dive log, login and sharing libraries at app singletons, then
 * starts a stored login when credentials exist. It also registers the cloud upload share entry and
 * begins tracking activities. The lifecycle callbacks keep resumedCount and currentActivity up to
 * date. isInForeground reads resumedCount and decides whether the login error toast can be shown.
 * onTerminate undoes the service, log manager and callback registrations.
 */
package com.galrelin.common.bluebuddyapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galrelin.common.licensing.DeviceIds;
import com.galrelin.common.licensing.LicenseChecks;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.licensing.divepal.DivePalLicense;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyServiceConfig;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DCBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.communication.dcbuddy.DCBuddyServiceConfig;
import com.galrelin.common.bluebuddyapp.activities.SettingsActivity;
import com.galrelin.common.bluebuddyapp.log.AppLogManager;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.share.ShareMenuEntry;
import com.galrelin.common.divelog.share.ShareRegistry;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.dsocloud.account.DsoCloudAccount;
import com.galrelin.common.dsocloud.config.DsoCloudConfiguration;
import com.galrelin.common.networking.NetworkProgress;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.login.LoginActivity;
import com.galrelin.common.networking.login.LoginListener;
import com.galrelin.common.simulation.SimulationManager;
import com.galrelin.common.util.SimulationHost;
import com.galrelin.common.util.StreamUtils;

/**
 * 
 * BlueBuddy App Application
 * 
 */

public class BlueBuddyApplication extends SimulationHost {
	

	/** The logged in callback */
	private ResultCallback<LoginResult> loginCallback = new ResultCallback<LoginResult>() {
		
		@Override
		public void onResult(LoginResult l) {
			// A successful login replaces the static license read by the dive log library; the
			// result's valid flag is not consulted here.
			DiveLogExtensions.divePalLicense = new DivePalLicense(l);
		}
		
		@Override
		public void onError(String message) {
			if (isInForeground()) {
				// The toast is shown only while an activity is resumed; with none resumed the
				// error is dropped silently.
				Toast.makeText(BlueBuddyApplication.this, R.string.toast_error_initiallogin_invalid, Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private LoginActivity.LoginCallback loginActivityCallback = new LoginActivity.LoginCallback() {
		@Override
		public boolean proceed(Context context, String name, LoginResult loginResult, int mode, Runnable runWhenDone) {
			// runWhenDone runs synchronously before true is returned, so the license is already
			// set when the caller continues.
			DiveLogExtensions.divePalLicense = new DivePalLicense(loginResult);
			runWhenDone.run();
			return true;
		}
	};

	/** The login listener */
	private LoginListener loginListener = new LoginListener() {
		
		@Override
		public void onLoggedIn(LoginResult l) {
			// Only an invalid result clears the stored login; a valid one leaves storage
			// untouched.
			if (!l.valid) {
				LicenseChecks.clearLogin(BlueBuddyApplication.this);
			}
		}
		
		@Override
		public void saveCredentials(String userId, String hashedPassword) {
			// The stored record pairs the credentials with the session token AppState holds at
			// this moment.
			LicenseChecks.storeLogin(BlueBuddyApplication.this, userId, hashedPassword, AppState.getInstance().getSessionToken(), null);
		}
	};


	/**
	 * Returns the "in foreground" state
	 *
	 * @return true, if the app is known to have at least one activity in foreground
	 */
	public boolean isInForeground() {
		// resumedCount rises on each resume and falls on each pause. It therefore counts
		// activities between those two events, counting only from the point the callbacks are
		// registered at the end of onCreate.
		return resumedCount > 0;
	}

	/** The resumed activity counter */
	private int resumedCount;

	/** Pointer to the current activity */
	private Activity currentActivity;

	/** The lifecycle callbacks */
	private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {

		@Override
		public void onActivityCreated(Activity a, Bundle bundle) { }
		
		@Override
		public void onActivityDestroyed(Activity a) { }
		
		@Override
		public void onActivityPaused(Activity a) { resumedCount--; }
		
		@Override
		public void onActivityResumed(Activity a) { resumedCount++; }
		
		@Override
		public void onActivitySaveInstanceState(Activity a, Bundle bundle)  { }
		
		@Override
		public void onActivityStarted(Activity a) { currentActivity = a; }
		
		@Override
		public void onActivityStopped(Activity a) {
			// The pointer is cleared only if the stopping activity is still the recorded one. This
			// matters when a new activity starts before the old one stops: the old stop then
			// leaves the newer pointer intact.
			if (a == currentActivity) {
				currentActivity = null;
			}
		}
	};

	@Override
	public void onCreate() {

		super.onCreate();

		// The Handler is created during onCreate, so the runnables posted below run on the main
		// thread.
		final Handler handler = new Handler();

		// Start up the Bluetooth Service
		ComponentName bbcomm = startService(new Intent(this, BlueBuddyCommunicationManager.class));
		// startService returns null when the service cannot be found, and the matching
		// configuration block is then skipped.
		ComponentName dccomm = startService(new Intent(this, DCBuddyCommunicationManager.class));

		// Configure each service once its instance is available
		if (bbcomm != null) {
			// The service instance appears only after the system creates it, so this runnable
			// reposts itself every 1 ms until getInstance is non-null. It then applies the
			// auto-disconnect preference with the value 180.
			handler.post(new Runnable() { @Override public void run() {
				BlueBuddyCommunicationManager s = BlueBuddyCommunicationManager.getInstance();
				if (s == null) {
					// Still not there yet -- retry loop
					handler.postDelayed(this, 1);
				} else {
					s.setAutoDisconnect(AppPreferences.isAutoDisconnect(s), 180);
				}
			}});
		}

		if (dccomm != null) {
			// Same polling and configuration as above, for the DCBuddy service.
			handler.post(new Runnable() { @Override public void run() {
				DCBuddyCommunicationManager s = DCBuddyCommunicationManager.getInstance();
				if (s == null) {
					// Still not there yet -- retry loop
					handler.postDelayed(this, 1);
				} else {
					s.setAutoDisconnect(AppPreferences.isAutoDisconnect(s), 180);
				}
			}});
		}
		
		// Activity class used by the communication libraries
		BlueBuddyServiceConfig.activityClass = SettingsActivity.class;
		DCBuddyServiceConfig.activityClass = SettingsActivity.class;
		
		// Log Library setup
		AppLogManager.getInstance().register(this);
		DiveLogExtensions.accountProvider = AppState.getInstance();
		DiveLogExtensions.logManager = AppLogManager.getInstance();
		DiveLogExtensions.logExporter = DiveLogStore.getInstance();
		DiveLogExtensions.siteProvider = DiveLogStore.getInstance();
		DiveLogExtensions.menuExtension = BlueBuddyMenu.getInstance();

		// Log-in functionality
		LoginActivity.accountService = AppState.getInstance();
		// LoginActivity reads these statics, so they must be set before any login screen opens;
		// Application.onCreate runs before any activity.
		LoginActivity.loginCallback = loginActivityCallback;	
		AppState.getInstance().addLoginListener(loginListener);
		
		// Check for logged in user
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userId = prefs.getString("user", null);
		String hashedPassword = prefs.getString("hashed_password", null);
		// The hashed password is passed even when it is null.
		LicenseChecks.checkStored(this, hashedPassword);
		
		// A stored login is attempted only when both the user id and the hashed password are
		// non-empty.
		if (!StreamUtils.isEmpty(userId) && !StreamUtils.isEmpty(hashedPassword)) {
			int loginMode = prefs.getInt("login_type", 1);
			// login_type defaults to 1. Mode 2 skips login(); any other value calls it.
			// loginWithDevice after the switch runs in every case, so modes other than 2 issue
			// both calls with the same callback.
			switch (loginMode) {
			case 2:
				break;
			default:
				AppState.getInstance().login(
						userId, hashedPassword, DeviceIds.getDeviceId(this), this.loginCallback);
			}
		
			AppState.getInstance().loginWithDevice(userId, hashedPassword, DeviceIds.getDeviceId(this), loginCallback);
		}
		
		DiveLogStore.getInstance().init(this);

		// Add the DSO cloud
		DsoCloudConfiguration config = new DsoCloudConfiguration(DsoCloudAccount.getCurrent(), getBaseContext());
		ShareMenuEntry shareEntry = new ShareMenuEntry(
				config, R.string.action_dso_upload_share, R.drawable.ic_action_dsocloud_upload, 
				new ShareMenuEntry.Filter() {
			
					@Override
					public boolean isEnabled(DiveLogHeader h) {
						// The filter is re-evaluated on each isEnabled call, so later account or
						// scientific-mode changes take effect without re-registering. A header
						// qualifies only if it has a non-empty bb_device_id and is not yet
						// uploaded.
						return h != null && DsoCloudAccount.getCurrent() != null &&
								!StreamUtils.isEmpty(h.getProperty("bb_device_id")) &&
								AppPreferences.isScientificMode(getApplicationContext()) &&
								!h.isUploaded();
					}
				});
		ShareRegistry.getInstance().add(shareEntry);
		// setup runs after the entry is added so that the registry holds it when it is configured.
		ShareRegistry.getInstance().setup(AppState.getInstance(), getBaseContext());
		
		// Login progress strings
		NetworkProgress.connectingMessage = R.string.connecting;

		// Simulation mode
		SimulationManager.init(this);
		
		// Try to keep track of activities
		registerActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated processes, so on devices this teardown
		// normally does not run.
		BlueBuddyCommunicationManager.getInstance().shutdown();

		// De-register the log manager
		AppLogManager.getInstance().unregister(this);

		unregisterActivityLifecycleCallbacks(lifecycleCallbacks);

		super.onTerminate();
	}
}
