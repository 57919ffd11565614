/*
 * Dialog for choosing a decimal value in a range with a SeekBar, plus and minus buttons and a text
 * label. Values map to integer progress steps of 10^-decimals, counted from minValue. Every change
 * goes through setValue, which clamps the value and updates both the label and the bar. OK reports
 * the value read back from the bar; Cancel cancels.
 */
package com.galrelin.common.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrelin.common.ui.R;

public class SliderDialog extends Dialog {
	public interface ValueListener {
		public void onValueSet(View v, float value);
	}
	private Button okButton;
	private Button cancelButton;
	private Button plusButton;
	private Button minusButton;
	private float minValue;
	private float maxValue;
	private float value;

	private int decimals;
	private float scale; 
	private String format;
	private SeekBar seekBar;
	private TextView label;

	private ValueListener listener;

	public SliderDialog(Context context, ValueListener listener, float value, float minValue, float maxValue, int decimals) {
		super(context);
		
		initViews();

		this.listener = listener;
		this.maxValue = maxValue;
		this.minValue = minValue;
		this.decimals = decimals;
		
		// Example: decimals 1 gives scale 10 and format "%.1f". With a range of 0 to 5 the bar
		// then has 50 steps, and progress 23 means 2.3.
		scale = (float) Math.pow(10, decimals);
		format = String.format("%%.%df", decimals);
		
		// setMax and setValue run only after the range and scale are set, since both convert
		// through them.
		if (seekBar != null) {
			seekBar.setMax(valueToProgress(maxValue));
		}
		setValue(value);
	}

	private float progressToValue(int progress) {
		return (progress / scale) + minValue;
	}

	private int valueToProgress(float value) {
		return Math.round((value - minValue) * scale);
	}

	private void initViews() {
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialog_number_slider);
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
				android.R.drawable.ic_dialog_info);

		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		seekBar = (SeekBar) findViewById(R.id.picker_number);
		plusButton = (Button) findViewById(R.id.btn_plus);
		minusButton = (Button) findViewById(R.id.btn_minus);
		label = (TextView) findViewById(R.id.label_number);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) { }
			@Override
			public void onStartTrackingTouch(SeekBar bar) { }
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags are handled here. setValue itself calls setProgress, and without
				// this check that change would feed back into setValue.
				if (fromUser) 
					setValue(progressToValue(progress));
			}
		});
		
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps by one unit of the last shown decimal, clamped at the ends of the range.
				setValue(value + (1f / scale));
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(value - (1f / scale));
			}
		});

		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// Reading back from the bar rounds the value to the bar's step; for example, a
				// stored 2.34 with one decimal becomes 2.3.
				if (seekBar != null) setValue(progressToValue(seekBar.getProgress()));
				listener.onValueSet(seekBar, value);
			}
			dismiss();
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SliderDialog.this.cancel();
		}
	};
	
	private void setValue(float newValue) {
		if (newValue < minValue)
			newValue = minValue;
		else if (newValue > maxValue)
			newValue = maxValue;
		
		value = newValue;
		
		if (label != null) {
			label.setText(String.format(format, value));
		}
		if (seekBar != null) {
			seekBar.setProgress(valueToProgress(value));
		}		
	}
}
