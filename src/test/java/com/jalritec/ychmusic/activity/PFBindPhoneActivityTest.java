/*
 * Before each test, seeded email user 4 is signed in through the login API and the phone-binding
 * screen is opened. Helpers fill the phone and code fields, then press the request or bind
 * buttons. The first test binds with the texted code. It checks that the screen finishes, the
 * stored phone, the masked number on the next screen and a phone login. The second tries a wrong
 * code, then a second number, and expects no binding; a short number is refused with a toast.
 */
package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Binding a phone with a texted code; the unbind screen shows the bound number. */
@RunWith(RobolectricTestRunner.class)
public class PFBindPhoneActivityTest {

    /**
     * Set afresh in setUp for each test.
     */
    private PFBindPhoneActivity screen;

    /** Signs in seeded user 4 (赵同学), who registered by email and has no phone. */
    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AccountInfoManager account = AccountInfoManager.sharedManager();
        // The account store outlives a test: a phone kept from an earlier test's user is cleared
        // the way a server answer with "phone": null clears it.
        account.saveLoginUserPhoneNum("null");
        // The login answer is saved into the shared account store as the signed-in account.
        account.saveAccountInfoWithLogin(new JSONObject(AppHost.call("/api/login", "{\"account\":\"zhao@example.com\",\"password\":\"123456\"}", null)));
        screen = AppHost.launch(PFBindPhoneActivity.class, null).get();
        // Waits for the screen's dialog to close so tests start after its loading.
        AppHost.await(() -> !screen.isDialogShowing(), 10);
    }

    private void bind(String phone, String code) {
        ((EditText) screen.findViewById(R.id.input_email)).setText(phone);
        ((EditText) screen.findViewById(R.id.input_verify)).setText(code);
        screen.findViewById(R.id.button_login_activity_main).performClick();
    }

    private void askCode(String phone) throws Exception {
        // Cleared first so the wait below sees only a toast raised by this request.
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.input_email)).setText(phone);
        screen.findViewById(R.id.btn_register_resend).performClick();
        assertTrue(AppHost.await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    @Test
    public void phoneBindsWithTextedCode() throws Exception {
        assertFalse(screen.isFinishing());
        askCode("13900000004");
        bind("13900000004", PhoneVerifyActivityTest.textedCode("13900000004"));
        assertTrue(AppHost.await(() -> screen.isFinishing(), 10));
        assertEquals("13900000004", AccountInfoManager.sharedManager().loginUserPhoneNum());
        Activity unbind = AppHost.follow(screen).get();
        // The shown number keeps the first two and last two digits: "13", seven stars, "04".
        assertEquals("13*******04", ((TextView) unbind.findViewById(R.id.text_phonenumber)).getText().toString());
        // The account now logs in with the bound phone.
        assertEquals(0, new JSONObject(AppHost.call("/api/login/phone", "{\"phone\":\"13900000004\",\"password\":\"123456\"}", null)).getInt("errorCode"));
    }

    @Test
    public void wrongCodeOrTakenPhoneIsNotBound() throws Exception {
        askCode("13900000004");
        String code = PhoneVerifyActivityTest.textedCode("13900000004");
        // Sends a code sure to differ from the texted one: "1111" if the texted code is "0000",
        // otherwise "0000".
        bind("13900000004", code.equals("0000") ? "1111" : "0000");
        askCode("13800000001");
        bind("13800000001", PhoneVerifyActivityTest.textedCode("13800000001"));
        // Waits for pending requests to be answered, so the checks below are not passing only
        // because replies are still due.
        assertTrue(PFSettingActivityTest.requestsAnswered());
        assertFalse(screen.isFinishing());
        // The stored phone stays empty, as cleared in setUp.
        assertTrue(TextUtils.isEmpty(AccountInfoManager.sharedManager().loginUserPhoneNum()));
        // A seven-digit number is refused with a toast.
        bind("1390000", "1234");
        assertEquals("手机号不正确", ShadowToast.getTextOfLatestToast());
    }
}
