package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.demo.ui.ImHost;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Changing a setting and logging out from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PFSettingActivityTest {
    static void clickRow(PFSettingActivity screen, int position) {
        ListView list = screen.findViewById(R.id.lv_content);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the requests sent so far be answered: quiet on three checks in a row, as an answer may send another. */
    public static boolean requestsAnswered() throws InterruptedException {
        int[] quiet = {0};
        return AppHost.await(() -> (RoboSpiceManager.spiceManager == null || RoboSpiceManager.spiceManager.getRequestToLaunchCount() == 0
                && RoboSpiceManager.spiceManager.getPendingRequestCount() == 0 ? ++quiet[0] : (quiet[0] = 0)) >= 3, 10);
    }

    @Test
    public void callPriceChangesOnTheServer() throws Exception {
        MainActivityTest.started();
        AppHost.signIn("13800000001", "123456");
        PFSettingActivity screen = AppHost.launch(PFSettingActivity.class, null).get();
        assertTrue(AppHost.screenText(screen).contains("免费"));
        clickRow(screen, 4);
        View paid = AppHost.await(() -> viewWithText(screen.getWindow().getDecorView(), "1约豆/分钟") != null, 5)
                ? viewWithText(screen.getWindow().getDecorView(), "1约豆/分钟") : null;
        paid.performClick();
        assertTrue(AppHost.await(() -> "成功".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals(1f, AccountInfoManager.sharedManager().userPropertyCallPrice(), 0f);
        JSONObject property = new JSONObject(AppHost.call("/service/user/property?userId=1", null, AccountInfoManager.sharedManager()));
        assertEquals("1", property.getJSONObject("userProperty").getString("call_price"));
    }

    @Test
    public void logOutForgetsTheAccountAndReturnsToMain() throws Exception {
        ImHost.startAs("13800000001");
        MainActivity main = MainActivityTest.mainOnTab(3).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("小明"), 5));
        // 小明 writes to 王老师, who is not logged in here
        PFChatActivity chat = PFChatActivityTest.openChat(PFChatActivityTest.TEACHER_IM, 2, "102", "王老师");
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("老师，明天我请假");
        chat.onClick(chat.findViewById(R.id.btn_send));
        PFSettingActivity screen = AppHost.launch(PFSettingActivity.class, null).get();
        assertTrue(AppHost.screenText(screen).contains("已绑定"));
        // the main screen's reloads of the signed-in user are answered before the logout, not after it
        assertTrue(requestsAnswered());
        clickRow(screen, 9);
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("logout", next.getStringExtra("userAction"));
        // the main screen heard it: its mine tab asks for a login again
        assertTrue(AppHost.await(() -> AppHost.screenText(main).contains("请登录"), 10));
        // the row that logged out now logs in
        screen.onResume();
        assertTrue(requestsAnswered());
        clickRow(screen, 9);
        PFPhoneLoginActivity login = (PFPhoneLoginActivity) AppHost.follow(screen).get();
        // 王老师 logs in there: his IM logs in and the message that waited for him arrives
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000002");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.onLogin(null);
        assertTrue(AppHost.await(login::isFinishing, 10));
        assertTrue(PFChatActivityTest.shows(PFChatActivityTest.openChat(PFChatActivityTest.STUDENT_IM, 1, "101", "小明"), "老师，明天我请假"));
    }
}
