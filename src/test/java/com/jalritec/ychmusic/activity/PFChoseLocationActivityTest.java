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

import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Choosing a place: the places around the device come from the map search stand-in, which knows
 * no places here, so the screen says nothing was found; "no place" can still be chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class PFChoseLocationActivityTest {

    @Test
    public void placesAroundTheDeviceAreSearchedAndNoPlaceCanBeChosen() throws Exception {
        AppHost.appStarted();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        PFChoseLocationActivity screen = AppHost.launch(PFChoseLocationActivity.class, null).get();
        assertTrue(AppHost.await(() -> "未找到结果".equals(ShadowToast.getTextOfLatestToast()), 10));

        screen.onRightClicked();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(shadowOf(screen).getResultIntent() != null && shadowOf(screen).getResultIntent().hasExtra("city"));
    }
}
