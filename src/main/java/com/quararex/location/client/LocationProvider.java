/*
 * Runs one location request across the GPS, network, wifi and cell providers and reports the
 * result as an Address to a CallBack. locate either hands back the cached address or starts a
 * round through startLocation. Each provider reports through onReceiveLocation, which uses the
 * beforeReturn, locating, accurate, autoUpdate and locationChanged flags to decide whether to
 * return a reading at once or only refresh the cached address. The constructor registers with
 * AlarmLocationChecker so that periodic checks can flag a change and, with autoUpdate, start a new
 * round. release tears all of this down.
 */
package com.quararex.location.client;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;

import com.quararex.location.CallBack;
import com.quararex.location.basetype.Address;
import com.quararex.location.basetype.LocationInfo;
import com.quararex.location.listener.LocationChangedListener;
import com.quararex.location.listener.LocationReceiver;
import com.quararex.location.engine.AlarmLocationChecker;
import com.quararex.location.engine.LocationSaver;
import com.quararex.location.engine.WifiLocationCollector;
import com.quararex.location.report.LocationReporter;
import com.quararex.location.util.Logger;
import com.quararex.location.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;

public class LocationProvider implements LocationChangedListener, LocationReceiver {

	private boolean accurate;
	private boolean autoUpdate;
	private boolean beforeReturn;
	private long timeoutMillis;
	private Context context;
	private WifiProvider wifiProvider;
	private Timer stopTimer;
	private LocationManager locationManager;
	private NetworkLocationProvider networkProvider;
	private GpsLocationProvider gpsProvider;
	private CellProvider cellProvider;

	Address address;
	boolean locationChanged;
	boolean locating;
	ArrayList locations;
	Handler handler;
	CallBack callback;

	public LocationProvider(final Context context) {
		// Default round timeout until locate supplies one.
		timeoutMillis = 5000L;
		this.context = context;
		locations = new ArrayList();
		handler = new Handler(new LocationHandlerCallback(this));
		AlarmLocationChecker.getInstance(context).addListener(this);
	}

	public void locate(final boolean accurate, final boolean autoUpdate, final long timeoutMillis, final CallBack callback) {
		this.accurate = accurate;
		this.autoUpdate = autoUpdate;
		this.timeoutMillis = timeoutMillis;
		this.callback = callback;
		// A new round runs only after a change was flagged or when nothing is cached yet.
		// Otherwise the cached address goes to the callback synchronously.
		if (locationChanged || address == null) {
			if (locationManager == null) {
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			}
			// Marks that the caller still waits for a first answer. returnLocation clears it.
			beforeReturn = true;
			startLocation(accurate);
		} else {
			Logger.debug("CurrentLocationProvider", "Location not changed , return lat : " + address.mLat + ", lng : " + address.mLng + ", acc :" + address.mAcc);
			if (callback != null) {
				callback.onReceiveAddress(address);
			}
		}
	}

	@Override
	public void onLocationChanged() {
		Logger.debug("CurrentLocationProvider", "location is changed,mIsAutoUpdate :" + autoUpdate);
		locationChanged = true;
		if (autoUpdate) {
			// Automatic rounds always pass false, so they never start GPS.
			startLocation(false);
		}
	}

	void printLocations() {
		LocationInfo location;
		// The log call sits in the loop's update clause, so it runs after each element is assigned
		// and prints every stored reading.
		for (Iterator iterator = locations.iterator(); iterator.hasNext(); Logger.debug("CurrentLocationProvider", "<<<<<<<<<<<" + location)) {
			location = (LocationInfo) iterator.next();
		}

	}

	public Address getAddress() {
		return address;
	}

	private void startLocation(final boolean isAccurate) {
		// While a round is in progress, further calls are ignored. returnLocation clears locating
		// again.
		if (!locating) {
			Logger.debug("CurrentLocationProvider", "startLocation, isAccurate : " + isAccurate);
			locating = true;
			// A stopped GPS or network provider has dropped its LocationManager and cannot start
			// again, so each round stops the old one and starts a new one.
			if (isAccurate) {
				if (gpsProvider != null) {
					gpsProvider.stop();
				}
				gpsProvider = new GpsLocationProvider(locationManager);
			}
			if (networkProvider != null) {
				networkProvider.stop();
			}
			networkProvider = new NetworkLocationProvider(locationManager);
			// Wifi and cell providers are created once and reused across rounds. GPS and network
			// are recreated each round.
			if (wifiProvider == null) {
				wifiProvider = new WifiProvider(context);
			}
			if (cellProvider == null) {
				cellProvider = new CellProvider(context);
			}
			// Clearing the list limits the sort in onReceiveLocation to readings from this round.
			locations.clear();
			if (isAccurate && gpsProvider != null) {
				gpsProvider.start(this, timeoutMillis);
			}
			if (networkProvider != null) {
				networkProvider.start(this);
			}
			if (wifiProvider != null) {
				wifiProvider.start(this);
			}
			if (cellProvider != null) {
				cellProvider.start(this);
			}

			Logger.debug("CurrentLocationProvider", "scheduleStopLocation...");
			// Cancels the previous round's timer so that only this round's StopLocationTask fires.
			if (stopTimer != null) {
				stopTimer.cancel();
				stopTimer = null;
			}
			stopTimer = new Timer();
			stopTimer.schedule(new StopLocationTask(this), timeoutMillis);
		}
	}

	@Override
	public void onReceiveLocation(final LocationInfo locationInfo) {
		Logger.debug("CurrentLocationProvider", "onReceiveLocation : " + locationInfo);
		Logger.debug("CurrentLocationProvider", "dealWithLocation, mIsBeforeReturn : " + beforeReturn + " ,mIsAccurate : " + accurate + " ,mIsAutoUpdate : "
				+ autoUpdate + " ,mIsLocationChanged : " + locationChanged + ", mIsLocating : " + locating);
		Logger.debug("CurrentLocationProvider", "LocationInfo : " + locationInfo);
		// Null or invalid readings are dropped entirely: they are not stored, returned or saved.
		if (locationInfo != null && !locationInfo.invalid) {
			locations.add(locationInfo);
			// Before the first answer, a reading is returned under these rules. If the round has
			// already ended, any reading is returned. If accurate is set, only provider 1 (GPS) is
			// returned. Otherwise any provider code up to 3 is returned.
			if (beforeReturn) {
				if (!locating) {
					returnLocation(locationInfo);
				} else if (accurate) {
					if (locationInfo.provider == 1) {
						returnLocation(locationInfo);
					}
				} else if (locationInfo.provider <= 3) {
					returnLocation(locationInfo);
				}
			} else if (locationInfo.provider < 3) {
				if (autoUpdate) {
					if (locationChanged) {
						returnLocation(locationInfo);
					} else {
						// Measures the distance in meters between the cached address and the new
						// fix. For example, 600 m exceeds 500 and goes to the callback, while 300
						// m only replaces the cached address silently.
						float dis = Utils.distanceMeters(address.mLat, address.mLng, Double.valueOf(locationInfo.latitude).doubleValue(), Double.valueOf(
								locationInfo.longitude).doubleValue());
						if (dis > 500) {
							returnLocation(locationInfo);
						} else {
							final Address newAddress = new Address();
							newAddress.mLat = Double.valueOf(locationInfo.latitude);
							newAddress.mLng = Double.valueOf(locationInfo.longitude);
							newAddress.mAcc = Float.valueOf(locationInfo.accuracy);
							address = newAddress;
						}
					}
				} else {
					// Without autoUpdate, the round's readings are sorted by LocationInfo's
					// natural order and the first one becomes the cached address, with no
					// callback.
					Collections.sort(locations);
					printLocations();
					final LocationInfo rLocation = (LocationInfo) locations.get(0);
					Address newAddress = new Address();
					newAddress.mLat = Double.valueOf(rLocation.latitude);
					newAddress.mLng = Double.valueOf(rLocation.longitude);
					newAddress.mAcc = Float.valueOf(rLocation.accuracy);
					address = newAddress;
				}
				// Clearing the flag makes the next locate return the cached address instead of
				// starting a round.
				locationChanged = false;
			}
			// Every valid reading reaches saveLocation, which applies its own provider filter.
			saveLocation(locationInfo);
		}
		return;
	}

	/**
	 * Nulls context, locations and handler, which locate, startLocation and onReceiveLocation
	 * depend on, so the instance is not meant to be used after this.
	 */
	public void release() {
		address = null;
		if (wifiProvider != null) {
			wifiProvider.stop();
			wifiProvider = null;
		}
		if (networkProvider != null) {
			networkProvider.stop();
			networkProvider = null;
		}
		if (gpsProvider != null) {
			gpsProvider.stop();
			gpsProvider = null;
		}
		if (cellProvider != null) {
			cellProvider.stop();
			cellProvider = null;
		}
		callback = null;
		locationManager = null;
		if (stopTimer != null) {
			stopTimer.cancel();
			stopTimer = null;
		}
		AlarmLocationChecker.getInstance(context).removeListener(this);
		handler = null;
		locations = null;
		context = null;
	}

	void saveLocation(final LocationInfo locationInfo) {
		// Only provider codes below 3 are persisted, paired with wifi scans and reported.
		if (locationInfo.provider < 3) {
			LocationSaver.save(context, locationInfo);
			WifiLocationCollector.collectWifi(context, locationInfo);
			LocationReporter.getInstance(context).report(locationInfo);
		}
	}

	void returnLocation(final LocationInfo locationInfo) {
		Logger.warn("CurrentLocationProvider", "returnLocation : " + locationInfo);
		// Only GPS and the stop timer are halted. Network, wifi and cell may still report, and
		// their readings then arrive with beforeReturn false.
		if (gpsProvider != null) {
			gpsProvider.stop();
		}
		if (stopTimer != null) {
			stopTimer.cancel();
			stopTimer = null;
		}
		// Clearing locating lets the next startLocation begin a round.
		locating = false;
		beforeReturn = false;
		Address newAddress = new Address();
		newAddress.mLat = Double.valueOf(locationInfo.latitude);
		newAddress.mLng = Double.valueOf(locationInfo.longitude);
		newAddress.mAcc = Float.valueOf(locationInfo.accuracy);
		address = newAddress;
		if (callback != null) {
			callback.onReceiveAddress(newAddress);
		}

	}
}
