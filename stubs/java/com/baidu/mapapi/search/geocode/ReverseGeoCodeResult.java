/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): the
 * address found for a point.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    public static class AddressComponent {
        public String city = "";
        public String street = "";
    }

    private final AddressComponent addressDetail;

    ReverseGeoCodeResult(ERRORNO error, AddressComponent addressDetail) {
        super(error);
        this.addressDetail = addressDetail;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }
}
