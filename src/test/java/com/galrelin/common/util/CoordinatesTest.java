/*
 * Checks the coordinate helpers: UTM conversion both ways in each hemisphere, degree, minute and
 * second text with a hemisphere letter at several precisions, and GpsProcessor's choice between
 * fixes from the gps and network providers. Fixes are built by fix, which sets only provider,
 * time, position and accuracy.
 */
package com.galrelin.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.galrelin.watershot.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesTest extends ServerTestBase {

	@Test
	public void utmFromLatLonAndBack() {
		// Sydney harbour: zone 56 south.
		UtmCoordinate utm = UtmCoordinate.fromLatLon(-33.8568, 151.2153);
		// Zones are 6 degrees wide counting from -180: (151.2153 + 180) / 6 = 55.2, so zone 56.
		assertEquals(56, utm.getZone());
		assertFalse(utm.isNorth());
		Location back = UtmCoordinate.toLocation(utm);
		// 1e-5 degrees of latitude is about a metre.
		assertEquals(-33.8568, back.getLatitude(), 1e-5);
		assertEquals(151.2153, back.getLongitude(), 1e-5);

		// On a zone's central meridian: the false easting and the scaled meridian arc.
		utm = UtmCoordinate.fromLatLon(45, 3);
		// Longitude 3 is the central meridian of zone 31, which spans 0 to 6, so the easting is
		// exactly the 500000 m false easting.
		assertEquals(500000, utm.getEasting(), 0.01);
		// The meridian arc from the equator to 45 degrees, about 4984944 m, times the 0.9996 UTM
		// scale factor gives 4982950.
		assertEquals(4982950.4, utm.getNorthing(), 0.5);
		// South of the equator the northing counts from a 10000 km false northing.
		assertEquals(10000000 - 4982950.4, UtmCoordinate.fromLatLon(-45, 3).getNorthing(), 0.5);

		// The same round trip in the northern hemisphere.
		utm = UtmCoordinate.fromLatLon(48.8584, 2.2945);
		assertEquals(31, utm.getZone());
		assertTrue(utm.isNorth());
		back = UtmCoordinate.toLocation(utm);
		assertEquals(48.8584, back.getLatitude(), 1e-5);
		assertEquals(2.2945, back.getLongitude(), 1e-5);
	}

	@Test
	public void formatsDegreesMinutesSecondsWithHemisphere() {
		// The second argument picks the parts: 2 gives degrees, minutes and seconds, 1 degrees and
		// minutes with 45.26 giving 15.6' cut to 15', 0 degrees only, and 3 just the hemisphere
		// letter.
		assertEquals("12\u00b030'0.0\"S", CoordinateFormatter.formatLatitude(-12.5, 2));
		assertEquals("45\u00b015'N", CoordinateFormatter.formatLatitude(45.26, 1));
		assertEquals("122\u00b0W", CoordinateFormatter.formatLongitude(-122.4, 0));
		assertEquals("E", CoordinateFormatter.formatLongitude(10, 3));
	}

	private static Location fix(String provider, long time, double lat, double lon, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void gpsProcessorArbitratesBetweenProviders() {
		GpsProcessor gps = new GpsProcessor();
		// A null fix is refused and leaves the held fix unchanged.
		assertFalse(gps.processLocation(null));
		Location first = fix("gps", 1000, 10, 10, 5);
		assertTrue(gps.processLocation(first));
		// Same provider: only a newer fix counts.
		assertFalse(gps.processLocation(fix("gps", 900, 11, 11, 5)));
		// A newer network fix whose accuracy circle holds the GPS fix keeps the GPS fix.
		assertFalse(gps.processLocation(fix("network", 2000, 10.0001, 10, 100)));
		assertEquals(first, gps.getLastLocation());
		// A newer network fix far from the GPS fix replaces it.
		Location far = fix("network", 3000, 10.01, 10, 50);
		assertTrue(gps.processLocation(far));
		assertEquals(far, gps.getLastLocation());
		// A newer GPS fix wins over the network one.
		Location newer = fix("gps", 4000, 10.02, 10, 5);
		assertTrue(gps.processLocation(newer));
		assertEquals(newer, gps.getLastLocation());
		// Fixes from unknown providers can't be ranked.
		assertFalse(gps.processLocation(fix("fused", 5000, 0, 0, 1)));
		// Clearing forgets the fix.
		assertTrue(gps.clearLastLocation());
		assertNull(gps.getLastLocation());
	}
}
