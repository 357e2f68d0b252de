package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering by phone: a texted verification code, then nickname and password. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerifyActivityTest {

    private PhoneVerifyActivity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        screen = AppHost.launch(PhoneVerifyActivity.class, null).get();
    }

    /** The newest code the server texted to the phone (read from the stand-in's outbox). */
    static String textedCode(String phone) throws Exception {
        JSONArray sent = new JSONObject(AppHost.call("/sms/outbox?phone=" + phone, null, null)).getJSONArray("messages");
        return sent.length() == 0 ? null : sent.getJSONObject(sent.length() - 1).getString("code");
    }

    private void askCode(String phone) throws Exception {
        ShadowToast.reset();
        ((EditText) screen.findViewById(R.id.et_phone)).setText(phone);
        screen.onGetVerifyCode(null);
        assertTrue(AppHost.await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 10));
    }

    private void next(String code) {
        ((EditText) screen.findViewById(R.id.et_verify_code)).setText(code);
        screen.onNext(null);
    }

    @Test
    public void newPhoneRegistersWithTextedCode() throws Exception {
        askCode("13900000009");
        next(textedCode("13900000009"));
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10));
        Activity register = AppHost.follow(screen).get();
        ((EditText) register.findViewById(R.id.et_nickname)).setText("新同学");
        ((EditText) register.findViewById(R.id.et_password)).setText("abcd12");
        ((PFPhoneRegisterActivity) register).onRegister(null);

        // A new user has no portrait yet: the screen goes on to complete the profile.
        assertTrue(AppHost.await(() -> shadowOf(register).peekNextStartedActivity() != null, 10));
        assertEquals(PFCompleteInfoActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        AccountInfoManager account = AccountInfoManager.sharedManager();
        assertEquals("新同学", account.loginUserNickname());
        // The app reloads the new account's property, phone included.
        assertTrue(AppHost.await(() -> "13900000009".equals(account.loginUserPhoneNum()), 10));
        // The new account logs in with its phone and password.
        assertEquals(0, new JSONObject(AppHost.call("/api/login/phone", "{\"phone\":\"13900000009\",\"password\":\"abcd12\"}", null)).getInt("errorCode"));
        // The app's last reloads of the new account finish here, not in the next test (whose server has no such user).
        AppHost.await(() -> RoboSpiceManager.spiceManager.getRequestToLaunchCount() == 0 && RoboSpiceManager.spiceManager.getPendingRequestCount() == 0, 10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongCodeOrRegisteredPhoneGoesNoFurther() throws Exception {
        askCode("13900000009");
        String code = textedCode("13900000009");
        next(code.equals("0000") ? "1111" : "0000");
        assertTrue(PFSettingActivityTest.requestsAnswered());
        assertNull(shadowOf(screen).getNextStartedActivity());

        askCode("13800000001");
        next(textedCode("13800000001"));
        assertTrue(PFSettingActivityTest.requestsAnswered());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.et_phone)).setText("1390000");
        screen.onGetVerifyCode(null);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
    }
}
