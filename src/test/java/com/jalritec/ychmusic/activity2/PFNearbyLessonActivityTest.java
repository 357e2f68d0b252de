/*
 * Starts the app before each test and follows three lesson paths. The first narrows the nearby
 * list with the SearchView in its first row and opens a lesson's page. It waits by reflection
 * until that page's teacher field is set, then follows the header's right button to the teacher's
 * lessons. The second signs in a student who books lesson 1 with two onMeet calls and reaches the
 * order detail. It then signs in the teacher and sends the order request directly to see it
 * refused. The third checks that tapping a suggested word finishes the search screen with that
 * word as its result.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SearchView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Finding teachers' lessons: the nearby list with its keyword, a lesson's page, and the search words. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PFNearbyLessonActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    @Test
    public void nearbyLessonsNarrowByKeywordAndOpenTheLesson() throws Exception {
        PFNearbyLessonActivity nearby = AppHost.launch(PFNearbyLessonActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(nearby).contains("钢琴一对一"), 10));
        assertTrue(AppHost.screenText(nearby).contains("乐理小班课"));
        // The SearchView is the first child of the ListView that is the first child of lv_content;
        // any change to that nesting breaks this chain of casts.
        SearchView search = (SearchView) ((android.widget.ListView) ((android.view.ViewGroup) nearby.findViewById(R.id.lv_content)).getChildAt(0)).getChildAt(0);
        // Passing true submits the query, which is what triggers the keyword filtering.
        search.setQuery("乐理", true);
        assertTrue(AppHost.await(() -> AppHost.screenText(nearby).contains("乐理小班课") && !AppHost.screenText(nearby).contains("钢琴一对一"), 10));
        assertTrue(LessonFragmentTest.click(nearby.getWindow().getDecorView(), "乐理小班课"));
        // The detail page is the activity started by the click on the lesson row.
        Activity detail = AppHost.follow(nearby).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("四人小班，每周一次"), 10));
        // once the lesson's own answer names its teacher, the header's right button lists all the teacher's lessons
        java.lang.reflect.Field teacher = PFLessonDetailActivity.class.getDeclaredField("teacher");
        // The private teacher field is read by reflection, and the wait polls it until it is
        // non-null, because the right button is only used after it is set.
        teacher.setAccessible(true);
        assertTrue(AppHost.await(() -> {
            try {
                return teacher.get(detail) != null;
            } catch (IllegalAccessException e) {
                // The checked IllegalAccessException is rethrown unchecked, because the wait's
                // lambda cannot throw it.
                throw new IllegalStateException(e);
            }
        }, 10));
        ((PFLessonDetailActivity) detail).onRightClicked();
        Activity lessons = AppHost.follow(detail).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(lessons).contains("钢琴一对一") && AppHost.screenText(lessons).contains("乐理小班课"), 10));
    }

    @Test
    public void aStudentBooksATeachersLesson() throws Exception {
        AppHost.signIn("13800000003", "123456");
        PFLessonDetailActivity detail = AppHost.launch(PFLessonDetailActivity.class,
                PFLessonDetailActivity.createIntentByIds(RuntimeEnvironment.getApplication(), 1, 2)).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(detail).contains("钢琴一对一"), 10));
        detail.onMeet();    // first a tip to call the teacher
        // The second call books the lesson: a success toast is shown and the order detail screen
        // is started.
        detail.onMeet();
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("预约成功"), 10));
        Intent order = shadowOf(detail).getNextStartedActivity();
        assertEquals(PFOrderDetailActivity.class.getName(), order.getComponent().getClassName());
        // the teacher can't book their own lesson
        AppHost.signIn("13800000002", "123456");
        // The refusal is checked on the raw response text of the order endpoint for course 1,
        // without going through any screen.
        assertTrue(AppHost.call("/service/course_trade/order", "{\"courseId\":1}", AccountInfoManager.sharedManager()).contains("不能预约自己的课程"));
    }

    @Test
    public void searchOffersTheLessonWordsAndReturnsTheChosenOne() throws Exception {
        // The search screen is created with two float values and empty keywords.
        Intent intent = PFSearchLessonActivity.createIntent(RuntimeEnvironment.getApplication(), 116.4f, 39.9f, "");
        PFSearchLessonActivity search = AppHost.launch(PFSearchLessonActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(search).contains("古筝"), 10));
        assertTrue(AppHost.screenText(search).contains("热门课程"));
        assertTrue(LessonFragmentTest.click(search.getWindow().getDecorView(), "古筝"));
        // Choosing a word finishes the screen at once and returns the word in the result intent
        // under keywords.
        assertTrue(search.isFinishing());
        assertEquals("古筝", shadowOf(search).getResultIntent().getStringExtra("keywords"));
    }
}
