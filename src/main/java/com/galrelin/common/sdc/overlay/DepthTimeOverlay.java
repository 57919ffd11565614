/*
 * Shows the current depth, water temperature and elapsed dive time as an overlay fed by simulation
 * samples. onCreateView inflates the overlay layout, adds a gauge panel pinned to the bottom-left
 * corner and looks up its labels. onResume writes unit-specific headings and placeholder values
 * before calling super. updateFromSimulation then overwrites the values with each sample. Metric
 * or imperial output is decided by DiveComputerPrefs.isScubaUnits each time either method runs, so
 * a preference change takes effect on the next sample or resume.
 */
package com.galrelin.common.sdc.overlay;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.math.UnitConverter;

public class DepthTimeOverlay extends BaseOverlayFragment {
	private View root;

	private TextView depthHeadingLabel;
	private TextView tempHeadingLabel;
	private TextView timeHeadingLabel;
	private TextView depthLabel;
	private TextView tempLabel;
	private TextView timeLabel;

	private View panel;

	@Override
	protected void updateFromSimulation(DiveSample sample) {
		// Samples are ignored while the fragment is not attached, so getActivity() and the labels
		// are used only while it belongs to an activity.
		if (isAdded()) {
			setDiveTimeText(timeLabel, sample.getValue(DiveField.CurrentTime));

			if (DiveComputerPrefs.isScubaUnits(getActivity())) {
				setOneDecimalText(depthLabel, sample.getValue(DiveField.CurrentDepth));

				// A temperature of zero or below counts as "no reading" and shows the placeholder,
				// e.g. exactly 0.0 °C shows the null text rather than "0.0".
				if (sample.getValue(DiveField.WaterTemperature) > 0.0f) {
					setOneDecimalText(tempLabel, sample.getValue(DiveField.WaterTemperature));
				} else {
					tempLabel.setText(R.string.label_dcc_dive_temp_null_cels);
				}
			} else {
				setIntegerText(depthLabel, UnitConverter.metersToFeet(sample.getValue(DiveField.CurrentDepth)));

				// The test is made on the Celsius value before conversion, so 0 °C shows the
				// Fahrenheit placeholder, not 32.
				if (sample.getValue(DiveField.WaterTemperature) > 0.0f) {
					setIntegerText(tempLabel, UnitConverter.celsiusToFahrenheit(sample.getValue(DiveField.WaterTemperature)));
				} else {
					tempLabel.setText(R.string.label_dcc_dive_temp_null_faren);
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_dcc_overlay, container, false);

		ViewGroup frame = (ViewGroup)root.findViewById(R.id.frame);

		// The screen metrics are used only to turn the 10dp margins below into pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		panel = DiveComputerViewInflater.addGaugeDisplay(frame, inflater);

		if (panel != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// applyDimension scales dp by density and the cast truncates, e.g. 10dp at density 1.5
			// gives 15 px and at 1.33 gives 13 px.
			layoutParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			layoutParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			panel.setLayoutParams(layoutParams);

			depthHeadingLabel = (TextView)panel.findViewById(R.id.label_dive_depth_heading);
			timeHeadingLabel = (TextView)panel.findViewById(R.id.label_dive_time_heading);
			tempHeadingLabel = (TextView)panel.findViewById(R.id.label_dive_temp_heading);
			depthLabel = (TextView)panel.findViewById(R.id.label_dive_depth);
			timeLabel = (TextView)panel.findViewById(R.id.label_dive_time);
			tempLabel = (TextView)panel.findViewById(R.id.label_dive_temp);
		}

		return root;
	}

	@Override
	public void onResume() {
		// Placeholders go in before super.onResume so the labels show unit-correct empty values
		// until the first sample arrives.
		timeHeadingLabel.setText(R.string.label_dcc_dive_time_heading_minutes);

		timeLabel.setText(R.string.label_dcc_dive_time_null);

		if (DiveComputerPrefs.isScubaUnits(getActivity())) {
			depthHeadingLabel.setText(R.string.label_dcc_dive_depth_heading_m);
			tempHeadingLabel.setText(R.string.label_dcc_dive_temp_heading_cels);

			depthLabel.setText(R.string.label_dcc_dive_depth_null_m);
			tempLabel.setText(R.string.label_dcc_dive_temp_null_cels);
		} else {
			depthHeadingLabel.setText(R.string.label_dcc_dive_depth_heading_ft);
			tempHeadingLabel.setText(R.string.label_dcc_dive_temp_heading_faren);

			depthLabel.setText(R.string.label_dcc_dive_depth_null_ft);
			tempLabel.setText(R.string.label_dcc_dive_temp_null_faren);
		}

		super.onResume();	// content gets filled in from updateFromSimulation
	}
}
