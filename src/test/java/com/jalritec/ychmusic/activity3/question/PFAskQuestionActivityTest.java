/*
 * Robolectric tests of asking a teacher a paid question. Each test signs in, opens the ask screen
 * for teacher id 2, and waits until the teacher's name loads before filling in the question and
 * committing. A commit publishes the question and opens a pay dialog. The tests read the screen's
 * private questionId by reflection and ask the question service for that question's state, which
 * checks price, status and pictures without any payment. Payment is only attempted: the Alipay
 * channel reports the app missing, and the WeChat channel leaves a pay trade that is then
 * cancelled.
 */
package com.jalritec.ychmusic.activity3.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jalritec.ychmusic.activity2.concert.ConcertsTest.wechatCancels;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Asking a teacher a question with a price: published, ordered, and paid through the pay stand-ins, which never pay. */
@RunWith(RobolectricTestRunner.class)
public class PFAskQuestionActivityTest {
    /**
     * Set by open and read by every helper but question, so each test calls open first.
     */
    private PFAskQuestionActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    private void open() throws Exception {
        // Waiting for the teacher's name means the teacher's data has arrived before any field is
        // read or the commit is pressed.
        screen = AppHost.launch(PFAskQuestionActivity.class, PFAskQuestionActivity.createIntent(RuntimeEnvironment.getApplication(), 2)).get();
        assertTrue(AppHost.await(() -> "王老师".contentEquals(((TextView) screen.findViewById(R.id.tv_name)).getText()), 10));
    }

    private JSONArray myQuestions() throws Exception {
        // Lists the questions recorded for userId 1, signed with the shared account manager; the
        // tests compare only its length, before and after a commit.
        return new JSONObject(AppHost.call("/service/question/records?type=q&userId=1&page=1&size=20", null, AccountInfoManager.sharedManager()))
                .getJSONArray("questions");
    }

    /** A question as the server answers it to the signed-in user. */
    private static JSONObject question(String id) throws Exception {
        return new JSONObject(AppHost.call("/service/question?id=" + id + "&visitor=1", null, AccountInfoManager.sharedManager())).getJSONObject("question");
    }

    /** The question the screen published last (the id the publish answer gave it). */
    private String publishedId() {
        try {
            // questionId is private, so reflection reads it; if the field is renamed, every test
            // fails with IllegalStateException.
            Field id = PFAskQuestionActivity.class.getDeclaredField("questionId");
            id.setAccessible(true);
            return (String) id.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The pay dialog's channel list, once it shows. */
    private static ListView payChannels() throws Exception {
        // The wait's result is not asserted; if no pay list shows in time, the lookup below yields
        // null and the caller fails on it.
        AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.pay_list) != null, 10);
        return ShadowDialog.getLatestDialog().findViewById(R.id.pay_list);
    }

    @Test
    public void askedQuestionIsOrderedAndLeftUnpaidByThePayServices() throws Exception {
        AppHost.signIn("13800000001", "123456");
        open();
        assertEquals("已帮助4人", ((TextView) screen.findViewById(R.id.tv_help_num)).getText().toString());
        assertEquals("请描述你在练琴中遇到的问题，越具体越好", ((EditText) screen.findViewById(R.id.et_question)).getHint().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_question_tips)).getText().toString().contains("48小时内"));
        // Counted before the commit so the later checks show that an unpaid question is not added
        // to the list.
        int before = myQuestions().length();

        // rb_medium is the level that gives the price of 20 checked below; with no level chosen
        // the price is 8, and rb_high gives 50, as the resubmit test shows.
        screen.findViewById(R.id.rb_medium).performClick();
        ((EditText) screen.findViewById(R.id.et_question)).setText("双手配合时左手总是跟不上");
        screen.findViewById(R.id.tv_commit).performClick();
        ListView channels = payChannels();
        // Two pay channels are offered, with Alipay first.
        assertEquals(2, channels.getAdapter().getCount());
        assertEquals("支付宝", ((TextView) channels.getAdapter().getView(0, null, channels).findViewById(R.id.pay_name)).getText().toString());

        // the published question waits for its payment: unpaid, not yet among the user's questions
        String id = publishedId();
        JSONObject question = question(id);
        assertEquals("双手配合时左手总是跟不上", question.getString("title"));
        assertEquals("ORDER", question.getString("status"));
        assertEquals(20, question.getInt("price"));
        assertEquals(before, myQuestions().length());

        // Alipay's app is not on this device
        shadowOf(channels).performItemClick(0);
        assertEquals("在你的设备中没有找到支付宝，请确认安装", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
        // WeChat gets the pay order, and no payment comes back
        shadowOf(channels).performItemClick(1);
        // The trade is found in the host's store by its question_trade_id and its wxpay channel,
        // which shows the order reached the WeChat pay service.
        assertTrue(AppHost.await(() -> !AppHost.store().where("payTrades", pay -> pay.has("question_trade_id")
                && "wxpay".equals(pay.get("channel").getAsString())).isEmpty(), 10));
        // With no payment result back, the screen stays open and the question stays in ORDER.
        assertFalse(screen.isFinishing());
        assertEquals("ORDER", question(id).getString("status"));
        assertEquals(before, myQuestions().length());
        // WeChat's cancel reaches the order's own pay trade
        com.google.gson.JsonObject pay = AppHost.store().where("payTrades", p -> p.has("question_trade_id")).get(0);
        // The shared concert-test helper is given the trade, the question pay path and a body
        // naming the trade id.
        wechatCancels(pay, "/service/wxpay/questiontradepay", "{\"questionTradeId\":" + pay.get("question_trade_id").getAsString() + "}");
    }

    /** Submitting again unchanged reuses the published question and its order; a changed price publishes anew. */
    @Test
    public void resubmittingTheSameQuestionPublishesItOnce() throws Exception {
        AppHost.signIn("13800000001", "123456");
        open();
        ((EditText) screen.findViewById(R.id.et_question)).setText("踏板什么时候踩？");
        screen.findViewById(R.id.tv_commit).performClick();
        // Only waits for the pay dialog, so that questionId already holds the first publish's id.
        payChannels();
        String first = publishedId();
        // Dismissing the dialog and committing again unchanged must bring the dialog back with the
        // same question id.
        ShadowDialog.getLatestDialog().dismiss();
        screen.findViewById(R.id.tv_commit).performClick();
        assertTrue(payChannels().isShown());
        assertEquals(first, publishedId());

        // A new price level makes the next commit publish a new question; the first one keeps the
        // default price of 8.
        screen.findViewById(R.id.rb_high).performClick();
        screen.findViewById(R.id.tv_commit).performClick();
        // questionId changes only when the new publish answer arrives, so the test waits for it
        // rather than reading it at once.
        assertTrue(AppHost.await(() -> !first.equals(publishedId()), 10));
        assertEquals(50, question(publishedId()).getInt("price"));
        assertEquals("踏板什么时候踩？", question(publishedId()).getString("title"));
        assertEquals(8, question(first).getInt("price"));
    }

    /**
     * Pictures picked from the album go with the question: each is uploaded to Qiniu storage first,
     * and the question names the stored pictures.
     */
    @Test
    public void pickedPicturesAreUploadedBeforePublishing() throws Exception {
        AppHost.signIn("13800000001", "123456");
        open();
        GridView pictures = screen.findViewById(R.id.gv_image);
        // The first grid cell opens the album picker, whose result is then delivered by hand.
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PhotoWallActivity.class.getName(), album.intent.getComponent().getClassName());
        // three pictures picked together, each of its own size
        ArrayList<String> paths = new ArrayList<>();
        // The size goes 64, 48 and 32, giving three files of distinct widths fetched from the
        // gateway's image service.
        for (int size = 64; size >= 32; size -= 16) {
            File photo = new File(screen.getCacheDir(), "photo" + size + ".png");
            try (InputStream in = new URL(AppSettings.gatewayUrl + "/img?id=301&size=" + size + "x" + size).openStream()) {
                Files.write(photo.toPath(), in.readAllBytes());
            }
            paths.add(photo.getPath());
        }
        // The picked paths come back as the "paths" extra of an OK result, matched to the picker's
        // recorded request.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        assertTrue(AppHost.await(() -> "可选：添加图片（3/10）".contentEquals(((TextView) screen.findViewById(R.id.tv_image_tips)).getText()), 10));
        // The grid then holds 4 cells for the 3 picked pictures.
        assertEquals(4, pictures.getAdapter().getCount());

        ((EditText) screen.findViewById(R.id.et_question)).setText("这张谱子的指法对吗？");
        screen.findViewById(R.id.tv_commit).performClick();
        assertEquals(2, payChannels().getAdapter().getCount());
        JSONObject question = question(publishedId());
        assertEquals("这张谱子的指法对吗？", question.getString("title"));
        // each picture as the app sends it (made a JPEG), kept by the storage
        TreeSet<Integer> widths = new TreeSet<>();
        // imgs lists the stored ids, separated by commas; each stored file is read back as an
        // image and only its width is kept.
        for (String id : question.getString("imgs").split(",")) {
            widths.add(ImageIO.read(new ByteArrayInputStream(AppHost.stored(id))).getWidth());
        }
        // A sorted set of widths shows that all three pictures were stored, each at its own size,
        // whatever order they were sent in.
        assertEquals("[32, 48, 64]", widths.toString());
    }
}
