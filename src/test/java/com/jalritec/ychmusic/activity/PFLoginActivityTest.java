/*
 * Logs in through the login screen and checks that AccountInfoManager then holds the teacher
 * account's id, nickname and teacher flag. setUp launches a fresh screen for each test, and logIn
 * fills both fields and presses the login button. The screen finishing marks a successful login.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in by account (email or phone typed as the account) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PFLoginActivityTest {

    private PFLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        screen = AppHost.launch(PFLoginActivity.class, null).get();
    }

    private void logIn(String account, String password) {
        ((EditText) screen.findViewById(R.id.input_email)).setText(account);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
        screen.findViewById(R.id.button_login_activity_main).performClick();
    }

    @Test
    public void emailAccountLogsIn() throws Exception {
        logIn("wang@example.com", "123456");
        // Finishing is polled because the login completes later; the account is read only after
        // that.
        assertTrue(AppHost.await(() -> screen.isFinishing(), 10));
        AccountInfoManager account = AccountInfoManager.sharedManager();
        assertEquals(2, account.loginUserId());
        assertEquals("王老师", account.loginUserNickname());
        assertTrue(account.isTeacher());
    }
}
