/*
 * Opens a lesson's dynamics screen through its newIntent, and its questions screen with an albumId
 * extra, and checks that each lists only that lesson's items. Tapping a dynamic opens the work it
 * belongs to, and that work has to load without the 请求失败 error text.
 */
package com.jalritec.ychmusic.activity3.lessons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A lesson's dynamics and its questions, each only those of the lesson. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LessonDynamicActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    @Test
    public void listsTheDynamicsOfTheLesson() throws Exception {
        // These are lesson 101's dynamics, and the heading 钢琴入门第一课·动态 is built from the lesson's
        // title.
        LessonDynamicActivity screen = AppHost.launch(LessonDynamicActivity.class, LessonDynamicActivity.newIntent(RuntimeEnvironment.getApplication(), 101)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("找到中央C啦")
                && AppHost.screenText(screen).contains("坐姿与手型练习打卡") && AppHost.screenText(screen).contains("钢琴入门第一课·动态"), 10));
        assertTrue(LessonFragmentTest.click(screen.getWindow().getDecorView(), "找到中央C啦"));
        // follow hands back the work screen that the tap started.
        android.app.Activity work = AppHost.follow(screen).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(work).contains("找到中央C啦"), 10));
        assertFalse(AppHost.screenText(work).contains("请求失败"));
    }

    @Test
    public void listsTheQuestionsOfTheLesson() throws Exception {
        // albumId goes in as a long, 102L. An int extra would not be found by a long getter, which
        // returns its default instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonQuestionActivity.class).putExtra("albumId", 102L);
        LessonQuestionActivity screen = AppHost.launch(LessonQuestionActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("第二条跳音怎么练才干净？"), 10));
        // 2人购买 is the lesson's buyer count.
        assertTrue(AppHost.screenText(screen), AppHost.screenText(screen).contains("2人购买"));
        // This question belongs to lesson 101, so its absence shows the list is limited to lesson
        // 102.
        assertFalse(AppHost.screenText(screen).contains("手腕总是塌下去怎么办？"));
    }
}
