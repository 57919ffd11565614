/*
 * Runs as an Android service that holds the connected sensor in a volatile field and the
 * registered listeners in copy-on-write lists. Requests call the device directly on the caller's
 * thread. reply then posts the listener calls to the main-thread handler and restarts the
 * auto-disconnect timer. A once-a-second updateTask feeds live samples, dive data and status while
 * any of three flags is set. disconnect clears the flags, cancels both tasks and removes the
 * notification.
 */
package com.galrelin.common.bluebuddy.communication.bluebuddy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galrelin.common.bluebuddy.R;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.bluebuddy.data.SensorSample;
import com.galrelin.common.bluebuddy.packets.AbsoluteHeader;
import com.galrelin.common.bluebuddy.packets.LogHeader;
import com.galrelin.common.bluebuddy.packets.parsing.PacketParser;
import com.galrelin.common.util.CalendarDate;
import com.galrelin.stubs.sensor.SensorDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to a BlueBuddy depth sensor, started by the Application. Requests may come from any
 * thread; the device's replies, the live samples and the connection changes reach the listeners on
 * the main thread. While connected it shows a notification that opens
 * BlueBuddyServiceConfig.activityClass.
 */
public class BlueBuddyCommunicationManager extends Service implements CommunicationEvents {

	public enum AutoLogState {
		AutoLogInProgress
	}

	/** Samples and auto-log states of the device */
	public interface ConnectionStateListener {
		/** A reading of the device or of a simulator; hands it on to onSample and onReading */
		default void onSampleReceived(SensorSample sample) {
			// A simulator's reading that is not already a DiveSample is rebuilt from its pressure,
			// temperature and time, so both later methods always get a DiveSample; onSample runs
			// before onReading.
			DiveSample diveSample = sample instanceof DiveSample ? (DiveSample) sample
					: new DiveSample(sample.pressure, sample.temperature, sample.time);
			onSample(diveSample);
			onReading(diveSample);
		}

		default void onSample(DiveSample sample) { }

		default void onReading(DiveSample sample) { }

		/** The device's auto-log state: 0 idle, 1 waiting for water, 2 logging a dive */
		default void onStateChanged(AutoLogState autoLogState, int state) { }
	}

	/** Samples while dive data updates run */
	public interface DiveDataListener {
		void onDiveData(DiveSample sample);
	}

	/** Stored logs of the device */
	public interface LogListener {
		/** The last log number listed (0 if none) and the newest and oldest listed log numbers */
		void onLogCount(int lastLogNumber, int newestResidentLogNumber, int oldestResidentLogNumber);

		void onLogHeader(LogHeader header);

		void onLogSample(DiveSample sample);
	}

	/** Request codes of the memory reads, as RawDataListener gets them */
	public static final byte REQUEST_ABSOLUTE_HEADER = 1;
	public static final byte REQUEST_ABSOLUTE_SAMPLES = 2;
	/** Error and event codes: the device refused the password; a reset or restore is done */
	public static final int ERROR_PASSWORD = 1;
	public static final int EVENT_MASTER_RESET = 1;
	public static final int EVENT_RESTORE = 2;

	/** Samples read from the memory at a time */
	private static final int SAMPLES_PER_READ = 16;
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
	 * not running.
	 */
	private static BlueBuddyCommunicationManager instance;

	/**
	 * Copy-on-write lists let callers add or remove listeners from any thread while the main
	 * thread iterates a snapshot; a listener removed mid-dispatch still gets that event.
	 */
	private final List<ConnectionStateListener> sampleListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
	private final List<DiveDataListener> diveDataListeners = new CopyOnWriteArrayList<DiveDataListener>();
	private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final List<RawDataListener> rawDataListeners = new CopyOnWriteArrayList<RawDataListener>();
	private final List<LogListener> logListeners = new CopyOnWriteArrayList<LogListener>();
	private final List<TimeListener> timeListeners = new CopyOnWriteArrayList<TimeListener>();

	private Handler handler;
	/**
	 * Volatile so that a request on one thread sees another thread's connect or disconnect; null
	 * means disconnected, as isConnected reports.
	 */
	private volatile SensorDevice device;
	private String deviceName;
	private String deviceId;
	private String deviceType;
	/**
	 * Copied from the device on connect and refreshed by each status tick.
	 */
	private int batteryLevel;
	/**
	 * The three update flags: updateTask stops rescheduling itself once all are false, and
	 * disconnect clears them all.
	 */
	private boolean sampling;
	private boolean statusUpdates;
	private boolean diveDataUpdates;
	private boolean autoDisconnect;
	/**
	 * Delay in seconds, used only while autoDisconnect is true.
	 */
	private int autoDisconnectSeconds;

	/** Reads the device once a second while any update runs */
	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			// Returning without a new post ends the loop, so clearing every flag or disconnecting
			// stops the ticks within a second.
			if (device == null || !(sampling || statusUpdates || diveDataUpdates)) {
				return;
			}
			int[] reading = device.read();
			// The reading's three values go to DiveSample in the order pressure, temperature,
			// time, the same order onSampleReceived uses.
			DiveSample sample = new DiveSample(reading[0], reading[1], reading[2]);
			if (sampling) {
				for (ConnectionStateListener l : sampleListeners) {
					l.onSampleReceived(sample);
				}
			}
			if (diveDataUpdates) {
				// The auto-log state is read once per tick and sent with AutoLogInProgress to
				// every sample listener after the dive data.
				int autoLogState = device.getAutoLogState();
				for (DiveDataListener l : diveDataListeners) {
					l.onDiveData(sample);
				}
				for (ConnectionStateListener l : sampleListeners) {
					l.onStateChanged(AutoLogState.AutoLogInProgress, autoLogState);
				}
			}
			if (statusUpdates) {
				batteryLevel = device.battery;
				for (ConnectionListener l : connectionListeners) {
					l.onRssiChanged(device.rssi);
					l.onStatusChanged(batteryLevel);
				}
			}
			// Posted after the work, so ticks are one second apart, counted from the end of each
			// tick.
			handler.postDelayed(this, 1000);
		}
	};

	/** Disconnects when nothing has used the link for the auto-disconnect time */
	private final Runnable autoDisconnectTask = new Runnable() {
		@Override
		public void run() {
			// A running update loop counts as use, so the timer is restarted instead of cutting
			// off the session.
			if (sampling || statusUpdates || diveDataUpdates) {
				keepAlive();
			} else {
				disconnect();
			}
		}
	};

	public static BlueBuddyCommunicationManager getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		instance = this;
	}

	@Override
	public void onDestroy() {
		disconnect();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean isConnected() {
		return device != null;
	}

	public void connect(String address) {
		// Listeners hear Connecting and then Connected, in that order, both posted to the main
		// thread; the notification appears on Connected.
		setState(ConnectionState.Connecting);
		SensorDevice d = SensorDevice.at(address);
		deviceName = d.name;
		deviceId = d.serial;
		deviceType = d.type;
		batteryLevel = d.battery;
		// The device is published only after its name, serial, type and battery are copied, so a
		// thread that sees it connected also sees those values.
		device = d;
		setState(ConnectionState.Connected);
		// Starts the auto-disconnect timer if it is enabled.
		keepAlive();
	}

	public void disconnect() {
		// Returns early when already disconnected, so repeated calls do not send Disconnected
		// again.
		if (device == null) {
			return;
		}
		// Cleared before the flags and callbacks, so tasks that still run see no device:
		// updateTask returns, and keepAlive schedules nothing.
		device = null;
		sampling = false;
		statusUpdates = false;
		diveDataUpdates = false;
		handler.removeCallbacks(updateTask);
		handler.removeCallbacks(autoDisconnectTask);
		setState(ConnectionState.Disconnected);
	}

	/**
	 * Disconnects before stopSelf, so the notification is gone when the service stops.
	 */
	public void shutdown() {
		disconnect();
		stopSelf();
	}

	public void setAutoDisconnect(boolean enabled, int seconds) {
		autoDisconnect = enabled;
		autoDisconnectSeconds = seconds;
		// Applies the new setting at once: it restarts the timer with the new delay, or cancels it
		// when disabled.
		keepAlive();
	}

	public String getDeviceName() {
		return deviceName;
	}

	/** The device's serial number (getDeviceId would clash with Context.getDeviceId) */
	public String getDeviceSerial() {
		return deviceId;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void addListener(ConnectionStateListener listener) {
		sampleListeners.add(listener);
	}

	public void removeListener(ConnectionStateListener listener) {
		sampleListeners.remove(listener);
	}

	public void addListener(DiveDataListener listener) {
		diveDataListeners.add(listener);
	}

	public void removeListener(DiveDataListener listener) {
		diveDataListeners.remove(listener);
	}

	public void addConnectionListener(ConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(ConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void addRawDataListener(RawDataListener listener) {
		rawDataListeners.add(listener);
	}

	public void removeRawDataListener(RawDataListener listener) {
		rawDataListeners.remove(listener);
	}

	public void addLogListener(LogListener listener) {
		logListeners.add(listener);
	}

	public void removeLogListener(LogListener listener) {
		logListeners.remove(listener);
	}

	public void addTimeListener(TimeListener listener) {
		timeListeners.add(listener);
	}

	public void removeTimeListener(TimeListener listener) {
		timeListeners.remove(listener);
	}

	/** Live samples to the sample listeners, until disconnected */
	public void startSampling() {
		sampling = true;
		// startUpdates drops any pending tick before posting, so starting a second kind of update
		// shares the one loop instead of running two.
		startUpdates();
	}

	/** RSSI and battery level to the connection listeners */
	public void startStatusUpdates() {
		statusUpdates = true;
		startUpdates();
	}

	public void stopStatusUpdates() {
		// Only clears the flag; the loop ends on its next tick unless another update is still on.
		statusUpdates = false;
	}

	/** Live samples to the dive data listeners */
	public void startDiveDataUpdates() {
		diveDataUpdates = true;
		startUpdates();
	}

	public void stopDiveDataUpdates() {
		diveDataUpdates = false;
	}

	public void startAutoLog() {
		if (device == null) {
			return;
		}
		// The device is asked on the caller's thread; only the listener calls move to the main
		// thread.
		final int state = device.startAutoLog();
		reply(new Runnable() { @Override public void run() {
			for (ConnectionStateListener l : sampleListeners) {
				l.onStateChanged(AutoLogState.AutoLogInProgress, state);
			}
		}});
	}

	/** The state reaches the sample listeners; nothing is asked while disconnected */
	public void requestState(final AutoLogState autoLogState) {
		if (device == null) {
			return;
		}
		final int state = device.getAutoLogState();
		reply(new Runnable() { @Override public void run() {
			for (ConnectionStateListener l : sampleListeners) {
				l.onStateChanged(autoLogState, state);
			}
		}});
	}

	/** Sets the device's clock; the time listeners get the device's time */
	public void setDeviceTime(CalendarDate date) {
		device.setTime(date.getMillis());
		// Reads the clock back after setting it, so listeners get the time the device holds rather
		// than the one requested.
		final CalendarDate deviceTime = new CalendarDate(device.getTime());
		reply(new Runnable() { @Override public void run() {
			for (TimeListener l : timeListeners) {
				l.onTimeReceived(deviceTime);
			}
		}});
	}

	/** Lists the logs started since the date (device time) */
	public void requestLogsSince(CalendarDate date) {
		int newest = 0;
		int oldest = 0;
		// Walks down from the newest log while each start time (field 0) is at or after the date;
		// the first older log ends the walk. With five logs of which 5, 4 and 3 qualify, newest is
		// 5 and oldest is 3; with none, all three values stay 0.
		for (int n = device.getLogCount(); n > 0 && device.getLog(n)[0] >= date.getMillis(); n--) {
			newest = Math.max(newest, n);
			oldest = n;
		}
		// The newest matching log is also sent as the last log number.
		sendLogCount(newest, newest, oldest);
	}

	public void requestAllLogsList() {
		int count = device.getLogCount();
		// Log numbers run from 1 to the count: seven logs give (7, 7, 1), and none give (0, 0, 0).
		sendLogCount(count, count, Math.min(count, 1));
	}

	public void requestLogHeader(int logNumber) {
		// Fields 0, 1 and 3 hold the start time, duration and sample count; field 2 is not read.
		long[] log = device.getLog(logNumber);
		final LogHeader header = new LogHeader();
		header.logNumber = logNumber;
		header.date = new CalendarDate(log[0]);
		header.duration = (int) log[1];
		header.sampleCount = (int) log[3];
		reply(new Runnable() { @Override public void run() {
			for (LogListener l : logListeners) {
				l.onLogHeader(header);
			}
		}});
	}

	/** The log's samples, one by one, to the log listeners, and the progress to the connection listeners */
	public void startLogDownload(int logNumber) {
		// Log numbers start at 1 and header indexes at 0, hence the minus one. The header gives
		// the memory address and sample count of the whole log, which is read in one piece.
		AbsoluteHeader location = PacketParser.parseAbsoluteHeader(device.readAbsoluteHeader(logNumber - 1));
		final SampleEntry[] entries = PacketParser.parseAbsoluteSamples(device.readMemory(
				(int) location.startAddress, location.sampleCount * PacketParser.SAMPLE_SIZE));
		reply(new Runnable() { @Override public void run() {
			for (int i = 0; i < entries.length; i++) {
				DiveSample sample = new DiveSample(entries[i].pressure, entries[i].temperature, entries[i].time);
				for (LogListener l : logListeners) {
					l.onLogSample(sample);
				}
				for (ConnectionListener l : connectionListeners) {
					// Integer percent after each sample: with 8 samples the listeners get 12, 25,
					// 37, 50, 62, 75, 87 and 100. An empty log sends nothing, so there is no
					// division by zero.
					l.onProgress((i + 1) * 100 / entries.length);
				}
			}
		}});
	}

	/** One sample to the sample listeners */
	public void requestWaterSample() {
		// Read on the caller's thread, unlike the ticks of updateTask.
		int[] reading = device.read();
		final DiveSample sample = new DiveSample(reading[0], reading[1], reading[2]);
		reply(new Runnable() { @Override public void run() {
			for (ConnectionStateListener l : sampleListeners) {
				l.onSampleReceived(sample);
			}
		}});
	}

	/** The absolute header of the log with this index (0 is log 1), as raw data */
	public void requestAbsoluteHeader(int logIndex) {
		sendRawData(REQUEST_ABSOLUTE_HEADER, device.readAbsoluteHeader(logIndex));
	}

	/** Samples from the memory, starting packetOffset samples past the base address, as raw data */
	public void requestAbsoluteSamples(int baseAddress, int packetOffset) {
		// Each sample takes SAMPLE_SIZE bytes, so offset 32 starts 32 samples past the base, and
		// the read returns the next 16 samples.
		sendRawData(REQUEST_ABSOLUTE_SAMPLES, device.readMemory(
				baseAddress + packetOffset * PacketParser.SAMPLE_SIZE, SAMPLES_PER_READ * PacketParser.SAMPLE_SIZE));
	}

	@Override
	public void masterReset(BluetoothDevice device, String password) {
		// Talks to the given device's address, not to the connected device. The flag is true for
		// the reset that erases logs, and the boolean answer becomes EVENT_MASTER_RESET or
		// ERROR_PASSWORD.
		sendResetResult(SensorDevice.at(device.getAddress()).reset(password, true), EVENT_MASTER_RESET);
	}

	@Override
	public void restore(BluetoothDevice device, String password) {
		sendResetResult(SensorDevice.at(device.getAddress()).reset(password, false), EVENT_RESTORE);
	}

	/**
	 * A false answer is reported as a refused password, whichever event was asked for.
	 */
	private void sendResetResult(final boolean done, final int event) {
		reply(new Runnable() { @Override public void run() {
			for (ConnectionListener l : connectionListeners) {
				if (done) {
					l.onConnectionEvent(event);
				} else {
					l.onError(ERROR_PASSWORD);
				}
			}
		}});
	}

	private void sendLogCount(final int last, final int newest, final int oldest) {
		reply(new Runnable() { @Override public void run() {
			for (LogListener l : logListeners) {
				l.onLogCount(last, newest, oldest);
			}
		}});
	}

	private void sendRawData(final byte requestCode, final byte[] data) {
		reply(new Runnable() { @Override public void run() {
			for (RawDataListener l : rawDataListeners) {
				l.onRawData(requestCode, data);
			}
		}});
	}

	/** Hands the device's reply to the main thread */
	private void reply(Runnable r) {
		// Every reply counts as use of the link and restarts the auto-disconnect time before the
		// listeners run.
		keepAlive();
		handler.post(r);
	}

	private void startUpdates() {
		// Removing first keeps at most one tick queued, so repeated starts do not speed the loop
		// up.
		handler.removeCallbacks(updateTask);
		handler.post(updateTask);
	}

	/** Restarts the auto-disconnect time */
	private void keepAlive() {
		handler.removeCallbacks(autoDisconnectTask);
		if (autoDisconnect && device != null) {
			// Milliseconds as a long: a large seconds value such as 3,000,000 would overflow an
			// int when multiplied by 1000.
			handler.postDelayed(autoDisconnectTask, autoDisconnectSeconds * 1000L);
		}
	}

	private void setState(final ConnectionState state) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (state == ConnectionState.Connected) {
			// API level 26 and later need a notification channel before a notification can be
			// shown.
			if (Build.VERSION.SDK_INT >= 26) {
				nm.createNotificationChannel(new NotificationChannel("bluebuddy",
						getString(R.string.notification_channel_sensor), NotificationManager.IMPORTANCE_LOW));
			}
			Notification.Builder builder = Build.VERSION.SDK_INT >= 26
					? new Notification.Builder(this, "bluebuddy") : new Notification.Builder(this);
			nm.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
					.setContentTitle(deviceName).setContentText(getString(R.string.notification_sensor_connected))
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this,
							BlueBuddyServiceConfig.activityClass), PendingIntent.FLAG_IMMUTABLE)).build());
		} else if (state == ConnectionState.Disconnected) {
			nm.cancel(NOTIFICATION_ID);
		}
		// Listeners get the state on the main thread, after any events posted earlier, even when
		// this method already runs there.
		handler.post(new Runnable() { @Override public void run() {
			for (ConnectionListener l : connectionListeners) {
				l.onConnectionStateChanged(state);
			}
		}});
	}
}
