/*
 * Drives the name-and-password login. A click hashes the password, attemptLogin hands the name,
 * the hash and this installation's device id to the static accountService, and the progress dialog
 * appears only when that call reports the request went out. The result comes back through
 * loginResultCallback, which hides the dialog and calls onLoggedIn. That method either runs
 * onComplete directly or passes it to the static loginCallback, which decides when the login is
 * saved and the screen finishes. Both statics must be set before the activity starts, and the
 * device login path ends this screen through onActivityResult instead.
 */
package com.galrelin.common.networking.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.licensing.DeviceIds;
import com.galrelin.common.licensing.LoginResult;
import com.galrelin.common.networking.NetworkProgress;
import com.galrelin.common.networking.R;
import com.galrelin.common.networking.ResultCallback;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The login screen: user name and password, sent MD5-hashed as registration sends it. A good login
 * is saved (user, hashed_password, login_type 1), handed to loginCallback, and the screen finishes
 * with RESULT_OK. It also leads to the registration, the password reset and the device login.
 */
public class LoginActivity extends AppCompatActivity {
	/** Logs in; the activity does nothing when this is not set */
	public static AccountService accountService = null;

	/** If set, called after a successful login with the runnable that saves the login and finishes */
	public static LoginCallback loginCallback = null;

	/**
	 * Set true just before finish on both success paths and never set back.
	 */
	protected boolean loggedIn;

	private static final int REQUEST_DEVICE_LOGIN = 1;

	private EditText mUename;
	private EditText mPword;
	/**
	 * Filled by attemptLogin and read by onComplete, so the saved name and hash are those of the
	 * latest attempt, not the current text of the fields.
	 */
	private String username;
	private String hashedPassword;

	/**
	 * Receives the onComplete runnable; nothing is saved and the screen stays open until the
	 * implementation runs it.
	 */
	public static interface LoginCallback {
		boolean proceed(Context context, String username, LoginResult loginResult, int loginType, Runnable onComplete);
	}

	/**
	 * Both branches dismiss the progress dialog first; a failure shows a fixed toast and leaves
	 * the screen open for another try.
	 */
	protected ResultCallback<LoginResult> loginResultCallback = new ResultCallback<LoginResult>() {
		@Override
		public void onResult(LoginResult result) {
			NetworkProgress.hide();
			onLoggedIn(result);
		}

		@Override
		public void onError(String message) {
			NetworkProgress.hide();
			Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
		}
	};

	protected void onLoggedIn(LoginResult response) {
		Runnable onComplete = new Runnable() {
			@Override
			public void run() {
				// The same default preferences that DeviceIds uses; apply writes to disk
				// asynchronously, but the values can be read at once.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
				editor.putString("user", username);
				editor.putString("hashed_password", hashedPassword);
				// 1 marks a name-and-password login, and the same 1 is passed to loginCallback
				// below.
				editor.putInt("login_type", 1);
				editor.apply();
				setResult(Activity.RESULT_OK);
				loggedIn = true;
				finish();
			}
		};

		if (loginCallback != null) {
			loginCallback.proceed(this, username, response, 1, onComplete);
		} else {
			onComplete.run();
		}
	}

	/**
	 * The password here is already the MD5 hex. Returns true only when accountService exists and
	 * its login returns true, which is when the caller shows the progress dialog; subclasses can
	 * override it.
	 */
	protected boolean attemptLogin(String username, String password) {
		this.username = username;
		this.hashedPassword = password;
		if (accountService != null) {
			return accountService.login(username, password, DeviceIds.getDeviceId(getBaseContext()), loginResultCallback);
		}
		return false;
	}

	/**
	 * Subclasses can supply another layout, and onCreate expects the same view ids in it.
	 */
	protected int getLayoutId() {
		return R.layout.login;
	}

	private static String md5(String password) {
		String hashedPw = "";
		try {
			// Digest of the UTF-8 bytes written as 32 lowercase hex characters: %02x keeps leading
			// zeros and prints a byte of -1 as ff, so 0x0a gives 0a.
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			for (int i = 0; i < digest.length; i++) {
				hashedPw = hashedPw + String.format("%02x", digest[i]);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hashedPw;
	}

	private View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (attemptLogin(mUename.getText().toString(), md5(mPword.getText().toString()))) {
				NetworkProgress.show(LoginActivity.this);
			}
		}
	};

	private View.OnClickListener registerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The registration screen reads its own static service, so it is copied across before
			// that screen starts.
			RegisterAccountActivity.accountService = accountService;
			startActivity(new Intent(LoginActivity.this, RegisterAccountActivity.class));
		}
	};

	private View.OnClickListener deviceLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The outcome returns to onActivityResult under REQUEST_DEVICE_LOGIN.
			startActivityForResult(new Intent(LoginActivity.this, DeviceLoginActivity.class), REQUEST_DEVICE_LOGIN);
		}
	};

	private ResultCallback<String> resetResultCallback = new ResultCallback<String>() {
		@Override
		public void onResult(String result) {
			Toast.makeText(LoginActivity.this, R.string.reset_sent, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onError(String message) {
			Toast.makeText(LoginActivity.this, R.string.reset_failed, Toast.LENGTH_LONG).show();
		}
	};

	private View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The dialog's only field is built in code; OK sends its text, even when empty, and
			// Cancel just closes the dialog.
			final EditText email = new EditText(LoginActivity.this);
			email.setHint(R.string.reset_email);
			AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
			builder.setTitle(R.string.reset_title);
			builder.setView(email);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (accountService != null) {
						accountService.requestPasswordReset(email.getText().toString(), resetResultCallback);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The device login has saved itself; this screen ends as its own login does.
		if (requestCode == REQUEST_DEVICE_LOGIN && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			loggedIn = true;
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every id looked up below must exist in the chosen layout, except the device login
		// button.
		setContentView(getLayoutId());
		mUename = (EditText) findViewById(R.id.edit_username);
		mPword = (EditText) findViewById(R.id.edit_password);
		findViewById(R.id.button_login).setOnClickListener(loginClickListener);
		findViewById(R.id.button_register).setOnClickListener(registerClickListener);
		findViewById(R.id.button_reset_password).setOnClickListener(resetClickListener);
		// DeviceLoginActivity's layout (padi_login) has no such button
		View deviceLogin = findViewById(R.id.button_device_login);
		if (deviceLogin != null)
			deviceLogin.setOnClickListener(deviceLoginClickListener);
	}
}
