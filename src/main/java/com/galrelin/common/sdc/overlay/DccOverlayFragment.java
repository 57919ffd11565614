/*
 * Concrete overlay that inflates fragment_dcc_overlay and adds an alternate dive-computer display
 * to its frame, placed top-left. Each sample fills depth, temperature, dive time, tissue load and
 * gas-mode labels, in metric or imperial units as DiveComputerPrefs chooses. A StatusUpdater,
 * bound to the connection, battery and clock views, starts in onResume, and its pending posts on
 * the shared handler are removed in onPause. The labels are looked up in onCreateView, so onResume
 * depends on that lookup having run first.
 */
package com.galrelin.common.sdc.overlay;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.camera.status.StatusUpdater;
import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;

public class DccOverlayFragment extends BaseOverlayFragment {

	protected View rootView;

	@Override
	protected void updateFromSimulation(DiveSample s) {
		// Samples arrive through posted runnables that may run after detach, and getActivity and
		// getString need an attached fragment.
		if (!isAdded())
			return;

		float depthMeters = s.getValue(DiveField.CurrentDepth);
		if (DiveComputerPrefs.isScubaUnits(getActivity())) {
			setOneDecimalWithUnit(depthLabel, depthMeters, " m");
			// Only temperatures above zero count as readings. Zero or below shows the placeholder
			// string followed by the unit.
			if (s.getValue(DiveField.WaterTemperature) > 0) {
				setOneDecimalWithUnit(tempLabel, s.getValue(DiveField.WaterTemperature), "\u00b0C");
			} else {
				String sTemp = getString(R.string.label_dcc_dive_temp_null_cels);
				tempLabel.setText(sTemp + "\u00b0C");
			}
		} else {
			float depthFeet = UnitConverter.metersToFeet(depthMeters);
			// Imperial values are whole numbers: 10.0 m converts and then truncates through
			// setIntegerWithUnit.
			setIntegerWithUnit(depthLabel, depthFeet, " ft");
			if (s.getValue(DiveField.WaterTemperature) > 0) {
				float tempFahrenheit = UnitConverter.celsiusToFahrenheit(s.getValue(DiveField.WaterTemperature));
				setIntegerWithUnit(tempLabel, tempFahrenheit, "\u00b0F");
			} else {
				String sTemp = getString(R.string.label_dcc_dive_temp_null_faren);
				tempLabel.setText(sTemp + "\u00b0F");
			}
		}
		setDiveTimeText(diveTimeLabel, s.getValue(DiveField.CurrentTime));
		float tissueLoad = s.getValue(DiveField.CompartmentLoad);
		// The load is a fraction shown as a percent: 0.456 becomes 45.6 and reads "45".
		setIntegerText(tissueLabel, tissueLoad * 100);
		// Air is detected by exact float equality with 0.21 and 0.79. Any other mix is nitrox when
		// helium is 0, otherwise trimix.
		if (s.getValue(DiveField.AirMixO2) == 0.21f && s.getValue(DiveField.AirMixN2) == 0.79f) {
			airModeLabel.setText(R.string.label_dcc_nx_mode_air);
		} else {
			if (s.getValue(DiveField.AirMixHe) == 0) {
				airModeLabel.setText(R.string.label_dcc_nx_mode_nitrox);
			} else {
				airModeLabel.setText(R.string.label_dcc_nx_mode_trimix);
			}
		}

	}

	// ========= Dive Computer Controls =============
	private ImageView connectedIcon;
	private TextView batteryLabel;
	private TextView timeLabel;
	private ImageView batteryIcon;
	private TextView depthLabel;
	private TextView diveTimeLabel;
	private TextView tempLabel;
	private TextView airModeLabel;
	private TextView tissueLabel;
	/**
	 * Created lazily in onResume and kept for the fragment's life; onPause removes it from the
	 * handler.
	 */
	private StatusUpdater statusUpdater;

	private View overlayView;

	@Override
	public void onPause() {
		super.onPause();
		// Clears any run of statusUpdater still queued on the handler so it does not fire while
		// paused.
		handler.removeCallbacks(statusUpdater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dcc_overlay, container, false);
		ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.frame);
		DisplayMetrics metrics = new DisplayMetrics();
		// Display metrics turn the dp margins below into pixels: at density 2, 20 dp becomes 40 px
		// and 10 dp becomes 20 px.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		overlayView = DiveComputerViewInflater.addAltDisplay(viewGroup, inflater);
		// The label fields are assigned only when addAltDisplay returns a view.
		if (overlayView != null) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			params.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			overlayView.setLayoutParams(params);
			connectedIcon = (ImageView) overlayView.findViewById(R.id.image_connected);
			batteryLabel = (TextView) overlayView.findViewById(R.id.label_battery);
			batteryIcon = (ImageView) overlayView.findViewById(R.id.image_battery);
			timeLabel = (TextView) overlayView.findViewById(R.id.label_time);
			airModeLabel = (TextView) overlayView.findViewById(R.id.label_air_mode);
			depthLabel = (TextView) overlayView.findViewById(R.id.label_dive_depth);
			diveTimeLabel = (TextView) overlayView.findViewById(R.id.label_dive_time);
			tempLabel = (TextView) overlayView.findViewById(R.id.label_dive_temp);
			tissueLabel = (TextView) overlayView.findViewById(R.id.label_dive_tissue);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// Placeholders are set before super.onResume so the current sample, if any, replaces them
		// immediately.
		diveTimeLabel.setText(R.string.label_dcc_dive_time_null);
		tissueLabel.setText(R.string.label_dcc_nx_tissue_null);
		// Check settings and set unit
		if (DiveComputerPrefs.isScubaUnits(getActivity())) {
			depthLabel.setText(R.string.label_dcc_dive_depth_null_m);
			tempLabel.setText(R.string.label_dcc_dive_temp_null_cels);
		} else {
			depthLabel.setText(R.string.label_dcc_dive_depth_null_ft);
			tempLabel.setText(R.string.label_dcc_dive_temp_null_faren);
		}

		super.onResume();

		// Created once and reused across resumes, bound on each resume to the views found in the
		// latest onCreateView.
		if (statusUpdater == null) {
			statusUpdater = new StatusUpdater(this, handler);
			statusUpdater.setCondition(new StatusUpdater.VisibilityCondition() {
				@Override
				public boolean isVisible() {
					// The status views count as visible only while the communication manager
					// exists and reports a connection.
					return BlueBuddyCommunicationManager.getInstance() != null
							&& BlueBuddyCommunicationManager.getInstance().isConnected();
				}
			});
		}
		// Rebinds on every resume because onCreateView may have produced new view instances since
		// the updater was made.
		statusUpdater.bindViews(connectedIcon, batteryLabel, batteryIcon, timeLabel);
		statusUpdater.run();
	}
}
