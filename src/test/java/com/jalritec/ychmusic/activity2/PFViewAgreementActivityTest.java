/*
 * Signs in user 3 and reaches the teacher agreement in two ways. The first is the certification
 * screen's protocol link, which opens a web screen: its url extra must end with the agreement
 * path, and its header takes the page title. The second starts the agreement screen directly, with
 * that link under htmlurl. Both must show the agreement's title, and the direct screen its body
 * text too.
 */
package com.jalritec.ychmusic.activity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFTeacherModifyActivity;
import com.jalritec.ychmusic.activity.WebViewActivityTest;
import com.zennerel.yinyueba.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reading the teacher certification's agreement, whose address the certification answer gives. */
@RunWith(RobolectricTestRunner.class)
public class PFViewAgreementActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        AppHost.signIn("13800000003", "123456");
    }

    @Test
    public void teacherAgreementIsShown() throws Exception {
        PFTeacherModifyActivity certification = AppHost.launch(PFTeacherModifyActivity.class, null).get();
        // The result of this wait is not asserted; it only lets the certification answer, which
        // supplies the agreement address, arrive before the link is tapped.
        AppHost.await(() -> AppHost.screenText(certification).contains("证书照片不清晰"), 10);
        certification.findViewById(R.id.text_protocol).performClick();
        Activity web = AppHost.follow(certification).get();
        String link = web.getIntent().getStringExtra("url");
        assertTrue(link.endsWith("/www/agreement/teacher"));
        // the web screen's header shows the page's title
        WebViewActivityTest.display((android.webkit.WebView) ((ViewGroup) web.findViewById(R.id.webview)).getChildAt(0));
        assertEquals("老师认证协议", ((TextView) web.findViewById(R.id.header_stv_title)).getText().toString());

        // The link taken from the web screen is reused, so both screens load the same address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PFViewAgreementActivity.class).putExtra("htmlurl", link);
        PFViewAgreementActivity agreement = AppHost.launch(PFViewAgreementActivity.class, intent).get();
        assertTrue(AppHost.await(() -> AppHost.screenText(agreement).contains("老师认证协议"), 10));
        assertTrue(AppHost.screenText(agreement).contains("审核通过后，您可以在平台上开设课程。"));
    }
}
