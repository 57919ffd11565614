/*
 * Binds the log's user data to edit fields on resume and writes them back on pause, before the
 * gear screen opens and before saving. The log comes from setHeader or, failing that, from
 * DiveLogCompoundActivity.pendingHeader at resume. Temperatures and weights are shown in the units
 * LogUnits picks from the activity. Taps on the profile and site summaries go to the TabListener.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveLogCompoundActivity;
import com.galrelin.common.divelog.activities.DiveLogFragmentActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.util.CalendarDate;

import java.text.ParseException;

/**
 * The log's details: title, number, date and water temperatures to edit, and summaries of the
 * profile, site and gear that lead to their screens. Save stores the log.
 */
public class DetailsFragment extends Fragment {
	/**
	 * The same pattern both shows and parses the date, so text shown unchanged reads back.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

	public enum Tab {
		DetailsTab,
		ProfileTab,
		LocationTab
	}

	public interface TabListener {
		void onTabSelected(Tab tab);
	}

	/**
	 * Null until setHeader is called or onResume takes the pending log.
	 */
	private DiveLogHeader header;
	private TabListener tabListener;
	private LogUnits units;
	private EditText title;
	private EditText logNumber;
	private EditText date;
	private EditText startTemperature;
	private EditText minTemperature;
	private TextView profileSummary;
	private TextView siteSummary;
	private TextView gearSummary;

	public void setHeader(DiveLogHeader header) {
		this.header = header;
	}

	public void setTabListener(TabListener listener) {
		tabListener = listener;
	}

	/**
	 * A tap does nothing when no TabListener was set.
	 */
	private View.OnClickListener tabClick(final Tab tab) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tabListener != null) tabListener.onTabSelected(tab);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_log_details, container, false);
		units = new LogUnits(getActivity());
		title = (EditText) view.findViewById(R.id.edit_title);
		logNumber = (EditText) view.findViewById(R.id.edit_log_number);
		date = (EditText) view.findViewById(R.id.edit_date);
		startTemperature = (EditText) view.findViewById(R.id.edit_start_temperature);
		startTemperature.setHint(getString(R.string.hint_start_temperature, units.temperatureUnit()));
		minTemperature = (EditText) view.findViewById(R.id.edit_min_temperature);
		minTemperature.setHint(getString(R.string.hint_min_temperature, units.temperatureUnit()));
		profileSummary = (TextView) view.findViewById(R.id.text_profile_summary);
		profileSummary.setOnClickListener(tabClick(Tab.ProfileTab));
		siteSummary = (TextView) view.findViewById(R.id.text_site);
		siteSummary.setOnClickListener(tabClick(Tab.LocationTab));
		gearSummary = (TextView) view.findViewById(R.id.text_gear);
		gearSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the typed values into the log first, so they are not lost when the gear
				// screen opens.
				applyFields();
				Intent intent = new Intent(getActivity(), DiveLogFragmentActivity.class);
				// Passes on every extra of this screen's intent, including the units choice.
				intent.putExtras(getActivity().getIntent());
				startActivity(intent);
			}
		});
		view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFields();
				// applyFields runs first, so the saved log holds what is on screen.
				DiveLogExtensions.logExporter.saveLog(getActivity(), header);
				Toast.makeText(getActivity(), R.string.toast_log_saved, Toast.LENGTH_SHORT).show();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shown on its own, the fragment shows the log the log screen would.
		if (header == null) header = DiveLogCompoundActivity.pendingHeader;
		// Without a log the fields stay empty, and applyFields also does nothing.
		if (header == null) return;

		DiveLogUserData details = header.getUserData();
		title.setText(details.getTitle());
		logNumber.setText(String.valueOf(details.getLogNumber()));
		date.setText(details.getStartDate().formatPattern(DATE_FORMAT));
		startTemperature.setText(LogUnits.text(units.temperature(details.getStartTemperature())));
		minTemperature.setText(LogUnits.text(units.temperature(details.getMinTemperature())));
		profileSummary.setText(getString(R.string.format_profile_summary,
				units.depthText(header.getProfile().getMaxDepth()), (int) (header.getProfile().getDiveTime() / 60)));
		// A log with no site shows the no-site label instead.
		siteSummary.setText(details.getSite() != null
				? getString(R.string.format_site_summary, details.getSite().getName()) : getString(R.string.label_no_site));
		gearSummary.setText(getString(R.string.format_gear_summary, details.getSuitType(), details.getSuitThickness(),
				String.format("%.1f %s", units.weight(details.getWeights()), units.weightUnit())));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Edits reach the in-memory log whenever the screen is left, even without Save; only Save
		// hands them to logExporter.
		applyFields();
	}

	/**
	 * Puts what was typed into the log; a date that does not read keeps the old one.
	 */
	private void applyFields() {
		if (header == null) return;
		DiveLogUserData details = header.getUserData();
		details.setTitle(title.getText().toString());
		// The cast drops any fraction from the parsed number.
		details.setLogNumber((int) LogUnits.parse(logNumber.getText().toString()));
		try {
			details.setDate(new CalendarDate(date.getText().toString(), DATE_FORMAT));
		} catch (ParseException e) {
			// An unreadable date, such as "2020-13", puts the stored date back in the field, while
			// the other fields are still applied.
			date.setText(details.getStartDate().formatPattern(DATE_FORMAT));
		}
		// Converted from the shown unit with the same LogUnits that filled the field in onResume.
		details.setStartTemperature(units.toCelsius(LogUnits.parse(startTemperature.getText().toString())));
		details.setMinTemperature(units.toCelsius(LogUnits.parse(minTemperature.getText().toString())));
	}
}
