/*
 * Opens the teacher map at a chosen position and checks the tip line and the list below it. openAt
 * grants fine location, enables the network provider with a current fix at the given coordinates,
 * and only then launches the screen, so the position is there when the screen asks. One position
 * yields exactly one nearby teacher, shown with a price per lesson. The far position yields the
 * empty-area tip and list message, and no teacher.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Teachers near the device's position, on the map stand-in and in the list below it. */
@RunWith(RobolectricTestRunner.class)
public class PFDatingActivityTest {

    /**
     * Repeats the location setup of PFChoseLocationActivityTest.deviceAt, after appStarted, then
     * launches the screen.
     */
    private PFDatingActivity openAt(double latitude, double longitude) throws Exception {
        AppHost.appStarted();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        return AppHost.launch(PFDatingActivity.class, null).get();
    }

    @Test
    public void showsTheTeachersNearTheDevice() throws Exception {
        PFDatingActivity screen = openAt(31.2200, 121.4800);
        TextView tips = (TextView) screen.findViewById(R.id.tv_tips);
        // The tip is filled only after the nearby search returns, so it is polled for up to ten
        // seconds rather than read once.
        assertTrue(AppHost.await(() -> tips.getText().toString().equals("附近有1位老师"), 10));
        String text = AppHost.screenText(screen);
        assertTrue(text, text.contains("王老师") && text.contains("¥150/课时"));
    }

    @Test
    public void farFromAnyTeacherTheMapSaysSo() throws Exception {
        PFDatingActivity screen = openAt(39.9000, 116.4000);
        TextView tips = (TextView) screen.findViewById(R.id.tv_tips);
        assertTrue(AppHost.await(() -> tips.getText().toString().equals("附近没有找到老师"), 10));
        String text = AppHost.screenText(screen);
        assertTrue(text, text.contains("附近还没有老师，敬请期待"));
        assertFalse(text.contains("王老师"));
    }
}
