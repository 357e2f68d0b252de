/*
 * Stand-in for the Baidu location SDK (not served; it locates through the maker's servers): receives
 * location reports on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
