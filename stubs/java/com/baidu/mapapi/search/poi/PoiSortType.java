/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): the
 * order of a nearby search.
 */
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    comprehensive,
    distance_from_near_to_far
}
