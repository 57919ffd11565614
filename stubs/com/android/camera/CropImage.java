// Stand-in for the outside photo-crop library's crop activity, which can't be had here: it crops
// without asking, keeping the centre of the image.
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the image at the intent's data, crops its centre to the aspect of outputX x outputY, scales
 * that to outputX x outputY and writes it as PNG to EXTRA_OUTPUT. RESULT_OK carries the output URI;
 * an image that can't be read or written gives RESULT_CANCELED.
 */
public class CropImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			Bitmap source;
			try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
				source = BitmapFactory.decodeStream(in);
			}
			// The widest centre part with the output's aspect: width / height = outputX / outputY.
			int width = Math.min(source.getWidth(), source.getHeight() * outputX / outputY);
			int height = Math.min(source.getHeight(), source.getWidth() * outputY / outputX);
			Bitmap crop = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
			Bitmap scaled = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
			try (OutputStream out = getContentResolver().openOutputStream(output)) {
				scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (IOException | RuntimeException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
