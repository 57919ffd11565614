/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees and passes it to
 * the subclass's onHeadingChanged. start registers both sensors and stop unregisters them. Each
 * event updates the latest vector for its sensor and builds a rotation matrix, then adjusts the
 * angle for roll and screen orientation. The result is wrapped into 0..360 and dropped if it moved
 * less than 2 degrees. updateLocation supplies the declination that is added to produce the true
 * heading.
 */
package com.galrelin.common.compass;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Date;

public abstract class CompassSensor implements SensorEventListener {
	private Context context;
	private SensorManager sensorManager;
	private Sensor magnetometer;
	private Sensor accelerometer;

	private float[] accelerometerValues;
	private float[] magnetometerValues;

	private GeomagneticField geomagneticField;
	private float declination;

	private float lastHeading;

	public CompassSensor(Context context) {
		this.context = context;
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// -1 marks "no heading accepted yet"; the first reading is compared against it.
		lastHeading = -1;
	}

	public void start() {
		sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	protected abstract void onHeadingChanged(float magnetoHeading, float trueHeading);

	public void updateLocation(float latitude, float longitude, float altitude) {
		// Declination is computed for the current time, and is used only after this has been
		// called once.
		geomagneticField = new GeomagneticField(latitude, longitude, altitude, new Date().getTime());
		declination = geomagneticField.getDeclination();
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}
	
	public float getLastHeading() {
		return lastHeading;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = event.values;
		}

		// Both vectors are kept across events, so no heading is produced until each sensor has
		// reported at least once.
		if (accelerometerValues == null || magnetometerValues == null)
			return;

		float R[] = new float[9];
		float I[] = new float[9];
		boolean success = SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues);
		if (!success)
			return;

		float orientation[] = new float[3];
		SensorManager.getOrientation(R, orientation);
		float azimuth = orientation[0]; // Azimuth 	rotation around the Z axis.
		float roll = orientation[2]; //	Roll	rotation around Y axis

		//dirty fix for azimuth flip
		azimuth = (float) (azimuth * 180f / Math.PI);
		roll = (float) (roll * 180f / Math.PI);
		if (roll < -90 || roll > 90)
			azimuth += 180;
		
		//dirty fix for portrait/landscape orientation
		Configuration config = context.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
			azimuth += 90f;
		
		// Java's % keeps the sign, so negatives need the extra step: -30 % 360 = -30, then +360 =
		// 330. The adjustments above can reach 450, and 450 % 360 = 90.
		azimuth = azimuth % 360;
		if (azimuth < 0)
			azimuth += 360;

		//filter out small speed changes first
		float speed = Math.abs(azimuth - lastHeading);
		// Changes that are too small are dropped, including across the 0/360 seam: last 359.5 and
		// new 0.5 give a speed of 359, which is over 358, so the reading is ignored.
		if (speed < 2f || speed > 358f)
			return;

		lastHeading = azimuth;
		if (geomagneticField != null) {
			// The true heading is not rewrapped, so 359 plus a declination of 3 is passed as 362.
			onHeadingChanged(azimuth, azimuth + declination);
		} else {
			onHeadingChanged(azimuth, azimuth);
		}
	}
}
