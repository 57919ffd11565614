package com.galrelin.common.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.galrelin.common.mapping.GeoReference;
import com.galrelin.common.serialize.db.ContentValuesWriter;
import com.galrelin.common.serialize.db.CursorReader;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializeTest extends ServerTestBase {

	/** Same projections in both hemispheres and none in another zone. */
	private static void assertSameReference(GeoReference expected, GeoReference actual, int zone) {
		for (boolean north : new boolean[] { true, false }) {
			PointF e = expected.project(300, 700, zone, north);
			PointF a = actual.project(300, 700, zone, north);
			assertEquals(e.x, a.x, 1e-6);
			assertEquals(e.y, a.y, 1e-6);
		}
		assertNull(actual.project(300, 700, zone + 1, true));
	}

	@Test
	public void geoReferenceRoundTripsThroughSqlite() throws Exception {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		// The table as DiveMapManager creates it.
		db.execSQL("CREATE TABLE GeoReference(_id INTEGER PRIMARY KEY, MapId INTEGER, NE_north REAL,"
				+ " NE_east REAL, SW_north REAL, SW_east REAL, utm_zone INTEGER, utm_north INTEGER)");
		GeoReference[] saved = { new GeoReference(1000, 2000, 0, 0, 33, true), new GeoReference(-50, 100, 800, 900, 34, false) };
		for (int i = 0; i < saved.length; i++) {
			ContentValues values = new ContentValues();
			ContentValuesWriter writer = new ContentValuesWriter(values);
			writer.write("MapId", i);
			saved[i].writeFields(writer);
			writer.commit();
			db.insert("GeoReference", null, values);
		}

		Cursor cursor = db.query("GeoReference", null, null, null, null, null, "MapId");
		CursorReader reader = new CursorReader(cursor);
		int rows = 0;
		for (Object pos = reader.next(null); pos != null; pos = reader.next(pos)) {
			GeoReference read = new GeoReference();
			assertTrue(read.readFields(reader));
			assertSameReference(saved[rows], read, 33 + rows);
			rows++;
		}
		assertEquals(2, rows);

		// A missing column reads as absent; an SQL NULL as present with no value.
		cursor = db.rawQuery("SELECT NULL AS Name", null);
		reader = new CursorReader(cursor);
		reader.next(null);
		ValueHolder<String> text = new ValueHolder<String>();
		text.set("stale");
		assertTrue(reader.readString("Name", text));
		assertNull(text.get());
		ValueHolder<Integer> number = new ValueHolder<Integer>();
		assertFalse(reader.readInt("utm_zone", number));
		assertNull(number.get());
	}
}
