/*
 * Shows the last captured picture for review and returns RESULT_OK to keep it or RESULT_CANCELED
 * to retake it. The picture bytes arrive through the static pictureData field rather than the
 * intent, so the caller must set that field before starting this screen. onCreate decodes the
 * bytes at reduced size, rotates the view to match the camera orientation and relabels the
 * hardware-style buttons. onResume and onPause keep the screen on only while the review is
 * visible.
 */
package com.galrelin.common.camera.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.galrelin.common.camera.CameraPrefs;
import com.galrelin.common.camera.R;
import com.galrelin.common.camera.util.CameraViews;
import com.galrelin.common.util.ActivityHelper;

public class CameraReviewActivity extends AppCompatActivity {
	
	/** Holds in-memory copy of last picture taken.
	 */
	public static byte[] pictureData = null;
	
	/* Closes activity when cancel button is tapped.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	/* Saves picture and closes activity when save button is tapped.
	 */
	private View.OnClickListener saveListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// This only reports the result and closes the screen; nothing in this class writes the
			// picture anywhere.
			setResult(RESULT_OK);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		
		// setup review screen
		ViewGroup rootGroup = (ViewGroup)findViewById(android.R.id.content);
		LayoutInflater inflater = getLayoutInflater();
		CameraViews.addMfButtonsView(rootGroup, inflater, CameraPrefs.getPhoneModel(this),
				CameraPrefs.getHousingModel(this));
		
		Button mf_left = (Button)findViewById(R.id.button_mf_1);
		Button mf_right = (Button)findViewById(R.id.button_mf_2);
		Button mf_ok = (Button)findViewById(R.id.button_mf_3);
		Button mf_bottom = (Button)findViewById(R.id.button_mf_4);
		ImageView imageView = (ImageView)findViewById(R.id.image_main);
		
		// The right button retakes (cancel) and the centre button saves. The left button is
		// hidden, and the bottom button is hidden too when the layout has one.
		mf_right.setOnClickListener(cancelListener);
		mf_ok.setOnClickListener(saveListener);
		mf_left.setVisibility(View.INVISIBLE);
		mf_right.setBackgroundResource(R.drawable.ic_button_camera);
		mf_ok.setBackgroundResource(R.drawable.ic_button_save);
		if (mf_bottom != null) {
			mf_bottom.setVisibility(View.INVISIBLE);
		}
		
		// set orientation
		int orientation = CameraPrefs.getCameraOrientation(this);
		ActivityHelper.setOrientation(this, orientation);
		
		// retrieve picture from memory
		byte[] data = CameraReviewActivity.pictureData;
		if (data != null) {
			// perform decoding into bitmap with reduced size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decoding only every fourth pixel in each direction keeps memory low; for example, a
			// 4000x3000 picture decodes to about 1000x750.
			options.inSampleSize = 4;
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			
			// rotate view if orientations do not match
			boolean landscape = (float) image.getWidth() / image.getHeight() > 1.0f;
			boolean swapDimensions = false;
			switch (orientation) {
			case 0:
				swapDimensions = true;
				break;
			}
			// The view rotates when exactly one of landscape and swapDimensions is true. With
			// orientation 0, a portrait image turns 90 degrees and a landscape one stays as it is;
			// with any other orientation, only landscape images turn.
			if (landscape ^ swapDimensions) {
				// rotate view once
				imageView.setRotation(90.0f);
			}
			
			// display in view
			imageView.setImageBitmap(image);
		}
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
		
		// prevent from going to sleep mode
		ActivityHelper.keepScreenOn(this);
	}

}
