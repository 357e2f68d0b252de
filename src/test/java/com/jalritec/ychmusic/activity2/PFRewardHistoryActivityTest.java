/*
 * Signs in user 2 and opens the reward history screen. The pager's first page lists the rewards
 * received, and its second page lists the rewards sent, which is empty here. Paging to index 1
 * must show the empty-list text and no link to works. The controller is kept so that the activity
 * can be recreated, and the new instance must show both lists again.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The signed-in user's reward records: received and sent. */
@RunWith(RobolectricTestRunner.class)
public class PFRewardHistoryActivityTest {
    @Test
    public void receivedAndSentRewardsAreListed() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000002", "123456");
        ActivityController<PFRewardHistoryActivity> controller = AppHost.launch(PFRewardHistoryActivity.class, null);
        Activity screen = controller.get();
        // Waiting for one received amount before reading the text makes sure the received list has
        // loaded.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("赏了5约豆"), 10));
        String received = AppHost.screenText(screen);
        assertTrue(received.contains("小明") && received.contains("李同学") && received.contains("赏了10约豆"));
        ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("暂无打赏记录"), 10));
        assertFalse(AppHost.screenText(screen).contains("Ta的作品"));

        // turned, the screen keeps both lists
        Activity turned = AppHost.recreate(controller);
        // Both the received entry and the sent page's empty text must come back after recreation.
        assertTrue(AppHost.await(() -> AppHost.screenText(turned).contains("赏了5约豆") && AppHost.screenText(turned).contains("暂无打赏记录"), 10));
    }
}
