/*
 * Robolectric tests of the schedule screens. Each test signs in as a test account and drives the
 * screens by visible text with LessonFragmentTest.click. It then cross-checks the server through
 * held, which calls a service path as the signed-in account and parses the JSON reply. open
 * launches the schedule detail for an id and waits for a given text, answer presses a button of
 * the latest alert dialog, and point reads a user's points. Several tests create a record through
 * /service/schedule/create before opening the detail, so it shows the started state, and each flow
 * follows every newly started activity with AppHost.follow.
 */
package com.jalritec.yinyueba.common.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.player.FileDownloader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.lessons.LessonActivity;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Schedules: chosen by instrument and level, shown by day, customised, studied, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ScheduleScreensTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    private static boolean click(Activity screen, String text) {
        // Searches from this screen's own window root, so views in a dialog's window are not
        // reached.
        return LessonFragmentTest.click(screen.getWindow().getDecorView(), text);
    }

    private static Activity open(long scheduleId, String shown) throws Exception {
        // Only the schedule id varies; the other arguments are the same in every test.
        ScheduleDetailActivity screen = AppHost.launch(ScheduleDetailActivity.class,
                ScheduleDetailActivity.newIntent(RuntimeEnvironment.getApplication(), scheduleId, 0, false, 233)).get();
        // The failure message is the screen text as read at launch, before the wait.
        assertTrue(AppHost.screenText(screen), AppHost.await(() -> AppHost.screenText(screen).contains(shown), 10));
        return screen;
    }

    /** Presses the button of the alert dialog showing now. */
    private static void answer(int button) {
        // Fails unless a dialog is showing; a dismissed dialog left from an earlier step does not
        // count. A dialog that is not an AlertDialog fails the cast below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
    }

    private static JSONObject held(String path) throws Exception {
        // The call sends no body and runs as the signed-in account; a reply that is not JSON
        // throws.
        return new JSONObject(AppHost.call(path, null, AccountInfoManager.sharedManager()));
    }

    @Test
    public void filterByInstrumentAndLevelLeadsToTheScheduleByDay() throws Exception {
        AppHost.signIn("13800000001", "123456");
        Activity lessons = AppHost.launch(LessonActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(lessons).contains("乐理十讲"), 10));
        // the study totals as the server counts them: days, and minutes begun
        JSONObject studied = held("/service/album/subscribed?userId=1&page=1&size=20&time=0").getJSONObject("record");
        String tab = AppHost.screenText(lessons);
        // The minutes are the server's seconds divided by 60, plus one: 150 seconds gives 150 / 60
        // = 2, then 2 + 1 = 3 minutes. Integer division comes first, so 120 seconds also gives 3.
        assertTrue(tab, tab.contains("钢琴入门第一课\n2个作品") && tab.contains(studied.getInt("days") + "天")
                && tab.contains(studied.getInt("total_duration") / 60 + 1 + "分钟"));
        // rl_custom_schedule opens the instrument choice.
        lessons.findViewById(R.id.rl_custom_schedule).performClick();
        Activity instruments = AppHost.follow(lessons).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(instruments).contains("古筝"), 10));
        assertTrue(AppHost.screenText(instruments).contains("选择乐器"));
        assertTrue(click(instruments, "钢琴"));
        Activity levels = AppHost.follow(instruments).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(levels).contains("学过一年以上"), 10));
        assertTrue(AppHost.screenText(levels).contains("选择钢琴水平"));
        // Choosing a level opens that level's schedule in the detail screen.
        assertTrue(click(levels, "零基础"));
        Activity detail = AppHost.follow(levels).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("认识音阶"), 10));
        String shown = AppHost.screenText(detail);
        // The detail shows the schedule's title, its length in days and day one's lessons.
        assertTrue(shown, shown.contains("钢琴零基础入门课表") && shown.contains("课程周期：3天") && shown.contains("小星星变奏曲"));
        assertTrue(shown.contains("完成定制"));
        // Clicking the text "2" switches to day 2; the first view with exactly that text is used.
        assertTrue(click(detail, "2"));
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("月光奏鸣曲 第一乐章"), 5));
    }

    /** The screen made anew (a turn of the device) keeps switching days. */
    @Test
    public void daysStillSwitchWhenTheScreenIsMadeAnew() throws Exception {
        AppHost.signIn("13800000001", "123456");
        // The controller is kept so the activity can be recreated.
        ActivityController<ScheduleDetailActivity> controller = AppHost.launch(ScheduleDetailActivity.class,
                ScheduleDetailActivity.newIntent(RuntimeEnvironment.getApplication(), 1, 0, false, 233));
        assertTrue(AppHost.await(() -> AppHost.screenText(controller.get()).contains("认识音阶"), 10));
        // recreate returns the new instance, and the checks below use only that one.
        Activity detail = AppHost.recreate(controller);
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("完成定制"), 10));
        // Day switching must still work on the recreated screen.
        assertTrue(click(detail, "2"));
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("月光奏鸣曲 第一乐章"), 5));
    }

    @Test
    public void customisedScheduleIsStudiedLessonByLessonAndTheDayCompleted() throws Exception {
        AppHost.signIn("13800000001", "123456");
        // The cached file path the downloader uses for attachments 24 and 22 is registered with
        // ShadowMediaPlayer as media 1000 ms long with no preparation delay, so each lesson's
        // audio can play to its end.
        for (int attachment : new int[] {24, 22}) {
            String url = AppSettings.baseUrl + "/gateway/attachment?id=" + attachment;
            File cached = RuntimeEnvironment.getApplication().getFileStreamPath(FileDownloader.fileNameForUrl(url));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Activity detail = open(1, "完成定制");
        // The first press customises the schedule, after which the same button offers starting, at
        // 0 percent.
        detail.findViewById(R.id.tv_options).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("开始学习"), 10));
        assertTrue(AppHost.screenText(detail).contains("0%"));
        // The second press starts studying.
        detail.findViewById(R.id.tv_options).performClick();
        Activity study = AppHost.follow(detail).get();
        assertTrue(study instanceof ScheduleStudyActivity);
        // the first lesson's audio plays to its end; the next lesson follows
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15));
        // The positive answer goes on to the next lesson.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.await(() -> AppHost.screenText(study).contains("小星星变奏曲") && ShadowDialog.getLatestDialog().isShowing(), 15));
        // On the last lesson the positive button reads as the end of study, and pressing it closes
        // the study screen.
        assertEquals("结束学习", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.await(study::isFinishing, 5));
        Activity complete = AppHost.follow(study).get();
        assertTrue(complete instanceof ScheduleStudyCompleteActivity);
        // The result screen counts one day studied.
        assertTrue(AppHost.await(() -> AppHost.screenText(complete).contains("1天"), 10));
        // the server holds the day as studied: two of five lessons
        JSONObject schedule = held("/service/schedule?id=1&recordId=0");
        // 2 lessons of 5 give 2 * 100 / 5 = 40 percent.
        assertEquals(40, schedule.getJSONObject("schedule").getJSONObject("record").getInt("progress_percentage"));
        // The second lesson of day one is marked viewed.
        assertTrue(schedule.getJSONArray("datas").getJSONObject(0).getJSONArray("datas").getJSONObject(1).getBoolean("viewed"));
        // Reopened, the detail shows the stored progress.
        Activity again = open(1, "成果分享");
        assertTrue(AppHost.screenText(again).contains("40%"));
    }

    @Test
    public void lessonsOpenInOrderAndOnlyOnTheirDay() throws Exception {
        AppHost.signIn("13800000001", "123456");
        // Creates the record through the service, so the detail opens in the started state.
        AppHost.call("/service/schedule/create", "{\"id\":1}", AccountInfoManager.sharedManager());
        Activity detail = open(1, "开始学习");
        assertTrue(click(detail, "小星星变奏曲"));
        // Opening the second lesson before the first is refused with this toast.
        assertEquals("请按照课表顺序进行学习！", ShadowToast.getTextOfLatestToast());
        assertTrue(click(detail, "3"));
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("月光奏鸣曲复习"), 5));
        assertTrue(click(detail, "小星星复习"));
        // A lesson of a later day is refused with its own toast.
        assertEquals("这是第3天的课程，请不要心急哦~", ShadowToast.getTextOfLatestToast());
        // On day 3 the options bar is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_options).getVisibility());
        assertTrue(click(detail, "1"));
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("认识音阶"), 5));
        assertTrue(click(detail, "认识音阶"));
        // The first lesson of day one opens the study screen.
        assertEquals(ScheduleStudyActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void membersOnlySchedulesAskToBecomeAMember() throws Exception {
        AppHost.signIn("13800000001", "123456");
        assertTrue(AppHost.screenText(open(2, "钢琴进阶课表")).contains("成为会员完成定制"));
        // The service refuses to create schedule 2 for this account, with errorCode 5.
        assertEquals(5, new JSONObject(AppHost.call("/service/schedule/create", "{\"id\":2}", AccountInfoManager.sharedManager())).getInt("errorCode"));
        // a record kept from a membership that ended: studying on needs the membership again
        AppHost.signIn("13800000003", "123456");
        // This account keeps a record of schedule 3, and the detail asks for membership to go on
        // studying.
        assertTrue(AppHost.screenText(open(3, "古筝入门课表")).contains("成为会员继续学习"));
    }

    @Test
    public void deletingTheScheduleRemovesTheRecord() throws Exception {
        AppHost.signIn("13800000001", "123456");
        AppHost.call("/service/schedule/create", "{\"id\":1}", AccountInfoManager.sharedManager());
        ScheduleDetailActivity detail = (ScheduleDetailActivity) open(1, "开始学习");
        // Deleting asks for confirmation, and the detail closes after it.
        detail.findViewById(R.id.tv_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.await(detail::isFinishing, 10));
        // Schedule 1 no longer carries a record for this account.
        assertFalse(held("/service/schedule?id=1&recordId=0").getJSONObject("schedule").has("record"));
        // The account's subscription summary has a null schedule.
        assertTrue(held("/service/album/subscribed?userId=1&page=1&size=20&time=0").isNull("schedule"));
    }

    @Test
    public void replacingTheScheduleChoosesAnotherAndTheRecordMovesToIt() throws Exception {
        AppHost.signIn("13800000002", "123456");
        AppHost.call("/service/schedule/create", "{\"id\":1}", AccountInfoManager.sharedManager());
        Activity lessons = AppHost.launch(LessonActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(lessons).contains("钢琴零基础入门课表"), 10));
        // rl_lesson_info opens the detail of the schedule being studied.
        lessons.findViewById(R.id.rl_lesson_info).performClick();
        Activity detail = AppHost.follow(lessons).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("开始学习"), 10));
        detail.findViewById(R.id.tv_replace).performClick();
        // Replacing finishes the detail at once, with a result.
        assertTrue(detail.isFinishing());
        // The detail's result code and intent are handed to the lessons screen through its shadow,
        // and the lessons screen then starts the instrument choice.
        shadowOf(lessons).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Activity instruments = AppHost.follow(lessons).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(instruments).contains("钢琴"), 10));
        assertTrue(click(instruments, "钢琴"));
        Activity levels = AppHost.follow(instruments).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(levels).contains("零基础"), 10));
        // the schedule being studied: the screen says so
        assertTrue(click(levels, "零基础"));
        // The dialog sits in its own window, so its text is read with text() from that window's
        // root.
        assertTrue(LessonFragmentTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您定制的课表与您正在学习的课表相同"));
        // The negative answer stays on the level screen so another level can be chosen.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(click(levels, "学过一年以上"));
        Activity other = AppHost.follow(levels).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(other).contains("完成定制"), 10));
        other.findViewById(R.id.tv_options).performClick();
        // The positive answer confirms replacing the schedule being studied.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.await(() -> AppHost.screenText(other).contains("开始学习"), 10));
        // The record has left schedule 1.
        assertFalse(held("/service/schedule?id=1&recordId=0").getJSONObject("schedule").has("record"));
        // The account's subscription now names the new schedule.
        assertEquals("钢琴进阶课表", held("/service/album/subscribed?userId=2&page=1&size=20&time=0").getJSONObject("schedule").getString("title"));
    }

    @Test
    public void dayResultsAreShownAndASharedDayIsRewardedOnce() throws Exception {
        AppHost.signIn("13800000003", "123456");
        Activity complete = AppHost.launch(ScheduleStudyCompleteActivity.class,
                ScheduleStudyCompleteActivity.newIntent(RuntimeEnvironment.getApplication(), 1, 1)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(complete).contains("6分钟"), 10));
        // tv_time_day holds exactly one day.
        assertEquals("1天", ((android.widget.TextView) complete.findViewById(R.id.tv_time_day)).getText().toString());
        // WeChat reports the share done (through the app's WXEntryActivity): the reward is asked for, once a day
        complete.sendBroadcast(new android.content.Intent("NOTIFICATION_WX_SHARE_SUCCESS"));
        // point(3) reads user 3's points from the server; the wait ends when they reach 10.
        assertTrue(AppHost.await(() -> point(3) == 10, 10));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // shared again the same day: no second reward
        complete.sendBroadcast(new android.content.Intent("NOTIFICATION_WX_SHARE_SUCCESS"));
        // The wait is expected to run out: await returns false when the points never rise above
        // 10.
        assertFalse(AppHost.await(() -> point(3) > 10, 2));
    }

    /** The user's points as the server holds them (-1 when the server can't be read). */
    private static int point(int userId) {
        // Any failure, in the call or a missing field, gives -1, which meets none of the
        // conditions above, so a wait keeps polling.
        try {
            return held("/api/user?userId=" + userId).getJSONObject("user").getInt("point");
        } catch (Exception e) {
            return -1;
        }
    }
}
