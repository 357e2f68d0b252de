package com.jalritec.common;

import android.widget.TextView;

import com.jalritec.ychmusic.activity2.PFCityActivity;

/**
 * Row holders kept in list rows' tags.
 */
public class ListHolder {

    /** A city row: its name view and the city it shows. */
    public static class CityHolder {
        public TextView cityName;
        public PFCityActivity.City city;
    }
}
