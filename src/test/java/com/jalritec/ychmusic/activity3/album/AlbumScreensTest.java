/*
 * Covers two album screens. The album group screen, launched with an albumId extra, lists the
 * group's albums and opens one when its row is clicked. The recommended-albums fragment is placed
 * in a bare FragmentActivity; for a signed-in learner it shows where they stopped and offers a
 * continue button that opens that lesson. For a guest it hides that button.
 */
package com.jalritec.ychmusic.activity3.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Album groups and the recommended albums with the learner's progress. */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {
    @Test
    public void groupListsItsAlbumsAndOpensThem() throws Exception {
        AppHost.appStarted();
        // 102 names the group, and albumId is also the key that the screen puts on the intent it
        // starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumGroupActivity.class).putExtra("albumId", 102);
        Activity screen = AppHost.launch(AlbumGroupActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("01.钢琴入门第一课"), 10));
        String shown = AppHost.screenText(screen);
        // 184人参与学习/课程2章 is the group's learner count and chapter count, here 184 and 2.
        assertTrue(shown.contains("王老师的钢琴课") && shown.contains("184人参与学习/课程2章") && shown.contains("02.车尔尼599精讲"));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rlist);
        // Clicks the row at adapter position 2 through its view holder, as a tap would.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The screen started by that row carries albumId 102.
        assertEquals(102, shadowOf(screen).getNextStartedActivity().getIntExtra("albumId", 0));
    }

    @Test
    public void recommendedAlbumsShowWhereTheLearnerStopped() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        // A plain FragmentActivity with no intent hosts the fragment, so only the fragment's own
        // requests fill the screen.
        FragmentActivity screen = AppHost.launch(FragmentActivity.class, null).get();
        // commitNow adds the fragment at once, so its views exist before the wait below starts.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AlbumCommendFragment()).commitNow();
        // For this account the last lesson reached is 坐姿与手型, shown after 上次学到.
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("上次学到 - 坐姿与手型"), 10));
        assertTrue(AppHost.screenText(screen).contains("车尔尼599精讲"));
        screen.findViewById(R.id.tv_continue).performClick();
        Intent resume = shadowOf(screen).getNextStartedActivity();
        assertEquals(501, resume.getIntExtra("musicId", 0));
        // Continue resumes lesson 501 in album 101, the same place the progress line names.
        assertEquals(101, resume.getIntExtra("albumId", 0));
    }

    @Test
    public void noProgressIsShownToAGuest() throws Exception {
        AppHost.appStarted();
        FragmentActivity screen = AppHost.launch(FragmentActivity.class, null).get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AlbumCommendFragment()).commitNow();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("车尔尼599精讲"), 10));
        // GONE rather than INVISIBLE, so the button takes no room for a guest.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_continue).getVisibility());
    }
}
