/*
 * Runs on every "alarm_check_location" broadcast and builds one current snapshot that all
 * listeners share. For each listener the wifi check runs first: a match means no change, and the
 * baseline is kept. Without a match, the current cell is compared against up to three baseline
 * cells using signal strength. When a change is decided, the listener's onLocationChanged is
 * called and its baseline is replaced with the current snapshot.
 */
package com.quararex.location.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quararex.location.basetype.CellInfo;
import com.quararex.location.basetype.LocationInfo;
import com.quararex.location.basetype.WifiInfo2;
import com.quararex.location.listener.LocationChangedListener;
import com.quararex.location.util.Logger;

import java.util.Iterator;

/**
 * Compares the current wifi and cell readings with the last ones of each listener
 * and notifies the listener when its location has changed.
 */
class CheckReceiver extends BroadcastReceiver {

	final AlarmLocationChecker manager;

	CheckReceiver(final AlarmLocationChecker manager) {
		this.manager = manager;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.info(AlarmLocationChecker.TAG, "start check......");
		// The map is null once the last listener has been removed, so there is nothing to check.
		if (manager.listeners == null) {
			return;
		}
		final LocationInfo currentInfo = new LocationInfo(null);
		LocationSaver.save(manager.context, currentInfo);
		WifiLocationCollector.collectWifi(manager.context, currentInfo);
		for (Iterator iterator = manager.listeners.keySet().iterator(); iterator.hasNext();) {
			final LocationChangedListener listener = (LocationChangedListener) iterator.next();
			final LocationInfo lastInfo = (LocationInfo) manager.listeners.get(listener);
			// Entries with a null key or a null baseline are skipped.
			if (currentInfo == null || lastInfo == null || listener == null) {
				continue;
			}
			//check wifi
			boolean isWifiHit = false;
			if (lastInfo.wifiInfos != null && currentInfo.wifiInfos != null) {
				int lastWifiCount = lastInfo.wifiInfos.size();
				// Only the first five baseline entries are compared. collectWifi sorts the list,
				// so these are the first five in WifiInfo2's order.
				if (lastWifiCount > 5) {
					lastWifiCount = 5;
				}
				Logger.info(AlarmLocationChecker.TAG, ">>>>>>> check wifi......");
				for (int i = 0; i < lastWifiCount; i++) {
					WifiInfo2 lastWifiInfo = (WifiInfo2) lastInfo.wifiInfos.get(i);
					// Each baseline entry is checked against every current entry. A similarity of
					// 0 counts as a hit and ends both loops.
					for (int j = currentInfo.wifiInfos.size() - 1; j >= 0; j--) {
						WifiInfo2 currentWifiInfo = (WifiInfo2) currentInfo.wifiInfos.get(j);
						if (lastWifiInfo.similarity(currentWifiInfo) != 0) {
							continue;
						}
						isWifiHit = true;
						break;
					}
					if (isWifiHit) {
						break;
					}
				}
				if (isWifiHit) {
					Logger.info(AlarmLocationChecker.TAG, "wifi hit, location is not changed....");
					// A wifi hit skips the cell check and leaves the baseline unchanged.
					continue;
				}
			} else {
				Logger.info(AlarmLocationChecker.TAG, "current loactionInfo :" + currentInfo.wifiInfos + "last loctionInfo :" + lastInfo.wifiInfos);
			}
			//check cell
			if (lastInfo.cellInfos != null && currentInfo.cellInfos != null && currentInfo.currentCell != null) {
				final int count = lastInfo.cellInfos.size();
				// maxCellCount ends up as min(count, 3).
				int maxCellCount = 3;
				if (count > 3) {
					maxCellCount = 3;
				} else {
					maxCellCount = count;
				}
				boolean isCellChanged = true;
				Logger.info(AlarmLocationChecker.TAG, ">>>>>>> check cell ....");
				for (int i = 0; i < maxCellCount; i++) {
					final CellInfo lastCellInfo = (CellInfo) lastInfo.cellInfos.get(i);
					// The first matching baseline cell decides the result. For example, an rssi of
					// -70 against -95 differs by 25, which is under 50, so nothing changed. A
					// difference of 60 counts as a change. If no cell matches, isCellChanged stays
					// true.
					if (lastCellInfo.isSameCell(currentInfo.currentCell)) {
						final int diff = Integer.valueOf(lastCellInfo.rssi).intValue()
								- Integer.valueOf(currentInfo.currentCell.rssi).intValue();
						if (Math.abs(diff) < 50) {
							Logger.info(AlarmLocationChecker.TAG, "cell hit, current Rssi :" + currentInfo.currentCell.rssi + ", last Rssi :" + lastCellInfo.rssi
									+ ", location is not change");
							isCellChanged = false;
							break;
						} else {
							Logger.info(AlarmLocationChecker.TAG, "cell hit, current Rssi :" + currentInfo.currentCell.rssi + ", last Rssi :" + lastCellInfo.rssi
									+ ", location is changed");
							break;
						}
					}
				}
				if (!isCellChanged) {
					continue;
				}
				listener.onLocationChanged();
				// Replacing the baseline makes the next check compare against this snapshot.
				manager.listeners.put(listener, currentInfo);
				continue;
			}
			// When baseline or current cell data is missing, a current cell list alone still
			// counts as a change. If there is no current cell list, the baseline stays.
			if (currentInfo.cellInfos != null) {
				listener.onLocationChanged();
				manager.listeners.put(listener, currentInfo);
			}
		}

	}
}
