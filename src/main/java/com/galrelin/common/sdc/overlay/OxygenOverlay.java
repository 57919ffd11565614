/*
 * Adds an extended panel at the top-left of the dive computer overlay that it extends, holding
 * connection, battery and time status and gas data. It shows maximum and average depth and a
 * gas-mode label. For non-air gas it also shows CNS load, PPO2 and O2 percentage. onCreateView
 * builds on the parent's root view and looks up the panel's labels. onResume writes placeholders
 * and hides the CNS rows before super.onResume, then starts the status updater.
 * updateFromSimulation lets the parent handle each sample first, then fills the depths and shows
 * or hides the CNS rows for that sample.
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
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.math.UnitConverter;

public class OxygenOverlay extends DccComputerOverlayFragment {
	// Extended status fields
	private ImageView connectedIcon;
	private TextView batteryLabel;
	private ImageView batteryIcon;
	private TextView timeLabel;

	// DCC fields
	private TextView airModeLabel;
	private TextView maxDepthLabel;
	private TextView avgDepthLabel;
	private TextView cnsLabel;
	private TextView po2Label;
	private TextView mixLabel;
	private TextView cnsHeadingLabel;
	private View miscLayout;

	private View panel;

	private StatusUpdater updater;

	@Override
	protected void updateFromSimulation(DiveSample sample) {
		// Lets DccComputerOverlayFragment handle the sample before this class fills its own labels.
		super.updateFromSimulation(sample);

		if (isAdded()) {
			float maxDepth;
			float avgDepth;
			// The sample supplies these depths in meters; in imperial mode they are converted to
			// feet and shown as whole numbers.
			maxDepth = sample.getValue(DiveField.MaxDepth);
			avgDepth = sample.getValue(DiveField.AverageDepth);

			if (DiveComputerPrefs.isScubaUnits(getActivity())) {
				setOneDecimalText(maxDepthLabel, maxDepth);
				setOneDecimalText(avgDepthLabel, avgDepth);
			} else {
				setIntegerText(maxDepthLabel, UnitConverter.metersToFeet(maxDepth));
				setIntegerText(avgDepthLabel, UnitConverter.metersToFeet(avgDepth));
			}

			//Air Mode
			if ((sample.getValue(DiveField.AirMixO2) == 0.21f &&
					sample.getValue(DiveField.AirMixN2) == 0.79f) &&
					DiveComputerPrefs.getDiveMode(getActivity()) != DiveMode.Nitrox) {
				airModeLabel.setText(R.string.label_dcc_nx_mode_air);

				// The heading's visibility serves as the flag for all three CNS views, so they
				// change only when the state flips.
				if (cnsHeadingLabel.getVisibility() == View.VISIBLE) {
					cnsHeadingLabel.setVisibility(View.GONE);
					cnsLabel.setVisibility(View.GONE);
					miscLayout.setVisibility(View.GONE);
				}
			} else {
				if (sample.getValue(DiveField.AirMixHe) == 0.0f)
					airModeLabel.setText(R.string.label_dcc_nx_mode_nitrox);
				else
					airModeLabel.setText(R.string.label_dcc_nx_mode_trimix);

				if (cnsHeadingLabel.getVisibility() == View.GONE) {
					cnsHeadingLabel.setVisibility(View.VISIBLE);
					cnsLabel.setVisibility(View.VISIBLE);
					miscLayout.setVisibility(View.VISIBLE);
				}

				// PPO2 shows two decimals. Load and O2 fractions are scaled to percent, e.g. 0.37
				// load shows 37 and 0.32 O2 shows 32.
				setDecimalText(po2Label, sample.getValue(DiveField.PPO2), 2);
				setIntegerText(cnsLabel, sample.getValue(DiveField.OxygenToxicityLoad)*100);
				setIntegerText(mixLabel, sample.getValue(DiveField.AirMixO2)*100);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent creates the root that holds the frame this panel is added to.
		View root = super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup frame = (ViewGroup)root.findViewById(R.id.frame);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Extended Status
		panel = DiveComputerViewInflater.addExtended(frame, inflater);

		if (panel != null) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The panel is offset 20dp from the left and 10dp from the top, converted to pixels
			// using the screen density.
			layoutParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			layoutParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			panel.setLayoutParams(layoutParams);

			connectedIcon = (ImageView)panel.findViewById(R.id.image_connected);
			batteryLabel = (TextView)panel.findViewById(R.id.label_battery);
			batteryIcon = (ImageView)panel.findViewById(R.id.image_battery);
			timeLabel = (TextView)panel.findViewById(R.id.label_time);

			// DCC panel

			airModeLabel = (TextView)panel.findViewById(R.id.label_air_mode);
			maxDepthLabel = (TextView)panel.findViewById(R.id.label_max_depth);
			avgDepthLabel = (TextView)panel.findViewById(R.id.label_avg_depth);
			cnsLabel = (TextView)panel.findViewById(R.id.label_cns);
			po2Label = (TextView)panel.findViewById(R.id.label_po2);
			mixLabel = (TextView)panel.findViewById(R.id.label_mix);
			cnsHeadingLabel=(TextView)panel.findViewById(R.id.label_cns_heading);
			miscLayout=panel.findViewById(R.id.layout_misc_data);
		}

		return root;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pending posts of the status updater are removed from the shared handler so it does not
		// run while paused.
		handler.removeCallbacks(updater);
	}

	@Override
	public void onResume() {
		//set the labels to "null"
		cnsLabel.setText(R.string.label_dcc_nx_tissue_null);
		po2Label.setText(R.string.label_dcc_nx_po2_null);

		if (DiveComputerPrefs.isScubaUnits(getActivity())) {
			maxDepthLabel.setText(R.string.label_dcc_dive_depth_null_m);
			avgDepthLabel.setText(R.string.label_dcc_dive_depth_null_m);
			// The mix placeholder is the same in both unit systems.
			mixLabel.setText(R.string.label_dcc_generic_null);
		} else {
			maxDepthLabel.setText(R.string.label_dcc_dive_depth_null_ft);
			avgDepthLabel.setText(R.string.label_dcc_dive_depth_null_ft);
			mixLabel.setText(R.string.label_dcc_generic_null);
		}
		//hide the cns-related items
		cnsLabel.setVisibility(View.GONE);
		cnsHeadingLabel.setVisibility(View.GONE);
		miscLayout.setVisibility(View.GONE);

		super.onResume();	// content gets filled in from updateFromSimulation

		// The updater is built once and reused across resumes, bound each time to the current
		// views; the status panel is shown only while a BlueBuddy connection exists.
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
	}
}
