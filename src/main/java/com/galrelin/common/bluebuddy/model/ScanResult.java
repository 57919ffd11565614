package com.galrelin.common.bluebuddy.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan and its signal strength.
 */
public class ScanResult {
	public BluetoothDevice device;
	public int rssi;

	public ScanResult(BluetoothDevice device, int rssi) {
		this.device = device;
		this.rssi = rssi;
	}
}
