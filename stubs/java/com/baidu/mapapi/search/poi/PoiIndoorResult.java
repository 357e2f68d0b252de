/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): places
 * inside a building.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
