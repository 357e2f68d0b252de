/*
 * Tests the teacher schedule editor. A teacher opens it from course management, ticks two times
 * and saves, and the course list from the server then carries the new schedule. A student's
 * editor, opened directly with an empty schedule, asks before leaving with changes and is refused
 * by the server on save. The says helper looks only at dialogs still showing, so dialogs closed
 * earlier do not count.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.fragment.LessonFragmentTest;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A teacher's weekly teaching times: edited from the course management and kept by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PFScheduleEditActivityTest {
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /** Whether a dialog showing now says the text. */
    private static boolean says(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && LessonFragmentTest.text(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void teacherSetsTeachingTimesAndTheServerKeepsThem() throws Exception {
        AppHost.signIn("13800000002", "123456");
        PFLessonManageActivity manage = AppHost.launch(PFLessonManageActivity.class, null).get();
        // The screen text holds the teacher's course once the list has loaded.
        assertTrue(AppHost.await(() -> AppHost.screenText(manage).contains("钢琴一对一"), 10));
        manage.onRightClicked();
        PFScheduleEditActivity edit = (PFScheduleEditActivity) AppHost.follow(manage).get();
        ((CheckBox) edit.findViewById(R.id.check_0_0)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.check_2_6)).setChecked(true);
        edit.onRightClicked();
        assertTrue(AppHost.await(() -> says("课程表修改成功"), 10));
        JSONObject teacher = new JSONObject(AppHost.call("/service/teacher/courses?userId=2&page=1&size=20&time=0", null, null)).getJSONObject("teacher");
        // The schedule is seven groups of three values separated by ";". check_0_0 set the first
        // value of group 0, and check_2_6 set the third value of group 6.
        assertEquals("1,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,1", teacher.getString("schedule"));
        // saved: saving again has nothing to send, and leaving asks nothing
        edit.onRightClicked();
        // Nothing has changed since the save, so the editor says there is nothing to save, and
        // leaving then closes it without a question.
        assertTrue(says("您还没修改过课程表"));
        edit.onLeftClicked();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void leavingWithChangesAsksAndStudentsCannotSave() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PersonalInfoActivity.Teacher teacher = new PersonalInfoActivity.Teacher();
        teacher.schedule = "0,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,0;0,0,0";
        PFScheduleEditActivity edit = AppHost.launch(PFScheduleEditActivity.class,
                PFScheduleEditActivity.createIntent(RuntimeEnvironment.getApplication(), teacher)).get();
        ((CheckBox) edit.findViewById(R.id.check_1_2)).setChecked(true);
        // An unsaved change makes leaving ask first, and the editor stays open.
        edit.onLeftClicked();
        assertTrue(says("放弃对上课时间的修改？"));
        assertFalse(edit.isFinishing());
        edit.onRightClicked();
        // The server refuses the save because user 1 is not a teacher.
        assertTrue(AppHost.await(() -> says("只有老师可以设置上课时间"), 10));
        // refused, so still unsaved: saving again sends it again
        assertTrue(PFSettingActivityTest.requestsAnswered());
        edit.onRightClicked();
        // The refused save left the change unsaved, so the nothing-changed message does not appear
        // and the save is sent again.
        assertFalse(says("您还没修改过课程表"));
        assertTrue(PFSettingActivityTest.requestsAnswered());
    }
}
