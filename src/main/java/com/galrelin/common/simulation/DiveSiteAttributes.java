package com.galrelin.common.simulation;

/**
 * Attributes of a dive site that the models depend on.
 */
public class DiveSiteAttributes {
	public enum WaterType { Salt, Fresh }
}
