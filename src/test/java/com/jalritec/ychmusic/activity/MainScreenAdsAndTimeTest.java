/*
 * Launches the main screen against the local server and checks what it takes from it at start. One
 * test sets the app's server clock to zero, then waits for launch to bring it back near the device
 * clock. The other seeds three pop-up ads and checks the ad dialog's banner. It finds the shown
 * page by scroll offset, reads the title and content, pages forward and back, and opens a link. A
 * second launch must then leave the dialog closed.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.util.ScreenAdsManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

/** What the main screen takes from the server as it starts: the server's time and the pop-up ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenAdsAndTimeTest {

    /**
     * Starts the app host and returns its server, whose store the tests seed before launching a
     * screen.
     */
    private static Server started() throws Exception {
        return AppHost.appStarted();
    }

    /**
     * Appends the parsed ad to the store's "popupAds" list; the test does this before launch so
     * the ads are in place when the screen starts.
     */
    private static void ad(Server server, String json) {
        server.store.add("popupAds", JsonParser.parseString(json).getAsJsonObject());
    }

    /** The page the banner shows. */
    private static View shownPage(ViewPager pager) {
        // Pages lie side by side in the pager, so the shown one is the child whose left edge
        // equals the scroll offset; before layout or mid-scroll none matches and null comes back.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void serverTimeIsTakenOverAtStart() throws Exception {
        started();
        // a clock far off the server's: the device thinks it is 1970 on the server
        ServerTimeSync.setServerTime(0);
        AppHost.launch(MainActivity.class, null);
        // Server time is in seconds, so the device clock is divided by 1000; after
        // setServerTime(0), a gap of 5 or less is only reached if launch replaced the zero.
        assertTrue(AppHost.await(() -> Math.abs(ServerTimeSync.currentServerTime() - System.currentTimeMillis() / 1000) <= 5, 10));
    }

    @Test
    public void unseenPopupAdsPageAndOpenTheirLinks() throws Exception {
        Server server = started();
        String link = "http://127.0.0.1/m/concert?id=2";
        ad(server, "{\"ad_id\":\"11\",\"title\":\"新春音乐会\",\"description\":\"欢迎来听\\uE03E\",\"banner\":\"\",\"link\":\"" + link + "\"}");
        ad(server, "{\"ad_id\":\"12\",\"title\":\"钢琴大师课\",\"description\":\"限时优惠\",\"banner\":\"\",\"link\":\"\"}");
        ad(server, "{\"ad_id\":\"13\",\"title\":\"客服热线\",\"description\":\"\",\"banner\":\"\",\"link\":\"tel:10086\"}");
        MainActivity main = AppHost.launch(MainActivity.class, null).get();
        assertTrue(AppHost.await(ScreenAdsManager::isShowing, 10));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pager is the first child of the first child of the banner container.
        ViewPager pager = (ViewPager) ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.rl_banner)).getChildAt(0)).getChildAt(0);
        // The count is read as 300 items per page, so 600 means two ads are paged out of the three
        // seeded.
        assertEquals(2, pager.getAdapter().getCount() / 300);
        AppHost.await(() -> shownPage(pager) != null, 2);
        View first = shownPage(pager);
        assertEquals("新春音乐会", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
        CharSequence content = ((TextView) first.findViewById(R.id.tv_content)).getText();
        // The description's escaped character must be drawn as exactly one image span.
        assertEquals(1, ((Spanned) content).getSpans(0, content.length(), DynamicDrawableSpan.class).length);

        // The jump is made without animation; the wait that follows lets layout move the scroll to
        // the new page.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        assertTrue(AppHost.await(() -> shownPage(pager) != first, 2));
        assertEquals("钢琴大师课", ((TextView) shownPage(pager).findViewById(R.id.tv_title)).getText().toString());
        pager.setCurrentItem(pager.getCurrentItem() - 1, false);
        AppHost.await(() -> shownPage(pager) == first, 2);
        first.findViewById(R.id.btn_link).performClick();
        // Clicking the first ad's link button should start the web view screen with that ad's link
        // as "url".
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("url"));

        // seen ads are not shown again
        dialog.dismiss();
        AppHost.launch(MainActivity.class, null);
        // The condition is always false, so this waits the full 3 as a fixed pause before the
        // dialog is checked.
        AppHost.await(() -> false, 3);
        assertFalse(ScreenAdsManager.isShowing());
    }
}
