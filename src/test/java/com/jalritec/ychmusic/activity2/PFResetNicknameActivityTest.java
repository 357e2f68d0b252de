/*
 * Launches the phone login screen first, so it sits beneath the nickname reset screen. It then
 * opens the reset screen with a message and a notification name. Entering a nickname with
 * surrounding spaces and submitting must finish the reset screen. Afterwards a toast reports that
 * WeChat login is unavailable, and no user is signed in.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Resetting the nickname of a WeChat sign-in: the nickname goes back to the login screen, which
 * signs in with WeChat again (refused here, with no WeChat server behind the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PFResetNicknameActivityTest {

    private PFResetNicknameActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.launch(PFPhoneLoginActivity.class, null);
        screen = AppHost.launch(PFResetNicknameActivity.class, PFResetNicknameActivity.newIntent(RuntimeEnvironment.getApplication(),
                "昵称已被使用", "NOTIFICATION_FRESH_WEIXIN_CODE")).get();
    }

    @Test
    public void newNicknameGoesBackToWeChatSignIn() throws Exception {
        // The message passed in the intent appears on the screen.
        assertTrue(AppHost.screenText(screen).contains("昵称已被使用"));
        ((EditText) screen.findViewById(R.id.input_nickname)).setText(" 小新 ");
        screen.findViewById(R.id.button_login_activity_main).performClick();
        // The screen finishes at once on submit, while the toast comes later, hence the wait on
        // it.
        assertTrue(screen.isFinishing());
        assertTrue(AppHost.await(() -> "微信登录暂不可用".equals(ShadowToast.getTextOfLatestToast()), 10));
        // The failed WeChat sign-in leaves no account signed in.
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
    }
}
