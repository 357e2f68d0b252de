/*
 * Checks the three outcomes of tapping the first row of the official apply list, which must be
 * teacher certification. With no user there is a login prompt and no started activity. With an
 * account that has no phone, a dialog appears whose confirm button opens phone binding. With a
 * phone user, the teacher modify screen opens. Each case relaunches the screen through
 * clickTeacherCertification, and the account state is changed between cases through
 * AccountInfoManager and AppHost.signIn.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFTeacherModifyActivity;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Applying to be official: the teacher certification entry. */
@RunWith(RobolectricTestRunner.class)
public class PFOfficialApplyActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /**
     * Launches a fresh screen, asserts the first row's title and then clicks that row; callers
     * inspect the dialog or started activity that follows.
     */
    private PFOfficialApplyActivity clickTeacherCertification() {
        PFOfficialApplyActivity screen = AppHost.launch(PFOfficialApplyActivity.class, null).get();
        ListView list = screen.findViewById(R.id.chatlist_listview);
        assertEquals("老师认证", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        return screen;
    }

    @Test
    public void teacherCertificationNeedsLoginAndPhone() throws Exception {
        AccountInfoManager account = AccountInfoManager.sharedManager();
        // Logging out first sends the click into the not-signed-in branch.
        account.clearAccountInfoWithLogout();
        PFOfficialApplyActivity screen = clickTeacherCertification();
        assertEquals("请先登录", dialogText(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // User 4 registered by email and has no phone: binding one comes first.
        account.saveLoginUserPhoneNum("null");
        // The phone is stored as the string "null", and the email login response is saved straight
        // into the account manager instead of going through signIn.
        account.saveAccountInfoWithLogin(new JSONObject(AppHost.call("/api/login", "{\"account\":\"zhao@example.com\",\"password\":\"123456\"}", null)));
        screen = clickTeacherCertification();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("老师认证需要您先绑定手机", dialogText(dialog));
        dialog.findViewById(R.id.dialog_ensure).performClick();
        assertEquals(PFBindPhoneActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        AppHost.signIn("13800000001", "123456");
        screen = clickTeacherCertification();
        assertEquals(PFTeacherModifyActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the dialog_content text of a dialog; a dialog without that view would throw a
     * NullPointerException here.
     */
    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
    }
}
