package com.galrelin.common.sdc.simulation;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.compass.CompassSensor;
import com.galrelin.common.divelog.log.DiveLogEvent;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogFactory;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.storage.DiveLogStore;
import com.galrelin.common.math.UnitConverter;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.sdc.archive.WorkingSetManager;
import com.galrelin.common.sdc.archive.WorkingSetRecord;
import com.galrelin.common.sdc.archive.WorkingSetSynchronizer;
import com.galrelin.common.util.CalendarDate;
import com.galrelin.common.util.GpsProcessor;
import com.galrelin.common.util.MediaManager;
import com.galrelin.common.util.SimulationHost;
import com.galrelin.common.simulation.AlarmType;
import com.galrelin.common.simulation.CeilingResult;
import com.galrelin.common.simulation.DecoStop;
import com.galrelin.common.simulation.DecompressionModel;
import com.galrelin.common.simulation.DiveField;
import com.galrelin.common.simulation.EventType;
import com.galrelin.common.simulation.GasMix;
import com.galrelin.common.simulation.SimulationHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central dive state machine.  Consumes depth samples from a connected BlueBuddy device or from
 * the depth simulator, runs the decompression and oxygen models once per second, raises alarms
 * and saves the finished dive as a log.
 */
public class SdccDiveManager extends Service {
	
	public interface StateListener {
		public void onSample(com.galrelin.common.simulation.DiveSample state);
	};
	
	public enum DiveState { Surface, Dive, SurfaceTransition, PostDive };
	
	// Instance registered in onCreate
	private static SdccDiveManager instance;
	public static SdccDiveManager getInstance() {
		return instance;
	}

    //==================================================================================
	// Dive Information
    //==================================================================================
    private String deviceId;
    private String deviceType;
    private String deviceName;
    private int nextLogNumber;
    private DiveState diveState;
	
	// Location Data
	private GpsProcessor locationTracker;
	private LocationManager locationManager;
	private boolean locationActive;

    // Handler for execution of LocationManager calls.
    private Handler handler;
	
	// Compass providing the heading recorded with each sample.
	private CompassSensor compass;

	//==================================================================================
	// Decompression References
	//==================================================================================
	private DecompressionModel decoSim;
	private SimulationHub gasModel;
	private float oxygenFraction;
	
	// Start time of the current dive
	private CalendarDate diveStart;
	
	private float diveTime;
	private float previousDiveTime;		// Cached elapsed time from previous dive on surface transition
	
	// Info for decom
	private float decoTime;
	
	// Reference depth for the deco time calculation
	private float maxDepthReached;
	
	// Site parameters
	private DiveSite diveSite;
	
	// Depth sampling rate and timing counter
	private int sampleInterval;
	private int sampleCounter;
	
	private float surfaceInterval;
	
	//==================================================================================
	// Decom and gas state card info
	//==================================================================================
	private enum StopState { NoStop, BelowStop, InStop };
	private StopState safetyStopState;
	private float stopDepth;
	private float stopTime;
	private boolean inStopWindow;
	private float ascentLimit;
	
	private StopState deepStopState;
	
	
	//==================================================================================
	// Generated Computer Data
	//==================================================================================
	// Lists to hold data being recorded for log
	private List<PointF> depthProfile;
	private List<Float> temperatures;
	private List<Float> headings;
	
	private List<DiveSimulation> stateHistory;
	
	private List<com.galrelin.common.simulation.DiveSample> stateLog;
	private DiveSimulation currentState;
    private int elapsedSeconds;

	//==================================================================================
	// Alarms
	//==================================================================================
	private GasMixEntry[] alarms;
	
	
    //==================================================================================
	// BlueBuddy, Connectivity, Sample Data
    //==================================================================================
    // For BlueBuddy restore during connect task
    private WorkingSetSynchronizer connectTask;

    private DiveSample latestReading;

	//==================================================================================
	// Listeners
	//==================================================================================
	private List<StateListener> listeners;
	
    //==================================================================================
    // Thread stuff
    //==================================================================================
    private Object lock;

    //==================================================================================
	// Timing control
	//==================================================================================
	private float timeScale;
	private float backlog;
	
	private boolean running;
	
	//==================================================================================
	// Mode: 0 idle, 1 connected to BlueBuddy, 2 simulating
	//==================================================================================
	private int mode;
	private Timer timer;
	
	/**
	 * Alarm slots are fixed by this order, and updateAlarms and triggerAlarm index them the same
	 * way.
	 */
	public SdccDiveManager() {
		lock = new Object();

		latestReading = null;
		
		// Set defaults for core timed recording variables.
		timeScale = 1;
		backlog = 0;
		
		running = false;
		
		mode = 0;
		
		// Screens add and remove listeners while the timer thread notifies them.
		listeners = new CopyOnWriteArrayList<StateListener>();
		
		// Initialize alarm list
		alarms = new GasMixEntry[10];
		alarms[0] = new GasMixEntry(AlarmType.FastAscent);
		alarms[1] = new GasMixEntry(AlarmType.CNSLimit);
		alarms[2] = new GasMixEntry(AlarmType.DecoViolation);
		alarms[3] = new GasMixEntry(AlarmType.DecoHold);
		alarms[4] = new GasMixEntry(AlarmType.DecoEntry);
		alarms[5] = new GasMixEntry(AlarmType.PPO2Violation);
		alarms[6] = new GasMixEntry(AlarmType.LowOxygenTime);
		alarms[7] = new GasMixEntry(AlarmType.LowNoDecoTime);
		alarms[8] = new GasMixEntry(AlarmType.ExceededMaxDepth);
		alarms[9] = new GasMixEntry(AlarmType.ExceededElapsedDiveTime);
	}
	
	/**
	 * Both bounds are exclusive. A depth exactly at the stop or at the upper limit counts as
	 * outside.
	 */
	private void updateStopWindow(float depth, float interval) {
		float upperStop = depth + interval;
		
		inStopWindow = currentState.getValue(DiveField.CurrentDepth) > depth &&
			currentState.getValue(DiveField.CurrentDepth) < upperStop;
	}
	
	private void addMarker(EventType type) {
		// The sample object itself becomes the history entry, so the event stays attached to that
		// sample.
		currentState.setEvent(type);
		stateHistory.add(currentState);
	}

    private void simulateStep() {
        // Runs one timer tick. Each tick adds timeScale seconds of model time to backlog, and the
        // loop below spends it in one-second steps. With timeScale 4 a tick runs four steps. With
        // 0.5 the backlog goes 0.5, then -0.5 after one step, then 0.0 on the next tick (skipped),
        // then 0.5 again, so one step runs every second tick. Does nothing until a reading exists
        // and running is set.
        if (latestReading != null && running) {
            // Adjust timing back-log for allowable simulation time/wall clock slippage.
            backlog += timeScale;

            // If backlog has become non-positive, we haven't ticked up enough time for this tick's simulation yet.
            if (backlog <= 0) {
                return;
            }

            // The previous sample lets updateFromPrevious carry dive-long values forward. It is
            // null on the first step after startSimulation, while diveState is still Surface, so
            // updateFromPrevious is not reached then.
            com.galrelin.common.simulation.DiveSample lastState = currentState;

            synchronized (lock) {
                // latestReading is replaced from the sample listener thread, so the new sample is
                // built under the same lock.
                currentState = new DiveSimulation(latestReading);
            }
            currentState.setAirMixO2(oxygenFraction);

            // Advance the models in one second steps until the backlog is used up
            CeilingResult result = null;
            // backlog is positive here, so the loop runs at least once and result is never null
            // below. Only the ceiling from the last one-second step is kept.
            while (backlog > 0) {
                result = decoSim.calculateCeiling(currentState.getValue(DiveField.CurrentDepth),
                        currentState.getValue(DiveField.AirMixN2));

                gasModel.step(currentState.getValue(DiveField.CurrentDepth), currentState.getValue(DiveField.AirMixO2), 1);

                // elapsedSeconds counts model seconds since startSimulation. diveTime is reset or
                // merged on state changes in updateDiveState.
                elapsedSeconds++;
                diveTime += 1;
                backlog--;

                // The stop clock advances only while the window decided on the previous step is
                // still open.
                if (inStopWindow) {
                    stopTime++;
                }
            }

            // Record elapsed sample count and dive time
            if (diveState != DiveState.SurfaceTransition) {
                currentState.setSample(elapsedSeconds, diveTime);
            } else {
                // In SurfaceTransition diveTime counts surface seconds, so the dive length is
                // added back. A 1800 s dive with 60 s on the surface reports 1860.
                currentState.setSample(elapsedSeconds, previousDiveTime + diveTime);
            }

            // GPS fixes and location updates are handled only while not in the Dive state.
            if (diveState != DiveState.Dive) {
                // Apply GPS coordinates while on surface.
                if (locationTracker.getLastLocation() != null) {
                    Location l = locationTracker.getLastLocation();
                    currentState.setGpsFix(l.getLatitude(), l.getLongitude(), l.getAltitude(), l.getAccuracy(),
                            compass.getLastHeading());
                }

                // Listen for GPS on surface only while the application is not in simulation mode
                boolean sim = false;
                if (this.getApplication() instanceof SimulationHost) {
                    sim = ((SimulationHost) this.getApplication()).isSimulationMode();
                }

                if (sim && locationActive) {
                    stopLocationUpdates();
                } else if (!sim && !locationActive) {
                    startLocationUpdates();
                }
            }

            currentState.initialize(decoSim, result);
            currentState.setOxygenStatus(gasModel);
            if (diveState == DiveState.Dive || diveState == DiveState.SurfaceTransition)
                currentState.updateFromPrevious(lastState);

            // If deco entered ceiling or stop mode, update deco status for state, display, and alarms.  Otherwise, update status for no-deco state
            if (result.highestLimit >= 1.0f || (inStopWindow && lastState.hasDecoStops())) {
                // The window is open only strictly between stopDepth and stopDepth + ascentLimit.
                // A 3 m stop with a 3 m limit covers depths between 3 and 6.
                updateStopWindow(stopDepth, ascentLimit);
                if (inStopWindow == false) {
                    // Outside the stop window:  Recalculate deco time, update stop time and depth.
                    if (maxDepthReached <= 0) {
                        maxDepthReached = currentState.getValue(DiveField.MaxDepth);
                        if (DiveComputerPrefs.isScubaUnits(this)) {
                            ascentLimit = 3;
                        } else {
                            ascentLimit = UnitConverter.feetToMeters(10);
                        }
                    }

                    decoTime = decoSim.calculateDecoTimeAt(currentState.getValue(DiveField.CurrentDepth), maxDepthReached
                            , ascentLimit);

                    DecoStop deco = decoSim.getStage(0);
                    if (deco != null) {
                        stopDepth = deco.depth;
                        stopTime = 0;
                    }
                } else {
                    // In stop window mode:  Handle stop completion
                    DecoStop deco = decoSim.getStage(0);

                    if (deco != null && stopTime > deco.time) {
                        // Continue the calculation from just above the completed stop depth
                        maxDepthReached = deco.depth - 0.1f;

                        inStopWindow = false;
                    }
                }

                // Update current state with stop status data
                currentState.setDecoSchedule(decoSim, stopTime, decoTime);
            }
            // Else we're in noDeco with no stop window mode.
            else {
                // Without a deco obligation the next one is worked out from the dive's maximum depth
                maxDepthReached = 0;

                // Reset stop clock if we've exited stop window.
                if (decoTime > 0) {
                    stopTime = 0;
                    decoTime = 0;

                    // Reset deco info
                    decoSim.calculateDecoTimeAt(currentState.getValue(DiveField.CurrentDepth), maxDepthReached, ascentLimit);
                }

                if (DiveComputerPrefs.isSafeStopAlarmActive(this)) {
                    float stopPromptDepth = 4.5f;
                    // The setting is in minutes, so 3 becomes 180 s.
                    float stopTimeLimit = DiveComputerPrefs.getSafeStopTime(this) * 60;

                    // Check various criteria to see if we should be in or out of safety stop window.
                    if (safetyStopState == StopState.NoStop) {

                        // Once deeper than 10 m, a safety stop becomes due
                        if (currentState.getValue(DiveField.CurrentDepth) > 10) {
                            safetyStopState = StopState.BelowStop;
                        }
                    }
                    // Otherwise, track the safety stop window
                    else {
                        // The safety stop window lies strictly between 4.5 and 6.0 m.
                        updateStopWindow(4.5f, 1.5f);

                        // If we're in what should be a stop window...
                        if (inStopWindow) {
                            safetyStopState = StopState.InStop;

                            // The stop is done once stopTime passes the limit. Returning to NoStop
                            // means a new descent below 10 m arms it again.
                            if (stopTime > stopTimeLimit) {
                                safetyStopState = StopState.NoStop;
                                inStopWindow = false;
                            }
                        }
                        // Otherwise wait below the stop and restart the stop clock
                        else {
                            // Leaving the window restarts the clock, so the stop time has to be
                            // spent in one continuous stay.
                            safetyStopState = StopState.BelowStop;
                            stopTime = 0;
                        }
                    }

                    if (safetyStopState == StopState.InStop) {
                        currentState.setSafetyStop(stopPromptDepth, stopTimeLimit, stopTime);
                    }
                }

                if (DiveComputerPrefs.isDeepStopAlarmActive(this)) {
                    // This only arms the deep stop state once deeper than the configured depth.
                    // Only startSimulation sets it back to NoStop.
                    float nextStopDepth = DiveComputerPrefs.getDeepStopDepth(this);

                    // Deep stop alarm manager
                    if (deepStopState == StopState.NoStop) {
                        if (currentState.getValue(DiveField.CurrentDepth) > nextStopDepth) {
                            deepStopState = StopState.BelowStop;
                        }
                    }
                }
            }

            // Update statuses for all alarms
            updateAlarms();

            // Attach alarm states to the sample
            currentState.setAlarms(alarms);

            // Update the state
            DiveState previousState = diveState;
            // updateDiveState can reset or merge diveTime, so the times written earlier are
            // written again when the state changes.
            updateDiveState();

            // Re-record the times if the dive state changed
            if (previousState != diveState) {
                if (diveState != DiveState.SurfaceTransition) {
                    currentState.setSample(elapsedSeconds, diveTime);
                } else {
                    currentState.setSample(elapsedSeconds, previousDiveTime + diveTime);
                }
            }


            // If we're in either dive mode or surface transition mode, record the profile.
            if (diveState == DiveState.Dive || diveState == DiveState.SurfaceTransition) {
                // Increment sampler & wrap with period number of seconds
                if (sampleCounter++ >= sampleInterval) {
                    // sampleCounter is compared before it is incremented. With sampleInterval 5
                    // the first profile point comes on the sixth step and then every fifth step.
                    // With 0 every step is recorded.
                    sampleCounter -= sampleInterval;

                    depthProfile.add(new PointF(currentState.getValue(DiveField.CurrentTime), currentState.
                            getValue(DiveField.CurrentDepth)));
                    temperatures.add(currentState.getValue(DiveField.WaterTemperature));
                    headings.add(compass.getLastHeading());

                    stateLog.add(currentState);
                } else if (stateLog.isEmpty() == true) {
                    // stateLog always gets the first sample of a dive, even before a full interval
                    // has passed.
                    stateLog.add(currentState);
                }

                // Add the ascent point once a good GPS fix arrived after surfacing, and reset flag.
                if (ascentPending == 2) {
                    addMarker(EventType.AscentPoint);
                    ascentPending = 0;
                }
            }

            // Listeners are called on whichever thread ran this step: the timer thread, or the
            // caller of startSimulation, restoreFromSamples or onDisconnected.
            for (StateListener l : listeners) {
                l.onSample(currentState);
            }
        }
    }
	
	// Methods for updating underlying counters 
	private void updateDiveState() {
		// Decides the next dive state from depth and time spent in the current state, then handles
		// the transition. diveState is assigned last because every branch below compares against
		// the old value.
		DiveState newState;

		// Deeper than half a meter counts as diving.
		if (currentState.getValue(DiveField.CurrentDepth) > 0.5f) {
			newState = DiveState.Dive;
		}
		// If depth is now zero and we were diving, we're in a surface transition period
		else if (diveState == DiveState.Dive) {
			newState = DiveState.SurfaceTransition;
		}
		else if (diveState == DiveState.SurfaceTransition &&
				diveTime > DiveComputerPrefs.getRecordingSurfaceInterval(this)) {
			newState = DiveState.PostDive;
		}
		// After a day in surface transition, reset to surface mode.
		else if (diveState == DiveState.SurfaceTransition && diveTime > 86400.0f) {
			newState = DiveState.Surface;
		}
		else {
			newState = diveState;
		}
		
		// If state has changed, handle value resets & configuration updates.
		if (newState != diveState) {
			// If we've just exited surface interval, save the dive just completed.
			if (diveState == DiveState.SurfaceTransition && newState == DiveState.PostDive) {
				// Saved before diveTime is reset. saveDive uses previousDiveTime, which was set on
				// surfacing.
				saveDive();
			}
			// If dive just began, reset recording
			else if (newState == DiveState.Dive && diveState != DiveState.SurfaceTransition) {
				diveStart = new CalendarDate();
				sampleCounter = 0;
				
				// Construct lists for this dive
				depthProfile = new ArrayList<PointF>();
				temperatures = new ArrayList<Float>();
				headings = new ArrayList<Float>();
				stateLog = new ArrayList<com.galrelin.common.simulation.DiveSample>();
				stateHistory = new ArrayList<DiveSimulation>();

				// Begin the media list for the log
				MediaManager.beginPendingUris();
				
				// If coming from post-dive, keep the time spent since the previous dive
				if (diveState == DiveState.PostDive) {
					// diveTime still counts seconds since PostDive began here, and it is reset
					// just below. It becomes the logged surface interval.
					surfaceInterval = diveTime;
				}
				else {
					surfaceInterval = 0;
				}
			}
			
			// Update elapsed time accumulator depending on change in state
			if (diveState == DiveState.Dive && newState == DiveState.SurfaceTransition) {
				// diveTime then counts surface seconds, while previousDiveTime keeps the dive
				// length.
				previousDiveTime = diveTime;
				diveTime = 0;
			}
			
			else if (diveState == DiveState.SurfaceTransition && newState == DiveState.Dive) {
				// Surface seconds count as dive time when going back down. 1800 s plus 40 s on the
				// surface continues at 1840.
				diveTime = previousDiveTime + diveTime;
			}
			
			else {
				// Every other transition restarts the state timer from zero.
				diveTime = 0;
			}
			
			// Do startup transition tasks for each state
				// When submerging, stop location updates and mark the drop point.
				if (newState == DiveState.Dive) {
					stopLocationUpdates();
					addMarker(EventType.DropPoint);
					
					// If ascent point is pending, clear it
					ascentPending = 0;
				}
				// Whenever we surface, start up the GPS location service, if it's not already active.
				else {
					startLocationUpdates();

					// Request an ascent point if we've just surfaced from a dive.
					if (diveState == DiveState.Dive) {
						// An ascent point is requested only when surfacing directly from Dive.
						ascentPending = 1;
						}
					}

			diveState = newState;
			}
		}
	
	// Method recalculates alarm conditions, activates, etc as appropriate.
	private void updateAlarms() {
		// The threshold 0.16667 equals 10/60. The alarm applies only in the Dive state.
		if (diveState == DiveState.Dive && currentState.getValue(DiveField.AscentRate) > 0.16667f) {
			alarms[0].activate(diveTime);
		}
		else {
			alarms[0].deactivate();
		}
		
		if (currentState.getValue(DiveField.OxygenToxicityLoad) > 1) {
			alarms[1].activate(diveTime);
		}
		else {
			alarms[1].deactivate();
		}
		
		// Activate deco violation alarm if ceiling is above current depth
		if (currentState.hasDecoStops() && 
				currentState.getValue(DiveField.DecoCeilingDistance) < 0) {
			// A negative ceiling distance means the diver is above the ceiling. At exactly 0
			// neither this nor the hold alarm is active.
			alarms[2].activate(diveTime);
		}
		else {
			alarms[2].deactivate();
		}
		
		// Warns while within 3 of the ceiling, both bounds exclusive.
		if (currentState.hasDecoStops() && currentState.getValue(DiveField.DecoCeilingDistance) > 0 && currentState.getValue(DiveField.DecoCeilingDistance) < 3) {
			alarms[3].activate(diveTime);
		}
		else {
			alarms[3].deactivate();
		}

		if (currentState.hasDecoStops()) {
			alarms[4].activate(diveTime);
		}
		else {
			alarms[4].deactivate();
		}
		
		if (currentState.getValue(DiveField.PPO2) > DiveComputerPrefs.getAlarmPo2(this)) {
			alarms[5].activate(diveTime);
		}
    	else {
    		alarms[5].deactivate();
    	}
		
		// Update low no-deco time
		if (currentState.getValue(DiveField.NoDecoTime) < DiveComputerPrefs.getAlarmDtr(this)) {
			// Both the no-deco and oxygen time alarms use the same preference threshold.
			alarms[7].activate(diveTime);
		}
		else {
			alarms[7].deactivate();
		}
		
		if (currentState.getValue(DiveField.OxygenToxicityTimeRemaining) < DiveComputerPrefs.getAlarmDtr(this)) {
			alarms[6].activate(diveTime);
		}
		else {
			alarms[6].deactivate();
		}
		
        // 40 m always triggers, whatever the depth alarm setting is.
        if (currentState.getValue(DiveField.CurrentDepth) > 40.0f) {
        	alarms[8].activate(diveTime);
        }
        else if (DiveComputerPrefs.isDepthAlarmActive(this) && 
        		currentState.getValue(DiveField.CurrentDepth) > DiveComputerPrefs.getAlarmDepthSetPoint(this)) {
        	alarms[8].activate(diveTime);
        }
        else {
        	alarms[8].deactivate();
        }
        
        // The set point is in minutes, so 45 becomes 2700 s of dive time.
        if (diveState == DiveState.Dive && DiveComputerPrefs.isTimeAlarmActive(this) &&
        		currentState.getValue(DiveField.CurrentTime) >
        			(60 * DiveComputerPrefs.getTimeAlarmSetPoint(this))) {
        	alarms[9].activate(diveTime);
        }
        else {
        	alarms[9].deactivate();
        }
	}

	/**
	 * The working set, with tissue tensions and oxygen loads, is stored every time this runs. The
	 * dive log is written only when a profile exists and the dive meets the minimum recording time
	 * and depth.
	 */
	private void saveDive() {
		// Construct working set record and write to archive.
		WorkingSetRecord record = new WorkingSetRecord();
		record.devSerial = deviceId;
		record.devTime = this.diveStart;

        // nextLogNumber holds the log number returned by the sync task when a device is
        // connected.
        record.devLogId = nextLogNumber;

		record.time = new CalendarDate();

		for (int i = 0; i < record.n2Tissues.length; i++) {
			record.n2Tissues[i] = decoSim.getCompartment(i).tissuePressure;
		}

		record.cnsValue = gasModel.getCns();
		record.otuValue = gasModel.getOtu();

		WorkingSetManager.getInstance().save(record);

		// No current profile?  Do not submit.
		if (currentState == null || depthProfile == null) {
			return ;
		}
		
		// Skip dives shorter than the minimum recording time...
		if (previousDiveTime < DiveComputerPrefs.getRecordingTime(this)) {
			return ;
		}
		
		// ...or shallower than the minimum recording depth
		else if (currentState.getValue(DiveField.MaxDepth) < DiveComputerPrefs.getRecordingDepth(this))
			return ;

		// Otherwise, write the log
		else {
			// Generate sim or real log depending on current mode of operation
			
			DiveLogHeader header;
			if (isSimulating() == true) {
				header = DiveLogFactory.createHeader(1, this);
			}
			else {
				header = DiveLogFactory.createHeader(4, this);
			}
			
			DiveLogProfile profile = header.getProfile();
			profile.setMaxDepth(currentState.getValue(DiveField.MaxDepth));		
			profile.setDiveTime(currentState.getValue(DiveField.CurrentTime));
			
			// Save recorded profile data.
			profile.setDepthProfile(depthProfile);
			
			profile.setSurfaceIntervalTime(surfaceInterval);
			
			profile.setTemperatures(temperatures);
			profile.setHeadings(headings);
			
			if (stateHistory != null && stateHistory.size() > 0) {
				List<DiveLogEvent> history = new ArrayList<DiveLogEvent>();
				for (DiveSimulation entry : stateHistory) {
					history.add(entry.toLogEntry());
				}
				
				profile.setEvents(history);
			}
			
			// Embed profile in header.
			header.setProfile(profile);
			
			DiveLogUserData admin = header.getUserData();
			admin.setDate(diveStart);
			admin.setLogNumber(DiveComputerPrefs.getRecordingLogNum(this));
			
			if (isSimulating() == true) {
				admin.setTitle(getString(R.string.log_sim_default_title));
			}
			else {
				admin.setTitle(getString(R.string.log_real_default_title));
			}
			
			// If we've recorded temperature data, record the first and minimum temperature.
			if (temperatures != null && temperatures.size() > 0) {
				// The first recorded value is kept as the start temperature, and the loop finds
				// the minimum.
				float min = temperatures.get(0);
				float first = min;
				
				for (int i = 1; i < temperatures.size(); i++) {
					if (temperatures.get(i) < min) {
						min = temperatures.get(i);
					}
				}
				
				admin.setStartTemperature(first);
				admin.setMinTemperature(min);
			}
			
			header.setUserData(admin);

			// Store bluebuddy device info for historical tracking purposes
			header.putDeviceInfo("bb_device_id", deviceId);
			header.putDeviceInfo("bb_device_name", deviceName);
			header.putDeviceInfo("bb_device_type", deviceType);
			
			// Commit the log
			DiveLogStore.getInstance().saveLog(this, header);
			
			// Attach media captured during the dive
			Uri[] resources = MediaManager.getPendingUris();
			if (resources != null) {
				List<Uri> media = new ArrayList<Uri>();
				
				for (Uri u : resources) {
					media.add(u);
				}
				
				admin.setMedia(media);
				
				// The capture list is cleared once its items are attached to this log.
				MediaManager.endPendingUris();
				
				DiveLogStore.getInstance().saveMedia(header, media, this);
			}
			// Increment log num for next dive
			DiveComputerPrefs.incrementRecordingLogNum(this);
		}
	}
	
	/**
	 * Runs through handler, created in onCreate, so LocationManager is called on that looper. GPS
	 * asks for updates every 4 s or 2 m, network every 60 s or 20 m. If permission is missing,
	 * locationActive stays false and the surface branch of simulateStep tries again on later
	 * ticks.
	 */
	private void startLocationUpdates() {
		if (locationActive == false && locationManager != null) {
		    // Post to the handler so the location manager is called on its looper thread
		    handler.post(new Runnable() {
            @Override
            public void run() {
                List<String> providers = locationManager.getAllProviders();
                if (providers != null) {
                    try {
                        if (providers.contains(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 2, gpsListener);
                            locationTracker.processLocation(
                                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        }

                        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 20,
                                    networkListener);
                            locationTracker.processLocation(
                                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                        }

                        locationActive = true;
                    }
                    catch (SecurityException se) {
                        Log.w("SdccDiveManager", se);
                    }
                }
            }
            });
		}
	}
	
	/**
	 * Unlike start, this runs directly on the calling thread.
	 */
	private void stopLocationUpdates() {
		if (locationManager != null && locationActive == true) {
            try {
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
            }
            catch (SecurityException se) {
                Log.w("SdccDiveManager", se);
            }

            locationActive = false;
		}
	}

	/**
	 * Ignored outside simulation mode. Depth damping follows at half the scale, so a scale of 4
	 * gives damping 2.
	 */
	public void setTimeScale(float newScale) {
		if (isSimulating()) {
			timeScale = newScale;

			SensorDepthSimulator.getInstance().setDamping(timeScale / 2);
		}
	}
	
	// Starts the dive simulation from the current time.
	public void start(Context context) {
        startSimulation(context, 0);
	}

    /**
     * offsetSeconds moves the saved working set's age back, so replayed samples can end at the
     * present time. A working set between 0 and 24 h old is loaded and the surface interval since
     * then is replayed. Otherwise the models start clean.
     */
    protected void startSimulation(Context context, int offsetSeconds) {
        currentState = null;

		// Construct decompression modules and initialize state
        decoSim = new DecompressionModel();
        gasModel = new SimulationHub();

        // Load the configured dive site and breathing gas
        diveSite = DiveComputerPrefs.getDiveSite(context);

        this.decoSim.setEnvironment(diveSite.getSurfacePressure(), diveSite.getWaterDensity() / 10);
        this.gasModel.setEnvironment(diveSite.getSurfacePressure(), diveSite.getWaterDensity() / 10);

        this.oxygenFraction = DiveComputerPrefs.getOxygenFraction(context);

        boolean warmStart = false;
        WorkingSetRecord loadState;
		if (isSimulating()) {
			 loadState = WorkingSetManager.getInstance().findLatest();
		}
		else {
            loadState = WorkingSetManager.getInstance().findLatestDevice();
		}
		if (loadState != null) {
			// Resume from the saved working set if it is less than a day old, replaying the surface interval since then
            long millisDiff = new CalendarDate().getMillis() - loadState.time.getMillis() - (offsetSeconds * 1000);
            if (millisDiff < 24 * 60 * 60 * 1000 && millisDiff > 0) {
                // Whole seconds since the working set was saved.
                diveTime = millisDiff / 1000;
                warmStart = true;

                // Load saved compartment tensions into decom model
                GasMix snapshotMix = new GasMix(GasMix.DEFAULT, loadState.n2Tissues);
                decoSim.configure(snapshotMix);
                gasModel.setLoads(loadState.cnsValue, loadState.otuValue);

                // Replays the surface interval in 60 s steps on air at zero depth, rounding up.
                // 150 s runs three steps, 180 s in all.
                while (millisDiff > 0) {
                    decoSim.stepCeiling(0, 0.79f, 60);
                    gasModel.step(0, 0.21f, 60);
                    millisDiff -= 60 * 1000;
                }
            }
		}

        if (warmStart == false) {
    		GasMix airMix = new GasMix(GasMix.DEFAULT);
            decoSim.configure(airMix);
            gasModel.reset();
    		diveTime = 0;
        }

		elapsedSeconds = 0;

		diveState = DiveState.Surface;
		timeScale = 1;
		backlog = 0;
		
		sampleInterval = DiveComputerPrefs.getRecordingSamplingRate(this);

		sampleCounter = 0;
		
		// Construct lists for this dive
		depthProfile = new ArrayList<PointF>();
		temperatures = new ArrayList<Float>();
		headings = new ArrayList<Float>();
		stateLog = new ArrayList<com.galrelin.common.simulation.DiveSample>();
		stateHistory = new ArrayList<DiveSimulation>();

		safetyStopState = StopState.NoStop;
		deepStopState = StopState.NoStop;
		inStopWindow = false;
		maxDepthReached = 0;

		// Acknowledge and begin processing sensor packets
		running = true;
		
		// The timer starts before the seed sample, so its first tick may run first.
		startRecording();

        synchronized(lock) {
            // Seeds a zero-depth reading so listeners get a first state straight away. A live
            // reading that already arrived is used as it is.
            if (latestReading == null) {
                latestReading = new DiveSample(0, 0 , 0);
                simulateStep();
            }
        }
    }
	
	/**
	 * Rebuilds the model state by replaying stored samples. The timer is stopped meanwhile, so
	 * live ticks do not interleave, and restarted at the end.
	 */
	public void restoreFromSamples(Context context, List<SampleEntry> samples) {
        if (samples != null && samples.size() != 0) {
            startSimulation(context, samples.get(samples.size() - 1).time);
        }
        else {
            startSimulation(context, 0);
        }

		// Stop recording for duration of restore
		stopRecording();

        // The lock is held for the whole replay, so readings from the listener wait until it ends.
        synchronized(lock) {
            // Feed the stored samples into the local dive processor
            SampleEntry lastPacket = null;
            if (samples != null) {
                for (SampleEntry packet : samples) {
                    if (lastPacket != null) {
                        // Expand packet into one-second readings by linear interpolation
                        int duration = packet.time - lastPacket.time;
                        for (int i = 0; i < duration; i++) {
                            float fraction = ((float)i / (float)duration);

                            int depth = (int)(packet.pressure * fraction + lastPacket.pressure * (1 - fraction));
                            int temp = (int)(packet.temperature * fraction + lastPacket.temperature * (1 - fraction));
                            int time = lastPacket.time + i;

                            latestReading = new DiveSample(depth, temp, time);
                            simulateStep();
                        }
                    }

                    lastPacket = packet;
                }
            }
        }

		startRecording();
	}
	
	public void addListener(StateListener listener) {
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Marks the current alarm of this type as consumed. The slot mapping must match the
	 * constructor order.
	 */
	public void triggerAlarm(AlarmType alarm) {
		int slot = -1;

        switch (alarm) {
            case FastAscent:
                slot = 0;
                break;
            case CNSLimit:
                slot = 1;
                break;
            case DecoViolation:
                slot = 2;
                break;
            case DecoHold:
                slot = 3;
                break;
            case DecoEntry:
                slot = 4;
                break;
            case PPO2Violation:
                slot = 5;
                break;
            case LowOxygenTime:
                slot = 6;
                break;
            case LowNoDecoTime:
                slot = 7;
                break;
            case ExceededMaxDepth:
                slot = 8;
                break;
            case ExceededElapsedDiveTime:
                slot = 9;
                break;
        }
		
		if (slot >= 0) {
			alarms[slot].markConsumed();
		}
	}

	public void startRecording() {
		// Start the one-second simulation clock.
		if (timer == null) {
			// A daemon timer at a fixed rate. Ticks that start late are run back to back, and
			// timeScale is added on each one.
			timer = new Timer(true);

			TimerTask tick = new TimerTask() {
				@Override
				public void run() {
					simulateStep();
				}
			};
			timer.scheduleAtFixedRate(tick, 1000, 1000);
		}
		
		if (isSimulating()) {
			// Start depth source
			SensorDepthSimulator.getInstance().start();
		}
		
		startLocationUpdates();
		compass.start();
	}

    /**
     * Ignored in Dive and SurfaceTransition, so site, gas and sampling settings never change
     * mid-dive.
     */
    public void reloadSettings(Context context) {
        // Update parameters only while on the surface or after a dive
        if (diveState == DiveState.Surface || diveState == DiveState.PostDive) {
            diveSite = DiveComputerPrefs.getDiveSite(context);

            this.decoSim.setEnvironment(diveSite.getSurfacePressure(), diveSite.getWaterDensity() / 10);
            this.gasModel.setEnvironment(diveSite.getSurfacePressure(), diveSite.getWaterDensity() / 10);

            this.oxygenFraction = DiveComputerPrefs.getOxygenFraction(context);
            sampleInterval = DiveComputerPrefs.getRecordingSamplingRate(this);
        }
    }
	
	public void removeListener(StateListener listener) {
		if (listeners.contains(listener) == true) {
			listeners.remove(listener);
		}
	}

	public void stopRecording() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		if (isSimulating()) {
			// Stop depth source
			SensorDepthSimulator.getInstance().stop();
		}
		
		stopLocationUpdates();
		compass.stop();
	}
	
	public float getTimeScale() {
		return timeScale;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean isTimerActive() {
		return timer != null;
	}
	
	public com.galrelin.common.simulation.DiveSample getCurrentSample() {
		return currentState;
	}
	
	/**
	 * Returns a copy, so callers can iterate while the timer appends samples.
	 */
	public List<com.galrelin.common.simulation.DiveSample> getStateLog() {
		List<com.galrelin.common.simulation.DiveSample> clone = new ArrayList<com.galrelin.common.simulation.DiveSample>();
		clone.addAll(stateLog);
		
		return clone;
	}
	
	public List<com.galrelin.common.simulation.DiveSample> getStateHistory() {
		List<com.galrelin.common.simulation.DiveSample> clone = new ArrayList<com.galrelin.common.simulation.DiveSample>();
		clone.addAll(stateHistory);
		
		return clone;
	}

    //==================================================================================
    // State machine modules
    //==================================================================================
    public void onDisconnected() {
        // Reverse operations of connect or enter sim
        if (mode == 1) {
            BlueBuddyCommunicationManager.getInstance().removeListener(sampleListener);
            if (BlueBuddyCommunicationManager.getInstance().isConnected()) {
                BlueBuddyCommunicationManager.getInstance().disconnect();
            }
        }
        else if (mode == 2) {
            SensorDepthSimulator.getInstance().setListener(null);
        }

        // If we're in the surface transition state, save the dive.
        if (diveState == DiveState.SurfaceTransition) {
            saveDive();
        }

        mode = 0;

        // Force return to surface state.
        synchronized (lock) {
            if (latestReading != null) {
                latestReading = new DiveSample(0, latestReading.temperature, 0);

                simulateStep();
            }
        }

        // Pause recording of data.
        running = false;
    }

    // Lifecycle handler for BB sync subtask
    private WorkingSetSynchronizer.SyncListener connectListener = new WorkingSetSynchronizer.SyncListener() {
        @Override
        public void onSyncError(String error) {
            Toast.makeText(SdccDiveManager.this, error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSyncComplete(List<SampleEntry> list) {
            // Restores only if the device is still connected. The sample listener is added after
            // the restore, so live readings start once the replay has finished.
            if (BlueBuddyCommunicationManager.getInstance().isConnected()) {
                if (list == null || list.size() == 0) {
                    start(SdccDiveManager.this);
                } else {
                    restoreFromSamples(SdccDiveManager.this, list);
                }

                BlueBuddyCommunicationManager.getInstance().addListener(sampleListener);
                BlueBuddyCommunicationManager.getInstance().addConnectionListener(connectionListener);
                BlueBuddyCommunicationManager.getInstance().startSampling();

                deviceId = BlueBuddyCommunicationManager.getInstance().getDeviceSerial();
                deviceType = BlueBuddyCommunicationManager.getInstance().getDeviceType();
                deviceName = BlueBuddyCommunicationManager.getInstance().getDeviceName();

                // Ensure that device log numbers do not overwrite archived logs.
                nextLogNumber = connectTask.getNextLogNumber();
            }
            else {
                onDisconnected();
            }
        }
    };

    // Receives readings from the connected device or the depth simulator
    private BlueBuddyCommunicationManager.ConnectionStateListener sampleListener =
            new BlueBuddyCommunicationManager.ConnectionStateListener() {

        @Override
        public void onReading(DiveSample sample) {
            synchronized (lock) {
                latestReading = sample;
            }
        }
    };

    // Ends the session when the device disconnects
    private CommunicationEvents.ConnectionListener connectionListener = new CommunicationEvents.ConnectionListener() {

        @Override
        public void onStatusChanged(int level) {
            return;
        }

        @Override
        public void onConnectionStateChanged(CommunicationEvents.ConnectionState state) {
            if (state == CommunicationEvents.ConnectionState.Disconnected) {
				onDisconnected();
			}
        }
    };
	
	/**
	 * mode becomes 1 before the sync finishes, so a second call returns false.
	 */
	public boolean connectDevice() {
		if (mode == 0 && BlueBuddyCommunicationManager.getInstance() != null &&
                BlueBuddyCommunicationManager.getInstance().isConnected()) {
            // Instantiate a synchronization task to restore local dive info
            connectTask = new WorkingSetSynchronizer(connectListener);
            connectTask.execute(this);

            // Switch to connected mode to disable ability to restart
			mode = 1;
			return true;
		}
		
		return false;
	}

    public boolean enterSimulation() {
        if (mode == 0) {
            SensorDepthSimulator.getInstance().setListener(sampleListener);

            // Switch to simulation mode to disable ability to restart
            mode = 2;

            // Set device id to "null" to invalidate
            deviceId = "null";
            deviceType = "";
            deviceName = "";

            this.start(SdccDiveManager.this);

            return true;
        }

        return false;
    }

	public boolean isSimulating() {
		return mode == 2;
	}	
	
	public boolean isActive() {
		return mode != 0;
	}
	
	//==================================================================================
	// Location Listener
	//==================================================================================
	private LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationTracker.processLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	private LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			boolean increased = locationTracker.processLocation(location);
			
			// An accurate fix after surfacing confirms the pending ascent point
			if (ascentPending == 1 && increased == true && location.getAccuracy() < 20) {
				ascentPending = 2;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	// 0: none, 1: waiting for a GPS fix after surfacing, 2: ready to add the ascent point
	private int ascentPending;
	
	//==================================================================================
	// Managed Service State
	//==================================================================================
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i("SdccDiveManager", "onCreate");
		
		// Only the first created service becomes the shared instance.
		if (instance == null) {
			instance = this;
		}
		
        // onCreate runs on the main thread, so location calls are posted to the main looper.
        handler = new Handler();
		
		super.onCreate();
		
		// Initialize location tracking objects.
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		locationTracker = new GpsProcessor();
		locationActive = false;

		compass = new CompassSensor(this) {
			@Override
			protected void onHeadingChanged(float heading, float pitch) {}
		};
	}
	
	@Override
	public void onDestroy() {
		Log.i("SdccDiveManager", "onDestroy");

		if (instance != null) {
			instance = null;
		}
		
		super.onDestroy();
		
		// Stops the timer, depth simulator, location updates and compass after the service is torn
		// down.
		stopRecording();
	}
}
