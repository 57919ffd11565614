/*
 * Lists the maps available for download that are not already on the device, filtered by country,
 * state and site name from DiveMapPrefs. Each onResume runs a new search through the web service,
 * so filter changes apply when the user comes back. mapsCallback drops maps already held locally
 * and installs a new adapter. Tapping a row opens MapDownloadActivity with that map's header.
 */
package com.galrelin.common.mapping.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.DiveMapServiceHolder;
import com.galrelin.common.mapping.activities.MapDownloadActivity;
import com.galrelin.common.mapping.comm.DiveMapWebHeader;
import com.galrelin.common.mapping.widgets.WebHeaderAdapter;
import com.galrelin.common.networking.ResultCallback;

import java.util.List;

/**
 * A fragment that shows the maps available for download.
 * 
 */
public class MapListFragment extends Fragment {

    private ListView listView;
    /**
     * Replaced on every search result and null until the first result arrives; the list has no
     * rows until then.
     */
    private WebHeaderAdapter mapAdapter;

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            Intent intent = new Intent(getActivity(), MapDownloadActivity.class);
            // The header goes into the intent under this key, along with the metric preference
            // copied from DiveMapPrefs.
            intent.putExtra("com.galrelin.sdcc.activities.DIVE_MAP_HEADER",
                    mapAdapter.getHeader(position));
            DiveMapPrefs.copyPrefMetricExtra(intent, getActivity());
            startActivity(intent);
        }
    };

    private ResultCallback<List<DiveMapWebHeader>> mapsCallback =
            new ResultCallback<List<DiveMapWebHeader>>() {
        @Override
        public void onResult(List<DiveMapWebHeader> result) {
            DiveMapManager mapManager =
                    DiveMapManager.getInstance();
            // Removes in place while walking forward; stepping i back keeps the element that slid
            // into slot i from being skipped. For example, in [a, b, c] where a and b are already
            // downloaded, a is removed at i=0, i goes back to 0, b is removed, and c stays.
            for (int i = 0; i < result.size(); i++) {
                if (mapManager.hasServerId(result.get(i).id)) {
                    result.remove(i);
                    i--;
                }
            }
            mapAdapter = new WebHeaderAdapter(getActivity(),
                    R.layout.item_map_list,
                    result);
            listView.setAdapter(mapAdapter);
        }

        @Override
        public void onError(String message) {
            // Web service failure.
            Toast.makeText(getActivity(), message,
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Loads a list of maps.
     * 
     */
    private void loadMaps() {
        // Filters are read fresh on every load, so changes made in the filter preferences take
        // effect on the next resume.
        String country = DiveMapPrefs.getFilterCountry(getActivity());
        String state = DiveMapPrefs.getFilterState(getActivity());
        String site = DiveMapPrefs.getFilterSite(getActivity());
        // The arguments go in the order site, state, country, the reverse of the order in which
        // they are read above.
        DiveMapServiceHolder.webService.searchMaps(site, state,
                country, mapsCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_map_list,
                container, false);

        listView = (ListView) rootView.findViewById(
                R.id.list_maps);
        listView.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Searches on every resume rather than once when the view is created.
        loadMaps();
    }
}
