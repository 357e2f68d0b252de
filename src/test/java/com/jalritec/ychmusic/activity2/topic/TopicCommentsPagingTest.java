/*
 * Seeds 25 comments on talk 1 straight into the store, then opens the talk and scrolls its comment
 * list to check paging. The first load shows the newest 20, and scrolling to the end fetches the
 * next page exactly once. Further scrolls past the last page ask for nothing more. Counts are read
 * from the RecyclerView adapter, so header and marker rows are part of each number.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A long comment list (SrlRecyclerView with PagedList) loads page after page as it is scrolled. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TopicCommentsPagingTest {

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() throws Exception {
        AppHost.appStarted();
        // create_time runs from 10:01 to 10:25 with i. That makes 第25条 the newest, shown first,
        // and 第1条 the oldest, which falls past the first page.
        for (int i = 1; i <= 25; i++) {
            JsonObject comment = new JsonObject();
            comment.addProperty("talk_id", 1);
            comment.addProperty("user_id", 3);
            comment.addProperty("parent_id", "0");
            comment.addProperty("content", "第" + i + "条练习心得");
            comment.addProperty("create_time", String.format("2024-04-01 10:%02d:00", i));
            // The comments go into talkComments before the screen opens, so its first load already
            // sees them.
            AppHost.store().add("talkComments", comment);
        }
        TopicActivity screen = AppHost.launch(TopicActivity.class,
                TopicActivity.createIntentById(RuntimeEnvironment.getApplication(), 1)).get();
        SrlRecyclerView<?> comments = (SrlRecyclerView<?>) ((ViewGroup) screen.findViewById(R.id.ll_list)).getChildAt(0);
        // getRV gives the inner RecyclerView, which is the view that scrolls and whose adapter
        // holds the rows.
        RecyclerView list = comments.getRV();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("第25条练习心得"), 10));
        // first page: header, teachers' marker, the teacher's comment, others' marker, 20 comments
        assertEquals(24, list.getAdapter().getItemCount());
        // With 20 comments to a page, the oldest of the 25 cannot be on the first page.
        assertFalse(AppHost.screenText(screen).contains("第1条练习心得"));

        // await runs the lambda again while it answers false, so each pass scrolls 2000 more
        // pixels until the oldest comment shows.
        assertTrue(AppHost.await(() -> {
            list.scrollBy(0, 2000);
            return AppHost.screenText(screen).contains("第1条练习心得");
        }, 10));
        // the second page holds the 5 oldest of 李同学 and the seeded one; nothing more is asked for
        assertEquals(30, list.getAdapter().getItemCount());
        // The result is ignored on purpose: the lambda always answers false, so await keeps
        // scrolling until its limit of 2 runs out. That gives the list every chance to ask for a
        // third page.
        AppHost.await(() -> {
            list.scrollBy(0, 2000);
            return false;
        }, 2);
        assertEquals(30, list.getAdapter().getItemCount());
        // Reaching the end of the comments leaves the list enabled.
        assertTrue(comments.isEnabled());
    }
}
