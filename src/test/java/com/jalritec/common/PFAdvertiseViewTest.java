/*
 * Exercises the ad banner inside a launched activity. Ads parsed from JSON by Gson are passed to
 * showAds, which drops ads whose links it does not open as pages. It shows one pager page and one
 * dot per remaining ad, reports the display ratio to the listener and turns the pages over time.
 * AppHost.await lets the app's clock run until a condition holds or the given wait passes. The
 * banner's views are found by position: pager first and dot row second, inside its first child.
 */
package com.jalritec.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.zennerel.yinyueba.AppHost;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad banner of the lists: pages that turn by themselves and open their links in the app. */
@RunWith(RobolectricTestRunner.class)
public class PFAdvertiseViewTest {
    private Activity screen;
    private PFAdvertiseView banner;
    /**
     * A one-element array lets the anonymous listener store the reported ratio; -1 means none has
     * been reported yet.
     */
    private final float[] loaded = {-1};

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        screen = AppHost.launch(Activity.class, null).get();
        banner = new PFAdvertiseView(screen);
        banner.setListener(new PFAdvertiseView.AdvertiseLoadListener() {
            @Override
            public void onAdvertiseLoadSuccess(float ratio) {
                loaded[0] = ratio;
            }

            @Override
            public void onAdvertiseLoadFailed() {
            }
        });
        LinearLayout content = new LinearLayout(screen);
        // The banner spans the content width, and its height is derived from that width.
        content.addView(banner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        screen.setContentView(content);
    }

    private static ArrayList<AdvertiseEntity> ads(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<AdvertiseEntity>>() {}.getType());
    }

    private ViewPager pager() {
        return (ViewPager) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
    }

    private int page() {
        // The pager's item index is reduced modulo 2 to pick one of the two kept ads.
        return pager().getCurrentItem() % 2;
    }

    @Test
    public void pagesTurnByThemselvesAndOpenTheirLinks() throws Exception {
        banner.showAds(ads("[{\"ad_id\":\"1\",\"title\":\"春季钢琴课\",\"banner\":\"\",\"link\":\"http://127.0.0.1/m/album?id=1\"},"
                + "{\"ad_id\":\"2\",\"title\":\"拨打热线\",\"banner\":\"\",\"link\":\"tel:10086\"},"
                + "{\"ad_id\":\"3\",\"title\":\"音乐会\",\"banner\":\"\",\"link\":\"yypapa://127.0.0.1/m/concert?id=2\"}]"));
        // the phone link is no page the app opens: two pages remain, with a dot each
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With no ratio set, 16/9 is reported.
        assertEquals(16f / 9f, loaded[0], 0.001f);
        ViewGroup dots = (ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(1);
        assertEquals(2, dots.getChildCount());
        assertEquals(0, page());
        assertTrue(AppHost.await(() -> page() == 1, 5));
        assertTrue(AppHost.await(() -> page() == 0, 5));

        // A condition that never holds just lets the wait pass, so the turning settles before the
        // shown page is read.
        AppHost.await(() -> false, 1);
        int shownPage = page();
        View shown = null;
        for (int i = 0; i < pager().getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            if (pager().getChildAt(i).getLeft() == pager().getScrollX()) {
                shown = pager().getChildAt(i);
            }
        }
        shown.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        // The custom-scheme link opens as the matching http address.
        assertEquals(shownPage == 0 ? "http://127.0.0.1/m/album?id=1" : "http://127.0.0.1/m/concert?id=2", opened.getStringExtra("url"));
    }

    @Test
    public void oneAdStandsStillAndNoAdHidesTheBanner() throws Exception {
        banner.setW_h(2.5);
        banner.showAds(ads("[{\"ad_id\":\"1\",\"title\":\"春季钢琴课\",\"banner\":\"\",\"link\":\"https://127.0.0.1/m/album?id=1\"}]"));
        assertEquals(1, pager().getAdapter().getCount());
        assertEquals(2.5f, loaded[0], 0.001f);
        AppHost.await(() -> false, 4);
        assertEquals(0, pager().getCurrentItem());
        // With a ratio of 2.5, the height is the width divided by 2.5, within one pixel.
        assertEquals(banner.getWidth() / 2.5, banner.getHeight(), 1);

        // An ad with only a market link leaves nothing to show, so the whole banner is hidden.
        banner.showAds(ads("[{\"ad_id\":\"2\",\"link\":\"market://details?id=x\"}]"));
        assertEquals(View.GONE, banner.getVisibility());
    }
}
