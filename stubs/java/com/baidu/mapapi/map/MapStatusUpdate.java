/*
 * Stand-in for the Baidu map SDK (not served; its renderer is native code): a change
 * of the map status (any part left unset keeps the current value), written from the app's callers.
 */
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }

    /** The new status: the parts this update sets, the rest from current. */
    MapStatus applyTo(MapStatus current) {
        return new MapStatus(status.target != null ? status.target : current.target,
                Float.isNaN(status.zoom) ? current.zoom : status.zoom);
    }
}
