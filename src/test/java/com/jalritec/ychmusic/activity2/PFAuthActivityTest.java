package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.auth.PFAuthActivity;
import com.jalritec.ychmusic.activity2.auth.PFAuthWebViewActivity;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app signs its user in through this one (the auth flow). */
@RunWith(RobolectricTestRunner.class)
public class PFAuthActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
    }

    /** The partner app on the device, signed with the given certificate bytes (hex). */
    private static Intent request(String signature) {
        // Installs the partner package in the shadow package manager with one signature built from
        // the hex given, so that the auth screen, told the package by the pkg extra, can look it
        // up.
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        partner.signatures = new Signature[] {new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(partner);
        return new Intent(RuntimeEnvironment.getApplication(), PFAuthActivity.class)
                .setData(Uri.parse("yyb://auth?pid=7&appId=partner1"))
                .putExtra("pkg", "com.example.partner").putExtra("host", "auth");
    }

    @Test
    public void linkedAppGetsTheAuthorizationPageOnceSignedIn() throws Exception {
        // Signed out first, so the screen must send the user to log in.
        AccountInfoManager.sharedManager().clearAccountInfoWithLogout();
        PFAuthActivity auth = AppHost.launch(PFAuthActivity.class, request("3082010203")).get();
        assertTrue(AppHost.await(() -> shadowOf(auth).peekNextStartedActivity() != null, 10));
        assertEquals(PFPhoneLoginActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        AppHost.signIn("13800000001", "123456");
        // The waiting screen hears of the sign-in through this broadcast action.
        auth.sendBroadcast(new Intent("NOTIFICATION_USER_LOG_IN"));
        AppHost.await(() -> auth.isFinishing(), 5);
        // The login start was already taken by the assertion above, so the next started screen is
        // the authorization page.
        Intent page = shadowOf(auth).getNextStartedActivity();
        assertEquals(PFAuthWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL carries the pid and appId copied from the link's query.
        assertTrue(page.getStringExtra("url").endsWith("/open/oauth?pid=7&appId=partner1"));
    }

    @Test
    public void appWithAnotherSignatureIsSentBack() throws Exception {
        AppHost.signIn("13800000001", "123456");
        PFAuthActivity auth = AppHost.launch(PFAuthActivity.class, request("3082010204")).get();
        assertTrue(AppHost.await(() -> auth.isFinishing(), 10));
        assertNull(shadowOf(auth).getNextStartedActivity());
    }
}
