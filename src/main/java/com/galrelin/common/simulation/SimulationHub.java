/*
 * Accumulates oxygen exposure over a dive in steps. setEnvironment must be called first: with zero
 * pressures every step sees PPO2 0 and only decays the load. Each step adds CNS load and OTU at
 * the step's PPO2, or lets the CNS load decay when PPO2 is at most 0.5. setLoads carries earlier
 * values over, and reset clears them.
 */
package com.galrelin.common.simulation;

/**
 * Oxygen toxicity model: CNS load as the fraction used of the NOAA single exposure limits, and
 * oxygen tolerance units (OTU). Depth in metres, time in seconds.
 */
public class SimulationHub {
	// NOAA single exposure limits in minutes for PPO2 0.6, 0.7, ... 1.6
	private static final float[] CNS_LIMITS = { 720, 570, 450, 360, 300, 240, 210, 180, 150, 120, 45 };
	// Half-time of the CNS load on the surface, in minutes
	private static final float CNS_HALF_TIME = 90;

	private float surfacePressure;
	private float pressurePerMeter;
	private float cns;
	private float otu;
	private float cnsLevel;

	public void setEnvironment(float surfacePressure, float pressurePerMeter) {
		this.surfacePressure = surfacePressure;
		this.pressurePerMeter = pressurePerMeter;
	}

	public void reset() {
		cns = 0;
		otu = 0;
		cnsLevel = 0;
	}

	public void setLoads(float cns, float otu) {
		this.cns = cns;
		this.otu = otu;
	}

	public void step(float depth, float oxygenFraction, float seconds) {
		float minutes = seconds / 60;
		float ppo2 = oxygenFraction * (surfacePressure + depth * pressurePerMeter);
		if (ppo2 > 0.5f) {
			// Limit interpolated between the table steps, 720 min below 0.6 and 45 min above 1.6
			float index = Math.max(0, Math.min(CNS_LIMITS.length - 1, (ppo2 - 0.6f) * 10));
			// Capped at the second-last entry so low + 1 stays inside the table; index 10 then
			// interpolates fully to 45.
			int low = Math.min((int)index, CNS_LIMITS.length - 2);
			float limit = CNS_LIMITS[low] + (CNS_LIMITS[low + 1] - CNS_LIMITS[low]) * (index - low);
			cnsLevel = 1 / limit;
			cns += cnsLevel * minutes;
			// At PPO2 1.0 the factor is 1, which is one unit per minute.
			otu += minutes * (float)Math.pow((ppo2 - 0.5f) / 0.5f, 0.83);
		} else {
			cnsLevel = 0;
			// This also applies under water whenever PPO2 is at most 0.5, and 90 minutes halve the
			// load. OTU never decays.
			cns *= (float)Math.pow(2, -minutes / CNS_HALF_TIME);
		}
	}

	/**
	 * Accumulated CNS load, 1 at the limit.
	 */
	public float getCns() {
		return cns;
	}

	public float getOtu() {
		return otu;
	}

	/**
	 * CNS load gained per minute at the last step's PPO2; 0 when none is gained.
	 */
	public float getCnsLevel() {
		return cnsLevel;
	}

	/**
	 * Minutes until the CNS load reaches 1 at the present rate, at most 299.
	 */
	public float getOxygenToxicityTimeRemaining() {
		// Example: a load of 0.5 gaining 1/270 per minute leaves 135 minutes.
		return cnsLevel > 0 ? Math.min(299, (1 - cns) / cnsLevel) : 299;
	}
}
