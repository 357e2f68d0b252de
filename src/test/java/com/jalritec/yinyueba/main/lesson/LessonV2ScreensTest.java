/*
 * Drives the lesson screens end to end under Robolectric against the AppHost server. Each test
 * signs in or stays signed out, opens a lesson through CreationRouterActivity by album id, then
 * acts on the views and checks both the screen text and what the server keeps. openLesson and
 * playing are shared by the lesson tests, while the search test launches LessonSearchV2Activity
 * directly. Waits go through AppHost.await with a ten-second limit, since answers arrive
 * asynchronously.
 */
package com.jalritec.yinyueba.main.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.player.FileDownloader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.lessons.LessonDetailActivityTest;
import com.jalritec.ychmusic.activity3.lessons.OnTrainEndActivity;
import com.jalritec.ychmusic.activity3.lessons.PracticeWebActivity;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.jalritec.yinyueba.common.utils.SharedPrefsUtils;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The second lesson screens: a lesson's introduction, catalog, discussion and practice, and the lesson search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LessonV2ScreensTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test so AppHost is started before any screen is launched.
        AppHost.appStarted();
    }

    /**
     * Launches the router with the album id as an extra and returns only once the given text is on
     * screen, so callers can read views without a race; the assertion fails if the text does not
     * appear within ten seconds.
     */
    private static Activity openLesson(int albumId, String shown) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreationRouterActivity.class).putExtra("albumId", albumId);
        Activity screen = AppHost.launch(CreationRouterActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains(shown), 10));
        return screen;
    }

    /** The title over the player: the slice playing. */
    private static String playing(Activity screen) {
        // Goes up from the share icon to its parent and searches there, which picks the tv_title
        // in the player bar rather than some other view with that id.
        return ((TextView) ((View) screen.findViewById(R.id.iv_share).getParent()).findViewById(R.id.tv_title)).getText().toString();
    }

    @Test
    public void lessonShowsItsIntroductionCatalogAndDiscussion() throws Exception {
        AppHost.signIn("13800000001", "123456");
        Activity screen = openLesson(101, "第一章 坐姿与手型");
        // introduction, catalog and discussion each come with their own answer
        String[] parts = {"钢琴入门第一课", "难度：入门", "免费", "全部（2）", "第二章 认识键盘", "坐姿与手型练习打卡", "找到中央C啦"};
        // The method reference reads the screen text once per poll, and allMatch checks every part
        // against that one reading, so the wait ends only when all parts are shown at the same
        // time.
        boolean shown = AppHost.await(() -> java.util.Arrays.stream(parts).allMatch(AppHost.screenText(screen)::contains), 10);
        // The screen text is the failure message, so a missing part shows what was there instead.
        assertTrue(AppHost.screenText(screen), shown);
        assertEquals("坐姿与手型", playing(screen));
        // the second section's slices come from its own url; choosing one plays it
        assertTrue(LessonFragmentTest.click(screen.getWindow().getDecorView(), "第二章 认识键盘"));
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("中央C的位置"), 10));
        LessonFragmentTest.click(screen.getWindow().getDecorView(), "中央C的位置");
        assertEquals("中央C的位置", playing(screen));
        // the catalog pulled down at once, before the slice's sound has come: the reload plays it again
        AutoSwipeRefreshLayout catalog = (AutoSwipeRefreshLayout) screen.findViewById(R.id.elv_content).getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(catalog, "mListener")).onRefresh();
        assertTrue(AppHost.await(() -> screen.findViewById(R.id.rl_loading).getVisibility() == View.GONE, 10));
        assertEquals("中央C的位置", playing(screen));
        String sound = AppSettings.baseUrl + "/gateway/attachment?id=27";
        // The sound counts as arrived once FileDownloader's file for attachment 27 exists among
        // the app's files, so the next refresh runs with the sound in place.
        assertTrue(AppHost.await(() -> RuntimeEnvironment.getApplication().getFileStreamPath(FileDownloader.fileNameForUrl(sound)).exists(), 10));
        // pulling it down once the sound has come reloads the lesson with the chosen slice too
        int toasts = ShadowToast.shownToastCount();
        // autoRefresh goes through the layout's own refresh path, unlike the reflected listener
        // call above; an unchanged toast count shows the reload raised no message.
        catalog.autoRefresh();
        assertTrue(AppHost.await(() -> !catalog.isRefreshing(), 10));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("中央C的位置", playing(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_loading).getVisibility());
        // 开始练习: the lesson's practice package is downloaded, practice opens and its end shows the result
        assertTrue(LessonFragmentTest.click(screen.getWindow().getDecorView(), "开始练习 GO"));
        // downloadQueued gives the url of the queued download, which must end in the training path
        // for lesson 101.
        assertTrue(LessonDetailActivityTest.downloadQueued(screen).endsWith("/www/training?id=101"));
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10));
        ActivityController<Activity> practice = AppHost.follow(screen);
        WebView page = (WebView) ((ViewGroup) practice.get().findViewById(R.id.practice_webview)).getChildAt(0);
        ((PracticeWebActivity.JavaScriptObject) shadowOf(page).getJavascriptInterface("training")).turnToResultPublishWithComment(125f, "节奏很稳");
        Activity end = AppHost.follow(practice.get()).get();
        assertTrue(end instanceof OnTrainEndActivity);
        assertTrue(AppHost.screenText(end).contains("完成练习 钢琴入门第一课"));
        // Takes the practice activity through pause, stop and destroy so it does not outlive the
        // test.
        practice.pause().stop().destroy();
    }

    @Test
    public void subscribingIsKeptByTheServerAndUndone() throws Exception {
        AppHost.signIn("13800000003", "123456");
        Activity screen = openLesson(101, "第一章 坐姿与手型");
        View subscribe = screen.findViewById(R.id.iv_subscribe);
        // An unselected icon means not subscribed yet; the selected state follows the server's
        // answer, hence the wait.
        assertFalse(subscribe.isSelected());
        subscribe.performClick();
        assertTrue(AppHost.await(subscribe::isSelected, 10));
        // Asks for the first page of 20 for user 3 with time 0; the lesson must be listed after
        // subscribing and be gone after the second click.
        String subscribed = "/service/album/subscribed?userId=3&page=1&size=20&time=0";
        assertTrue(AppHost.call(subscribed, null, AccountInfoManager.sharedManager()).contains("钢琴入门第一课"));
        subscribe.performClick();
        assertTrue(AppHost.await(() -> !subscribe.isSelected(), 10));
        assertFalse(AppHost.call(subscribed, null, AccountInfoManager.sharedManager()).contains("钢琴入门第一课"));
    }

    @Test
    public void subscribingSignedOutOpensTheLogin() throws Exception {
        Activity screen = openLesson(101, "第一章 坐姿与手型");
        screen.findViewById(R.id.iv_subscribe).performClick();
        // With no one signed in, the click starts the phone login screen.
        assertEquals("com.jalritec.ychmusic.activity.PFPhoneLoginActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchShowsHotWordsAndKeepsTheHistory() throws Exception {
        LessonSearchV2Activity screen = AppHost.launch(LessonSearchV2Activity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("乐理"), 10));
        // The history row stays hidden until something has been searched.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_history).getVisibility());
        screen.findViewById(R.id.iv_search).performClick();
        // Searching with the input empty only shows this toast.
        assertEquals("请输入您想要搜索的关键词！", ShadowToast.getTextOfLatestToast());
        assertTrue(LessonFragmentTest.click(screen.findViewById(R.id.fl_hot), "古筝"));
        assertEquals("古筝", ((EditText) screen.findViewById(R.id.et_content)).getText().toString());
        String url = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) screen.findViewById(R.id.wv_content)).getChildAt(0)).getLastLoadedUrl();
        // The keyword is the UTF-8 percent-encoding of 古筝, appended to the mobile base url.
        assertEquals(AppSettings.mobileBaseUrl + "/search?keyword=%E5%8F%A4%E7%AD%9D", url);
        // the web view fetches the results page, which the server counts
        assertTrue(AppHost.call(url.substring(AppSettings.baseUrl.length()), null, null).contains("古筝基本指法"));
        // The keyword is kept under this preferences key, and a second launch of the search screen
        // then shows the history row with it.
        assertTrue(SharedPrefsUtils.getString(screen, "STRING_SEARCH_LESSON_HISTORY", "").contains("古筝"));
        LessonSearchV2Activity again = AppHost.launch(LessonSearchV2Activity.class, null).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_history).getVisibility());
        assertTrue(LessonFragmentTest.text(again.findViewById(R.id.fl_history)).contains("古筝"));
    }

    @Test
    public void aLessonWhoseChapterHasNoSlicesYetOpens() throws Exception {
        com.google.gson.JsonObject chapter = new com.google.gson.JsonObject();
        chapter.addProperty("album_id", 104);
        chapter.addProperty("title", "第一讲 音程");
        chapter.add("slice_ids", new com.google.gson.JsonArray());
        // Stores a section of album 104 with an empty slice_ids before the lesson opens, so the
        // router gets a chapter with nothing to play.
        AppHost.store().add("albumSections", chapter);
        Activity screen = openLesson(104, "音程、和弦与调式");
        // With no slice to play, the player title shows 乐理十讲 instead of a slice name.
        assertTrue(AppHost.await(() -> "乐理十讲".equals(playing(screen)), 10));
    }

    @Test
    public void aFailedPracticeDownloadIsNotQueuedAgain() throws Exception {
        AppHost.signIn("13800000001", "123456");
        Activity screen = openLesson(101, "第一章 坐姿与手型");
        AutoSwipeRefreshLayout catalog = (AutoSwipeRefreshLayout) screen.findViewById(R.id.elv_content).getParent();
        // Reloads once through the layout before practice is started, as the first test does.
        catalog.autoRefresh();
        assertTrue(AppHost.await(() -> !catalog.isRefreshing(), 10));
        assertTrue(LessonFragmentTest.click(screen.getWindow().getDecorView(), "开始练习 GO"));
        // failFirstDownload makes the first download fail and returns the DownloadManager; a
        // single entry in its list means the failure did not queue a second download.
        assertEquals(1, LessonDetailActivityTest.failFirstDownload(screen).query(new DownloadManager.Query()).getCount());
        // The practice button stays on screen after the failure.
        assertTrue(LessonFragmentTest.text(screen.getWindow().getDecorView()).contains("开始练习 GO"));
    }
}
