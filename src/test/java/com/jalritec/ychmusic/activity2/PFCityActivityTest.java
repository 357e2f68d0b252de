/*
 * Loads the city list from the server, checks that the cities come out in the expected order,
 * picks the first city of the S group and checks that the account then holds its name, code and
 * latitude. Runs on a 1200dp-high screen.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The city list from the server, and choosing a city. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PFCityActivityTest {

    @Test
    public void citiesLoadAndTheChosenCityIsKept() throws Exception {
        AppHost.appStarted();
        PFCityActivity screen = AppHost.launch(PFCityActivity.class, null).get();
        // When the screen shows its empty layout, the test clicks it to load again before the
        // wait.
        View reload = screen.findViewById(R.id.empty_layout);
        if (reload.getVisibility() == View.VISIBLE) {
            reload.performClick();
        }
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("杭州"), 10));
        String text = AppHost.screenText(screen);
        assertTrue(text, text.indexOf("北京") < text.indexOf("杭州") && text.indexOf("杭州") < text.indexOf("上海"));

        ListView shanghai = listOf(screen, "S");
        // The first row of the S group is the city checked below.
        shanghai.performItemClick(shanghai.getChildAt(0), 0, 0);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        AccountInfoManager account = AccountInfoManager.sharedManager();
        assertEquals("上海", account.getUserSelectedCity());
        assertEquals(310000, account.getUserSelectedCityCode());
        assertEquals(31.23f, account.getUserSelectedLatitude(), 0.001f);
    }

    /** The city list under the group title given. */
    private static ListView listOf(Activity screen, String title) {
        // Walks the groups of the scroll layout, skipping children with no title view, and returns
        // the city list of the first group whose title equals the text; with no match the test
        // fails naming the title.
        ViewGroup groups = (ViewGroup) screen.findViewById(R.id.scroll_layout);
        for (int i = 0; i < groups.getChildCount(); i++) {
            TextView groupTitle = (TextView) groups.getChildAt(i).findViewById(R.id.citi_title);
            if (groupTitle != null && title.contentEquals(groupTitle.getText())) {
                return (ListView) groups.getChildAt(i).findViewById(R.id.city_list);
            }
        }
        throw new AssertionError("no group " + title);
    }
}
