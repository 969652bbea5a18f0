/*
 * Collects one network-provider fix together with the current wifi scan. startCollect first checks
 * that wifi is on and the network provider exists and is enabled. Unless the wifi-collect setting
 * is on, it also skips CDMA phones. It then requests network updates and arms a 30 s
 * CollectTimeoutTask. The first fix stops collection and builds a LocationInfo with provider code
 * 2 and the elapsed seconds. It attaches the wifi scan, saves it through LocationSaver and passes
 * it to the LocationCallback. The static collectWifi is also used by other classes to attach scan
 * results to any LocationInfo.
 */
package com.quararex.location.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.quararex.location.settings.SettingsManager;
import com.quararex.location.basetype.LocationInfo;
import com.quararex.location.basetype.WifiInfo2;
import com.quararex.location.listener.LocationCallback;
import com.quararex.location.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public class WifiLocationCollector implements LocationListener {

	static final String TAG = WifiLocationCollector.class.getSimpleName();

	private LocationManager locationManager;
	private WifiManager wifiManager;
	private LocationCallback callback;
	private SettingsManager settings;
	private Timer timer;
	private long startTime;
	private Context context;

	public WifiLocationCollector(final Context context, final LocationCallback callback) {
		// Failures here are only logged, leaving fields null. startCollect returns early for a
		// null manager, and other failures are caught by its own try.
		try {
			this.context = context;
			this.callback = callback;
			settings = SettingsManager.getInstance(this.context);
			locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
			wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		} catch (final Exception e) {
			Logger.logThrowable(TAG, e);
		}
		return;
	}

	/**
	 * Synchronized with stopCollect, which the timer thread can also call, so timer replacement
	 * and listener removal do not interleave.
	 */
	public synchronized void startCollect() {
		try {
			Logger.debug(TAG, "wifi collect is start....");
			if (wifiManager == null || !wifiManager.isWifiEnabled()) {
				Logger.debug(TAG, "wifi is unenabled");
				return;
			}
			if (locationManager == null || locationManager.getProvider("network") == null || !locationManager.isProviderEnabled("network")) {
				Logger.debug(TAG, "wifi location is locked");
				return;
			}
			// The CDMA check applies only while the wifi-collect setting is off.
			if (!settings.isWifiCollectEnabled()) {
				final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Phone type 2 is TelephonyManager.PHONE_TYPE_CDMA. A missing TelephonyManager
				// counts as not CDMA.
				final boolean isCDMAPhone = telephonyManager != null ? telephonyManager.getPhoneType() == 2 : false;
				if (isCDMAPhone) {
					Logger.info(TAG, "wifi collection for CDMA phones is disabled..");
					return;
				}
			}
			startTime = System.currentTimeMillis();
			locationManager.requestLocationUpdates("network", 2000, 200, this);
			// Restarting cancels the earlier timeout so only one can fire.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new CollectTimeoutTask(this), 30000L);
		} catch (final Exception e) {
			Logger.logThrowable(TAG, e);
		}
		return;
	}

	final synchronized void stopCollect() {
		Logger.debug(TAG, "stop wifi collect....");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (locationManager != null) {
			// Only the listener is removed and the manager is kept, so a collector can be started
			// again.
			locationManager.removeUpdates(this);
		}
	}

	public void destroy() {
		stopCollect();
		Logger.debug(TAG, "Wifi destory....");
	}

	/**
	 * Leaves wifiInfos untouched when wifi is off, when there are no scan results, or when an
	 * exception is caught and logged.
	 */
	public static void collectWifi(final Context context, final LocationInfo locationInfo) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null || !wifiManager.isWifiEnabled()) {
				return;
			}
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults != null && scanResults.size() > 0) {
				ArrayList infos = new ArrayList();
				for (int i = 0, size = scanResults.size(); i < size; i++) {
					ScanResult scanResult = scanResults.get(i);
					WifiInfo2 info = new WifiInfo2();
					// Level and frequency are stored as strings. CheckReceiver parses none of
					// them, but it compares entries through WifiInfo2.similarity.
					info.level = String.valueOf(scanResult.level);
					info.bssid = scanResult.BSSID;
					info.frequency = String.valueOf(scanResult.frequency);
					info.ssid = scanResult.SSID;
					infos.add(info);
				}

				locationInfo.wifiInfos = infos;
				// Sorting by WifiInfo2's natural order decides which five entries CheckReceiver
				// compares first.
				Collections.sort(locationInfo.wifiInfos);
			}
		} catch (final Exception e) {
			Logger.logThrowable(TAG, e);
		}
		return;
	}

	@Override
	public void onLocationChanged(Location location) {
		Toast.makeText(context, "WIFI :" + location.getLatitude() + "," + location.getLongitude(), Toast.LENGTH_LONG).show();
		Logger.debug(TAG, "new location collected :" + location.getLatitude() + "," + location.getLongitude());
		// Stopping first cancels the timeout and removes the listener, so a later update cannot
		// deliver a second result.
		stopCollect();
		Logger.debug(TAG, "start package location info...");
		try {
			LocationInfo locationInfo = new LocationInfo(location);
			// Elapsed whole seconds since startCollect. For example, a fix 4500 ms after start
			// stores 4.
			locationInfo.time = (int) ((System.currentTimeMillis() - startTime) / 1000L);
			locationInfo.provider = 2;
			WifiLocationCollector.collectWifi(context, locationInfo);
			LocationSaver.save(context, locationInfo);
			if (callback != null) {
				callback.onLocationCollected(locationInfo);
			}
		} catch (Exception e) {
			Logger.logThrowable(TAG, e);
		}
		return;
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

}
