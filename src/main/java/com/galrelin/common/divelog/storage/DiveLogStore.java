/*
 * Keeps the local logbook in one SQLite database with tables for logs, sites and media. A log is
 * stored whole as JSON in the data column, next to copies of the fields that getLogs filters and
 * orders by; readLogs parses that JSON, calls finish, restores the id from the row and replaces
 * the site with the current sites row. Sites are stored one column per field through DiveSite's
 * own serializer and matched by server id. init must run before any other method, since every
 * query goes through the helper it creates. lastSaved links saveLog to markShared.
 */
package com.galrelin.common.divelog.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Pair;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.data.SiteRepository;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.serialize.db.ContentValuesWriter;
import com.galrelin.common.serialize.db.CursorReader;
import com.galrelin.common.serialize.json.JsonDeserializer;
import com.galrelin.common.serialize.json.JsonSerializer;
import com.galrelin.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The local logbook: one SQLite database of logs, sites and the media of each log. A log is kept
 * whole as JSON, beside the columns the list filters and orders by.
 */
public class DiveLogStore implements LogExporter, SiteRepository {
	private static DiveLogStore instance;

	private SQLiteOpenHelper helper;
	/**
	 * The header most recently given to saveLog; markShared needs a saveLog first, or it fails on
	 * null.
	 */
	private DiveLogHeader lastSaved;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Schema version 1; onUpgrade does nothing.
			super(context, "DiveLogs", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// start_date holds DATE_FORMAT text so text comparison orders by time; samples holds
			// the depth point count for the ProfilesOnly filter.
			db.execSQL("CREATE TABLE logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, title TEXT, "
					+ "start_date TEXT, log_number INTEGER, site_id INTEGER, site_name TEXT, owner TEXT, "
					+ "samples INTEGER, uploaded INTEGER, data TEXT)");
			db.execSQL("CREATE TABLE sites (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id TEXT, name TEXT, "
					+ "locality TEXT, sub_admin_area TEXT, state TEXT, country TEXT, latitude REAL, longitude REAL, "
					+ "elevation REAL, water_type TEXT)");
			// log_id holds the logs._id of the log each media URI belongs to.
			db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_id INTEGER, uri TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static DiveLogStore getInstance() {
		if (instance == null) {
			instance = new DiveLogStore();
		}
		return instance;
	}

	/**
	 * Opens the database; called once at application start.
	 */
	public void init(Context context) {
		// The application context keeps the helper from holding on to an Activity.
		helper = new Helper(context.getApplicationContext());
	}

	private SQLiteDatabase db() {
		// SQLiteOpenHelper opens or creates the database on the first call and reuses it
		// afterwards.
		return helper.getWritableDatabase();
	}

	@Override
	public void saveLog(Context context, DiveLogHeader header) {
		JsonSerializer json = new JsonSerializer();
		// The header needs user data and a profile, as after finish, since both are read below.
		header.writeFields(json);
		DiveLogUserData userData = header.getUserData();

		ContentValues values = new ContentValues();
		values.put("type", header.getType());
		values.put("title", userData.getTitle());
		values.put("start_date", userData.getStartDate().formatPattern(DiveLogUserData.DATE_FORMAT));
		values.put("log_number", userData.getLogNumber());
		values.put("site_id", userData.getSiteRef().getSiteId());
		values.put("site_name", userData.getSiteRef().getSiteName());
		values.put("owner", header.getOwner());
		values.put("samples", header.getProfile().getSampleCount());
		values.put("uploaded", header.isUploaded());
		values.put("data", json.toString());

		// A positive id updates that row; otherwise the new row id is stored in the header, so
		// saving the same header again updates instead of adding a row.
		if (header.getId() > 0) {
			db().update("logs", values, "_id = ?", new String[] { String.valueOf(header.getId()) });
		} else {
			header.setId((int) db().insert("logs", null, values));
		}
		lastSaved = header;
	}

	/**
	 * Adds one row per URI on every call, so the same URI saved twice gives two rows; the header
	 * must be saved first so its id is set.
	 */
	public void saveMedia(DiveLogHeader header, List<Uri> media, Context context) {
		for (Uri uri : media) {
			ContentValues values = new ContentValues();
			values.put("log_id", header.getId());
			values.put("uri", uri.toString());
			db().insert("media", null, values);
		}
	}

	@Override
	public void markShared(Context context) {
		// Saving again writes the uploaded flag to both its column and the JSON.
		lastSaved.setUploaded(true);
		saveLog(context, lastSaved);
	}

	@Override
	public DiveLogHeader[] getRelatedHeaders(DiveLogHeader header, int maxCount) {
		// Logs from the same day up to this log's start, excluding this one, newest first, limited
		// to maxCount - 1 so the header itself fits; a negative maxCount means no limit. With
		// maxCount 3: up to two earlier logs that day, then the header.
		if (maxCount == 0) return new DiveLogHeader[0];
		String start = header.getUserData().getStartDate().formatPattern(DiveLogUserData.DATE_FORMAT);
		List<DiveLogHeader> related = readLogs(db().query("logs", null,
				"start_date >= ? AND start_date <= ? AND _id <> ?",
				new String[] { start.substring(0, 10), start, String.valueOf(header.getId()) },
				null, null, "start_date DESC", maxCount > 0 ? String.valueOf(maxCount - 1) : null));
		// Oldest first, with the header appended last.
		Collections.reverse(related);
		related.add(header);
		return related.toArray(new DiveLogHeader[related.size()]);
	}

	/**
	 * The stored logs the filter lets through, in its order. Owner filters apply to server logs
	 * only.
	 */
	public List<DiveLogHeader> getLogs(Context context, DiveLogFilter filter) {
		// The always-true 1 lets each filter append AND clauses; an empty filter list returns
		// every log.
		StringBuilder where = new StringBuilder("1");
		List<String> args = new ArrayList<String>();
		for (Pair<DiveLogFilter.FilterType, String> pair : filter.getFilters()) {
			switch (pair.first) {
			case LogType:
				// "0,4" gives type IN (?,?) with the arguments 0 and 4.
				List<String> types = Arrays.asList(pair.second.split(","));
				where.append(" AND type IN (").append(String.join(",", Collections.nCopies(types.size(), "?"))).append(")");
				args.addAll(types);
				break;
			case ProfilesOnly:
				where.append(" AND samples > 1");
				break;
			case DateStart:
				where.append(" AND start_date >= ?");
				args.add(pair.second);
				break;
			case DateEnd:
				where.append(" AND start_date <= ?");
				// Appending the last second makes a day-only end date include that whole day.
				args.add(pair.second + " 23:59:59");
				break;
			default:
				break;
			}
		}
		String[] columns = { "start_date", "site_name", "title", "owner", "type" };
		// The ordinal of orderBy picks the column, so the order of its constants must match this
		// array.
		String order = columns[filter.orderBy.ordinal()]
				+ (filter.orderDirection == DiveLogFilter.OrderDirection.Ascending ? " ASC" : " DESC");
		return readLogs(db().query("logs", null, where.toString(), args.toArray(new String[args.size()]),
				null, null, order));
	}

	private List<DiveLogHeader> readLogs(Cursor cursor) {
		List<DiveLogHeader> logs = new ArrayList<DiveLogHeader>();
		while (cursor.moveToNext()) {
			DiveLogHeader header = new DiveLogHeader(DiveLogHeader.Source.Local);
			// The JSON carries no id, so the id comes from the row; finish fills in a missing
			// profile or user data.
			header.parse(new JsonDeserializer(cursor.getString(cursor.getColumnIndex("data"))));
			header.finish();
			header.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			int siteId = header.getSiteRef().getSiteId();
			// A site row replaces the copy in the JSON, so edits to a site reach every log;
			// without a row the JSON copy stays.
			if (siteId > 0 && getSite(siteId) != null) header.setSite(getSite(siteId));
			logs.add(header);
		}
		// The cursor is closed here, so callers hand it over and must not use it again.
		cursor.close();
		return logs;
	}

	@Override
	public int findId(DiveSite site) {
		// Without a server id the site's own local id is returned, 0 if never saved; with one, the
		// row with that server id decides, 0 if none.
		if (StreamUtils.isEmpty(site.getRemoteId())) return site.getId();
		Cursor cursor = db().query("sites", new String[] { "_id" }, "server_id = ?",
				new String[] { site.getRemoteId() }, null, null, null);
		int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return id;
	}

	@Override
	public void save(DiveSite site) {
		ContentValues values = new ContentValues();
		site.writeFields(new ContentValuesWriter(values));
		// Removing _id lets insert pick a new key and keeps update from changing it.
		values.remove("_id");
		int id = findId(site);
		// A web site already stored as row 7 updates row 7 and gets id 7, instead of being added
		// twice.
		if (id > 0) {
			db().update("sites", values, "_id = ?", new String[] { String.valueOf(id) });
			site.setId(id);
		} else {
			site.setId((int) db().insert("sites", null, values));
		}
	}

	@Override
	public DiveSite getSite(int id) {
		List<DiveSite> sites = readSites(db().query("sites", null, "_id = ?",
				new String[] { String.valueOf(id) }, null, null, null));
		// Null when no row has that id.
		return sites.isEmpty() ? null : sites.get(0);
	}

	@Override
	public List<DiveSite> findSites(String text) {
		// The text goes into the LIKE pattern, so any % or _ in it act as wildcards; SQLite's LIKE
		// ignores ASCII case by default.
		String like = "%" + text + "%";
		return readSites(db().query("sites", null,
				"name LIKE ? OR locality LIKE ? OR state LIKE ? OR country LIKE ?",
				new String[] { like, like, like, like }, null, null, "name"));
	}

	private List<DiveSite> readSites(Cursor cursor) {
		List<DiveSite> sites = new ArrayList<DiveSite>();
		CursorReader reader = new CursorReader(cursor);
		// Each step moves to the next row, and readFields reads that row's columns by the keys
		// writeFields uses.
		for (Object row = reader.next(null); row != null; row = reader.next(row)) {
			DiveSite site = new DiveSite();
			site.readFields(reader);
			sites.add(site);
		}
		cursor.close();
		return sites;
	}

	@Override
	public boolean fetchSite(String remoteId, boolean includeGps, ResultCallback<DiveSite> callback) {
		// Fetched through AppState, not from this database.
		return AppState.getInstance().fetchSite(remoteId, includeGps, callback);
	}
}
