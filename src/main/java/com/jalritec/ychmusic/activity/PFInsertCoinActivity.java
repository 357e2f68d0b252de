/*
 * Lists purchasable coin items from the server under a balance header row and, for teachers, a
 * second row that shows the cash value of the balance with a WeChat bind or transfer button.
 * Tapping an item asks for a payment method and starts a PFPayer, whose result comes back through
 * onPayFailed or onPaySeccuss. Item-list, WeChat-bind and "fourthRequestTag" replies all reach
 * onRequestSuccess, which dispatches on the request tag. Broadcast receivers redraw the list on
 * property changes, bind WeChat when an auth code arrives and update the red dot on the header's
 * right button. Item rows are offset by one header row, or two for teachers, and getCount, getView
 * and the click handler must all apply the same offset.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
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
import com.jalritec.ychmusic.activity2.PFCoinTradesActivity;
import com.jalritec.ychmusic.activity2.PFRewardHistoryActivity;
import com.zennerel.appconfig.AppSettings;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.readystatesoftware.viewbadger.BadgeView;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFInsertCoinActivity extends BaseActivity implements PFHeader.PFHeaderListener, PFPayer.PayerListener, RoboSpiceInterface {

    /**
     * Gson fills these fields by name from each object in the reply's "items" array. Every field
     * is a String, so getView parses rmb into a float before formatting the price.
     */
    public static class Bean {
        public String id;
        public String title;
        public String rmb;
        public String icon;
        public String details;
        public String quantity;
        public String coin;
        public String coin_redeem;
        public String point;
        public String point_redeem;


    }
    /**
     * The attach text is later joined to the item-list URL with "&". For example, attach "a=1"
     * turns the URL into "<item url>&a=1".
     */
    public static Intent newIntent(Context context, String attach) {
        Intent intent = new Intent(context, PFInsertCoinActivity.class);
        intent.putExtra("attach", attach);
        return intent;
    }

    /**
     * Stays null when the launch intent has no "attach" extra, and the item URL is then used
     * unchanged.
     */
    private String attach = null;
    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private ListView listView;

    private ContactsAdapter contactsAdapter;
    /**
     * Created in onCreate before initEvents builds the adapter, because getCount reads
     * beanList.items. Each successful item-list reply replaces its items.
     */
    private PagedList<Bean> beanList;
    /**
     * Coins per yuan, read once in onCreate and used as the divisor for the teacher row's cash
     * value. The division is done in float, so a zero rate shows "Infinity" or "NaN" rather than
     * throwing.
     */
    private int coinRate;

    public PropertyReveiver propertyReceiver;

    private IWXAPI wxApi;
    private WeixinCodeReciever weixinCodeReceiver;
    private RedDotReceiver redDotReceiver;
    private BadgeView badgeView;

    /**
     * The broadcast carries no data. A redraw is enough because getView reads the coin balance
     * from AccountInfoManager every time it binds a row.
     */
    class PropertyReveiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * beanList and coinRate must be set before initViews and initEvents, because initEvents
     * creates the adapter and starts the first refresh, both of which read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_srl_list);
        attach = getIntent().getStringExtra("attach");
        beanList = new PagedList<>();
        coinRate = AccountInfoManager.sharedManager().userPropertyCoin2RMB();
        initViews();
        initEvents();
        propertyReceiver = new PropertyReveiver();
        IntentFilter mFilter = new IntentFilter("NOTIFICATION_PROPERTY_SUC");
        registerReceiver(propertyReceiver, mFilter);

        weixinCodeReceiver = new WeixinCodeReciever();
        // This receiver handles the WeChat auth code that bindWeixin sends to the server. It is
        // unregistered in onDestroy together with the other two.
        registerAppReceiver(weixinCodeReceiver, "NOTIFICATION_FRESH_WEIXIN_CODE");
        AccountInfoManager.sharedManager().loginUserId();
    }



    @Override
    protected void initViews() {
        header = (PFHeader)findViewById(R.id.chatlist_header);
        // The right button opens the coin trade list through onRightClicked. refreshRedDot later
        // hangs the unread badge on this same button.
        header.getmRightBtn().setText("约豆账单");
        header.setDefaultTitle("约豆", "");
        header.setListener(this);
        refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_content);
        listView = (ListView)findViewById(R.id.lv_content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on resume re-reads the balance and the WeChat bind state, so changes made on
        // other screens appear here.
        if (contactsAdapter!=null) {
            contactsAdapter.notifyDataSetChanged();
        }
    }

    public void onTurn(View v) {
        // A stored WeChat id counts as bound only when it is non-empty and is not the text "null",
        // compared without case. The teacher row in getView uses the same test to choose its
        // button label.
        if (AccountInfoManager.sharedManager().getUserWxId().length()>0 && !AccountInfoManager.sharedManager().getUserWxId().equalsIgnoreCase ("null")) {
            openTransferIntro();
        } else {
            startWeixinLogin();
        }
    }

    private void openTransferIntro() {
        String url = AppSettings.wwwBaseUrl+"/transfer/intro";
        // The URL is built from AppSettings.wwwBaseUrl and opened in WebViewActivity.
        startActivity(new Intent(WebViewActivity.buildIntent(this,url)));
    }

    @Override
    protected void initEvents() {
        contactsAdapter = new ContactsAdapter();
        listView.setAdapter(contactsAdapter);
        // Position 0 is the balance header and, for teachers, position 1 is the transfer row, so
        // an item's list index is position - 1, or position - 2 for teachers. For example, a
        // teacher tapping position 3 buys beanList item 1.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {

                // A guest is sent to phone login, and no payment dialog opens.
                if (!AccountInfoManager.sharedManager().isUserLogined()){
                    startActivity(PFPhoneLoginActivity.class);
                } else {

                    int filterSelectId =  position-1;
                    if (AccountInfoManager.sharedManager().isTeacher()) {
                        filterSelectId--;
                    }
                    int drawableIds[] = {R.drawable.ico_pay_alipay_hd};
                    String payNames[] = {"支付宝"};
                    // Only Alipay is offered unless the pay mode is 10, which adds WeChat. The
                    // order of these arrays must match the clickedPos cases below: 0 is Alipay and
                    // 1 is WeChat.
                    if (AccountInfoManager.sharedManager().getPayMode()==10) {
                        drawableIds = new int[]{R.drawable.ico_pay_alipay_hd, R.drawable.ico_pay_wechat_hd};
                        payNames = new String[]{"支付宝", "微信"};
                    }
                    // The anonymous dialog listener can only capture a final variable, so the
                    // computed index is copied here.
                    final int filterSelectIdParam = filterSelectId;
                    showDialog(drawableIds,payNames,2, Gravity.CENTER, R.layout.header_pay, 0, new OnItemClickListener() {
                        @Override
                        public void onItemClick(DialogPlus dialog, Object item, View view, int clickedPos) {

                            PFPayer payer = null;
                            switch (clickedPos) {
                                case 0:
                                    payer = new PFPayer.PFPlayerAlipay(PFInsertCoinActivity.this,beanList.items.get(filterSelectIdParam));
                                    break;
                                case 1:
                                    payer = new PFPayer.PFPayerWeichat(PFInsertCoinActivity.this,beanList.items.get(filterSelectIdParam));
                                    break;
                                default: break;
                            }
                            // The dialog closes before payment starts. Setting the activity as
                            // listener routes the payment result to onPayFailed or onPaySeccuss.
                            dialog.dismiss();

                            payer.setListener(PFInsertCoinActivity.this);
                            payer.startPay();
                        }
                    });

                }
            }
        });

        // A pull reloads the user's property, the teacher summary and the item list in parallel.
        // Only the item-list reply, or a failure, stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AccountInfoManager.sharedManager().reloadUserProperty();
                loadTeacherSummary();
                loadCoinItems();
            }
        });
        // Called after the listener is attached, so a refresh started here goes through the
        // onRefresh path above.
        refreshLayout.autoRefresh();

        // Registered with a plain registerReceiver here and released in onDestroy. The following
        // refreshRedDot call sets the badge's starting state.
        redDotReceiver = new RedDotReceiver();
        IntentFilter mFilter = new IntentFilter("NOTIFICATION_REDDOT");
        registerReceiver(redDotReceiver, mFilter);

        refreshRedDot();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Only a visible badge is marked read, both in BadgeManager and in MainActivity. The
        // broadcast then reaches this screen's RedDotReceiver, which hides or blanks the badge
        // through refreshRedDot.
        if (badgeView !=null && badgeView.isShown()) {
            BadgeManager.getInstance().markBadgeRead("coin_trade");
            sendBroadcast(new Intent("NOTIFICATION_REDDOT"));
            MainActivity.markBadgeRead("coin_trade");
        }
        startActivity(PFCoinTradesActivity.class);
    }

    /**
     * Re-reads the "coin_trade" count on every NOTIFICATION_REDDOT broadcast, including the one
     * this activity sends in onRightClicked.
     */
    class RedDotReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRedDot();
        }
    }


    @Override
    protected void onDestroy() {
        // All three receivers registered during creation are released before super.onDestroy.
        unregisterReceiver(propertyReceiver);
        unregisterReceiver(weixinCodeReceiver);
        unregisterReceiver(redDotReceiver);
        super.onDestroy();
    }

    private void loadTeacherSummary() {
        int userId = AccountInfoManager.sharedManager().loginUserId();
        String url = PFInterface.teacherSummary(userId);
        // This request has its own callback and the tag "loadRequestTag", so its reply never
        // reaches the activity's tag dispatch in onRequestSuccess.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result, String errorDetail) {
                try {
                    JSONObject response = new JSONObject(result);
                    int errorcode = response.optInt("errorCode");
                    if (errorcode == 0) {
                        response.isNull("teacher");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String errorDetail) {

            }
        });

        putNetworkTask(instance);
    }


    private void loadCoinItems() {
        String url = PFInterface.itemVirtualUrl(1,50,0);
        if (attach !=null) {
            // String.format simply joins the two parts with "&", so attach must already be query
            // text.
            url = String.format("%s&%s",url,attach);
        }
        // The tag "freshRequestTag" and the activity as callback send the reply to the item-list
        // branch of onRequestSuccess.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this);
        putNetworkTask(instance);
    }

    /**
     * Replies are dispatched by tag. A reply with no errorCode field counts as success, because
     * optInt returns 0 for a missing key.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String errorDetail) {
        try {
            JSONObject response = new JSONObject(result);
            int errorcode = response.optInt("errorCode");
            if (errorcode == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Log.i("PFContactsActivity","size = "+result);
                    Gson gson = new Gson();
                    // Gson reads the "items" array as a list of Bean. The old list is replaced
                    // outright, not merged, so each refresh shows only the latest reply.
                    ArrayList<Bean> items = gson.fromJson(response.optJSONArray("items").toString(), new TypeToken<List<Bean>>() {}.getType());
                    beanList.items = items;
                    beanList.onPageLoaded(0L);
                    contactsAdapter.notifyDataSetChanged();
                    // The spinner is stopped only for a reply that is not marked as pre-cache, so
                    // a pre-cache result fills the list without ending the pull.
                    if (!instance.isPreCache()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
                else if (instance.getTag().equalsIgnoreCase("fourthRequestTag")) {
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    dismissLoadingDialog();
                } else if (instance.getTag().equalsIgnoreCase("authWeixinRequestTag")) {
                    dismissLoadingDialog();
                    // The union id is saved only if the reply has it, but the transfer intro opens
                    // either way once errorCode is 0.
                    if (response.has("wx_unionid")) {
                        String unionId = response.optString("wx_unionid");
                        AccountInfoManager.sharedManager().saveUserWxId(unionId);
                    }
                    openTransferIntro();
                }

            } else {
                // A WeChat bind failure shows a failure toast on the UI thread. Every other tag is
                // handed to onRequestFailed, which stops the spinner.
                Log.i("PFContactsActivity","errorDetail");
                if (instance.getTag().equalsIgnoreCase("authWeixinRequestTag")) {
                    refreshLayout.setRefreshing(false);
                    dismissLoadingDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoadingDialog();
                            showCustomToast("微信绑定失败");
                        }
                    });
                } else {
                    onRequestFailed(instance, errorDetail);
                }

            }
        } catch (JSONException e) {
            // A reply that cannot be parsed is treated as a failed request, so the spinner and
            // loading dialog still close.
            e.printStackTrace();
            onRequestFailed(instance, e.getMessage());
        }

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String errorDetail) {
        // A WeChat bind failure shows a toast, and any other tag stops the pull spinner. The
        // loading dialog is dismissed in both cases.
        if (instance.getTag().equalsIgnoreCase("authWeixinRequestTag")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    showCustomToast("微信绑定失败");
                }
            });
        } else {
            refreshLayout.setRefreshing(false);
        }
        dismissLoadingDialog();
    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // A null error falls back to a generic failure message.
        showAlertDialog("支付结果", error!=null ? error.getMessage() : "失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        showAlertDialog("支付结果", "成功！");
        // The balance is reloaded after a successful payment so the header row can show the new
        // coin total.
        AccountInfoManager.sharedManager().reloadUserProperty();
    }

    /**
     * The three holder classes match the adapter's three view types. Each holder is stored as its
     * row view's tag so a recycled row can be bound again.
     */
    class CoinTotalItemHolder {
        Button button;
        TextView total;
    }
    class CoinTurnItemHolder {
        Button turnBtn;
        TextView turnMax;
        TextView turnUnit;
    }
    class ContactsItemHolder {
        InstrumentedDraweeView icon;
        TextView name;
        TextView price;
    }

    /**
     * The three type values run from 0 to TYPE_COUNT - 1, which ListView requires of
     * getItemViewType so that it recycles each row only into a row of the same type.
     */
    class ContactsAdapter extends BaseAdapter {

        private final int TYPE_TITLE = 0;
        private final int TYPE_TURN = 1;
        private final int TYPE_TURN_ITEM = 2;
        private final int TYPE_COUNT = 3;

        LayoutInflater mInflater;

        public ContactsAdapter() {
            mInflater = LayoutInflater.from(PFInsertCoinActivity.this);
        }

        @Override
        public int getCount() {
            // Counts the items, one header row and, for teachers, one transfer row. For example,
            // four items give 5 rows, or 6 for a teacher.
            int count = beanList.items.size() + 1;
            boolean isTeacher = AccountInfoManager.sharedManager().isTeacher();
            if (isTeacher) {
                count++;
            }
            return count;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {

            // Position 0 is always the title row. Position 1 is the transfer row only for
            // teachers, and every other position is an item.
            int type = TYPE_TURN_ITEM;
            switch (position) {
                case 0:
                    type = TYPE_TITLE;
                    break;
                case 1: {
                    boolean isTeacher = AccountInfoManager.sharedManager().isTeacher();
                    if (isTeacher) {
                        type = TYPE_TURN;
                    }
                }
                    break;
                default:break;
            }

            return type;
        }

        @Override
        public Object getItem(int position) {
            // Returns no item, so the click handler and getView read beanList directly by offset
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ContactsItemHolder itemHolder = null;
            CoinTotalItemHolder titleHolder = null;
            CoinTurnItemHolder turnHolder = null;
            int type = getItemViewType(position);
            // A row is inflated whenever there is no recycled view or it has no tag. Otherwise the
            // holder is taken from the tag, whose class matches because ListView recycles views by
            // type.
            if (convertView == null || convertView.getTag() == null) {

                switch (type) {
                    case TYPE_TITLE:{
                        convertView = mInflater.inflate(R.layout.list_header_insertcoin_total, null);
                        titleHolder = new CoinTotalItemHolder();
                        titleHolder.button= (Button) convertView.findViewById(R.id.money_tail);
                        titleHolder.total = (TextView) convertView.findViewById(R.id.num);
                        convertView.setTag(titleHolder);
                    }
                        break;
                    case TYPE_TURN: {
                        convertView = mInflater.inflate(R.layout.list_header_insertcoin_turn, null);
                        turnHolder = new CoinTurnItemHolder();
                        turnHolder.turnBtn= (Button) convertView.findViewById(R.id.turn_button);
                        turnHolder.turnMax = (TextView) convertView.findViewById(R.id.coin_avalable);
                        turnHolder.turnUnit = (TextView) convertView.findViewById(R.id.turn_cash);
                        convertView.setTag(turnHolder);

                    }
                        break;
                    case TYPE_TURN_ITEM:
                    {
                        convertView = mInflater.inflate(R.layout.list_item_coin, null);
                        itemHolder = new ContactsItemHolder();
                        convertView.setTag(itemHolder);
                    }
                        break;
                    default:break;
                }

            } else {
                switch (type) {
                    case TYPE_TITLE:{
                        titleHolder = (CoinTotalItemHolder) convertView.getTag();
                    }
                        break;
                    case TYPE_TURN: {
                        turnHolder = (CoinTurnItemHolder) convertView.getTag();
                    }
                        break;
                    case TYPE_TURN_ITEM:
                    {
                        itemHolder = (ContactsItemHolder) convertView.getTag();
                    }
                        break;
                    default:break;
                }
            }

            switch (type) {
                case TYPE_TITLE:{
                    titleHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            startActivity(PFRewardHistoryActivity.class);

                        }
                    });
                    // Shows the current coin balance as a whole number, read fresh on every bind.
                    titleHolder.total.setText(String.format("%d",AccountInfoManager.sharedManager().userPropertyCoin()));
                }
                    break;
                case TYPE_TURN: {
                    // Uses the same bound-WeChat test as onTurn, so the label and the click action
                    // agree.
                    if (AccountInfoManager.sharedManager().getUserWxId().length() >0 && !AccountInfoManager.sharedManager().getUserWxId().equalsIgnoreCase ("null")) {
                        turnHolder.turnBtn.setText("提现");
                    } else {
                        turnHolder.turnBtn.setText("绑定微信");
                    }
                    turnHolder.turnBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onTurn(v);
                        }
                    });
                    turnHolder.turnUnit.setText(String.format("1元＝%d约豆",coinRate));
                    // For example, a balance of 250 coins at a rate of 100 shows "2.50".
                    float max = (float)AccountInfoManager.sharedManager().userPropertyCoin() / coinRate;
                    turnHolder.turnMax.setText(String.format("%.2f",max));
                }
                    break;
                case TYPE_TURN_ITEM:
                {
                    // Item views are looked up on every bind rather than once at inflation, so the
                    // holder's fields are always set before use.
                    itemHolder.name = (TextView) convertView.findViewById(R.id.name);
                    itemHolder.price = (TextView) convertView.findViewById(R.id.price);
                    itemHolder.icon = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    boolean isTeacher = AccountInfoManager.sharedManager().isTeacher();
                    // Uses the same offset as the click handler, so a row shows the item that
                    // tapping it would buy.
                    int filterSelectId = position - 1;
                    if (isTeacher) {
                        filterSelectId--;
                    }
                    Bean model = beanList.items.get(filterSelectId);
                    itemHolder.name.setText(model.title);
                    // A numeric rmb such as "6" shows as "￥6.00". A non-numeric value makes
                    // Float.valueOf throw NumberFormatException.
                    itemHolder.price.setText(String.format("￥%.2f", Float.valueOf(model.rmb)));
                    InstrumentedDraweeView draweeView = itemHolder.icon;
                    // The image URL asks the server for an image sized to the drawee's layout
                    // width and height.
                    Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(model.icon, new PFInterface.Size(draweeView.getLayoutParams().width,draweeView.getLayoutParams().height)));
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                    // Passing the old controller lets Fresco reuse it when a recycled row is bound
                    // to a new image.
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(draweeView.getController()).setControllerListener(draweeView.getListener()).setAutoPlayAnimations(true).build();
                    draweeView.setController(controller);
                }
                    break;

                default:break;
            }
            return convertView;
        }
    }

    /**
     * Asks WeChat for an auth code. A code broadcast as NOTIFICATION_FRESH_WEIXIN_CODE is then
     * posted to the server by bindWeixin.
     */
    private void startWeixinLogin() {

        // The WeChat API is created on first use only, then kept for later calls.
        if (wxApi==null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        }

        boolean hasWX = wxApi.isWXAppInstalled();
        if (!hasWX) {

            dismissLoadingDialog();
            // When WeChat is missing, confirming the alert opens a chooser on a market link for
            // the WeChat package.
            showAlertDialog("提示", "在你的设备中没有找到微信，请确认安装", new OnEnsureListener() {
                @Override
                public void ensure(boolean isSuc) {
                    if (isSuc) {
                        Uri uri = Uri.parse("market://details?id=com.tencent.mm");
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, "安装应用"));
                    }
                }
            });

        } else {
            wxApi.registerApp("YOUR_WECHAT_APP_ID");

            // 发起微信登录
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "WEIXIN_STATE";

            // The loading dialog opened when the request is sent is closed by the bind reply in
            // onRequestSuccess or onRequestFailed.
            boolean isSuc = wxApi.sendReq(req);
            if (isSuc) {
                String msg = "加载中";
                showLoadingDialog(msg);
            } else {
                showCustomToast("登录异常");
            }
        }
    }

    public class WeixinCodeReciever extends BroadcastReceiver {

        /**
         * Kept as a field, so a broadcast without a "code" extra resends the previous code, or
         * null if there was none.
         */
        public String weixinCode;
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra("code")){
                weixinCode = intent.getStringExtra("code");
            }

            bindWeixin(weixinCode);
        }
    }

    /**
     * Posts the user id as a string, the auth code and the app id as JSON. The tag
     * "authWeixinRequestTag" routes the reply to the bind branches of onRequestSuccess and
     * onRequestFailed.
     */
    public void bindWeixin(String code) {
        int userId = AccountInfoManager.sharedManager().loginUserId();
        String msg = "正在登录";
        showLoadingDialog(msg);

        try {
            String url = PFInterface.bindingWXUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", String.valueOf(userId));
            jsonObject.put("code", code);
            jsonObject.put("appId", "YOUR_WECHAT_APP_ID");

            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "authWeixinRequestTag", this);
            putNetworkTask(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the badge while the "coin_trade" count is above -1 and the right button is visible. A
     * count of 3 shows "3" and a count of 0 shows an empty badge.
     */
    private void refreshRedDot() {
        int coinTradeRedCount = BadgeManager.getInstance().getBadgeCount("coin_trade");
        if (coinTradeRedCount > -1 && header.getmRightBtn().getVisibility()==View.VISIBLE) {

            // The badge view is created once and then reused, only its text changing on later
            // calls.
            if (badgeView!=null) {
                badgeView.setTextStr(coinTradeRedCount>0 ? String.valueOf(coinTradeRedCount) :"");
            } else {
                badgeView = MainActivity.createBadge(header.getmRightBtn(),coinTradeRedCount>0 ? String.valueOf(coinTradeRedCount) :"",PFInsertCoinActivity.this);
            }
            // Right padding of 12 dp makes room for the badge on the right button, and the else
            // branch removes it again when the badge hides.
            header.getmRightBtn().setPadding(0,0, DensityUtils.dp2px(context,12.0F),0);
            badgeView.setBadgeMargin(DensityUtils.dp2px(context, 0.0F), DensityUtils.dp2px(context, 6.0F));
            badgeView.show();

        } else {
            header.getmRightBtn().setPadding(0,0,0,0);
            if (badgeView!=null)
                badgeView.hide();
        }
    }
}
