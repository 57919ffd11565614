/*
 * Builds an Android Location with provider "map" from a map LatLng, copying only latitude and
 * longitude; altitude and the other fields stay unset.
 */
package com.galrelin.common.divelog.geo;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts map positions to the locations dive sites keep.
 */
public class GeoConverter {
	public static Location toPosition(LatLng latLng) {
		Location location = new Location("map");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		return location;
	}
}
