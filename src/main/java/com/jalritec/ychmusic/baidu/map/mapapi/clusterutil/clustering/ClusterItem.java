package com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

/**
 * Something placed on the map that ClusterManager groups with its neighbours.
 */
public interface ClusterItem {

    /** The fixed map position of the item. */
    LatLng getPosition();

    /** The payload the item stands for, untyped. */
    Object getData();
}
