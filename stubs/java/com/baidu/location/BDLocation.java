/*
 * Stand-in for the Baidu location SDK (not served; it locates through the maker's servers): one
 * location report, written from the app's callers.
 */
package com.baidu.location;

public class BDLocation {
    /** A fix was found (the stand-in reports every fix of the device this way). */
    public static final int TypeNetWorkLocation = 161;
    /** A satellite fix (the stand-in never reports one). */
    public static final int TypeGpsLocation = 61;
    /** No fix could be found from what the device knows. */
    public static final int TypeCriteriaException = 62;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;

    BDLocation(int locType, double latitude, double longitude, float radius) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }
}
