/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): one
 * place of a POI search answer.
 */
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
    public String name;
    public LatLng location;
}
