/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.location;

/** The location service client; this stand-in is never started. */
public class LocationClient {

	public boolean isStarted() {
		return false;
	}

	public void stop() {
	}
}
