/*
 * Collects ticket counts for a concert, submits them as an order, then lets the user pay for the
 * created trade and moves on to the result page. Ticket rows come from the static priceBeans list,
 * which createIntentWithPrices fills before launch; RecieverAdapter edits each row's ticket_num
 * and updateTotalPrice sums them. submitOrder posts the selected rows, stores the returned trade
 * in tradeBean along with new options, and opens showPayDialog. There the chosen channel starts an
 * Alipay or WeChat payer or calls payWithCash. The payer callback, the cash-pay reply and
 * WechatReceiver all end in openSuccessPage, which needs tradeBean to be set.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumView;
import com.jalritec.common.PFPayer;
import com.jalritec.common.StaticListView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.PriceBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * 演出类交易提交页
 */
public class PFParticpationActivity extends BaseActivity implements PFHeader.PFHeaderListener, PFPayer.PayerListener, RoboSpiceInterface {


    //演出对象
    private PFConcertDetailActivity.Bean concertBean = null;
    /**
     * Pay tips plus the payOptions list. It is first read from the launch extra, then replaced
     * when the order response includes "options", and again by showPayDialog's argument.
     */
    private PFGoodsBuyActivity.Options options = null;
    //界面控件
    private ScrollView scrollView;
    private PFHeader header;
    private TextView titleView = null;
    private TextView totalPriceView = null;
    private LinearLayout telephoneLayout = null;
    private TextView telephoneView = null;
    private HtmlView contentView = null;
    private Button submitButton = null;
    private StaticListView receiverList = null;
    private RecieverAdapter receiverAdapter = null;
    private Bean tradeBean = null;
    private AlertDialog payDialog = null;
    /**
     * One flag per pay option; onCreate sets only the first to true.
     */
    private boolean[] payOptionSelected;
    /**
     * Trade id of the last order, stored by showPayDialog and copied into payBean.id when a pay
     * channel is picked.
     */
    private String tradeId = "";
    private PFInsertCoinActivity.Bean payBean = null;
    private WechatReceiver wechatReceiver = null;
    /**
     * Static, so it outlives any single activity instance and is shared by the adapter, the total
     * and the order submission; createIntentWithPrices refills it before each launch.
     */
    private static ArrayList<PriceBean> priceBeans = new ArrayList<>();

    /**
     * 生成一个跳转演出交易页的Intent
     *
     * @param context
     * @param concertBean
     * @return
     */
    public static Intent createIntent(Context context, PFConcertDetailActivity.Bean concertBean, PFConcertDetailActivity.OptionsBean options) {
        Intent intent = new Intent(context, PFParticpationActivity.class);
        intent.putExtra("data", concertBean);
        // Converts OptionsBean into PFGoodsBuyActivity.Options by serialising it to JSON with Gson
        // and parsing that JSON back, so only fields whose JSON names match carry over. This
        // launcher leaves priceBeans as the last createIntentWithPrices call set it.
        intent.putExtra("options", new Gson().fromJson(new Gson().toJson(options), PFGoodsBuyActivity.Options.class));
        return intent;
    }

    public static Intent createIntentWithPrices(Context context, PFConcertDetailActivity.Bean concertBean, PFGoodsBuyActivity.Options options, ArrayList<PriceBean> priceBeans2) {
        Intent intent = new Intent(context, PFParticpationActivity.class);
        intent.putExtra("data", concertBean);
        intent.putExtra("options", options);
        // addAll copies references, so priceBeans holds the same PriceBean objects as priceBeans2.
        // Resetting ticket_num on the caller's list below therefore also zeroes the counts that
        // the adapter and total read, and every row starts at 0.
        priceBeans.clear();
        priceBeans.addAll(priceBeans2);
        for (int i = 0; i < priceBeans2.size(); i++) {
            priceBeans2.get(i).ticket_num = 0;
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concert_participation);
        Intent intent = getIntent();
        concertBean = intent.getParcelableExtra("data");
        options = intent.getParcelableExtra("options");
        // The "options" extra must carry a non-null payOptions list, since its size is read here
        // without a check; the loop marks only index 0 as selected.
        payOptionSelected = new boolean[options.payOptions.size()];
        for (int i = 0; i < payOptionSelected.length; i++) {
            payOptionSelected[i] = (i == 0);
        }
        initViews();
        initEvents();
    }

    @Override
    protected void onRestart() {
        // Runs when the user returns to this screen, for example from PFBindPhoneActivity, so the
        // phone row is refreshed from the account. A bound number is shown with the arrow hidden
        // and the row made unclickable; otherwise the row prompts to bind and opens the bind
        // screen on click.
        super.onRestart();
        if (AccountInfoManager.sharedManager().loginUserPhoneNum() != null && !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty()) {
            telephoneLayout.setVisibility(View.VISIBLE);
            telephoneView.setText(AccountInfoManager.sharedManager().loginUserPhoneNum());
            findViewById(R.id.arrow).setVisibility(View.GONE);
            telephoneLayout.setClickable(false);
        } else {
            telephoneLayout.setVisibility(View.VISIBLE);
            telephoneView.setText("还没有绑定手机，去绑定");
            findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            telephoneLayout.setClickable(true);
            telephoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PFParticpationActivity.this, PFBindPhoneActivity.class));
                }
            });
        }

    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.registerActivity_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("提交订单", "");
        header.setListener(this);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        titleView = (TextView) findViewById(R.id.concert_title);
        totalPriceView = (TextView) findViewById(R.id.total_price);
        telephoneLayout = (LinearLayout) findViewById(R.id.telephone_layout);
        telephoneView = (TextView) findViewById(R.id.telephone);
        contentView = (HtmlView) findViewById(R.id.content);
        submitButton = (Button) findViewById(R.id.button_login_activity_main);
        receiverList = (StaticListView) findViewById(R.id.pay_reciever_list);

        receiverAdapter = new RecieverAdapter();
        receiverList.setAdapter(receiverAdapter);

        titleView.setText(concertBean.title);

        // Same check as onRestart: a bound number is shown with the arrow hidden, otherwise a bind
        // prompt that opens PFBindPhoneActivity.
        if (AccountInfoManager.sharedManager().loginUserPhoneNum() != null && !AccountInfoManager.sharedManager().loginUserPhoneNum().isEmpty()) {
            telephoneLayout.setVisibility(View.VISIBLE);
            telephoneView.setText(AccountInfoManager.sharedManager().loginUserPhoneNum());
            findViewById(R.id.arrow).setVisibility(View.GONE);
        } else {
            telephoneLayout.setVisibility(View.VISIBLE);
            telephoneView.setText("还没有绑定手机，去绑定");
            findViewById(R.id.arrow).setVisibility(View.VISIBLE);
            telephoneLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PFParticpationActivity.this, PFBindPhoneActivity.class));
                }
            });
        }

        if (options != null && options.payTips != null) {
            // Entities in payTips are decoded first, then the text is wrapped in a grey size-14
            // div before HtmlView renders it; with no options or no tips the view is left empty.
            String payTips = StringEscapeUtils.unescapeHtml4(options.payTips).toString();
            String s = "<div style='font-size:14;color:#afafaf'>" + payTips + "</div>";
            contentView.loadHtml(s);
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
    }

    /**
     * Sums price × ticket_num over every row and shows it with two decimals. For example, 2 ×
     * "30.5" plus 1 × "0" gives ￥61.00. Rows with an empty price are skipped. Every other price
     * must be a numeric string, or Float.valueOf throws.
     */
    private void updateTotalPrice() {
        float price = 0;
        for (int i = 0; i < priceBeans.size(); i++) {
            PriceBean bean = priceBeans.get(i);
            if (TextUtils.isEmpty(bean.price)) {
                continue;
            }
            float itemPrice = Float.valueOf(bean.price);
            price += itemPrice * bean.ticket_num;
        }
        String str = String.format("￥%.2f", price);
        totalPriceView.setText(str);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * 票种列表项视图
     */
    public static class RecieverHolder {
        TextView name;
        TextView price;
        PFNumView ticket;
    }

    /**
     * 票种列表
     */
    private class RecieverAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return priceBeans.size();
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
        public int getViewTypeCount() {
            // BaseAdapter's default is 1, so this reports 2 view types.
            return super.getViewTypeCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecieverHolder holder;
            // A recycled view is reused only when it carries a RecieverHolder tag; otherwise a row
            // is inflated and its holder is stored as the tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(PFParticpationActivity.this).inflate(R.layout.list_item_reciever, null);
                holder = new RecieverHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.ticket = (PFNumView) convertView.findViewById(R.id.ticket_num);
                convertView.setTag(holder);
            } else {
                holder = (RecieverHolder) convertView.getTag();
            }
            final PriceBean data = priceBeans.get(position);
            if (!TextUtils.isEmpty(data.title)) {
                holder.name.setText(data.title);
            }
            if (!TextUtils.isEmpty(data.price)) {
                holder.price.setText(data.price);
                // A price of zero or below is shown as "免费"; a non-empty price must parse as a
                // number here, while an empty one leaves the price text unchanged.
                if (Double.valueOf(data.price) <= 0) {
                    holder.price.setText("免费");
                }
            }
            // Each bind installs a fresh listener tied to this position's PriceBean, so a recycled
            // row always writes counts to the bean it currently shows. Counts are limited to
            // 0..99, and every change recomputes the total.
            holder.ticket.setMin(0);
            holder.ticket.setMax(99);
            holder.ticket.setListener(new PFNumView.NumChangeListener() {
                @Override
                public void onChanged(int num) {
                    data.ticket_num = num;
                    updateTotalPrice();
                }
            });
            return convertView;
        }
    }

    /**
     * Builds {userId, concertId, trades: [{priceId, quantity}]} from rows whose ticket_num is
     * above 0; for example, counts 2, 0, 1 produce two trade entries. When none are selected, a
     * toast is shown and no request is sent.
     */
    private void submitOrder() {
        String url = PFInterface.concertTradeOrder3Url();
        JSONObject object = new JSONObject();
        try {
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            object.put("concertId", concertBean.id);
            JSONArray array = new JSONArray();
            for (int i = 0; i < priceBeans.size(); i++) {
                PriceBean bean = priceBeans.get(i);
                if (bean.ticket_num > 0) {
                    JSONObject object1 = new JSONObject();
                    object1.put("priceId", bean.id);
                    object1.put("quantity", bean.ticket_num);
                    array.put(object1);
                }
            }
            // Returning here also skips showLoadingDialog, so no loader is left open when nothing
            // was selected.
            if (array.length() <= 0) {
                showCustomToast("你还未选择票种");
                return;
            }
            object.put("trades", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("提交订单...");
        RoboSpiceInstance spiceInstance = RoboSpiceManager.getInstance().startPostRequest(this, url, object.toString(), "otherRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance spiceInstance, String json, String tag) {
                dismissLoadingDialog();
                try {
                    // errorCode 0 means the order exists: "concertTrade" becomes tradeBean, and a
                    // present "options" replaces the current one before the pay dialog opens for
                    // that trade id. Code 5 only closes the loader, and any other code shows the
                    // failure toast through onRequestFailed below.
                    JSONObject object = new JSONObject(json);
                    int errorCode = object.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        if (!object.isNull("concertTrade")) {
                            JSONObject concertTradeJson = object.optJSONObject("concertTrade");
                            tradeBean = gson.fromJson(concertTradeJson.toString(), Bean.class);
                        }
                        if (!object.isNull("options")) {
                            JSONObject concertTradeJson = object.optJSONObject("options");
                            options = gson.fromJson(concertTradeJson.toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                            }.getType());
                        }

                        // tradeBean is assigned only when "concertTrade" is present, so a response
                        // without it opens the dialog only if an earlier order already set
                        // tradeBean.
                        if (tradeBean != null) {
                            showPayDialog(options, tradeBean.id);
                        }

                    } else if (errorCode != 5) {
                        onRequestFailed(spiceInstance, tag);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance spiceInstance, String exception) {
                showCustomToast("订单生成失败，请检查网络");
                dismissLoadingDialog();
            }
        });
        putNetworkTask(spiceInstance);
    }


    /**
     * Posts {"id": tradeBean.id} to the cash-pay URL with this activity as the callback, so the
     * reply goes to the activity's own onRequestSuccess and onRequestFailed rather than to the
     * order callbacks. tradeBean must already be set by submitOrder.
     */
    public void payWithCash() {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.concertTradeCashPayUrl();
            JSONObject object = new JSONObject();
            object.put("id", tradeBean.id);
            RoboSpiceInstance spiceInstance = RoboSpiceManager.getInstance().
                    startPostRequest(this, url, object.toString(), "", this);
            putNetworkTask(spiceInstance);
        } catch (Exception exception) {
        }
    }

    /**
     * Lists options.payOptions, reading the field at bind time, so it shows whatever showPayDialog
     * last stored.
     */
    class PayAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(PFParticpationActivity.this);
        }


        @Override
        public int getCount() {
            return options.payOptions.size();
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
            // Rows are reused without a holder, so the icon and name views are looked up on every
            // bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_question_pay, null);
            }
            InstrumentedDraweeView icon = (InstrumentedDraweeView) convertView.findViewById(R.id.pay_icon);
            TextView name = (TextView) convertView.findViewById(R.id.pay_name);
            PFGoodsBuyActivity.PayOptions option = options.payOptions.get(position);
            // option.icon must be a numeric string. It becomes an attachment image URL sized to
            // the 20dp dimension in pixels, loaded through Fresco while reusing the view's old
            // controller and listener.
            int dp = (int) getResources().getDimension(R.dimen.dp_20);
            PFInterface.Size iconSize = new PFInterface.Size(dp, dp);
            String url = PFInterface.imageAttachmentUrl(Integer.valueOf(option.icon), iconSize);
            Uri uri = Uri.parse(url);
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
            icon.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(icon.getController()).setControllerListener(icon.getListener()).setAutoPlayAnimations(true).build());
            name.setText(option.title);

            // For the balance channel, an empty title is replaced by the current RMB balance from
            // AccountInfoManager.
            if (option.pay_channel.equals("CASH_RMB")) {//余额支付
                if (option.title.length() <= 0) {
                    name.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
                }
            }
            return convertView;
        }
    }

    @Override
    public void onPayFailed(PFPayer pFPayer, Error error) {
        // Falls back to a generic failure text when the payer passes no error.
        showCustomToast(error != null ? error.getMessage() : "支付失败");
    }

    @Override
    public void onPaySeccuss(PFPayer pFPayer) {
        openSuccessPage();
    }

    /**
     * Receives the reply of payWithCash, the request that passes this activity as its callback.
     * The loader is dismissed through runOnUiThread, so this works whichever thread delivers the
     * callback. Code 0 reloads the user's properties and opens the result page; code 5 shows
     * errorDetail with a "充值" button that opens PFMoneyActivity; any other code shows the failure
     * toast.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance spiceInstance, String json, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
        try {
            JSONObject object = new JSONObject(json);
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                AccountInfoManager.sharedManager().reloadUserProperty();
                openSuccessPage();
            } else if (errorCode != 5) {
                onRequestFailed(spiceInstance, tag);
            } else if (errorCode == 5) {
                showAlertDialog("错误", object.optString("errorDetail"), "充值", new OnEnsureListener() {
                    @Override
                    public void ensure(boolean positive) {
                        startActivity(new Intent(PFParticpationActivity.this, PFMoneyActivity.class));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance spiceInstance, String exception) {
        showCustomToast("支付失败");
    }

    /**
     * 打开交易结果页
     */
    private void openSuccessPage() {
        // tradeBean.id must be a numeric string, because it is parsed to int for the result page.
        // The concert detail screen is closed if its static instance is set, and the
        // NOTIFICATION_CONCERT_ORDER_ADD broadcast is sent before this screen finishes.
        Intent intent = PFParticpationSuccessActivity.createIntent(this, concertBean, options,
                Integer.valueOf(tradeBean.id));
        startActivity(intent);
        if (PFConcertDetailActivity.instance != null) {
            PFConcertDetailActivity.instance.finish();
        }
        sendBroadcast(new Intent("NOTIFICATION_CONCERT_ORDER_ADD"));
        finish();
    }

    /**
     * On any broadcast it receives, it closes the pay dialog if it is showing and opens the result
     * page, so tradeBean must already be set.
     */
    class WechatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (payDialog != null && payDialog.isShowing()) {
                payDialog.dismiss();
            }
            openSuccessPage();
        }
    }

    /**
     * A null options shows an error instead of the dialog. Otherwise the options and trade id are
     * stored in fields, because PayAdapter and the click listener read them from there. Each row
     * click builds a payBean carrying the trade id and dispatches on pay_channel: "alipay" and
     * "wxpay" start the matching PFPayer with this activity as listener, "CASH_RMB" calls
     * payWithCash, and any other channel does nothing. The dialog stays open after a click.
     */
    public void showPayDialog(PFGoodsBuyActivity.Options options, String tradeId) {
        if (options == null) {
            dismissLoadingDialog();
            showAlertDialog("错误", "支付方式获取失败");
            return;
        }
        this.options = options;
        this.tradeId = tradeId;
        String tradeId2 = this.tradeId;
        payDialog = new AlertDialog.Builder(this).create();
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_question_pay, null);
        payDialog.setView(contentView);
        HtmlView payTipsView = (HtmlView) contentView.findViewById(R.id.pay_tips);
        // Tips follow the same decode-and-wrap path as the page's content view but without the
        // grey styling, and the view is hidden when there are none.
        if (!TextUtils.isEmpty(options.payTips)) {
            String payTips = StringEscapeUtils.unescapeHtml4(options.payTips).toString();
            String s = "<div>" + payTips + "</div>";
            payTipsView.loadHtml(s);
            payTipsView.setVisibility(View.VISIBLE);
        } else {
            payTipsView.setVisibility(View.GONE);
        }
        PayAdapter payAdapter = new PayAdapter();
        ListView listView = (ListView) contentView.findViewById(R.id.pay_list);
        listView.setAdapter(payAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PFGoodsBuyActivity.PayOptions payOption = PFParticpationActivity.this.options.payOptions.get(position);
                payBean = new PFInsertCoinActivity.Bean();
                payBean.id = PFParticpationActivity.this.tradeId;
                if (payOption.pay_channel.equals("alipay")) {//支付宝
                    String payUrl = PFInterface.alipayConcertTradePayUrl();
                    PFPayer.PFPayerTradeAlipay alipay = new PFPayer.PFPayerTradeAlipay(PFParticpationActivity.this, payBean, payUrl);
                    alipay.setListener(PFParticpationActivity.this);
                    alipay.startPay();
                } else if (payOption.pay_channel.equals("wxpay")) {//微信
                    String payUrl = PFInterface.weixinPayConcertTradeUrl();
                    PFPayer.PFPayerTradeWeichat weichat = new PFPayer.PFPayerTradeWeichat(PFParticpationActivity.this, payBean, payUrl);
                    weichat.setListener(PFParticpationActivity.this);
                    weichat.startPay();
                } else if (payOption.pay_channel.equals("CASH_RMB")) {//余额支付
                    payWithCash();
                }

            }
        });
        payDialog.show();
        CommonUtils2.enableImmersiveMode(listView);

    }

    /**
     * Trade record returned as "concertTrade", filled by Gson through matching field names and
     * passed between screens as a Parcelable.
     */
    public static class Bean implements Parcelable {

        public String id;
        public String trade_id;
        public String concert_id;
        public String user_id;
        public String quantity;
        public String price;
        public String total_fee;
        public String expire;
        public String code;
        public String status;
        public String create_time;
        public PFConcertDetailActivity.Bean concert;

        public static final Creator<Bean> CREATOR = new Creator<Bean>() {
            @Override
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            @Override
            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeToParcel and Bean(Parcel) must keep the same order, eleven strings and then the
            // concert; reordering either side shifts every field that is read back.
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.code);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeParcelable(this.concert, 0);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.code = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            // The nested concert is read with its own class's loader so that its CREATOR can be
            // found.
            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
        }
    }
}
