/*
 * Process-wide singleton that keeps a repeating 60 s alarm broadcasting "alarm_check_location" to
 * a CheckReceiver while any LocationChangedListener is registered. Each listener maps to a
 * LocationInfo baseline, filled by LocationSaver.save and WifiLocationCollector.collectWifi when
 * the listener is added. CheckReceiver compares fresh snapshots against these baselines. The first
 * addListener sets up the alarm and the receiver. Removing the last listener cancels both and
 * drops the map, so the next add sets them up again.
 */
package com.quararex.location.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.quararex.location.basetype.LocationInfo;
import com.quararex.location.listener.LocationChangedListener;
import com.quararex.location.util.Logger;

import java.util.HashMap;

public class AlarmLocationChecker {

	static final String TAG = AlarmLocationChecker.class.getSimpleName();

	/**
	 * Created eagerly; getInstance only updates its context.
	 */
	private static AlarmLocationChecker instance = new AlarmLocationChecker();

	private AlarmManager alarmManager;

	private BroadcastReceiver checkReceiver;

	Context context;
	HashMap listeners;

	private AlarmLocationChecker() {
		// Do nothing
	}

	/**
	 * Each call overwrites the shared context. The receiver is registered and unregistered through
	 * its application context, which is the same for every caller.
	 */
	public static AlarmLocationChecker getInstance(final Context context) {
		instance.context = context;
		return instance;
	}

	public void addListener(final LocationChangedListener listener) {
		if (listener == null) {
			Logger.error(TAG, "LocationChangedListener is null");
			return;
		}
		// Setup runs only while the map is null, that is, for the first listener or after the last
		// one was removed.
		if (listeners == null) {
			listeners = new HashMap();
			if (alarmManager == null) {
				alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				final Intent intent = new Intent();
				intent.setAction("alarm_check_location");
				final PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
				// The first broadcast fires 60 s from now on the elapsed-realtime clock, waking
				// the device, and then repeats every 60 s.
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + 60 * 1000, 60 * 1000, sender);
			}
			if (checkReceiver == null) {
				checkReceiver = new CheckReceiver(this);
			}
			context.getApplicationContext().registerReceiver(checkReceiver, new IntentFilter("alarm_check_location"));
		}
		// Each listener gets its own baseline, and adding the same listener again replaces it.
		final LocationInfo locationInfo = new LocationInfo(null);
		LocationSaver.save(context, locationInfo);
		WifiLocationCollector.collectWifi(context, locationInfo);
		synchronized (listeners) {
			listeners.put(listener, locationInfo);
		}
	}

	public void removeListener(final LocationChangedListener listener) {
		if (listener == null) {
			Logger.error(TAG, "LocationChangedListener is null");
			return;
		}
		if (listeners != null) {
			synchronized (listeners) {
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					if (alarmManager != null) {
						final Intent intent = new Intent();
						intent.setAction("alarm_check_location");
						// Builds a PendingIntent matching the one from addListener (same action,
						// request code 0) so that cancel finds the alarm.
						final PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
						alarmManager.cancel(sender);
						alarmManager = null;
					}
					if (checkReceiver != null && context != null) {
						context.getApplicationContext().unregisterReceiver(checkReceiver);
					}
					// A null map makes the next addListener repeat the alarm and receiver setup.
					listeners = null;
				}
			}
		}
	}
}
