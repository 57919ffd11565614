/*
 * A mutable holder for one BluetoothDevice, which ScanFragment creates and hands to its
 * ScanListener.
 */
package com.galrelin.common.bluebuddy.model;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan.
 */
public class ScanResult {
	public BluetoothDevice device;

	public ScanResult(BluetoothDevice device) {
		this.device = device;
	}
}
