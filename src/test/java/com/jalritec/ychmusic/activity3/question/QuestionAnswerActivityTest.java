/*
 * Robolectric tests of the question detail screen. Each test signs in as the account its case
 * needs, opens a question id through the activity's intent factory, and waits for a known text.
 * The controller is kept so that a test can deliver a new intent or run the lifecycle down to
 * destroy. header looks views up in the whole window. Results are checked on screen and again
 * through the question and comments services.
 */
package com.jalritec.ychmusic.activity3.question;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.model.question.CommentBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.niceapp.lib.tagview.widget.TagView;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A question's detail: the paywall of an answer, rating and commenting an answer, and the teacher's side. */
@RunWith(RobolectricTestRunner.class)
public class QuestionAnswerActivityTest {
    /**
     * Needed by the recording test to send the recorder's new intent and to drive pause, stop and
     * destroy.
     */
    private ActivityController<QuestionAnswerActivity> controller;
    private QuestionAnswerActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    private void open(String phone, int questionId, String shown) throws Exception {
        // Signing in before the launch makes the screen load as that account; the wait ends only
        // once the question's text shows.
        AppHost.signIn(phone, "123456");
        controller = AppHost.launch(QuestionAnswerActivity.class, QuestionAnswerActivity.createIntent(RuntimeEnvironment.getApplication(), questionId));
        screen = controller.get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains(shown), 10));
    }

    private View header(int id) {
        // Searches the whole decor view, so views placed by the comment list's adapter are found
        // as well as the activity's own.
        return screen.getWindow().getDecorView().findViewById(id);
    }

    /** A question as the server answers it to the signed-in user. */
    private static JSONObject question(int id) throws Exception {
        return new JSONObject(AppHost.call("/service/question?id=" + id + "&visitor=0", null, AccountInfoManager.sharedManager())).getJSONObject("question");
    }

    /** The server's comments on a question's answer, as the signed-in user gets them. */
    private static JSONObject comments(int id) throws Exception {
        return new JSONObject(AppHost.call("/service/question/comments?id=" + id + "&page=1&size=20&time=0", null, AccountInfoManager.sharedManager()));
    }

    /** The texts of the comments listed under the answer. */
    private List<String> commentTexts() {
        // Reads the adapter's data rather than the rows on screen, so comments that are not yet
        // laid out count too; each item is cast to CommentBean.
        List<String> texts = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.question_comment_recycler);
        for (Object comment : ((RecyclerHeaderFooterAdapter<?>) list.getAdapter()).getData()) {
            texts.add(((CommentBean) comment).content);
        }
        return texts;
    }

    /** Someone else's answer stays behind its price; buying it makes an order that the pay stand-ins leave unpaid. */
    @Test
    public void anotherUsersAnswerIsBehindAPaywall() throws Exception {
        open("13800000001", 2, "古筝左手按音总是不准");
        assertEquals(View.VISIBLE, header(R.id.purchase_layout).getVisibility());
        // For someone else's answer, the purchase button shows the price 20.0 and the comment
        // button is hidden.
        assertTrue(((TextView) header(R.id.purchase_button)).getText().toString().contains("￥20.0"));
        assertEquals(View.GONE, header(R.id.user_comment_btn).getVisibility());

        // Called directly, with null in place of the clicked view.
        screen.onPurchase(null);
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pay_list) != null, 10));
        ListView channels = ShadowDialog.getLatestDialog().findViewById(R.id.pay_list);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.pay_tips).getVisibility() == View.VISIBLE);

        shadowOf(channels).performItemClick(0);
        assertEquals("在你的设备中没有找到支付宝，请确认安装", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.purchase_layout).getVisibility());
        // visitor_purchased stays "0" and the answer has no v_normal link, so nothing was
        // unlocked.
        assertEquals("0", question(2).getString("visitor_purchased"));
        assertFalse(question(2).getJSONObject("answer").has("v_normal"));
    }

    /** The asker rates the answer: the rating shows as theirs and the question is finished. */
    @Test
    public void askerRatesTheAnswer() throws Exception {
        open("13800000003", 2, "古筝左手按音总是不准");
        assertEquals(View.GONE, header(R.id.purchase_layout).getVisibility());
        // the rating input follows the comments reply, which comes after the question's
        assertTrue(AppHost.await(() -> header(R.id.question_comment_layout).getVisibility() == View.VISIBLE, 10));
        ((RatingBar) header(R.id.room_ratingbar)).setRating(4);
        ((EditText) header(R.id.answer_comment)).setText("老师讲得很细，谢谢");
        // Called directly with null; it sends the rating of 4 and the text typed above.
        screen.onAnswerComment((View) null);

        // After the submit, the owner's comment shows the text and the input area hides; the
        // server keeps 4 stars and marks the question FINISHED.
        assertTrue(AppHost.await(() -> header(R.id.ll_owner_comment).getVisibility() == View.VISIBLE, 10));
        assertEquals("老师讲得很细，谢谢", ((TextView) header(R.id.user_desc)).getText().toString());
        assertEquals(View.GONE, header(R.id.question_comment_layout).getVisibility());
        assertEquals(4, comments(2).getJSONObject("userComment").getInt("star"));
        assertEquals("FINISHED", question(2).getString("status"));
    }

    /** A buyer sees the answer and the others' comments, and adds theirs once. */
    @Test
    public void buyerCommentsOnTheAnswerOnce() throws Exception {
        open("13800000003", 1, "练琴时手指总是发抖怎么办？");
        assertTrue(AppHost.await(() -> commentTexts().contains("很有帮助，我也有同样的问题"), 10));
        assertEquals(View.GONE, header(R.id.purchase_layout).getVisibility());
        // the asker's own rating heads the comments
        assertEquals("讲得很清楚，谢谢老师", ((TextView) header(R.id.ll_owner_comment).findViewById(R.id.user_desc)).getText().toString());
        assertEquals(View.VISIBLE, header(R.id.user_comment_btn).getVisibility());

        // The latest dialog taken right after this call is the rating dialog that it opened.
        screen.onUserComment((View) null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(5);
        ((EditText) dialog.findViewById(R.id.answer_comment)).setText("解决了我的问题");
        dialog.findViewById(R.id.comment_button).performClick();
        assertTrue(AppHost.await(() -> commentTexts().contains("解决了我的问题"), 10));
        assertEquals(View.GONE, header(R.id.user_comment_btn).getVisibility());
        assertEquals("解决了我的问题", comments(1).getJSONObject("visitorComment").getString("content"));
        // Two comments: the one already there plus the new one.
        assertEquals(2, comments(1).getJSONArray("comments").length());

        // a second rating by the same buyer is refused
        screen.submitRatingComment(1, "再评一次");
        // The refusal shows in a new dialog, so the wait needs a dialog other than the rating one
        // and reads its text with the lesson tests' text helper.
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != dialog && com.jalritec.ychmusic.fragment.LessonFragmentTest
                .text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您已经评价过了"), 10));
        // The counts and the earlier five-star rating stay unchanged after the refusal.
        assertEquals(2, comments(1).getJSONArray("comments").length());
        assertEquals(5, comments(1).getJSONObject("visitorComment").getInt("star"));
    }

    /** The teacher asked gives the question back with a reason; the asker sees why. */
    @Test
    public void teacherRejectsAQuestion() throws Exception {
        open("13800000002", 3, "如何读懂五线谱上的装饰音？");
        // The teacher who was asked sees both the record and cancel sections.
        assertEquals(View.VISIBLE, header(R.id.question_record_layout).getVisibility());
        assertEquals(View.VISIBLE, header(R.id.question_cancel_layout).getVisibility());
        screen.showCancel(null);
        // withText can return an inner text view, so the loop climbs to the TagView that takes the
        // click.
        View tag = QuestionListsTest.withText(header(R.id.question_cancel_tags), "问题太简单");
        while (!(tag instanceof TagView)) {
            tag = (View) tag.getParent();
        }
        tag.performClick();
        // Choosing a reason tag makes the submit button show.
        assertEquals(View.VISIBLE, header(R.id.question_cancel_submit).getVisibility());
        ((EditText) header(R.id.question_cancel_edit)).setText("可以先看看入门课");
        screen.submitCancel(null);

        assertTrue(AppHost.await(() -> header(R.id.question_canceled_layout).getVisibility() == View.VISIBLE, 10));
        assertEquals("你取消了订单", ((TextView) header(R.id.question_canceled_title)).getText().toString());
        assertEquals(View.GONE, header(R.id.question_record_layout).getVisibility());
        JSONObject question = question(3);
        // The server keeps the chosen tag as the reason and the typed text as the feedback.
        assertEquals("REJECTED", question.getString("status"));
        assertEquals("问题太简单", question.getString("reason"));
        assertEquals("可以先看看入门课", question.getString("feedback"));
    }

    /**
     * The teacher records a video answer (the recorder hands the file back) and publishes it: the
     * video goes to Qiniu storage, and the question is answered with it.
     */
    @Test
    public void teacherRecordsAnAnswerWhichIsUploadedAndAnswersTheQuestion() throws Exception {
        open("13800000002", 3, "如何读懂五线谱上的装饰音？");
        // startRecord launches the recorder and sets the static recording flag.
        screen.startRecord(null);
        assertEquals(MediaRecorderActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(QuestionAnswerActivity.recording);

        File video = new File(screen.getCacheDir(), "answer.mp4");
        // Any small file will do; its bytes are later compared with what the storage keeps.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The recorded file reaches the same activity as a new intent built by the factory's path
        // overload.
        controller.newIntent(QuestionAnswerActivity.createIntent(screen, video.getPath(), "", 8));
        assertEquals(View.VISIBLE, header(R.id.question_recorded_layout).getVisibility());
        assertEquals(View.GONE, header(R.id.question_record_layout).getVisibility());
        screen.startPublish(null);
        // The store's record of question 3 gains an answer only after the upload and publish both
        // finish.
        assertTrue(AppHost.await(() -> AppHost.store().find("questions", "id", 3).has("answer"), 10));
        assertEquals("ACCEPTED", question(3).getString("status"));
        String answer = question(3).getJSONObject("answer").getString("v_normal");
        // The stored key is the part of the v_normal link after "id=", and its bytes must equal
        // the file's.
        assertArrayEquals(Files.readAllBytes(video.toPath()), AppHost.stored(answer.substring(answer.indexOf("id=") + 3)));
        // leaving the screen ends the recording for an answer
        controller.pause().stop().destroy();
        assertFalse(QuestionAnswerActivity.recording);
    }

    /** The answer's pictures beside its video: scan mode shows both. */
    @Test
    public void answerPicturesOpenInScanMode() throws Exception {
        open("13800000001", 1, "练琴时手指总是发抖怎么办？");
        assertEquals(View.VISIBLE, header(R.id.rl_images).getVisibility());
        assertEquals("2", ((TextView) header(R.id.tv_image_num)).getText().toString());
        // scanModeOn starts the scan activity, and follow launches it.
        screen.scanModeOn(null);
        Activity scan = AppHost.follow(screen).get();
        assertTrue(scan instanceof QuestionScanModeActivity);
        MediaDataEntity media = (MediaDataEntity) scan.getIntent().getSerializableExtra("mediaData");
        assertEquals(AppSettings.gatewayUrl + "/attachment?id=23", media.getVideoUrl());
        // The scan intent carries the answer's video URL from the gateway and both of its
        // pictures.
        assertEquals(2, ((List<?>) scan.getIntent().getSerializableExtra("images")).size());
        assertEquals(1, ((ViewGroup) scan.findViewById(R.id.ll_banner)).getChildCount());
        scan.onBackPressed();
        // Back closes the scan screen.
        assertTrue(scan.isFinishing());
    }
}
