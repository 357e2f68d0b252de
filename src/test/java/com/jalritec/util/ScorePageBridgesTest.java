/*
 * Loads the score search page in WebViewActivity and calls the two JavaScript interfaces the page
 * registers, JSBridge and lePiano, directly from Java. JSBridge answers invoke through JavaScript
 * evaluated in the WebView, which callback reads back and parses, while check and the lePiano
 * methods return their results directly or start activities that the tests catch on the activity's
 * shadow.
 */
package com.jalritec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalritec.model.QupuBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.yinyueba.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the score and piano pages call on the app: the JSBridge and lePiano objects of a web page. */
@RunWith(RobolectricTestRunner.class)
public class ScorePageBridgesTest {
    private WebViewActivity page;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        AppHost.appStarted();
        page = AppHost.launch(WebViewActivity.class, WebViewActivity.buildIntent(RuntimeEnvironment.getApplication(), AppSettings.soupuUrl + "/Pu/search")).get();
        // The WebView is the first child of the view with id webview, so it is reached through
        // that container.
        view = (WebView) ((ViewGroup) page.findViewById(R.id.webview)).getChildAt(0);
        // Waits until the page has started loading a URL before the tests reach its interfaces.
        assertTrue(AppHost.await(() -> shadowOf(view).getLastLoadedUrl() != null, 5));
    }

    /** The answer the page's callback receives: YYBJSBridge.onInvokeCallback('{...}'). */
    private JSONObject callback() throws Exception {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("YYBJSBridge.onInvokeCallback('"));
        // Takes the text between the first and last single quote and undoes the JavaScript
        // escaping, \' to ' and then \\ to \; for onInvokeCallback('{"a":"it\'s"}') the JSON
        // parsed is {"a":"it's"}.
        return new JSONObject(js.substring(js.indexOf('\'') + 1, js.lastIndexOf('\'')).replace("\\'", "'").replace("\\\\", "\\"));
    }

    @Test
    public void jsBridgeAnswersWhatItSupportsAndRefusesBadCalls() throws Exception {
        JsBridge bridge = (JsBridge) shadowOf(view).getJavascriptInterface("JSBridge");
        JSONObject supported = new JSONObject(bridge.check("[\"jumpToQupuDetail\", \"showPayWindow\", \"scanQrCode\"]")).getJSONObject("result");
        assertTrue(supported.getBoolean("jumpToQupuDetail"));
        assertTrue(supported.getBoolean("showPayWindow"));
        assertFalse(supported.getBoolean("scanQrCode"));
        // check answers a JSON object whose result maps each asked name to whether the bridge
        // supports it, and null for an empty string.
        assertNull(bridge.check(""));

        bridge.invoke("", null);
        assertEquals("方法名不能为空", callback().getString("errorDetail"));
        bridge.invoke("scanQrCode", "{}");
        // An unknown method answers errorCode 5, a call missing a required argument errorCode 1,
        // and a successful call errorCode 0.
        assertEquals(5, callback().getInt("errorCode"));
        assertEquals("方法不存在", callback().getString("errorDetail"));
        // a sheet without an id opens nothing
        bridge.invoke("jumpToQupuDetail", "{\"name\": \"小星星\"}");
        assertEquals(1, callback().getInt("errorCode"));
        assertNull(shadowOf(page).getNextStartedActivity());

        bridge.invoke("getVersion", null);
        assertEquals(0, callback().getInt("errorCode"));
        assertFalse(callback().getJSONObject("result").getString("version").isEmpty());
        bridge.invoke("closeWindow", null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void pianoBridgeOpensASheetAndHasNoPianoUntilScanned() throws Exception {
        PianoJsBridge piano = (PianoJsBridge) shadowOf(view).getJavascriptInterface("lePiano");
        assertFalse(piano.isConnected());
        // Without a scanned piano the bridge reports no connection and a key count of -1.
        assertEquals(-1, piano.getTotalKeyNum());
        assertFalse(piano.getVersion().isEmpty());

        piano.openQupuWithData("{\"id\": 2, \"name\": \"欢乐颂\", \"pu_files\": [\"" + AppSettings.gatewayUrl + "/attachment?id=323\"]}");
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(QupuActivity.class.getName(), opened.getComponent().getClassName());
        QupuBean sheet = opened.getParcelableExtra("data");
        assertEquals(2, sheet.getId());
        assertEquals("欢乐颂", sheet.getName());

        piano.closeWindow();
        assertTrue(page.isFinishing());
    }
}
