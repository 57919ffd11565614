/*
 * Shows the log's gear in spinners and edit fields, and lets the user overwrite them with one of
 * three stored gear sets. Values reach the log only through applyFields, which runs when Save is
 * pressed, so leaving the screen without saving keeps the log unchanged. A chosen gear set is
 * shown through a fresh DiveLogUserData from DiveLogFactory, not the log's own.
 */
package com.galrelin.common.divelog.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.util.StreamUtils;

/**
 * The gear of one log: suit, weights and BCD, typed in or taken from one of the gear sets.
 * Save stores the log.
 */
public class GearSettingsHostFragment extends Fragment {
	/**
	 * Must be set before onCreateView, which reads the log's gear with no null check or
	 * pending-log fallback.
	 */
	private DiveLogHeader header;
	private LogUnits units;
	private Spinner suitType;
	private Spinner suitForm;
	private EditText suitBrand;
	private EditText suitThickness;
	private EditText weights;
	private EditText bcdModel;
	private EditText bcdType;

	public void setHeader(DiveLogHeader header) {
		this.header = header;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_log_gear, container, false);
		units = new LogUnits(getActivity());
		suitType = (Spinner) view.findViewById(R.id.spinner_suit_type);
		suitForm = (Spinner) view.findViewById(R.id.spinner_suit_form);
		suitBrand = (EditText) view.findViewById(R.id.edit_suit_brand);
		suitThickness = (EditText) view.findViewById(R.id.edit_suit_thickness);
		weights = (EditText) view.findViewById(R.id.edit_weights);
		weights.setHint(getString(R.string.hint_weights, units.weightUnit()));
		bcdModel = (EditText) view.findViewById(R.id.edit_bcd_model);
		bcdType = (EditText) view.findViewById(R.id.edit_bcd_type);
		view.findViewById(R.id.button_apply_gear_set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseGearSet();
			}
		});
		view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFields();
				DiveLogExtensions.logExporter.saveLog(getActivity(), header);
				Toast.makeText(getActivity(), R.string.toast_log_saved, Toast.LENGTH_SHORT).show();
			}
		});
		showGear(header.getUserData());
		return view;
	}

	private void showGear(DiveLogUserData gear) {
		// Spinner positions are enum ordinals, so the spinner entries must follow the enum order.
		suitType.setSelection(gear.getSuitType().ordinal());
		suitForm.setSelection(gear.getSuitForm().ordinal());
		suitBrand.setText(gear.getSuitBrand());
		suitThickness.setText(LogUnits.text(gear.getSuitThickness()));
		// Kilograms from the log are shown in the user's weight unit.
		weights.setText(LogUnits.text(units.weight(gear.getWeights())));
		bcdModel.setText(gear.getBcdModel());
		bcdType.setText(gear.getBcdType());
	}

	/**
	 * Fills the fields from a gear set; the log changes when it is saved.
	 */
	private void chooseGearSet() {
		// Sets 1 to 3; a set without a name uses the entry at the same position of
		// array_gear_sets.
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			String name = DiveLogManager.getGearSettings(getActivity(), i + 1).gearSetName;
			names[i] = !StreamUtils.isEmpty(name) ? name : getResources().getStringArray(R.array.array_gear_sets)[i];
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.button_apply_gear_set)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is 0-based while set indexes start at 1, so the first item loads
						// set 1.
						showGear(DiveLogFactory.createUserData(header.getType(), DiveLogManager.getGearSettings(getActivity(), which + 1)));
					}
				})
				.show();
	}

	private void applyFields() {
		DiveLogUserData gear = header.getUserData();
		// Maps the spinner position back to the enum constant of the same ordinal.
		gear.setSuitType(DiveLogUserData.SuitType.values()[suitType.getSelectedItemPosition()]);
		gear.setSuitForm(DiveLogUserData.SuitForm.values()[suitForm.getSelectedItemPosition()]);
		gear.setSuitBrand(suitBrand.getText().toString());
		gear.setSuitThickness(LogUnits.parse(suitThickness.getText().toString()));
		// Converted from the shown unit back to the unit the log keeps.
		gear.setWeights(units.toKilograms(LogUnits.parse(weights.getText().toString())));
		gear.setBcdModel(bcdModel.getText().toString());
		gear.setBcdType(bcdType.getText().toString());
	}
}
