/*
 * Converts between the stored units and those a screen shows, chosen once per instance; each
 * quantity has a method for display, a partner that turns typed input back, and a unit label from
 * the string resources.
 */
package com.galrelin.common.divelog.fragments;

import android.app.Activity;

import com.galrelin.common.divelog.DiveLogManager;
import com.galrelin.common.divelog.R;
import com.galrelin.common.math.UnitConverter;

/**
 * Shows and reads values in the units the screen was started with; the log keeps metres, bar,
 * degrees Celsius and kilograms.
 */
final class LogUnits {
	/**
	 * Key of the intent extra that DiveLogManager.isMetric is given together with the starting
	 * intent.
	 */
	static final String EXTRA_METRIC = "com.galrelin.common.divelog.activities.PrefMetric";

	private final Activity activity;
	final boolean metric;

	LogUnits(Activity activity) {
		this.activity = activity;
		// Read only here and final, so all conversions of one instance agree; a changed setting
		// applies to a new instance.
		metric = DiveLogManager.isMetric(activity, activity.getIntent(), EXTRA_METRIC);
	}

	float depth(float meters) { return metric ? meters : UnitConverter.metersToFeet(meters); }
	float toMeters(float value) { return metric ? value : UnitConverter.feetToMeters(value); }
	String depthUnit() { return activity.getString(metric ? R.string.unit_m : R.string.unit_ft); }
	/**
	 * One decimal plus the unit label; in metric 18.04 gives "18.0 m", in imperial the value is
	 * first converted to feet.
	 */
	String depthText(float meters) { return String.format("%.1f %s", depth(meters), depthUnit()); }

	float pressure(float bar) { return metric ? bar : UnitConverter.barToPsi(bar); }
	float toBar(float value) { return metric ? value : UnitConverter.psiToBar(value); }
	String pressureUnit() { return activity.getString(metric ? R.string.unit_bar : R.string.unit_psi); }

	float temperature(float celsius) { return metric ? celsius : UnitConverter.celsiusToFahrenheit(celsius); }
	float toCelsius(float value) { return metric ? value : UnitConverter.fahrenheitToCelsius(value); }
	String temperatureUnit() { return activity.getString(metric ? R.string.unit_celsius : R.string.unit_fahrenheit); }

	float weight(float kg) { return metric ? kg : UnitConverter.kilogramsToPounds(kg); }
	float toKilograms(float value) { return metric ? value : UnitConverter.poundsToKilograms(value); }
	String weightUnit() { return activity.getString(metric ? R.string.unit_kg : R.string.unit_lbs); }

	/** A value for an edit field, to one decimal. */
	static String text(float value) {
		// Rounds to tenths through an int: 12.34 becomes 123.4, rounds to 123 and divides to 12.3,
		// printed "12.3"; a whole 5 prints "5.0".
		return String.valueOf(Math.round(value * 10) / 10f);
	}

	/** The number in the text, or 0 when there is none. */
	static float parse(String text) {
		try {
			// Surrounding spaces are ignored; an empty field or letters throw
			// NumberFormatException and read as 0.
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
