/*
 * Receives location results for a LocateListener. A found address is shown in a long toast and
 * passed, with the application context, to a new AddressTask that starts at once. A failure shows
 * a timeout toast instead.
 */
package com.quararex.location.test;

import android.widget.Toast;

import com.quararex.location.CallBack;
import com.quararex.location.basetype.Address;

/**
 * 回调函数类
 */
class LocationCallback implements CallBack {
	final LocateListener owner;

	LocationCallback(LocateListener owner) {
		this.owner = owner;
	}

	@Override
	public void onReceiveAddress(Address location) {
		Toast.makeText(owner.activity.getApplicationContext(),
				location.mAddress, Toast.LENGTH_LONG).show();
		AddressTask resAsyncTask = new AddressTask(owner.activity
				.getApplicationContext(), location);
		resAsyncTask.execute();
	}

	@Override
	public void onError() {
		Toast.makeText(owner.activity.getApplicationContext(), "定位超时，失败！",
				Toast.LENGTH_LONG).show();
	}
}
