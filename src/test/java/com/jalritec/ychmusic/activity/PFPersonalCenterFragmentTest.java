/*
 * Signs in, opens the personal center and checks its text with shows, which matches consecutive
 * lines joined by newlines. It then taps the first row and follows the started activity to the
 * user's own page.
 */
package com.jalritec.ychmusic.activity;

import static com.jalritec.ychmusic.activity3.personal.PersonalInfoActivityTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The personal center: the signed-in user's name, money and membership; its header opens the user's own page. */
@RunWith(RobolectricTestRunner.class)
public class PFPersonalCenterFragmentTest {

    @Test
    public void showsTheAccountAndOpensTheOwnPage() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        PFPersonalCenterFragment center = AppHost.launch(PFPersonalCenterFragment.class, null).get();
        // The balance is shown with two decimals and the 元 sign, and the coins as a whole number,
        // in this order.
        assertTrue(shows(center, "个人中心\n小明\n35.50元\n余额\n120\n约豆\n"));
        assertTrue(shows(center, "会员\n开通会员\n"));

        ListView rows = center.findViewById(R.id.lv_content);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity page = AppHost.follow(center).get();
        assertTrue(page instanceof PersonalInfoActivity);
        assertTrue(shows(page, "小明\n关注 1\n粉丝 2\n"));
        // The follow row is hidden when the page is the user's own.
        assertEquals(View.GONE, page.findViewById(R.id.rl_follow).getVisibility());
    }
}
