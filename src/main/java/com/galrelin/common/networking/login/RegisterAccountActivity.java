/*
 * Registration form screen. onCreate binds the fields and buttons. The register button validates
 * the input locally and hashes the password. Once the user accepts the terms dialog, it sends the
 * request through the static accountService, with registerResultCallback as the callback. On
 * success that callback marks the account created and reports RESULT_OK. It then either hands a
 * completion runnable to postRegisterHandler or runs it directly to save the username and hash and
 * finish. On error it maps the server's reason code to a toast. Both static fields must be set
 * before the activity starts, since onCreate finishes at once without an accountService.
 */
package com.galrelin.common.networking.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.galrelin.common.networking.NetworkProgress;
import com.galrelin.common.networking.R;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.util.ActivityHelper;
import com.galrelin.common.util.StreamUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RegisterAccountActivity extends AppCompatActivity {
	/** If set, called after a successful registration with the runnable that
	 * stores the login and finishes the activity */
	public static RegisterHandler postRegisterHandler = null;
	
	/** Creates the accounts; the activity finishes when this is not set */
	public static AccountService accountService = null;
	
	/**
	 * Set only on a successful registration; onStop reports RESULT_CANCELED while it is still
	 * false.
	 */
	private boolean accountCreated;
	
	private EditText mUename;
	private EditText mEmail;
	private EditText mFname;
	private EditText mLname;
	private EditText mPword;
	private EditText mPwordCon;
	private CheckBox chkTos;
	
	/**
	 * Set when registering so the success callback can store them after the reply arrives.
	 */
	private String username;
	private String hashedPassword;
	
	private View.OnClickListener tosClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/tos"));
			startActivity(intent);
		}
	};
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener registerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// username is assigned to the field right away, even when validation below fails.
			username = mUename.getText().toString();
			String password = mPword.getText().toString();
			String conPassword = mPwordCon.getText().toString();
			final String email = mEmail.getText().toString();
			final String firstName = mFname.getText().toString();
			final String lastName = mLname.getText().toString();
			final boolean tosAccepted = chkTos.isChecked();
			
			// Basic form validation that can be done client side
			if (StreamUtils.isEmpty(username) || StreamUtils.isEmpty(password) 
					|| StreamUtils.isEmpty(conPassword) || StreamUtils.isEmpty(email) 
					|| StreamUtils.isEmpty(firstName) || StreamUtils.isEmpty(lastName))  {
				// Checks run in order and only the first failure is reported. All six fields must
				// be filled and the username must be 6 to 20 characters. The password must be at
				// least 6 and equal its confirmation. The email shape is checked next, then the
				// terms checkbox.
				Toast.makeText(RegisterAccountActivity.this, R.string.register_failed_incomplete, Toast.LENGTH_LONG).show();
			} else if (username.length() < 6) {
				Toast.makeText(RegisterAccountActivity.this, R.string.register_failed_nameshort, Toast.LENGTH_LONG).show();				
			} else if (username.length() > 20) {
				Toast.makeText(RegisterAccountActivity.this, R.string.register_failed_namelong, Toast.LENGTH_LONG).show();
			} else if (password.length() < 6) {
				Toast.makeText(RegisterAccountActivity.this, R.string.register_failed_pwshort, Toast.LENGTH_LONG).show();
			} else if (!password.equals(conPassword)) {
				Toast.makeText(RegisterAccountActivity.this, R.string.register_failed_pwmatch, Toast.LENGTH_LONG).show();
			} else if (email.indexOf('@') <= 1 || email.indexOf('.', email.indexOf('@')) <= email.indexOf('@') + 2 || email.indexOf('.', email.indexOf('@')) == email.length() - 2)  {
				Toast.makeText(RegisterAccountActivity.this, R.string.register_failed_emailinvalid, Toast.LENGTH_LONG).show();
			} else if (!tosAccepted) {
				Toast.makeText(RegisterAccountActivity.this, R.string.register_tos_not_accepted, Toast.LENGTH_LONG).show();
			} else {
				// Md5 the password
				String hashedPw = "";
				try {
				    // Each byte of the 16-byte MD5 digest becomes two lowercase hex digits, since
				    // %02x formats a negative byte as its unsigned value, giving a 32-character
				    // string.
				    MessageDigest md = MessageDigest.getInstance("MD5");
				    byte[] digest = md.digest(password.getBytes("UTF-8"));
				    for (int i = 0; i < digest.length; i++) {
						hashedPw = hashedPw + String.format("%02x", digest[i]);
					}
				} catch (NoSuchAlgorithmException e) {
				    e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
				    e.printStackTrace();
				}
				// The hash goes both into a final local for the dialog listener and into the field
				// that the success callback saves.
				final String hp = hashedPassword = hashedPw;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(RegisterAccountActivity.this);
				builder.setTitle(getString(R.string.tos_title));
				// Registration is sent only after this second confirmation; the terms text is read
				// from a raw resource.
				builder.setMessage(StreamUtils.readStream(getResources().openRawResource(R.raw.tos), 0x100));
				builder.setPositiveButton(R.string.tos_accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						NetworkProgress.show(RegisterAccountActivity.this);
						// The outcome arrives through registerResultCallback; the boolean that
						// register returns is not used.
						if (accountService != null) {
							accountService.register(username, hp, email, 
								firstName, lastName, registerResultCallback);
						}
					}
				});
				builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Nothing to do when the terms are declined
					}
				});
				builder.show();

			}
			
		}
	};
	
	private ResultCallback<String> registerResultCallback = new ResultCallback<String>() {
		
		@Override
		public void onResult(String aResult) {
			NetworkProgress.hide();
			
			Runnable onComplete = new Runnable() {
				@Override
				public void run() {
					// Saves the hash and the username with commit, which writes synchronously,
					// before finishing; the username is the one captured when register was
					// pressed.
					Context context = getBaseContext();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("hashed_password", hashedPassword);
					editor.putString("user", username);
					editor.commit();
					finish();
				}
			};
			// The flag and RESULT_OK are set before the handler runs, so onStop will not overwrite
			// the result even if the handler never calls onComplete.
			accountCreated = true;
			setResult(Activity.RESULT_OK);
			Toast accountCreatedToast = Toast.makeText(RegisterAccountActivity.this, R.string.register_success, Toast.LENGTH_LONG);
			accountCreatedToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 20);
			accountCreatedToast.show();
			
			if (postRegisterHandler != null) {
				// The handler gets the username field's current text and decides when, or whether,
				// onComplete runs.
				postRegisterHandler.proceed(RegisterAccountActivity.this, mUename.getText().toString(), onComplete);
			} else {
				onComplete.run();
			}
		}
		
		@Override
		public void onError(String aResult) {
			String errorMessage = getString(R.string.register_failed_unknown);
			Toast toast;  
			
			// Server reason codes map to specific messages; null or any unknown code falls back to
			// the generic failure text.
			if (aResult == null) {
				toast = Toast.makeText(RegisterAccountActivity.this, errorMessage, Toast.LENGTH_LONG);
			} else if (aResult.equals("all_fields_required")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_incomplete), Toast.LENGTH_LONG);
			} else if (aResult.equals("email_in_use")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_emailtaken), Toast.LENGTH_LONG);
			} else if (aResult.equals("username_taken")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_nametaken), Toast.LENGTH_LONG);
			} else if (aResult.equals("username_bad_length")) {
				toast = Toast.makeText(RegisterAccountActivity.this, getString(R.string.register_failed_namelength), Toast.LENGTH_LONG);
			} else {
				toast = Toast.makeText(RegisterAccountActivity.this, errorMessage, Toast.LENGTH_LONG);
			}

			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			NetworkProgress.hide();
		}
	};
	
	/** Called after a successful registration; onComplete stores the login and
	 * finishes the activity. */
	public static interface RegisterHandler {
		boolean proceed(final Context context, final String username, final Runnable onComplete);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		Button loginButton = (Button) findViewById(R.id.button_login);
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		View tosView = findViewById(R.id.txt_view_tos);
		
		// Get tos checkbox and form fields
		mUename = (EditText) findViewById(R.id.edit_username);		
		mPword = (EditText) findViewById(R.id.edit_password);
		mPwordCon = (EditText) findViewById(R.id.edit_password_confirm);
		mEmail = (EditText) findViewById(R.id.edit_email);
		mFname = (EditText) findViewById(R.id.edit_firstname);
		mLname = (EditText) findViewById(R.id.edit_lastname);
		chkTos = (CheckBox) findViewById(R.id.chk_accept_tos);
		
		cancelButton.setOnClickListener(cancelClickListener);
		loginButton.setOnClickListener(registerClickListener);
		tosView.setOnClickListener(tosClickListener);
		
		// Without an account service the screen closes, but finish takes effect only after
		// onCreate returns, so the rest of setup still runs.
		if (accountService == null) {
			finish();
		}
		
		accountCreated = false;
		
		// Enable activity up navigation
		ActivityHelper.enableHomeUp(this);
	}

	@Override
	protected void onStop() {
		// Any exit without a created account reports RESULT_CANCELED to the caller.
		if (!accountCreated) setResult(Activity.RESULT_CANCELED);
		super.onStop();
	}
}
