/*
 * Stand-in for the Baidu map SDK (not served; its renderer is native code): something
 * drawn on the map, kept in the map's memory until removed.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    /** Takes the overlay off its map; does nothing once removed. */
    public void remove() {
        if (map != null) {
            BaiduMap owner = map;
            map = null;
            owner.removeOverlay(this);
        }
    }

    public boolean isRemoved() {
        return map == null;
    }
}
