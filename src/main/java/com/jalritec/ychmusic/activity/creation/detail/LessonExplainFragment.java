/*
 * Shows a lesson explanation in a web view, or a plain text view when no address is given.
 * initViews sets up the web view, attaches the script bridges and the resource client, and finds
 * the fallback text view. loadExplain switches between the two views and loads a page only when
 * its address changes. The lifecycle overrides pass pause, resume and destroy on to the web view,
 * and a pause also stops all video players.
 */
package com.jalritec.ychmusic.activity.creation.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalritec.util.CommonUtils2;
import com.jalritec.util.JsBridge;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.tencent.smtt.sdk.WebView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.Map;

@Deprecated
public class LessonExplainFragment extends BaseFragment {

    private WebView webView;
    private TextView explainTextView;
    private JsBridge webHelper;

    public static LessonExplainFragment newInstance() {
        Bundle args = new Bundle();
        LessonExplainFragment fragment = new LessonExplainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lesson_explain, container, false);
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.wv_explain);
        CommonUtils2.configureWebView(webView, Color.WHITE);

        // the bridges attach themselves to the web view
        new PianoJsBridge(mActivity, webView);
        new WebJsBridge(mActivity, webView);
        webHelper = new JsBridge(mActivity, webView);

        // The client is set after the bridges, so pages load through WebResourceViewClient.
        final WebResourceViewClient webClient = new WebResourceViewClient(mActivity, webView);
        webView.setWebViewClient(webClient);

        explainTextView = (TextView) findViewById(R.id.tv_explain);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {

    }

    /**
     * A null or empty url hides the web view and shows the text view instead. Otherwise the page
     * loads only if the url differs from the one already in the web view, so repeated calls with
     * the same address do not reload it. The request headers are built for each url by
     * WebViewActivity.
     */
    public void loadExplain(String url) {
        if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
            explainTextView.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            explainTextView.setVisibility(View.GONE);

            if (!url.equals(webView.getUrl())) {
                Map<String, String> headers = WebViewActivity.buildRequestHeaders(mContext, url);
                webView.loadUrl(url, headers);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before super.onDestroy, while the fragment still holds it.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        webView.onPause();

        // Every JCVideoPlayer is released on pause, so a video started from the page stops when
        // the fragment leaves the screen.
        JCVideoPlayer.releaseAllVideos();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }
}
