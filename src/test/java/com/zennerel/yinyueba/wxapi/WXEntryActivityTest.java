package com.zennerel.yinyueba.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * WeChat's sign-in result reaches the login screen, which signs in with its code; the server
 * stand-in has no WeChat server to check the code and refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void signInCodeGoesToTheLoginScreen() throws Exception {
        AppHost.appStarted();
        AppHost.launch(PFPhoneLoginActivity.class, null);
        WXEntryActivity entry = AppHost.launch(WXEntryActivity.class, null).get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wx-code-1";
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertTrue(AppHost.await(() -> "微信登录暂不可用".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(AccountInfoManager.sharedManager().isUserLogined());
    }
}
