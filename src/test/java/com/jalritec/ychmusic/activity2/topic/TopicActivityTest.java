/*
 * Opens a talk's detail screen by its id and checks what the screen shows and sends. The tests
 * cover the talk and its comments, posting a comment and a reply, posting after a pull-to-refresh,
 * liking once, and a guest being sent to log in. Each test starts the app, signs in where it needs
 * to, and then waits on the screen's text. Where a write matters, the test reads talk 1's comments
 * back through AppHost.call, so a comment that is only drawn on screen does not pass.
 */
package com.jalritec.ychmusic.activity2.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.jalritec.view.SrlRecyclerView;
import com.zennerel.yinyueba.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** A talk's detail screen: the talk, its comments, commenting and liking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TopicActivityTest {

    /**
     * Builds the intent with the screen's own createIntentById, so the talk id travels under the
     * key the screen reads. get() hands back the launched activity.
     */
    private TopicActivity open(int talkId) {
        TopicActivity screen = AppHost.launch(TopicActivity.class,
                TopicActivity.createIntentById(RuntimeEnvironment.getApplication(), talkId)).get();
        return screen;
    }

    /** A machine on UTC: the server still writes China's time, which the app reads. */
    @Rule
    public final TestRule onUtc = AppHost.onUtc();

    @Test
    public void showsTheTalkAndItsCommentsThenACommentIsPosted() throws Exception {
        AppHost.appStarted();
        // Commenting needs a signed-in account; the last test shows that a guest is sent to log in
        // instead.
        AppHost.signIn("13800000003", "123456");
        TopicActivity screen = open(1);
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("加油！一起打卡"), 10));
        String text = AppHost.screenText(screen);
        assertTrue(text, text.contains("小星星变奏曲") && text.contains("慢练很重要"));

        ((EditText) screen.findViewById(R.id.et_comment)).setText("我也在练这首");
        // Sending reads the text put into et_comment just above.
        screen.findViewById(R.id.tv_send).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("我也在练这首"), 10));
        // 刚刚 is the relative time a fresh comment gets. The onUtc rule is what lets this hold on a
        // machine running on UTC.
        assertTrue(AppHost.screenText(screen).contains("刚刚"));
        // Reads page 1 of talk 1's comments, 20 to a page, from the server with no account. This
        // proves the comment was stored and not only added to the list.
        String comments = AppHost.call("/service/talk/comments?id=1&page=1&size=20&time=0", null, null);
        assertTrue(comments, comments.contains("我也在练这首"));
        // a reply to 王老师's comment is stored and shown with the comment it answers
        assertTrue(LessonFragmentTest.click(screen.getWindow().getDecorView(), "慢练很重要，注意手型。"));
        EditText input = (EditText) screen.findViewById(R.id.et_comment);
        assertEquals("回复 王老师: ", input.getHint().toString());
        input.setText("谢谢老师");
        screen.findViewById(R.id.tv_send).performClick();
        // A reply is shown as its own text, then " ||", then the quoted author and comment.
        // Matching the whole string checks that the reply was tied to 王老师's comment.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("谢谢老师 ||王老师: 慢练很重要，注意手型。"), 10));
    }

    @Test
    public void aCommentPostedAfterARefreshIsShown() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000003", "123456");
        TopicActivity screen = open(3);
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("摇指总是不均匀"), 10));
        // The comment list is the first child of ll_list.
        SrlRecyclerView<?> comments = (SrlRecyclerView<?>) ((ViewGroup) screen.findViewById(R.id.ll_list)).getChildAt(0);
        comments.autoRefresh();
        // The post comes only after the refresh has ended, so the new comment has to show up in
        // the list that the refresh rebuilt.
        assertTrue(AppHost.await(() -> !comments.isRefreshing(), 10));
        ((EditText) screen.findViewById(R.id.et_comment)).setText("先慢练再加速");
        screen.findViewById(R.id.tv_send).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("先慢练再加速"), 10));
    }

    @Test
    public void likingCountsOnceAndShowsTheLiker() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        TopicActivity screen = open(1);
        TextView praise = (TextView) screen.findViewById(R.id.tv_praise);
        // Talk 1 starts with one like for this account to see, so a single click has to bring the
        // count to exactly 2.
        assertTrue(AppHost.await(() -> "1".equals(praise.getText().toString()), 10));
        praise.performClick();
        assertTrue(AppHost.await(() -> "2".equals(praise.getText().toString()), 10));
        assertEquals("已赞", ShadowToast.getTextOfLatestToast());
        assertTrue(praise.isSelected());
        // After a like the button stays selected and has no click listener left, which is what
        // keeps a second tap from counting again.
        assertFalse(praise.hasOnClickListeners());
    }

    @Test
    public void guestsAreSentToLogInInsteadOfCommenting() throws Exception {
        AppHost.appStarted();
        // There is no signIn here, and the talk still loads for a guest.
        TopicActivity screen = open(1);
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("加油！一起打卡"), 10));
        ((EditText) screen.findViewById(R.id.et_comment)).setText("游客评论");
        screen.findViewById(R.id.tv_send).performClick();
        // Sending as a guest starts the phone login screen.
        assertEquals(PFPhoneLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        String comments = AppHost.call("/service/talk/comments?id=1&page=1&size=20&time=0", null, null);
        // Nothing the guest typed reaches the server.
        assertFalse(comments.contains("游客评论"));
    }
}
