/*
 * Shows the user's balance and lets them top it up or withdraw it. A pull-to-refresh reloads the
 * account property, a teacher summary that reveals the bill button and the withdraw area, and the
 * list of recharge items, whose titles become selectable tags. Picking a tag, or typing a whole
 * amount against the rmbUnit item, opens a payment chooser that hands the item to a PFPayer, which
 * reports back through onPaySeccuss or onPayFailed. The withdraw button either opens the transfer
 * intro page or first binds WeChat: loginWeixin sends an auth request, the code arrives by
 * broadcast at WeixinCodeReciever, and authWeixin posts it to the server. Item and binding replies
 * share onRequestSuccess and are told apart by request tag.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.common.PagedList;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.message.BadgeManager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.zennerel.appconfig.AppSettings;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.readystatesoftware.viewbadger.BadgeView;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//余额充值页面
public class PFMoneyActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener, PFPayer.PayerListener, RoboSpiceInterface, TagListView.OnTagClickListener {

    private PFHeader headerView;
    private TextView priceText;
    private Button priceTailButton;
    private RelativeLayout priceTailLayout;
    private View tagLayout, tagTitleLayout, moneyInputLayout;
    private TagListView tagListView;
    private MoneyDetailAdapter adapter;

    private AutoSwipeRefreshLayout refreshLayout;
    private ListView listView;

    /**
     * Holds the recharge items from the last item reply; tag ids are used as indexes into its
     * items list.
     */
    private PagedList<PFInsertCoinActivity.Bean> beanHolder;
    private PropertyReveiver propertyReceiver;
    private InputMethodManager inputMethodManager;
    private IWXAPI wxApi;
    private WeixinCodeReciever weixinCodeReceiver;
    private RedDotReceiver redDotReceiver;
    private BadgeView badgeView;

    private EditText moneyEdit = null;
    private Button moneyConfirmButton = null;

    /**
     * The custom-amount item parsed from rmbUnit; submitRecharge writes the typed amount into its
     * quantity, so it must be filled by an item reply before the confirm button is used.
     */
    private PFInsertCoinActivity.Bean selectedBean = null;

    /**
     * Query string passed in through newIntent; when non-null it is appended to the item list URL.
     */
    private String attachData = null;

    /**
     * The attach value travels as the "attach" extra, e.g. "a=1" makes loadRmbItems request
     * itemRmbUrl() followed by "?a=1".
     */
    public static Intent newIntent(Context context, String attach) {
        Intent intent = new Intent(context, PFMoneyActivity.class);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_srl_list);
        //压栈拿数据
        attachData = getIntent().getStringExtra("attach");

        // Created before views and events are set up, since item replies write straight into
        // beanHolder.items.
        beanHolder = new PagedList<PFInsertCoinActivity.Bean>();
        // initViews must run first, because initEvents attaches listeners to the header, tag list
        // and refresh layout that initViews looks up.
        initViews();
        initEvents();

        // NOTIFICATION_PROPERTY_SUC broadcasts redraw the balance label.
        propertyReceiver = new PropertyReveiver();
        registerReceiver(propertyReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));

        // Receives the WeChat auth code after loginWeixin and passes it on to authWeixin.
        weixinCodeReceiver = new WeixinCodeReciever();

        registerAppReceiver(weixinCodeReceiver, "NOTIFICATION_FRESH_WEIXIN_CODE");

        // Badge changes, including the one onRightClicked sends itself, re-run refreshRedDot.
        redDotReceiver = new RedDotReceiver();
        registerReceiver(redDotReceiver, new IntentFilter("NOTIFICATION_REDDOT"));
    }

    @Override
    protected void onDestroy() {
        // All three receivers registered in onCreate are released here so none outlives the
        // activity.
        this.unregisterReceiver(propertyReceiver);
        this.unregisterReceiver(weixinCodeReceiver);
        this.unregisterReceiver(redDotReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        headerView = (PFHeader) findViewById(R.id.chatlist_header);
        headerView.setDefaultTitle("余额", "");

        // The balance, withdraw, tag and custom-amount controls live in a list header rather than
        // in the activity layout.
        View headView = getLayoutInflater().inflate(R.layout.common_banance_datail_head, null);
        headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        listView = (ListView) findViewById(R.id.lv_content);
        // Added before initEvents calls setAdapter; older ListView versions accept header views
        // only before an adapter is set.
        listView.addHeaderView(headView);
        priceTailButton = (Button) headView.findViewById(R.id.price_tail);
        priceTailLayout = (RelativeLayout) headView.findViewById(R.id.price_tail_layout);
        tagLayout = headView.findViewById(R.id.layout_tag);
        tagTitleLayout = headView.findViewById(R.id.layout_tag_title);
        priceText = (TextView) headView.findViewById(R.id.price_content);
        tagListView = (TagListView) headView.findViewById(R.id.flowView);
        tagListView.setTagViewLayoutRes(R.layout.common_recharge_item_layout);
        tagListView.setTagViewBackgroundRes(R.drawable.selector_comment_button_recharge);
        // priceText has just been found, so the cached balance can be shown before any network
        // reply.
        refreshBalance();

        moneyInputLayout = headView.findViewById(R.id.money_input);
        moneyEdit = (EditText) findViewById(R.id.money_edit);
        // Asks for a numeric keyboard; submitRecharge still rejects text that is not a positive
        // whole number.
        moneyEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        moneyConfirmButton = (Button) findViewById(R.id.money_confirm_button);
        moneyConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRecharge();
            }
        });
    }

    private void refreshBalance() {
        // Groups thousands and keeps two decimals, e.g. 1234.5 becomes " 1,234.50" once the
        // leading space below is added.
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###,###,###.##");
        decimalFormat.setMinimumFractionDigits(2);
        String priceString = " " + decimalFormat.format(AccountInfoManager.sharedManager().userPropertyRMB());
        priceText.setText(priceString);
    }

    @Override
    protected void initEvents() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        headerView.setListener(this);
        priceTailButton.setOnClickListener(this);
        tagListView.setOnTagClickListener(this);

        adapter = new MoneyDetailAdapter();
        listView.setAdapter(adapter);
        // Each refresh starts three loads: the account property, the teacher summary and the
        // recharge items; of these, only replies to the item request end the refresh indicator.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AccountInfoManager.sharedManager().reloadUserProperty();
                loadTeacherSummary();
                loadRmbItems();
            }
        });
        refreshLayout.autoRefresh();
    }

    /**
     * Uses its own listener, so the summary reply never reaches the activity's onRequestSuccess.
     */
    private void loadTeacherSummary() {
        String targetUrl = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, targetUrl, 74, "loadRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance roboSpiceTask, String response, String statusCode) {
                try {
                    JSONObject data = new JSONObject(response);
                    int errorCode = data.optInt("errorCode");
                    // A successful reply shows the bill button before calling refreshRedDot, which
                    // draws a badge only once that button is visible, so this order matters.
                    if (errorCode == 0) {
                        headerView.getmRightBtn().setVisibility(View.VISIBLE);
                        headerView.getmRightBtn().setText("余额账单");
                        refreshRedDot();

                        // The withdraw area appears only when the summary carries a non-null
                        // teacher entry.
                        if (!data.isNull("teacher")) {
                            priceTailLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance roboSpiceTask, String message) {

            }
        }));
    }


    private void loadRmbItems() {
        String targetUrl = PFInterface.itemRmbUrl();
        // attachData is used as a ready-made query string, with no encoding.
        if (attachData != null) {
            targetUrl = String.format("%s?%s", targetUrl, attachData);
        }
        // Tagged freshRequestTag so onRequestSuccess can tell this reply from the WeChat binding
        // reply.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, targetUrl, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Only a visible badge is cleared: the read mark is stored, a NOTIFICATION_REDDOT
        // broadcast reaches this activity's RedDotReceiver and other listeners, and MainActivity
        // clears its own copy.
        if (badgeView != null && badgeView.isShown()) {
            BadgeManager.getInstance().markBadgeRead("cash_trade");
            sendBroadcast(new Intent("NOTIFICATION_REDDOT"));
            MainActivity.activeInstance.markBadgeRead("cash_trade");
        }
        // Opens the balance bill list whether or not a badge was cleared.
        startActivity(PFChashTradesActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button buttonView = (Button) findViewById(R.id.price_tail);

        String wxid = AccountInfoManager.sharedManager().getUserWxId();

        // A stored id that is empty or the literal text "null" counts as unbound, so the button
        // offers binding instead of withdrawal.
        if (AccountInfoManager.sharedManager().getUserWxId().length() > 0 && !AccountInfoManager.sharedManager().getUserWxId().equalsIgnoreCase("null")) {
            buttonView.setText("提现");
        } else {
            buttonView.setText("绑定微信");
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance roboSpiceTask, String response, String cacheSate) {
        try {
            JSONObject data = new JSONObject(response);
            int errorCode = data.optInt("errorCode");
            if (errorCode == 0) {
                if (roboSpiceTask.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Log.i("PFMoneyActivity", "size = " + response);
                    // Reveals the tag section and replaces beanHolder's items with the parsed
                    // list, e.g. three rmbs entries become three tags.
                    if (!data.isNull("rmbs")) {
                        tagLayout.setVisibility(View.VISIBLE);
                        tagTitleLayout.setVisibility(View.VISIBLE);
                        Gson gson = new Gson();
                        Type propertyType = new TypeToken<List<PFInsertCoinActivity.Bean>>() {
                        }.getType();
                        final ArrayList<PFInsertCoinActivity.Bean> list = gson.fromJson(data.optJSONArray("rmbs").toString(), propertyType);
                        beanHolder.items = list;
                        beanHolder.onPageLoaded(0L);
                        adapter.notifyDataSetChanged();
                        // Titles are joined on a worker thread, e.g. "A B" for two items. The
                        // result is handed back through runOnUiThread because only the UI thread
                        // may touch tagListView.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder stringBuilder = new StringBuilder("");
                                for (int i = 0; i < list.size(); i++) {
                                    stringBuilder.append(list.get(i).title);
                                    stringBuilder.append(" ");
                                }
                                final String content = stringBuilder.toString().trim();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Space is the separator, matching how the titles were
                                        // joined above.
                                        tagListView.setString(content, " ");
                                    }
                                });
                            }
                        }).start();
                    }

                    // rmbUnit is the item used for typed amounts; the input row shows only when
                    // its rmb equals 1.0 as a float, e.g. rmb 1 shows the row and rmb 6 hides it.
                    if (!data.isNull("rmbUnit")) {
                        Gson gson = new Gson();
                        Type propertyType = new TypeToken<PFInsertCoinActivity.Bean>() {
                        }.getType();
                        selectedBean = gson.fromJson(data.optString("rmbUnit"), propertyType);
                        if (Float.valueOf(selectedBean.rmb) == 1.0f) {
                            moneyInputLayout.setVisibility(View.VISIBLE);
                        } else {
                            moneyInputLayout.setVisibility(View.GONE);
                        }
                    }

                    // A pre-cache delivery leaves the refresh indicator running; it stops only on
                    // a reply for which isPreCache() is false.
                    if (!roboSpiceTask.isPreCache()) {
                        refreshLayout.setRefreshing(false);
                    }
                } else if (roboSpiceTask.getTag().equalsIgnoreCase("authWeixinRequestTag")) {
                    dismissLoadingDialog();
                    //检测成功，保存WeixinID
                    if (data.has("wx_unionid")) {
                        String wxID = data.optString("wx_unionid");
                        AccountInfoManager.sharedManager().saveUserWxId(wxID);
                    }
                    openTransferIntro();
                }
            } else {
                Log.i("PFMoneyActivity", "errorDetail");
                // Item errors reuse onRequestFailed, which for this tag only stops the refresh
                // indicator.
                if (!roboSpiceTask.getTag().equalsIgnoreCase("authWeixinRequestTag")) {
                    onRequestFailed(roboSpiceTask, cacheSate);
                } else {
                    refreshLayout.setRefreshing(false);
                    dismissLoadingDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            showCustomToast("微信绑定失败");
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // A malformed body stops both the refresh indicator and any loading dialog, whichever
            // request it came from.
            e.printStackTrace();
            refreshLayout.setRefreshing(false);
            dismissLoadingDialog();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance roboSpiceTask, String message) {
        // Failures of item requests only end the refresh; binding failures close the loading
        // dialog and show a retry toast on the UI thread.
        if (!roboSpiceTask.getTag().equalsIgnoreCase("authWeixinRequestTag")) {
            refreshLayout.setRefreshing(false);
        } else {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dismissLoadingDialog();
                    showCustomToast("网络请求失败，请稍后重试");
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.price_tail: {

                // Same bound test as onResume: a bound user goes to the transfer page, others
                // start WeChat login.
                if (AccountInfoManager.sharedManager().getUserWxId().length() > 0 && !AccountInfoManager.sharedManager().getUserWxId().equalsIgnoreCase("null")) {
                    openTransferIntro();
                } else {
                    loginWeixin();
                }
            }
            break;
        }
    }

    public void openTransferIntro() {
        // The page lives under the app's web base URL and is shown in WebViewActivity.
        String targetUrl = AppSettings.wwwBaseUrl + "/transfer/intro";
        Intent intent = new Intent(WebViewActivity.buildIntent(this, targetUrl));
        startActivity(intent);
    }


    @Override
    public void onTagClick(TagView tagView, final Tag tag) {
        // Alipay is always offered, and pay mode 10 adds WeChat as the second choice, so dialog
        // position 0 is Alipay and position 1 is WeChat.
        int[] iconResIds;
        String[] itemTexts;
        iconResIds = new int[]{R.drawable.ico_pay_alipay_hd};
        itemTexts = new String[]{"支付宝"};
        if (AccountInfoManager.sharedManager().getPayMode() == 10) {
            iconResIds = new int[]{R.drawable.ico_pay_alipay_hd, R.drawable.ico_pay_wechat_hd};
            itemTexts = new String[]{"支付宝", "微信"};
        }
        showDialog(iconResIds, itemTexts, 2, Gravity.CENTER, R.layout.header_pay, 0, new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                PFPayer payer = null;
                switch (position) {
                    case 0:
                        //支付宝支付
                        payer = new PFPayer.PFPlayerAlipay(PFMoneyActivity.this, beanHolder.items.get(tag.getId()));
                        break;
                    case 1:
                        //微信支付
                        payer = new PFPayer.PFPayerWeichat(PFMoneyActivity.this, beanHolder.items.get(tag.getId()));
                        break;
                }
                // The dialog closes before payment starts; the result comes back through
                // onPaySeccuss or onPayFailed.
                dialog.dismiss();
                payer.setListener(PFMoneyActivity.this);
                payer.startPay();
            }
        });
    }

    private void submitRecharge() {
        // Empty input returns at once, leaving the keyboard open.
        if (TextUtils.isEmpty(moneyEdit.getText().toString())) {
            return;
        }
        int amount = 0;
        try {
            // Text that fails to parse keeps amount at 0, e.g. "12a" or "99999999999" both lead to
            // the alert below.
            amount = Integer.valueOf(moneyEdit.getText().toString());
        } catch (NumberFormatException e) {
            // Text that is not a whole number within int range counts as an incorrect amount.
        }
        if (amount <= 0) {
            showAlertDialog("提示", "请输入正确的金额");
        } else {
            // The raw text is sent rather than the parsed value, so "050" goes out as "050".
            selectedBean.quantity = moneyEdit.getText().toString();
            int[] iconResIds;
            String[] itemTexts;
            iconResIds = new int[]{R.drawable.ico_pay_alipay_hd};
            itemTexts = new String[]{"支付宝"};
            if (AccountInfoManager.sharedManager().getPayMode() == 10) {
                iconResIds = new int[]{R.drawable.ico_pay_alipay_hd, R.drawable.ico_pay_wechat_hd};
                itemTexts = new String[]{"支付宝", "微信"};
            }
            showDialog(iconResIds, itemTexts, 2, Gravity.CENTER, R.layout.header_pay, 0, new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    PFPayer payer = null;
                    switch (position) {
                        case 0:
                            //支付宝支付
                            payer = new PFPayer.PFPlayerAlipay(PFMoneyActivity.this, selectedBean);
                            break;
                        case 1:
                            //微信支付
                            payer = new PFPayer.PFPayerWeichat(PFMoneyActivity.this, selectedBean);
                            break;
                    }
                    dialog.dismiss();
                    payer.setListener(PFMoneyActivity.this);
                    payer.startPay();
                }
            });
        }
        // Runs after either the alert or the payment dialog is shown, for any non-empty input.
        hideSoftInput();
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // Shows the error's message, or a generic failure text when no Error is given.
        showAlertDialog("充值结果", error != null ? error.getMessage() : "失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        showAlertDialog("充值结果", "成功！");
        // Asks for fresh account data; the label itself is redrawn only when PropertyReveiver gets
        // NOTIFICATION_PROPERTY_SUC.
        AccountInfoManager.sharedManager().reloadUserProperty();
    }

    private boolean hideSoftInput() {
        // Hides the keyboard only when the window's soft input mode is not exactly
        // SOFT_INPUT_STATE_HIDDEN and a view has focus; otherwise it returns false.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return false;
    }

    class PropertyReveiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the list and the balance label from the account data AccountInfoManager
            // already holds.
            adapter.notifyDataSetChanged();
            refreshBalance();
        }
    }

    private void loginWeixin() {
        // The WeChat API handle is created on the first tap and reused on later ones.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        }
        // Without the WeChat app, the user is offered its app-market page; confirming opens a
        // chooser for the market link.
        if (!wxApi.isWXAppInstalled()) {
            dismissLoadingDialog();
            showAlertDialog("提示", "在你的设备中没有找到微信，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean isEnsured) {
                    if (isEnsured) {
                        Uri uri = Uri.parse("market://details?id=com.tencent.mm"); //打开应用市场的微信页面
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "安装应用"));
                    }
                }
            });
        } else {
            //已经安装的情况下去调用
            wxApi.registerApp("YOUR_WEIXIN_APP_ID");
            // Asks WeChat for an auth code with the user-info scope; the code comes back later as
            // a NOTIFICATION_FRESH_WEIXIN_CODE broadcast to WeixinCodeReciever.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "WEIXIN_STATE";
            boolean ok = wxApi.sendReq(req);

            // The loading dialog stays up until the binding reply or a failure dismisses it.
            if (ok) {
                showLoadingDialog("加载中");
            } else {
                showCustomToast("登录异常");
            }
        }
    }

    /**
     * Posts the user id, the auth code and the app id as JSON under authWeixinRequestTag;
     * onRequestSuccess then saves the returned union id.
     */
    public void authWeixin(String code) {
        showLoadingDialog("正在登录");
        try {
            String targetUrl = PFInterface.bindingWXUrl();
            JSONObject jsonData = new JSONObject();
            jsonData.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonData.put("code", code);
            jsonData.put("appId", "YOUR_WEIXIN_APP_ID");
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, targetUrl, jsonData.toString(), "authWeixinRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With getCount returning 0 the list draws no rows, so only the header view is visible.
     */
    private class MoneyDetailAdapter extends BaseAdapter {


        int TYPE_PRICE = 0;
        int TYPE_CONTENT = 1;
        int TYPE_COUNT = 2;


        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    class RedDotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRedDot();
        }
    }

    public class WeixinCodeReciever extends BroadcastReceiver {

        /**
         * Keeps the last code received; an intent without a code re-sends the previous one, or
         * null before any code has arrived.
         */
        public String weixinCode;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("code")) {
                weixinCode = intent.getStringExtra("code");
            }
            authWeixin(weixinCode);
        }
    }

    private void refreshRedDot() {
        // The badge shows only when the count is at least 0 and the bill button is visible, which
        // happens after a successful teacher summary. An existing BadgeView is updated rather than
        // created again.
        int badgeCount = BadgeManager.getInstance().getBadgeCount("cash_trade");
        if (badgeCount > -1 && headerView.getmRightBtn().getVisibility() == View.VISIBLE) {
            if (badgeView != null) {
                badgeView.setText(String.valueOf(badgeCount));
            } else {
                badgeView = MainActivity.createBadge(headerView.getmRightBtn(), String.valueOf(badgeCount), PFMoneyActivity.this);
            }
            // 右侧留出空间给角标
            headerView.getmRightBtn().setPadding(0, 0, DensityUtils.dp2px(context, 12.0F), 0);
            // Margins of 0dp horizontally and 6dp vertically place the badge over the 12dp gap
            // left on the button's right.
            badgeView.setBadgeMargin(DensityUtils.dp2px(context, 0.0F), DensityUtils.dp2px(context, 6.0F));
            badgeView.show();
        } else {
            // Otherwise the padding is removed and any badge is hidden, e.g. while the bill button
            // is still hidden before the summary arrives.
            headerView.getmRightBtn().setPadding(0, 0, 0, 0);
            if (badgeView != null)
                badgeView.hide();
        }
    }
}
