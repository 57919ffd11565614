/*
 * Stores dive maps through the DiveMapManager singleton, selects them by id with DiveMapPrefs and
 * reads them back the way the dive computer's map overlay does. The first test attaches a UTM
 * georeference to a stored map and projects a GPS fix onto it as fractions of the map. The second
 * loads the images of six selected maps in turn and checks that the first map's bitmap is still
 * usable afterwards. Both tests need manager.open(app) to succeed before any save or load.
 */
package com.galrelin.common.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.galrelin.common.util.UtmCoordinate;
import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoReferenceTest extends ServerTestBase {

	/** A stored, selected, georeferenced map, read back as the dive computer's Maps overlay reads it. */
	@Test
	public void projectPlacesAGpsFixOnTheSelectedMap() {
		DiveMapManager manager = DiveMapManager.getInstance();
		assertTrue(manager.open(app));
		UtmCoordinate fix = UtmCoordinate.fromLatLon(16.3, -86.5);
		// A 400 px wide image, so the width read back at the end proves the image itself was
		// stored and reloaded.
		DiveMap stored = new DiveMap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		manager.saveMap(stored, app);
		// The fix is 750 m west of the east edge of a 1 km box, and 250 m south of its north edge.
		manager.saveGeoReference(stored, new GeoReference(fix.getNorthing() + 250, fix.getEasting() + 750,
				fix.getNorthing() - 750, fix.getEasting() - 250, fix.getZone(), fix.isNorth()));
		// The selection is a list of map ids; the read-back below takes the first id.
		DiveMapPrefs.setSelectedMapIds(app, new int[] { stored.getId() });

		int[] ids = DiveMapPrefs.getSelectedMapIds(app);
		DiveMap map = manager.loadMap(ids[0]);
		assertEquals(400, map.loadMapImage(app).getWidth());
		assertTrue(manager.hasGeoReference(map));
		GeoReference reference = manager.loadGeoReference(map);
		// Worked example: the box's east edge is E+750 and its west edge E-250, so u = (E+750 - E)
		// / 1000 = 0.75. The north edge is N+250 and the south edge N-750, so v = (N+250 - N) /
		// 1000 = 0.25.
		PointF uv = reference.project(fix.getNorthing(), fix.getEasting(), fix.getZone(), fix.isNorth());
		// u runs from the east edge (0) to the west edge (1), v from the north edge (0) to the south edge (1).
		assertEquals(0.75, uv.x, 1e-4);
		assertEquals(0.25, uv.y, 1e-4);

		// A fix in the next zone is not on this map.
		UtmCoordinate east = UtmCoordinate.fromLatLon(16.3, -83.5);
		// Longitude -86.5 falls in UTM zone 16 and -83.5 in zone 17. A zone mismatch makes project
		// return null rather than a point.
		assertNull(reference.project(east.getNorthing(), east.getEasting(), east.getZone(), east.isNorth()));
	}

	/** Six selected maps shown one after the other, as the overlay's next map does, and back to the first. */
	@Test
	public void firstOfSixSelectedMapsStillDrawsAfterTheOthers() {
		DiveMapManager manager = DiveMapManager.getInstance();
		assertTrue(manager.open(app));
		int[] ids = new int[6];
		for (int i = 0; i < ids.length; i++) {
			// Each map gets a distinct width, 100 + i, so the width of the bitmap reloaded at the
			// end shows which map it came from.
			DiveMap stored = new DiveMap(Bitmap.createBitmap(100 + i, 100, Bitmap.Config.ARGB_8888));
			manager.saveMap(stored, app);
			ids[i] = stored.getId();
		}
		DiveMapPrefs.setSelectedMapIds(app, ids);
		List<DiveMap> maps = new ArrayList<DiveMap>();
		for (int id : DiveMapPrefs.getSelectedMapIds(app)) {
			maps.add(manager.loadMap(id));
			// Every selected map's image is loaded once, in selection order, before the first map
			// is asked for again.
			maps.get(maps.size() - 1).loadMapImage(app);
		}
		// A reloaded first image must be neither recycled nor another map's: width 100 identifies
		// map 0.
		Bitmap first = maps.get(0).loadMapImage(app);
		assertFalse(first.isRecycled());
		assertEquals(100, first.getWidth());
	}
}
