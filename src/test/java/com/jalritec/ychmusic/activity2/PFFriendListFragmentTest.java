/*
 * Starts the IM host as the student, then checks that the friends screen lists mutual follows
 * only, with its count line and the teacher's rating and price, and that the contacts screen lists
 * both seeded users. shows() waits with a limit of 5, half the one used in the other tests.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.almefen.demo.ui.ImHost;
import com.jalritec.ychmusic.activity.PFContactsActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Friends (mutual follows) with the counts of the friends screen, and the contacts. */
@RunWith(RobolectricTestRunner.class)
public class PFFriendListFragmentTest {

    static boolean shows(Activity screen, String text) throws InterruptedException {
        return AppHost.await(() -> AppHost.screenText(screen).contains(text), 5);
    }

    @Test
    public void friendsAndContactsAreListed() throws Exception {
        ImHost.startAs("13800000001");
        PFFriendListFragment friends = AppHost.launch(PFFriendListFragment.class, null).get();
        assertTrue(shows(friends, "好友（1）"));
        assertTrue(shows(friends, "王老师"));
        String text = AppHost.screenText(friends);
        // The count reads 2个 though only one friend is listed, and the user who isn't followed
        // back is absent.
        assertTrue(text, text.contains("2个") && !text.contains("李同学"));
        // the teacher's rating and price
        assertEquals(4.5f, ((android.widget.RatingBar) friends.findViewById(com.jalritec.ychmusic.R.id.rb_score)).getRating(), 0);
        assertTrue(text, text.contains("¥80/课时"));

        PFContactsActivity contacts = AppHost.launch(PFContactsActivity.class, null).get();
        assertTrue(shows(contacts, "王老师"));
        assertTrue(shows(contacts, "李同学"));
    }
}
