// Stand-in for the outside photo-crop library's intent builder, which can't be had here: it makes
// the intent that starts the stand-in crop activity CropImage.
package com.android.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent for CropImage: crop the source to the aspect of outputX x outputY, scale it to
 * that size and write it as PNG to the save URI.
 */
public class CropImageIntentBuilder {
	private final int outputX;
	private final int outputY;
	private final Uri saveUri;
	private Uri sourceImage;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		this.outputX = outputX;
		this.outputY = outputY;
		this.saveUri = saveUri;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		this.sourceImage = sourceImage;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, CropImage.class);
		intent.setData(sourceImage);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		return intent;
	}
}
