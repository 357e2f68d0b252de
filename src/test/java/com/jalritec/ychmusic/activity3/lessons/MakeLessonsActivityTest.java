/*
 * Walks a teacher from the main screen through making a lesson. The choose screen lists the
 * teacher's works and all of them are ticked. The order screen is passed through as it is, and the
 * publish screen takes a title, description, price and difficulty. Publishing closes the screen
 * and opens the new lesson. The lesson is then read back from the server by the albumId on the
 * opened intent, to check its title, difficulty and works as stored.
 */
package com.jalritec.ychmusic.activity3.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** A teacher makes a lesson from their works: choose, order, describe and publish. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class MakeLessonsActivityTest {
    /**
     * Ticks every CheckBox under view by recursing through ViewGroups. For a view that is not a
     * group, the loop ends before its first pass.
     */
    private static void checkAll(View view) {
        if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(true);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            checkAll(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void teacherPublishesALessonOfTheirWorks() throws Exception {
        AppHost.appStarted();
        // This account has 2 works, as the choose screen shows below.
        AppHost.signIn("13800000002", "123456");
        Activity main = AppHost.launch(MainActivity.class, null).get();
        // The lesson button is tapped only once the static MainActivity.albumConfig has been
        // filled.
        assertTrue(AppHost.await(() -> MainActivity.albumConfig != null, 10));
        main.findViewById(R.id.tv_lesson).performClick();
        MakeLessonsActivity make = (MakeLessonsActivity) AppHost.follow(main).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(make).contains("共2个作品"), 10));
        // Ticks the boxes directly instead of clicking rows; the label then reads 2/20, two chosen
        // out of 20.
        checkAll(make.findViewById(R.id.rlist));
        assertTrue(AppHost.screenText(make).contains("下一步(2/20)"));
        // onRightClicked is the next action, called directly.
        make.onRightClicked();
        OrderLessonsActivity order = (OrderLessonsActivity) AppHost.follow(make).get();
        order.onRightClicked();
        PublishLessonsActivity publish = (PublishLessonsActivity) AppHost.follow(order).get();
        ((EditText) publish.findViewById(R.id.album_title)).setText("钢琴名曲赏析");
        ((EditText) publish.findViewById(R.id.album_des)).setText("从示范演奏学名曲");
        ((EditText) publish.findViewById(R.id.album_price)).setText("20");
        // onChoseDifficulty shows the difficulty choices, and the wait below taps 中级 once it
        // appears.
        publish.onChoseDifficulty(null);
        assertTrue(AppHost.await(() -> LessonFragmentTest.click(publish.getWindow().getDecorView(), "中级"), 5));
        publish.onRightClicked();
        // Publishing closes the screen once the lesson is saved.
        assertTrue(AppHost.await(publish::isFinishing, 10));
        // the new lesson opens in the lesson router
        android.content.Intent opened = shadowOf(publish).getNextStartedActivity();
        assertEquals(CreationRouterActivity.class.getName(), opened.getComponent().getClassName());
        // 0 is the default value, so a missing extra would look up album 0 below.
        int albumId = opened.getIntExtra("albumId", 0);
        JSONObject album = new JSONObject(AppHost.call("/service/album?id=" + albumId, null, null));
        assertEquals("钢琴名曲赏析", album.getJSONObject("album").getString("title"));
        assertEquals("中级", album.getJSONObject("album").getString("difficulty_tag"));
        // Both works that were ticked are in the lesson.
        assertEquals(2, album.getJSONArray("musics").length());
    }
}
