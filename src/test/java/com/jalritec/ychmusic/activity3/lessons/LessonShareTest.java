/*
 * Opens lesson 101 with a share link set on it, taps the share button and works through the
 * chooser that appears. Weibo is not installed, so choosing it brings up a notice dialog. WeChat
 * is also absent, so choosing it closes the chooser without starting any activity. chooser finds
 * the list of targets by searching the view tree for an AdapterView with exactly 3 entries, and
 * pick taps one of its entries as a user would.
 */
package com.jalritec.ychmusic.activity3.lessons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.Server;

/** Sharing a lesson: its page is read for the share texts, then WeChat or Weibo is offered. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class LessonShareTest {

    /** The list of share targets in the chooser the screen shows, or null. */
    private static AdapterView<?> chooser(View view) {
        // The chooser is told apart from other lists only by its count of 3: WeChat chat, Moments
        // and Weibo.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getCount() == 3) {
            return (AdapterView<?>) view;
        }
        // Depth-first: each child's subtree is searched before the next sibling, so the first
        // match in tree order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = chooser(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * This fails with a NullPointerException when no chooser is showing. The position is passed
     * both as the position and as the id.
     */
    private static void pick(Activity screen, int position) {
        AdapterView<?> targets = chooser(screen.getWindow().getDecorView());
        targets.performItemClick(targets.getChildAt(position), position, position);
    }

    @Test
    public void aLessonIsSharedWhereAShareClientAnswers() throws Exception {
        Server server = AppHost.server();
        // Services are bound and the RoboSpice manager is started before the launch, because the
        // screen's requests go out through them.
        AppHost.bindServices();
        com.jalritec.robospice.RoboSpiceManager.spiceManager.start(RuntimeEnvironment.getApplication());
        // Gives album 101 a share link on the web host; this is the page the screen reads for its
        // share texts.
        server.store.find("albums", "id", 101).addProperty("share_link", AppSettings.webUrl + "/share");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonDetailActivity.class).putExtra("albumId", 101L);
        LessonDetailActivity screen = AppHost.launch(LessonDetailActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("片段练习"), 10));

        // iv_right is the share button.
        screen.findViewById(R.id.iv_right).performClick();
        assertTrue(AppHost.await(() -> AppHost.screenText(screen).contains("新浪微博"), 10));
        String offered = AppHost.screenText(screen);
        assertTrue(offered, offered.contains("微信聊天") && offered.contains("朋友圈"));

        // no Weibo client here: the app says so and offers the market
        pick(screen, 2);
        // Position 2, tapped above, is Weibo.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The notice text is read from the dialog's dialog_content view.
        assertEquals("在你的设备中没有找到新浪微博，请确认安装", ((TextView) alert.findViewById(R.id.dialog_content)).getText().toString());
        alert.dismiss();

        // the page was read once: WeChat is offered again at once, and with no WeChat nothing leaves the app
        screen.findViewById(R.id.iv_right).performClick();
        // chooser returns non-null once the list of targets is showing again.
        assertTrue(AppHost.await(() -> chooser(screen.getWindow().getDecorView()) != null, 5));
        pick(screen, 0);
        // Picking WeChat, position 0, closes the chooser.
        assertTrue(AppHost.await(() -> chooser(screen.getWindow().getDecorView()) == null, 5));
        // The application's shadow is checked, so an activity started from any context would
        // count.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
