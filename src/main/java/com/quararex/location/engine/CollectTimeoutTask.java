/*
 * Timer task scheduled by WifiLocationCollector.startCollect. If it fires, it logs and ends
 * collection through stopCollect.
 */
package com.quararex.location.engine;

import com.quararex.location.util.Logger;

import java.util.TimerTask;

class CollectTimeoutTask extends TimerTask {

	final WifiLocationCollector owner;

	CollectTimeoutTask(WifiLocationCollector owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		Logger.debug(WifiLocationCollector.TAG, "wifi collect failed....");
		owner.stopCollect();
	}
}
