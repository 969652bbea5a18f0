/*
 * Wraps the platform "gps" provider to deliver a single fix. start registers this listener for
 * updates and can also arm a GpsTimeoutTask. The first location that arrives is wrapped as a
 * LocationInfo with provider code 1 and handed to the receiver, and then stop runs. stop cancels
 * the timer, removes the updates and drops the LocationManager, so an instance that has stopped
 * cannot be started again.
 */
package com.quararex.location.client;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.quararex.location.basetype.LocationInfo;
import com.quararex.location.listener.LocationReceiver;
import com.quararex.location.util.Logger;

import java.util.Timer;

public class GpsLocationProvider implements LocationListener {

	private LocationManager locationManager;
	private LocationReceiver receiver;
	private Timer timer;
	Handler handler;

	public GpsLocationProvider(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public void start(LocationReceiver receiver, long timeoutMillis) {
		if (locationManager != null) {
			Logger.info("GpsLocationProvider", "Gps location start....");
			this.receiver = receiver;
			// Requests updates at most every 2000 ms and after at least 200 m of movement.
			locationManager.requestLocationUpdates("gps", 2000, 200, this);
			handler = new Handler(new GpsHandlerCallback(this));
			// A timeout of zero or less schedules no timeout task.
			if (timeoutMillis > 0) {
				// Cancels any timer left from an earlier start, so only the newest timeout can
				// fire.
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				timer = new Timer();
				timer.schedule(new GpsTimeoutTask(this), timeoutMillis);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.info("GpsLocationProvider", "GPS Location onLocationChanged :" + location);
		if (receiver != null) {
			LocationInfo info = new LocationInfo(location);
			info.provider = 1;
			receiver.onReceiveLocation(info);
		}
		// Stopping after the first fix means each start yields at most one reading.
		stop();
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

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// With the manager gone, any later start call does nothing.
			locationManager = null;
		}
		receiver = null;
		handler = null;
	}
}
