package com.galrelin.common.sdc.simulation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import com.galrelin.common.bluebuddy.data.SensorSample;
import com.galrelin.common.bluebuddy.communication.bluebuddy.BlueBuddyCommunicationManager;

import java.util.Date;

/**
 * This singleton turns accelerometer tilt into a simulated depth and sends a sample to the
 * listener every 50 ms while running.
 */
public class SensorDepthSimulator
{
	private static SensorDepthSimulator instance;
	private float depth;
	private float verticalSpeed;
	private Handler handler;
	private boolean running;
	private float damping;
	private BlueBuddyCommunicationManager.ConnectionStateListener listener;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private long startTime;
	private Runnable tickTask = new Runnable() 
	{   
		@Override
		public void run() 
		{
			// verticalSpeed is already the depth change per 50 ms tick, with positive meaning
			// ascent, scaled by damping.
			depth = depth - verticalSpeed * damping;
		
			//Keep the depth between 0 and 42
			if (depth < 0) depth = 0;
			else if (depth > 42) depth = 42;
			
			if (listener != null)
			{
				// Water temperature in tenths of a degree, cooler with depth: 250 below 1 m, 226 at
				// 10 m, and 212 at 42 m. The sample takes it in whole degrees Celsius.
				int tempTenths = depth < 1 ? 250 : (int)(250 - 10 * Math.log(depth));
				int secondsElapsed = (int)(new Date().getTime() - startTime) / 1000;
				// This uses the same 1000 plus 100 per metre as the fallback in DiveSimulation, so
				// 20 m gives 3000.
				int pressure = (int) (1000 + depth * 100);
				
				SensorSample sample = new SensorSample(pressure, tempTenths / 10, secondsElapsed);
				listener.onSampleReceived(sample);
			}			
			
			// The task reposts itself, so stop only takes effect at the next tick.
			if (running) handler.postDelayed(this, 50);
		}
	};
	
	public static SensorDepthSimulator getInstance() {
		if (instance == null) {
			instance = new SensorDepthSimulator();
		}
		
	    return instance;
	}
	
	public void setDamping(float newDamping) {
		damping = newDamping;
	}
	
	private SensorDepthSimulator()
	{
		running = false;
		listener = null;
		verticalSpeed = 0;
	    damping = 1;
		// Handler() binds to the looper of the thread that first calls getInstance, so that thread
		// must have a looper.
		handler = new Handler();
	}
		
	public void init(Context context) {
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		
	    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}
	
	public void setListener(BlueBuddyCommunicationManager.ConnectionStateListener listener)
	{
		this.listener = listener;
		
		// Clearing the listener stops ticks and sensor updates, also when already stopped. Setting
		// one while not running registers the sensor and resets depth, but ticks need a separate
		// start call.
		if (this.listener == null) {
			stop();
			sensorManager.unregisterListener(sensorListener);
		}		
		else if (!running && this.listener != null)
		{						
			if (sensorManager != null) {
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
			}				
			reset();			
		}		
	}
	
	public void stop()
	{
		running = false;
	}
	
	public void start()
	{
		// Removing pending ticks first keeps repeated start calls from running parallel tick
		// chains.
		handler.removeCallbacks(tickTask);
		running = true;
		handler.postDelayed(tickTask, 50);
	}
	
	public void reset()
	{
		verticalSpeed = 0;
		depth = 0;
		startTime = new Date().getTime();		
	}
	
	private SensorEventListener sensorListener = new SensorEventListener() {
	    @Override
	    public void onSensorChanged(SensorEvent event) {
	    	float acceleration = event.values[0];
	    	float maxDepthDangerzone = 9.80665f;
	    	float minDepthDangerzone = 2.5f;
	    	float neutral = 6.5f;
	    	
	    	//Limit depth sensitivity to safe areas
	    	if (acceleration > maxDepthDangerzone) acceleration = maxDepthDangerzone;
	    	if (acceleration < minDepthDangerzone) acceleration = minDepthDangerzone;
	    	
	    	//Convert the device tilt into a vertical diving speed
	    	verticalSpeed = acceleration - neutral;
	    	verticalSpeed = verticalSpeed / 10;
	    	verticalSpeed = verticalSpeed * verticalSpeed; //Quadratic
	    	verticalSpeed = verticalSpeed * 280;	    	
	    	
	    	if (acceleration <= neutral) verticalSpeed = -1 * verticalSpeed;
	    		    	
	    	//Convert the vertical speed into 50 ms changes in depth 
	    	verticalSpeed = verticalSpeed / (60 * 1000) * 50;
	    }

	    @Override
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	};
}
