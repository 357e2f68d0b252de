package com.jalritec.ychmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.util.WebJsBridge;
import com.jalritec.ychmusic.R;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A web page of the server stand-in opens in the web view (the X5 stand-in on Android's WebView). */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Plays the web engine, which does not render here: fetches what the view was asked to load,
     * with the headers it was given, and reports the page's title and its end as the engine would.
     */
    public static Document display(android.webkit.WebView view) throws Exception {
        ShadowWebView engine = shadowOf(view);
        HttpURLConnection connection = (HttpURLConnection) new URL(engine.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : engine.getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        Document page = Jsoup.parse(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        engine.getWebChromeClient().onProgressChanged(view, 100);
        engine.getWebChromeClient().onReceivedTitle(view, page.title());
        engine.performSuccessfulPageLoadClientCallbacks();
        return page;
    }

    @Test
    public void shareCashPageOpensForTheSignedInUser() throws Exception {
        MainActivityTest.started();
        AppHost.signIn("13800000001", "123456");
        MainActivity main = MainActivityTest.mainOnTab(3).get();
        AppHost.await(() -> main.findViewById(R.id.rl_share_money) != null, 5);
        main.findViewById(R.id.rl_share_money).performClick();
        Activity web = AppHost.follow(main).get();
        assertTrue(web instanceof WebViewActivity);

        android.webkit.WebView view = (android.webkit.WebView) ((ViewGroup) web.findViewById(R.id.webview)).getChildAt(0);
        assertEquals(AppSettings.webUrl + "/share", shadowOf(view).getLastLoadedUrl());
        assertEquals("1", shadowOf(view).getLastAdditionalHttpHeaders().get("X-MEET-USER-ID"));
        Document page = display(view);
        assertTrue(page.body().text().contains("邀请码：1"));
        // what the app's share reads from the page
        assertEquals("分享赚现金 - 小明", page.select("meta[name=app-share-title]").attr("content"));
        assertTrue(page.select("meta[name=app-share-description]").attr("content").contains("邀请码：1"));
        AppHost.await(() -> false, 1);
        PFHeader header = web.findViewById(R.id.chat_header);
        assertEquals("分享赚现金 - 小明", ((android.widget.TextView) header.findViewById(R.id.header_stv_title)).getText().toString());
        assertEquals(View.GONE, web.findViewById(R.id.myProgressBar).getVisibility());
        // the app's page is told the session; a page of another site is not
        WebJsBridge bridge = (WebJsBridge) shadowOf(view).getJavascriptInterface("WebJsBridge");
        assertTrue(bridge.getLoginInfo().contains("\"userToken\""));
        view.loadUrl("https://example.com/web/share");
        assertFalse(bridge.getLoginInfo().contains("userToken"));

        // WeChat's cancel reaches the page as a cancel (2), its failure as a failure (1)
        web.sendBroadcast(new Intent("NOTIFICATION_WX_SHARE_CANCEL"));
        assertTrue(AppHost.await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("\"errorCode\":2"), 5));
        web.sendBroadcast(new Intent("NOTIFICATION_WX_SHARE_FAIL"));
        assertTrue(AppHost.await(() -> String.valueOf(shadowOf(view).getLastEvaluatedJavascript()).contains("\"errorCode\":1"), 5));

        // 关闭 closes the page
        header.getTVSubLeft().performClick();
        assertTrue(web.isFinishing());
    }
}
