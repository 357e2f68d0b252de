/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): the
 * answer to an address-to-point search.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
