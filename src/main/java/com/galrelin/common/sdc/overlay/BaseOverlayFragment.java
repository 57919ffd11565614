/*
 * Abstract full-screen overlay dialog that takes no input and redraws itself from dive samples.
 * attachDiveManager registers it as a listener. Each onSample call is posted to the handler made
 * in onCreate, so the subclass's updateFromSimulation runs on the thread that created that
 * handler. Samples that arrive before onCreate are dropped. onResume repaints from the manager's
 * current sample, onDestroy unregisters, and helper methods format numbers into TextViews or scale
 * progress bars.
 */
package com.galrelin.common.sdc.overlay;

import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.util.StreamUtils;

public abstract class BaseOverlayFragment extends DialogFragment implements SdccDiveManager.StateListener {

	protected SdccDiveManager diveManager;

	protected Handler handler;

	/**
	 * Maps value to a percentage of [min, max], then divides by top: value 5, min 0, max 10, top 1
	 * gives 50. The result is clamped to [0, bar max], and the drawable level is scaled by 100, so
	 * 50 becomes level 5000.
	 */
	protected void setBarProgress(ProgressBar bar, float value, float min, float max, float top) {
		int normValue = (int) (((value - min) / (max - min)) * 100 / top);
		if (normValue < 0) {
			normValue = 0;
		}
		if (normValue > bar.getMax()) {
			normValue = bar.getMax();
		}
		bar.setProgress(normValue);
		bar.getProgressDrawable().setLevel(normValue * 100);
	}

	/**
	 * Positive times get one extra second. Anything over 5999 seconds (99:59) shows the overflow
	 * label, so 125.4 becomes 126.4 and reads "2:06".
	 */
	protected void setDiveTimeText(TextView field, float diveTime) {
		if (diveTime < 0) {
			diveTime = 0;
		} else if (diveTime > 0) {
			diveTime = diveTime + 1;
		}
		if (diveTime > 5999) {
			field.setText(R.string.label_dcc_dive_time_overflow);
		} else {
			int minutes = (int) (diveTime / 60);
			int seconds = (int) (diveTime % 60);
			field.setText(String.format("%d:%02d", minutes, seconds));
		}
	}

	protected void setDecimalText(TextView field, float value, int decimals) {
		setFormattedText(field, value, decimals, null);
	}

	protected void setFormattedText(TextView field, float value, int decimals, String unit) {
		// Builds the pattern from decimals, so 2 gives "%.2f". It uses the default locale, so the
		// decimal separator may be a comma. The unit is appended with no separator.
		String decimalString = String.format("%." + decimals + "f", value);
		if (!StreamUtils.isEmpty(unit)) {
			decimalString = decimalString + unit;
		}
		field.setText(decimalString);
	}

	protected void setOneDecimalWithUnit(TextView field, float value, String unit) {
		setFormattedText(field, value, 1, unit);
	}

	/**
	 * Registers before storing the manager, and onDestroy uses the stored reference to unregister.
	 */
	public void attachDiveManager(SdccDiveManager diveManager) {
		diveManager.addListener(this);
		this.diveManager = diveManager;
	}

	@Override
	public void onSample(final DiveSample sample) {
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateFromSimulation(sample);
				}
			});
		}
	}

	protected void setOneDecimalText(TextView field, float value) {
		setFormattedText(field, value, 1, null);
	}

	protected void setIntegerWithUnit(TextView field, float value, String unit) {
		// The cast truncates toward zero, so 12.9 reads "12".
		String decimalString = String.format("%d", (int) value);
		if (!StreamUtils.isEmpty(unit)) {
			decimalString = decimalString + unit;
		}
		field.setText(decimalString);
	}

	protected abstract void updateFromSimulation(DiveSample sample);

	protected void setIntegerText(TextView field, float value) {
		setIntegerWithUnit(field, value, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_INPUT, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (diveManager != null) {
			diveManager.removeListener(this);
		}
	}

	@Override
	public void onResume() {
		// Show the latest sample right away
		super.onResume();
		if (diveManager != null && diveManager.getCurrentSample() != null) {
			updateFromSimulation(diveManager.getCurrentSample());
		}
	}


}
