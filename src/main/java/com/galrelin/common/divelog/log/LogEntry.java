/*
 * Stores one log event, its time, code and position, and serializes it as the nested event objects
 * DiveLogProfile writes and reads. On reading, DiveLogProfile creates it with the no-argument
 * constructor and calls readFields, where a missing or null field keeps its previous value.
 */
package com.galrelin.common.divelog.log;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;

/**
 * The stored form of a dive log event: its time in seconds, the event code and where it happened.
 */
public class LogEntry extends Serializable implements DiveLogEvent {
	private float time;
	private int event;
	private double latitude;
	private double longitude;

	/**
	 * Leaves every field at 0 until readFields fills it.
	 */
	public LogEntry() {
	}

	public LogEntry(float time, int event, double latitude, double longitude) {
		this.time = time;
		this.event = event;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public void writeFields(SerializeWriter writer) throws SerializeException {
		writer.write("time", time);
		writer.write("event", event);
		writer.write("latitude", latitude);
		writer.write("longitude", longitude);
	}

	@Override
	public boolean readFields(SerializeReader reader) {
		ValueHolder<Float> value = new ValueHolder<Float>();
		ValueHolder<Integer> code = new ValueHolder<Integer>();
		ValueHolder<Double> position = new ValueHolder<Double>();
		if (reader.readFloat("time", value) && value.get() != null) time = value.get();
		if (reader.readInt("event", code) && code.get() != null) event = code.get();
		if (reader.readDouble("latitude", position) && position.get() != null) latitude = position.get();
		if (reader.readDouble("longitude", position) && position.get() != null) longitude = position.get();
		// Always reports success.
		return true;
	}
}
