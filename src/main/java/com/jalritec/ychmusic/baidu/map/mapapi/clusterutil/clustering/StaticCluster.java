/*
 * Collects cluster items in insertion order and reports their count, the item list itself, and a
 * position recomputed on each call as the plain arithmetic mean of the item latitudes and
 * longitudes.
 */
package com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The cluster ClusterManager builds: a fixed list of items, positioned at their mean.
 */
class StaticCluster<T extends ClusterItem> implements Cluster<T> {
    private final List<T> items = new ArrayList<>();

    void add(T item) {
        items.add(item);
    }

    @Override
    public LatLng getPosition() {
        // Coordinates are averaged separately as plain numbers, e.g. items at (30, 120) and (32,
        // 122) give (31, 121).
        double latitude = 0;
        double longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().latitude;
            longitude += item.getPosition().longitude;
        }
        return new LatLng(latitude / items.size(), longitude / items.size());
    }

    @Override
    public Collection<T> getItems() {
        return items;
    }

    @Override
    public int getSize() {
        return items.size();
    }
}
