package com.jalritec.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jalritec.ychmusic.MusicApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * A PagedList whose items are kept in the "PFPage" preferences (as JSON, under a key), so a screen
 * can show the last list at once while a fresh one loads.
 */
public class ListCache<E> extends PagedList<E> {

    private static SharedPreferences prefs() {
        return MusicApplication.getInstance().getSharedPreferences("PFPage", Activity.MODE_PRIVATE);
    }

    /** Stores the current items under key. */
    @Override
    public void onResult(String key) {
        if (items == null) {
            return;
        }
        prefs().edit().putString(key, new Gson().toJson(items)).commit();
    }

    /**
     * Replaces the items with those stored under key, read as type (an ArrayList type). Nothing
     * stored, or unreadable JSON, leaves the items as they are.
     */
    @Override
    public void onTypedResult(Type type, String key) {
        String json = prefs().getString(key, null);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            ArrayList<E> cached = new Gson().fromJson(json, type);
            if (cached != null) {
                items = cached;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
