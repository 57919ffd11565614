/*
 * Pairs a float with a zero-based index; getPosition and setFromOneBased convert to and from a
 * one-based position, so position 3 is stored as index 2.
 */
package com.galrelin.common.simulation.tank;

public class Reading {
	public float value;
	public int index;
	
	public Reading() {
	}
	
	public Reading(float value, int index) {
		setValueAndIndex(value, index);
	}
	
	public int getPosition() { return index + 1; }
	public void setValueAndIndex(float value, int index) {
		this.value = value;
		this.index = index;
	}
	
	public void setFromOneBased(float value, int position) {
		this.value = value;
		this.index = position - 1;
	}
}
