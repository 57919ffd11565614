/*
 * Hosts a SignatureFragment full-screen and returns its signature to the caller. Confirm puts the
 * fragment's signature into the result Intent with RESULT_OK and finishes; cancel finishes with
 * RESULT_CANCELED.
 */
package com.galrelin.common.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galrelin.common.ui.fragments.SignatureFragment;
import com.galrelin.common.util.ActivityHelper;

public class SignatureActivity extends AppCompatActivity {
	/**
	 * Set in onPostCreate; the listeners read it when clicked.
	 */
	SignatureFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    ActivityHelper.enableHomeUp(this);

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragment is added in onPostCreate, and its listeners are set before the transaction
		// is committed. A fragment restored with the activity is kept, with its signature.
		fragment = (SignatureFragment) getFragmentManager().findFragmentById(android.R.id.content);
		if (fragment == null)
			fragment = new SignatureFragment();
		// Listeners are set on every pass, so a restored fragment calls back into this activity
		// instance, not a destroyed one.
		fragment.setOnConfirmListener(confirmListener);
		fragment.setOnCancelListener(cancelListener);
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, fragment)
			.commit();
		
	}
	
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent resultIntent = new Intent();
			// The caller must read the extra under this exact key.
			resultIntent.putExtra("com.galrelin.common.widges.EXTRA_SIGNATURE", fragment.getSignature());
			SignatureActivity.this.setResult(RESULT_OK, resultIntent);
			SignatureActivity.this.finish();
		}
	};
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SignatureActivity.this.setResult(RESULT_CANCELED);
			SignatureActivity.this.finish();
		}
	};

}
