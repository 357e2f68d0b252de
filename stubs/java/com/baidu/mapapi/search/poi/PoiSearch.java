/*
 * Stand-in for the Baidu search SDK (not served; its search runs on the maker's servers): with no
 * place server the stand-in knows no places, so every search answers, on the main thread, that
 * nothing was found.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;

public class PoiSearch {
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
        answerNotFound();
        return true;
    }

    /** False for an option without a point or keyword; otherwise the answer is posted. */
    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.location == null || option.keyword == null) {
            return false;
        }
        answerNotFound();
        return true;
    }

    private void answerNotFound() {
        final PoiResult result = new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, Collections.<PoiInfo>emptyList());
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
