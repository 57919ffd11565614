/*
 * A dark, screen-on waiting screen. onCreate adds the four hardware-style buttons, points every
 * one at finishListener with a wake icon, shows the wake prompt and sets brightness to 0. onResume
 * keeps the screen on and onPause releases that again, so the device stays awake only while this
 * screen is in front. Any button tap finishes it.
 */
package com.galrelin.common.camera.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.R;
import com.galrelin.common.camera.util.CameraViews;
import com.galrelin.common.util.ActivityHelper;

/** Dimmed sleep screen; tapping any button closes it.
 */
public class SleepActivity extends AppCompatActivity {
	
	/* Wakes up device when tapping on button.
	 */
	private View.OnClickListener finishListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Subclasses can override this to supply a different layout, and onCreate inflates whatever it
	 * returns.
	 */
	protected int getLayoutId() {
		return R.layout.activity_sleep;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		
		// setup MFB
		ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
		LayoutInflater inflater = getLayoutInflater();
		CameraViews.addMfButtonsView(rootView, inflater, CameraPrefs.getPhoneModel(this),
				CameraPrefs.getHousingModel(this));
		
		// get references to buttons
		Button mf_left = (Button)findViewById(R.id.button_mf_1);
		Button mf_right = (Button)findViewById(R.id.button_mf_2);
		Button mf_ok = (Button)findViewById(R.id.button_mf_3);
		Button mf_bottom = (Button)findViewById(R.id.button_mf_4);

		// handle taps
		if (mf_left != null) {
			mf_left.setOnClickListener(finishListener);
		}
		if (mf_right != null) {
			mf_right.setOnClickListener(finishListener);
		}
		if (mf_ok != null) {
			mf_ok.setOnClickListener(finishListener);
		}
		if (mf_bottom != null) {
			mf_bottom.setOnClickListener(finishListener);
		}
		
		// display wake-up icons
		mf_left.setBackgroundResource(R.drawable.ic_button_wake);
		mf_right.setBackgroundResource(R.drawable.ic_button_wake);
		mf_ok.setBackgroundResource(R.drawable.ic_button_wake);
		if (mf_bottom != null) {
			mf_bottom.setBackgroundResource(R.drawable.ic_button_wake);
		}
		
		// setup prompt
		TextView promptView = (TextView)findViewById(R.id.label_alert);
		// The prompt label may be missing from the layout, in which case it is skipped.
		if (promptView != null) {
			promptView.setText(R.string.label_wake);
		}
		
		// set orientation
		ActivityHelper.setOrientation(this, CameraPrefs.getCameraOrientation(this));
		
		// set screen brightness
		ActivityHelper.setScreenBrightness(this, 0.0f);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// restore screen behavior
		ActivityHelper.allowScreenOff(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.keepScreenOn(this);
	}

}
