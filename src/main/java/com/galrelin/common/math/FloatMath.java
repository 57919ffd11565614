package com.galrelin.common.math;

public class FloatMath {
    /**
     * The lower bound min is checked first, so a value below min returns min.
     */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
    /**
     * Strict comparison, so a difference exactly equal to epsilon does not count as near.
     */
    public static boolean isNear(float value, float other, float epsilon) {
        return Math.abs(value - other) < epsilon;
    }
}
