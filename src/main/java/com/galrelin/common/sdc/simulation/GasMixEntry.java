/*
 * One alarm's state as read by DiveSimulation.setAlarms: active marks it reached, and consumed
 * keeps it from becoming the current alarm.
 */
package com.galrelin.common.sdc.simulation;

import com.galrelin.common.simulation.AlarmType;

class GasMixEntry {
	public boolean active;
	public float value;
	public boolean consumed;
	
	private AlarmType alarm;

	public GasMixEntry(AlarmType alarm) {
		this.alarm = alarm;
	}

	public AlarmType getAlarm() { return alarm; }

	public void activate(float cutOffValue) {
		//Activating an already active alarm has no effect
		if (!active) {
			value = cutOffValue;
			active = true;
			consumed = false;			
		}
	}

	public void deactivate() {
		if (active) {
			active = false;
			value = 0;
			consumed = false;
		}
	}

	/**
	 * The flag stays set until deactivate, or an activate from the inactive state, clears it.
	 */
	public void markConsumed() {
		consumed = true;
	}
}
