/*
 * Checks the fans and followed screens of the signed-in student with the row, shows and tap
 * helpers of the personal info test. The unfollow is confirmed on screen, by a toast and then the
 * empty-list text, and on the server, where the teacher's fans no longer hold the student's
 * nickname.
 */
package com.jalritec.ychmusic.activity2;

import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.row;
import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.shows;
import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The signed-in user's fans and followed lists; a long press on a followed user unfollows them. */
@RunWith(RobolectricTestRunner.class)
public class FriendshipListsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
    }

    @Test
    public void fansAndFollowedAreListedAndALongPressUnfollows() throws Exception {
        PFFansActivity fans = AppHost.launch(PFFansActivity.class, null).get();
        assertTrue(shows(fans, "我的粉丝\n¥80/课时\n王老师\n钢琴教师，教龄十年\n钢琴,乐理\n李同学\n学古筝\n"));

        PFFollowedActivity followed = AppHost.launch(PFFollowedActivity.class, null).get();
        assertTrue(shows(followed, "关注的人\n¥80/课时\n王老师\n"));
        // A fan who isn't followed back appears only in the fans list.
        assertFalse(AppHost.screenText(followed).contains("李同学"));
        row(followed, "王老师").performLongClick();
        tap(followed, "确认");
        assertTrue(AppHost.await(() -> "关注已取消".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(shows(followed, "暂无联系人"));
        // The teacher's fans are read with no account, page 1 of 20.
        JSONObject teacherFans = new JSONObject(AppHost.call("/service/friendship/fans?userId=2&page=1&size=20", null, null));
        assertFalse(teacherFans.toString().contains("小明"));
    }
}
