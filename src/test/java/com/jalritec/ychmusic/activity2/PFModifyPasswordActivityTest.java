/*
 * Signs in user 1 before each test and drives the password screen by filling its three fields and
 * pressing its submit button. Success is judged by the screen finishing with a toast, and by
 * logging in again through the phone login API. That API's errorCode is 0 for the working password
 * and 5 for the replaced one. Rejected input must leave the screen open and the old password
 * valid.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFSettingActivityTest;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the signed-in user's password. */
@RunWith(RobolectricTestRunner.class)
public class PFModifyPasswordActivityTest {

    private PFModifyPasswordActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000001", "123456");
        screen = AppHost.launch(PFModifyPasswordActivity.class, null).get();
    }

    /**
     * Fills the fields in the order old, new, repeated; the old-password field carries the
     * input_email id.
     */
    private void change(String old, String password, String again) {
        ((EditText) screen.findViewById(R.id.input_email)).setText(old);
        ((EditText) screen.findViewById(R.id.input_pwd)).setText(password);
        ((EditText) screen.findViewById(R.id.input_pwd_again)).setText(again);
        screen.findViewById(R.id.button_login_activity_main).performClick();
    }

    /**
     * Logs in by phone for user 1's fixed number and returns only the API's errorCode; no account
     * manager is passed, so the signed-in account is left as it is.
     */
    private static int logIn(String password) throws Exception {
        return new JSONObject(AppHost.call("/api/login/phone", "{\"phone\":\"13800000001\",\"password\":\"" + password + "\"}", null)).getInt("errorCode");
    }

    @Test
    public void passwordChanges() throws Exception {
        change("123456", "newpass8", "newpass8");
        assertTrue(AppHost.await(() -> screen.isFinishing(), 10));
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, logIn("newpass8"));
        assertEquals(5, logIn("123456"));
    }

    @Test
    public void wrongOldPasswordOrMismatchKeepsThePassword() throws Exception {
        change("000000", "newpass8", "newpass8");
        change("123456", "newpass8", "newpass9");
        // The two rejected submissions are checked only once requestsAnswered holds, so the open
        // screen and the still-working old password reflect their outcome.
        assertTrue(PFSettingActivityTest.requestsAnswered());
        assertFalse(screen.isFinishing());
        assertEquals(0, logIn("123456"));
        // An empty new password brings up a dialog whose content text asks for a new password.
        change("123456", "", "");
        assertEquals("请输入新密码", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString());
    }
}
