/*
 * Shows the payment screen for one goods trade and carries the user from choosing a payment
 * channel to the order detail screen. The trade and its options come as intent parcels; if either
 * is missing, a refresh fetches the order status and parses both with Gson, and bindOrderData then
 * fills a list header once and refreshes its contents. Tapping a payment option dispatches on its
 * pay_channel. Alipay and WeChat go through PFPayer objects that report back through the
 * PayerListener callbacks, and cash and coin POST the trade id and are answered in
 * onRequestSuccess. A WeChat success can also arrive as a broadcast, which WechatReceiver handles
 * for as long as the activity lives.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFGoodsOrderPayActivity extends BaseActivity implements PFHeader.PFHeaderListener, PFPayer.PayerListener, RoboSpiceInterface {
    /**
     * Extra keys shared by both createIntent overloads and onCreate, so a key written in one place
     * must match the key read in the other.
     */
    private static String tradeIdKey = "trade_id";
    private static String tradeItemKey = "trade_id_item";
    private static String tradeOptionKey = "trade_id_option";
    private static String tradeIsNewKey = "trade_is_new";
    private String tradeId = "";

    /**
     * Puts only the id in the intent; the item and option parcels are absent, so onCreate sets
     * tradeMissing and the screen loads the order from the server.
     */
    public static Intent createIntent(Context context, String id, boolean isNewOrder){
        Intent intent = new Intent(context, PFGoodsOrderPayActivity.class);
        intent.putExtra(tradeIdKey, id);
        intent.putExtra(tradeIsNewKey, isNewOrder);
        return intent;
    }

    /**
     * Carries the already-known trade and options, so onCreate can bind at once without a request;
     * trade.id is also stored as the id later used by fetchOrderStatus.
     */
    public static Intent createIntent(Context context, PFGoodsBuyActivity.ItemTrade trade, PFGoodsBuyActivity.Options options, boolean isNewOrder) {
        Intent intent = new Intent(context, PFGoodsOrderPayActivity.class);
        intent.putExtra(tradeIdKey, trade.id);
        intent.putExtra(tradeItemKey, trade);
        intent.putExtra(tradeOptionKey, options);
        intent.putExtra(tradeIsNewKey, isNewOrder);
        return intent;
    }

    private PFHeader header;
    private SrlListView listView;
    /**
     * Set either from the intent parcel or from the fetchOrderStatus response; bindOrderData, the
     * option click handler and the payment callbacks all read these two fields.
     */
    private PFGoodsBuyActivity.ItemTrade itemTrade;
    private PFGoodsBuyActivity.Options options;
    private TextView orderNumView = null;
    private ListView payTypeListView = null;
    private PayTypeAdapter payTypeAdapter = null;
    private OrderDetailAdapter orderDetailAdapter = null;
    /**
     * Rebuilt on every option tap and holds only the trade id handed to the Alipay or WeChat
     * payer.
     */
    private PFInsertCoinActivity.Bean payBean = null;

    private InstrumentedDraweeView photoView = null;
    private TextView nameView = null;
    private TextView numView = null;
    private TextView priceView = null;
    private HtmlView contentView = null;
    /**
     * Defaults to true when the creating intent had no isNewOrder extra; decides whether leaving
     * shows a reminder dialog first.
     */
    private boolean showPayReminder = true;

    /**
     * True when either parcel was absent; initEvents uses it to choose between binding now and
     * loading from the server.
     */
    private boolean tradeMissing = false;


    private WechatReceiver wechatReceiver = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pfgoods_order_pay);

        Intent intent = getIntent();
        tradeId = intent.getStringExtra(tradeIdKey);
        itemTrade = (PFGoodsBuyActivity.ItemTrade) intent.getParcelableExtra(tradeItemKey);
        options = (PFGoodsBuyActivity.Options) intent.getParcelableExtra(tradeOptionKey);
        showPayReminder = intent.getBooleanExtra(tradeIsNewKey, true);

        wechatReceiver = new WechatReceiver();
        // Registered here and unregistered in onDestroy, so the receiver is active for exactly
        // this activity's lifetime.
        registerReceiver(wechatReceiver, new IntentFilter("wechat_pay_success"));
        // Both parcels are needed to bind, so one missing parcel is enough to load the order from
        // the server.
        if (itemTrade == null || options == null) {
            tradeMissing = true;
        }
        // initViews must run first because initEvents uses the header and listView it looks up.
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wechatReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("订单支付", "");
        header.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
    }

    @Override
    protected void initEvents() {
        orderDetailAdapter = new OrderDetailAdapter();
        listView.setAdapter(orderDetailAdapter);
        header.setListener(this);
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchOrderStatus();
            }
        });
        // With both parcels present the data is bound directly; otherwise the list is put into
        // refresh, and a refresh reaches fetchOrderStatus through the listener set above.
        if (tradeMissing == false) {
            bindOrderData();
        }
        else {
            listView.autoRefresh();
        }
    }

    @Override
    public void onLeftClicked() {
        // Also reached from the back key via onBackPressed. For a new order, finishing waits until
        // the user confirms the dialog.
        if (showPayReminder) {
            showSingleButtonDialog("提示", "继续支付，请到我的订单", new CustomDialogInterface() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        else {
            finish();
        }
    }

    @Override
    public void onRightClicked() {
    }

    @Override
    public void onPayFailed(PFPayer pfPayer, Error error) {
        // Falls back to a fixed message when the payer passes no Error.
        showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer pfPayer) {
        // The dialog only moves on to the order detail screen once it is confirmed, while the
        // account reload and the order-changed broadcast below run at once.
        showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
            @Override
            public void onClick(View v) {
                openOrderDetail(itemTrade.id);
            }
        });
        AccountInfoManager.sharedManager().reloadUserProperty();
        Intent intent1 = new Intent("NOTIFICATION_ORDER_CHANGED");
        sendBroadcast(intent1);
    }

    /**
     * When an order detail screen already exists through its static instance, this returns
     * RESULT_OK and finishes back to it. Otherwise it finishes the buy and goods detail screens if
     * they are alive and starts a fresh detail screen for orderId, so those screens do not stay on
     * the back stack.
     */
    private void openOrderDetail(String orderId) {
        if (PFGoodsOrderDetailActivity.instance != null) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            if (PFGoodsBuyActivity.instance != null) {
                PFGoodsBuyActivity.instance.finish();
            }
            if(PFGoodsDetailActivity.instance != null){
                PFGoodsDetailActivity.instance.finish();
            }

            // The result is set before finish so that whoever started this screen receives
            // RESULT_OK.
            setResult(RESULT_OK);
            Intent intent = PFGoodsOrderDetailActivity.createIntent(PFGoodsOrderPayActivity.this, orderId);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onLeftClicked();
    }

    /**
     * Loads the order by tradeId; on errorCode 0 it replaces itemTrade and options with whichever
     * of them the response carries, then rebinds.
     */
    private void fetchOrderStatus() {
        String url = PFInterface.tradeOrderStatusUrl(tradeId);
        String tag = "";
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url, false, tag, 0, new RoboSpiceInterface() {
            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String errorCode) {
                listView.stopRefreshing();
            }

            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String content, String errorCode) {
                try {
                    JSONObject json = new JSONObject(content);
                    int errno = json.optInt("errorCode");
                    if (errno == 0) {
                        Gson gson = new Gson();
                        // isNull is true both for a missing key and for JSON null, so either case
                        // keeps the previous object.
                        if (!json.isNull("itemTrade")) {
                            itemTrade = gson.fromJson(json.optJSONObject("itemTrade").toString(), PFGoodsBuyActivity.ItemTrade.class);
                        }
                        if (!json.isNull("options")) {
                            options = gson.fromJson(json.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
                        }

                        bindOrderData();
                    }
                    else {
                        // A nonzero errorCode goes to this anonymous callback's onRequestFailed,
                        // which only stops the refresh indicator.
                        onRequestFailed(instance, errorCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after success, a nonzero code or a parse exception, so the spinner ends
                // in each of these cases.
                listView.stopRefreshing();
            }
        });
        putNetworkTask(instance);
    }

    /**
     * Needs itemTrade and options to be non-null. The header count check inflates and attaches the
     * header only on the first call, so later refreshes reuse the same views and only refill the
     * text, the image and the adapter.
     */
    private void bindOrderData() {
        if (listView.getHeaderViewsCount() <= 0) {
            View headerView = getLayoutInflater().inflate(R.layout.header_order_pay, null);
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // Passing false makes the header unselectable in the list.
            listView.addHeaderView(headerView, null, false);

            photoView = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
            nameView = (TextView) headerView.findViewById(R.id.name);
            numView = (TextView) headerView.findViewById(R.id.num);
            priceView = (TextView) headerView.findViewById(R.id.price);
            payTypeListView = (ListView) headerView.findViewById(R.id.pay_type_list);
            orderNumView = (TextView) headerView.findViewById(R.id.order_num);
            contentView = (HtmlView) headerView.findViewById(R.id.content);
        }

        // trade_id is the number shown to the user, while id is what the requests and payers send.
        orderNumView.setText(itemTrade.trade_id);

        // The photo's current pixel width sizes a square request; for example, 240 px asks for
        // 240×240. Before the view is laid out, getWidth returns 0.
        int size = photoView.getWidth();
        // icon is a numeric string, and Integer.valueOf throws NumberFormatException if it is not
        // numeric.
        Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(itemTrade.item.icon), new PFInterface.Size(size, size)));
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
        // Passing the old controller lets Fresco reuse it when the header is rebound.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(photoView.getController()).setControllerListener(photoView.getListener()).setAutoPlayAnimations(true).build();
        photoView.setController(controller);

        nameView.setText(itemTrade.item.title);
        numView.setText("购买数量: " + itemTrade.quantity);
        // The color resource's int value is concatenated straight into the font tag's color
        // attribute, and Html.fromHtml renders the total in that color.
        priceView.setText(Html.fromHtml("订单总价: <font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", itemTrade.total_fee) + "元</font>"));

        // A new adapter is made on each bind so the row count matches the latest
        // options.payOptions.
        payTypeAdapter = new PayTypeAdapter();
        payTypeListView.setAdapter(payTypeAdapter);
        payTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PFGoodsBuyActivity.PayOptions payOptions = options.payOptions.get(position);
                payBean = new PFInsertCoinActivity.Bean();
                payBean.id = itemTrade.id;

                // The position indexes the same options.payOptions list that PayTypeAdapter draws,
                // so the rows and the channels line up. A channel matching none of the four
                // strings does nothing.
                PFGoodsBuyActivity.PayOptions option = options.payOptions.get(position);
                if(option.pay_channel.equals("alipay")){
                    String api = PFInterface.alipayItemTradePayUrl();
                    // With this activity as listener, the outcome returns through onPaySeccuss or
                    // onPayFailed.
                    PFPayer.PFPayerTradeAlipay pfPayer = new PFPayer.PFPayerTradeAlipay(PFGoodsOrderPayActivity.this, payBean,api);
                    pfPayer.setListener(PFGoodsOrderPayActivity.this);
                    pfPayer.startPay();
                }
                else if(option.pay_channel.equals("wxpay")){
                    String api = PFInterface.weixinPayItemTradeUrl();
                    PFPayer.PFPayerTradeWeichat pfPayer = new PFPayer.PFPayerTradeWeichat(PFGoodsOrderPayActivity.this, payBean,api);
                    pfPayer.setListener(PFGoodsOrderPayActivity.this);
                    pfPayer.startPay();
                }
                else if (option.pay_channel.equals("CASH_RMB")) {
                    // Cash and coin are settled by the server; their reply arrives in
                    // onRequestSuccess.
                    payCash();
                }
                else if (option.pay_channel.equals("COIN")) {
                    payCoin();
                }
            }
        });
        CommonUtils2.fitListViewHeight(payTypeListView);
        if (options != null && options.payTips != null) {
            String content = options.payTips;
            // payTips arrive HTML-escaped, for example "&lt;b&gt;" becomes "<b>" here, and the
            // result is wrapped in a div before HtmlView renders it.
            content = StringEscapeUtils.unescapeHtml4(content);
            contentView.loadHtml("<div>" + content + "</div>");
        }
    }

    /**
     * Posts {"id": itemTrade.id}. The loading dialog shown here is dismissed in onRequestSuccess,
     * and the tag is the one that method checks.
     */
    public void payCash() {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.tradePayCashUrl();
            JSONObject object = new JSONObject();
            object.put("id", itemTrade.id);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "registerRequestTag", this);
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as payCash with another endpoint; the shared tag lets one success branch serve
     * both.
     */
    public void payCoin() {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.tradePayCoinUrl();
            JSONObject object = new JSONObject();
            object.put("id", itemTrade.id);
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "registerRequestTag", this);
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String content, final String errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PFGoodsOrderPayActivity.this.dismissLoadingDialog();
            }
        });
        try {
            JSONObject json = new JSONObject(content);
            int errno = json.optInt("errorCode");
            if (errno == 0) {
                if (instance.getTag().equalsIgnoreCase("registerRequestTag")) {
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    showSingleButtonDialog("提示", "购买成功", new CustomDialogInterface() {
                        @Override
                        public void onClick(View v) {
                            openOrderDetail(itemTrade.id);
                            finish();
                        }
                    });
                }
            } else if (errno != 5) {
                onRequestFailed(instance, errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String errorCode) {
    }

    /**
     * Reports zero rows, so the list shows only the header built in bindOrderData; it exists so
     * the SrlListView has an adapter.
     */
    class OrderDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return null;
        }
    }


    /**
     * One row per options.payOptions entry; options must be set before the list asks for its
     * count.
     */
    class PayTypeAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PayTypeAdapter() {
            mInflater = LayoutInflater.from(PFGoodsOrderPayActivity.this.getApplicationContext());
        }

        @Override
        public int getCount() {
            return options.payOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            PayTypeHolder holder = null;
            // A recycled row is reused only when its tag holds a holder; otherwise the row is
            // inflated and its view lookups are cached in a new holder.
            if (view == null || view.getTag() == null) {
                holder = new PayTypeHolder();
                view = mInflater.inflate(R.layout.view_pay_type_layout, null);
                holder.pic = (InstrumentedDraweeView) view.findViewById(R.id.pay_type_pic);
                holder.title = (TextView) view.findViewById(R.id.pay_title);
                holder.intro = (TextView) view.findViewById(R.id.pay_intro);
                view.setTag(holder);
            } else {
                holder = (PayTypeHolder) view.getTag();
            }

            PFGoodsBuyActivity.PayOptions payOptions = options.payOptions.get(i);
            // Same width-sized square image request as the header photo, using the option's
            // numeric icon id.
            int size = holder.pic.getWidth();
            Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(payOptions.icon), new PFInterface.Size(size, size)));
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(holder.pic.getController()).setControllerListener(holder.pic.getListener()).setAutoPlayAnimations(true).build();
            holder.pic.setController(controller);

            holder.title.setText(payOptions.title);
            holder.intro.setText(payOptions.details);

            return view;
        }
    }

    class PayTypeHolder {
        InstrumentedDraweeView pic;
        TextView title;
        TextView intro;
    }

    /**
     * Handles the "wechat_pay_success" broadcast registered in onCreate. Unlike onPaySeccuss it
     * shows no dialog, but it does the same reload and order-changed broadcast.
     */
    class WechatReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent arg1) {
            Log.i("PFGoodsOrderPayActivity", "onActivityResult onReceive");
            // 支付成功，跳转到订单详情
            openOrderDetail(itemTrade.id);
            AccountInfoManager.sharedManager().reloadUserProperty();
            Intent intent = new Intent("NOTIFICATION_ORDER_CHANGED");
            sendBroadcast(intent);
        }
    }
}
