/*
 * Signs in user 3, waits for the invite screen to show that user's own code, then redeems codes
 * through the code field and the verify action. After each attempt it checks coin balances by
 * querying the user API. The redeem helper waits until the progress dialog has closed, so a
 * balance query never runs ahead of the request.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.R;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inviting friends: the user's own code, and redeeming a friend's code once. */
@RunWith(RobolectricTestRunner.class)
public class PFInviteActivityTest {

    /**
     * Reads a user's coin count from the user API as the signed-in account, so the check reflects
     * the stored balance rather than anything on screen.
     */
    private static int coin(int userId) throws Exception {
        return new JSONObject(AppHost.call("/api/user?userId=" + userId, null, AccountInfoManager.sharedManager()))
                .getJSONObject("user").getInt("coin");
    }

    private static void redeem(PFInviteActivity screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.code_input)).setText(code);
        screen.onVerify(null);
        assertTrue(AppHost.await(() -> !screen.isDialogShowing(), 10));
    }

    @Test
    public void showsTheOwnCodeAndRedeemsAFriendsCodeOnce() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000003", "123456");
        PFInviteActivity screen = AppHost.launch(PFInviteActivity.class, null).get();
        TextView code = (TextView) screen.findViewById(R.id.invite_code);
        assertTrue(AppHost.await(() -> "YQ00003".contentEquals(code.getText()), 10));

        redeem(screen, "YQ00003");
        assertEquals("own code refused", 20, coin(3));
        // The lowercase form of a friend's code is accepted: user 3 goes from 20 to 30 coins and
        // the code's owner is credited as well.
        redeem(screen, "yq00001");
        assertEquals(30, coin(3));
        assertEquals(130, coin(1));
        // A second friend's code after one was redeemed changes neither user 3's nor user 2's
        // balance.
        redeem(screen, "YQ00002");
        assertEquals("only once", 30, coin(3));
        assertEquals(800, coin(2));
    }
}
