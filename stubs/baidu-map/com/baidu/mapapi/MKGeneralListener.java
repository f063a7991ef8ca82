/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

/** Told of the engine's network state and of the key check's result. */
public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
