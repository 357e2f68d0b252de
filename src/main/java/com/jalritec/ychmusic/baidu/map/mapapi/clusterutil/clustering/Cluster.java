package com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

/**
 * A group of items that lie close together at the current zoom level and share one marker.
 */
public interface Cluster<T extends ClusterItem> {

    /** Where the group's marker stands: the mean position of its items. */
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
