/*
 * Wraps the platform "network" provider to deliver a single fix, without a timeout. start
 * registers for updates every 2000 ms and 200 m. The first location is wrapped as a LocationInfo
 * with provider code 2 and passed to the receiver. stop then removes the listener and drops the
 * LocationManager, so each instance serves only one start.
 */
package com.quararex.location.client;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.quararex.location.basetype.LocationInfo;
import com.quararex.location.listener.LocationReceiver;
import com.quararex.location.util.Logger;

public class NetworkLocationProvider implements LocationListener {

	private LocationManager locationManager;
	private LocationReceiver receiver;

	public NetworkLocationProvider(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public void start(LocationReceiver receiver) {
		// A null manager, including one dropped by stop, makes start do nothing.
		if (locationManager != null) {
			Logger.info("NetWorkLocationProvider", "NetWork Location location start....");
			this.receiver = receiver;
			locationManager.requestLocationUpdates("network", 2000, 200, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.info("NetWorkLocationProvider", "NetWork Location onLocationChanged :" + location);
		if (receiver != null) {
			LocationInfo info = new LocationInfo(location);
			info.provider = 2;
			receiver.onReceiveLocation(info);
		}
		// Stops even when no receiver is set, so at most one fix is ever handled.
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
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
		receiver = null;
	}
}
