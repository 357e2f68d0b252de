/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): searches
 * the places of places.txt next to this file (read from the working folder, the project's), in
 * place of the place server. A city search finds the places of the city whose names hold the
 * keyword, in the file's order; a nearby search those within the radius of the point, nearest
 * first. Answers come a page at a time, on the main thread; an empty page is "not found".
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    private static final String PLACES = "stubs/java/com/baidu/mapapi/search/poi/places.txt";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** False for an option without a city or keyword; otherwise the answer is posted. */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (option == null || option.city == null || option.keyword == null) {
            return false;
        }
        List<PoiInfo> found = new ArrayList<>();
        for (String[] place : places()) {
            if (place[1].startsWith(option.city) && place[0].contains(option.keyword)) {
                found.add(poi(place));
            }
        }
        answer(found, option.pageNum, option.pageCapacity);
        return true;
    }

    /** False for an option without a point or keyword; otherwise the answer is posted. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.location == null || option.keyword == null) {
            return false;
        }
        final LatLng center = option.location;
        List<PoiInfo> found = new ArrayList<>();
        for (String[] place : places()) {
            PoiInfo poi = poi(place);
            if (place[0].contains(option.keyword) && DistanceUtil.getDistance(center, poi.location) <= option.radius) {
                found.add(poi);
            }
        }
        Collections.sort(found, new Comparator<PoiInfo>() {
            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(DistanceUtil.getDistance(center, a.location), DistanceUtil.getDistance(center, b.location));
            }
        });
        answer(found, option.pageNum, option.pageCapacity);
        return true;
    }

    /** The lines of the places file, each split into name, city, latitude and longitude. */
    public static List<String[]> places() {
        List<String[]> places = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(PLACES), StandardCharsets.UTF_8)) {
                if (!line.startsWith("#") && line.split("\t").length == 4) {
                    places.add(line.split("\t"));
                }
            }
        } catch (IOException e) {
            // no places known
        }
        return places;
    }

    private static PoiInfo poi(String[] place) {
        PoiInfo poi = new PoiInfo();
        poi.name = place[0];
        poi.location = new LatLng(Double.parseDouble(place[2]), Double.parseDouble(place[3]));
        return poi;
    }

    /** Posts the given page of the places found. */
    private void answer(List<PoiInfo> found, int pageNum, int pageCapacity) {
        List<PoiInfo> page = found.subList(Math.min(found.size(), pageNum * pageCapacity),
                Math.min(found.size(), (pageNum + 1) * pageCapacity));
        final PoiResult result = new PoiResult(page.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
                : SearchResult.ERRORNO.NO_ERROR, new ArrayList<>(page));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
                }
            }
        });
    }

    /** Later answers are dropped. */
    public void destroy() {
        listener = null;
    }
}
