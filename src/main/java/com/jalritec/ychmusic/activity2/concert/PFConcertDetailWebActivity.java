/*
 * Shows one concert's detail page. It reads a concert id, or a whole parcelled concert, from the
 * launching intent, fetches the concert's JSON, and opens the page address it returns in an
 * embedded web view. onCreate fills concertId and attachment. initViews wires the header menu, the
 * attend button and the web view clients, and initEvents hooks pull-to-refresh to loadConcert.
 * onRequestSuccess parses title, concert, prices, options, comments and link into fields that
 * onClick and updateBottomBar read later, and each page that reaches full progress re-evaluates
 * the buy bar and price label from those fields.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.model.PriceBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.JsBridge;
import com.jalritec.util.PFShare;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class PFConcertDetailWebActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
    /*Concert bean*/
    private int concertId;
    private static int defaultPage = 1;
    /**
     * Set either from the launching intent or from the response's "concert" object; while it is
     * null, onClick and updateBottomBar do nothing.
     */
    private PFConcertDetailActivity.Bean concertBean;
    /**
     * Stays null until a response carries "prices"; updateBottomBar hides the bottom bar while
     * this is null or empty.
     */
    private ArrayList<PriceBean> prices = null;
    private PFGoodsBuyActivity.Options options;
    /**
     * Replaced wholesale by each response that has a non-null "comments" array, and kept as it is
     * otherwise.
     */
    private ArrayList<PFConcertCommentActivity.Comment> comments = new ArrayList<>();
    private boolean commentsLoaded = false;
    private boolean linkLoaded = false;

    /*Views*/
    private WebView webView = null;
    private AutoSwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    /**
     * Cleared when a page starts and set when the web client reports a load error; onPageFinished
     * uses it to allow pull-to-refresh only after a failed load.
     */
    private boolean pageError;

    /*Javascript bridges*/
    private PianoJsBridge pianoBridge;
    private WebJsBridge webBridge;
    private JsBridge webLoader;

    /*Share*/
    private PFShare share;

    /*Request*/
    private String attachment = null;

    /*Web option*/
    private WebViewActivity.PFWebOption webOption;

    /*Header*/
    private PFHeader header;

    /*Link*/
    private String link = "";

    /* private vars */
    private Button attendButton = null;

    /**
     * Stores the id under "CONCERT_ID", which onCreate reads only when no "CONCERT_DATA" extra is
     * present.
     */
    public static Intent createIntent(Context context, int concertId) {
        Intent intent = new Intent(context, PFConcertDetailWebActivity.class);
        intent.putExtra("CONCERT_ID", concertId);
        return intent;
    }

    /**
     * Adds an "attach" extra, which onCreate keeps in attachment and loadConcert passes to the
     * request uri.
     */
    public static Intent createIntent(Context context, int concertId, String attachment) {
        Intent intent = new Intent(context, PFConcertDetailWebActivity.class);
        intent.putExtra("CONCERT_ID", concertId);
        intent.putExtra("attach", attachment);
        return intent;
    }

    /**
     * Passes the whole concert under "CONCERT_DATA". onCreate prefers this extra and derives
     * concertId from the bean's id string, so an id that isn't a decimal integer throws
     * NumberFormatException at startup.
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean concert) {
        Intent intent = new Intent(context, PFConcertDetailWebActivity.class);
        intent.putExtra("CONCERT_DATA", concert);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_new_detail);
        Intent intent = getIntent();
        // "CONCERT_DATA" wins over "CONCERT_ID"; with neither extra present, concertId keeps its
        // default of 0.
        if (intent.hasExtra("CONCERT_DATA")) {
            concertBean = intent.getParcelableExtra("CONCERT_DATA");
            concertId = Integer.valueOf(concertBean.id);
        } else if (intent.hasExtra("CONCERT_ID")) {
            concertId = intent.getIntExtra("CONCERT_ID", 0);
        }

        // Null when the extra is absent, and loadConcert then sends the plain concert uri.
        attachment = intent.getStringExtra("attach");

        // Must be built before the options menu is created, because onCreateOptionsMenu asks it
        // whether to inflate any items.
        webOption = new WebViewActivity.PFWebOption();
        initViews();
        initEvents();
    }

    @Override protected void onDestroy() {
        // The web view is torn down before the activity's own teardown, and the share helper is
        // dropped so a later share would rebuild it.
        webView.destroy();
        share = null;
        super.onDestroy();
    }

    @Override protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    /**
     * Back steps through the web view's history first and leaves the screen only when there is no
     * earlier page.
     */
    @Override public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("JavascriptInterface") @Override protected void initViews() {
        header = (PFHeader)findViewById(R.id.activity_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("", "");
        header.setListener(this);
        // Making the header the action bar is what lets the items from onCreateOptionsMenu appear
        // in it, and their clicks go to the listener set below.
        setSupportActionBar(header);
        header.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                case R.id.action_share:
                    // The share helper is made on first use and reused. Nothing is shared until a
                    // concert with a non-empty share_link has loaded.
                    if (share == null) {
                        share = new PFShare(PFConcertDetailWebActivity.this);
                    }
                    if (concertBean != null && !TextUtils.isEmpty(concertBean.share_link)) {
                        share.share(concertBean.share_link);
                    }
                    break;
                case R.id.action_reload:
                    // Before any link is known there is no page to reload, so the concert request
                    // is sent again instead.
                    if (TextUtils.isEmpty(link)) {
                        loadConcert();
                    } else {
                        webView.reload();
                    }
                    break;
                }
                return true;
            }
        });

        /*footer include*/
        attendButton = (Button)findViewById(R.id.btn_attend);
        attendButton.setOnClickListener(this);

        swipeRefreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_content);
        webView = (WebView)findViewById(R.id.webview);

        CommonUtils2.configureWebView(webView, -1);

        pianoBridge = new PianoJsBridge(this, webView);
        webBridge = new WebJsBridge(this, webView);
        webLoader = new JsBridge(this, webView);
        progressBar = (ProgressBar)findViewById(R.id.myProgressBar);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides and the bottom bar is recomputed with whatever concert and
                // price data are loaded at that moment. Any lower value re-shows the bar if an
                // earlier load had hidden it.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    updateBottomBar();
                } else {
                    if (View.GONE == progressBar.getVisibility()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebResourceViewClient(this, webView) {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset on every page start, so an error from an earlier load doesn't leak into
                // the next one.
                pageError = false;
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                pageError = true;
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 动画执行完后将其隐藏
                swipeRefreshLayout.setRefreshing(false);
                // After a successful load pull-to-refresh is turned off. It stays available only
                // when the page failed, so the user can retry.
                swipeRefreshLayout.setEnabled(pageError);
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (webOption.isMenuAble()) {
            getMenuInflater().inflate(R.menu.menu_concert_web, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns the header's answer, so the overflow opens from the header toolbar.
     */
    @Override public boolean onMenuOpened(int featureId, Menu menu) {
        return header.showOverflowMenu();
    }

    @Override protected void initEvents() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                if (TextUtils.isEmpty(link)) {
                    loadConcert();
                } else {
                    webView.reload();
                }
            }
        });
        // This first refresh takes the empty-link path through the listener above, since no other
        // startup code calls loadConcert.
        swipeRefreshLayout.autoRefresh();
    }

    /**
     * Builds the concert uri from concertId, folding in attachment when one was given, and
     * registers the request with putNetworkTask. Its tag "concert" is what onRequestSuccess
     * matches, ignoring case, to route the response.
     */
    private void loadConcert() {
        String uri = PFInterface.concertSimpleUrl(concertId);
        if (attachment != null) {
            uri = String.format("", uri, attachment);
        }
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, uri, 74, "concert", 0, this));
    }

    @Override public void onLeftClicked() {
        finish();
    }

    @Override public void onRightClicked() {

    }

    /**
     * Runs on the UI thread because it touches views. A missing "errorCode" reads as 0 through
     * optInt and counts as success. Each key is guarded with isNull, so a key that is absent or
     * null leaves the earlier value in place; for example {"errorCode":0,"link":"u"} only replaces
     * link and loads u.
     */
    @Override public void onRequestSuccess(final RoboSpiceInstance request, final String requestResult, final String otherRequestTag) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissLoadingDialog();
                try {
                    JSONObject jsonObject = new JSONObject(requestResult);
                    if (jsonObject.optInt("errorCode") == 0) {
                        if (request.getTag().equalsIgnoreCase("concert")) {
                            Gson gson = new Gson();
                            if (!jsonObject.isNull("title")) {
                                // The subtitle is passed as an empty string, so only the first
                                // argument is shown.
                                header.setDefaultTitle(jsonObject.optString("title"), "");
                            }

                            if (!jsonObject.isNull("concert")) {
                                JSONObject concert = jsonObject.optJSONObject("concert");
                                concertBean = gson.fromJson(concert.toString(), new TypeToken<PFConcertDetailActivity.Bean>() {
                                }.getType());
                            }

                            if (!jsonObject.isNull("prices")) {
                                JSONArray priceArr = jsonObject.optJSONArray("prices");
                                prices = gson.fromJson(priceArr.toString(), new TypeToken<List<PriceBean>>() {
                                }.getType());
                            }

                            if (!jsonObject.isNull("options")) {
                                JSONObject optionObj = jsonObject.optJSONObject("options");
                                options = gson.fromJson(optionObj.toString(), PFGoodsBuyActivity.Options.class);
                            }

                            if (!jsonObject.isNull("comments")) {
                                // The whole list is swapped for the parsed one, so the clear
                                // matters only for the old list object.
                                comments.clear();
                                JSONArray commentsArr = jsonObject.optJSONArray("comments");
                                comments = gson.fromJson(commentsArr.toString(), new TypeToken<List<PFConcertCommentActivity.Comment>>() {
                                }.getType());
                            }

                            if (!jsonObject.isNull("link")) {
                                link = jsonObject.optString("link");
                                // Headers are built for this specific link and sent with the load.
                                Map<String, String> headers = WebViewActivity.buildRequestHeaders(context, link);
                                webView.loadUrl(link, headers);
                            }

                            // A precached response stops the spinner here and returns, skipping
                            // the reloadLink call at the end. Otherwise the spinner is left to
                            // onPageFinished.
                            if (request.isPreCache()) {
                                swipeRefreshLayout.setRefreshing(false);
                                return;
                            }
                        } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
                            showCustomToast("");
                        }
                    } else {
                        // A non-zero errorCode shows the failure toast and re-enables pulling.
                        // Control still falls through to reloadLink, which reopens an earlier link
                        // if there is one.
                        onRequestFailed(request, otherRequestTag);
                    }
                } catch (JSONException e) {
                    // A response that isn't valid JSON is only logged; reloadLink still runs
                    // afterwards.
                    e.printStackTrace();
                }

                // Uses the link field, not the argument, and does nothing while link is empty.
                reloadLink(concertBean);
            }
        });
    }

    /**
     * Stops the spinner and enables pull-to-refresh so the user can retry by pulling.
     */
    @Override public void onRequestFailed(RoboSpiceInstance request, String otherRequestTag) {
        runOnUiThread(new Runnable() {
            public void run() {
                dismissLoadingDialog();
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                showCustomToast("");
            }
        });
    }

    private void reloadLink(PFConcertDetailActivity.Bean bean) {
        if (!TextUtils.isEmpty(link)) {
            Map<String, String> headers = WebViewActivity.buildRequestHeaders(context, link);
            webView.loadUrl(link, headers);
        }
    }

    /**
     * Clicks are ignored until concert data exists, and logged-out users are sent to phone login.
     * The click isn't replayed after login, so the user must tap again.
     */
    @Override public void onClick(View v) {
        if (concertBean == null) {
            return;
        }
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(new Intent(this, PFPhoneLoginActivity.class));
            return;
        }
        switch (v.getId()) {
        case R.id.btn_attend:
            // options and prices are passed as they stand, which can be null when the response
            // lacked those keys.
            Intent intent = PFParticpationActivity.createIntentWithPrices(this, concertBean, options, prices);
            startActivity(intent);
            break;
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i("ConcertDetailWeb", "Item click " + position);
    }

    /**
     * Hides the bottom bar first and shows it again only when now lies between begin_time and
     * end_time, both ends included. A financing concert ("1") also needs status FINANCING or
     * SUCCESSFUL. Empty or missing prices then hide the bar regardless. Each price must parse with
     * Float.valueOf, or a NumberFormatException is thrown.
     */
    private void updateBottomBar() {
        if (concertBean != null) {
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);

            Long beginTime = DateUtil.parseToMillis(concertBean.begin_time);
            Long endTime = DateUtil.parseToMillis(concertBean.end_time);
            Long showTime = DateUtil.parseToMillis(concertBean.show_time);
            Long now = DateUtil.today().getTime();
            if (now >= beginTime && now <= endTime) {
                if (concertBean.is_financing.equalsIgnoreCase("1")) {
                    if (concertBean.status.equalsIgnoreCase("FINANCING") || concertBean.status.equalsIgnoreCase("SUCCESSFUL")) {
                        findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
                }
            }

            // buy button
            if (concertBean.status.equalsIgnoreCase("FINISHED") || concertBean.status.equalsIgnoreCase("FAILED")) {
                attendButton.setEnabled(false);
                attendButton.setText("");
            } else {
                attendButton.setEnabled(true);
                attendButton.setText("");
            }

            if (prices == null || prices.size() <= 0) {
                findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            }

            // price label
            if (findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE && prices != null && prices.size() > 0) {
                findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);

                TextView priceText = (TextView)findViewById(R.id.concert_price);
                // The minimum starts at Float.MAX_VALUE and the maximum at 0; for prices 0, 50 and
                // 80 the loop ends with min 0 and max 80.
                float minPrice = Float.MAX_VALUE;
                float maxPrice = 0;
                for (int i = 0; i < prices.size(); i++) {
                    PriceBean priceBean = prices.get(i);
                    if (Float.valueOf(priceBean.price) < minPrice) {
                        minPrice = Float.valueOf(priceBean.price);
                    }
                    if (Float.valueOf(priceBean.price) > maxPrice) {
                        maxPrice = Float.valueOf(priceBean.price);
                    }
                }

                String priceTxt = "";
                // All prices 0 hides the unit label. Equal positive prices, such as 30 and 30,
                // format a single value. A minimum of 0 with a positive maximum, as in 0, 50 and
                // 80, formats only the 80. Two different positive bounds format both.
                if (minPrice == maxPrice && minPrice == 0) {
                    priceTxt = "";
                    findViewById(R.id.price_unit).setVisibility(View.GONE);
                } else if (minPrice == maxPrice && minPrice > 0) {
                    priceTxt = String.format("", minPrice);
                } else if (minPrice == 0 && maxPrice > 0) {
                    priceTxt = String.format("", maxPrice);
                } else if (minPrice > 0 && maxPrice > 0 && maxPrice > minPrice) {
                    priceTxt = String.format("", minPrice, maxPrice);
                }

                priceText.setText(priceTxt);
            }
        }
    }

    /**
     * Fetches the concert data again on every broadcast it receives.
     */
    class LoginReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            loadConcert();
        }
    }

    /**
     * Does the same as the login receiver and refetches concert data on each broadcast.
     */
    class LogoutReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            loadConcert();
        }
    }

    /**
     *
     * Javascript interface
     *
     */

    public class JavaScriptObject {
        Context mContext;

        /**
         * Keeps the given context for checkLink.
         */
        public JavaScriptObject(Context c) { mContext = c; }

        /**
         * Hands the link to HtmlViewHelper.checkLink with the stored context and a third argument
         * of true, and returns its answer to the page.
         */
        @JavascriptInterface public boolean checkLink(String link, boolean isExternal) {
            return HtmlViewHelper.checkLink(link, mContext, true);
        }

        /**
         * Expects JSON of the form {"img_urls":[...],"index":n}. An empty array shows nothing, a
         * missing index opens page 0, and malformed JSON is only logged. The image urls are
         * rebuilt by CommonUtils2 before the popup opens at the chosen page.
         */
        @JavascriptInterface public void photoBrowser(String rtcData) {
            if (rtcData != null) {
                try {
                    JSONObject object = new JSONObject(rtcData);
                    JSONArray rtcList = object.optJSONArray("img_urls");
                    if (rtcList.length() > 0) {
                        String[] imgArr = new String[rtcList.length()];
                        for (int i = 0; i < rtcList.length(); ++i) {
                            imgArr[i] = rtcList.getString(i);
                        }
                        final int index = object.optInt("index");
                        PictureDetailPopupWindow w =
                            new PictureDetailPopupWindow(PFConcertDetailWebActivity.this, CommonUtils2.buildImageUrls(imgArr));
                        w.showPage(index);
                        w.show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
