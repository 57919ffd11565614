/*
 * Blends two floats linearly; t is unclamped, so values outside 0–1 extrapolate.
 */
package com.galrelin.common.math;

public class Interpolator {
    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }
}
