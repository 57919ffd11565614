/*
 * An Android service that is started but never bound, and publishes itself through a static field
 * while it is alive. It hands reset and restore requests to the SensorDevice at the given device's
 * Bluetooth address. Its connection methods do nothing: isConnected always reports false, and
 * disconnect and setAutoDisconnect are empty.
 */
package com.galrelin.common.bluebuddy.communication.dcbuddy;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.stubs.sensor.SensorDevice;

/**
 * The link to a DCBuddy sensor, started by the Application. The app reaches a DCBuddy only to reset
 * or restore it, which the device does when the password is right; it keeps no connection open.
 */
public class DCBuddyCommunicationManager extends Service implements CommunicationEvents {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever the service
	 * is not running.
	 */
	private static DCBuddyCommunicationManager instance;

	public static DCBuddyCommunicationManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses every bind, so the service can only be started.
		return null;
	}

	public boolean isConnected() {
		return false;
	}

	public void disconnect() {
	}

	public void setAutoDisconnect(boolean enabled, int seconds) {
	}

	@Override
	public void masterReset(BluetoothDevice device, String password) {
		// The boolean chooses the mode: true for a master reset and false for a restore, with the
		// same password check on the device.
		SensorDevice.at(device.getAddress()).reset(password, true);
	}

	@Override
	public void restore(BluetoothDevice device, String password) {
		SensorDevice.at(device.getAddress()).reset(password, false);
	}
}
