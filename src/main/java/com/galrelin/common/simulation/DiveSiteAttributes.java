/*
 * Holds only the water type, salt or fresh.
 */
package com.galrelin.common.simulation;

/**
 * Attributes of a dive site that the models need.
 */
public class DiveSiteAttributes {
	public enum WaterType {
		Salt,
		Fresh
	}
}
