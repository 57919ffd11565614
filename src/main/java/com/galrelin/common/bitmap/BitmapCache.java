/*
 * Hands out ARGB_8888 bitmaps by width, height and tag, and keeps every bitmap it creates in a
 * static set that is built on first use. A later request with the same size and tag gets the same
 * bitmap back, as long as that bitmap has not been recycled. Recycled entries are pruned during
 * each lookup, and a miss creates a new bitmap and stores it.
 */
package com.galrelin.common.bitmap;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BitmapCache {
	private static Set<Pair<Bitmap, String>> bitmaps;

	public static Bitmap getBitmap(int width, int height) {
		return getBitmapByTag(width, height, null);
	}

	public static Bitmap getBitmapByTag(int width, int height, String tag) {
		if (bitmaps == null) {
			bitmaps = new HashSet<Pair<Bitmap, String>>();
		}

		List<Pair<Bitmap, String>> outdated = new ArrayList<Pair<Bitmap, String>>();

		// A null tag is stored as the empty string, so getBitmap and a null-tag request share the
		// same entries.
		if (tag == null)
			tag = "";

		Bitmap result = null;
		for (Pair<Bitmap, String> bitmap : bitmaps) {
			if (bitmap.first.isRecycled()) {
				outdated.add(bitmap);
				continue;
			}

			if (bitmap.first.getWidth() == width && bitmap.first.getHeight() == height && tag.equals(bitmap.second)) {
				result = bitmap.first;
				break;
			}
		}

		// Removal waits until the scan ends, because removing from the HashSet while iterating it
		// would throw ConcurrentModificationException.
		for (Pair<Bitmap, String> out : outdated) {
			bitmaps.remove(out);
		}

		if (result == null) {
			result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmaps.add(new Pair<Bitmap, String>(result, tag));
		}

		return result;
	}
}
