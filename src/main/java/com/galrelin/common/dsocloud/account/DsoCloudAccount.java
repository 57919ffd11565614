/*
 * Wraps the app's login state as one shared account object: getCurrent returns it only while
 * AppState reports a login, and each getter reads AppState afresh, so a new token or server shows
 * at the next call.
 */
package com.galrelin.common.dsocloud.account;

import com.galrelin.common.bluebuddyapp.AppState;

/**
 * The DSO cloud account: the user logged in to the vendor's web service, whose session uploads
 * the logs.
 */
public class DsoCloudAccount {
	private static final DsoCloudAccount account = new DsoCloudAccount();

	/** The account while a user is logged in, else null. */
	public static DsoCloudAccount getCurrent() {
		return AppState.getInstance().isLoggedIn() ? account : null;
	}

	public String getSessionToken() {
		return AppState.getInstance().getSessionToken();
	}

	/** The base URL of the web service that holds the cloud. */
	public String getServerUrl() {
		return AppState.getInstance().getServerUrl();
	}
}
