/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): with no
 * address server, a reverse lookup answers, on the main thread, with the city of the nearest place
 * that the place search stand-in knows (PoiSearch's places file); the street stays empty.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.utils.DistanceUtil;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    /** False for an option without a point; otherwise the answer is posted to the listener. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        ReverseGeoCodeResult.AddressComponent address = new ReverseGeoCodeResult.AddressComponent();
        double nearest = Double.MAX_VALUE;
        for (String[] place : PoiSearch.places()) {
            double distance = DistanceUtil.getDistance(option.location,
                    new LatLng(Double.parseDouble(place[2]), Double.parseDouble(place[3])));
            if (distance < nearest) {
                nearest = distance;
                address.city = place[1];
            }
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    /** Later answers are dropped. */
    public void destroy() {
        listener = null;
    }
}
