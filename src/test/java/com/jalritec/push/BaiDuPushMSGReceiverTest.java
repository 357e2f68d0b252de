/*
 * Delivers a notification-click intent to BaiDuPushMSGReceiver and follows the screens it starts:
 * the receiver opens the splash screen with the link from the custom content, the splash hands
 * over to the main screen, and the main screen opens a web page for that link.
 */
package com.jalritec.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.almefen.demo.ui.ImHost;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.jalritec.ychmusic.activity.PFLoadingActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A clicked push notification opens the app at the screen its link names. */
@RunWith(RobolectricTestRunner.class)
public class BaiDuPushMSGReceiverTest {

    @Test
    public void notificationOpensItsScreen() throws Exception {
        ImHost.startAs("13800000001");
        String link = "yypapa://127.0.0.1/www/lesson/3";
        Intent click = new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICK)
                .putExtra(PushMessageReceiver.EXTRA_TITLE, "新课程")
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, "王老师发布了新课程")
                .putExtra(PushMessageReceiver.EXTRA_CUSTOM_CONTENT, "{\"params\":{\"user_id\":1,\"is_pull_im\":1,\"local_link\":\"" + link + "\"}}");
        new BaiDuPushMSGReceiver().onReceive(RuntimeEnvironment.getApplication(), click);

        Intent open = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PFLoadingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getStringExtra("localLink"));
        Activity splash = AppHost.launch(PFLoadingActivity.class, open).get();
        assertTrue(AppHost.await(splash::isFinishing, 10));
        Activity main = AppHost.follow(splash).get();
        Intent page = Shadows.shadowOf(main).getNextStartedActivity();
        // The page URL keeps the link's host and path but replaces its yypapa scheme with http.
        assertEquals("http://127.0.0.1/www/lesson/3", page.getStringExtra("url"));
    }
}
