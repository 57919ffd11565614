/*
 * Dialog for choosing an integer within a range with a NumberPicker. The constructor builds the
 * views, stores the listener and range, sets the picker limits and then the clamped start value.
 * OK reads the picker, clamps the value again, reports it to the listener and dismisses; Cancel
 * cancels the dialog.
 */
package com.galrelin.common.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.galrelin.common.ui.R;

public class NumberPickerDialog extends Dialog {
	public interface NumberSetListener {
		public void onNumberSet(NumberPicker picker, int number);
	}
	private Button okButton;
	private Button cancelButton;
	private int minValue;
	private int maxValue;
	private int value;

	private NumberPicker picker;
	private EditText valueText;

	private NumberSetListener listener;

	public NumberPickerDialog(Context context, NumberSetListener listener, int value, int minValue, int maxValue) {
		super(context);
		
		initViews();

		this.listener = listener;
		// The range must be stored before setValue, which clamps against it; with the default of 0
		// for both bounds, any value would become 0.
		this.minValue = minValue;
		this.maxValue = maxValue;
		
		if (picker != null) {
			picker.setMinValue(minValue);
			picker.setMaxValue(maxValue);
		}
		setValue(value);
	}

	private void initViews() {
		// The window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dialog_number_picker);
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
				android.R.drawable.ic_dialog_info);

		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		picker = (NumberPicker) findViewById(R.id.picker_number);

		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
	}
	
	private View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// If no listener is set, the picker value is not read and the dialog only closes.
				if (picker != null) setValue(picker.getValue());
				
				listener.onNumberSet(picker, value);
			}
			dismiss();
		}
	};

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NumberPickerDialog.this.cancel();
		}
	};
	
	/**
	 * Clamps to the range, then updates the widgets. For example, with a range of 1 to 10, a value
	 * of 15 becomes 10 and -3 becomes 1.
	 */
	private void setValue(int newValue) {
		if (newValue < minValue)
			newValue = minValue;
		else if (newValue > maxValue)
			newValue = maxValue;
		
		value = newValue;
		
		if (valueText != null) {
			int sel1 = valueText.getSelectionStart();
			int sel2 = valueText.getSelectionEnd();
			if (value == 0) sel1 = sel2 = 1;
			valueText.setText(String.format("%d", value));
			sel1 = Math.min(sel1, valueText.getText().length());
			sel2 = Math.min(sel2, valueText.getText().length());
			valueText.setSelection(sel1, sel2);
			
		}
		if (picker != null) {
			picker.setValue(value);
		}		
	}
}
