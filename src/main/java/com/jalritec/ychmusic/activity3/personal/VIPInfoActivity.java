/*
 * Shows the signed-in user's membership status, the purchasable plans and the member perks, and
 * starts payment for a chosen plan. onCreate reads an optional "attach" query fragment, then
 * builds a two-column grid whose header holds the status text, HTML tips and plan list, and whose
 * footer holds a download link. Refreshing calls loadVipData. Its reply refills the two lists in
 * place, stores the returned user property and recomputes the status text. A successful payment or
 * a "NOTIFICATION_PROPERTY_SUC" broadcast starts another refresh. The receiver is registered in
 * initViews and unregistered in onDestroy.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.model.VIPInfoEntity;
import com.jalritec.model.VIPPrerogativeEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateFormats;
import com.jalritec.view.ListViewCanNotScroll;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFLexuqinMarketActivity;
import com.jalritec.ychmusic.adapter.VIPInfoAdapter;
import com.jalritec.ychmusic.adapter.VipPrerogativeAdapter;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;
import org.kobjects.htmlview2.HtmlView;

public class VIPInfoActivity extends BaseActivity implements View.OnClickListener {
    private PFHeader mHeader;
    private AutoSwipeRefreshLayout mSwipeRefreshLayout;
    private AutoLoadMoreRecyclerView mRecyclerView;

    private View mHeaderView;
    private TextView mDetailsTextView;
    private HtmlView mDetailsHtmlView;
    private ListViewCanNotScroll mVipListView;

    private View mFooterView;
    private TextView mDownloadTextView;

    /**
     * The reply refills this list in place, because mVIPAdapter was built around this same
     * instance.
     */
    private List<VIPInfoEntity> mVipInfoLists;
    private VIPInfoAdapter mVIPAdapter;
    private List<VIPPrerogativeEntity> mServiceLists;
    private VipPrerogativeAdapter mServiceAdapter;

    private AccountInfoManager mAccountManager;
    private VIPInfoReceiver mReceiver;
    /**
     * An empty string means nothing is appended to the request URL.
     */
    private String attachment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_simple_list);
        Intent data = getIntent();
        // Without the extra, attachment stays "" rather than the null that getStringExtra returns
        // for a missing key.
        if(data.hasExtra("attach")){
            attachment = data.getStringExtra("attach");
        }
        // initEvents attaches listeners to views that initViews finds and builds, so initViews
        // must come first.
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeader = (PFHeader) findViewById(R.id.pfh_content);
        mSwipeRefreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rv_content);

        // The header and footer are inflated without a parent and later handed to mServiceAdapter
        // in initServiceList.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.header_vip_info, null);
        mDetailsTextView = (TextView) mHeaderView.findViewById(R.id.tv_detail);
        mDetailsHtmlView = (HtmlView) mHeaderView.findViewById(R.id.hv_tips);
        mVipListView = (ListViewCanNotScroll) mHeaderView.findViewById(R.id.lv_vip_info);

        mFooterView = LayoutInflater.from(context).inflate(R.layout.footer_vip_info, null);
        mDownloadTextView = (TextView) mFooterView.findViewById(R.id.tv_app_download);

        mReceiver = new VIPInfoReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_PROPERTY_SUC");
        // Any broadcast with this action triggers autoRefresh in VIPInfoReceiver. The receiver
        // stays registered until onDestroy.
        registerReceiver(mReceiver, filter);

        // The list stays hidden until a reply brings at least one plan or service.
        mRecyclerView.setVisibility(View.GONE);

        mRecyclerView.setBackgroundResource(R.color.white);
        mHeader.getmRightBtn().setVisibility(View.GONE);
        mHeader.setDefaultTitle("我的会员","");

        mAccountManager = AccountInfoManager.sharedManager();
        // This needs mAccountManager and mDetailsTextView set above. It shows the stored status
        // before any reply arrives.
        updateExpireText();

        mVipInfoLists = new ArrayList<>();
        mVIPAdapter = new VIPInfoAdapter(context, mVipInfoLists);
        mVipListView.setAdapter(mVIPAdapter);

        // The service list and adapter must exist before any reply, since the success and failure
        // paths both read mServiceLists.
        initServiceList();

        mSwipeRefreshLayout.autoRefresh();
    }

    @Override
    protected void initEvents() {
        mDownloadTextView.setOnClickListener(this);

        mHeader.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                VIPInfoActivity.this.onBackPressed();
            }

            @Override
            public void onRightClicked() {

            }
        });

        // Each pull-to-refresh, and each refresh started by autoRefresh, reissues the whole VIP
        // request.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVipData();
            }
        });

        mVipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position >= 0 && position < mVipInfoLists.size()){
                    // A user who is not logged in goes to phone login, and no payment starts.
                    if(!mAccountManager.isUserLogined()){
                        startActivity(new Intent(VIPInfoActivity.this, PFPhoneLoginActivity.class));
                    }else{
                        final VIPInfoEntity data = mVipInfoLists.get(position);
                        // The payment dialog opens only when the plan has no link or
                        // HtmlViewHelper.openLink returns false for it.
                        if(TextUtils.isEmpty(data.getLink()) ||
                                !HtmlViewHelper.openLink(data.getLink(), context, false)) {

                            // By default only Alipay is offered. When getPayMode() returns 10,
                            // WeChat is added as the second entry. Dialog position 0 maps to
                            // Alipay and position 1 to WeChat in the switch below.
                            int[] icons = {
                                    R.drawable.ico_pay_alipay_hd,
                            };

                            String[] titles = {
                                    "支付宝",
                            };

                            if(mAccountManager.getPayMode() == 10){
                                icons = new int[]{R.drawable.ico_pay_alipay_hd, R.drawable.ico_pay_wechat_hd};
                                titles = new String[]{"支付宝", "微信"};
                            }
                            showDialog(icons, titles, 2, Gravity.CENTER, R.layout.header_pay, 0, new OnItemClickListener() {
                                @Override
                                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                                    PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
                                    // The plan id is turned into a string for the payment bean.
                                    // The other plan fields are copied as they are.
                                    bean.id = String.format("%s", data.getId());
                                    bean.details = data.getDetails();
                                    bean.icon = data.getIcon();
                                    bean.title = data.getTitle();
                                    bean.rmb = data.getRmb();

                                    PFPayer payer = null;
                                    // Any position other than 0 or 1 leaves payer null, and the
                                    // dialog just closes.
                                    switch (position){
                                        case 0:
                                            payer = new PFPayer.PFPlayerAlipay(VIPInfoActivity.this, bean);
                                            break;
                                        case 1:
                                            payer = new PFPayer.PFPayerWeichat(VIPInfoActivity.this, bean);
                                            break;
                                        default:
                                            break;
                                    }

                                    if(payer != null){
                                        payer.setListener(new PFPayer.PayerListener() {
                                            @Override
                                            public void onPayFailed(PFPayer payer, Error e) {
                                                // A null error falls back to the generic failure
                                                // text.
                                                showAlertDialog("支付结果", e != null ? e.getMessage() : "失败！");
                                            }

                                            @Override
                                            public void onPaySeccuss(PFPayer payer) {
                                                showAlertDialog("支付结果", "成功！");
                                                // After a successful payment, the refresh reloads
                                                // the plans and the user property, so the status
                                                // text shows the new expiry.
                                                mSwipeRefreshLayout.autoRefresh();
                                            }
                                        });
                                        payer.startPay();
                                    }
                                    // The dialog closes after startPay has been called, or at once
                                    // when no payer was chosen.
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This pairs with registerReceiver in initViews.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.tv_app_download){
            startActivity(new Intent(context, PFLexuqinMarketActivity.class));
        }
    }

    private void updateExpireText(){
        // The stored expiry is in seconds and is scaled to milliseconds to compare with
        // currentTimeMillis.
        long s = (long) (mAccountManager.userPropertyVipExpire() * 1000);
        long c = s - System.currentTimeMillis();

        String temp = "";

        // The super-member flag wins whatever the expiry is. Otherwise an expiry of 0 or less
        // means never a member. For example, an expiry of 1000 seconds gives s = 1,000,000 ms,
        // which lies in the past, so c < 0 and the "expired" text is shown.
        if(mAccountManager.userPropertySuperVip() == 1){
            temp = "您已是尊享会员";
        }else if(s <= 0){
            temp = "您还不是会员";
        }else if(c < 0){
            temp = "会员已过期";
        }else {
            temp = String.format("会员到期时间：%s", DateFormats.DateFormats.format(s));
        }

        mDetailsTextView.setText(temp);
    }

    private void loadVipData(){
        // For example, a non-empty attachment "x=1" turns the URL into "<personalVIPUrl>&x=1". The
        // attachment must therefore be query text without a leading "&".
        String url = PFInterface.personalVIPUrl(String.format("%s", mAccountManager.loginUserId()));
        url = TextUtils.isEmpty(attachment) ? url : String.format("%s&%s", url, attachment);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(VIPInfoActivity.this,
                url, 72, "personalVIPTag", 0, new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String result, String json) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Unlike a default of 0, the default of -1 makes a reply without
                            // "errorCode" take the failure path.
                            int errorCode = jsonObject.optInt("errorCode", -1);
                            if (errorCode == 0) {
                                String taq = spiceInstance.getTag();
                                switch (taq){
                                    case "personalVIPTag":{
                                        // The tips arrive HTML-escaped. They are unescaped and
                                        // wrapped in a div before HtmlView renders them.
                                        String tips = StringEscapeUtils.unescapeHtml4(jsonObject.optString("tips", ""));
                                        mDetailsHtmlView.loadHtml(String.format
                                                ("<div>%s</div>", tips));

                                        Gson gson = new Gson();
                                        // Gson returns null for the "" default, so a missing
                                        // "vips" key is covered by the null check below.
                                        List<VIPInfoEntity> list = gson.fromJson(jsonObject.optString("vips", ""),
                                                new TypeToken<List<VIPInfoEntity>>(){}.getType());
                                        // An empty or missing list keeps the plans already shown
                                        // instead of clearing them.
                                        if(list != null && list.size() > 0){
                                            mVipInfoLists.clear();
                                            mVipInfoLists.addAll(list);
                                            mVIPAdapter.notifyDataSetChanged();
                                        }

                                        List<VIPPrerogativeEntity> services = gson.fromJson(jsonObject.optString("services", ""),
                                                new TypeToken<List<VIPPrerogativeEntity>>(){}.getType());
                                        if(services != null && services.size() > 0){
                                            mServiceLists.clear();
                                            mServiceLists.addAll(services);
                                            mServiceAdapter.notifyDataSetChanged();
                                        }

                                        // The property is saved first, so updateExpireText reads
                                        // the new expiry and member flag.
                                        JSONObject property = jsonObject.optJSONObject("property");
                                        if(property != null){
                                            mAccountManager.saveDicyWithUserProperty(property);
                                            updateExpireText();
                                        }

                                        break;
                                    }
                                    default:
                                        break;
                                }

                                // A reply that leaves both lists empty is treated as a failure,
                                // which can close the screen.
                                if(mVipInfoLists.size() == 0 && mServiceLists.size() == 0){
                                    onRequestFailed(spiceInstance, json);
                                    return;
                                }

                                mRecyclerView.notifyAllLoaded();
                                mRecyclerView.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setRefreshing(false);

                            }else{
                                // A non-zero error code and unparseable JSON both use the same
                                // failure handling.
                                onRequestFailed(spiceInstance, json);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onRequestFailed(spiceInstance, json);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String message) {
                        showCustomToast("请求失败，请稍后再试");
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The screen closes only when nothing has ever loaded. A failed refresh
                        // after earlier data keeps the old content. The isFinishing check avoids a
                        // second finish call.
                        if(mVipInfoLists.size() == 0 && mServiceLists.size() == 0 && !isFinishing()){
                            finish();
                        }

                    }
                }));
    }

    private void initServiceList(){
        mServiceLists = new ArrayList<>();
        mServiceAdapter = new VipPrerogativeAdapter(context, mServiceLists);
        mServiceAdapter.showHeader(mHeaderView);
        mServiceAdapter.showFooter(mFooterView);
        final GridLayoutManager glManager = new GridLayoutManager(
                context, 2, GridLayoutManager.VERTICAL, false);

        // header and footer span the full row
        glManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == 0 || position == mServiceAdapter.getItemCount() -1 ?
                        glManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(glManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mServiceAdapter);
    }

    /**
     * Each received broadcast reloads the page through the refresh layout.
     */
    private class VIPInfoReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            mSwipeRefreshLayout.autoRefresh();
        }
    }

}
