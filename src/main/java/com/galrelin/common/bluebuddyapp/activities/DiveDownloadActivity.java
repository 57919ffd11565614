/*
 * Runs a download as a chain of callbacks from the BlueBuddy manager. The log count sets the
 * range; each header either skips a log already in the logbook or starts its sample download; and
 * the last expected sample saves the log and asks for the next header. When the range is done, the
 * activity stops listening for logs and runs a WorkingSetSynchronizer, whose completion or error
 * fills the status text. Listeners are added in onCreate and removed in onDestroy.
 */
package com.galrelin.common.bluebuddyapp.activities;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.bluebuddy.packets.LogHeader;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.bluebuddyapp.R;
import com.galrelin.common.divelog.DiveLogExtensions;
import com.galrelin.common.divelog.comm.DiveLogFilter;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.archive.WorkingSetSynchronizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the logs of the connected sensor, or connects the paired one first, into the logbook;
 * logs already there are skipped. Then brings the working set up to date with the device.
 */
public class DiveDownloadActivity extends Activity implements BlueBuddyCommunicationManager.LogListener,
		WorkingSetSynchronizer.SyncListener {

	/** Set when opened from the logbook: no options menu */
	public static final String SUPPRESS_OPTIONS = "com.galrelin.common.bluebuddy.activities.SUPPRESS_OPTIONS";

	private BlueBuddyCommunicationManager manager;
	private TextView statusText;
	private ProgressBar progressBar;
	/**
	 * Walks from the oldest to the newest resident log number; a start of 0 ends the download at
	 * once.
	 */
	private int nextLog;
	private int lastLog;
	/**
	 * Logs saved on this screen, shown in the status texts.
	 */
	private int downloaded;
	private LogHeader logHeader;
	/**
	 * Samples of the log being downloaded, replaced for each new header.
	 */
	private List<DiveSample> samples;

	private CommunicationEvents.ConnectionListener progressListener = new CommunicationEvents.ConnectionListener() {
		@Override
		public void onProgress(int percentComplete) {
			progressBar.setProgress(percentComplete);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dive_download);
		statusText = (TextView) findViewById(R.id.lbl_download_status);
		progressBar = (ProgressBar) findViewById(R.id.progress_download);

		manager = BlueBuddyCommunicationManager.getInstance();
		manager.addLogListener(this);
		manager.addConnectionListener(progressListener);
		// Connects to the saved address only when no link is open; the log list request follows at
		// once, without waiting for the connection.
		if (!manager.isConnected()) {
			manager.connect(AppPreferences.getDeviceAddress(this));
		}
		statusText.setText(R.string.download_status_reading);
		manager.requestAllLogsList();
	}

	@Override
	protected void onDestroy() {
		manager.removeLogListener(this);
		manager.removeConnectionListener(progressListener);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getIntent().getBooleanExtra(SUPPRESS_OPTIONS, false)) {
			return false;
		}
		if (DiveLogExtensions.menuExtension != null) {
			DiveLogExtensions.menuExtension.createMenu(this, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (DiveLogExtensions.menuExtension != null && DiveLogExtensions.menuExtension.handleMenuItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLogCount(int lastLogNumber, int newestResidentLogNumber, int oldestResidentLogNumber) {
		// Resident numbers bound the download: with oldest 5 and newest 8, headers 5, 6, 7 and 8
		// are requested in turn.
		nextLog = oldestResidentLogNumber;
		lastLog = newestResidentLogNumber;
		requestNextLog();
	}

	@Override
	public void onLogHeader(LogHeader header) {
		// A log already saved is skipped without downloading its samples, so a repeated download
		// doesn't make duplicates.
		if (isInLogbook(header)) {
			nextLog++;
			requestNextLog();
		} else {
			logHeader = header;
			samples = new ArrayList<DiveSample>();
			manager.startLogDownload(header.logNumber);
		}
	}

	@Override
	public void onLogSample(DiveSample sample) {
		samples.add(sample);
		// Completion is judged by count alone: for a header with 120 samples, the 120th call saves
		// the log and moves on.
		if (samples.size() == logHeader.sampleCount) {
			saveLog();
			downloaded++;
			nextLog++;
			requestNextLog();
		}
	}

	@Override
	public void onSyncComplete(List<SampleEntry> inProgressSamples) {
		statusText.setText(getString(R.string.download_status_done, downloaded));
	}

	@Override
	public void onSyncError(String errorMessage) {
		statusText.setText(errorMessage);
	}

	private void requestNextLog() {
		// A nextLog of 0 means the device reported no resident logs; a nextLog past lastLog means
		// every log has been handled.
		if (nextLog == 0 || nextLog > lastLog) {
			statusText.setText(getString(R.string.download_status_sync, downloaded));
			// The synchronizer asks for logs too; their replies are not for this screen.
			manager.removeLogListener(this);
			new WorkingSetSynchronizer(this).execute(this);
		} else {
			statusText.setText(getString(R.string.download_status_log, nextLog, lastLog));
			// Progress restarts at 0 for each log; the connection listener then fills it during
			// that log's transfer.
			progressBar.setProgress(0);
			manager.requestLogHeader(nextLog);
		}
	}

	/** A log of this device that starts at the same time is already in the logbook */
	private boolean isInLogbook(LogHeader header) {
		// Matches by device serial and by start time formatted with the logbook's date pattern;
		// each call reads every log in the store.
		String start = header.date.formatPattern(DiveLogUserData.DATE_FORMAT);
		for (DiveLogHeader log : DiveLogStore.getInstance().getLogs(this, new DiveLogFilter())) {
			if (manager.getDeviceSerial().equals(log.getProperty("bb_device_id"))
					&& start.equals(log.getUserData().getStartDate().formatPattern(DiveLogUserData.DATE_FORMAT))) {
				return true;
			}
		}
		return false;
	}

	/** Saves the downloaded samples as an imported log, as the dive computer saves its dives */
	private void saveLog() {
		DiveLogHeader header = DiveLogFactory.createHeader(4, this);
		DiveLogProfile profile = header.getProfile();
		List<PointF> depths = new ArrayList<PointF>();
		List<Float> temperatures = new ArrayList<Float>();
		float maxDepth = 0;
		// Starts from the first sample rather than 0, so a log whose water stays above 0 °C still
		// gets its true minimum; saveLog runs only after at least one sample arrived.
		float minTemperature = samples.get(0).temperature;
		for (DiveSample sample : samples) {
			// Pressure above 1000 mbar becomes metres at 100 mbar each, so 2500 gives 15.0 m;
			// readings at or below surface pressure become 0.
			float depth = Math.max(0, (sample.pressure - 1000) / 100.0f);
			maxDepth = Math.max(maxDepth, depth);
			minTemperature = Math.min(minTemperature, sample.temperature);
			// Each point is (seconds, metres), so the profile's x axis is time.
			depths.add(new PointF(sample.time, depth));
			temperatures.add((float) sample.temperature);
		}
		profile.setDepthProfile(depths);
		profile.setTemperatures(temperatures);
		profile.setMaxDepth(maxDepth);
		profile.setDiveTime(logHeader.duration);

		DiveLogUserData userData = header.getUserData();
		userData.setDate(logHeader.date);
		// The recording counter is advanced only after the save, so each saved log takes the next
		// number.
		userData.setLogNumber(DiveComputerPrefs.getRecordingLogNum(this));
		userData.setTitle(getString(R.string.log_real_default_title));
		userData.setStartTemperature(temperatures.get(0));
		userData.setMinTemperature(minTemperature);

		// Stored under bb_device_id so that isInLogbook recognises this log on a later download.
		header.putDeviceInfo("bb_device_id", manager.getDeviceSerial());
		header.putDeviceInfo("bb_device_name", manager.getDeviceName());
		header.putDeviceInfo("bb_device_type", manager.getDeviceType());
		DiveLogStore.getInstance().saveLog(this, header);
		DiveComputerPrefs.incrementRecordingLogNum(this);
	}
}
