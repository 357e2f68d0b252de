/*
 * Robolectric tests for the lesson practice screen, driven through its embedded web page. Each
 * test starts from the setup, which signs in, launches the screen for lesson 101 and waits until
 * the page file loads. The tests then act as the page or the note detector and check the end
 * screen, the server's records and the history and summary screens. Teardown runs after every test
 * so that no screen from one test outlives it.
 */
package com.jalritec.ychmusic.activity3.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.dsp.AudioDetector;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.TrainingRecordEntity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.TrainingHistoryActivity;
import com.jalritec.ychmusic.activity.TrainingRecordActivity;
import com.jalritec.ychmusic.adapter.TrainingHistoryAdapter;
import com.zennerel.yinyueba.AppHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Practising a lesson in its training page, the end-of-training screen, and the training records. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PracticeWebActivityTest {
    /**
     * Kept across a test so teardown can drive the same screen through the end of its lifecycle.
     */
    private ActivityController<PracticeWebActivity> controller;
    private PracticeWebActivity screen;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        // Opens lesson 101 with an empty slice list and "[]" as the extra data. The local page
        // path is expected to load as a file: URL.
        Intent intent = PracticeWebActivity.createIntent(RuntimeEnvironment.getApplication(), 101L, "钢琴入门第一课",
                new ArrayList<LessonSliceEntity>(), "/data/train/101/index.html", "[]", 0);
        controller = AppHost.launch(PracticeWebActivity.class, intent);
        screen = controller.get();
        // The practice_webview id names a container, and the web view is its first child.
        page = (WebView) ((android.view.ViewGroup) screen.findViewById(R.id.practice_webview)).getChildAt(0);
        // Every test relies on the page having loaded. The wait fails the setup if the last loaded
        // URL is not the lesson's file within the limit of 5.
        assertTrue(AppHost.await(() -> "file:///data/train/101/index.html".equals(shadowOf(page).getLastLoadedUrl()), 5));
    }

    /** Leaving the screen stops its microphone thread, which would otherwise outlive the test. */
    @After
    public void tearDown() {
        // Runs the lifecycle steps in the order Android uses.
        controller.pause().stop().destroy();
    }

    @Test
    public void finishingAPracticeRecordsItAndShowsTheEndScreen() throws Exception {
        // Fetches the object registered for the page's scripts under the name "training". Calling
        // it here does what the page's script would do at the end of a practice.
        PracticeWebActivity.JavaScriptObject training = (PracticeWebActivity.JavaScriptObject) shadowOf(page).getJavascriptInterface("training");
        training.turnToResultPublishWithComment(125f, "节奏很稳");
        OnTrainEndActivity end = (OnTrainEndActivity) AppHost.follow(screen).get();
        String shown = AppHost.screenText(end);
        assertTrue(shown, shown.contains("完成练习 钢琴入门第一课"));
        assertTrue(shown.contains("节奏很稳"));
        // A practice of 125 seconds is expected to show as 2 minutes.
        assertTrue(shown.contains("2分钟"));
        // the session reaches the server and heads the training history
        assertTrue(AppHost.await(() -> {
            try {
                // A failing call returns false, so an error only leaves the condition unmet
                // instead of ending the test at once.
                return AppHost.call("/service/training/records?page=1&size=20", null, AccountInfoManager.sharedManager()).contains("\"duration\":125");
            } catch (Exception e) {
                return false;
            }
        }, 10));
        TrainingHistoryActivity history = AppHost.launch(TrainingHistoryActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(history).contains("2分钟"), 10));
        assertTrue(AppHost.screenText(history).contains("练习《钢琴入门第一课》"));
    }

    /** A record without an event (the tap on a row allows for one) is listed with its date and time. */
    @Test
    public void historyListsARecordWithoutAnEvent() throws Exception {
        TrainingHistoryActivity history = AppHost.launch(TrainingHistoryActivity.class, null).get();
        // Lets the server's records arrive before the adapter's data is replaced, so that loaded
        // data cannot follow and overwrite the single record below.
        assertTrue(AppHost.await(() -> AppHost.screenText(history).contains("分钟"), 10));
        RecyclerView list = AppHost.first(history.findViewById(R.id.ll_training_history), RecyclerView.class);
        // Gson fills only the two fields given. Every other field of the record keeps its default
        // value.
        TrainingRecordEntity record = new Gson().fromJson("{\"create_time\":\"2024-03-01 10:00:00\",\"duration\":45}", TrainingRecordEntity.class);
        ((TrainingHistoryAdapter) list.getAdapter()).setData(new ArrayList<>(Collections.singletonList(record)));
        // The 45-second duration is expected in seconds, next to the record's date.
        assertTrue(AppHost.await(() -> AppHost.screenText(history).contains("2024-03-01") && AppHost.screenText(history).contains("45秒"), 5));
    }

    @Test
    public void trainingRecordSumsThePracticeTime() throws Exception {
        TrainingRecordActivity record = AppHost.launch(TrainingRecordActivity.class, null).get();
        // seeded sessions: 600 s + 1500 s = 35 minutes
        boolean shown = AppHost.await(() -> AppHost.screenText(record).contains("35分钟"), 10);
        // The failure message joins the screen text with the server's summary, so a miss shows
        // both sides.
        assertTrue(AppHost.screenText(record) + AppHost.call("/service/training/summary?userId=1", null, AccountInfoManager.sharedManager()), shown);
        assertTrue(AppHost.screenText(record).contains("手腕总是塌下去怎么办？"));
    }

    @Test
    public void detectedNotesGoToThePageOnlyWhenTheyRingIn() throws Exception {
        // the live detector hears silence here and keeps the page's volume at zero
        assertTrue(AppHost.await(() -> "onVolumeUpdate(0.0)".equals(shadowOf(page).getLastEvaluatedJavascript()), 5));
        // from here the test is the detector: the live one stops (its thread ends) so that its calls don't interleave
        Field detector = PracticeWebActivity.class.getDeclaredField("audioDetector");
        // Opens the field to reflection whatever its declared access.
        detector.setAccessible(true);
        ((AudioDetector) detector.get(screen)).stop();
        // With the live detector stopped, the only calls into the page are those made below.
        screen.onNoteDetected(1.5f, "C4", 60, -65);
        // A detection at -65 forwards the note, its MIDI number and a final 1 to the page.
        assertEquals("onNoteDetected(1.5,'C4',60,1)", shadowOf(page).getLastEvaluatedJavascript());
        // fading: only the volume goes to the page
        screen.onNoteDetected(1.6f, "C4", 60, -68);
        // The weaker -68 reading sends only a volume of 80.0, and no note.
        assertEquals("onVolumeUpdate(80.0)", shadowOf(page).getLastEvaluatedJavascript());
    }
}
