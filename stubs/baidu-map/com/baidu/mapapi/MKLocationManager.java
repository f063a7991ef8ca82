/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

/** Location updates of the map engine; this stand-in sends none, so the timing is not kept. */
public class MKLocationManager {

	public void setNotifyInternal(int maxSeconds, int minSeconds) {
	}
}
