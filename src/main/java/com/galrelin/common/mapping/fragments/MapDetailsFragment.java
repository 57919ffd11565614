/*
 * Shows one downloaded dive map, with its image, name, location, geo-reference status and linked
 * dive sites, and lets the user remove a site link that is not protected. The host supplies the
 * map through setMap, and onCreateView builds the views. Both end in updateViews, which does
 * nothing until the map, the views and the site provider all exist, so the two calls can come in
 * either order. Tapping a site row either explains that the link is protected or asks to confirm
 * its removal. A confirmed removal goes through DiveMapManager and then redraws through
 * updateViews.
 */
package com.galrelin.common.mapping.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.widgets.DiveMapView;
import com.galrelin.common.mapping.widgets.SiteListAdapter;
import com.galrelin.common.util.StreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment used to display information about a downloaded dive map.
 * 
 */
public class MapDetailsFragment extends Fragment {

    /**
     * Map being displayed; it is null until setMap is called, and updateViews skips all work while
     * it is null.
     */
    private DiveMap map;

    private View rootView;

    private DiveMapView mapView;

    private ListView siteList;
    /**
     * Rebuilt by every updateViews call and null when the map has no linked sites; the click
     * listener reads sites from it by row position, so positions match the list last drawn.
     */
    private SiteListAdapter siteAdapter;

    private TextView titleLabel;
    private TextView countryLabel;
    private TextView stateLabel;
    private TextView statusLabel;

    private AdapterView.OnItemClickListener siteClickListener =
            new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            final DiveSite site = siteAdapter.getSite(position);
            // Protected links can only be viewed here; the else branch is the only path in this
            // fragment that removes a link.
            if (DiveMapManager.getInstance().isSiteProtected(
                    map, site.getId())) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle(
                        R.string.dialog_map_link_protected_title);
                builder.setMessage(String.format(
                        getString(R.string.dialog_map_link_protected),
                        site.getName()));
                builder.setNegativeButton(android.R.string.ok, null);
                builder.show();
            } else {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle(
                        R.string.dialog_confirm_delete_site_link_title);
                builder.setMessage(String.format(
                        getString(R.string.dialog_confirm_delete_site_link),
                        site.getName()));
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(
                        android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        DiveMapManager.getInstance()
                        .removeUnprotectedSiteLink(
                                map, site.getId());
                        // Redraws from DiveMapManager so the removed site is left out of the new
                        // adapter.
                        updateViews();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Updates the views in this fragment.
     * 
     */
    private void updateViews() {
        // Both setMap and onCreateView call this; whichever runs first usually returns here
        // because the other has not supplied its half yet, and the second one draws.
        if (map == null || rootView == null
                || DiveLogExtensions.siteProvider == null) {
            return;
        }

        mapView.setImageBitmap(map.loadMapImage(getActivity()));

        // Each linked site ID is resolved through the site provider in list order; a null ID list
        // gives an empty site list rather than an error.
        List<Integer> siteIds = DiveMapManager.getInstance()
                .getSiteIds(map);

        List<DiveSite> sites = new ArrayList<>();
        if (siteIds != null) {
            for (int id : siteIds) {
                sites.add(DiveLogExtensions.siteProvider.getSite(id));
            }
        }

        if (StreamUtils.isEmpty(map.name)) {
            titleLabel.setText(
                    R.string.label_map_name_unknown);
        } else {
            titleLabel.setText(map.name);
        }

        // The country falls back in three steps: the map's own country, then the country of the
        // first linked site, then an unknown label. For example, a map with an empty country whose
        // first site is in country X shows X.
        if (!StreamUtils.isEmpty(map.country)) {
            countryLabel.setText(map.country);
        } else if (sites.size() > 0) {
            countryLabel.setText(sites.get(0).getCountry());
        } else {
            countryLabel.setText(
                    R.string.label_map_loc_unknown);
        }

        // Same fallback for the state, except that with no sites the label gets the empty string
        // resource instead of an unknown text.
        if (!StreamUtils.isEmpty(map.state)) {
            stateLabel.setText(map.state);
        } else if (sites.size() > 0) {
            stateLabel.setText(sites.get(0).getState());
        } else {
            stateLabel.setText(
                    R.string.empty);
        }

        if (DiveMapManager.getInstance().hasGeoReference(map)) {
            statusLabel.setText(
                    R.string.label_map_status_gr);
        } else {
            statusLabel.setText(
                    R.string.label_map_status_ngr);
        }

        // With no sites the adapter is set to null, which clears rows left from an earlier draw,
        // for example after the last unprotected link was removed.
        if (sites.size() > 0) {
            siteAdapter = new SiteListAdapter(getActivity(),
                    R.layout.item_map_dive_site,
                    sites);
        } else {
            siteAdapter = null;
        }

        siteList.setAdapter(siteAdapter);
    }

    /**
     * Sets the map to display.
     * 
     */
    public void setMap(DiveMap map) {
        this.map = map;
        updateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_map_details,
                container, false);

        siteList = (ListView) rootView.findViewById(
                R.id.list_sites);
        mapView = (DiveMapView) rootView.findViewById(
                R.id.image_map);
        titleLabel = (TextView) rootView.findViewById(
                R.id.label_title);
        countryLabel = (TextView) rootView.findViewById(
                R.id.label_location_country);
        stateLabel = (TextView) rootView.findViewById(
                R.id.label_location_state);
        statusLabel = (TextView) rootView.findViewById(
                R.id.label_status);

        // Attached once here; the listener reads siteAdapter at click time, so it keeps working
        // after updateViews replaces the adapter.
        siteList.setOnItemClickListener(siteClickListener);

        // Draws now in case setMap already ran before the view existed.
        updateViews();

        return rootView;
    }

}
