/*
 * Stand-in for the Baidu map SDK (not served; its renderer is native code): converts between
 * screen pixels of the map view and geographic points, with a spherical Mercator projection whose
 * world is 256 dp wide at zoom 0 and doubles with each zoom level.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private static final double MAX_LATITUDE = 85.05112878;

    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    private double worldSize() {
        return 256.0 * map.density() * Math.pow(2, map.getMapStatus().zoom);
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180.0) / 360.0 * size;
    }

    private static double worldY(double latitude, double size) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * size;
    }

    /** The point under the given pixel of the map view. */
    public LatLng fromScreenLocation(Point point) {
        double size = worldSize();
        LatLng center = map.getMapStatus().target;
        double x = worldX(center.longitude, size) + point.x - map.viewWidth() / 2.0;
        double y = worldY(center.latitude, size) + point.y - map.viewHeight() / 2.0;
        double longitude = x / size * 360.0 - 180.0;
        longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }

    /** The pixel of the map view where the given point lies. */
    public Point toScreenLocation(LatLng latLng) {
        double size = worldSize();
        LatLng center = map.getMapStatus().target;
        double x = worldX(latLng.longitude, size) - worldX(center.longitude, size) + map.viewWidth() / 2.0;
        double y = worldY(latLng.latitude, size) - worldY(center.latitude, size) + map.viewHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** Moves the centre by the given pixels; used when the view is dragged. */
    LatLng centerMovedBy(float dx, float dy) {
        return fromScreenLocation(new Point(Math.round(map.viewWidth() / 2f + dx), Math.round(map.viewHeight() / 2f + dy)));
    }
}
