/*
 * Sets a preference's summary from a MessageFormat string each time a watched value changes, and
 * always accepts the change.
 */
package com.galrelin.common.ui.preferences.listeners;

import android.preference.Preference;

import java.text.MessageFormat;

/**
 * Shows a changed value in the preference's summary through a MessageFormat string resource,
 * e.g. "{0} m".
 */
public class SummaryUpdater implements Preference.OnPreferenceChangeListener {
	private final Preference preference;
	private final int formatResId;

	public SummaryUpdater(Preference preference, int formatResId) {
		this.preference = preference;
		this.formatResId = formatResId;
	}

	@Override
	public boolean onPreferenceChange(Preference changed, Object newValue) {
		// Updates the preference given to the constructor, not the one passed in, so one
		// preference's change can show on another. Numbers get locale formatting, e.g. 1500
		// becomes "1,500 m" in English.
		preference.setSummary(MessageFormat.format(preference.getContext().getString(formatResId), newValue));
		return true;
	}
}
