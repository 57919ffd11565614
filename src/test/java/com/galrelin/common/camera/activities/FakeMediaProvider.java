package com.galrelin.common.camera.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The device's media store as the camera screens read it: rows of the external images and video tables. */
public class FakeMediaProvider extends ContentProvider {
	/**
	 * Static so that rows a test adds before the provider exists are seen by the instance
	 * Robolectric creates; tests clear it in their setUp because it outlives each test.
	 */
	static final List<ContentValues> rows = new ArrayList<ContentValues>();

	/** A row of table "images" or "video" as the media scanner would have written it for a saved file. */
	static void add(String table, int id, String bucket, long addedSeconds, long takenMillis, float lat, float lon,
			int size, int width, int height, long durationMillis) {
		ContentValues row = new ContentValues();
		row.put("table", table);
		row.put("_id", id);
		row.put("bucket_display_name", bucket);
		row.put("date_added", addedSeconds);
		row.put("datetaken", takenMillis);
		row.put("latitude", lat);
		row.put("longitude", lon);
		row.put("_size", size);
		row.put("width", width);
		row.put("height", height);
		// The path is derived from the other fields: bucket Watershot and id 11 give
		// /sdcard/Pictures/Watershot/11.
		row.put("_data", "/sdcard/Pictures/" + bucket + "/" + id);
		row.put("duration", durationMillis);
		rows.add(row);
	}

	private static boolean inTable(ContentValues row, Uri uri) {
		return uri.getPathSegments().get(1).equals(row.getAsString("table"));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			if (inTable(row, uri)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// A projected column the row lacks comes back as null. Selection, args and
					// order are ignored, so rows come back in insertion order.
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int deleted = 0;
		for (Iterator<ContentValues> it = rows.iterator(); it.hasNext();) {
			ContentValues row = it.next();
			// The id is compared as text, so a last segment of "11" matches a row put with the int
			// 11.
			if (inTable(row, uri) && uri.getLastPathSegment().equals(row.getAsString("_id"))) {
				it.remove();
				deleted++;
			}
		}
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
