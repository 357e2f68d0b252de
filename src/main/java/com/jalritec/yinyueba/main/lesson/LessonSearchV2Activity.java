/*
 * Runs the lesson search screen, which has a search bar, a panel of saved history and hot keyword
 * tags, and a web view that shows results. Each way of searching leads into search(): the search
 * icon, the keyboard's search key, or a tap on a tag. search() swaps the tag panel for the web
 * content and moves the keyword to the front of the shared history list. It then saves that list
 * as JSON in shared preferences and either loads the search page or sends an event to the page
 * already loaded. Hot tags come from one GET request that starts during onCreate.
 */
package com.jalritec.yinyueba.main.lesson;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lankton.flowlayout.FlowLayout;

import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.JsBridge;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.yinyueba.common.utils.JsonUtils;
import com.jalritec.util.DensityUtils;
import com.jalritec.yinyueba.common.utils.SharedPrefsUtils;
import com.jalritec.yinyueba.common.utils.ToastUtils;
import com.jalritec.yinyueba.common.utils.EditTextClearHelper;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LessonSearchV2Activity extends BaseActivity {

    /**
     * Builds a plain explicit intent with no extras, because onCreate reads nothing from the
     * intent.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, LessonSearchV2Activity.class);
    }

    private ImageView ivClose;
    private ImageView ivSearch;
    private EditText etContent;
    private ScrollView svContent;
    private LinearLayout llHistory;
    private TextView tvClear;
    private FlowLayout flHistory;
    /**
     * Keeps the most recent keyword first and holds every saved keyword, but the history panel
     * shows at most the first 8.
     */
    private List<String> historyList;
    private LinearLayout llHot;
    private FlowLayout flHot;
    /**
     * Filled only by a hot-search response that parses to a non-empty list; otherwise it stays
     * empty.
     */
    private List<String> hotList;
    private LinearLayout llContent;
    private ProgressBar pbProgress;
    private WebView webView;
    /**
     * Only this bridge is kept in a field; the other two bridges are built with the same web view
     * and never referenced again.
     */
    private JsBridge webBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the init methods look up views. initWebView runs last, but
        // search() and the text watcher use llContent and webView only on user input, which comes
        // after onCreate returns.
        setContentView(R.layout.activity_lesson_search_v2);
        initSearchBar();
        initHistoryAndHot();
        initWebView();
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    private void initWebView() {
        llContent = (LinearLayout) findViewById(R.id.ll_content);

        pbProgress = (ProgressBar) findViewById(R.id.pb_progress);

        webView = (WebView) findViewById(R.id.wv_content);
        CommonUtils2.configureWebView(webView, Color.WHITE);
        new PianoJsBridge(this, webView);
        new WebJsBridge(this, webView);
        webBridge = new JsBridge(this, webView);

        // Shows the bar while a page loads and hides it at 100. For example, a report of 40 makes
        // the bar visible at 40, and the next report of 100 hides it until a later load reports
        // below 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int i) {
                if (i == 100) {
                    pbProgress.setVisibility(View.GONE);
                } else {
                    if (View.GONE == pbProgress.getVisibility()) {
                        pbProgress.setVisibility(View.VISIBLE);
                    }
                    pbProgress.setProgress(i);
                }
                super.onProgressChanged(webView, i);
            }
        });

        webView.setWebViewClient(new WebResourceViewClient(this, webView));
    }

    private void initHistoryAndHot() {
        svContent = (ScrollView) findViewById(R.id.sv_content);

        llHistory = (LinearLayout) findViewById(R.id.ll_history);
        tvClear = (TextView) findViewById(R.id.tv_clear);
        // Overwrites the saved history with an empty string and redraws from the emptied list,
        // which makes fillTagLayout hide the whole history section.
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 清空历史记录
                SharedPrefsUtils.putString(context, "STRING_SEARCH_LESSON_HISTORY", "");
                historyList.clear();
                fillTagLayout(
                        llHistory,
                        flHistory,
                        historyList.size() > 8 ? historyList.subList(0, 8) : historyList
                );
            }
        });
        // Assigned after the clear listener is set, which works because that listener reads
        // flHistory only when tapped.
        flHistory = (FlowLayout) findViewById(R.id.fl_history);
        // 获取历史记录
        try {
            // A parse failure is caught here. The check below then replaces a null or empty result
            // with a fresh list, so historyList is never null after this block.
            historyList = (List<String>) JsonUtils.fromJson(SharedPrefsUtils.getString(context, "STRING_SEARCH_LESSON_HISTORY", ""), new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == historyList || historyList.size() <= 0) {
            historyList = new ArrayList<>();
        }
        // Shows at most 8 entries through a subList view; for example, 11 saved keywords display
        // only the first 8.
        fillTagLayout(
                llHistory,
                flHistory,
                historyList.size() > 8 ? historyList.subList(0, 8) : historyList
        );

        llHot = (LinearLayout) findViewById(R.id.ll_hot);
        flHot = (FlowLayout) findViewById(R.id.fl_hot);
        // Created before the request starts because both callbacks read and refill this list.
        hotList = new ArrayList<>();
        // 获取热门搜索
        loadHotSearch();
    }

    private void initSearchBar() {
        ivClose = (ImageView) findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ivSearch = (ImageView) findViewById(R.id.iv_search);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw text, so an empty box reaches search() and shows the prompt toast
                // instead of searching.
                search(etContent.getText().toString());
            }
        });
        etContent = (EditText) findViewById(R.id.et_content);
        EditTextClearHelper.addClearButton(context, etContent);
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box brings back the history and hot panel. The web page stays
                // loaded, so the next search sends an event rather than reloading.
                if (editable.length() == 0) {
                    // 搜索词清空后自动清除内容区
                    llContent.setVisibility(View.GONE);
                    svContent.setVisibility(View.VISIBLE);
                }
            }
        });
        etContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean ret = false;
                // Handles only the keyboard's search action; returning false for other actions
                // leaves them to the default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    search(etContent.getText().toString());
                    ret = true;
                }
                return ret;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard tied to the edit box before the activity is torn down.
        DensityUtils.hideSoftInput(context, etContent);

        super.onDestroy();
    }

    /**
     * Empty input only shows a toast. Any other keyword switches to the results view, updates and
     * saves the history, and then queries the web page.
     */
    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            ToastUtils.show(context, "请输入您想要搜索的关键词！");
        } else {
            svContent.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);
            // Writing the keyword back matters when a tag started the search. The text watcher
            // sees non-empty text here, so it leaves the panels as just set. The cursor moves to
            // the end.
            etContent.setText(keyword);
            etContent.setSelection(keyword.length());
            DensityUtils.hideSoftInput(context, etContent);
            // 分析历史记录
            boolean bFlag = false;
            // Moves a repeated keyword to the front and puts a new one at the front. For example,
            // [x, y, z] searched with y becomes [y, x, z], and then searching w gives [w, y, x,
            // z].
            for (String item : historyList) {
                if (keyword.equals(item)) {
                    bFlag = true;

                    break;
                }
            }
            if (bFlag) {
                // 历史记录已存在，那么移除原来的，置于前面
                historyList.remove(keyword);
                historyList.add(0, keyword);
            } else {
                // 历史记录不存在，尝试添加进去
                historyList.add(0, keyword);
            }
            // 限定历史记录组件的最大容量
            fillTagLayout(
                    llHistory,
                    flHistory,
                    historyList.size() > 8 ? historyList.subList(0, 8) : historyList
            );
            // 保存历史记录
            String historyListString = null;
            try {
                // Saves the full list, not only the 8 shown. If serialization fails or gives
                // nothing, the previously stored value is left in place.
                historyListString = JsonUtils.toJson(historyList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(historyListString)) {
                SharedPrefsUtils.putString(context, "STRING_SEARCH_LESSON_HISTORY", historyListString);
            }

            // The web view has no URL until the first load, so the first search loads the page
            // with the keyword in the query. Uri.encode turns "a b" into "a%20b".
            if (TextUtils.isEmpty(webView.getUrl())) {
                // 尝试加载
                String url = String.format("%s?keyword=%s", PFInterface.mobileSearch(), Uri.encode(keyword));

                webView.loadUrl(
                        url,
                        WebViewActivity.buildRequestHeaders(context, url)
                );
            } else {
                // 发射搜索请求
                CommonUtils2.runJs(
                        this,
                        webView,
                        String.format("document.dispatchEvent(new CustomEvent('search',{'detail': %s}));", JSONObject.quote(keyword))
                );
            }
        }
    }

    private void loadHotSearch() {
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
                context,
                PFInterface.apiSearchHot(),
                false,
                "",
                0,
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
                        List<String> _hotList = null;
                        try {
                            // Accepts the response only when errorCode is 0 and datas parses to a
                            // list of strings; a missing errorCode is read as 0 by optInt.
                            JSONObject jo = new JSONObject(content);
                            if (0 == jo.optInt("errorCode")) {
                                _hotList = (List<String>) JsonUtils.fromJson(jo.optString("datas"), new TypeToken<List<String>>() {
                                }.getType());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A response that succeeds but is unusable goes through the failure path.
                        // That path redraws the current hotList, which is empty at startup and so
                        // hides the hot section.
                        if (null != _hotList && _hotList.size() > 0) {
                            hotList.clear();
                            hotList.addAll(_hotList);
                            fillTagLayout(llHot, flHot, hotList);
                        } else {
                            // 请求成功，但是转换失败，那么还是走失败流程
                            onRequestFailed(instance, urlStr);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        fillTagLayout(llHot, flHot, hotList);
                    }
                }
        ));
    }

    /**
     * Rebuilds one tag section from a list: a null or empty list hides the section's container.
     * Otherwise each string becomes a tappable tag with 13dp side margins and 8dp top and bottom
     * margins.
     */
    private void fillTagLayout(LinearLayout llContainer, FlowLayout flContainer, List<String> tagList) {
        if (null != tagList && tagList.size() > 0) {
            llContainer.setVisibility(View.VISIBLE);
            // Clears the old tags so that a redraw replaces them instead of adding to them.
            flContainer.removeAllViews();
            for (final String tagString : tagList) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_search_lesson_tag, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = DensityUtils.dip2px(context, 13.0F);
                layoutParams.rightMargin = DensityUtils.dip2px(context, 13.0F);
                layoutParams.topMargin = DensityUtils.dip2px(context, 8.0F);
                layoutParams.bottomMargin = DensityUtils.dip2px(context, 8.0F);
                view.setLayoutParams(layoutParams);
                final TextView tvItem = (TextView) view.findViewById(R.id.tv_item);
                tvItem.setText(tagString);
                tvItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the tag's own text and searches it. A tapped history tag therefore
                        // moves to the front of the history and redraws this same layout.
                        search(tvItem.getText().toString());
                    }
                });
                flContainer.addView(view);
            }
            // Asks the flow layout to arrange the rebuilt children after all of them are added.
            flContainer.relayout();
        } else {
            llContainer.setVisibility(View.GONE);
        }
    }
}
