/*
 * Tests a teacher managing courses and a student being refused. fill types title, price and
 * content into the add or edit form. courses() reads user 2's course list straight from the server
 * without a login, so a test can check what was stored apart from what the screen shows. Each test
 * signs in as teacher or student, works through the screens and submits with the right header
 * button. It then polls until the screen finishes or a dialog appears. The tall screen qualifier
 * gives the lists room to lay out more rows.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A teacher's own courses: listed from the server, added and changed there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PFLessonManageActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    private static void fill(Activity screen, String title, String price, String content) {
        ((EditText) screen.findViewById(R.id.title)).setText(title);
        ((EditText) screen.findViewById(R.id.price)).setText(price);
        ((EditText) screen.findViewById(R.id.content)).setText(content);
    }

    private static String courses() throws Exception {
        // Passes null as the account, so the list is read without a login.
        return AppHost.call("/service/teacher/courses?userId=2&page=1&size=20&time=0", null, null);
    }

    @Test
    public void teacherAddsACourseAndItIsListed() throws Exception {
        AppHost.signIn("13800000002", "123456");
        PFLessonManageActivity manage = AppHost.launch(PFLessonManageActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(manage).contains("钢琴一对一"), 10));
        manage.findViewById(R.id.btn_add).performClick();
        PFLessonAddActivity add = (PFLessonAddActivity) AppHost.follow(manage).get();
        fill(add, "视唱练耳", "60", "每周两次，提高音准");
        add.onRightClicked();
        // The form finishes only after the server accepts the course, so this is polled.
        assertTrue(AppHost.await(add::isFinishing, 10));
        assertTrue(courses().contains("视唱练耳"));
        // The manage list shows the new course after the add screen closes.
        assertTrue(AppHost.await(() -> AppHost.screenText(manage).contains("视唱练耳"), 10));
    }

    @Test
    public void teacherChangesACoursesPrice() throws Exception {
        AppHost.signIn("13800000002", "123456");
        PFLessonManageActivity manage = AppHost.launch(PFLessonManageActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(manage).contains("乐理小班课"), 10));
        // a tap on the add-lesson header row itself, outside its buttons, opens nothing
        ListView rows = AppHost.first(manage.findViewById(R.id.lv_content), ListView.class);
        // Row 0 is the add-lesson header; if this tap opened anything, follow below would pick up
        // the wrong screen.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // Clicks the course's text to open its edit screen.
        com.jalritec.ychmusic.fragment.LessonFragmentTest.click(manage.getWindow().getDecorView(), "乐理小班课");
        Activity edit = AppHost.follow(manage).get();
        ((EditText) edit.findViewById(R.id.price)).setText("90");
        ((PFLessonEditActivity) edit).onRightClicked();
        assertTrue(AppHost.await(edit::isFinishing, 10));
        // The price comes back as the JSON string 90.
        assertTrue(courses().contains("\"price\":\"90\""));
    }

    @Test
    public void studentCannotAddCourses() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PFLessonAddActivity add = AppHost.launch(PFLessonAddActivity.class, null).get();
        fill(add, "我的课", "10", "介绍");
        add.onRightClicked();
        // the server refuses a student: the app shows why and stays
        assertTrue(AppHost.await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && com.jalritec.ychmusic.fragment.LessonFragmentTest.text(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("只有老师可以添加课程"), 10));
        // A refused save leaves the form open and stores nothing.
        assertFalse(add.isFinishing());
        assertFalse(courses().contains("我的课"));
        fill(add, "我的课", "12.5", "介绍");
        add.onRightClicked();
        // A fractional price is refused by the form's own price check with a toast.
        assertEquals("请输入正确的课程价格", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
