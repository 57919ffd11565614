/*
 * Shows a map with a live position pin and event markers, plus compass heading, depth, remaining
 * time, gas mode and a connection/battery status panel. onCreate builds a CompassSensor whose
 * callback fills the heading labels and rotates the pin. onCreateView places the map container on
 * the left and the side panel to its right. onResume resets placeholders, starts the status
 * updater, reloads the selected maps with their geo-references into parallel lists addressed by
 * mapIndex, starts the compass and schedules a pin rebuild. updateFromSimulation projects each
 * sample's GPS position through the current map's GeoReference into fractional map coordinates,
 * which become the pin's right and top margins.
 */
package com.galrelin.common.sdc.overlay;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.camera.status.StatusUpdater;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.GeoReference;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.compass.CompassSensor;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.simulation.EventType;
import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.util.UtmCoordinate;

import java.util.ArrayList;
import java.util.List;

public class MapCompassOverlay extends BaseOverlayFragment {
	protected View root;

	// Extended status fields
	private ImageView connectedIcon;
	private TextView batteryLabel;
	private ImageView batteryIcon;
	private TextView timeLabel;

	// DCC fields
	private TextView airModeLabel;
	private TextView diveDepthLabel;
	private TextView depthUnitsLabel;
	private TextView diveTimeRemainingLabel;
	private TextView headingLabel;
	private TextView directionLabel;

	// Map fields
	private ViewGroup mapContainer;
	private ImageView mapView;
	private ImageView mapLocationPin;

	private View panel;

	private StatusUpdater updater;

	/**
	 * maps and geoReferences are filled in step, so index i of geoReferences belongs to maps[i]
	 * and holds null when that map has no reference; mapIndex addresses both lists.
	 */
	private List<DiveMap> maps;
	private List<GeoReference> geoReferences;
	/**
	 * mapIndex survives pause and resume and is reset to 0 in onResume only when it no longer fits
	 * the reloaded list.
	 */
	private int mapIndex;

	private CompassSensor compassListener;

	/**
	 * Clears every child tagged "EVENT_PIN" and then re-adds pins for the whole dive history
	 * through addEventPin, which skips samples without a marker-worthy event. Runs after a map
	 * switch and shortly after resume, because pin positions depend on the current map's
	 * projection.
	 */
	private void rebuildEventPins() {
		// Remove Existing Pins
		for (int i = 0; i < mapContainer.getChildCount(); ++i) {
			View child = mapContainer.getChildAt(i);
			if (child.getTag() != null && child.getTag().equals("EVENT_PIN")) {
				mapContainer.removeViewAt(i);
				// removeViewAt shifts later children down one slot, so the index steps back;
				// without it the child right after a removed pin would never be checked.
				i--;
			}
		}

		// With no dive manager instance, old pins are only removed and none are added.
		if (SdccDiveManager.getInstance() != null) {
			for(DiveSample sample : SdccDiveManager.getInstance().getStateHistory()) {
				addEventPin(sample);
			}
		}
	}

	/**
	 * Adds at most one marker per sample, and only when the current map has a geo-reference and
	 * the position projects strictly inside it.
	 */
	private void addEventPin(DiveSample sample) {
		// Validate information and bounds
		if (geoReferences != null && (mapIndex >= 0 && mapIndex < geoReferences.size()) && geoReferences.get(mapIndex) != null) {
			GeoReference reference = geoReferences.get(mapIndex);

			// Add Event Pin if it's not a normal event
			int imgResource = 0;
			// The Event field is queried once per event type by ordinal; the first positive match,
			// in the order drop, ascent, point of interest, picks the icon.
			if (sample.getValue(DiveField.Event, EventType.DropPoint.ordinal()) > 0) {
				imgResource = R.drawable.ic_marker_descent;
			} else if (sample.getValue(DiveField.Event, EventType.AscentPoint.ordinal()) > 0) {
				imgResource = R.drawable.ic_marker_ascent;
			} else if (sample.getValue(DiveField.Event, EventType.PointOfInterest.ordinal()) > 0) {
				imgResource = R.drawable.ic_marker_feature;
			}

			// Any other event leaves imgResource at 0, so no pin is created.
			if (imgResource > 0) {
				ImageView eventPin = new ImageView(getActivity());
				eventPin.setImageResource(imgResource);
				eventPin.setTag("EVENT_PIN");

				UtmCoordinate coord = UtmCoordinate.fromLatLon(sample.getValue(DiveField.GpsLatitude), sample.getValue(DiveField.GpsLongitude));
				PointF uv = reference.project(coord.getNorthing(), coord.getEasting(), coord.getZone(), coord.isNorth());
				// uv is a fraction of the map size; positions on or beyond an edge (0 or 1) are
				// dropped rather than clamped.
				if (uv != null && uv.x > 0 && uv.x < 1 && uv.y > 0 && uv.y < 1) {
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);

					// Uses the location pin's size for the offset. For example, a map 400 px wide,
					// uv.x 0.25 and a 40 px pin give 100 - 20 = 80 px from the right edge.
					layoutParams.rightMargin = ((int)(mapView.getWidth() * uv.x)) - mapLocationPin.getWidth() / 2;

					float mvh = mapView.getHeight();
					// Opposite of map pin margin so the point of the marker aligns with the exact geo location
					layoutParams.topMargin = ((int)(mvh * uv.y)) - mapLocationPin.getHeight();

					mapContainer.addView(eventPin, layoutParams);
				}
			}
		}
	}

	/**
	 * Does nothing with zero or one map. Otherwise it advances and wraps, e.g. index 2 of 3 maps
	 * goes back to 0, and then reloads the image and rebuilds pins for the new projection.
	 */
	public void nextMap() {
		if (maps.size() > 1) {
			mapIndex++;
			if (mapIndex >= maps.size())
				mapIndex = 0;

			mapView.setImageBitmap(maps.get(mapIndex).loadMapImage(getActivity()));

			rebuildEventPins();
		}
	}

	@SuppressLint("RtlHardcoded")
	@Override
	protected void updateFromSimulation(DiveSample sample) {
		if (isAdded()) {
			float depth = sample.getValue(DiveField.CurrentDepth);
			if (DiveComputerPrefs.isScubaUnits(getActivity())) {
				setOneDecimalText(diveDepthLabel, depth);
			} else {
				setIntegerText(diveDepthLabel, UnitConverter.metersToFeet(depth));
			}

			// Both values are scaled by 60 before formatting. The smaller is shown, e.g. 12 and 30
			// become 720 and 1800, so 720 is shown; on a tie the no-deco value is used.
			float noDecoTimeRemaining = sample.getValue(DiveField.NoDecoTime) * 60;
			float oxygenTimeRemaining = sample.getValue(DiveField.OxygenToxicityTimeRemaining) * 60;
			if (noDecoTimeRemaining > oxygenTimeRemaining) {
				setDiveTimeText(diveTimeRemainingLabel, oxygenTimeRemaining);
			} else {
				setDiveTimeText(diveTimeRemainingLabel, noDecoTimeRemaining);
			}

			// The float comparisons are exact: only a mix of exactly 0.21f and 0.79f counts as
			// air. Otherwise the mix counts as nitrox when helium is exactly 0, else as trimix.
			if (sample.getValue(DiveField.AirMixO2) == 0.21f && sample.getValue(DiveField.AirMixN2) == 0.79f) {
				airModeLabel.setText(R.string.label_dcc_nx_mode_air);
			} else if (sample.getValue(DiveField.AirMixHe) == 0.0f) {
				airModeLabel.setText(R.string.label_dcc_nx_mode_nitrox);
			} else {
				airModeLabel.setText(R.string.label_dcc_nx_mode_trimix);
			}

			// Validate information and bounds
			if (geoReferences != null && (mapIndex >= 0 && mapIndex < geoReferences.size()) && geoReferences.get(mapIndex) != null) {
				GeoReference reference = geoReferences.get(mapIndex);

				// Set pin location on map view based on lat/lon
				UtmCoordinate coord = UtmCoordinate.fromLatLon(sample.getValue(DiveField.GpsLatitude), sample.getValue(DiveField.GpsLongitude));

				compassListener.updateLocation(sample.getValue(DiveField.GpsLatitude), sample.getValue(DiveField.GpsLongitude), sample.getValue(DiveField.GpsAltitude));

				PointF uv = reference.project(coord.getNorthing(), coord.getEasting(), coord.getZone(), coord.isNorth());

				if (uv != null) {
					if (uv.x > 0 && uv.x < 1 && uv.y > 0 && uv.y < 1) {
						mapLocationPin.setVisibility(View.VISIBLE);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);

						// Opposite of map pin margin so the point of the marker aligns with the exact geo location
						layoutParams.rightMargin = ((int)(mapView.getWidth() * uv.x)) - mapLocationPin.getWidth() / 2;

						float mvh = mapView.getHeight();
						// Half the pin height is subtracted here, which centres the pin
						// vertically. With a 300 px map, uv.y 0.5 and a 48 px pin, the margin is
						// 150 - 24 = 126.
						layoutParams.topMargin = ((int)(mvh * uv.y)) - mapLocationPin.getHeight() / 2;

						mapLocationPin.setLayoutParams(layoutParams);
					} else {
						mapLocationPin.setVisibility(View.INVISIBLE);
					}
				} else {
					mapLocationPin.setVisibility(View.INVISIBLE);
				}

				// Add Event Pin if it's not a normal event
				if (sample.getValue(DiveField.Event) != 0) {
					addEventPin(sample);
				}
			} else {
				mapLocationPin.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The callback writes to labels and the pin found in onCreateView. The sensor is started
		// in onResume and stopped in onPause and onDetach.
		compassListener = new CompassSensor(getActivity()) {
			@Override
			protected void onHeadingChanged(float heading, float rotation) {
				headingLabel.setText(String.format("%.0f\u00b0", heading));

				// Adding 22.5 and dividing by 45 gives each 45° sector centred on a compass point
				// its own index, e.g. 100° gives 122.5 / 45 = 2.72, which is case 2, E. 350° gives
				// 8.27, which is 8 and falls to the default, N.
				switch((int)((heading + 22.5f) / 45.0f)) {
					case 0:
						directionLabel.setText(R.string.compass_direction_N);
						break;
					case 1:
						directionLabel.setText(R.string.compass_direction_NE);
						break;
					case 2:
						directionLabel.setText(R.string.compass_direction_E);
						break;
					case 3:
						directionLabel.setText(R.string.compass_direction_SE);
						break;
					case 4:
						directionLabel.setText(R.string.compass_direction_S);
						break;
					case 5:
						directionLabel.setText(R.string.compass_direction_SW);
						break;
					case 6:
						directionLabel.setText(R.string.compass_direction_W);
						break;
					case 7:
						directionLabel.setText(R.string.compass_direction_NW);
						break;
					default:
						directionLabel.setText(R.string.compass_direction_N);
						break;
				}

				// A hidden pin keeps its last rotation until it becomes visible again.
				if (mapLocationPin.getVisibility() == View.VISIBLE) {
					mapLocationPin.setRotation(rotation);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_dcc_overlay, container, false);

		ViewGroup frame = (ViewGroup)root.findViewById(R.id.frame);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Map Panel
		mapContainer = (ViewGroup)DiveComputerViewInflater.addMapView(frame, inflater);

		if (mapContainer != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mapContainer.setLayoutParams(layoutParams);

			mapView = (ImageView)mapContainer.findViewById(R.id.img_map_view);
			mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			mapLocationPin = (ImageView)mapContainer.findViewById(R.id.img_map_location);
			mapLocationPin.setVisibility(View.INVISIBLE);
		}

		// Extended Status and DCC
		panel = DiveComputerViewInflater.addAltDisplaySide(frame, inflater);

		if (panel != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			// The panel sits right of the map. With no map container, it aligns to the parent's
			// right edge with a 150dp right margin instead.
			if (mapContainer != null)
				layoutParams.addRule(RelativeLayout.RIGHT_OF, mapContainer.getId());
			else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, metrics);
			}

			panel.setLayoutParams(layoutParams);

			connectedIcon = (ImageView)panel.findViewById(R.id.image_connected);
			batteryLabel = (TextView)panel.findViewById(R.id.label_battery);
			batteryIcon = (ImageView)panel.findViewById(R.id.image_battery);
			timeLabel = (TextView)panel.findViewById(R.id.label_time);

			// DCC panel
			airModeLabel = (TextView)panel.findViewById(R.id.label_air_mode);
			diveDepthLabel = (TextView)panel.findViewById(R.id.label_dive_depth);
			depthUnitsLabel = (TextView)panel.findViewById(R.id.label_dive_depth_units);
			diveTimeRemainingLabel = (TextView)panel.findViewById(R.id.label_dive_time_remaining);
			headingLabel = (TextView)panel.findViewById(R.id.label_heading);
			directionLabel = (TextView)panel.findViewById(R.id.label_direction);
		}

		return root;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Stops the compass again on detach as well as on pause.
		compassListener.stop();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pending posts of the status updater are removed from the shared handler so it does not
		// run while paused.
		handler.removeCallbacks(updater);

		compassListener.stop();
	}

	@Override
	public void onResume() {
		// Placeholders are set before super.onResume so stale values are not shown until the next
		// sample.
		diveTimeRemainingLabel.setText(R.string.label_dcc_dive_time_null);

		if (DiveComputerPrefs.isScubaUnits(getActivity())) {
			diveDepthLabel.setText(R.string.label_dcc_dive_depth_null_m);
			depthUnitsLabel.setText("m");
		} else {
			diveDepthLabel.setText(R.string.label_dcc_dive_depth_null_ft);
			depthUnitsLabel.setText("ft");
		}

		super.onResume();	// content gets filled in from updateFromSimulation

		// The updater is built once and reused, but it is rebound to the current views on every
		// resume. Its panel is visible only while a BlueBuddy connection exists.
		if (updater == null) {
			updater = new StatusUpdater(this, handler);

			updater.setCondition(new StatusUpdater.VisibilityCondition() {
				@Override
				public boolean isVisible() {
					return BlueBuddyCommunicationManager.getInstance() != null && BlueBuddyCommunicationManager.getInstance().isConnected();
				}
			});
		}
		updater.bindViews(connectedIcon, batteryLabel, batteryIcon, timeLabel);

		updater.run();

		// Load ordered maps and their geo-references
		int[] ids = DiveMapPrefs.getSelectedMapIds(getActivity());
		maps = new ArrayList<DiveMap>();
		geoReferences = new ArrayList<GeoReference>();
		for(int i = 0; i < ids.length; ++i) {
			DiveMap map = DiveMapManager.getInstance().loadMap(ids[i]);
			if (map == null)
				continue;
			maps.add(map);

			if (DiveMapManager.getInstance().hasGeoReference(map))
				geoReferences.add(DiveMapManager.getInstance().loadGeoReference(map));
			else
				geoReferences.add(null);
		}

		// With no maps, mapIndex is left as is and the map view keeps whatever image it already
		// had.
		if (maps.size() > 0) {
			// Ensure we aren't on an invalid map.
			if (mapIndex >= maps.size() || mapIndex < 0)
				mapIndex = 0;

			// Show map on screen
			mapView.setImageBitmap(maps.get(mapIndex).loadMapImage(getActivity()));
		}

		compassListener.start();

		// Pin margins use the widths and heights of mapView and the pin, which stay zero until
		// layout has run; deferring the rebuild by 10 ms gives layout a chance to happen first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rebuildEventPins();
			}
		},10);
	}
}
