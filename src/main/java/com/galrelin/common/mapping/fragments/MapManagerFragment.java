/*
 * Shows the downloaded maps in a grid and lets the user pick maps to delete, inspect, link to a
 * dive site or save as the selected set. A normal tap opens MapDetailsActivity. A long press
 * switches to selection mode, where taps toggle selection and menu items passed in through
 * onMenuItemSelected act on the selected maps. Selection flags live in the adapter: entering
 * selection mode clears them, and leaving it reloads them from the map IDs stored in DiveMapPrefs,
 * so a selection lasts only once it is saved. Each action that ends selection mode also informs
 * the SelectionModeListener, and onResume rebuilds the grid from DiveMapManager.
 */
package com.galrelin.common.mapping.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galrelin.common.divelog.activities.DiveSiteSearchActivity;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.mapping.R;
import com.galrelin.common.mapping.DiveMap;
import com.galrelin.common.mapping.DiveMapManager;
import com.galrelin.common.mapping.DiveMapPrefs;
import com.galrelin.common.mapping.activities.MapDetailsActivity;
import com.galrelin.common.mapping.widgets.MapListAdapter;

/**
 * Displays a listing of downloaded dive maps in a grid view.
 * 
 */
public class MapManagerFragment extends Fragment {

    /**
     * Lets the host react when the fragment enters or leaves selection mode. It is told only about
     * switches this fragment starts itself, not when the host calls setSelectionMode.
     */
    public interface SelectionModeListener {
        void onSelectionModeChanged(boolean selectionMode);
    }

    private MapListAdapter mapAdapter;
    private GridView gridView;

    private View rootView;

    /**
     * True while taps toggle selection; reloadMaps also applies it to each new adapter.
     */
    private boolean selectionMode;

    private SelectionModeListener selectionListener;

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1,
                int position, long arg3) {
            // In selection mode a tap flips one map's selection; both redraw calls below are
            // needed so the grid cells show the new state.
            if (selectionMode) {
                mapAdapter.setSelected(position,
                        !mapAdapter.isSelected(position));
                mapAdapter.notifyDataSetChanged();
                gridView.invalidateViews();

            } else {
                Intent intent = new Intent(getActivity(),
                        MapDetailsActivity.class);
                intent.putExtra("com.galrelin.sdcc.activities.MapDetailsActivity.EXTRA_MAP",
                        mapAdapter.getMap(position));
                DiveMapPrefs.copyPrefMetricExtra(intent, getActivity());
                startActivity(intent);
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                int position, long arg3) {
            // Only the first long press changes the mode and notifies the listener. Entering the
            // mode clears all selections, so the pressed map ends up the only one selected.
            if (!selectionMode) {
                setSelectionMode(true);
                if (selectionListener != null) {
                    selectionListener.onSelectionModeChanged(true);
                }
            }
            mapAdapter.setSelected(position, true);
            mapAdapter.notifyDataSetChanged();
            gridView.invalidateViews();

            // Returning true consumes the long press.
            return true;
        }
    };

    /**
     * Stores the IDs of the selected maps and leaves selection mode.
     * 
     */
    private void saveSelectedMaps() {
        // The selected maps are reduced to their IDs and saved; leaving selection mode afterwards
        // reloads exactly these IDs as the highlighted set.
        DiveMap[] maps = mapAdapter.getSelectedMaps();
        int[] mapIds = new int[maps.length];
        for (int i = 0; i < maps.length; i++) {
            mapIds[i] = maps[i].getId();
        }
        DiveMapPrefs.setSelectedMapIds(getActivity(), mapIds);

        setSelectionMode(false);
        if (selectionListener != null) {
            selectionListener.onSelectionModeChanged(false);
        }
    }

    /**
     * Handles a selected site when using "attach map" mode.
     * 
     */
    private void handleSiteResult(int resultCode, Intent data) {
        // The chosen site arrives as a parcelable extra, and each selected map gets a link to it.
        // Links are added before leaving selection mode, because that step replaces the adapter's
        // selection with the stored IDs.
        if (resultCode == Activity.RESULT_OK) {
            DiveSite site = data.getParcelableExtra(
                    "com.galrelin.common.divelog.activities.log");
            for (DiveMap map : mapAdapter.getSelectedMaps()) {
                DiveMapManager.getInstance().addSiteLink(map, site.getId());
            }
        }

        // A cancelled site search also leaves selection mode.
        setSelectionMode(false);
        if (selectionListener != null) {
            selectionListener.onSelectionModeChanged(false);
        }
    }

    /**
     * Asks the user to confirm before deleting selected maps.
     * 
     */
    private void confirmDeleteMaps() {
        // Taken before the dialog opens, so the yes button deletes the maps selected at that
        // moment; with nothing selected, no dialog appears.
        final DiveMap[] selected = mapAdapter.getSelectedMaps();
        if (selected.length == 0) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_maps_title);
        // The message is formatted with the number of selected maps.
        builder.setMessage(String.format(
                getString(R.string.dialog_confirm_delete_maps),
                selected.length));
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                for (DiveMap map : selected) {
                    DiveMapManager.getInstance().deleteMap(
                            map.getId(), getActivity());
                }

                setSelectionMode(false);
                if (selectionListener != null) {
                    selectionListener.onSelectionModeChanged(false);
                }

                // Rebuilds the grid from DiveMapManager so the deleted maps disappear.
                reloadMaps();
            }
        });
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * Asks the user to select a site to attach the selected maps.
     * 
     */
    private void attachToSite() {
        // Without a selection the site search is not started.
        if (mapAdapter.getSelectedMaps().length == 0) {
            return;
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_map_attach);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(getActivity(),
                        DiveSiteSearchActivity.class);
                DiveMapPrefs.copyPrefMetricExtra(intent, getActivity());
                // Request code for the site selection result
                startActivityForResult(intent, 4097);
            }
        });
        builder.show();
    }

    /**
     * Shows information about the selected map.
     * 
     */
    private void showMapInfo() {
        DiveMap[] maps = mapAdapter.getSelectedMaps();
        // Details open only when exactly one map is selected.
        if (maps.length != 1) {
            return;
        }

        Intent intent = new Intent(getActivity(),
                MapDetailsActivity.class);
        intent.putExtra("com.galrelin.sdcc.activities.MapDetailsActivity.EXTRA_MAP", maps[0]);
        DiveMapPrefs.copyPrefMetricExtra(intent, getActivity());
        startActivity(intent);
    }

    /**
     * Edits the selected maps' properties.
     * 
     */
    private void editMaps() {
        // Not implemented.
    }

    /**
     * Reloads the maps into the grid.
     * 
     */
    private void reloadMaps() {
        // A fresh adapter over all stored maps; setSelectionMode(selectionMode) then reapplies the
        // selection flags for the current mode to it.
        mapAdapter = new MapListAdapter(getActivity(),
                R.layout.item_map_gallery,
                DiveMapManager.getInstance().getAllMaps());
        gridView.setAdapter(mapAdapter);
        setSelectionMode(selectionMode);
    }

    /**
     * Sets the listener for this fragment.
     * 
     */
    public void setSelectionListener(SelectionModeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Sets the "selection mode" flag for this fragment.
     * 
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Before the first reloadMaps there is no adapter, so only the flag is stored, and the
        // next reload applies it.
        if (mapAdapter != null) {
            mapAdapter.setSelectable(this.selectionMode);
            if (this.selectionMode) {
                for (int i = 0; i < mapAdapter.getCount(); i++) {
                    mapAdapter.setSelected(i, false);
                }
            } else {
                // Leaving selection mode marks each map whose ID is stored and clears all others.
                // For example, stored IDs {3, 7} with maps 3, 5 and 7 at positions 0 to 2 select
                // positions 0 and 2.
                int[] ids = DiveMapPrefs.getSelectedMapIds(getActivity());
                for (int i = 0; i < mapAdapter.getCount(); i++) {
                    boolean found = false;
                    for (int id : ids) {
                        if (id == mapAdapter.getMap(i).getId()) {
                            mapAdapter.setSelected(i, true);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        mapAdapter.setSelected(i, false);
                    }
                }
            }
            mapAdapter.notifyDataSetChanged();
            gridView.invalidateViews();
        }
    }

    /**
     * Called when a menu item in this fragment is selected.
     * 
     * @param id
     *            The ID of the menu item.
     * @return True if the event was handled, false otherwise.
     */
    public boolean onMenuItemSelected(int id) {
        if (id == R.id.menuitem_delete_map) {
            confirmDeleteMaps();
        } else if (id == R.id.menuitem_info) {
            showMapInfo();
        } else if (id == R.id.menuitem_edit) {
            editMaps();
        } else if (id == R.id.menuitem_select) {
            saveSelectedMaps();
        } else if (id == R.id.menuitem_attach) {
            attachToSite();
        } else {
            // Unknown IDs return false so the caller can handle the item elsewhere.
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 4097 is the request code used in attachToSite; other results get the default handling.
        if (requestCode == 4097) {
            handleSiteResult(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.activity_map_manager,
                container, false);

        gridView = (GridView) rootView.findViewById(
                R.id.grid_gallery);

        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        View empty = rootView.findViewById(android.R.id.empty);
        // The empty view shows in place of the grid when there are no maps.
        gridView.setEmptyView(empty);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so maps downloaded or deleted elsewhere show up.
        reloadMaps();
    }
}
