package com.galrelin.common.sdc.archive;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.galrelin.common.bluebuddy.packets.AbsoluteHeader;
import com.galrelin.common.bluebuddy.data.DiveSample;
import com.galrelin.common.bluebuddy.packets.LogHeader;
import com.galrelin.common.bluebuddy.data.SampleEntry;
import com.galrelin.common.bluebuddy.packets.parsing.PacketParser;
import com.galrelin.common.bluebuddy.communication.CommunicationEvents;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;
import com.galrelin.common.bluebuddyapp.AppPreferences;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.DiveComputerPrefs;
import com.galrelin.common.simulation.DecompressionModel;
import com.galrelin.common.simulation.GasMix;
import com.galrelin.common.simulation.SimulationHub;
import com.galrelin.common.util.CalendarDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * A synchronizer that performs an inductive reconcile against the device's
 * local memory in order to fill in any holes in the working set.
 */
public class WorkingSetSynchronizer extends AsyncTask<Context, String, List<SampleEntry>> {
	private static final String tagName = "WorkingSetSyncrhonizer";
	
	private class LogPair extends Pair<LogHeader, WorkingSetRecord> {
		public LogPair(LogHeader header, WorkingSetRecord record) {
			super(header, record);
		}
		/**
		 * Uses the earlier of header date and record start. With only one side present, that
		 * side's time is used. With neither, the result is 0, which sorts first.
		 */
		public long getTimestamp() {
			long timestamp = 0;
			boolean skipHeader = first == null || first.date == null;
			boolean skipRecord = second == null || second.time == null;
			if (!skipHeader && !skipRecord)
				timestamp = Math.min(first.date.getMillis(), second.devTime.getMillis());
			else if (!skipHeader)
				timestamp = first.date.getMillis();
			else if (!skipRecord)
				timestamp = second.devTime.getMillis();
			return timestamp;
		}
		public boolean hasSameTimestamp(LogPair other) {
			return (this.getTimestamp() == other.getTimestamp());
		}
		/**
		 * Two pairs are equal on timestamp alone, whatever header or record they hold.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof LogPair)
				return hasSameTimestamp((LogPair)o);
			else
				return super.equals(o);
		}
	}
	
	/**
	 * A listener that can be used to retrieve the samples and log headers from the
	 * device.
	 */
	private BlueBuddyCommunicationManager.LogListener logHeaderListener = new BlueBuddyCommunicationManager.LogListener() {
		@Override
		public void onLogHeader(LogHeader headerPacket) {
			Log.d(tagName, "Log header packet recieved.");
			
			//Add the packet to the list of headers received.
			if (logHeaders != null)
				logHeaders.add(headerPacket);
			
			//Mark the operation as complete.
			markRequired();
		}
		
		@Override
		public void onLogSample(DiveSample packet) {
			Log.d(tagName, "Log sample packet recieved.");
			logSamples.add(packet);
			
			//If all packets have been received, mark the operation complete.
			if (logSamples.size() == currentHeader.sampleCount) {
				markRequired();				
			}
		}
		
		@Override
		public void onLogCount(int lastLogNumber, int newestResidentLogNumber, int oldestResidentLogNumber) {
			Log.d(tagName, "Number of logs packet recieved.");
			
			//If logs were found, store the first and last log numbers. Mark the operation
			//complete. If no logs were found, mark the operation skipped.
			if (lastLogNumber > 0) {
				firstLog = oldestResidentLogNumber;
				lastLog = newestResidentLogNumber;			
				markRequired();
			}
			else {
				markSkipped();
			}
			
		}

	};
	
	/**
	 * A listener used to process incoming samples. If the pressure 
	 * value of the sample exceeds PRESSURE_CHECK_THRESHOLD, then
	 * it signifies that there is a dive in progress.
	 */
	private BlueBuddyCommunicationManager.ConnectionStateListener sampleListener = 
			new BlueBuddyCommunicationManager.ConnectionStateListener() {
		@Override
		public void onSample(DiveSample sample) {
			Log.d(tagName, "Sample packet recieved.");
			
			//If the pressure value exceeds the threshold, then a dive is in 
			//indeed in progress. All in-progress samples should be immediately
			//retrieved.
			if (sample.pressure > PRESSURE_CHECK_THRESHOLD)
				markRequired();
			else
				markSkipped();
		}
		
	};
	
	/**
	 * A listener used to retrieve data from the device.
	 */
	private CommunicationEvents.RawDataListener rawDataListener = new CommunicationEvents.RawDataListener() {
		@Override
		public void onRawData(byte requestCode, byte[] data) {
			Log.d(tagName, "Raw data recieved.");
			
			//Update and report results.
			if (data != null){
				// rawData is kept for the parser to read after the wait returns.
				WorkingSetSynchronizer.this.rawData = data;
				markRequired();
			}
			else {
				markFailed();
			}
		}
	};
	
	/**
	 * A listener used to inspect any changes to computer connection status.
	 * If the computer is disconnected, the operation terminates.
	 */
	private CommunicationEvents.ConnectionListener connectionListener = new CommunicationEvents.ConnectionListener() {

		@Override
		public void onProgress(int percentComplete) {
			// Do nothing.
		}

		@Override
		public void onConnectionStateChanged(CommunicationEvents.ConnectionState state) {
			Log.d(tagName, "Connection state changed");
			
			//If the connection state has changed from Connect, the retrieval operation should terminate
			if (state != CommunicationEvents.ConnectionState.Connected)
				markFailed();
		}
		
	};
	
	/**
	 * Completes the pending request once the dive computer's date and time have been set.
	 */
	private CommunicationEvents.TimeListener timeListener = new CommunicationEvents.TimeListener() {
		@Override
		public void onTimeReceived(CalendarDate date) {
			// The reply only ends the wait; performSync does not check the resulting state.
			markSkipped();
		}
	};
	/**
	 * Waiting means a request is pending; Required, Fail and Skip end awaitResponse.
	 */
	private enum SyncState {
		Waiting,
		Required,
		Fail,
		Skip
	};
	
	private final static int RETRY_COUNT = 3;
	private final static int PRESSURE_CHECK_THRESHOLD = 1100;
	private final static int BASE_ADDRESS = 0x2000;
	
	private BlueBuddyCommunicationManager communicationManager;
	private List<LogHeader> logHeaders;
	private List<DiveSample> logSamples;
	private byte[] rawData;
	private LogHeader currentHeader;
	private int firstLog;
	private int lastLog;
	private int latestLog;
	private Context context;
	private SyncState state;
	private Object lock;
	private SyncListener callback;
	
	public WorkingSetSynchronizer(SyncListener callback) {
		super();
		this.callback = callback;
	}
	
	private LogHeader findLogHeader(int logNumber) {
		Log.d(tagName, "Retrieving log headers.");
		
		LogHeader result = null;
		
		if (logHeaders == null)
			logHeaders = new ArrayList<LogHeader>();
		
		//Check to see if the log header is already saved in memory. If it is, then return it.
		for (int i = 0; i < logHeaders.size(); i++)
			if (logHeaders.get(i).logNumber == logNumber)
				return logHeaders.get(i);
		
		//Request the set of log headers pertaining to the specified log number.
		markWaiting();
		communicationManager.requestLogHeader(logNumber);
		//Wait for the operation to complete.
		if (awaitResponse() != SyncState.Fail) {
			// Only Fail counts as failure. The header is taken to be the last one appended by
			// onLogHeader.
			result = logHeaders.get(logHeaders.size() - 1);
		}
		else {
			Log.w(tagName, "Failed: log header invalid response");
			publishProgress("getLogHeader");
		}
		
		return result;
	}
	
	private boolean downloadLog(LogHeader missingHeader) {
		Log.d(tagName, "Retrieving Log Number " + missingHeader.logNumber);
		
		boolean result = false;
		
		//Download the samples of the missing log.
		currentHeader = missingHeader;
		// currentHeader and logSamples must be set before the download starts. onLogSample
		// compares the list size with currentHeader.sampleCount.
		logSamples = new ArrayList<DiveSample>();
		// The state goes to Waiting before the request so that a fast reply is not overwritten.
		markWaiting();
		communicationManager.startLogDownload(missingHeader.logNumber);
		if (awaitResponse() != SyncState.Fail) {
			Log.d(tagName, "Simulating missing log.");
			
			//Retrieve previous working set so that the simulation may start from there.
			WorkingSetRecord prevSet = WorkingSetManager.getInstance().findLatestBefore(missingHeader.date);
			
			//Determine the starting parameters of the simulation - either start with a new
			//working set, or build upon one that already exists.
			GasMix gasMix;
			SimulationHub simulationHub;
			float[][] mvalueModels;
			// Levels 1 and 2 select the stricter M-value tables. Any other level falls back to the
			// default.
			switch (AppPreferences.getConservatismLevel(context)) {
				case 1: mvalueModels = GasMix.MVALUES_CONSERVATIVE; break;
				case 2: mvalueModels = GasMix.MVALUES_MORE_CONSERVATIVE; break;
				default: mvalueModels = GasMix.DEFAULT; break;
			}
			
			float secondsSinceLastSet;
			//If thereIS a previous working set AND it is within the last 24 hours, then build upon it.
			if (prevSet != null && (missingHeader.date.getMillis() - prevSet.time.getMillis()) < 1000 * 60 * 60 * 24) {
				Log.d(tagName, "Simulation starting from " + prevSet.devSerial + ":" + prevSet.devLogId + 
						" @ " + prevSet.time.getMillis());
				gasMix = new GasMix(mvalueModels, prevSet.n2Tissues);
				simulationHub = new SimulationHub();
				simulationHub.setLoads(prevSet.cnsValue, prevSet.otuValue);
				// The long millisecond difference is divided by 1000 as an integer, so it
				// truncates to whole seconds before becoming a float.
				secondsSinceLastSet = (missingHeader.date.getMillis() - prevSet.time.getMillis()) / 1000;
			}
			//Else start an entirely new simulation
			else {
				Log.d(tagName, "Simulation starting from scratch");
				gasMix = new GasMix(mvalueModels);
				simulationHub = new SimulationHub();
				simulationHub.reset();
				secondsSinceLastSet = 0;
			}
			
			//Get the relevant data that pertain to this log.
			DecompressionModel model = new DecompressionModel(); 
			DiveSite diveSite = DiveComputerPrefs.getDiveSite(context);
		
			//Initialize the models with the site starting parameters
			model.setEnvironment(diveSite.getSurfacePressure(), diveSite.getWaterDensity() / 10); 
			model.configure(gasMix);
			simulationHub.setEnvironment(diveSite.getSurfacePressure(), diveSite.getWaterDensity() / 10);
			
			//Simulate the surface interval since the previous working set, in one minute steps.
			for (int i = 0; i < secondsSinceLastSet; i += 60) {
				// The surface interval is simulated at depth 0 breathing air: 0.79 goes to the
				// nitrogen model and 0.21 to the hub.
				model.stepCeiling(0, 0.79f, 60);
				simulationHub.step(0, 0.21f, 60);
			}
			
			//For each sample in the log, simulate the dive up until the last sample.
			DiveSample prevSample = null;
			for (int i = 0; i < logSamples.size(); i++) {
				// Get the current pressure/time/percent data.
				DiveSample currentSample = logSamples.get(i);
			
				//If this is the first sample, no models will be updated, just use
				//as a 'previous sample' when processing the next one.
				if (prevSample != null) {
					//Get the number of seconds between this sample and the previous
					//one. As this is akin to a sampling interval, use as iteration count.
					float timeInterval = currentSample.time - prevSample.time;
					// There is one simulation step per second. If time does not increase between
					// samples, nothing is simulated.
					for (int j = 0; j < timeInterval; j += 1) {
						//Interpolate the pressure linearly between the two samples and
						//convert it to a depth at the dive site.
						float fraction = j / timeInterval;
						float pressure = (currentSample.pressure * fraction + (prevSample.pressure * (1 - fraction))) / 1000F;
						float trueDepth = diveSite.pressureToDepth(pressure);
						model.stepCeiling(trueDepth, 0.79f, 1);
						simulationHub.step(trueDepth, 0.21f, 1);
					}
				}
			
				prevSample = currentSample;
			}
			
			//Log the final values of the simulated log.
			Log.d(tagName, "Final Simulated Values:");
			result = true;
			WorkingSetRecord finalSet = new WorkingSetRecord();
			finalSet.devLogId = missingHeader.logNumber;
			finalSet.devSerial = BlueBuddyCommunicationManager.getInstance().getDeviceSerial();
			
			finalSet.devTime = missingHeader.date;
			Log.d(tagName, "  DTime =  " + missingHeader.date.getMillis());
			
			// duration is in seconds, hence the factor of 1000 to reach milliseconds.
			long valueTime = missingHeader.date.getMillis() + (missingHeader.duration * 1000);
			finalSet.time = new CalendarDate(valueTime);
			Log.d(tagName, "  Time =   " + valueTime);
			
			finalSet.cnsValue = simulationHub.getCns();
			Log.d(tagName, "  CNS =    " + simulationHub.getCns());
			
			finalSet.otuValue = simulationHub.getOtu();
			Log.d(tagName, "  OTU =    " + simulationHub.getOtu());
			
			// Copies 16 compartments, so n2Tissues must hold at least 16 entries.
			for (int i = 0; i < 16; i++) {
				finalSet.n2Tissues[i] = model.getCompartment(i).tissuePressure;
				Log.d(tagName,  String.format("  N2[%02d] = %f", i, model.getCompartment(i).tissuePressure));			}
			WorkingSetManager.getInstance().save(finalSet);
		}
		else {
			Log.w(tagName, "Failed: Error downloading log.");
			publishProgress("startLogDownload");
		}
		return result;
	}
	
	/**
	 * Polls every 1 ms with no timeout. A wait ends only when a listener moves the state off
	 * Waiting, for example a disconnect marking Fail. On interrupt it returns the last state read,
	 * which may still be Waiting.
	 */
	private SyncState awaitResponse() {
		SyncState response;
		do {
			//Obtain the state of the current operation.
			synchronized (lock) {
				response = state;
			}
			
			//Prevent a busy wait by releasing the CPU for the minimum possible sleep.
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				Log.w(tagName, e);
				break;
			}
		} while (response == SyncState.Waiting);
		
		return response;
	}
	
	private void markWaiting() {
		synchronized (lock) {
			state = SyncState.Waiting;
		}
	}
	
	private void markRequired() {
		synchronized (lock) {
			state = SyncState.Required;
		}
	}
	
	private void markFailed() {
		 synchronized (lock) {
			 state = SyncState.Fail;
		 }
	 }
	
	private void markSkipped() {
		 synchronized (lock) {
			 state = SyncState.Skip;
		 }
	 }
	
	/**
	 * performSync uses the same number for the in-progress log.
	 */
	public int getNextLogNumber() {
		return latestLog + 1;
	}
	
	
	
	/**
	 * Returns the in-progress dive's samples. It returns null when any step fails or no dive is in
	 * progress. Errors go out through publishProgress as short codes.
	 */
	protected List<SampleEntry> performSync(Context... params) {
			List<SampleEntry> abortResponse = null;
		
			//If the parameters are invalid or the BlueBuddy is not connected, then return null.
			if (params == null || params.length == 0 || params[0] == null) {
				publishProgress("invalid params");
				Log.w(tagName, "Failed: invalid parameters");
				return abortResponse;
			}
			else {
				//Save the context parameter for future use.	
				context = params[0];
			}			
			// Every mark call and awaitResponse synchronizes on this lock, created here.
			lock = new Object();
			
			//Set the computer time.
			if (communicationManager.isConnected()) {
				Log.d(tagName, "Setting device time.");
				CalendarDate currentDate = new CalendarDate();
				
				markWaiting();
				
				communicationManager.addTimeListener(timeListener);
				communicationManager.setDeviceTime(currentDate);
				
				awaitResponse();
				communicationManager.removeTimeListener(timeListener);
			}
			else {
				publishProgress("isConnected");
				Log.w(tagName, "Failed: not connected");
				return abortResponse;
			}
			
			//Request the working set from the device.
			CalendarDate requestDate = new CalendarDate();
			// The first window covers the last 24 hours.
			requestDate.addToField(Calendar.DAY_OF_YEAR, -1);
			
			//This boolean determines if we should make another request. This request should
			//be made only if the oldest sampled data on the device is not further than
			//24 hours since the oldest discrepency detected.
			boolean makeAnotherRequest = true;
			for (int attempt = 1; attempt <= RETRY_COUNT && makeAnotherRequest; attempt++) {
				markWaiting();
				communicationManager.requestLogsSince(requestDate);
				
				//Wait for the operation to complete.
				SyncState snapshot = awaitResponse();
				
				//Compare the data on the device to the data saved in the working set.
				latestLog = lastLog;
				if (snapshot == SyncState.Fail) {
					Log.w(tagName, "Failed: previous day's logs invalid response");
					publishProgress("getNewLogsList");
					return abortResponse;
				}
				else if (snapshot == SyncState.Required) {
					Log.d(tagName, "Checking previous day working set for synchronicity.");
					
					String cid = communicationManager.getDeviceSerial();
					WorkingSetRecord[] workingSet =  WorkingSetManager.getInstance().findAllDevices();
					List<LogPair> mergeList = new ArrayList<LogPair>();
					
					//Skip empty working set entries.
					for (int j = 0; j < workingSet.length; j++) {
						if (workingSet[j] == null)
							continue;
						mergeList.add(new LogPair(null, workingSet[j]));
					}
					
					//Ensure that none of the logs pertaining to the received log are missing.
					int missingLogs = 0;
					for (int j = firstLog; j <= lastLog; j++) {
						boolean found = false;
						
						//Determine whether or not a working set logs are missing by comparing the log id's of each log. 
						//If one of the logs is missing save it as a 'missing' working set (but continue to analyze
						//other log sets.
						for (int k = 0; k < mergeList.size(); k++) {
							if (mergeList.get(k).second == null)
								continue;
							if (mergeList.get(k).second.devLogId == j && mergeList.get(k).second.devSerial.equals(cid)) {
								// A matched record gets an empty placeholder header so the pair
								// counts as synced. If the pair already holds a header, a second
								// pair for the same record is added instead.
								if (mergeList.get(k).first == null)
									mergeList.set(k, new LogPair(new LogHeader(), mergeList.get(k).second));
								else
									mergeList.add(new LogPair(new LogHeader(), mergeList.get(k).second));
								found = true;
								break;
							}						
						}
						
						//Retrieve the header of this log.
						LogHeader header = findLogHeader(j);
						
						if (!found) {
							if (header == null)
								return abortResponse;
							
							//Test to see if the dive header falls within the range of an existing record. 
							//It's possible that the header timestamps may be adjusted.
							CalendarDate date = header.date;
							CalendarDate endDate = new CalendarDate(header.date.getCalendar());
							endDate.addToField(Calendar.SECOND, header.duration);
							
							for (int k = 0; k < mergeList.size(); k++) {
								if (mergeList.get(k).second != null) {
									// The header spans its date to date plus duration seconds.
									// Strict before means intervals that only touch do not
									// overlap.
									if (date.getCalendar().before(mergeList.get(k).second.time.getCalendar()) &&
											mergeList.get(k).second.devTime.getCalendar().before(endDate.getCalendar())) {
										if (mergeList.get(k).first == null)
											mergeList.set(k, new LogPair(header, mergeList.get(k).second));
										else
											mergeList.add(new LogPair(header, mergeList.get(k).second));
										found = true;
										break;
									}
								}
							}
						}
								
						//If there is only a header but not a working set, then add the header and 
						//mark it to be dealt with when the missing item resolution step occurs.
						if (!found) {
							// Header-only pairs are the logs that get downloaded and simulated.
							mergeList.add(new LogPair(header, null));
							missingLogs++;
						}
					}
					
					//Log the number of device logs missing from the working set.
					Log.d(tagName, missingLogs + " device logs were missing from the working set (based on id).");
					
					
					//If no logs are missing between the two sets, then skip the missing item approval step.
					if (missingLogs > 0) {
						//Sort the collection.
						LogPair[] loglist = new LogPair[mergeList.size()];
						// Sorted ascending by getTimestamp; pairs with no time sort first at 0.
						mergeList.toArray(loglist);
						Arrays.sort(loglist, new Comparator<Object>() {
							@Override
							public int compare(Object lhs, Object rhs) {
								return compareTimestamps((LogPair)lhs, (LogPair)rhs);
							}
							
							private int compareTimestamps(LogPair lhs, LogPair rhs) {
								long left = lhs.getTimestamp();
								long right = rhs.getTimestamp();
								if (left > right)
									return 1;
								if (left < right)
									return -1;
								else
									return 0;
								}
						});
						
						//Scan the collection for items that occur within 24 hours of each other, starting with
						//the most recent and ending at the request date. The isolated group is kept
						//for further resolution.
						List<LogPair> resolveList = new ArrayList<LogPair>();


						Log.d(tagName, "Performing 24h gap check");
						// lastTimestamp starts at 0, so the newest pair never trips the gap test.
						// After that, the scan stops at the first gap over 24 h (86,400,000 ms) or
						// at the first pair older than requestDate. Inserting each pair at the
						// front keeps resolveList ascending.
						long lastTimestamp = 0;
						int k = loglist.length - 1;
						for (; k >= 0; k--) {
							long headerTime = loglist[k].getTimestamp();
							if (headerTime < requestDate.getMillis())
								break;
							if (lastTimestamp - headerTime > 1000 * 60 * 60 * 24)
								break;
							resolveList.add(0, loglist[k]);
							lastTimestamp = headerTime;
						}
						
						//24h gap merge has completed.
						int removed = k + 1;
						Log.d(tagName, "  " + removed + " logs eliminated.");

						
						//Check for cheat scenarios.
						Log.d(tagName, "Checking for cheat scenario");
						//Ensure that the list of ordered types is identical to the expected.
						int last = 0;
						int i = 0;
						// Synced pairs (type 1) are expected to come before header-only pairs
						// (type 2) in time. The scan stops at the first pair whose type drops
						// back.
						for (; i < resolveList.size(); i++) {
							//Find out what type of item this is.
							int type;
							if (resolveList.get(i).second != null)
								type = 1;
							else if (resolveList.get(i).first != null)
								type = 2;
							else
								throw new IllegalStateException("Both local and remote item cannot be null.");
							
							//If the type is out of order, then a cheat scenario has in all liklihood occurred.
							if (type < last) {
								Log.d(tagName, "  Cheat scenario detected: Item[" + i + "] of type " + type + " occurs after an item of type " + last);
								break;
							}
							else {
								last = type;
							}
						}
						
						//Abort the sync if a sensor conflict has occured.
						if (i < resolveList.size()) {
							publishProgress("Sensor_Conflict");
							return abortResponse;
						}
						
						//The search for older logs ends when the oldest grouped item is synced, when it
						//lies more than 24h after the request date, or when the request limit is reached.
						if (resolveList.get(0).second != null) {
							Log.d(tagName, "Last log is synced, no further checks required.");
							makeAnotherRequest = false;
						}
						else if (resolveList.get(0).getTimestamp() - requestDate.getMillis() > 1000 * 60 * 60 * 24) {
							Log.d(tagName, "24h gap between last log and known logs date, no further checks required.");
							makeAnotherRequest = false;
						}
						else {
							Log.d(tagName, "Checking for older missing logs.");
								// With the initial one-day window, the requests reach back 1, 7
								// and then 30 days. After the third attempt the search stops.
								switch(attempt) {
								case 1:
									//Request another week from the device.
									requestDate.addToField(Calendar.DAY_OF_MONTH, -6);
									break;
								case 2:
									//Request another month from the device.
									requestDate.addToField(Calendar.DAY_OF_MONTH, -23);
									break;
								default:
									//Stop retrying to retrieve the logs.
									makeAnotherRequest = false;
									break;
								}
						}
						
						//If there is no need to continue searching for logs, begin to retrieve
						//any missing logs from the device.
						if (!makeAnotherRequest) {
							Log.d(tagName, "Retrieving missing logs.");
							
							//Download each log that has no working set.							
							for (i = 0; i < resolveList.size(); i++) {
								if (resolveList.get(i).second == null) {
									if (!downloadLog(resolveList.get(i).first))
										return abortResponse;
								}
							}
						}
					}
					else {
						makeAnotherRequest = false;
					}
				}
				else {
					Log.d(tagName, "No recent logs on device.");
					makeAnotherRequest = false;
				}
			}
			
		//Request a water sample to find out whether a dive is in progress.
		markWaiting();
		communicationManager.addListener(sampleListener);
		communicationManager.requestWaterSample();
		
		SyncState state = awaitResponse();

		communicationManager.removeListener(sampleListener);
		//If the most recent log number is unknown, retrieve the list of all logs.
		if (latestLog == 0) {
			Log.d(tagName, "Most recent log not yet discovered - retrieving.");
			
			markWaiting();
			communicationManager.requestAllLogsList();
			
			//Wait for the operation to complete.
			SyncState listState = awaitResponse();
			latestLog = lastLog;
			
			if (listState == SyncState.Fail) {
				publishProgress("getAllLogsList"); 
				return abortResponse;
			}
		}
		
		//Retrieve the in-progress dive.
		if (state == SyncState.Fail) {
			Log.w(tagName, "Failed: sample listener invalid response");
			publishProgress("getWaterSample");
			return abortResponse;
		}
		else if (state == SyncState.Required) {
			Log.d(tagName, "Dive in progress, retrieving in-progress profile.");
			
			//Navigate to the most recent log do determine the in-progress
			//log's start address.
			Log.d(tagName, "Most recent log: " + latestLog);
			int baseAddress;
			if (latestLog == 0) {
				Log.d(tagName, "Using base address for new log.");
				baseAddress = BASE_ADDRESS;
			}
			else {
				//Find the start address from the absolute header of the most recent log.
				Log.d(tagName, "Retrieving most recent log abs header.");
				markWaiting();
				// The absolute header requested for latestLog - 1 supplies the previous log's
				// start address and sample count.
				communicationManager.requestAbsoluteHeader(latestLog - 1);
				if (awaitResponse() == SyncState.Fail) {
					publishProgress("getAbsoluteHeader");
					return abortResponse;
				}
				else {
					//Obtain the last sample index of the previous log.
					AbsoluteHeader absHeader = PacketParser.parseAbsoluteHeader(rawData);
					Log.d(tagName, "Abs header of most recent log: ");
					Log.d(tagName, "  Start Addr = " + absHeader.startAddress);
					Log.d(tagName, "  Num Sample = " + absHeader.sampleCount);
					
					//Calculate base address.
					baseAddress = (int)(absHeader.startAddress) + (absHeader.sampleCount * 8);
					// Past 0xFDFFF the address wraps to 0x2000 plus the excess, so 0xFE007 becomes
					// 0x2000 + 8 = 0x2008.
					if (baseAddress > 0xFDFFF) {
						Log.d(tagName, "Abs header wraps around, offsetting.");
						baseAddress = (baseAddress - 0xFDFFF) + 0x2000;
					}
				}
				
			}
			Log.d(tagName, "In progress log start addr: " + baseAddress);
			
			//Request the in-progress samples until there are no remaining.
			List<SampleEntry> result = new ArrayList<SampleEntry>();
			int numPackets = 0;
			int logNumber = latestLog + 1;
			Log.d(tagName, "In progress log number: " + logNumber);
			
			SyncState snapshot;
			do {
				//Request the next samples, offset by the number of packets already retrieved.
				Log.d(tagName, "Retrieving log abs sample.");
				markWaiting();
				// numPackets offsets each request past the samples already fetched. The loop ends
				// on a sample from another log number, or on any reply other than Required.
				communicationManager.requestAbsoluteSamples(baseAddress, numPackets);
				
				snapshot = awaitResponse();
				if (snapshot == SyncState.Required) {
					SampleEntry[] samples = PacketParser.parseAbsoluteSamples(rawData);
					Log.d(tagName, "  Retrieved " + samples.length + " packets.");
					numPackets += samples.length;
					for (SampleEntry eachSample : samples) {
						Log.d(tagName, "  Log Num    = " + eachSample.logNumber);
						
						//If the log number changed, the sample belongs to another log
						//and the retrieval stops.
						if (eachSample.logNumber != logNumber) {
							snapshot = SyncState.Skip;
							break;
						}
						else {
							Log.d(tagName, "    Pressure = " + eachSample.pressure);
							Log.d(tagName, "    Time     = " + eachSample.time);
							result.add(eachSample);
						}
					}
				}
			} while (snapshot == SyncState.Required);
			
			// On Fail the samples gathered so far are dropped and null is returned.
			if (snapshot != SyncState.Fail)
				return result;
		}
		else {
			Log.d(tagName, "No dive in progress.");
		}

		Log.d(tagName, "Sync process completed");
		return abortResponse;
	}
	
	
	/**
	 * Runs on the UI thread and removes the listeners added in onPreExecute. The time and sample
	 * listeners are removed inside performSync.
	 */
	protected void deliverResult(List<SampleEntry> result) {
		if (communicationManager != null) {
			communicationManager.removeConnectionListener(connectionListener);
			communicationManager.removeLogListener(logHeaderListener);
			communicationManager.removeRawDataListener(rawDataListener);
		}
		
		if (callback != null)
			callback.onSyncComplete(result);
	}
	
	/**
	 * Only the first value is read. context is used only for Sensor_Conflict, which is published
	 * after context is set.
	 */
	protected void reportError(String... errors) {
		String errorMsg = errors[0];
		if (errorMsg.equals("Sensor_Conflict"))
			errorMsg = context.getString(R.string.toast_error_sensor_conflict);
		else
			errorMsg = "Error during communication: " + errorMsg;
		if (callback != null)
			callback.onSyncError(errorMsg);
	}
	
	@Override
	protected List<SampleEntry> doInBackground(Context... args) {
		return performSync(args);
	}

	@Override
	protected void onPostExecute(List<SampleEntry> result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the listeners are in place before the
		// first request.
		communicationManager = BlueBuddyCommunicationManager.getInstance();
		if (communicationManager != null) {
			communicationManager.addConnectionListener(connectionListener);
			communicationManager.addRawDataListener(rawDataListener);
			communicationManager.addLogListener(logHeaderListener);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		reportError(values);
	}
	
	public static interface SyncListener {
		public abstract void onSyncComplete(List<SampleEntry> inProgressSamples);
		public abstract void onSyncError(String errorMessage);
		}
}
