/*
 * Stores dive maps, their links to sites and their geo references in a local SQLite database, and
 * writes map images as PNG files under the app's files directory. One shared instance comes from
 * getInstance, and open must succeed before any other public method, since each one checks the
 * database and otherwise throws IllegalStateException. Rows are written and read through the maps'
 * own writeFields and readFields, using ContentValues and Cursor adapters. saveMap chooses between
 * update and insert via findMapId. deleteMap removes a map's rows from all three tables, drops its
 * id from the selected-map prefs and deletes its image files.
 */
package com.galrelin.common.mapping;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.db.ContentValuesWriter;
import com.galrelin.common.serialize.db.CursorReader;
import com.galrelin.common.util.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Manager for accessing SQLite db containing maps
 *
 */
public class DiveMapManager
{
	/**
	 * Column lists for queries; mapColumns and referenceColumns match the field names that DiveMap
	 * and GeoReference read back.
	 */
	private static final String[] idColumns;
	private static final String[] mapColumns;
	private static final String[] referenceColumns;
	private static DiveMapManager instance = null;

	static
	{
		idColumns = new String[] {"_id"};
		mapColumns = new String[] {"_id", "ServerId", "Name", "Country", "State", "ThumbUri", "MapUri"};
		referenceColumns = new String[] {"_id", "MapId", "NE_north", "NE_east", "SW_north", "SW_east", "utm_zone", "utm_north"};
	}

	/**
	 * Created on the first call; the instance keeps the open database for all later callers.
	 */
	public static DiveMapManager getInstance()
	{
		if (instance == null)
			instance = new DiveMapManager();

		return instance;
	}

	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;

	private DiveMapManager()
	{
	}

	/**
	 * Returns null, not an empty list, when the cursor has no rows. Each row becomes a new DiveMap
	 * through the CursorReader, which advances with next(pos) until it returns null.
	 */
	private List<DiveMap> readMaps(Cursor cursor)
	{
		List<DiveMap> maps = null;
		if (cursor.getCount() != 0)
		{
			maps = new ArrayList<DiveMap>();
			CursorReader reader = new CursorReader(cursor);
			Object pos = null;

			while ((pos = reader.next(pos)) != null)
			{
				DiveMap map = new DiveMap();
				map.readFields(reader);
				maps.add(map);
			}
		}

		return maps;
	}

	/**
	 * Picks a random eight-digit hex name (nextInt 255 gives 000000ff) and retries until no
	 * directory of that name exists under files/maps. It then creates the directory and returns
	 * its file Uri.
	 */
	private Uri createMapDirectory(DiveMap map, Context context)
	{
		Random rand = new Random();
		String name;
		File dir;

		do
		{
			name = String.format("%08x", rand.nextInt());
			dir = new File(context.getFilesDir(), "maps/"+name+"/");

		} while (dir.exists());

		dir.mkdirs();
		return Uri.fromFile(dir);
	}

	private void checkOpen()
	{
		if (database == null)
			throw new IllegalStateException("Maps database has not been loaded");
	}

	/**
	 * Writes only the images the map holds that have no Uri yet, each as a PNG at quality 100 in a
	 * fresh directory. It records the new file Uri on the map so writeFields stores it. Write
	 * failures are logged and leave the Uri set.
	 */
	private void saveImages(DiveMap map, Context context)
	{
		Uri dataUri = createMapDirectory(map, context);
		if (map.bitmap != null && map.mapUri == null)
		{
			map.mapUri = Uri.withAppendedPath(dataUri, "map.png");
			
			try
			{
				OutputStream out = new FileOutputStream(map.mapUri.getPath());
				map.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (map.thumbnail != null && map.thumbUri == null)
		{
			map.thumbUri = Uri.withAppendedPath(dataUri, "thumb.png");
			
			try
			{
				OutputStream out = new FileOutputStream(map.thumbUri.getPath());
				map.thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * A stored id wins; otherwise falls back to the server id, giving -1 when that is empty or not
	 * found.
	 */
	public int findMapId(DiveMap map)
	{
		return (map.mapId >= 0 ? map.mapId : findIdByServerId(map.serverId));
	}

	public DiveMap loadMap(int mapId)
	{
		checkOpen();
		Cursor cursor = database.query("Maps", mapColumns, "_id = " + mapId, null, null, null, null);
		DiveMap map = null;

		if (cursor.moveToFirst())
		{
			CursorReader reader = new CursorReader(cursor);
			map = new DiveMap();
			map.readFields(reader);
		}
		cursor.close();

		return map;
	}

	/**
	 * Negative ids and ids with no row are ignored.
	 */
	public void deleteMap(int mapId, Context context)
	{
		checkOpen();
		File[] dirs = new File[2];

		if (mapId >= 0)
		{
			DiveMap map = loadMap(mapId);

			if (map != null)
			{
				// Links and the geo reference go with the map, so no rows are left pointing at a
				// deleted MapId.
				database.delete("Maps", "_id = " + mapId, null);
				database.delete("SiteLink", "MapId = " + mapId, null);
				database.delete("GeoReference", "MapId = " + mapId, null);

				// Rewrites the selected-map pref without this id so it stays in step with the
				// table.
				List<Integer> selected = new ArrayList<Integer>();
				for (int id : DiveMapPrefs.getSelectedMapIds(context))
					if (id != mapId)
						selected.add(id);
				DiveMapPrefs.setSelectedMapIds(context, selected);

				if (map.mapUri != null)
				{
					File file = new File(map.mapUri.getPath());
					if (file.exists())
					{
						file.delete();
						dirs[0] = file.getParentFile();
					}
				}

				if (map.thumbUri != null)
				{
					File file = new File(map.thumbUri.getPath());
					if (file.exists())
					{
						file.delete();
						dirs[1] = file.getParentFile();
					}
				}

				// Uses the thumbnail's directory when the map image had none. File.delete removes
				// only an empty directory, so the folder goes only once both files are gone.
				if (dirs[0] == null)
					dirs[0] = dirs[1];

				if (dirs[0] != null)
					dirs[0].delete();
			}
		}
	}

	/**
	 * Overwrites the row's columns from writeFields. No images are written here, and serialization
	 * errors leave the row unchanged.
	 */
	public void updateMap(int mapId, DiveMap map)
	{
		checkOpen();
		try
		{
			ContentValues values = new ContentValues();
			ContentValuesWriter writer = new ContentValuesWriter(values);

			map.writeFields(writer);
			writer.commit();
			database.update("Maps", values, "_id = " + mapId, null);
		}
		catch (SerializeException e) {}
		catch (IOException e) {}
	}

	public void addSiteLink(DiveMap map, int siteId)
	{
		checkOpen();
		ContentValues values = new ContentValues();
		// Protected 0 marks a link that removeUnprotectedSiteLink may drop; addProtectedSiteLink
		// stores 1 instead.
		values.put("MapId", map.mapId);
		values.put("SiteId", siteId);
		values.put("Protected", 0);

		database.insert("SiteLink", null, values);
	}

	/**
	 * Save a map that may or may not already exist in the manager. Updates with the saved map id.
	 *
	 * @param map The map to save
	 * @param context The context used to store the map images
	 */
	public void saveMap(DiveMap map, Context context)
	{
		checkOpen();

		int mapId = findMapId(map);

		// For an existing map, adopts the found id and updates in place. For a new map, images are
		// written first so their Uris land in the inserted row.
		if (mapId >= 0)
		{
			map.mapId = mapId;
			updateMap(mapId, map);
		}
		else
		{
			ContentValues values = new ContentValues();
			ContentValuesWriter writer = new ContentValuesWriter(values);

			saveImages(map, context);
			try
			{
				map.writeFields(writer);
				writer.commit();
				// insert returns the new row id, or -1 on failure, which leaves the map treated as
				// unsaved.
				map.mapId = (int) database.insert("Maps", null, values);
			}
			catch (SerializeException e) {}
			catch (IOException e) {}
		}
	}

	/**
	 * Keeps one GeoReference row per map: updates the existing row, inserts one when there is
	 * none, and throws if more than one exists. MapId is written before the reference's own
	 * fields.
	 */
	public void saveGeoReference(DiveMap map, GeoReference reference)
	{
		checkOpen();
		try
		{
			ContentValues values = new ContentValues();
			ContentValuesWriter writer = new ContentValuesWriter(values);
			writer.write("MapId", map.mapId);

			reference.writeFields(writer);
			writer.commit();

			//Find existing reference
			Cursor cursor = database.query("GeoReference", idColumns, "MapId = " + map.mapId, null, null, null, null);
			if (cursor.getCount() > 1)
				throw new IllegalStateException("Map id " + map.mapId + " has multiple geo references.");
			else if (cursor.moveToFirst())
			{
				//Update existing
				long refId = cursor.getLong(0);
				database.update("GeoReference", values, "_id = " + refId, null);
			}
			else
			{
				//Insert new
				database.insert("GeoReference", null, values);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public boolean open(Context context)
	{
		// Reopening closes the previous database and helper first.
		if (dbHelper != null)
		{
			database.close();
			dbHelper.close();
		}

		dbHelper = new DatabaseHelper(context);

		try
		{
			// Creates or upgrades the schema through DatabaseHelper. If the database cannot be
			// opened, the manager is left closed and false is returned.
			database = dbHelper.getWritableDatabase();
		}
		catch (SQLiteCantOpenDatabaseException e)
		{
			database = null;
			dbHelper.close();
			dbHelper = null;
			Log.w("DiveMapManager", e);
		}

		return database != null;
	}

	public boolean hasServerId(String id)
	{
		return findIdByServerId(id) >= 0;
	}

	/**
	 * Binds the server id as a query argument. Throws when more than one row shares it.
	 */
	public int findIdByServerId(String serverId)
	{
		checkOpen();

		if (!StreamUtils.isEmpty(serverId))
		{
			Cursor cursor = database.query("Maps", idColumns, "ServerId = ?", new String[] {serverId}, null, null, null);
			if (cursor.getCount() > 1)
				throw new IllegalStateException("Multiple maps with same LocalId");
			else if (cursor.getCount() == 1 && cursor.moveToFirst())
			{
				int id = cursor.getInt(0);
				cursor.close();
				return id;
			}
			cursor.close();
		}

		return -1;
	}

	public List<DiveMap> getAllMaps()
	{
		checkOpen();

		Cursor cursor = database.query("Maps", mapColumns, null, null, null, null, null);
		return readMaps(cursor);
	}

	/**
	 * Query for a list of sites associated with a given map.
	 *
	 * @param map The map
	 * @return The ids of sites associated with the given map
	 */
	public List<Integer> getSiteIds(DiveMap map)
	{
		checkOpen();

		// Returns null, not an empty list, when the map has no links.
		Cursor cursor = database.rawQuery("SELECT SiteId FROM SiteLink WHERE MapId = " + map.mapId + ";", null);
		List<Integer> siteIds = null;

		if (cursor.getCount() != 0)
		{
			siteIds = new ArrayList<Integer>();
			while (cursor.moveToNext())
				siteIds.add(cursor.getInt(0));
		}

		return siteIds;
	}

	public void addProtectedSiteLink(DiveMap map, int siteId)
	{
		checkOpen();
		ContentValues values = new ContentValues();
		values.put("MapId", map.mapId);
		values.put("SiteId", siteId);
		values.put("Protected", 1);

		database.insert("SiteLink", null, values);
	}

	/**
	 * Determine if given map has a geo reference in the manager.
	 * @param map The map to check
	 * @return True if the map has a GeoReference
	 */
	public boolean hasGeoReference(DiveMap map)
	{
		checkOpen();

		if (map != null)
		{
			//SQL Query for geo reference
			Cursor cursor = database.query(
					"GeoReference", idColumns, "MapId = " + map.mapId, null, null, null, null);
			if (cursor.getCount() > 1)
				throw new IllegalStateException("Map id " + map.mapId + " has multiple geo references.");
			else
				return cursor.getCount() != 0;
		}
		else
			return false;
	}

	/**
	 * Check if given sites is a protected site for the given map.
	 * @param map The map to check
	 * @param siteId The siteId to check
	 * @return True if the site is protected in the given map
	 */
	public boolean isSiteProtected(DiveMap map, int siteId)
	{
		checkOpen();

		Cursor cursor = database.query(
				"SiteLink", idColumns, "MapId = " + map.mapId + " AND SiteId = " + siteId + " AND Protected = 1", null, null, null, null);
		// Counts only links stored with Protected 1.
		return cursor.getCount() > 0;
	}

	/**
	 * Load the geo reference for given map if it exists.
	 * @param map The map to load geo reference for
	 * @return The geo reference for the given map, or null if none exists
	 */
	public GeoReference loadGeoReference(DiveMap map)
	{
		checkOpen();

		Cursor cursor = database.query(
					"GeoReference", referenceColumns, "MapId = " + map.mapId, null, null, null, null);
		GeoReference reference = null;

		if (cursor.getCount() > 1)
			throw new IllegalStateException("Map id " + map.mapId + " has multiple geo references.");
		else if (cursor.moveToFirst())
		{
			CursorReader reader = new CursorReader(cursor);
			reference = new GeoReference();
			reference.readFields(reader);
		}

		return reference;
	}

	public void removeUnprotectedSiteLink(DiveMap map, int siteId)
	{
		checkOpen();

		// Links stored as protected are left in place.
		database.delete("SiteLink", "MapId = " + map.mapId + " AND SiteId = " + siteId + " AND Protected = 0", null);
	}

	private class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			// Schema version 5; a database stored at a lower version is passed to onUpgrade with
			// that version.
			super(context, "DiveMaps", null, 5);
		}

		private void createMapsTable(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE Maps(_id INTEGER PRIMARY KEY, Name TEXT, ServerId TEXT," +
					" Country TEXT, State TEXT, ThumbUri TEXT, MapUri TEXT)");
		}

		private void createSiteLinkTable(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE SiteLink(_id INTEGER PRIMARY KEY, MapId INTEGER, SiteId INTEGER, Protected INTEGER)");
		}

		private void createGeoReferenceTable(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE GeoReference(_id INTEGER PRIMARY KEY, MapId INTEGER, NE_north REAL," +
					" NE_east REAL, SW_north REAL, SW_east REAL, utm_zone INTEGER, utm_north INTEGER)");
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createMapsTable(db);
			createSiteLinkTable(db);
			createGeoReferenceTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Each step runs when the stored schema is older than its version, in order. A version
			// 3 database, for example, gets Country and State added and then the Protected column.
			// New databases get the full current schema directly from onCreate.
			if (oldVersion < 2)
			{
				createSiteLinkTable(db);
			}
			if (oldVersion < 3)
			{
				createGeoReferenceTable(db);
			}
			if (oldVersion < 4)
			{
				db.execSQL("ALTER TABLE Maps ADD Country TEXT");
				db.execSQL("ALTER TABLE Maps ADD State TEXT");
			}
			if (oldVersion < 5)
			{
				db.execSQL("ALTER TABLE SiteLink ADD Protected INTEGER");
			}
		}
	}
}
