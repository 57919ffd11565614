/*
 * Callback that carries the chosen map centre as a LatLng when the user picks a site position.
 */
package com.galrelin.common.divelog.widgets;

import com.google.android.gms.maps.model.LatLng;

/**
 * Receives the position picked on a site map.
 */
public interface OnLocationPickedListener {
	void onLocationPicked(LatLng center);
}
