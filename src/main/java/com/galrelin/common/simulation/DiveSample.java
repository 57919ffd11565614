/*
 * Gives read access to one sample: its field values, the tissue compartments, and the alarm and
 * decompression state reached at that point.
 */
package com.galrelin.common.simulation;

/**
 * One sample of the dive computer: the sensor reading with the model state worked out from it.
 */
public interface DiveSample {
	public float getValue(DiveField field);
	public float getValue(DiveField field, int index);
	public int getSampleCount();
	public Compartment getCompartment(int index);
	public boolean isAlarmActive(AlarmType alarm);
	public boolean hasDecoStops();
	public boolean hasAlarm();
	public AlarmType getAlarmType();
}
