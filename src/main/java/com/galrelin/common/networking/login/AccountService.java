/*
 * Contract for the remote account backend: registration, login with a client id, login tied to a
 * device id, and password reset. Each call reports through a ResultCallback and returns a boolean.
 */
package com.galrelin.common.networking.login;

import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.networking.ResultCallback;

public interface AccountService {
	
	String getServerUrl();
	
	boolean isAvailable();
	
	boolean register(String username, String hashedpw, String email, String firstName, 
			String lastName, ResultCallback<String> result);
	
	boolean login(String username, String hashedpw, String clientId, ResultCallback<LoginResult> result);
	
	boolean loginWithDevice(String username, String hashedpw, String deviceId, ResultCallback<LoginResult> result);
	
	boolean requestPasswordReset(String email, ResultCallback<String> result);
}
