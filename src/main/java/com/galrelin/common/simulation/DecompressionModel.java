/*
 * Tracks inert-gas loading in sixteen tissue compartments and derives ceilings and a staged ascent
 * from it. setEnvironment must run before configure, because configure builds every compartment
 * from a GasMix using the stored surface pressure. The other calculation methods read the
 * compartments, so they need configure to have run first. stepCeiling advances the live loadings
 * over a time step and reports the extreme ceiling and limit. calculateDecoTime simulates travel
 * and stops to fill the stage list that getStage reads back, then puts tissue pressures and
 * saturations back. calculateDeepestStop serves both paths and overwrites peakCeiling on each
 * call.
 */
package com.galrelin.common.simulation;

import java.util.ArrayList;
import java.util.List;

public class DecompressionModel {
	private float surfacePressure;
	private float pressurePerMeter;
	/**
	 * Sixteen slots, filled only by configure; until then every slot is null and any method that
	 * loops over them throws.
	 */
	private Compartment[] compartments;
	/**
	 * Rebuilt from scratch by each calculateDecoTime call and holds the stops in the order they
	 * were simulated, deepest first.
	 */
	private List<DecoStop> stages;
	private float initialPressure;
	private float inspiredFraction;
	/**
	 * Shared scratch value: calculateDeepestStop resets and raises it, and calculateDecoTime saves
	 * and restores it around its simulation.
	 */
	private float peakCeiling;
	
	public DecompressionModel() {
		compartments = new Compartment[16];
		stages = new ArrayList<DecoStop>();
		initialPressure = 0;
		inspiredFraction = 0;
		peakCeiling = 0;
	}
	public float getSurfacePressure() { return surfacePressure; }
	
	/**
	 * Scans the compartments and returns one combined stop: the greatest stop depth, the longest
	 * time among compartments sharing that depth, and the highest peak. If no compartment is above
	 * saturation 1, it returns depth 0 and time 0.
	 */
	public DecoStop calculateDeepestStop(float depth, float boundDepth, float stopIncrement, float gasEndDepth, float startFraction, float endFraction) {
		float stopDepth = 0;
		float stopTime = 0;
		peakCeiling = 0;
		
		for(int index = 0; index < 16; ++index) {
			// Compartments at or below saturation 1 add nothing, not even to the peak.
			if(compartments[index].saturation > 1.0f) {
				DecoStop stop = compartments[index].calculateStop(surfacePressure, pressurePerMeter, inspiredFraction, initialPressure, boundDepth, stopIncrement, gasEndDepth, startFraction, endFraction);
				if(peakCeiling < stop.peak)
					peakCeiling = stop.peak;
				if(stop.depth > stopDepth) {
					stopDepth = stop.depth;
					stopTime = stop.time;
				} else if(stop.depth == stopDepth) {
					if(stop.time > stopTime)
						stopTime = stop.time;
				}
			}
		}
		
		DecoStop deepest = new DecoStop();
		deepest.depth = stopDepth;
		deepest.time = stopTime;
		deepest.peak = peakCeiling;
		return deepest;
	}
	
	public Compartment getCompartment(int index) {
		// Out-of-range indexes give null rather than throwing.
		return index >= 0 && index < 16 ? compartments[index] : null;
	}
	
	/*
	 * Calculate the nitrogen exposure ceiling over a short period
	 */
	public CeilingResult stepCeiling(float depth, float decoFraction, float duration) {
		CeilingResult calc = new CeilingResult();
		// Starts above any limit that configure assigns (299), so the first compartment's limit
		// always replaces it; highestLimit stays 0 if every ceiling is 0 or below.
		calc.lowestLimit = 300;
		calc.highestLimit = 0;
		calc.offset = 0;
		
		inspiredFraction = decoFraction;
		
		final float vaporPressure = 0.0627f; // Vapor pressure constant
		
		// The caller passes seconds, so 90 becomes 1.5 minutes for the half-time exponent.
		duration = duration / 60; // Convert to minutes
		
		// Calculate ambient and inspired pressures based on depth and gas fractions
		float ambientPressure = depth > 0 ? (depth * pressurePerMeter + surfacePressure) : surfacePressure; // Ambient pressure at depth
		// Vapor is taken off the ambient pressure before the gas fraction is applied, and the
		// reduced value is also what calculateCeiling receives.
		ambientPressure -= vaporPressure; // Subtract the water vapor pressure
		float inspiredPressure = ambientPressure * decoFraction; // inspired pressure at depth
		
		// Step calculation
		for(int index = 0; index < 16; ++index) {
			compartments[index].inspiredPressure = inspiredPressure; // Set inspired pressure
			float inspiredPressureDiff = inspiredPressure - compartments[index].tissuePressure; // Pressure difference from inspired pressure to current pressure
			
			// Fraction of the gap still left after the step; with a 5-minute half-time and 1
			// minute, 2^-0.2 ≈ 0.87, so tissue closes about 13% of the gap to inspired pressure.
			float step = (float)Math.pow(2, -duration / compartments[index].halfTime);
			float nextPressure = compartments[index].tissuePressure + inspiredPressureDiff * (1.0f - step);
			
			// Stays true while tissue is still below the inspired pressure after this step.
			compartments[index].ongassing = nextPressure < inspiredPressure;
			compartments[index].tissuePressure = nextPressure;
			
			float ceiling = compartments[index].calculateCeiling(ambientPressure, initialPressure);
			if(ceiling > calc.highestLimit)
				calc.highestLimit = ceiling;
			
			float limit = compartments[index].getLimit();
			if(limit < calc.lowestLimit)
				calc.lowestLimit = limit;
		}
		
		return calc;
	}
	
	/**
	 * Must precede configure, which bakes surfacePressure into each compartment's mValueIntercept.
	 */
	public void setEnvironment(float surfacePressure, float pressurePerMeter) {
		this.surfacePressure = surfacePressure;
		this.pressurePerMeter = pressurePerMeter;
	}
	
	/**
	 * Replaces every compartment with a new one, which discards earlier loadings unless the GasMix
	 * supplies its own.
	 */
	public void configure(GasMix gasMix) {
		initialPressure = gasMix.getInitialPressure();
		inspiredFraction = gasMix.getInspiredFraction();
		
		// Initialize all internal objects from GasMix
		for(int index = 0; index < 16; ++index) {
			compartments[index] = new Compartment();
			compartments[index].halfTime = gasMix.getCoefficient(index, 0);
			compartments[index].surfaceMValue = gasMix.getCoefficient(index, 1);
			compartments[index].mValueSlope = gasMix.getCoefficient(index, 2);
			compartments[index].extraCoefficient = gasMix.getCoefficient(index, 3);
			// Chosen so that slope * surfacePressure + intercept gives back surfaceMValue at the
			// surface.
			compartments[index].mValueIntercept = compartments[index].surfaceMValue - compartments[index].mValueSlope * surfacePressure;
			compartments[index].inspiredPressure = initialPressure;
			compartments[index].limit = 299;
			compartments[index].saturation = 0;
			compartments[index].ongassing = false;
			
			// Without stored loadings, each compartment starts in equilibrium at the initial
			// pressure.
			if(gasMix.hasLoadings())
				compartments[index].tissuePressure = gasMix.getLoading(index);
			else
				compartments[index].tissuePressure = initialPressure;
		}
	}
	
	public float getPressurePerMeter() {
		return pressurePerMeter;
	}
	
	/**
	 * Simulates the ascent stop by stop on the live compartments and returns the sum of stop
	 * times. Tissue pressure, saturation and peakCeiling are restored at the end; the stage
	 * list is rebuilt.
	 */
	public float calculateDecoTime(float depth, float boundDepth, float stopIncrement, float gasEndDepth,
			float startFraction, float endFraction) {
		// Setup internals
		stages.clear();
		// The whole ascent uses the current inspired fraction; it does not change along the way.
		float decoFraction = inspiredFraction;
		
		// Record current loadings
		float[][] decoLoading = new float[16][2];
		float curPeak = peakCeiling;
		for(int index = 0; index < 16; ++index) {
			decoLoading[index][0] = compartments[index].tissuePressure;
			decoLoading[index][1] = compartments[index].saturation;
		}
		
		// See what our initial stop is
		DecoStop firstStop = calculateDeepestStop(depth, boundDepth, stopIncrement, gasEndDepth, startFraction, endFraction);
		float totalStopTime = 0;
		// A depth of 0 means nothing is needed, and the stage list stays empty.
		if(firstStop.depth > 0) {
			DecoStop stop = firstStop;
			float startDecoDepth = depth;
			
			// Loop, creating new deco stops based on the first
			while(true) {
	
				// Six seconds per metre: going from 30 m to 21 m takes 9 * 6 = 54 s.
				float travelSeconds = (startDecoDepth - stop.depth) * 6f; // Rate for 10m/min
				// Travel is modelled as one step at the midpoint depth, for example (30 + 21) / 2
				// = 25.5 m.
				float travelDepth = (startDecoDepth + stop.depth) / 2;
				
				totalStopTime += stop.time;
				startDecoDepth = stop.depth;
				
				// Step-trackers
				float ambientPressure;
				float inspiredPressure;
				float inspiredPressureDiff;
				float nextPressure;
				float step;
				
				// calculate travel stop
				ambientPressure = travelDepth > 0 ? (travelDepth * pressurePerMeter + surfacePressure) : surfacePressure; // Ambient pressure at depth
				// Here vapor pressure is subtracted after the fraction is applied, not from
				// ambient as in stepCeiling.
				inspiredPressure = ambientPressure * decoFraction - 0.0627f; // inspired pressure at depth, less the water vapor pressure
				
				// Step calculation
				for(int index = 0; index < 16; ++index) {
					inspiredPressureDiff = inspiredPressure - compartments[index].tissuePressure; // Pressure difference from inspired pressure to current pressure
					step = (float)Math.pow(2, -(travelSeconds / 60.0f) / compartments[index].halfTime);
					nextPressure = compartments[index].tissuePressure + inspiredPressureDiff * (1.0f - step);
					
					compartments[index].tissuePressure = nextPressure;
					compartments[index].inspiredPressure = inspiredPressure;
					// Above the surface M-value, saturation runs from 1 at surfaceMValue to 2 at
					// the M-value for this ambient pressure. Below it, saturation runs from 0 at
					// the initial pressure to 1 at surfaceMValue.
					if(compartments[index].tissuePressure > compartments[index].surfaceMValue){
						//Supersaturated
						compartments[index].saturation =
								(compartments[index].tissuePressure - compartments[index].surfaceMValue) / (compartments[index].mValueSlope * ambientPressure + compartments[index].mValueIntercept - compartments[index].surfaceMValue) + 1;
					}
					else{
						//Undersaturated
						compartments[index].saturation = (compartments[index].tissuePressure - initialPressure)/(compartments[index].surfaceMValue - initialPressure);
					}
					// Tissue below the initial pressure would give a negative ratio, so it is
					// clamped to 0.
					if(compartments[index].saturation < 0){
						compartments[index].saturation = 0;
					}
				}
				
				// calculate deco stop
				ambientPressure = startDecoDepth > 0 ? (startDecoDepth * pressurePerMeter + surfacePressure) : surfacePressure; // Ambient pressure at depth
				inspiredPressure = ambientPressure * decoFraction - 0.0627f; // inspired pressure at depth, less the water vapor pressure
							
				// Step calculation
				for(int index = 0; index < 16; ++index) {
					inspiredPressureDiff = inspiredPressure - compartments[index].tissuePressure; // Pressure difference from inspired pressure to current pressure
					// Stop time is treated as seconds, like travelSeconds, and divided by 60 to
					// get minutes.
					step = (float)Math.pow(2, -(stop.time / 60f) / compartments[index].halfTime);
					nextPressure = compartments[index].tissuePressure + inspiredPressureDiff * (1.0f - step);
						
					compartments[index].tissuePressure = nextPressure;
					compartments[index].inspiredPressure = inspiredPressure;
					if(compartments[index].tissuePressure > compartments[index].surfaceMValue){
						//Supersaturated
						compartments[index].saturation =
								(compartments[index].tissuePressure - compartments[index].surfaceMValue) / (compartments[index].mValueSlope * ambientPressure + compartments[index].mValueIntercept - compartments[index].surfaceMValue) + 1;
					}
					else{
						//Undersaturated
						compartments[index].saturation = (compartments[index].tissuePressure - initialPressure)/(compartments[index].surfaceMValue - initialPressure);
					}
					if(compartments[index].saturation < 0){
						compartments[index].saturation = 0;
					}
				}
				
				stages.add(stop);
				
				// calculate the next stop
				stop = calculateDeepestStop(startDecoDepth, stop.depth, stopIncrement, gasEndDepth, startFraction, endFraction);
				// Ends on a depth of 0 or less, and also on NaN, since NaN > 0 is false.
				if(!(stop.depth > 0))
					break;
			}
		}
		
		// Replace previous loadings
		for(int index = 0; index < 16; ++index) {
			compartments[index].tissuePressure = decoLoading[index][0];
			compartments[index].saturation = decoLoading[index][1];
		}
		peakCeiling = curPeak;
		return totalStopTime;
	}
	
	/**
	 * Passes time as the bound depth and as the last argument, endFraction as the stop increment,
	 * and 1 for the gas end depth and start fraction.
	 */
	public DecoStop calculateFirstStop(float depth, float time, float endFraction) {
		return calculateDeepestStop(depth, time, endFraction, 1, 1, time);
	}
	
	public DecoStop getStage(int index) { return stages != null && index >= 0 && index < stages.size() ? stages.get(index) : null; }
	
	public CeilingResult calculateCeiling(float depth, float fraction) {
		// Advances the live loadings by a one-second step.
		return stepCeiling(depth, fraction, 1);
	}
	
	public float calculateDecoTimeAt(float depth, float boundDepth, float stopIncrement) {
		
		// Uses boundDepth both as the bound and as the end fraction, with 1 for the gas end depth
		// and start fraction.
		return calculateDecoTime(depth, boundDepth, stopIncrement, 1, 1, boundDepth);
	}
	
	public int getStageCount() {
		return stages == null ? 0 : stages.size();
	}
	
	public float getInspiredFraction() {return inspiredFraction;}
	
	public float getInitialPressure() { return initialPressure; }
}
