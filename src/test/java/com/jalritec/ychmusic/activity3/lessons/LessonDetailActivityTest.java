/*
 * Opens the lesson detail screen by albumId and checks what it shows and what it starts. A free
 * lesson shows its slices, questions and dynamics. A paid one is bought through the pay dialog,
 * where Alipay is missing and WeChat cancels, and this leaves an unpaid order. The tests also
 * cover buying as a guest, stepping through slices, and starting practice, which queues the
 * lesson's package with the device's download manager. downloadQueued and failFirstDownload answer
 * that queued download, the first with the package and the second with nothing, and are public
 * static so other tests can call them.
 */
package com.jalritec.ychmusic.activity3.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.app.DownloadManager;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.concert.ConcertsTest;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.zennerel.yinyueba.AppHost;

import com.sina.weibo.sdk.utils.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** A lesson's detail: slices, questions and dynamics from the server; buying through the pay stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LessonDetailActivityTest {
    /**
     * Only the app start is shared; signing in is left to each test, so the guest test can skip
     * it.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /**
     * Returns only once 片段练习（共 shows, which marks the detail as loaded. Callers then read the rest
     * of the screen without waiting again.
     */
    private LessonDetailActivity open(long albumId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class).putExtra("albumId", albumId);
        LessonDetailActivity screen = AppHost.launch(LessonDetailActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("片段练习（共"), 10));
        return screen;
    }

    @Test
    public void freeLessonShowsItsSlicesQuestionsAndDynamicsAndIsOpen() throws Exception {
        AppHost.signIn("13800000001", "123456");
        LessonDetailActivity screen = open(101);
        String shown = AppHost.screenText(screen);
        assertTrue(shown, shown.contains("片段练习（共2个）"));
        assertTrue(shown.contains("坐姿与手型"));
        assertTrue(shown.contains("手腕总是塌下去怎么办？"));
        assertTrue(shown.contains("找到中央C啦"));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_buy).getVisibility());
        // A free lesson has no buy bar and shows the start-practice button straight away.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_start_train).getVisibility());
    }

    @Test
    public void buyingMakesAnUnpaidOrderAndTheLessonStaysLocked() throws Exception {
        AppHost.signIn("13800000001", "123456");
        LessonDetailActivity screen = open(102);
        // Lesson 102 costs 30.00, or 24.00 for members.
        assertTrue(AppHost.screenText(screen).contains("解锁 ¥30.00/会员¥24.00"));
        // onBuy is the buy click handler, called directly with a null view.
        screen.onBuy(null);
        assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && LessonFragmentTest.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("微信支付"), 10));
        View pay = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The same pay dialog view is used again for the WeChat tap below.
        assertTrue(LessonFragmentTest.click(pay, "支付宝"));
        // no Alipay on this device: the app says so and nothing is paid
        assertTrue(AppHost.await(() -> {
            Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return alert != null && LessonFragmentTest.text(alert.getWindow().getDecorView()).contains("没有找到支付宝");
        }, 10));
        // WeChat pay: a pay trade for the order is handed to WeChat, which isn't here
        assertTrue(LessonFragmentTest.click(pay, "微信支付"));
        // A payTrades record with album_trade_id is the WeChat pay trade made for the lesson
        // order.
        assertTrue(AppHost.await(() -> AppHost.store().list("payTrades").stream().anyMatch(p -> p.has("album_trade_id")), 10));
        // WeChat says the user cancelled, with the ids the app gave it from the server's answer: that pay trade is cancelled
        com.google.gson.JsonObject lessonPay = AppHost.store().where("payTrades", p -> p.has("album_trade_id")).get(0);
        // The path and the JSON body name the album order that the cancel is for.
        ConcertsTest.wechatCancels(lessonPay, "/service/wxpay/albumtradepay", "{\"albumTradeId\":" + lessonPay.get("album_trade_id").getAsString() + "}");
        AccountInfoManager account = AccountInfoManager.sharedManager();
        // Read with the signed-in account, purchased stays 0 for lesson 102.
        assertEquals("0", new JSONObject(AppHost.call("/service/album/v2?id=102", null, account)).getJSONObject("album").getString("purchased"));
        // the order the screen made is kept open and unpaid
        JSONObject order = new JSONObject(AppHost.call("/service/album_trade/order", "{\"albumId\":102}", account)).getJSONObject("albumTrade");
        // Asking the order endpoint for album 102 returns the screen's order, which has id 2.
        assertEquals("2", order.getString("id"));
        assertEquals("unpaid", order.getString("status"));
        // User 1 has no purchase records, so nothing was paid.
        assertEquals(0, new JSONObject(AppHost.call("/service/bhv/purchased?userId=1&page=1&size=20", null, account)).getJSONArray("records").length());
        LessonDetailActivity again = open(102);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_buy).getVisibility());
        // Opened afresh, the lesson still shows the buy bar and hides practice.
        assertEquals(View.GONE, again.findViewById(R.id.tv_start_train).getVisibility());
    }

    @Test
    public void buyingSignedOutOpensTheLogin() throws Exception {
        // There is no sign-in here, so onBuy sends the guest to phone login.
        LessonDetailActivity screen = open(102);
        screen.onBuy(null);
        assertEquals(PFPhoneLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSliceOpensAndStepsToTheNext() throws Exception {
        AppHost.signIn("13800000001", "123456");
        LessonDetailActivity screen = open(101);
        // click looks for a view with this text under the screen's views and taps it.
        assertTrue(LessonFragmentTest.click(screen.getWindow().getDecorView(), "坐姿与手型"));
        android.app.Activity slice = AppHost.follow(screen).get();
        assertTrue(slice instanceof LessonSliceDetailActivity);
        // 1/2节 marks the first of the lesson's two slices.
        assertTrue(AppHost.await(() -> AppHost.screenText(slice).contains("1/2节"), 5));
        ((LessonSliceDetailActivity) slice).onRight(null);
        // onRight, called just above, steps to the next slice, and the count reads 2/2节 without
        // any wait.
        assertTrue(AppHost.screenText(slice).contains("2/2节"));
    }

    /** The device's download manager fetches the package the screen queued and says it is done; its address. */
    public static String downloadQueued(android.app.Activity screen) throws Exception {
        DownloadManager downloads = (DownloadManager) screen.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        // A Query with no filter lists every queued download, and the first row is taken as the
        // screen's package.
        android.database.Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        String url = queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI));
        // The URL is made relative by cutting AppSettings.baseUrl off its front, then fetched
        // through AppHost.call. The reply's text is turned back into bytes as US-ASCII.
        byte[] zip = AppHost.call(url.substring(com.zennerel.appconfig.AppSettings.baseUrl.length()), null, null).getBytes(StandardCharsets.US_ASCII);
        // The file goes into the app's external train folder, named by the MD5 hex of the URL plus
        // .zip, which is the name the screen expects for that URL.
        File file = new File(screen.getExternalFilesDir("train"), MD5.hexdigest(url) + ".zip");
        Files.write(file.toPath(), zip);
        // The completion broadcast carries the id read above, so the screen can match it to the
        // download it queued.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return url;
    }

    @Test
    public void startingPracticeDownloadsTheLessonsPackageAndOpensIt() throws Exception {
        AppHost.signIn("13800000001", "123456");
        LessonDetailActivity screen = open(101);
        // onStartTrain is called directly, and it queues the package download.
        screen.onStartTrain(null);
        // The package address ends with the lesson's id, 101.
        assertTrue(downloadQueued(screen).endsWith("/www/training?id=101"));
        // The practice screen starts only after the download is answered, so this waits for it.
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10));
        Intent practice = shadowOf(screen).getNextStartedActivity();
        assertEquals(PracticeWebActivity.class.getName(), practice.getComponent().getClassName());
        // htmlPath names the page the screen opens from the package. Its content shows that the
        // file written by downloadQueued was the one used.
        String page = new String(Files.readAllBytes(new File(practice.getStringExtra("htmlPath")).toPath()), StandardCharsets.UTF_8);
        assertTrue(page.contains("training.turnToResultPublish"));
    }

    @Test
    public void aFailedPackageDownloadIsNotQueuedAgain() throws Exception {
        AppHost.signIn("13800000001", "123456");
        LessonDetailActivity screen = open(101);
        screen.onStartTrain(null);
        // The queue still holds exactly one entry, so the failed download was not queued again.
        assertEquals(1, failFirstDownload(screen).query(new DownloadManager.Query()).getCount());
        // The start button stays visible, so practice can be tried again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_start_train).getVisibility());
    }

    /** The device gives the first queued download up: it says done, but no file arrived. */
    public static DownloadManager failFirstDownload(android.app.Activity screen) throws Exception {
        DownloadManager downloads = (DownloadManager) screen.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        android.database.Cursor queued = downloads.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // No file is written before the broadcast, so the screen finds nothing at the path it
        // expects.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The condition is never true, so this only lets the broadcast's effects run until the
        // limit of 1 ends.
        AppHost.await(() -> false, 1);
        return downloads;
    }
}
