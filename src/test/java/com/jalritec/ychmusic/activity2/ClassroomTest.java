/*
 * Drives the classroom screens under Robolectric against the backend that AppHost reaches,
 * checking what each screen shows and then what the service reports. setUp starts the app and
 * signs in the student before every test, and post() reads the server's counts back, so each UI
 * action is confirmed on both sides. The first test walks list, detail and likers, taking each
 * started screen with follow(); the second opens the comments screen by an intent carrying postId
 * 1.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Classroom posts: the list, a post's detail with its page, likes and comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp-xxhdpi")
public class ClassroomTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    /**
     * Reads the post as visitor 1 with the signed-in account and keeps only its post object; the
     * detail test calls it after a like and a comment, when like_num and comment_num should each
     * have gone from 1 to 2.
     */
    static JSONObject post(int id) throws Exception {
        return new JSONObject(AppHost.call("/service/post?id=" + id + "&visitor=1", null, AccountInfoManager.sharedManager())).getJSONObject("post");
    }

    /** The list opens a post; its page loads, then the post is liked and commented on, and its likers listed. */
    @Test
    public void listDetailLikeAndComment() throws Exception {
        PFClassroomActivity list = AppHost.launch(PFClassroomActivity.class, PFClassroomActivity.createIntent(RuntimeEnvironment.getApplication(), null)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(list).contains("如何练好音阶"), 10));
        String text = AppHost.screenText(list);
        assertTrue(text, text.contains("课音坊\n乐理小课堂：和弦\n"));
        // Both counts of the row read 1 before anything is done; the checks further down expect
        // each to become 2.
        assertTrue(text, text.contains("如何练好音阶\n") && text.contains("\n1\n1\n"));
        ((RecyclerView) list.findViewById(R.id.rlist)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // follow() hands back the screen that the list started when its row at position 1 was
        // tapped.
        Activity detail = AppHost.follow(list).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("如何练好音阶"), 10));

        // the post's page loads in the web view (its list row shows once the page has loaded): then the comments show
        com.tencent.smtt.sdk.WebView web = org.robolectric.util.ReflectionHelpers.getField(detail, "webView");
        // The SDK web view holds a platform WebView; first() finds it so that its shadow can
        // report the URL it was asked to load.
        WebView page = AppHost.first(web, WebView.class);
        assertTrue(AppHost.await(() -> shadowOf(page).getLastLoadedUrl() != null, 10));
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/www/classroom?id=1"));
        // Robolectric loads no page, so the load callback is fired by hand with the same URL;
        // without it the comment rows never show and the await below fails.
        shadowOf(page).getWebViewClient().onLoadResource(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("学到了，谢谢老师"), 10));
        assertTrue(AppHost.screenText(detail).contains("评论1"));

        detail.findViewById(R.id.icon_like_layout).performClick();
        // The like shows as the selected state of the icon.
        assertTrue(AppHost.await(() -> detail.findViewById(R.id.icon_like).isSelected(), 10));
        assertEquals("2", post(1).getString("like_num"));
        assertEquals("1", post(1).getString("visitor_like"));
        // After a like, the detail reports RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        ((EditText) detail.findViewById(R.id.comment_message)).setText("每天练十分钟");
        ((PFClassroomDetailActivity) detail).onSend(null);
        // onSend is called directly with a null view rather than through a button.
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("每天练十分钟"), 10));
        assertTrue(AppHost.screenText(detail).contains("评论2"));
        assertEquals("2", post(1).getString("comment_num"));

        ListView rows = AppHost.first(detail.findViewById(R.id.lv_content), ListView.class);
        // Row 3 of the detail's list opens the likers screen, which follow() takes on the next
        // line.
        rows.performItemClick(rows.getChildAt(3), 3, 0);
        Activity likers = AppHost.follow(detail).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(likers).contains("李同学"), 10));
        assertTrue(AppHost.screenText(likers).contains("赞过的用户\n小明"));
    }

    /** The comments screen lists a post's comments and posts one; an empty one is refused. */
    @Test
    public void commentsScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFClassroomCommentActivity.class).putExtra("postId", 1);
        PFClassroomCommentActivity comments = AppHost.launch(PFClassroomCommentActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(comments).contains("学到了，谢谢老师"), 10));
        comments.findViewById(R.id.comment_send_btn).performClick();
        // With no text, the send is refused with this toast.
        assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) comments.findViewById(R.id.comment_message)).setText("收藏了");
        comments.findViewById(R.id.comment_send_btn).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(comments).contains("收藏了\n"), 10));
        // Reads the comments with no account, page 1 of 20 from time 0; the new comment is
        // expected first, at index 0, under the signed-in student's nickname.
        JSONObject listed = new JSONObject(AppHost.call("/service/post/comments?id=1&page=1&size=20&time=0", null, null));
        assertEquals("收藏了", listed.getJSONArray("comments").getJSONObject(0).getString("content"));
        assertEquals("小明", listed.getJSONArray("comments").getJSONObject(0).getJSONObject("user").getString("nickname"));
    }
}
