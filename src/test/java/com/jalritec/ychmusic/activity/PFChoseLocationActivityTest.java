/*
 * Drives the place picker under Robolectric and reads what it renders through AppHost.screenText.
 * deviceAt grants fine-location permission and gives the network provider a current fix; it is
 * called before the screen is launched, so the position is already in place when the screen asks
 * for it. The first test checks three things: nearby results come in distance order, a keyword
 * search replaces them, and the right header button ends the screen with RESULT_OK and no city.
 * The second test never grants permission, then searches and leaves, so the screen must stay
 * usable without a position.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.SearchView;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing a place: the places around the device, nearest first, come from the map search
 * stand-in, as do the places a keyword finds; "no place" can still be chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class PFChoseLocationActivityTest {

    /** The device knows where it is, and the app may ask. */
    public static void deviceAt(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamps the fix with the current clock, so its age is close to zero when the screen reads
        // it.
        here.setTime(System.currentTimeMillis());
        // The provider is enabled as well as given a last known location, so both the provider
        // state and the stored fix are set on the shadow LocationManager.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    @Test
    public void placesAroundTheDeviceAreSearchedAndNoPlaceCanBeChosen() throws Exception {
        AppHost.appStarted();
        deviceAt(31.23, 121.47);

        PFChoseLocationActivity screen = AppHost.launch(PFChoseLocationActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("上海大剧院"), 10));
        String around = AppHost.screenText(screen);
        // The first place must come before the second place followed by a newline, which means a
        // whole line rather than a prefix of another, and the keyword-only place must be absent
        // before searching; the screen text is the failure message.
        assertTrue(around, around.indexOf("上海大剧院") < around.indexOf("人民广场\n") && !around.contains("静安寺琴房"));
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("琴房", true);
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("静安寺琴房"), 10));
        assertFalse(AppHost.screenText(screen).contains("上海大剧院"));

        screen.onRightClicked();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Passes when no result intent was set or when the intent has no city extra, which is how
        // choosing no place shows.
        assertFalse(shadowOf(screen).getResultIntent() != null && shadowOf(screen).getResultIntent().hasExtra("city"));
    }

    @Test
    public void aKeywordBeforeTheDeviceIsLocatedLeavesTheScreenUsable() throws Exception {
        AppHost.appStarted();
        // no location permission: the device is never located
        PFChoseLocationActivity screen = AppHost.launch(PFChoseLocationActivity.class, null).get();
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("琴房", true);
        screen.onRightClicked();
        assertTrue(screen.isFinishing());
    }
}
