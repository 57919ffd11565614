/*
 * Converts between latitude/longitude and UTM grid coordinates (zone, easting, northing,
 * hemisphere) with series expansions of the transverse Mercator projection at scale factor 0.9996.
 * toLocation runs the inverse series from a coordinate to an android Location, and fromLatLon runs
 * the forward series and fills a new instance through the private constructor. Both use the false
 * easting of 500000 m, the southern false northing of 10000000 m and the shared constant a.
 */
package com.galrelin.common.util;

import android.location.Location;

public class UtmCoordinate {
  private double northing;
  private double easting;
  private int zone;
  private boolean north;

  private UtmCoordinate() {
    super();
  }

  public UtmCoordinate(double northing,
      double easting,
      int zone,
      boolean north) {
    this.northing = northing;
    this.easting = easting;
    this.zone = zone;
    this.north = north;
  }

  /**
   * Used in the formulas as the squared eccentricity, since eccPrimeSquared is derived from it as
   * e / (1 - e).
   */
  private final static double e = 0.00669438;
  private final static double e1tmp = (1 - Math.sqrt(1 - e)) / (1 + Math.sqrt(1 - e));
  private final static double a = 6378137.00;

  public static Location toLocation(UtmCoordinate utm) {
      Location result = null;

      if (utm == null) {
          return null;
      }
      // Removes the false easting so x is the signed distance from the zone's central meridian.
      double x = utm.getEasting() - 500000.00;
      double y = utm.getNorthing();
      int zone = utm.getZone();
      if (!utm.isNorth()) {
          y -= 10000000.00;
      }
      // Zone numbers start at 1; the zero-based value gives the central meridian as zone*6 - 180 +
      // 3, so zone 31 becomes 30 and 30*6 - 180 + 3 = 3 degrees.
      --zone;
      double eccPrimeSquared = e / (1 - e);
      // Meridional arc
      double M = y / 0.9996;
      double mu = M / (a * (1 - e / 4 - 3 * e * e / 64 - 5 * e * e * e / 256));
      // Footpoint latitude: mu corrected by a sine series in e1tmp to the latitude whose meridian
      // arc equals M.
      double phi1 = mu + (3 * e1tmp / 2 - 27 * e1tmp * e1tmp * e1tmp / 32) * Math.sin(2 * mu) + (21 * e1tmp * e1tmp / 16 - 55 * e1tmp * e1tmp * e1tmp * e1tmp / 32) * Math.sin(4 * mu) + (e1tmp * (151 * e1tmp * e1tmp) / 96) * Math.sin(6 * mu);
      double N1 = a / Math.sqrt(1 - Math.sin(phi1) * e * Math.sin(phi1));
      double T1 = Math.tan(phi1) * Math.tan(phi1);
      double C1 = eccPrimeSquared * Math.cos(phi1) * Math.cos(phi1);
      double R1 = a * (1 - e) / Math.pow(1 - e * Math.sin(phi1) * Math.sin(phi1), 1.5);
      // D is the easting scaled by the footpoint's prime-vertical radius; lat and lon below are
      // power series in it.
      double D = x / (N1 * 0.9996);
      double lat = phi1 - (N1 * Math.tan(phi1) / R1) * (D * D / 2 - (5 + 3 * T1 + 10 * C1 - 4 * C1 * C1 - 9 * eccPrimeSquared) * D * D * D * D / 24 + (61 + 90 * T1 + 298 * C1 + 45 * T1 * T1 - 252 * eccPrimeSquared - 3 * C1 * C1) * D * D * D * D * D * D / 720);
      lat = Math.toDegrees(lat);
      double lon = (D - (1 + 2 * T1 + C1) * D * D * D / 6 + (5 - 2 * C1 + 28 * T1 - 3 * C1 * C1 + 8 * eccPrimeSquared + 24 * T1 * T1) * D * D * D * D * D / 120) / Math.cos(phi1);
      lon = (zone * 6) - 180 + 3 + Math.toDegrees(lon);
      // The provider name is only a label; only latitude and longitude are set on the result.
      result = new Location("UTM");
      result.setLatitude(lat);
      result.setLongitude(lon);
      return result;
  }


  // Converts a latitude/longitude in degrees to UTM on the WGS84 ellipsoid.
  public static UtmCoordinate fromLatLon(double latitude, double longitude) {
    UtmCoordinate result = new UtmCoordinate();
    double semiMinorAxis = 6356752.314245;
    // One arc second in radians
    double sin1 = 4.84813681109536e-06;
    double sin1Squared = sin1 * sin1;
    double sin1Fourth = sin1Squared * sin1Squared;

    // Eccentricity is computed here from the two axes rather than taken from e.
    double ecc = Math.sqrt(1 - semiMinorAxis * semiMinorAxis / (a * a));
    double eccSquared = ecc * ecc;
    double eccPrimeSquared = eccSquared / (1 - eccSquared);
    double n = (a - semiMinorAxis) / (a + semiMinorAxis);
    double n2 = n * n;
    double n3 = n2 * n;
    double n4 = n3 * n;

    // Degrees to radians
    double latRad = 0.017453292519943295 * latitude;
    // Radius of curvature in the prime vertical
    double nu = a / Math.sqrt(1 - eccSquared * (Math.sin(latRad) * Math.sin(latRad)));

    // Zones are 6 degrees wide counting from 180 W; longitude 2 gives (int)(2/6 + 31) = 31, and
    // longitude -3 gives (int)30.5 = 30.
    result.zone = (int) (longitude / 6.0 + 31.0);
    // Distance in degrees from the zone's central meridian
    double deltaLon = longitude - (result.zone * 6 - 183);

    // Meridional arc
    double arc = (1 - n + 5 * n2 / 4 + 81 * n4 / 64 * (1 - n)) * a * latRad
        - Math.sin(2 * latRad) * (3 * a * n / 2 * (1 - n - 7 * n2 / 8 * (1 - n) + 55 * n4 / 64))
        + Math.sin(4 * latRad) * (15 * a * n2 / 16 * (1 - n + 3 * n2 / 4 * (1 - n)))
        - (n2 * 11 / 16 + (1 - n)) * (n3 * (35 * a) / 48) * Math.sin(6 * latRad);

    double k1 = (a * 315 * n4 / 51 * (1 - n) * Math.sin(8 * latRad) + arc) * 0.9996;
    double k2 = 0.9996 * sin1Squared * nu * Math.sin(latRad) * Math.cos(latRad) * 1E08 / 2;

    double cos2 = Math.cos(latRad) * Math.cos(latRad);
    double cos3 = Math.cos(latRad) * cos2;
    double cos4 = cos2 * cos2;
    double cos5 = Math.cos(latRad) * cos4;
    double tan2 = Math.tan(latRad) * Math.tan(latRad);
    double sin2 = Math.sin(latRad) * Math.sin(latRad);

    double k3 = sin1Fourth * 0.9996 * nu * Math.sin(latRad) * cos3 / 24
        * (5 - tan2 + 9 * eccPrimeSquared * cos2 + cos4 * (4 * (eccPrimeSquared * eccPrimeSquared)));
    double k4 = 0.9996 * sin1 * nu * Math.cos(latRad) * 10000;
    double k5 = Math.cos(latRad) * sin1 * (Math.cos(latRad) * sin1) * (Math.cos(latRad) * sin1)
        * (nu / 6) * (1 - tan2 + eccPrimeSquared * cos2) * 0.9996 * 1E12;

    // p is the longitude offset in arc seconds divided by 10000, so deltaLon -1 gives p = -0.36;
    // the 10000 in k4 and the 1E08 and 1E12 factors in k2 and k5 undo that scaling for p, p
    // squared and p cubed.
    double p = deltaLon * 3600 / 10000;
    double p2 = p * p;
    double pRad = sin1 * p;
    // Sixth-order northing term; it is not added to the result
    double a6 = 0.9996 * (pRad * (pRad * pRad * pRad * pRad * pRad) * nu * Math.sin(latRad) * cos5 / 720
        * (cos2 * (270 * eccPrimeSquared) + (61 - 58 * tan2 + tan2 * tan2) - 330 * eccPrimeSquared * sin2)) * 1E12 * 1E12;

    // Northing is the scaled meridian arc plus terms in p squared and p to the fourth; easting
    // takes the odd powers of p.
    result.northing = k1 + k2 * p2 + k3 * (p2 * p2);
    result.easting = k4 * p + k5 * (p2 * p);
    result.easting += 500000.0;
    // A negative northing means a southern latitude; adding 10000000 moves it into the
    // false-northing range that toLocation subtracts again.
    if (result.northing < 0.0) {
      // Offset for the southern hemisphere
      result.northing = 10000000.0 + result.northing;
    }
    // Latitude 0 counts as north, as its northing carries no false northing.
    result.north = latitude >= 0.0;
    return result;
  }

  public double getNorthing() {
    return northing;
  }

  public double getEasting() {
    return easting;
  }

  public int getZone() {
    return zone;
  }

  public boolean isNorth() {
    return north;
  }
}
