/*
 * Reads image and video rows from the device media store into MediaItem objects, keeping only rows
 * whose bucket name equals the app name. It also loads thumbnails, scaled bitmaps and PNG streams
 * for those items. Both projections list columns in the positional order that MediaItem's
 * constructor reads. New files go to the media scanner, which may have their media type rewritten.
 * Between beginPendingUris and endPendingUris, each successfully scanned URI is also collected in
 * a static list that getPendingUris copies out.
 */
package com.galrelin.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MediaManager
{
	/**
	 * The column order is fixed: MediaItem reads by index, and loadMediaFromCursor compares index
	 * 1, the bucket name, with the app name.
	 */
	private static final String[] IMAGE_PROJECTION = new String[]
			{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.LATITUDE,
				MediaStore.Images.Media.LONGITUDE,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.WIDTH,
				MediaStore.Images.Media.HEIGHT,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DATA
			};
	
	/**
	 * Same order as IMAGE_PROJECTION, with DURATION added at index 10, which MediaItem reads only
	 * for type 1.
	 */
	private static final String[] VIDEO_PROJECTION = new String[]
		{
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Video.Media.DATE_ADDED,
			MediaStore.Video.Media.LATITUDE,
			MediaStore.Video.Media.LONGITUDE,
			MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.WIDTH,
			MediaStore.Video.Media.HEIGHT,
			MediaStore.Video.Media.DATE_TAKEN,
			MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DURATION
		};
	
	/**
	 * Copies matching rows into destination starting at offset and returns how many were stored,
	 * or 0 for an empty cursor. Rows whose bucket name differs from the app name, ignoring case,
	 * are skipped. Copying stops when the cursor runs out or destination is full, and a warning is
	 * logged if rows remain unread.
	 */
	private static int loadMediaFromCursor(MediaItem[] destination, Cursor cur, int offset, int type, Context context)
	{
		final String appName = context.getString(AppResourceIds.Strings.app_name);
		
		int numMedia = 0;
		if (cur.moveToFirst())
		{
			do
			{
				if (cur.getString(1).equalsIgnoreCase(appName))
				{
					destination[offset + numMedia] = new MediaItem(cur, type);
					numMedia++;
				}
			}
			while (cur.moveToNext() && offset + numMedia < destination.length);
			
			if (!cur.isAfterLast())
				Log.w("MediaManager", "Media cursor did not terminate before numMedia was reached.");
		}
		return numMedia;
	}
	
	/**
	 * Returns the media store's mini thumbnail for an image or video, looked up by its id, or null
	 * for any other type.
	 */
	public static Bitmap getMiniThumbnail(Context context, MediaItem media)
	{
		Bitmap ret = null;
		
		if (media.type == 0)
		{
			ret = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), media.mediaId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		else if (media.type == 1)
		{
			ret = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), media.mediaId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		
		return ret;
	}
	
	// TODO: This only works for regular images, not video images.
	public static Bitmap getScaledBitmap(Context context, MediaItem media, int targetWidth)
	{
		Bitmap ret = null;
		
		final Uri mediaUri = media.getUri();
		InputStream is = null;
		try
		{
			is = context.getContentResolver().openInputStream(mediaUri);
			ret = BitmapFactory.decodeStream(is);
			is.close();
			// No scaling happens when decoding failed, when targetWidth is zero or negative, or
			// when the image is already no wider than the target.
			if (ret != null && targetWidth > 0 && targetWidth < ret.getWidth())
			{
				// The factor is the width ratio rounded up to a power of two, so the result is
				// never wider than targetWidth. For example, width 1000 and target 300 give ratio
				// 3.33, log2 1.74, ceiling 2, factor 4, and a bitmap 250 wide. Height is divided
				// by the same factor, which keeps the aspect ratio.
				final float ratio = (float)ret.getWidth() / targetWidth;
				final int sampleSize = (int)Math.pow(2, Math.ceil(Math.log(ratio) / Math.log(2)));
				ret = Bitmap.createScaledBitmap(ret, ret.getWidth() / sampleSize, ret.getHeight() / sampleSize, true);
			}
		}
		catch (IOException ex)
		{
			Log.e("MediaManager", "Error loading media stream:", ex);
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Images are looked up with an _ID selection, while videos are all fetched and scanned. In
	 * both cases the row whose column 0 equals mediaId becomes the result. The cursor is closed on
	 * each return path. A type other than 0 or 1 leaves the cursor null and gives null.
	 */
	public static MediaItem findMediaById(Context context, int mediaId, int type)
	{
		MediaItem ret = null;
		
		Cursor cur = null;
		switch (type)
		{
			case 0:
				cur = MediaStore.Images.Media.query(context.getContentResolver(),
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
						MediaStore.Images.Media._ID + " = " + mediaId, null, null);
				break;
			case 1:
				cur = MediaStore.Video.query(context.getContentResolver(),
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
				break;
		}		
		
		if (cur != null && cur.moveToFirst())
		{
			do
			{
				if (cur.getInt(0) == mediaId)
				{
					ret = new MediaItem(cur, type);
					cur.close();
					return ret;
				}
			}
			while (cur.moveToNext());
		}
		
		if (cur != null)
			cur.close();
		
		return ret;
	}
	
	/**
	 * The type comes from whether the URI text contains "images" or "video", checked in that
	 * order, and the id from the text after the last slash. For example, ".../images/media/42"
	 * gives type 0 and id 42. An unknown type reaches findMediaById as -1 and gives null, and a
	 * non-numeric tail also gives null.
	 */
	public static MediaItem findMediaByUri(Context context, Uri uri)
	{
		MediaItem ret = null;
		
		final String uriStr = uri.toString();
		final int type = uriStr.contains("images") ? 0 :
				uriStr.contains("video") ? 1 : -1;
		final int mediaIdPos = uriStr.lastIndexOf('/') + 1;
		
		try
		{
			final int mediaId = Integer.parseInt(uriStr.substring(mediaIdPos));
			ret = findMediaById(context, mediaId, type);
		}
		catch (NumberFormatException ex)
		{
			ret = null;
		}
				
		return ret;
	}
	
	public static void deleteMedia(MediaItem media, Context context)
	{
		final Uri uri = media.getUri();
		context.getContentResolver().delete(uri, null, null);
	}
	
	/**
	 * Null while no collection is active; when non-null, each successful scan callback appends its
	 * URI.
	 */
	private static List<Uri> pendingUris;
	
	/**
	 * Requests a media scan of one file, treating a name ending in ".mp4" as video and any other
	 * name as an image. If the scanned URI lacks the segment expected for that type, the callback
	 * rewrites the row's media type and sets its date taken to the date added.
	 */
	public static void scanMediaFile(File file, final Context context)
	{
		final String fileName = file.getName();
		final String mimeType = fileName.endsWith(".mp4") ? "video/*" : "image/*";
		
		final String[] paths = new String[] { file.toString() };
		final String[] mimes = new String[] { mimeType };
		
		MediaScannerConnection.scanFile(context, paths, mimes, new MediaScannerConnection.OnScanCompletedListener()
		{
			@Override
			public void onScanCompleted(String path, Uri uri)
			{
				if (uri == null)
				{
					Log.w("MediaManager", "Scanning path Failed: " + path);
				}
				else
				{
					Log.d("MediaManager", "Scan Complete: " + path);
					Log.d("MediaManager", "  Scanned as: " + uri.toString());
					final String uriStr = uri.toString();
					final ContentResolver cr = context.getContentResolver();
					// Only column 2 is read here, and it is date added in this projection whatever
					// the media type.
					final Cursor cur = cr.query(uri, IMAGE_PROJECTION, null, null, null);
					
					// This fallback is kept when the query returns no row.
					long dateAdded = System.currentTimeMillis();
					if (cur.moveToFirst())
					{
						dateAdded = cur.getLong(2) * 1000;
					}
					cur.close();
					
					// If the scanned URI does not match the expected media type, set the media type manually.
					// The date taken is set to the date added.
					if (mimeType.equals("image/*") && !uriStr.contains("images"))
					{
						Log.d("MediaManager", "  Type was not detected correctly, adjusting");
						
						ContentValues values = new ContentValues();
						values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
						values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateAdded);
						
						cr.update(uri, values, null, null);
					}
					else if (mimeType.equals("video/*") && !uriStr.contains("video"))
					{
						Log.d("MediaManager", "  Type was not detected correctly, adjusting");
						
						ContentValues values = new ContentValues();
						values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
						values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateAdded);
						
						cr.update(uri, values, null, null);
					}
					
					// URIs are collected only between beginPendingUris and endPendingUris.
					if (pendingUris != null)
						pendingUris.add(uri);
				}
			}
		});
	}
	
	/**
	 * Returns an array of the URIs collected so far, or null when no collection is active.
	 */
	public static Uri[] getPendingUris()
	{
		if (pendingUris != null)
		{
			final Uri[] ret = new Uri[pendingUris.size()];
			return pendingUris.toArray(ret);
		}
		
		return null;
	}
	
	/**
	 * Loads the app-bucket images, followed by the videos, into one array sized for the total row
	 * count. It then trims the array to the number kept and sorts it by date added. Returns null
	 * if either query yields no cursor.
	 */
	public static MediaItem[] queryAllMedia(Context context)
	{
		// Get the list of images
		Cursor imagesCursor = MediaStore.Images.Media.query(context.getContentResolver(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION);
		// Get the list of videos
		Cursor videoCursor = MediaStore.Video.query(context.getContentResolver(),
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION);
		
		if (imagesCursor == null || videoCursor == null)
			return null;
		
		// Collate the list
		int numMedia = imagesCursor.getCount() + videoCursor.getCount();
		MediaItem[] mediaItems = numMedia >= 0 ? new MediaItem[numMedia] : null;
		int offset = 0;
		offset += loadMediaFromCursor(mediaItems, imagesCursor, offset, 0, context);
		// Videos are written after the images, starting at the offset where the image pass ended.
		offset += loadMediaFromCursor(mediaItems, videoCursor, offset, 1, context);
		imagesCursor.close();
		videoCursor.close();
		
		// Drops the trailing empty slots left by rows that the bucket-name filter skipped.
		if (offset < numMedia)
		{
			MediaItem[] newItems = new MediaItem[offset];
			for (int i = 0; i < offset; i++)
				newItems[i] = mediaItems[i];
			mediaItems = newItems;
		}
		
		// Sort by date added, oldest first
		if (mediaItems == null || mediaItems.length == 0)
			return mediaItems;
	    // Exchange sort that compares each slot with every later one. It takes quadratic time and
	    // does not keep the order of equal dates. For example, dates 5, 3, 4 become 3, 5, 4 and
	    // then 3, 4, 5.
	    for (int i = 0; i < mediaItems.length; i++)
	    {
	    	for (int j = i + 1; j < mediaItems.length; j++)
	    	{
	    		if (mediaItems[i].dateAdded > mediaItems[j].dateAdded)
	    		{
	    			MediaItem tmp = mediaItems[i];
	    			mediaItems[i] = mediaItems[j];
	    			mediaItems[j] = tmp;
	    		}
	    	}
	    }
	    
		return mediaItems;
	}
	
	/**
	 * Same lookup as getMiniThumbnail, but asks for the smaller micro thumbnail kind.
	 */
	public static Bitmap getMicroThumbnail(Context context, MediaItem media)
	{
		Bitmap ret = null;
		
		if (media.type == 0)
		{
			ret = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), media.mediaId,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		else if (media.type == 1)
		{
			ret = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), media.mediaId,
					MediaStore.Images.Thumbnails.MICRO_KIND, null);
		}
		
		return ret;
	}
	
	/**
	 * Encodes the scaled bitmap as PNG in memory and returns a stream over those bytes, or null
	 * when no bitmap could be loaded. PNG is lossless, so the quality value of 100 has no effect.
	 */
	public static InputStream getImageStream(Context context, MediaItem media, int targetWidth)
	{
		InputStream ret = null;
		
		Bitmap outBMP = getScaledBitmap(context, media, targetWidth);
		if (outBMP != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			outBMP.compress(Bitmap.CompressFormat.PNG, 100, bos);
			ret = new ByteArrayInputStream(bos.toByteArray());
		}
		
		return ret;
	}
	
	/**
	 * Starts a fresh collection and discards any URIs gathered before.
	 */
	public static void beginPendingUris()
	{
		pendingUris = new ArrayList<Uri>();
	}
	
	/**
	 * Stops collecting; later getPendingUris calls return null.
	 */
	public static void endPendingUris()
	{
		pendingUris = null;
	}
}
