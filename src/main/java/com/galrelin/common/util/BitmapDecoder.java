package com.galrelin.common.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image at a reduced size chosen to stay at or above a requested minimum width and
 * height.
 */
public class BitmapDecoder
{
	/**
	 * Decodes a bitmap from the URI by scaling down the image as necessary to completely meet the minimum dimensions.
	 * This is done in this method by first getting the dimensions of the bitmap using a dummy decode. Then decode a
	 *  second time with an appropriate sample size to meet the required dimensions.
	 */
	public static Bitmap decodeSampledBitmap(Uri uri, ContentResolver resolver, int reqWidth, int reqHeight)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream stream = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			
			// get the inSampleSize that still returns image larger than target.
			int inSampleSize = 1;
			// Doubles the sample size while one more halving still meets both minimums. For a
			// 4000x3000 source and a 1000x700 request this gives 4, decoding to 1000x750.
			while (options.outWidth / inSampleSize / 2 >= reqWidth && options.outHeight / inSampleSize / 2 >= reqHeight)
			{
				inSampleSize *= 2;
			}
			
			// Fresh options leave inJustDecodeBounds false, so this decode returns pixels rather
			// than only the bounds.
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			// The stream is opened again because the bounds pass has already read the first one.
			stream = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			stream.close();
			return bitmap;
		}
		catch (IOException ex)
		{
			// Returns null when the URI cannot be opened or read.
			return null;
		}
	}
}
