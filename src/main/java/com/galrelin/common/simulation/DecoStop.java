/*
 * A plain result holder that Compartment.calculateStop fills and returns.
 */
package com.galrelin.common.simulation;

/**
 * One decompression stop: depth in metres, time in seconds, and the unrounded ceiling depth.
 */
public class DecoStop {
	public float depth;
	public float time;
	public float peak;
}
