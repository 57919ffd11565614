/*
 * Declares the contract of a sensor link and the listener types its users register. The listener
 * methods are defaults with empty bodies. BlueBuddyCommunicationManager can therefore call every
 * one of them on every registered listener, while each implementer handles only its own.
 */
package com.galrelin.common.bluebuddy.communication;

import android.bluetooth.BluetoothDevice;

import com.galrelin.common.util.CalendarDate;

/**
 * What a sensor link offers, and the listeners it reports to. Listeners are called on the main
 * thread; each implementer overrides only the callbacks it needs.
 */
public interface CommunicationEvents {

	/**
	 * BlueBuddyCommunicationManager moves through Connecting to Connected on connect, and back to
	 * Disconnected on disconnect.
	 */
	public enum ConnectionState {
		Disconnected,
		Connecting,
		Connected
	}

	public interface ConnectionListener {
		default void onConnectionStateChanged(ConnectionState state) { }

		/** Signal strength (dBm) while status updates run */
		default void onRssiChanged(int rssi) { }

		/** Battery level (%) while status updates run */
		default void onStatusChanged(int level) { }

		/** Share of a log download done, in percent */
		default void onProgress(int percentComplete) { }

		/** The device finished a reset or restore (the request code) */
		default void onConnectionEvent(int event) { }

		/** The device refused a request (an error code) */
		default void onError(int error) { }
	}

	public interface RawDataListener {
		/** The bytes read from the device's memory, or null if the read failed */
		void onRawData(byte requestCode, byte[] data);
	}

	public interface TimeListener {
		void onTimeReceived(CalendarDate deviceTime);
	}

	boolean isConnected();

	void disconnect();

	/**
	 * In BlueBuddyCommunicationManager the count of seconds restarts on each reply; with enabled
	 * false, no disconnect is scheduled.
	 */
	void setAutoDisconnect(boolean enabled, int seconds);

	/** Erases the device's logs and settings; the device checks the password */
	void masterReset(BluetoothDevice device, String password);

	/** Restores the device's settings, keeping its logs; the device checks the password */
	void restore(BluetoothDevice device, String password);
}
