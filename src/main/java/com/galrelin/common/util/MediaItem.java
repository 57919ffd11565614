/*
 * One media store image or video row copied into public fields. Its URI is built from the row id
 * and type.
 */
package com.galrelin.common.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaItem
{
	// 0 for an image, 1 for a video.
	public int type;
	public int mediaId;
	public long dateAdded;
	public long dateTaken;
	public float latitude;
	public float longitude;
	public int size;
	public int width;
	public int height;
	public String path;
	public int duration;
	
	/**
	 * Columns are read by position, so the cursor must follow MediaManager's projection order.
	 * Date added is read in seconds and stored in milliseconds. For type 1 only, column 10 is read
	 * as a duration in milliseconds and stored in seconds.
	 */
	public MediaItem(Cursor cur, int type)
	{
		mediaId = cur.getInt(0);
		this.type = type;
		dateAdded = cur.getLong(2) * 1000;
		dateTaken = cur.getLong(8);
		latitude = cur.getFloat(3);
		longitude = cur.getFloat(4);
		size = cur.getInt(5);
		width = cur.getInt(6);
		height = cur.getInt(7);
		path = cur.getString(9);
		
		if (type == 1)
			duration = (int)(cur.getLong(10) / 1000);
		else
			duration = 0;
	}
	
	/**
	 * Returns null for any type other than 0 or 1.
	 */
	public Uri getUri()
	{
		if (type == 0)
		{
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaId));
		}
		else if (type == 1)
		{
			return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaId));
		}
		
		return null;
	}
}
