/*
 * Opens a topic's talks list under Robolectric as different accounts and checks the order of
 * talks, the like counts shown on rows, and the like state the talk service returns. A tap on a
 * row's like icon toggles: it adds a like to a talk not yet liked and takes back one already
 * given.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The talks of one topic, and liking a talk from the list. */
@RunWith(RobolectricTestRunner.class)
public class PFTalksActivityTest {

    @Test
    public void topicListsItsTalksAndALikeIsCounted() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000003", "123456");
        PFTalksActivity screen = AppHost.launch(PFTalksActivity.class,
                PFTalksActivity.createIntent(RuntimeEnvironment.getApplication(), 1, "练琴打卡")).get();
        // Waits for the list to load before reading its text.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("第一次完整弹完"), 10));
        String text = AppHost.screenText(screen);
        assertTrue(text, text.contains("#练琴打卡#") && text.contains("小明") && text.contains("李同学"));
        // Newest first means the newer talk appears earlier in the screen text.
        assertTrue("newest first", text.indexOf("第一次完整弹完") < text.indexOf("小星星变奏曲"));

        // the second row is 小明's talk, liked once (by 王老师)
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        // Position 1 is the second row; findViewByPosition gives null for a position not laid out.
        View row = list.getLayoutManager().findViewByPosition(1);
        row.findViewById(R.id.icon_like).performClick();
        // The row is looked up again on each poll instead of reusing row, and the count must go
        // from 1 to 2.
        assertTrue(AppHost.await(() -> "2".equals(((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.text_like)).getText().toString()), 10));
        String talk = AppHost.call("/service/talk?id=1&visitor=3", null, AccountInfoManager.sharedManager());
        // Read as visitor 3, the talk must show 2 likes and that visitor's like flag set.
        assertTrue(talk, talk.contains("\"like_num\":\"2\"") && talk.contains("\"visitor_like\":\"1\""));
    }

    @Test
    public void tappingALikedTalkTakesTheLikeBack() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        PFTalksActivity screen = AppHost.launch(PFTalksActivity.class,
                PFTalksActivity.createIntent(RuntimeEnvironment.getApplication(), 3, "考级经验")).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        // Waits for the first row to be laid out, since findViewByPosition gives null until then.
        assertTrue(AppHost.await(() -> list.getLayoutManager().findViewByPosition(0) != null, 10));
        View row = list.getLayoutManager().findViewByPosition(0);
        // This account already likes the talk, shown as 2 likes, so the tap below must remove one.
        assertEquals("2", ((TextView) row.findViewById(R.id.text_like)).getText().toString());
        row.findViewById(R.id.icon_like).performClick();
        assertTrue(AppHost.await(() -> "1".equals(((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.text_like)).getText().toString()), 10));
        String talk = AppHost.call("/service/talk?id=5", null, AccountInfoManager.sharedManager());
        // After the take-back the count is 1 and the response no longer carries visitor_like at
        // all.
        assertTrue(talk, talk.contains("\"like_num\":\"1\"") && !talk.contains("visitor_like"));
    }
}
