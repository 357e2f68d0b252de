package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.almefen.demo.ui.ImHost;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Calls through the IM stand-in: calling a friend from the chat, and taking a call. */
@RunWith(RobolectricTestRunner.class)
public class PFCallOutActivityTest {

    static boolean shows(Activity screen, String text) throws InterruptedException {
        return AppHost.await(() -> AppHost.screenText(screen).contains(text), 5);
    }

    @Test
    public void friendIsCalledFromTheChat() throws Exception {
        ImHost.startAs("13800000001");
        PFChatActivity chat = PFChatActivityTest.openChat(PFChatActivityTest.TEACHER_IM, 2, "102", "王老师");
        // the call permission is loaded before the call is asked for
        assertTrue(PFSettingActivityTest.requestsAnswered());
        chat.setModeVoice(null);
        Activity call = AppHost.follow(chat).get();
        assertTrue(call instanceof PFCallOutActivity);
        // the teacher's device is not on this cloud: the call fails as the callee being offline
        assertTrue(shows(call, "对方不在线"));
    }

    @Test
    public void callNeedsFavorOrFriendship() throws Exception {
        ImHost.startAs("13800000001");
        PFChatActivity chat = PFChatActivityTest.openChat("800100000003", 3, "103", "李同学");
        assertTrue(shows(chat, "20/100"));
        chat.setModeVoice(null);
        assertTrue(AppHost.await(() -> ShadowToast.showedToast("积满亲密度或相互关注才能通话哦"), 5));
        assertTrue(AppHost.follow(chat) == null);
    }

    @Test
    public void incomingCallIsAnswered() throws Exception {
        ImHost.startAs("13800000002");
        // a call for this device's account: the cloud rings the call screen the app gave it
        ECDevice.getECVoIPCallManager().makeCall(ECVoIPCallManager.CallType.VOICE, AccountInfoManager.sharedManager().userRonglianVoipAccount());
        assertTrue(AppHost.await(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5));
        Intent ring = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(ring != null && ring.getComponent().getClassName().equals(PFCallInActivity.class.getName()));
        PFCallInActivity incoming = AppHost.launch(PFCallInActivity.class, ring).get();
        assertTrue(shows(incoming, "邀请您进行语音通话..."));
        incoming.onClick(incoming.findViewById(R.id.layout_call_accept));
        assertTrue(AppHost.await(() -> incoming.findViewById(R.id.chronometer).isShown(), 5));
    }
}
