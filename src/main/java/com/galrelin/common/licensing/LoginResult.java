/*
 * Holds the fields filled from a server reply, and send runs a prepared HttpRequest against
 * AppState's current server URL, so callers need not pass one.
 */
package com.galrelin.common.licensing;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.networking.HttpRequest;

/**
 * The server's answer to a login or a licence request: whether it holds, the DivePal access level
 * and its expiry (epoch milliseconds).
 */
public class LoginResult {
	public boolean valid;
	public int accessLevel;
	public long expiration;

	/** Runs the request against the server that AppState points at. */
	public static void send(HttpRequest request) {
		request.execute(AppState.getInstance().getServerUrl());
	}
}
