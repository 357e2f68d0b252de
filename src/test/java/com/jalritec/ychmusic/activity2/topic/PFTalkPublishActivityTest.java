/*
 * Publishes talks through PFTalkPublishActivity under Robolectric and checks the results on the
 * server. The first test picks a place through the location screen, handing its result back to the
 * publish screen by hand, posts, opens the success screen's share, and reads the shared page and
 * the topic services. The second shows that an empty talk is refused with the screen left open,
 * and that a topic name given without TOPIC_ID creates a new topic.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChoseLocationActivityTest;
import com.jalritec.ychmusic.activity3.lessons.PublishSuccessActivity;
import com.zennerel.yinyueba.AppHost;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Publishing a talk in a topic, with the place it was written at. */
@RunWith(RobolectricTestRunner.class)
public class PFTalkPublishActivityTest {

    @Test
    public void publishedTalkIsListedInItsTopic() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFTalkPublishActivity.class)
                .putExtra("TOPIC_ID", 2).putExtra("TOPIC_NAME", "古筝爱好者");
        PFTalkPublishActivity screen = AppHost.launch(PFTalkPublishActivity.class, intent).get();
        assertTrue(AppHost.screenText(screen).contains("#古筝爱好者#"));
        ((EditText) screen.findViewById(R.id.et_content)).setText("第一次弹完整首《高山流水》");
        // Puts the simulated device at this latitude and longitude so the place search returns
        // places near it.
        PFChoseLocationActivityTest.deviceAt(31.23, 121.47);
        screen.findViewById(R.id.tv_location).performClick();
        // The request intent is kept now, since Robolectric does not pass results between
        // activities on its own; receiveResult below needs it to deliver the chosen place.
        Intent choose = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Activity places = AppHost.follow(screen).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(places).contains("上海大剧院"), 10));
        ((SearchView) places.findViewById(R.id.search_view)).setQuery("琴房", true);
        assertTrue(AppHost.await(() -> AppHost.screenText(places).contains("静安寺琴房"), 10));
        ListView list = AppHost.first(places.getWindow().getDecorView(), ListView.class);
        // Taps the first row; the place screen then sets the result code and intent read below.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(screen).receiveResult(choose, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        assertEquals("上海市，人民广场琴房", ((TextView) screen.findViewById(R.id.tv_location)).getText().toString());
        ((PFHeader) screen.findViewById(R.id.top_bar)).getmRightBtn().performClick();
        assertTrue(AppHost.await(screen::isFinishing, 10));
        Intent success = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.jalritec.ychmusic.activity3.lessons.PublishSuccessActivity", success.getComponent().getClassName());
        // its link is the talk's page, which the success screen shares (Weibo isn't here: asked to install it)
        PublishSuccessActivity shared = AppHost.launch(PublishSuccessActivity.class, success).get();
        // onSina is called straight, with no view; the sharing target is absent here, so a dialog
        // asking to install it is expected.
        shared.onSina(null);
        assertTrue(AppHost.await(() -> {
            // The dialog or its content view may not exist yet while polling, hence the null
            // checks.
            TextView asked = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
            return asked != null && asked.getText().toString().contains("没有找到新浪微博");
        }, 10));
        // The share link is fetched with Jsoup, and its meta tags hold the title and description a
        // share carries.
        Document page = Jsoup.connect(success.getStringExtra("shareUrl")).get();
        assertEquals("小明的动态", page.select("meta[name=app-share-title]").attr("content"));
        assertEquals("第一次弹完整首《高山流水》", page.select("meta[name=app-share-description]").attr("content"));

        // Topic 2's talk list must hold the new talk with its author's nickname and the chosen
        // place.
        String talks = AppHost.call("/service/topic/talks?id=2&page=1&size=20&time=0&visitor=1", null, null);
        assertTrue(talks, talks.contains("第一次弹完整首《高山流水》") && talks.contains("\"nickname\":\"小明\"")
                && talks.contains("上海市，人民广场琴房"));
        // The topic's newest feed is a separate service, so it is checked too.
        String feed = AppHost.call("/service/topic/newest?page=1&size=20&time=0&topicId=2", null, null);
        assertTrue("the topic's page lists it", feed.contains("第一次弹完整首《高山流水》"));
    }

    @Test
    public void aNewTopicNameMakesATopicAndAnEmptyTalkIsRefused() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000002", "123456");
        // Only TOPIC_NAME is given, no TOPIC_ID, so publishing must create a topic by that name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFTalkPublishActivity.class).putExtra("TOPIC_NAME", "乐理问答");
        PFTalkPublishActivity screen = AppHost.launch(PFTalkPublishActivity.class, intent).get();
        PFHeader header = (PFHeader) screen.findViewById(R.id.top_bar);
        // Published with empty content: expected to fail with a toast and leave the screen open.
        header.getmRightBtn().performClick();
        assertTrue(AppHost.await(() -> "发布失败".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.et_content)).setText("五度圈怎么记最快？");
        header.getmRightBtn().performClick();
        assertTrue(AppHost.await(screen::isFinishing, 10));
        // The keyword is percent-encoded; kw_exist 1 and talk_num "1" show the topic now exists
        // with this single talk.
        String found = AppHost.call("/service/topic/select?kw=%E4%B9%90%E7%90%86%E9%97%AE%E7%AD%94&lon=0&lat=0", null, null);
        assertTrue(found, found.contains("\"kw_exist\":1") && found.contains("\"talk_num\":\"1\""));
    }
}
