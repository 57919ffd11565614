/*
 * Edits one DiveSite object in place. It comes from setSite, else the header's user data, else a
 * new empty site; onResume copies it into the fields and applyFields copies them back on Done,
 * before the map picker and on every pause. Elevation is shown in the screen's depth unit and
 * stored in metres; a picked position is written onto the same object, so the next onResume shows
 * it.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.GPSPickerActivity;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.simulation.DiveSiteAttributes;

/**
 * A dive site to view and edit: names, elevation, water type and the position, picked on a map.
 * A stored site is stored again with the edits; Done, when offered, first stores the site.
 */
public class SiteFragment extends Fragment {
	/**
	 * Request code matched in onActivityResult to the map picker's answer.
	 */
	private static final int REQUEST_POSITION = 1;

	private DiveLogHeader header;
	private DiveSite site;
	private View.OnClickListener doneListener;
	private LogUnits units;
	private EditText name;
	private EditText locality;
	private EditText state;
	private EditText country;
	private EditText elevation;
	private CheckBox freshWater;
	private TextView position;

	public void setHeader(DiveLogHeader header) {
		this.header = header;
	}

	public void setSite(DiveSite site) {
		this.site = site;
	}

	public DiveSite getSite() {
		return site;
	}

	public void setOnDoneClickListener(View.OnClickListener listener) {
		doneListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_site, container, false);
		units = new LogUnits(getActivity());
		name = (EditText) view.findViewById(R.id.edit_site_name);
		locality = (EditText) view.findViewById(R.id.edit_site_locality);
		state = (EditText) view.findViewById(R.id.edit_site_state);
		country = (EditText) view.findViewById(R.id.edit_site_country);
		elevation = (EditText) view.findViewById(R.id.edit_site_elevation);
		elevation.setHint(getString(R.string.hint_site_elevation, units.depthUnit()));
		freshWater = (CheckBox) view.findViewById(R.id.check_fresh_water);
		position = (TextView) view.findViewById(R.id.text_site_position);
		view.findViewById(R.id.button_pick_position).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFields();
				startActivityForResult(new Intent(getActivity(), GPSPickerActivity.class), REQUEST_POSITION);
			}
		});
		Button done = (Button) view.findViewById(R.id.button_done);
		// Done appears only if a listener was set before the view was created; setting one later
		// does not show it.
		done.setVisibility(doneListener != null ? View.VISIBLE : View.GONE);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFields();
				// Saved whether or not the site has an id, so Done also stores a new site; the
				// listener runs after the save.
				DiveLogExtensions.siteProvider.save(site);
				doneListener.onClick(v);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume picks the site; later resumes keep the same object, so edits and a
		// picked position survive returning from the picker.
		if (site == null && header != null) site = header.getUserData().getSite();
		if (site == null) site = new DiveSite();
		name.setText(site.getName());
		locality.setText(site.getLocality());
		state.setText(site.getState());
		country.setText(site.getCountry());
		// Stored metres converted for display and rounded to one decimal, e.g. 12.34 m shows 12.3
		// in metric.
		elevation.setText(LogUnits.text(units.depth(site.getElevation())));
		freshWater.setChecked(site.getWaterType() == DiveSiteAttributes.WaterType.Fresh);
		position.setText(getString(R.string.format_site_position, site.getLatitude(), site.getLongitude()));
	}

	@Override
	public void onPause() {
		super.onPause();
		applyFields();
		// Only a site with an id above 0 is saved on pause; a new site is saved by Done alone.
		if (site.getId() > 0) DiveLogExtensions.siteProvider.save(site);
	}

	private void applyFields() {
		site.setName(name.getText().toString());
		site.setLocality(locality.getText().toString());
		site.setAdminArea(state.getText().toString());
		site.setCountry(country.getText().toString());
		// Input in the screen unit goes back to metres; an empty or non-numeric field stores 0.
		site.setElevation(units.toMeters(LogUnits.parse(elevation.getText().toString())));
		// Any site not marked Fresh is set to Salt whenever the fields are applied.
		site.setWaterType(freshWater.isChecked() ? DiveSiteAttributes.WaterType.Fresh : DiveSiteAttributes.WaterType.Salt);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the position as it was; onActivityResult runs before onResume,
		// which then shows the new coordinates.
		if (requestCode == REQUEST_POSITION && resultCode == Activity.RESULT_OK) {
			Location location = new Location("map");
			location.setLatitude(data.getDoubleExtra("latitude", 0));
			// A missing extra reads as 0.
			location.setLongitude(data.getDoubleExtra("longitude", 0));
			// Altitude takes the elevation in metres that applyFields last stored.
			location.setAltitude(site.getElevation());
			site.setLocation(location);
		}
	}
}
