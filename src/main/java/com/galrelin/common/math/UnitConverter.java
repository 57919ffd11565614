/*
 * Stateless static conversions between metric and imperial units for length, pressure, mass and
 * temperature. Each is a single multiplication, except the temperature pair, which also shifts by
 * 32.
 */
package com.galrelin.common.math;

public class UnitConverter {

    /**
     * The double overload keeps the factor at full precision, while the float one rounds it to
     * float.
     */
    public static double metersToFeet(double m) {
        return 3.2808399 * m;
    }

    public static float metersToFeet(float m) {
        return 3.2808399f * m;
    }

    public static float feetToMeters(float feet) {
        return 0.3048f * feet;
    }

    public static float barToPsi(float bar) {
        return 14.503774f * bar;
    }

    public static float psiToBar(float psi) {
        return 0.068947576f * psi;
    }

    public static float gramsToOunces(float grams) {
        return 0.035273962f * grams;
    }

    public static float fahrenheitToCelsius(float fahrenheit) {
        // Subtracts before scaling: 212°F gives 180 × 5/9 = 100°C.
        return (fahrenheit - 32f) * (5f / 9f);
    }
    public static float celsiusToFahrenheit(float celsius) {
        return celsius * (9f / 5f) + 32f;
    }

    public static float kilogramsToPounds(float kg) {
        return 2.2046225f * kg;
    }

    public static float poundsToKilograms(float pounds) {
        return 0.45359236f * pounds;
    }
}
