package com.galrelin.common.simulation;

// Result of a ceiling calculation
public class CeilingResult {
	/**
	 * Lowest compartment limit; stepCeiling starts it at 300.
	 */
	public float lowestLimit;
	public float highestLimit;
	public float offset;
}
