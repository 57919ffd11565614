/*
 * Stores one int through a dialog. The seek bar is made anew each time the dialog opens, starting
 * at the current value. The value changes only when the dialog is confirmed and the change
 * listener accepts it.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * An int preference from 0 to max (android:max, or 100), picked with a seek bar in a dialog. The
 * change listener gets the new value as an Integer.
 */
public class SeekBarPreference extends DialogPreference {
	private int max = 100;
	private int value;
	private SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps 100 when the XML gives no max.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", max);
	}

	public void setMax(int max) {
		// Takes effect the next time the dialog opens, not on a seek bar already shown.
		this.max = max;
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int picked = seekBar.getProgress();
		// A cancelled dialog or a refusing listener leaves the stored value as it was.
		if (positiveResult && callChangeListener(picked)) {
			value = picked;
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The current value, 0 at first, is the fallback when nothing is persisted yet.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restorePersistedValue)
			persistInt(value);
	}
}
