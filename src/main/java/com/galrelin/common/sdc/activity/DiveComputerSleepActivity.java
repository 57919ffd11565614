/*
 * Sleep screen that shows the same kind of overlay as DiveComputerActivity for the stored dive
 * mode, under the tag "dcc_sleep_dialog". It closes itself when a sample reports an alarm in
 * Computer or Nitrox mode. The overlay is built once in onCreate. Each resume runs a
 * SimulationUiUpdater without a simulation panel, which registers the sample listener when it
 * finishes, and onPause removes the listener.
 */
package com.galrelin.common.sdc.activity;

import static com.galrelin.common.sdc.DiveComputerPrefs.getDiveMode;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;

import com.galrelin.common.camera.activities.SleepActivity;
import com.galrelin.common.sdc.DiveComputerPrefs.DiveMode;
import com.galrelin.common.sdc.control.SimulationUiUpdater;
import com.galrelin.common.sdc.overlay.BaseOverlayFragment;
import com.galrelin.common.sdc.overlay.DccComputerOverlayFragment;
import com.galrelin.common.sdc.overlay.DepthTimeOverlay;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.DiveSample;

public class DiveComputerSleepActivity extends SleepActivity {

	private BaseOverlayFragment dialog;
	private SdccDiveManager diveManager;

	/**
	 * Called on every dive sample.
	 * Finishes this activity when an alarm is raised in computer modes.
	 */
	private SdccDiveManager.StateListener diveListener = new SdccDiveManager.StateListener() {

		@Override
		public void onSample(DiveSample sample) {
			// The mode is read from preferences on every sample, so a mode change applies at once.
			// Alarms in Gauge or Camera mode leave the screen open.
			DiveMode mode = getDiveMode(DiveComputerSleepActivity.this);

			if (sample.getAlarmType() != AlarmType.None && (mode == DiveMode.Computer || mode == DiveMode.Nitrox))
				finish();

		}
	};

	/**
	 * Same swap as applyMode in DiveComputerActivity, but under its own tag and without the GPS
	 * panel or mode label.
	 */
	private void showSleepDialog(DiveMode mode) {
		FragmentTransaction t = getFragmentManager().beginTransaction();
		if (dialog != null)
			t.remove(dialog);
		else {
			Fragment f = getFragmentManager().findFragmentByTag("dcc_sleep_dialog");
			if (f != null)
				t.remove(f);
		}
		if (mode == DiveMode.Gauge)
			dialog = new DepthTimeOverlay();
		else if (mode == DiveMode.Computer || mode == DiveMode.Nitrox)
			dialog = new DccComputerOverlayFragment();
		else
			dialog = null;
		if (dialog != null) {
			dialog.show(t, "dcc_sleep_dialog");
			if (diveManager != null && diveManager.isActive())
				dialog.attachDiveManager(diveManager);
		}
		else
			t.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showSleepDialog(getDiveMode(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (diveManager != null)
			diveManager.removeListener(diveListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new Handler on each resume, bound to the looper of the thread running onResume.
		Handler uiHandler = new Handler();
		SimulationUiUpdater updater = new SimulationUiUpdater(
				null, dialog, this, uiHandler);
		updater.setFinishCallback(new Runnable() {
			@Override
			public void run() {
				diveManager = SdccDiveManager.getInstance(); 
				diveManager.addListener(diveListener);
			}
		});
		updater.run();
	}

}
