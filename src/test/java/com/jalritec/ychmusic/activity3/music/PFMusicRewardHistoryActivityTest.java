/*
 * Robolectric test that opens user 2's reward history and checks that rewarders are ranked by
 * their summed coins, the larger total above the smaller.
 */
package com.jalritec.ychmusic.activity3.music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The coin ranking of a user's rewarders, summed per sender, the largest first. */
@RunWith(RobolectricTestRunner.class)
public class PFMusicRewardHistoryActivityTest {
    @Test
    public void rewardersAreRankedByCoins() throws Exception {
        AppHost.appStarted();
        Activity screen = AppHost.launch(PFMusicRewardHistoryActivity.class,
                PFMusicRewardHistoryActivity.newIntent(RuntimeEnvironment.getApplication(), 2)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("小明"), 10));
        // (?s) lets ".*" span lines, so the check requires 李同学 with 10 to come before 小明 with 5.
        assertTrue(AppHost.screenText(screen).matches("(?s).*李同学\n贡献 10 约豆\n.*小明\n贡献 5 约豆\n.*"));
    }
}
