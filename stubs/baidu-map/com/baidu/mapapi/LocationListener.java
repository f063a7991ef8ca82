/* Stand-in for the Baidu map SDK, which cannot be had here: just what this app calls, so that it runs. */
package com.baidu.mapapi;

/** A listener for the engine's location updates. */
public interface LocationListener {
}
