/*
 * Holds one dive sample: the raw sensor reading plus depth history, gas, decompression, oxygen,
 * GPS, event and alarm state. A caller pushes this state in through the setters and reads it all
 * back through getValue by DiveField. Depth and partial pressures are worked out on each read from
 * the stored pressure and mix, so they change once initialize installs a model. updateFromPrevious
 * reads this sample's depth and time, so setSample must run before it, and so must initialize when
 * model-based depth is wanted.
 */
package com.galrelin.common.sdc.simulation;

import com.galrelin.common.bluebuddy.data.SensorSample;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.CeilingResult;
import com.galrelin.common.simulation.Compartment;
import com.galrelin.common.simulation.DecoStop;
import com.galrelin.common.simulation.DecompressionModel;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.DiveSample;
import com.galrelin.common.simulation.EventType;
import com.galrelin.common.simulation.GasMix;
import com.galrelin.common.simulation.SimulationHub;
import com.galrelin.common.divelog.log.LogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This is one dive sample built from a raw sensor reading. Ascent rate, average depth and max
 * depth are only set by updateFromPrevious. isAlarmActive for concrete types reads reachedStates, which
 * only setAlarms creates.
 */
class DiveSimulation implements DiveSample {
	//Sensor data
	private SensorSample sensorData;
	private int sampleCount;
	private float currentTime;
	
	private double gpsLatitude;
	private double gpsLongitude;
	private double gpsAltitude;
	private float gpsAccuracy;
	private float compassHeading;
	
	//Current gas mix
	private float airMixO2;

	//Depth related data
	private float[] ascentRates;
	private float averageDepth;
	private float maxDepth;
	private DecompressionModel decoModel;
	
	//Deco data
	private CeilingResult ceilingResult;
	private int leadingCompartment;
	/**
	 * Elapsed time at the current stop, shared by the safety, deep and deco remaining-time fields.
	 * setSafetyStop and setDecoSchedule both write it, so the later call wins.
	 */
	private float firstStopElapsed;
	private float safetyStopDepth;
	private float safetyStopTime;
	private float deepStopDepth;
	private float deepStopTime;
	private DecoStop[] decoStops;
	private float decoScheduleTime;
	
	//CNS information
	private float cnsLevel;
	private float oxygenToxicityUnits;
	private float oxygenToxicityLoad;
	private float oxygenToxicityTime;
	
	private EventType event;
	private AlarmType currentAlarm;
	private List<AlarmType> reachedStates;

	public DiveSimulation(SensorSample sensorSample) {
		sensorData = sensorSample;
		event = EventType.Nothing;
	}

	@Override
	public float getValue(DiveField field) {
		float result;
		
		switch(field) {
			case CurrentDepth:
				if (decoModel == null) {
					// Without a model, each 100 of pressure above 1000 is one unit of depth: 2000
					// gives 10, and 1000 or less gives 0.
					result = 1000 < sensorData.pressure ? (sensorData.pressure - 1000) / 100.0f : 0;
				}
				else {
					// Pressure is scaled by 980.65 and turned into depth with the model's surface
					// pressure and per-meter pressure. A reading below surface pressure comes out
					// negative and is clamped next.
					result = (sensorData.pressure / 980.65f - decoModel.getSurfacePressure()) / decoModel.getPressurePerMeter();	
				}
				result = result < 0 ? 0 : result;
				break;
			case CurrentTime:
				result = currentTime;
				break;
			case AmbientPressure:
				// A reading of 0 or less reports 1000 instead, so the partial pressures below
				// never multiply by a zero or negative pressure.
				result = 0 < sensorData.pressure ? sensorData.pressure : 1000;
				break;
			case WaterTemperature:
				result = sensorData.temperature;
				break;
			case AscentRate:
				if (ascentRates != null) {
					// Index 2 holds the mean of the last three rates, so it is preferred over the
					// single latest rate in index 0.
					if (ascentRates.length >= 3) result = ascentRates[2];
					else if (ascentRates.length >= 1) result = ascentRates[0];
					else result = 0;
				}
				else {
					result = 0;
				}
				break;
			case AverageDepth:
				result = averageDepth;
				break;
			case MaxDepth:
				result = maxDepth;
				break;
			case PPO2:
				// Fraction times ambient pressure over 1000: a mix of 0.21 at 2000 gives 0.42.
				result = getValue(DiveField.AirMixO2) * getValue(DiveField.AmbientPressure) / 1000;
				break;
			case PPHe:
				result = getValue(DiveField.AirMixHe) * getValue(DiveField.AmbientPressure) / 1000;
				break;
			case PPN2:
				result = getValue(DiveField.AirMixN2) * getValue(DiveField.AmbientPressure) / 1000;
				break;
			case AirMixO2:
				result = airMixO2;
				break;
			case AirMixHe:
				// Helium is always 0 here, so AirMixN2 is simply 1 minus the oxygen fraction.
				result = 0;
				break;
			case AirMixN2:
				result = 1 - getValue(DiveField.AirMixO2) - getValue(DiveField.AirMixHe);
				break;
			case LeadingCompartment:
				result = leadingCompartment;
				break;
			case NoDecoTime:
				// Both ceiling fields read the CeilingResult given to initialize; before that,
				// no-deco time reports 299 and load reports 0.
				result = ceilingResult == null ? 299.0f : ceilingResult.lowestLimit;
				break;
			case CompartmentLoad:
				result = ceilingResult == null ? 0 : ceilingResult.highestLimit;
				break;
			case DecoCeiling:
				result = hasDecoStops() ? decoStops[0].depth : 0;
				break;
			case DecoFirstStopTime:
				result = hasDecoStops() ? decoStops[0].time : 0;
				break;
			case DecoCeilingDistance:
				// Positive while the diver is below the first stop: a depth of 8 with a stop at 6
				// gives 2.
				result = hasDecoStops() ? getValue(DiveField.CurrentDepth) - decoStops[0].depth : 0;
				break;
			case DecoRealCeiling:
				result = hasDecoStops() ? decoStops[0].peak : 0;
				break;
			case OxygenCenteralNervousSystemLevel:
				result = cnsLevel;
				break;
			case OxygenToxicityUnits:
				result = oxygenToxicityUnits;
				break;
			case OxygenToxicityLoad:
				result = oxygenToxicityLoad;
				break;	
			case OxygenToxicityTimeRemaining:
				result = cnsLevel == 0 ? 299.0f : oxygenToxicityTime;
				break;
			case SafetyStopDepth:
				result = safetyStopDepth;
				break;
			case SafetyStopTime:
				result = safetyStopTime;
				break;
			case SafetyStopTimeRemaining:
				// Not clamped, so this goes negative once the elapsed stop time passes the stop
				// time.
				result = safetyStopTime - firstStopElapsed;
				break;
			case DeepStopDepth:
				result = deepStopDepth;
				break;
			case DeepStopTime:
				result = deepStopTime;
				break;
			case DeepStopTimeRemaining:
				result = deepStopTime - firstStopElapsed;
				break;
			case GpsLatitude:
				// GPS values are stored as doubles but narrowed to float on read, losing
				// precision; toLogEntry keeps the doubles.
				result = (float)gpsLatitude;
				break;
			case GpsLongitude:
				result = (float)gpsLongitude;
				break;
			case GpsAccuracy:
				result = gpsAccuracy;
				break;
			case GpsAltitude:
				result = (float)gpsAltitude;
				break;
			case CompassHeading:
				result = compassHeading;
				break;
			case DecoFirstStopTimeCompleted:
				result = firstStopElapsed;
				break;
			case DecoFirstStopTimeRemaining:
				if (hasDecoStops()) {
					result = Math.max(decoStops[0].time - firstStopElapsed, 0);
					break;
				}
				//Without deco stops the total ascent time is reported
			case DecoTotalAscentTime: 
				// Each unit of current depth adds 6: a schedule time of 4 with 1 elapsed at depth
				// 10 gives 4 - 1 + 60 = 63.
				result = decoScheduleTime - firstStopElapsed + getValue(DiveField.CurrentDepth) * 6;
				break;
			case Event:
				result = event.ordinal();
				break;
			default:
				result = 0;
				break;
		}
		
		return result;
	}

	@Override
	public float getValue(DiveField field, int index) {
		float result;
		switch(field) {
			case AscentRate:				
				// A null array or an index outside it falls back to the preferred rate from the
				// single-field read.
				if (ascentRates == null || index < 0 || index >= ascentRates.length) result = getValue(field);
				else result = ascentRates[index];
				break;
			case Event:
				// Acts as a one-hot flag: 1 only for the index equal to the current event's
				// ordinal.
				result = index == event.ordinal() ? 1 : 0;
				break;
			default:
				result = getValue(field);
				break;
		}
		
		return result;
	}
	
	@Override
	public int getSampleCount() {
		return sampleCount;
	}
	
	@Override
	public Compartment getCompartment(int index) {
		// Reads compartments from the copy built in initialize, not from the model passed to it;
		// returns null before initialize.
		return decoModel != null ? decoModel.getCompartment(index) : null;
	}
	
	public void setGpsFix(double latitude, double longitude, double altitude, float accuracy, float heading) {
		gpsLatitude = latitude;
		gpsLongitude = longitude;
		gpsAccuracy = accuracy;
		gpsAltitude = altitude;
		compassHeading = heading;
	}
	
	public void setAirMixO2(float o2) {
		airMixO2 = o2;
	}
	
	public void setSafetyStop(float safetyStopDepth, float safetyStopTime, float safetyStopElapsed) {
		this.safetyStopDepth = safetyStopDepth;
		this.safetyStopTime = safetyStopTime;
		this.firstStopElapsed = safetyStopElapsed;
	}
	
	public void setSample(int index, float currentTime) {
		sampleCount = index;
		this.currentTime = currentTime;
	}	
	
	public void setOxygenStatus(SimulationHub simulation)
	{
		if (simulation != null) {
			cnsLevel = simulation.getCnsLevel();
			oxygenToxicityUnits = simulation.getOtu();
			oxygenToxicityLoad = simulation.getCns();
			// Negative remaining time from the hub is stored as 0. A null hub leaves all oxygen
			// values unchanged.
			oxygenToxicityTime = Math.max(simulation.getOxygenToxicityTimeRemaining(), 0);
		}
	}
	
	public void setEvent(EventType event) {
		this.event = event;
	}

	public void updateFromPrevious(DiveSample previous) {
		if (previous == null) {
			ascentRates = new float[] { 0, 0, 0 };
			averageDepth = 0;
			maxDepth = getValue(DiveField.CurrentDepth);	
		}
		else {		
			ascentRates = new float[3];
			// Depth change over the time since the previous sample, positive when rising: going
			// from 12 at time 10 to 10 at time 12 gives 1. Equal times divide by zero and yield
			// infinity or NaN.
			ascentRates[0] = (previous.getValue(DiveField.CurrentDepth) - getValue(DiveField.CurrentDepth)) /
				(getValue(DiveField.CurrentTime) - previous.getValue(DiveField.CurrentTime));
			ascentRates[1] = (previous.getValue(DiveField.AscentRate, 0) + ascentRates[0]) / 2;
			ascentRates[2] = (previous.getValue(DiveField.AscentRate, 1) + previous.getValue(DiveField.AscentRate, 0) + ascentRates[0]) / 3;
			// This is a time-weighted running mean, the current depth weighted by the time since
			// the previous sample. A previous average of 10 at time 4 plus a depth of 15 at time 6
			// gives (40 + 15 * 2) / 6 = 11.67. A current time of 0 makes this float division yield
			// infinity or NaN.
			averageDepth = (previous.getValue(DiveField.AverageDepth) * previous.getValue(DiveField.CurrentTime) + getValue(DiveField.CurrentDepth) * (getValue(DiveField.CurrentTime) - previous.getValue(DiveField.CurrentTime))) / getValue(DiveField.CurrentTime);
			maxDepth = Math.max(getValue(DiveField.CurrentDepth), previous.getValue(DiveField.MaxDepth));
		}
	}
	
	public void setDecoSchedule(DecompressionModel model, float firstStopElapsed, float scheduleTime) {
		// One entry per model stage, holding whatever getStage returns. A model with no stages
		// leaves hasDecoStops false.
		decoStops = new DecoStop[model.getStageCount()];
		for (int i = 0; i < decoStops.length; i++) {
			decoStops[i] = model.getStage(i);
		}
		
		decoScheduleTime = scheduleTime;
		this.firstStopElapsed = firstStopElapsed;
	}
	
	public void initialize(DecompressionModel model, CeilingResult ceiling) {
		this.ceilingResult = ceiling;
		GasMix mix = new GasMix(model);
		
		// A separate model with the same surface pressure and per-meter pressure as the one
		// passed, so depth conversion in getValue follows that environment.
		decoModel = new DecompressionModel();
		decoModel.setEnvironment(model.getSurfacePressure(), model.getPressurePerMeter());
		decoModel.configure(mix);
		decoModel.stepCeiling(0, mix.getInspiredFraction(), 0);

		//Pick the compartment that limits the dive the most
		leadingCompartment = 0;
		float minimumCompartment = 299.0f;
		// Walks the first 16 compartments of the passed model, so that model needs at least that
		// many. A compartment whose limit is lower than every earlier limit, starting from 299,
		// takes the lead unless it is below saturation 1 while the lead is above it. Otherwise,
		// one above saturation 1 takes the lead if it is critical and the lead is not, or if it is
		// more saturated. Otherwise, one at or below 1 takes the lead only if it is critical, the
		// lead is not, and the lead's saturation is below 1.
		for (int i = 0; i < 16; i++) {
			Compartment data = model.getCompartment(i);

			if (data.limit < minimumCompartment) {
				minimumCompartment = data.limit;
				if (leadingCompartment < 0) leadingCompartment = i;
				else if (!(data.saturation < 1 && model.getCompartment(leadingCompartment).saturation > 1)) leadingCompartment = i;
			}
			else if (data.saturation > 1) {
				if (leadingCompartment == -1) leadingCompartment = i;
				else leadingCompartment = (data.critical && !model.getCompartment(leadingCompartment).critical) || data.saturation > model.getCompartment(leadingCompartment).saturation ? i : leadingCompartment;
			}
			else if (leadingCompartment <= -1) {}
			else leadingCompartment = (data.critical  && !model.getCompartment(leadingCompartment).critical && model.getCompartment(leadingCompartment).saturation < 1) ? i : leadingCompartment;
		}
		
	}
	
	public void setAlarms(GasMixEntry[] alarms) {
		// Each call replaces the reached list and resets the current alarm, so both reflect only
		// the entries passed last.
		reachedStates = new ArrayList<AlarmType>();
		currentAlarm = AlarmType.None;
		// The first active, unconsumed alarm in array order becomes the current state; every
		// active alarm counts as reached.
		for (int i = 0; i < alarms.length; i++) {
			if (alarms[i].active) {
				reachedStates.add(alarms[i].getAlarm());
				if (currentAlarm == AlarmType.None && !alarms[i].consumed) currentAlarm = alarms[i].getAlarm();
			}
		}
	}
	
	@Override
	public boolean isAlarmActive(AlarmType alarm) {
		// None and Any test the current alarm, and Deco tests for stops. Every other type checks
		// the reached list, so an active but consumed alarm still reports true here without being
		// current.
		return alarm == AlarmType.None ? !hasAlarm() : alarm == AlarmType.Any ? hasAlarm() : alarm == AlarmType.Deco ? hasDecoStops() : reachedStates.contains(alarm);
	} 

	@Override
	public boolean hasDecoStops() {
		return decoStops != null && decoStops.length > 0;
	}
	
	@Override
	public boolean hasAlarm() {
		return currentAlarm != AlarmType.None;
	}
	
	@Override
	public AlarmType getAlarmType() {
		return currentAlarm;	
	}

	public LogEntry toLogEntry() {
		return new LogEntry(currentTime, event.ordinal(), gpsLatitude, gpsLongitude);
	}
}
