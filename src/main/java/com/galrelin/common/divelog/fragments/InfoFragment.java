/*
 * Shows the profile's depth, dive time, surface interval and first tank in the user's units, and
 * writes every field back into the profile after each edit. The showing flag stops those writes
 * while onResume fills the fields, so half-filled fields are never written. Values are converted
 * back through LogUnits, with minutes multiplied by 60 and percent divided by 100.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.simulation.tank.TankInformation;

/**
 * The profile's figures to edit: depth, times and the first tank. Each change goes into the log at
 * once, so the screen that rebuilds the profile from them sees it.
 */
public class InfoFragment extends Fragment {
	private DiveLogHeader header;
	private LogUnits units;
	private EditText maxDepth;
	private EditText diveTime;
	private EditText surfaceInterval;
	private EditText oxygen;
	private EditText startPressure;
	private EditText endPressure;
	/**
	 * True only while onResume sets the texts, so those programmatic changes do not trigger
	 * applyFields.
	 */
	private boolean showing;

	public void setHeader(DiveLogHeader header) {
		this.header = header;
	}

	/**
	 * Any change in any field rewrites all fields into the profile.
	 */
	private EditText field(View view, int id) {
		EditText field = (EditText) view.findViewById(id);
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!showing) applyFields();
			}
		});
		return field;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_info, container, false);
		units = new LogUnits(getActivity());
		maxDepth = field(view, R.id.edit_max_depth);
		maxDepth.setHint(getString(R.string.hint_max_depth, units.depthUnit()));
		diveTime = field(view, R.id.edit_dive_time);
		surfaceInterval = field(view, R.id.edit_surface_interval);
		oxygen = field(view, R.id.edit_oxygen);
		startPressure = field(view, R.id.edit_start_pressure);
		startPressure.setHint(getString(R.string.hint_start_pressure, units.pressureUnit()));
		endPressure = field(view, R.id.edit_end_pressure);
		endPressure.setHint(getString(R.string.hint_end_pressure, units.pressureUnit()));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Falls back to the log chosen in the list when setHeader was not called.
		if (header == null) header = DiveLogCompoundActivity.pendingHeader;
		if (header == null) return;
		DiveLogProfile profile = header.getProfile();
		showing = true;
		maxDepth.setText(LogUnits.text(units.depth(profile.getMaxDepth())));
		diveTime.setText(String.valueOf(Math.round(profile.getDiveTime() / 60)));
		surfaceInterval.setText(String.valueOf(Math.round(profile.getSurfaceInterval() / 60)));
		// Tank fields are filled and written only when the profile has at least one tank.
		if (profile.getTankCount() > 0) {
			TankInformation tank = profile.getTank(0);
			// A fraction of 0.32 is shown as 32.
			oxygen.setText(String.valueOf(Math.round(tank.oxygenFraction * 100)));
			startPressure.setText(String.valueOf(Math.round(units.pressure(tank.startPressure))));
			endPressure.setText(String.valueOf(Math.round(units.pressure(tank.endPressure))));
		}
		showing = false;
	}

	private void applyFields() {
		DiveLogProfile profile = header.getProfile();
		profile.setMaxDepth(units.toMeters(LogUnits.parse(maxDepth.getText().toString())));
		// Minutes become seconds, so 45 is stored as 2700.
		profile.setDiveTime(LogUnits.parse(diveTime.getText().toString()) * 60);
		profile.setSurfaceIntervalTime(LogUnits.parse(surfaceInterval.getText().toString()) * 60);
		if (profile.getTankCount() > 0) {
			TankInformation tank = profile.getTank(0);
			// Percent goes back to a fraction, so 32 becomes 0.32.
			tank.oxygenFraction = LogUnits.parse(oxygen.getText().toString()) / 100;
			tank.startPressure = units.toBar(LogUnits.parse(startPressure.getText().toString()));
			tank.endPressure = units.toBar(LogUnits.parse(endPressure.getText().toString()));
		}
	}
}
