/*
 * Holds one tissue compartment's state, which the caller sets through the public fields before
 * asking for results. calculateCeiling turns the tissue pressure into a saturation score and a
 * no-decompression time. calculateStop turns it into a stop depth and stop time. Both solve the
 * exponential approach of tissue pressure toward an inspired pressure with the compartment
 * half-time.
 */
package com.galrelin.common.simulation;

/**
 * One nitrogen tissue compartment. The M-value line is M(P) = mValueSlope * P + mValueIntercept,
 * which gives surfaceMValue at the surface pressure. Pressures in the model's unit, half-time and
 * limit in minutes.
 */
public class Compartment {
	public float halfTime;
	public float surfaceMValue;
	public float mValueSlope;
	/**
	 * GasMix copies this into its fourth coefficient column, the one its table constructor fills
	 * with b.
	 */
	public float extraCoefficient;
	public float mValueIntercept;
	public float inspiredPressure;
	public float tissuePressure;
	public float saturation;
	public float limit;
	public boolean ongassing;
	// True once the tissue reaches the M-value of the current ambient pressure
	public boolean critical;

	/**
	 * Sets saturation (0 at the initial pressure, 1 at the surface M-value, 2 at the M-value of
	 * the ambient pressure) and the no-decompression limit, and returns the saturation.
	 */
	public float calculateCeiling(float ambientPressure, float initialPressure) {
		float mValueRise = mValueSlope * ambientPressure + mValueIntercept - surfaceMValue;
		// Example: surface M-value 3.33, M-value at ambient 4.33 and tissue 3.83 give (3.83 -
		// 3.33) / 1.0 + 1 = 1.5.
		if (tissuePressure > surfaceMValue) {
			// At the surface the M-value rises no higher than the surface one, which the tissue is past
			saturation = mValueRise > 0 ? (tissuePressure - surfaceMValue) / mValueRise + 1 : 2;
		} else {
			// Example: initial 0.7667, surface M-value 3.33 and tissue 2.05 give (2.05 - 0.7667) /
			// (3.33 - 0.7667) = 0.50.
			saturation = (tissuePressure - initialPressure) / (surfaceMValue - initialPressure);
		}
		// Tissue below initialPressure would give a negative score, so it is clamped to 0.
		if (saturation < 0) {
			saturation = 0;
		}
		// Recomputed on every call, so it clears again once the tissue drops below the ambient
		// M-value.
		critical = saturation >= 2;

		// Minutes until the tissue reaches the surface M-value at the present inspired pressure
		if (tissuePressure >= surfaceMValue) {
			limit = 0;
		} else if (inspiredPressure <= surfaceMValue) {
			// Tissue can't rise past an inspired pressure at or below the surface M-value, so the
			// 299 cap stands for no limit.
			limit = 299;
		} else {
			// Solves inspired - (inspired - tissue) * 2^(-t / halfTime) = surfaceMValue for t.
			// Example: halfTime 4, inspired 4.0, surface M-value 3.33 and tissue 2.05 give -4 *
			// log2(0.67 / 1.95) = 6.2 minutes.
			limit = Math.min(299, -halfTime * log2((inspiredPressure - surfaceMValue) / (inspiredPressure - tissuePressure)));
		}
		return saturation;
	}

	public float getLimit() {
		return limit;
	}

	/**
	 * The shallowest stop, a multiple of stopIncrement strictly above boundDepth, at which this
	 * tissue stays below its M-value, and the seconds to stay there until the next stop up is
	 * allowed. Depth 0 means no stop.
	 */
	public DecoStop calculateStop(float surfacePressure, float pressurePerMeter, float inspiredFraction, float initialPressure,
			float boundDepth, float stopIncrement, float gasEndDepth, float startFraction, float endFraction) {
		DecoStop stop = new DecoStop();
		// The ambient pressure at which the M-value line equals the tissue pressure, turned into
		// metres. Zero or less means the tissue may go to the surface, and depth stays 0.
		stop.peak = ((tissuePressure - mValueIntercept) / mValueSlope - surfacePressure) / pressurePerMeter;
		if (stop.peak > 0) {
			// The deepest multiple of stopIncrement shallower than boundDepth. Bound 10 or 12 with
			// increment 3 gives 9, and bound 3 gives 0, so there is no stop.
			float deepest = ((float)Math.ceil(boundDepth / stopIncrement) - 1) * stopIncrement;
			// Example: peak 4.2 with increment 3 rounds up to 6, unless deepest is shallower.
			stop.depth = Math.max(0, Math.min((float)Math.ceil(stop.peak / stopIncrement) * stopIncrement, deepest));
		}
		if (stop.depth > 0) {
			// The inspired pressure at the stop depth, less the water vapour pressure as in
			// GasMix.
			float inspired = (surfacePressure + stop.depth * pressurePerMeter) * inspiredFraction - 0.0627f;
			// The M-value at the next stop up, or at the surface when this is the first stop.
			float target = mValueSlope * (surfacePressure + Math.max(0, stop.depth - stopIncrement) * pressurePerMeter) + mValueIntercept;
			// Already at or below that M-value, so the next stop up is allowed at once.
			if (tissuePressure <= target) {
				stop.time = 0;
			} else if (inspired >= target) {
				// The tissue never drops to the target while breathing at or above it, so the cap
				// applies.
				stop.time = 299 * 60;
			} else {
				// The same exponential solve as the limit, with target in place of the surface
				// M-value, capped at 299 minutes and then turned into seconds.
				stop.time = Math.min(299, -halfTime * log2((target - inspired) / (tissuePressure - inspired))) * 60;
			}
		}
		return stop;
	}

	private static float log2(float value) {
		return (float)(Math.log(value) / Math.log(2));
	}
}
