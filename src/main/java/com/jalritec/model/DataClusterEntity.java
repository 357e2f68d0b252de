/*
 * Pairs a fixed Baidu map LatLng with any payload object so it can be handed to the map clustering
 * code as a ClusterItem.
 */
package com.jalritec.model;

import com.baidu.mapapi.model.LatLng;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.ClusterItem;

public class DataClusterEntity implements ClusterItem {
    private final LatLng latLng;
    private Object data;

    public DataClusterEntity(LatLng latLng, Object data) {
        this.latLng = latLng;
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public LatLng getPosition() {
        return latLng;
    }
}
