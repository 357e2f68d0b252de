/*
 * Opens the music friends screen without signing in and waits until the list shows both a student
 * and a teacher. It checks that tapping the first row, the search row, starts no activity. It then
 * opens the filter popup from the header's right button, picks the teacher option and submits, so
 * that only teachers remain. The h1200dp qualifier gives a tall screen, so more rows are laid out
 * for the text checks.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The music friends list and its filter for teachers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PFNearbyFriendActivityTest {

    @Test
    public void listsUsersAndFiltersTeachers() throws Exception {
        AppHost.appStarted();
        PFNearbyFriendActivity screen = AppHost.launch(PFNearbyFriendActivity.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("李同学"), 10));
        assertTrue(AppHost.screenText(screen).contains("王老师"));
        // tapping the search row above the list opens nobody
        ListView list = AppHost.first(screen.findViewById(R.id.lv_content), ListView.class);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());

        screen.onRightClicked();
        // The filter is a PopupWindow, so it is taken from the application's shadow rather than
        // from the activity.
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = filter.getContentView();
        content.findViewById(R.id.dialog_nearby_teacher).performClick();
        content.findViewById(R.id.dialog_nearby_btn_submit).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("王老师")
                && !AppHost.screenText(screen).contains("李同学"), 10));
        // A third user who is not among the teachers is also gone after filtering.
        assertFalse(AppHost.screenText(screen).contains("小明"));
    }
}
