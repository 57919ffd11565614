/*
 * Runs a site search on each resume and on the button, refilling one list that backs the adapter.
 * Local results come straight from the site provider; remote results are appended by a response
 * callback, so with source All both appear together. getSites hands out this same live list.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrelin.common.bluebuddyapp.AppState;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.R;
import com.galrelin.common.divelog.activities.DiveSiteSearchActivity.SourceFilter;
import com.galrelin.common.divelog.comm.DiveLogComm;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.widgets.OnSiteSelectedListener;
import com.galrelin.common.networking.ResponseListener;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.json.JsonDeserializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds sites by name or place: the stored ones, the web service's, or both, as the source says.
 * A site picked from the list goes to the listener.
 */
public class SiteSearchFragment extends Fragment {
	private SourceFilter source = SourceFilter.Local;
	private OnSiteSelectedListener siteSelectedListener;
	/**
	 * The adapter is built on this list and it is never replaced, only cleared and refilled, so
	 * changes show after notifyDataSetChanged.
	 */
	private final List<DiveSite> sites = new ArrayList<DiveSite>();
	private ArrayAdapter<DiveSite> adapter;
	private EditText query;

	public List<DiveSite> getSites() {
		return sites;
	}

	public void setSiteSource(SourceFilter source) {
		this.source = source;
	}

	public void setOnSiteSelectedListener(OnSiteSelectedListener listener) {
		siteSelectedListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_site_search, container, false);
		query = (EditText) view.findViewById(R.id.edit_site_query);
		adapter = new ArrayAdapter<DiveSite>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, sites) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The second line joins locality and country, leaving out each one that is null.
				View item = super.getView(position, convertView, parent);
				DiveSite site = getItem(position);
				((TextView) item.findViewById(android.R.id.text1)).setText(site.getName());
				((TextView) item.findViewById(android.R.id.text2)).setText(
						(site.getLocality() != null ? site.getLocality() + ", " : "") + (site.getCountry() != null ? site.getCountry() : ""));
				return item;
			}
		};
		ListView list = (ListView) view.findViewById(R.id.list_sites);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				// The position indexes the same list the adapter shows.
				siteSelectedListener.onSiteSelected(sites.get(position));
			}
		});
		view.findViewById(R.id.button_site_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		search();
	}

	/**
	 * Stored sites are listed at once; the web service's follow when it answers, if the text is
	 * not empty.
	 */
	private void search() {
		// Trimmed so a blank query counts as empty and sends no remote request.
		String text = query.getText().toString().trim();
		sites.clear();
		if (source != SourceFilter.Remote) {
			// Local results are added first and shown at once, before any remote answer.
			sites.addAll(DiveLogExtensions.siteProvider.findSites(text));
		}
		adapter.notifyDataSetChanged();
		// The remote search needs the source All or Remote and a non-empty query.
		if (source != SourceFilter.Local && !text.isEmpty()) {
			DiveLogComm.createSiteSearchRequest(text, new ResponseListener() {
				@Override
				public void onSuccess(String response) {
					SerializeReader reader = new JsonDeserializer(response);
					if (reader.has("sites")) {
						// Each site element is parsed into a new DiveSite in turn, until next
						// gives null.
						for (Object o = reader.next(null, "site"); o != null; o = reader.next(o, "site")) {
							DiveSite site = new DiveSite();
							site.parse(reader);
							sites.add(site);
						}
						reader.close();
					}
					adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(String error) {
					// isAdded guards an answer arriving after the fragment has left its activity,
					// when getActivity gives null.
					if (isAdded()) Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
				}
			}).execute(AppState.getInstance().getServerUrl());
		}
	}
}
