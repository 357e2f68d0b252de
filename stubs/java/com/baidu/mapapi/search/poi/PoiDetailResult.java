/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): the
 * details of one place.
 */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
