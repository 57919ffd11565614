/*
 * Device-bound variant of the login screen. attemptLogin remembers the entered credentials and
 * sends them, with this device's id, to the inherited account service. onLoggedIn later saves
 * those same values and closes the screen. The two methods share the username and password fields,
 * so attemptLogin must run before onLoggedIn for the saved values to be set. When a login callback
 * is present, it decides when to continue by invoking the completion runnable.
 */
package com.galrelin.common.networking.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.galrelin.common.licensing.DeviceIds;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.networking.R;

public class DeviceLoginActivity extends LoginActivity {

	/**
	 * Kept from attemptLogin so onLoggedIn can save them; password holds whatever string
	 * attemptLogin received.
	 */
	private String username;
	private String password;
	
	@Override
	protected void onLoggedIn(LoginResult response) {
		Runnable onComplete = new Runnable() {
			@Override
			public void run() {
				Context context = DeviceLoginActivity.this.getBaseContext();
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
				editor.putString("user", username);
				editor.putString("hashed_password", password);
				// Login type 2 marks a device login, and the same code is passed to
				// loginCallback.proceed.
				editor.putInt("login_type", 2);
				editor.apply();
				DeviceLoginActivity.this.setResult(Activity.RESULT_OK);
				DeviceLoginActivity.this.loggedIn = true;
				DeviceLoginActivity.this.finish();
			}
		};
		
		if (loginCallback != null) {
			loginCallback.proceed(DeviceLoginActivity.this, username, response, 2, onComplete);
		} else {
			onComplete.run();	
		}
	}
	
	@Override
	protected boolean attemptLogin(String username, String password) {
		this.username = username;
		this.password = password;
		if (accountService != null) {
			return accountService.loginWithDevice(username, password, DeviceIds.getDeviceId(getBaseContext()), loginResultCallback);
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.txt_pitch).setVisibility(View.GONE);
		findViewById(R.id.button_about).setOnClickListener(aboutClickListener);
	}
	
	private View.OnClickListener aboutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceLoginActivity.this);
			builder.setMessage(R.string.padi_disclaimer);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.padi_login;
	}
}
