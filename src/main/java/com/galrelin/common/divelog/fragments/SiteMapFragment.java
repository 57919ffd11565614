/*
 * Wraps a MapFragment added as a child in onCreateView; the map arrives asynchronously, and until
 * then the setters only store their values. When ready, the map gets the stored type, the tap and
 * marker handlers and the markers. Markers are redrawn from scratch when the sites or source
 * change, and the markers map ties each one back to its site for taps.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity.SourceFilter;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.widgets.OnLocationPickedListener;
import com.galrelin.common.divelog.widgets.OnSiteSelectedListener;
import com.galrelin.common.util.StreamUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map of dive sites. It shows the sites of the source as markers, a tapped marker selecting its
 * site; in pick mode a tap centres the map on a point, and the button reports the centre.
 */
public class SiteMapFragment extends Fragment {
	private GoogleMap map;
	private boolean pickMode;
	private boolean showSites;
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	private SourceFilter source = SourceFilter.All;
	private List<DiveSite> sites = new ArrayList<DiveSite>();
	/**
	 * Rebuilt together with the map in showMarkers; a tapped marker missing from it, such as the
	 * pick marker, is not treated as a site.
	 */
	private final Map<Marker, DiveSite> markers = new HashMap<Marker, DiveSite>();
	private OnLocationPickedListener locationPickedListener;
	private OnSiteSelectedListener siteSelectedListener;
	private View pickButton;

	public void setPickMode(boolean pickMode) {
		this.pickMode = pickMode;
		if (pickButton != null) pickButton.setVisibility(pickMode ? View.VISIBLE : View.GONE);
	}

	/**
	 * Read only in showMarkers, so it takes effect at the next setSites, setSiteSource or map
	 * ready.
	 */
	public void setShowSites(boolean showSites) {
		this.showSites = showSites;
	}

	public boolean isMapReady() {
		return map != null;
	}

	public void setOnLocationPickedListener(OnLocationPickedListener listener) {
		locationPickedListener = listener;
	}

	public void setOnSiteSelectedListener(OnSiteSelectedListener listener) {
		siteSelectedListener = listener;
	}

	public void setSites(List<DiveSite> sites) {
		// The list is kept as passed, and its current contents are drawn whenever markers are
		// rebuilt.
		this.sites = sites;
		showMarkers();
	}

	/**
	 * Local shows the stored sites only, Remote those from the web service only.
	 */
	public void setSiteSource(SourceFilter source) {
		this.source = source;
		showMarkers();
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		if (map != null) map.setMapType(mapType);
	}

	private void showMarkers() {
		// Without a map nothing is drawn; onMapReady calls this again, so sites set earlier still
		// appear.
		if (map == null) return;
		map.clear();
		markers.clear();
		if (!showSites) return;
		for (DiveSite site : sites) {
			boolean remote = !StreamUtils.isEmpty(site.getRemoteId());
			// Local skips sites with id 0, Remote skips those without a remote id, All keeps every
			// one; a site with both an id and a remote id passes either filter.
			if ((source == SourceFilter.Local && site.getId() == 0) || (source == SourceFilter.Remote && !remote)) continue;
			Marker marker = map.addMarker(new MarkerOptions()
					.position(new LatLng(site.getLatitude(), site.getLongitude())).title(site.getName()));
			markers.put(marker, site);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_site_map, container, false);
		pickButton = view.findViewById(R.id.button_pick_location);
		pickButton.setVisibility(pickMode ? View.VISIBLE : View.GONE);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the camera's centre; in pick mode a tap moves the centre to the tapped
				// point.
				locationPickedListener.onLocationPicked(map.getCameraPosition().target);
			}
		});

		MapFragment mapFragment = new MapFragment();
		// A new MapFragment replaces whatever the container held each time the view is created.
		getChildFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).commit();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setMapType(mapType);
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						if (pickMode) {
							map.clear();
							map.addMarker(new MarkerOptions().position(point));
							// Centres on the point while keeping the current zoom.
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, map.getCameraPosition().zoom));
						}
					}
				});
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						DiveSite site = markers.get(marker);
						// Returning false for a marker with no site lets the map apply its default
						// marker handling.
						if (site == null) return false;
						siteSelectedListener.onSiteSelected(site);
						return true;
					}
				});
				showMarkers();
			}
		});
		return view;
	}
}
