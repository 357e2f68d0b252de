/*
 * Opens the main screen, switches to the discovery tab and waits for the server's sections to be
 * shown.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The discovery tab of the main screen, filled from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PFNearbyFragmentTest {

    @Test
    public void discoveryTabShowsTheServersSections() throws Exception {
        AppHost.appStarted();
        MainActivity main = AppHost.launch(MainActivity.class, null).get();
        main.findViewById(R.id.iv_discovery).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("热门话题"), 10));
        assertTrue(AppHost.screenText(main).contains("每周精选"));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rlist);
        // Scrolls to the last item so the bottom section is bound and its text can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("王老师"), 5));
    }
}
