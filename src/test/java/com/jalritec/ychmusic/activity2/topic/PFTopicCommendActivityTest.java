/*
 * Loads the recommended topics, checks the names and talk counts shown, taps the first topic row
 * and follows into that topic's page. findList walks the view tree to reach the list, which the
 * test looks up by type rather than by id.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recommended topics, with their talk counts, opening a topic's page. */
@RunWith(RobolectricTestRunner.class)
public class PFTopicCommendActivityTest {

    @Test
    public void listsRecommendedTopicsAndOpensOne() throws Exception {
        AppHost.appStarted();
        PFTopicCommendActivity screen = AppHost.launch(PFTopicCommendActivity.class,
                PFTopicCommendActivity.createIntent(RuntimeEnvironment.getApplication(), null)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("古筝爱好者"), 10));
        String text = AppHost.screenText(screen);
        // "2个话题" and "1个话题" are talk counts as the rows render them.
        assertTrue(text, text.contains("推荐话题") && text.contains("练琴打卡") && text.contains("2个话题") && text.contains("1个话题"));
        assertFalse("not recommended", text.contains("考级经验"));

        ListView list = findList(screen.getWindow().getDecorView());
        // The ListView counts header views as positions, so getHeaderViewsCount is both the child
        // index and position of the first topic row; with one header, both are 1.
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PFNewTalksActivity.class.getName(), next.getComponent().getClassName());
        // Read with default 0, so a missing topicId extra fails the check.
        assertEquals(1, next.getIntExtra("topicId", 0));

        // the topic's page lists what was posted in it only
        PFNewTalksActivity topic = AppHost.launch(PFNewTalksActivity.class, next).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(topic).contains("今天第一次完整弹完一首曲子"), 10));
        assertTrue(AppHost.screenText(topic).contains("#练琴打卡#"));
        // A talk from another topic must not appear.
        assertFalse(AppHost.screenText(topic).contains("周末公开课"));
    }

    /**
     * Depth-first search that checks a view before its children and returns the first ListView
     * met, or null when the tree holds none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
