/*
 * Drives the phone login screen through its two fields and its click handlers, with AppHost
 * answering its requests, then checks the result on the screen and in AccountInfoManager's shared
 * account. Each test starts the app and launches a fresh screen first. A successful login shows as
 * the screen finishing.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in by phone against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PFPhoneLoginActivityTest {

    private PFPhoneLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        screen = AppHost.launch(PFPhoneLoginActivity.class, null).get();
    }

    private void logIn(String phone, String password) {
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        // The handler is called with a null view, so it works from whatever the two fields hold at
        // that moment.
        screen.onLogin(null);
    }

    @Test
    public void registeredUserLogsIn() throws Exception {
        logIn("13800000001", "123456");
        assertTrue(AppHost.await(() -> screen.isFinishing(), 10));
        AccountInfoManager account = AccountInfoManager.sharedManager();
        // User 1, nickname 小明 and 120 coins are what the server answers for this phone; they are
        // read only after the screen has finished.
        assertEquals(1, account.loginUserId());
        assertEquals("小明", account.loginUserNickname());
        assertEquals(120, account.userPropertyCoin());
    }

    @Test
    public void wrongPasswordOrPhoneIsRefusedAndAForgottenPasswordIsReset() throws Exception {
        logIn("13800000001", "wrong");
        // Waits until the refused login's requests have been answered, so the login state below is
        // read after the reply and not before it.
        assertTrue(PFSettingActivityTest.requestsAnswered());
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
        // A three-digit number is refused on the screen itself, with a toast asking for a correct
        // phone number.
        logIn("123", "123456");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        // 忘记密码 opens the site's page: its form texts a code, then sets the new password
        screen.onForgetPassword(null);
        // The started screen gets the page's full address as "url". Cutting off
        // AppSettings.baseUrl leaves the path that AppHost.call takes, and the phone is added as a
        // query.
        String page = shadowOf(screen).getNextStartedActivity().getStringExtra("url").substring(AppSettings.baseUrl.length()) + "?phone=13800000001";
        AppHost.call(page, null, null);
        // The code is read from the first message in the outbox for that phone.
        String code = new JSONObject(AppHost.call("/sms/outbox?phone=13800000001", null, null)).getJSONArray("messages").getJSONObject(0).getString("code");
        assertTrue(AppHost.call(page + "&checkCode=" + code + "&password=654321", null, null).contains("密码已重置"));
        logIn("13800000001", "654321");
        assertTrue(AppHost.await(() -> screen.isFinishing(), 10));
    }

    /** WeChat and Weibo apps are not on this device: each sign-in asks to install its app. */
    @Test
    public void weChatAndWeiboSignInAskToInstallTheirApps() {
        screen.onWeChat(null);
        assertEquals("在你的设备中没有找到微信，请确认安装", dialogText());
        screen.onMicroBlog(null);
        assertEquals("在你的设备中没有找到新浪微博，请确认安装", dialogText());
    }

    /**
     * Reads the content text of the latest dialog, so each call checks the dialog opened just
     * before it.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
    }
}
