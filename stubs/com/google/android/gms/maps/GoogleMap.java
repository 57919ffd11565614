// Stand-in for Google Maps' GoogleMap: keeps the markers and camera, and reports clicks on
// its MapFragment's view to the listeners. It draws no map tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	final List<Marker> markers = new ArrayList<Marker>();
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private final View view;

	GoogleMap(View view) {
		this.view = view;
	}

	/**
	 * Ignores the type and keeps drawing the same plain view, unlike Google Maps, which switches
	 * the tiles.
	 */
	public void setMapType(int type) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		view.invalidate();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Fixed here, unlike Google Maps, where it depends on map type and place.
	 */
	public float getMaxZoomLevel() {
		return 21;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Pixels per degree at the current zoom. */
	float scale() {
		return 256 * (float) Math.pow(2, camera.zoom) / 360;
	}

	float toX(LatLng point) {
		return (float) (point.longitude - camera.target.longitude) * scale() + view.getWidth() / 2f;
	}

	/**
	 * Latitude is linear here, unlike Google Maps' Mercator projection.
	 */
	float toY(LatLng point) {
		return (float) (camera.target.latitude - point.latitude) * scale() + view.getHeight() / 2f;
	}

	/** A tap on the view: a marker within 24 px gets it first, else the map. */
	void click(float x, float y) {
		for (Marker marker : markers) {
			if (Math.hypot(toX(marker.getPosition()) - x, toY(marker.getPosition()) - y) < 24
					&& markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(new LatLng(camera.target.latitude - (y - view.getHeight() / 2f) / scale(),
					camera.target.longitude + (x - view.getWidth() / 2f) / scale()));
		}
	}
}
