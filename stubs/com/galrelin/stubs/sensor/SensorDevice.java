/*
 * Stand-in for the BlueBuddy / DCBuddy Bluetooth depth sensor, a device that can't be had here. One
 * answers at every Bluetooth address. It reads the water it is put in (setWater), keeps a clock, logs
 * dives into its ring memory while auto-log is on (8-byte samples as PacketParser decodes them), keeps
 * a directory of the stored logs, and does a master reset or restore when given its password.
 */
package com.galrelin.stubs.sensor;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorDevice {
	/** The ring memory of the samples runs from MEMORY_START up to MEMORY_END */
	public static final int MEMORY_START = 0x2000;
	public static final int MEMORY_END = 0xFE000;
	/** Milliseconds between two logged samples */
	private static final int INTERVAL = 10000;
	/** Pressures above this (mbar) count as in water */
	private static final int IN_WATER = 1100;

	private static final Map<String, SensorDevice> devices = new HashMap<String, SensorDevice>();

	public final String serial;
	public String name = "BlueBuddy";
	public String type = "BlueBuddy";
	public String password = "0000";
	public int battery = 100;
	public int rssi = -60;

	private int pressure = 1000;
	private int temperature = 20;
	private long clockOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
	private long lastStep = SystemClock.elapsedRealtime();
	private int autoLog;
	private final byte[] memory = new byte[MEMORY_END];
	private int writeAddress = MEMORY_START;
	/** Each log: start time, duration (s), start address, sample count */
	private final List<long[]> logs = new ArrayList<long[]>();
	private long[] current;

	/** The device at this address */
	public static synchronized SensorDevice at(String address) {
		SensorDevice device = devices.get(address);
		if (device == null) {
			device = new SensorDevice(address.replace(":", ""));
			devices.put(address, device);
		}
		return device;
	}

	private SensorDevice(String serial) {
		this.serial = serial;
		Arrays.fill(memory, (byte) 0xFF);
	}

	/** Puts the sensor into water of this pressure (mbar, 1000 at the surface) and temperature (°C) */
	public synchronized void setWater(int pressure, int temperature) {
		update();
		this.pressure = pressure;
		this.temperature = temperature;
	}

	/** The current reading: pressure, temperature and seconds since power-on */
	public synchronized int[] read() {
		update();
		return new int[] { pressure, temperature, (int) (SystemClock.elapsedRealtime() / 1000) };
	}

	public synchronized long getTime() {
		return clockOffset + SystemClock.elapsedRealtime();
	}

	public synchronized void setTime(long millis) {
		update();
		clockOffset = millis - SystemClock.elapsedRealtime();
	}

	/** 0 idle, 1 waiting for water, 2 logging a dive */
	public synchronized int getAutoLogState() {
		update();
		return autoLog;
	}

	public synchronized int startAutoLog() {
		update();
		if (autoLog == 0) {
			autoLog = 1;
		}
		return autoLog;
	}

	public synchronized int getLogCount() {
		update();
		return logs.size();
	}

	/** Log 1 is the oldest: its start time, duration (s), start address and sample count */
	public synchronized long[] getLog(int number) {
		return logs.get(number - 1).clone();
	}

	/** The directory entry of log index + 1: start address and sample count, or null if none */
	public synchronized byte[] readAbsoluteHeader(int index) {
		update();
		if (index < 0 || index >= logs.size()) {
			return null;
		}
		long[] log = logs.get(index);
		return ByteBuffer.allocate(8).putInt((int) log[2]).putInt((int) log[3]).array();
	}

	/** Reads the memory from an address on, wrapping at the ring's end */
	public synchronized byte[] readMemory(int address, int length) {
		update();
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = memory[wrap(address + i)];
		}
		return data;
	}

	/** Ends auto-log; a master reset (erase) also deletes the logs. False if the password is wrong. */
	public synchronized boolean reset(String password, boolean erase) {
		if (!this.password.equals(password)) {
			return false;
		}
		update();
		autoLog = 0;
		current = null;
		if (erase) {
			logs.clear();
			Arrays.fill(memory, (byte) 0xFF);
			writeAddress = MEMORY_START;
		}
		return true;
	}

	/** Logs every sample due since the last step, with the water as it was */
	private void update() {
		long now = SystemClock.elapsedRealtime();
		for (; lastStep + INTERVAL <= now; lastStep += INTERVAL) {
			if (autoLog != 0 && pressure > IN_WATER) {
				if (current == null) {
					current = new long[] { clockOffset + lastStep, 0, writeAddress, 0 };
					autoLog = 2;
				}
				ByteBuffer.wrap(memory, writeAddress, 8).putShort((short) (logs.size() + 1))
						.putShort((short) (current[3] * INTERVAL / 1000)).putShort((short) pressure)
						.putShort((short) temperature);
				writeAddress = wrap(writeAddress + 8);
				current[3]++;
			} else if (current != null) {
				current[1] = (clockOffset + lastStep - current[0]) / 1000;
				logs.add(current);
				current = null;
				autoLog = 0;
			}
		}
	}

	private static int wrap(int address) {
		return address >= MEMORY_END ? address - MEMORY_END + MEMORY_START : address;
	}
}
