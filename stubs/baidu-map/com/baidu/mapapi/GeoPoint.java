/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

/** A point on the map in millionths of a degree. */
public class GeoPoint {

	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
