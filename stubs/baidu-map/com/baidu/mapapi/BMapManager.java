/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

import android.content.Context;

/** The map engine. This stand-in holds no valid key: init always refuses it. */
public class BMapManager {

	private final MKLocationManager locationManager = new MKLocationManager();

	public BMapManager(Context context) {
	}

	/** Refuses every key, as the real engine does for a wrong one: permission state 300. */
	public boolean init(String strKey, MKGeneralListener listener) {
		if (listener != null) {
			listener.onGetPermissionState(300);
		}
		return false;
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}

	public void destroy() {
	}
}
