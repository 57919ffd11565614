/*
 * A list fragment that runs a Bluetooth LE scan from onResume until onPause and shows each newly
 * seen device once, by its name or else by its address. The results list and the adapter grow
 * together, so a row's position is also its index in results. A tap passes that entry to the
 * listener set by setScanListener.
 */
package com.galrelin.common.bluebuddy.fragments;

import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galrelin.common.bluebuddy.model.ScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Bluetooth devices that a scan finds while the fragment is resumed; a tap on one hands it
 * to the ScanListener.
 */
public class ScanFragment extends ListFragment {

    public static interface ScanListener {
        public void onScanResult(ScanResult result);
    }

    private ScanListener scanListener;
    /**
     * Parallel to the adapter's rows: entry i is the device shown in row i. Neither list is
     * cleared when a scan stops, so a later scan adds only devices not seen before.
     */
    private final List<ScanResult> results = new ArrayList<ScanResult>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            // Devices advertise again and again; a linear search on BluetoothDevice equality keeps
            // each device to one row.
            for (ScanResult known : results) {
                if (known.device.equals(result.getDevice())) {
                    return;
                }
            }
            results.add(new ScanResult(result.getDevice()));
            String name = result.getDevice().getName();
            adapter.add(name != null ? name : result.getDevice().getAddress());
        }
    };

    public void setScanListener(ScanListener scanListener) {
        this.scanListener = scanListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is found while Bluetooth is off.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth.isEnabled()) {
            scanner = bluetooth.getBluetoothLeScanner();
            scanner.startScan(scanCallback);
        }
    }

    @Override
    public void onPause() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            // Cleared so that a later pause skips stopScan when the next resume found Bluetooth
            // off and started no scan.
            scanner = null;
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Needs setScanListener first; SettingsActivity sets it in onAttachFragment.
        scanListener.onScanResult(results.get(position));
    }
}
