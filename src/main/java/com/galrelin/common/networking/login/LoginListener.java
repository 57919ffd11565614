/*
 * Receives a finished login result and the username and hashed password to keep.
 */
package com.galrelin.common.networking.login;

import com.galrelin.common.licensing.LoginResult;

public interface LoginListener {
	
	void onLoggedIn(LoginResult loginResponse);
	
	void saveCredentials(String username, String hashedpw);
	
}
