package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.almefen.demo.message.Message2;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.ui.ImHost;
import com.jalritec.ychmusic.R;
import com.readystatesoftware.viewbadger.BadgeView;
import com.zennerel.yinyueba.AppHost;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The conversation list with unread counts, and the unread badge on the mine tab. */
@RunWith(RobolectricTestRunner.class)
public class PFChatListFragmentTest {

    /** A machine on UTC: the list still shows the messages' China time, as the app reads it. */
    @Rule
    public final TestRule onUtc = AppHost.onUtc();

    static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void unreadConversationIsCountedUntilOpened() throws Exception {
        PFChatActivityTest.studentWrites("老师好", "明天几点上课");
        ImHost.startAs("13800000002");
        PFChatListFragment list = AppHost.launch(PFChatListFragment.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(list).contains("小明"), 5));
        assertTrue(AppHost.screenText(list).contains("刚刚"));
        BadgeView unread = list.listView.getChildAt(0).findViewById(R.id.im_unread_count);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("2", unread.getText().toString());

        // the mine tab's badge (drawn over the tab's button) counts the unread messages
        MainActivity main = AppHost.launch(MainActivity.class, null).get();
        Field mineBadge = MainActivity.class.getDeclaredField("imBadgeView");
        mineBadge.setAccessible(true);
        assertTrue(AppHost.await(() -> {
            BadgeView badge = (BadgeView) get(mineBadge, main);
            return badge != null && badge.isShown() && "2".contentEquals(badge.getText());
        }, 10));

        list.onItemClick(list.listView, list.listView.getChildAt(0), 0, 0);
        PFChatActivity chat = (PFChatActivity) AppHost.follow(list).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(chat).contains("明天几点上课"), 5));
        // the chat marks the conversation read on its own thread
        assertTrue(AppHost.await(() -> IMDatabaseManager.getInstance().getUnreadMessages(PFChatActivityTest.STUDENT_IM) == null, 5));
        list.onResume();
        assertTrue(AppHost.await(() -> list.listView.getChildCount() > 0
                && list.listView.getChildAt(0).findViewById(R.id.im_unread_count).getVisibility() == View.GONE, 5));
    }

    @Test
    public void conversationWhoseDataLacksItsEntryIsListed() throws Exception {
        ImHost.startAs("13800000002");
        // a message whose user data is JSON without an entry for its session
        Message2 message = Message2.createOutgoing(1, 1, "80000000099");
        message.setPeerId("no-entry-1");
        message.setContent("没有资料的会话");
        message.setExtJson("{}");
        IMDatabaseManager.getInstance().insertMessage(message);
        PFChatListFragment list = AppHost.launch(PFChatListFragment.class, null).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(list).contains("没有资料的会话"), 5));
    }
}
