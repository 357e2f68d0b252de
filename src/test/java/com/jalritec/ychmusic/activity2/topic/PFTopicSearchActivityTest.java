/*
 * Drives the topic search screen: typing a query makes it list the topics that match, together
 * with an offer to start a new topic under the typed name. Picking a row ends the screen with that
 * topic's id and name as its result.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Searching a topic to publish in: matches, the offer of a new topic, and choosing one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PFTopicSearchActivityTest {

    @Test
    public void searchFindsTopicsAndOffersANewOne() throws Exception {
        AppHost.appStarted();
        PFTopicSearchActivity screen = AppHost.launch(PFTopicSearchActivity.class, null).get();
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("古筝", false);
        // setQuery with submit set to false only changes the text and does not submit it, so the
        // screen has to react to the text change itself. This wait is what proves it does.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("古筝爱好者"), 10));
        String text = AppHost.screenText(screen);
        // 1话题 is the count shown over the matches; one topic matches 古筝 here.
        assertTrue(text, text.contains("搜索结果") && text.contains("新话题") && text.contains("1话题"));

        // rows: the new topic "古筝", the title of the matches, then 古筝爱好者
        screen.onItemClick(null, 2);
        // Position 2 is the third row: 0 is the new-topic offer and 1 the matches title, so the
        // click above picks 古筝爱好者. The view argument is null, and only the position is passed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The topic id comes back as a string in the TOPIC_ID extra, not as a number.
        assertEquals("2", shadowOf(screen).getResultIntent().getStringExtra("TOPIC_ID"));
        assertEquals("古筝爱好者", shadowOf(screen).getResultIntent().getStringExtra("TOPIC_NAME"));
    }
}
