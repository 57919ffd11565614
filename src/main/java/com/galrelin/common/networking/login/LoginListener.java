package com.galrelin.common.networking.login;

import com.galrelin.common.account.LoginResult;

public interface LoginListener {
	
	void onLoggedIn(LoginResult loginResponse);
	
	void saveCredentials(String username, String hashedpw);
	
}
