package com.galrelin.common.math;

public class FloatMath {
    /**
     * The lower bound a is checked first, so a value below a returns a.
     */
    public static float clamp(float value, float a, float b) {
        return value < a ? a : (value > b ? b : value);
    }
    /**
     * Strict comparison, so a difference exactly equal to epsilon does not count as near.
     */
    public static boolean isNear(float value, float other, float epsilon) {
        return Math.abs(value - other) < epsilon;
    }
}
