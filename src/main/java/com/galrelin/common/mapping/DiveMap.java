/*
 * Models one dive map: its name, server id, country and state, plus a full image and a thumbnail
 * that it holds directly or loads lazily from content Uris. Its fields go through writeFields and
 * readFields, and CREATOR rebuilds instances from a Parcel. Full images decoded from mapUri go
 * into a static cache of five entries shared by all instances. The cache recycles entries it
 * evicts or replaces, so loadMapImage checks whether its held bitmap is still usable before
 * returning it.
 */
package com.galrelin.common.mapping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LruCache;

import com.galrelin.common.mapping.comm.DiveMapWebHeader;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.util.StreamUtils;

import java.io.FileNotFoundException;

public class DiveMap extends Serializable
{
	/**
	 * Falls back to an empty DiveMap when reading the parcel fails, so unmarshalling never passes
	 * SerializeException to the caller.
	 */
	public static final Parcelable.Creator<DiveMap> CREATOR = new Parcelable.Creator<DiveMap>()
	{
		@Override
		public DiveMap createFromParcel(Parcel in)
		{
			try
			{
				return new DiveMap(in);
			}
			catch (SerializeException e)
			{
				e.printStackTrace();
				return new DiveMap();
			}
		}

		@Override
		public DiveMap[] newArray(int size)
		{
			return new DiveMap[size];
		}
	};

	/**
	 * Shared by all maps and created lazily by ensureCache; keyed by mapUri, so maps pointing at
	 * the same file reuse one decoded bitmap.
	 */
	private static LruCache<Uri, Bitmap> bitmapCache;

	public Bitmap bitmap;
	public Bitmap thumbnail;
	public Uri thumbUri;
	public Uri mapUri;
	public String name;
	public String serverId;
	public String country;
	public String state;
	/**
	 * -1 means not yet stored; the manager sets it after a lookup or insert, and writeFields
	 * writes it only when positive.
	 */
	protected int mapId;

	public DiveMap()
	{
		mapId = -1;
		thumbUri = mapUri = null;
		name = serverId = "";
	}

	public DiveMap(Bitmap map)
	{
		this();
		bitmap = map;
		// For a non-null map with no Uris set, the context is never used: loadThumbnail falls
		// through to loadMapImage, which returns this bitmap, and a 128 by 128 thumbnail is scaled
		// from it.
		loadThumbnail(null);
	}

	/**
	 * Create a new map with the given web header.
	 * @param header The web header representing a map on the web server
	 * @param map The bitmap of the map
	 */
	public DiveMap(DiveMapWebHeader header, Bitmap map)
	{
		this(map);
		name = header.name;
		serverId = header.id;
		country = header.locCountry;
		state = header.locState;
	}

	/**
	 * Constructor for creator.
	 * @throws SerializeException on failure to read map
	 */
	public DiveMap(Parcel in) throws SerializeException
	{
		super(in);
	}

	private Bitmap getCachedBitmap(Uri key)
	{
		ensureCache();
		return bitmapCache.get(key);
	}

	private void cacheBitmap(Bitmap bitmap, Uri key)
	{
		ensureCache();

		// Puts only when the cached entry is a different object, because putting the same bitmap
		// again would fire entryRemoved with it as the old value and recycle the bitmap just
		// stored.
		if (bitmapCache.get(key) == null || bitmapCache.get(key) != bitmap)
			bitmapCache.put(key, bitmap);
	}

	private void ensureCache()
	{
		// LruCache counts each entry as size 1 by default, so this keeps at most five decoded
		// images.
		if (bitmapCache == null)
			bitmapCache = new LruCache<Uri, Bitmap>(5)
			{
				@Override protected void entryRemoved(boolean evicted, Uri key, Bitmap oldValue, Bitmap newValue)
				{
					// Runs on eviction and on replacement by put, so any DiveMap still holding
					// this bitmap will then see it as recycled.
					oldValue.recycle();
				}
			};
	}

	public int getId()
	{
		return mapId;
	}

	/**
	 * Returns the held thumbnail, or else decodes thumbUri, or else scales the full image and
	 * keeps the result; null when none of these succeed. A missing thumb file is logged and falls
	 * through to the scaled path.
	 */
	public Bitmap loadThumbnail(Context context)
	{
		Bitmap thumb = null;
		if (thumbnail != null)
			thumb = thumbnail;
		else
		{
			if (thumbUri != null)
				try
				{
					thumbnail = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(thumbUri));
					return thumbnail;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}

			if (thumbnail == null && loadMapImage(context) != null)
			{
				// Aspect ratio is not kept; the result is always 128 by 128 pixels.
				thumbnail = Bitmap.createScaledBitmap(bitmap, 128, 128, false);
				thumb = thumbnail;
			}
		}

		return thumb;
	}

	@Override
	public void writeFields(SerializeWriter writer) throws SerializeException
	{
		// Unsaved maps keep -1 and omit _id, so on insert the database assigns the row id.
		if (mapId > 0)
			writer.write("_id", mapId);

		//Write the rest
		writer.write("Name", name);
		writer.write("ServerId", serverId);
		writer.write("Country", country);
		writer.write("State", state);
		if (mapUri != null)
			writer.write("MapUri", mapUri.toString());
		if (thumbUri != null)
			writer.write("ThumbUri", thumbUri.toString());
	}

	@Override
	public boolean readFields(SerializeReader reader)
	{
		ValueHolder<Integer> intHolder = new ValueHolder<Integer>();
		ValueHolder<String> holder = new ValueHolder<String>();
		
		reader.readInt("_id", intHolder);
		mapId = intHolder.get();

		//Read the rest
		reader.readString("Name", holder);
		name = holder.get();
		reader.readString("ServerId", holder);
		serverId = holder.get();
		reader.readString("Country", holder);
		country = holder.get();
		reader.readString("State", holder);
		state = holder.get();

		reader.readString("MapUri", holder);
		// Only a string that StreamUtils.isEmpty rejects as empty is parsed; otherwise the Uri is
		// cleared.
		if (!StreamUtils.isEmpty(holder.get()))
			mapUri = Uri.parse(holder.get());
		else
			mapUri = null;

		reader.readString("ThumbUri", holder);
		if (!StreamUtils.isEmpty(holder.get()))
			thumbUri = Uri.parse(holder.get());
		else
			thumbUri = null;

		return true;
	}

	/**
	 * Returns the held bitmap unless the cache has recycled it, else the cached or decoded image
	 * for mapUri, else null; decoding needs a context.
	 */
	public Bitmap loadMapImage(Context context)
	{
		Bitmap map = null;
		// The cache may have recycled a bitmap this map still holds, so a recycled one counts as
		// missing and is reloaded.
		if (bitmap != null && !bitmap.isRecycled())
			map = bitmap;
		else
		{
			if (mapUri != null)
				try
				{
					// Checks the cache first so maps sharing a mapUri reuse one decode; decoding
					// from the Uri needs a context.
					bitmap = getCachedBitmap(mapUri);
					if (bitmap == null)
					{
						bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(mapUri));
						cacheBitmap(bitmap, mapUri);
					}

					map = bitmap;
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
		}

		return map;
	}
}
