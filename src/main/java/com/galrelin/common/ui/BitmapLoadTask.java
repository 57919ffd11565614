/*
 * Decodes an image from a content Uri on a background thread, scaled down to about the size of the
 * target ImageView, and shows it on that view. doInBackground passes the Uri to
 * decodeSampledBitmap. That method reads only the image bounds, picks a power-of-two sample size
 * and decodes again from a fresh stream. onPostExecute then hands the result to showBitmap on the
 * UI thread.
 */
package com.galrelin.common.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoadTask extends AsyncTask<Uri, Integer, Bitmap> {
	private ImageView imageView;
	private ContentResolver contentResolver;
	
	
	public BitmapLoadTask(ImageView view, ContentResolver resolver) {
		imageView = view;
		contentResolver = resolver;
	}
	
	/**
	 * Returns null unless exactly one Uri is given, or when opening or reading a stream throws;
	 * such errors are only printed.
	 */
	protected Bitmap decodeSampledBitmap(Uri... uris) {
		Bitmap bm = null;
		if ((uris != null) && (uris.length == 1)) {
			Uri uri = uris[0];
			InputStream stream;
			int inSampleSize = 1;

			// wait until the view has been laid out
			while (imageView.getWidth() == 0)
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) { }
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			try {
				stream = contentResolver.openInputStream(uri);
			    final BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			
			    // With inJustDecodeBounds set, this pass only fills outWidth and outHeight, but it
			    // uses up the stream, so the Uri is opened a second time below.
			    BitmapFactory.decodeStream(stream, null, options);
			    stream.close();
			
			    stream = contentResolver.openInputStream(uri);
			    final int photoWidth = options.outWidth;
			    final int photoHeight = options.outHeight;
				// Example: a 4000x3000 photo in a 500x400 view gives halves of 2000x1500. The loop
				// doubles to 2 (1000x750 is still larger), then to 4 (500x375 fails), so the image
				// is decoded at 1000x750. Images no larger than the view keep sample size 1.
				if ((photoHeight > height) || (photoWidth > width)) {
				    final int halfHeight = photoHeight / 2;
				    final int halfWidth = photoWidth / 2;

				    // Calculate the largest inSampleSize value that is a power of 2 and keeps both
				    // height and width larger than the requested height and width.
				    while (((halfHeight / inSampleSize) > height) && ((halfWidth / inSampleSize) > width)) {
				        inSampleSize *= 2;
				    }
				}

				options.inSampleSize = inSampleSize;
				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeStream(stream, null, options);
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
		return bm;
	}

	/**
	 * A null bitmap from a failed decode leaves the view's current image in place.
	 */
	protected void showBitmap(Bitmap bmp) {
		if (bmp != null)
			imageView.setImageBitmap(bmp);
	}
	
	@Override
	protected Bitmap doInBackground(Uri... params) {
		return decodeSampledBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		showBitmap(result);
		
	}
	
}
