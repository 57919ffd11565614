package com.galrelin.common.util;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Filters incoming fixes, keeps the last accepted one and tells the listener about each accepted
 * fix.
 */
public class GpsProcessor
{
	private static final String LOG_TAG = "GpsProcessor";
	
	public interface Listener
	{
		void onLocationAccepted(Location location);
	}
	
	private Location lastLocation;
	private Listener listener;
	
	private boolean acceptLocation(Location newLocation)
	{
		// This compares references, so passing the same object twice is ignored, while an equal
		// but separate Location is accepted again.
		if (newLocation != lastLocation)
		{
			// The format prints longitude before latitude.
			Log.d(LOG_TAG, String.format("New Location Accepted: %s: (%f, %f) +/- %f",
					newLocation.getProvider(), newLocation.getLongitude(), newLocation.getLatitude(),
					newLocation.getAccuracy()));
			lastLocation = newLocation;
			
			if (listener != null)
				listener.onLocationAccepted(newLocation);
			
			return true;
		}
		
		return false;
	}
	
	public Location getLastLocation()
	{
		return lastLocation;
	}
	
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	public boolean processLocation(Location newLocation)
	{
		Log.d(LOG_TAG, "processLocation");
		
		// Can't accept null locations.
		if (newLocation == null)
		{
			Log.w(LOG_TAG, "New location was null");
			return false;
		}
		// First location is always accepted.
		else if (lastLocation == null)
		{
			Log.i(LOG_TAG, "First location");
			return acceptLocation(newLocation);
		}
		// Accept new locations that came from the same source as the old location and are newer.
		else if (newLocation.getProvider().equals(lastLocation.getProvider()) &&
				newLocation.getTime() > lastLocation.getTime())
		{
			Log.i(LOG_TAG, "Newer location");
			return acceptLocation(newLocation);
		}
		else if (!newLocation.getProvider().equals(lastLocation.getProvider()))
		{
			// Reached only when the providers differ. Each slot takes whichever of the new or last
			// fix came from that provider. When neither fix is GPS, or neither is network, a slot
			// stays null and the fix is rejected below.
			Location gpsLocation = null;
			Location networkLocation = null;
			
			if (newLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
			{
				Log.i(LOG_TAG, "New location is GPS");
				gpsLocation = newLocation;
			}
			else if (lastLocation.getProvider().equals(LocationManager.GPS_PROVIDER))
			{
				Log.i(LOG_TAG, "Using known GPS location");
				gpsLocation = lastLocation;
			}
			
			if (newLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
			{
				Log.i(LOG_TAG, "New location is Network");
				networkLocation = newLocation;
			}
			else if (lastLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER))
			{
				Log.i(LOG_TAG, "Using known Network location");
				networkLocation = lastLocation;
			}
			
			// Accept whichever location is newer.
			// GPS location is preferred (when both exist) as long as it is better than the network location.
			if (gpsLocation != null && networkLocation != null)
			{
				// Use the GPS location unless the network location was newer and the GPS
				// fix lies outside the network location's accuracy radius.
				if (gpsLocation.getTime() > networkLocation.getTime())
				{
					Log.i(LOG_TAG, "GPS location is newer.");
					return acceptLocation(gpsLocation);
				}
				else
				{
					Log.i(LOG_TAG, "Network location is newer.");
					
					// Both distance and accuracy are in metres. With a 50 m network accuracy, a
					// GPS fix 30 m away is kept; one 80 m away is replaced by the network fix.
					if (networkLocation.distanceTo(gpsLocation) < networkLocation.getAccuracy())
					{
						Log.i(LOG_TAG, "GPS fix is more accurate.");
						return acceptLocation(gpsLocation);
					}
					else
					{
						Log.i(LOG_TAG, "GPS fix is outside newer network boundary.");
						return acceptLocation(networkLocation);
					}
				}
			}
			else
			{
				Log.w(LOG_TAG, "No locations from known providers found - unresolvable.");
				return false;
			}
		}
		// Reject new locations that match the old source but are older.
		else
		{
			Log.w(LOG_TAG, "Previously known location is a newer result from the same source.");
			return false;
		}
	}
	
	public boolean clearLastLocation()
	{
		if (lastLocation != null)
		{
			lastLocation = null;
			return true;
		}
		
		return false;
	}
}
