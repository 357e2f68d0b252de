/*
 * Exposes a Bluetooth piano connector and a few app actions to the page loaded in a WebView, under
 * the JavaScript name lePiano. The connector is created lazily by scan(); until then the other
 * connector methods do nothing and the query methods return false or -1. Connection events from
 * the connector are pushed back into the page by running the global functions LePianoConnected,
 * LePianoDisconnected and LePianoCommand. The activity is held through a SoftReference, and
 * several methods post the work that touches the activity to its UI thread.
 */
package com.jalritec.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.jalritec.blepiano.BluetoothDeviceDialog;
import com.jalritec.blepiano.PianoConnector;
import com.jalritec.model.QupuBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity3.soupu.QupuActivity;
import com.tencent.smtt.sdk.WebView;

import java.lang.ref.SoftReference;

public class PianoJsBridge implements BluetoothDeviceDialog.ConnectorListener {

    /**
     * A soft reference, so the bridge, which the WebView holds, does not by itself keep the
     * activity in memory.
     */
    private SoftReference<Activity> activityRef;
    private PianoConnector connector;
    private WebView webView;
    private PFShare share;

    public PianoJsBridge(Activity activity, WebView webView) {
        assert activity != null && webView != null;
        this.webView = webView;
        this.activityRef = new SoftReference<>(activity);
        // After registration the page can call the annotated methods below, for example
        // lePiano.scan().
        this.webView.addJavascriptInterface(this, "lePiano");
    }

    /**
     * Creates the connector once, and only while the activity is still reachable; registering this
     * bridge as listener makes the onJ callbacks below fire.
     */
    private void ensureConnector() {
        if (connector == null && activityRef.get() != null) {
            connector = new PianoConnector(activityRef.get());
            connector.setListener(this);
        }
    }

    @JavascriptInterface
    public void scan() {
        // scan() is the only entry point that creates the connector.
        ensureConnector();
        connector.scan();
    }

    @JavascriptInterface
    public void autoConnect() {
        if (connector != null) {
            connector.autoConnect();
        }
    }

    @JavascriptInterface
    public void autoDisconnect() {
        if (connector != null) {
            connector.autoDisconnect();
        }
    }

    @JavascriptInterface
    public void disconnecte() {
        if (connector != null) {
            connector.disconnecte();
        }
    }

    @JavascriptInterface
    public boolean isConnected() {
        return connector != null && connector.isConnected();
    }

    @JavascriptInterface
    public int getTotalKeyNum() {
        // -1 signals that no connector exists yet.
        return connector == null ? -1 : connector.getTotalKeyNum();
    }

    @JavascriptInterface
    public void readPitchValue() {
        if (connector != null) {
            connector.getPitchValue();
        }
    }

    @JavascriptInterface
    public void readModValue() {
        if (connector != null) {
            connector.getModValue();
        }
    }

    @JavascriptInterface
    public void writeAllLightOn(boolean isOn) {
        if (connector != null) {
            connector.writeAllLightOn(isOn);
        }
    }

    @JavascriptInterface
    public void writeLightOn(int index, boolean isOn) {
        if (connector != null) {
            connector.writeLightOn(index, isOn);
        }
    }

    @JavascriptInterface
    public boolean transToAppWithUri(final String uri) {
        // The finish is posted to the UI thread while the launch runs at once on the calling
        // thread; the uri argument is used as the package name whose launcher activity is started.
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activityRef.get().finish();
            }
        });
        return PackageUtils.launchApp(activityRef.get(), uri);
    }

    @JavascriptInterface
    public void shareWithUri(final String uri) {
        // Sharing only happens from a BaseActivity, since PFShare is built from one.
        if (activityRef.get() instanceof BaseActivity) {
            activityRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null uri falls back to the page's current URL, and the page favicon is
                    // shared along with it.
                    String finalUri = uri;
                    if (share == null) {
                        share = new PFShare((BaseActivity) activityRef.get());
                    }
                    if (webView != null) {
                        if (finalUri == null) {
                            finalUri = webView.getUrl();
                        }
                        share.share(finalUri, webView.getFavicon());
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void openQupuWithId(int qupuId) {
        Intent intent = QupuActivity.createIntent(activityRef.get(), qupuId);
        activityRef.get().startActivity(intent);
    }

    @JavascriptInterface
    public void openQupuWithData(final String fdata) {
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON string is parsed into a QupuBean on the UI thread before the screen is
                // opened.
                QupuBean data = new Gson().fromJson(fdata, QupuBean.class);
                Intent intent = QupuActivity.createIntentWithBean(activityRef.get(), data);
                activityRef.get().startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void closeWindow() {
        activityRef.get().finish();
    }

    @JavascriptInterface
    public String getVersion() {
        return MusicApplication.getInstance().getVersionName();
    }

    @Override
    public void onJConnected() {
        CommonUtils2.runJs(activityRef.get(), webView, "LePianoConnected()");
    }

    @Override
    public void onJDisconnected(int reason) {
        // Example: reason 2 runs LePianoDisconnected(2) in the page; %s formats the int as its
        // decimal value.
        CommonUtils2.runJs(activityRef.get(), webView, String.format("LePianoDisconnected(%s)", reason));
    }

    @Override
    public void onJCommand(int command, int value, int type) {
        // Example: command 3, value 64 and type 1 run LePianoCommand(3, 64, 1) in the page.
        CommonUtils2.runJs(activityRef.get(), webView, String.format("LePianoCommand(%s, %s, %s)", command, value, type));
    }

}
