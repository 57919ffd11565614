/*
 * Holds the measured side of a log: totals, plan settings, tanks, index-aligned sample lists and
 * events. writeFields turns each depth point into a sample element that also carries the
 * temperature and heading at the same index when those lists are long enough, and writes events as
 * nested LogEntry objects. readFields replaces every list with a new one, so reading never appends
 * to old data. LogUtils.recalculate reads depth, time, the first tank, calculated and planOption,
 * and adds points to the depth list.
 */
package com.galrelin.common.divelog.log;

import android.graphics.PointF;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.simulation.tank.TankInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The measured part of a log: depth and time, tanks, and the recorded samples. Depth points hold
 * the time in seconds as x and the depth in metres as y.
 */
public class DiveLogProfile extends Serializable {
	private float maxDepth;
	private float diveTime;
	private float surfaceInterval;
	/**
	 * When set, LogUtils.recalculate fills a dive time or maximum depth of 0 from the
	 * no-decompression limit of the other.
	 */
	private boolean calculated;
	/**
	 * Equal to LogUtils.PLAN_SAFETY_STOP, it makes recalculate add a stop at 5 m to the drawn
	 * ascent.
	 */
	private int planOption;
	private List<TankInformation> tanks;
	/**
	 * Temperatures and headings share this list's indices; a shorter list just leaves the later
	 * samples without that value.
	 */
	private List<PointF> depthProfile;
	private List<Float> temperatures;
	private List<Float> headings;
	private List<DiveLogEvent> events;

	public DiveLogProfile() {
		tanks = new ArrayList<TankInformation>();
		depthProfile = new ArrayList<PointF>();
		temperatures = new ArrayList<Float>();
		headings = new ArrayList<Float>();
		events = new ArrayList<DiveLogEvent>();
	}

	public float getMaxDepth() { return maxDepth; }
	public void setMaxDepth(float maxDepth) { this.maxDepth = maxDepth; }
	/** Seconds. */
	public float getDiveTime() { return diveTime; }
	public void setDiveTime(float diveTime) { this.diveTime = diveTime; }
	/** Seconds. */
	public float getSurfaceInterval() { return surfaceInterval; }
	public void setSurfaceIntervalTime(float surfaceInterval) { this.surfaceInterval = surfaceInterval; }
	/** Set on plans whose depth or time is worked out from the other. */
	public boolean isCalculated() { return calculated; }
	public void setCalculated(boolean calculated) { this.calculated = calculated; }
	public int getPlanOption() { return planOption; }
	public void setPlanOption(int planOption) { this.planOption = planOption; }
	public int getTankCount() { return tanks.size(); }
	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to getTankCount() - 1.
	 */
	public TankInformation getTank(int index) { return tanks.get(index); }
	public void addTank(TankInformation tank) { tanks.add(tank); }
	public List<PointF> getDepthProfile() { return depthProfile; }
	public void setDepthProfile(List<PointF> depthProfile) { this.depthProfile = depthProfile; }
	public List<Float> getTemperatures() { return temperatures; }
	public void setTemperatures(List<Float> temperatures) { this.temperatures = temperatures; }
	public void setHeadings(List<Float> headings) { this.headings = headings; }
	public void setEvents(List<DiveLogEvent> events) { this.events = events; }

	public int getSampleCount() {
		return depthProfile.size();
	}

	@Override
	public void writeFields(SerializeWriter writer) throws SerializeException {
		writer.write("max_depth", maxDepth);
		writer.write("dive_time", diveTime);
		writer.write("surface_interval", surfaceInterval);
		writer.write("calculated", calculated);
		writer.write("plan_option", planOption);
		for (TankInformation tank : tanks) {
			writer.writeObject("tank", tank);
		}
		// With three depth points and two temperatures, the third sample is written with time and
		// depth only.
		for (int i = 0; i < depthProfile.size(); i++) {
			writer.beginElement("sample");
			writer.write("time", depthProfile.get(i).x);
			writer.write("depth", depthProfile.get(i).y);
			if (i < temperatures.size()) writer.write("temperature", temperatures.get(i));
			if (i < headings.size()) writer.write("heading", headings.get(i));
			writer.endElement();
		}
		for (DiveLogEvent event : events) {
			// The cast requires every event to be a LogEntry; any other DiveLogEvent throws
			// ClassCastException here.
			writer.writeObject("event", (LogEntry) event);
		}
	}

	@Override
	public boolean readFields(SerializeReader reader) {
		ValueHolder<Float> value = new ValueHolder<Float>();
		ValueHolder<Float> depth = new ValueHolder<Float>();
		ValueHolder<Boolean> flag = new ValueHolder<Boolean>();
		ValueHolder<Integer> number = new ValueHolder<Integer>();

		if (reader.readFloat("max_depth", value) && value.get() != null) maxDepth = value.get();
		if (reader.readFloat("dive_time", value) && value.get() != null) diveTime = value.get();
		if (reader.readFloat("surface_interval", value) && value.get() != null) surfaceInterval = value.get();
		if (reader.readBoolean("calculated", flag) && flag.get() != null) calculated = flag.get();
		if (reader.readInt("plan_option", number) && number.get() != null) planOption = number.get();

		// A new list rather than clear(), so reading into a used profile drops its old tanks.
		tanks = new ArrayList<TankInformation>();
		for (Object o = reader.next(null, "tank"); o != null; o = reader.next(o, "tank")) {
			TankInformation tank = new TankInformation();
			// The tank reads its fields from the element the reader just moved to.
			tank.readFields(reader);
			tanks.add(tank);
		}
		depthProfile = new ArrayList<PointF>();
		temperatures = new ArrayList<Float>();
		headings = new ArrayList<Float>();
		for (Object o = reader.next(null, "sample"); o != null; o = reader.next(o, "sample")) {
			reader.readFloat("time", value);
			reader.readFloat("depth", depth);
			// The time goes into value, and the same holder is reused for temperature and heading;
			// each of those is added only when its read reports the field present.
			depthProfile.add(new PointF(value.get(), depth.get()));
			if (reader.readFloat("temperature", value)) temperatures.add(value.get());
			if (reader.readFloat("heading", value)) headings.add(value.get());
		}
		events = new ArrayList<DiveLogEvent>();
		for (Object o = reader.next(null, "event"); o != null; o = reader.next(o, "event")) {
			// Events always come back as LogEntry objects.
			LogEntry event = new LogEntry();
			event.readFields(reader);
			events.add(event);
		}
		return true;
	}
}
