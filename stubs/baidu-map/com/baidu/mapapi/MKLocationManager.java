/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

/** Location updates of the map engine; keeps the notification timing it is given. */
public class MKLocationManager {

	int notifyMinSeconds, notifyMaxSeconds;

	public void setNotifyInternal(int maxSeconds, int minSeconds) {
		notifyMaxSeconds = maxSeconds;
		notifyMinSeconds = minSeconds;
	}
}
