package com.jalritec.ychmusic.activity2.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A link handed over by another app: checked with the server, then opened in the app. */
@RunWith(RobolectricTestRunner.class)
public class PFLinkActivityTest {
    /**
     * Page the link asks to show; the accepted case expects exactly this URL in the web screen's
     * "url" extra.
     */
    private static final String PAGE = AppSettings.mobileBaseUrl + "/event?id=1";

    /** Installs the calling app with the signature given (hex) and opens its link. */
    private ActivityController<PFLinkActivity> openFrom(String bid, String signature) throws Exception {
        AppHost.appStarted();
        PackageInfo caller = new PackageInfo();
        caller.packageName = bid;
        caller.signatures = new Signature[] {new Signature(signature)};
        // Installing the package lets the activity read the caller's signature through the package
        // manager, which the check needs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
        Uri data = Uri.parse("yypapa://link").buildUpon().appendQueryParameter("bid", bid)
                .appendQueryParameter("appId", "1").appendQueryParameter("link", PAGE).build();
        return AppHost.launch(PFLinkActivity.class, new Intent(Intent.ACTION_VIEW, data));
    }

    @Test
    public void linkOfARegisteredAppOpensAndTheScreenClosesOnReturn() throws Exception {
        // This signature and the refused one differ only in their final character, which is what
        // the check tells apart.
        ActivityController<PFLinkActivity> link = openFrom("com.example.scorebook", "308201a53082010ea003020102");
        PFLinkActivity screen = link.get();
        // The server round trip is asynchronous, so the test waits until a started activity is
        // queued before taking it.
        assertTrue(AppHost.await(() -> shadowOf(screen).peekNextStartedActivity() != null, 10));
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.jalritec.ychmusic.activity.WebViewActivity", web.getComponent().getClassName());
        assertEquals(PAGE, web.getStringExtra("url"));
        // Pausing and resuming stands in for coming back from the web screen; the link screen is
        // expected to finish at that point.
        link.pause().resume();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void appNamedOnlyByItsPackageThatFailsTheCheckIsSentBack() throws Exception {
        AppHost.appStarted();
        PackageInfo caller = new PackageInfo();
        caller.packageName = "com.example.scorebook";
        caller.signatures = new Signature[] {new Signature("308201a53082010ea003020103")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(caller);
        // No URI here, only the "pkg" extra, so the check must run with the package as its sole
        // source for the caller.
        PFLinkActivity screen = AppHost.launch(PFLinkActivity.class, new Intent().putExtra("pkg", "com.example.scorebook")).get();
        assertTrue(AppHost.await(screen::isFinishing, 10));
    }

    @Test
    public void linkOfAnAppWithAnotherSignatureIsRefused() throws Exception {
        PFLinkActivity screen = openFrom("com.example.scorebook", "308201a53082010ea003020103").get();
        assertTrue(AppHost.await(screen::isFinishing, 10));
        // Null confirms the refused link never reached the web screen, not merely that the link
        // screen closed.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
