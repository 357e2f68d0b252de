/*
 * Opens the list of users who liked a talk or a work, chosen by mode and id, and checks the rows
 * it shows. It also checks that a row opens that user's personal page and that an id of 0 closes
 * the screen with a notice. The text checks reuse the row and shows helpers of
 * PersonalInfoActivityTest.
 */
package com.jalritec.ychmusic.activity3;

import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.row;
import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The users who liked a work or a talk, the latest first; a row opens the user's page. */
@RunWith(RobolectricTestRunner.class)
public class UserListActivityTest {

    /**
     * Runs before each test, so every launch and server call finds the app started.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /**
     * The title 赞过的用户 is passed in, and it is the first text that each shows check expects. The
     * last argument is left null.
     */
    static UserListActivity open(UserListActivity.Mode mode, int id) {
        Intent intent = UserListActivity.createIntent(RuntimeEnvironment.getApplication(), mode, "赞过的用户", id, null);
        return AppHost.launch(UserListActivity.class, intent).get();
    }

    @Test
    public void likersOfAWorkAndATalkAreListedAndOpenTheirPages() throws Exception {
        // The mode tells which kind of item the id names: PRAISE_TALK with 2 means talk 2.
        UserListActivity talk = open(UserListActivity.Mode.PRAISE_TALK, 2);
        // a teacher's row carries the price
        assertTrue(shows(talk, "赞过的用户\n¥80/课时\n王老师\n"));
        assertTrue(shows(talk, "小明"));

        UserListActivity work = open(UserListActivity.Mode.PRAISE_WORK, 1);
        // Work 1 was liked by 李同学, whose row carries the line 学古筝 and no price.
        assertTrue(shows(work, "赞过的用户\n李同学\n学古筝\n"));
        row(work, "李同学").performClick();
        // follow hands back the activity that the row's click started.
        Activity page = AppHost.follow(work).get();
        assertTrue(page instanceof PersonalInfoActivity);
        // The page shows 李同学's own counts: following 1 and fans 0.
        assertTrue(shows(page, "李同学\n关注 1\n粉丝 0\n"));
    }

    @Test
    public void aListWithoutAnIdClosesWithANotice() throws Exception {
        // Id 0 counts as no id, so the screen closes instead of loading anything.
        UserListActivity list = open(UserListActivity.Mode.PRAISE_WORK, 0);
        assertTrue(AppHost.await(list::isFinishing, 5));
        assertEquals("数据有误，请稍后再试", ShadowToast.getTextOfLatestToast());
    }
}
