// Stand-in for Google Maps' Marker: a marker that a GoogleMap stand-in keeps.
package com.google.android.gms.maps.model;

public final class Marker {
	private final LatLng position;
	private final String title;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
