/*
 * Bridges ListPreference, which works with strings, to settings stored as numbers.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference for a setting read with getInt or getFloat: the picked value is stored as an
 * int, or as a float when it has a decimal point.
 */
public class NumberListPreference extends ListPreference {

	public NumberListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Example: entry value "3" is stored as int 3, and "1.5" as float 1.5. A value that is not
		// a number throws NumberFormatException.
		return value.contains(".") ? persistFloat(Float.parseFloat(value)) : persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Reads the raw stored object, so an int, float or string all come back as text. For
		// example int 3 comes back as "3", which matches an entry value written the same way.
		Object value = getSharedPreferences().getAll().get(getKey());
		return value == null ? defaultReturnValue : value.toString();
	}
}
