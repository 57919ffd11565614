// Stand-in for Google Maps' Marker: a marker that a GoogleMap stand-in keeps.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;

	public Marker(MarkerOptions options) {
		// Only the position is kept and the title is dropped, unlike a Google Maps marker.
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}
}
