/*
 * A single Robolectric test signs in as a teacher and opens the published screen on its albums
 * page. It then clicks the edit button, follows the album editor that the click starts, and
 * switches the ViewPager to the works tab. The works page must list only this teacher's works.
 */
package com.jalritec.ychmusic.activity3.published;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user's published albums and works (the published content screen of the signed-in teacher). */
@RunWith(RobolectricTestRunner.class)
public class PublishedActivityTest {
    @Test
    public void teachersAlbumsAndWorksAreListed() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000002", "123456");
        Activity screen = AppHost.launch(PublishedActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("车尔尼599精讲"), 10));
        String albums = AppHost.screenText(screen);
        assertTrue(albums.contains("钢琴入门第一课\n") && albums.contains("128人参与学习"));
        // The click helper from the lesson tests searches by text and returns whether it clicked,
        // so the assertion fails when no edit button shows.
        assertTrue(com.jalritec.ychmusic.fragment.LessonFragmentTest.click(screen.getWindow().getDecorView(), "编辑"));
        // AppHost.follow launches the activity that the edit click started, here the album editor
        // with its works count.
        Activity edit = AppHost.follow(screen).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(edit).contains("课程作品(2)"), 10));
        screen.findViewById(R.id.rb_work).performClick();
        // Clicking the works radio button must move the pager to page 1.
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.vp_content)).getCurrentItem());
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("王老师\n王老师"), 10));
        assertFalse(AppHost.screenText(screen).contains("李同学"));
    }
}
