/*
 * Static helpers for logs. hasMode tells whether a header has a profile; equivalentAirDepth and
 * the two table lookups convert between depth, oxygen fraction and no-decompression time;
 * recalculate combines them to fill a calculated plan and then draws a sample profile when none
 * exists.
 */
package com.galrelin.common.divelog.log;

import android.graphics.PointF;

import java.util.List;

/**
 * Rules about what a log holds, and the plan arithmetic.
 */
public final class LogUtils {

	public enum LogMode {
		Profile
	}

	/** Plan option that ends the ascent with a safety stop. */
	public static final int PLAN_SAFETY_STOP = 1;

	/** No-decompression limits breathing air: depth in metres, time in minutes. */
	private static final float[][] NO_DECO_LIMITS = {
		{ 10, 219 }, { 12, 147 }, { 14, 98 }, { 16, 72 }, { 18, 56 }, { 20, 45 }, { 22, 37 },
		{ 25, 29 }, { 30, 20 }, { 35, 14 }, { 40, 9 }, { 42, 8 }
	};

	/**
	 * Metres per second: 18 m and 9 m a minute, so a descent to 30 m takes 100 s.
	 */
	private static final float DESCENT_RATE = 18.0f / 60.0f;
	private static final float ASCENT_RATE = 9.0f / 60.0f;

	private LogUtils() {
	}

	public static boolean hasMode(DiveLogHeader header, LogMode mode) {
		// Profile is the only mode, and it holds whenever the header has a profile.
		return mode == LogMode.Profile && header.getProfile() != null;
	}

	/**
	 * Depth on air with the same nitrogen pressure as the depth on the given mix.
	 */
	public static float equivalentAirDepth(float depth, float oxygenFraction) {
		// 30 m on 32 % oxygen gives 40 × 0.68 / 0.79 - 10, about 24.4 m.
		return (depth + 10.0f) * (1.0f - oxygenFraction) / 0.79f - 10.0f;
	}

	/**
	 * No-decompression time in minutes at a depth on air, interpolated in the table; 0 below it.
	 */
	public static float noDecoLimit(float airDepth) {
		// Linear between rows: 24.4 m lies between 22 m (37) and 25 m (29), f = 0.81, giving about
		// 30.5 minutes. Shallower than 10 m gives 219, deeper than 42 m gives 0.
		if (airDepth <= NO_DECO_LIMITS[0][0]) return NO_DECO_LIMITS[0][1];
		for (int i = 1; i < NO_DECO_LIMITS.length; i++) {
			if (airDepth <= NO_DECO_LIMITS[i][0]) {
				float f = (airDepth - NO_DECO_LIMITS[i - 1][0]) / (NO_DECO_LIMITS[i][0] - NO_DECO_LIMITS[i - 1][0]);
				return NO_DECO_LIMITS[i - 1][1] + f * (NO_DECO_LIMITS[i][1] - NO_DECO_LIMITS[i - 1][1]);
			}
		}
		return 0;
	}

	/**
	 * Deepest air depth whose no-decompression time is at least the given minutes.
	 */
	public static float maxAirDepth(float minutes) {
		// The same table read the other way: 20 minutes matches the 30 m row exactly; 219 minutes
		// or more gives 10 m; fewer than 8 gives 0.
		if (minutes >= NO_DECO_LIMITS[0][1]) return NO_DECO_LIMITS[0][0];
		for (int i = 1; i < NO_DECO_LIMITS.length; i++) {
			if (minutes >= NO_DECO_LIMITS[i][1]) {
				float f = (NO_DECO_LIMITS[i - 1][1] - minutes) / (NO_DECO_LIMITS[i - 1][1] - NO_DECO_LIMITS[i][1]);
				return NO_DECO_LIMITS[i - 1][0] + f * (NO_DECO_LIMITS[i][0] - NO_DECO_LIMITS[i - 1][0]);
			}
		}
		return 0;
	}

	/**
	 * On a calculated profile, sets the missing time or depth to the no-decompression limit of the
	 * other; then, without samples, draws descent, bottom and ascent from depth and time.
	 */
	public static void recalculate(DiveLogProfile profile) {
		// The first tank's oxygen fraction, or air's 0.21 without tanks.
		float oxygen = profile.getTankCount() > 0 ? profile.getTank(0).oxygenFraction : 0.21f;
		// A zero time is filled first, so with both zero and air, the depth 0 gives 219 minutes
		// (13140 s); the depth stays 0 and no samples are drawn.
		if (profile.isCalculated() && profile.getDiveTime() == 0) {
			profile.setDiveTime(noDecoLimit(equivalentAirDepth(profile.getMaxDepth(), oxygen)) * 60.0f);
		} else if (profile.isCalculated() && profile.getMaxDepth() == 0) {
			float airDepth = maxAirDepth(profile.getDiveTime() / 60.0f);
			// Inverts equivalentAirDepth to turn the air depth into a depth on this mix.
			profile.setMaxDepth((airDepth + 10.0f) * 0.79f / (1.0f - oxygen) - 10.0f);
		}

		List<PointF> points = profile.getDepthProfile();
		float depth = profile.getMaxDepth();
		if (points.isEmpty() && depth > 0 && profile.getDiveTime() > 0) {
			// Example: 18 m, 3000 s, safety stop: ascent = 13 / 0.15 + 180 + 5 / 0.15 = 300 s,
			// bottom from 60 s to 2700 s, stop from about 2787 s to 2967 s, surfacing at 3000 s.
			float stop = profile.getPlanOption() == PLAN_SAFETY_STOP && depth > 5 ? 5 : 0;
			float ascent = (depth - stop) / ASCENT_RATE + (stop > 0 ? 180 + stop / ASCENT_RATE : 0);
			float bottomStart = depth / DESCENT_RATE;
			// Keeps the bottom end from coming before arrival; then a short dive time draws a
			// profile longer than that time.
			float bottomEnd = Math.max(bottomStart, profile.getDiveTime() - ascent);
			points.add(new PointF(0, 0));
			points.add(new PointF(bottomStart, depth));
			points.add(new PointF(bottomEnd, depth));
			if (stop > 0) {
				points.add(new PointF(bottomEnd + (depth - stop) / ASCENT_RATE, stop));
				points.add(new PointF(bottomEnd + (depth - stop) / ASCENT_RATE + 180, stop));
			}
			points.add(new PointF(bottomEnd + ascent, 0));
		}
	}
}
