/*
 * Shows one goods order fetched from the server by its id and lets the user cancel it, pay it, ask
 * for a refund or confirm receipt, depending on its status. initEvents installs an empty adapter
 * and starts a refresh; the refresh calls loadOrderStatus, and the reply fills itemTrade, options
 * and tracking. bindOrderDetail then writes them into a list header view and sets up the pay
 * footer. A footer press is routed by status to a confirmation dialog and then a POST, whose reply
 * comes back through the same success and failure callbacks as the status load. Paying goes
 * through another activity for a result, and a successful payment rebuilds the list and reloads
 * it.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayFooter;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFGoodsOrderDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, PFPayFooter.PayListener, RoboSpiceInterface {
    /**
     * Set in onCreate and cleared in onDestroy, so it refers to an instance only while one is
     * alive; if two instances overlap, destroying either one clears it.
     */
    public static PFGoodsOrderDetailActivity instance = null;
    private PFHeader header;
    private LinearLayout listContainer;
    private SrlListView listView;
    private OrderDetailAdapter adapter = null;
    private PFPayFooter payFooter;

    private TextView orderStatusText;
    private RelativeLayout expressLayout;
    private TextView expressNameText;
    private TextView expressNumText;
    private TextView orderNumText;
    private TextView createTimeText;
    private RelativeLayout addressLayout;
    private TextView personNameText;
    private TextView phoneText;
    private TextView addressText;
    private TextView itemNameText;
    private TextView itemNumText;
    private TextView cutText;
    private TextView priceText;
    private InstrumentedDraweeView photoView;
    private RelativeLayout itemLayout;

    /**
     * Null until a successful reply carries "itemTrade"; bindOrderDetail and both footer handlers
     * read it directly.
     */
    private PFGoodsBuyActivity.ItemTrade itemTrade = null;
    /**
     * Holds the optional service link, express tracking link and refund tip; every use checks it
     * and the field for null first.
     */
    private PFGoodsBuyActivity.Options options = null;

    /**
     * Extra key written by both createIntent overloads and read back in onCreate.
     */
    private static String orderKeyExtra = "key_order";

    private String orderId;
    /**
     * True from the moment a cancel, refund or receive POST is sent until its reply or failure is
     * handled.
     */
    boolean operationPending = false;

    /**
     * Empty until a reply supplies it; bindOrderDetail loads it only when it is non-empty, so an
     * empty value leaves any earlier HTML in place.
     */
    private String tracking = "";

    private HtmlView contentView = null;

    /**
     * Tag for the payment activity launch; onActivityResult acts only when the returned code
     * matches it.
     */
    private int requestCode = 1;

    /**
     * Extra query text appended to the status URL; it stays null when the two-argument
     * createIntent was used.
     */
    private String attach = null;

    public static Intent createIntent(Context context, String orderId) {
        Intent intent = new Intent(context, PFGoodsOrderDetailActivity.class);
        intent.putExtra(orderKeyExtra, orderId);
        return intent;
    }

    /**
     * attach is joined to the status URL as it stands, with '&' between them; for example "a=1"
     * yields "<status url>&a=1".
     */
    public static Intent createIntent(Context context, String orderId, String attach) {
        Intent intent = new Intent(context, PFGoodsOrderDetailActivity.class);
        intent.putExtra(orderKeyExtra, orderId);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_detail);
        // Both extras must be read before initEvents, because the refresh it starts builds the
        // status URL from orderId and attach.
        attach = getIntent().getStringExtra("attach");
        instance = this;


        orderId = getIntent().getStringExtra(orderKeyExtra);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        instance = null;

        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        ((LinearLayout) header.findViewById(R.id.header_layout_right)).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.getmRightBtn().setText("联系客服");
        Drawable drawable = getResources().getDrawable(R.drawable.icon_kefu);
        // setCompoundDrawables draws nothing for a drawable without bounds, so they are set here
        // to the drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        header.getmRightBtn().setCompoundDrawables(drawable, null, null, null);
        header.setDefaultTitle("订单详情", "");
        header.setListener(this);
        listContainer = (LinearLayout) findViewById(R.id.ll_list);
        listView = new SrlListView(context, false);
        listContainer.addView(listView);

        payFooter = (PFPayFooter) findViewById(R.id.pay_footer);
        payFooter.setListener(this);
    }

    @Override
    protected void initEvents() {
        // Can run more than once, since onActivityResult calls it too; each run installs a fresh
        // adapter and starts another refresh.
        adapter = new OrderDetailAdapter();
        listView.setAdapter(adapter);

        header.setListener(this);

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOrderStatus();
            }

        });

        // Starts the first load through the list's refresh; later loads come from pull-to-refresh,
        // a completed action or a returned payment.
        listView.autoRefresh();


    }


    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Does nothing until a reply has supplied options with a serviceLink.
        if (options != null && options.serviceLink != null)
            startActivity(WebViewActivity.buildIntent(this, options.serviceLink));
    }

    private void loadOrderStatus() {
        String url = PFInterface.tradeOrderStatusUrl(orderId);
        if (attach != null)
            url = String.format("%s&%s", url, attach);
        // The reply arrives in onRequestSuccess or onRequestFailed, the same callbacks the POST
        // actions use.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "", 0, this));
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String content, String requestUrl) {
        dismissLoadingDialog();
        try {
            JSONObject respObj = new JSONObject(content);
            // optInt returns 0 for a missing key, so a reply with no errorCode counts as success;
            // any other value is handled as a failure.
            if (respObj.optInt("errorCode") != 0) {
                onRequestFailed(instance, requestUrl);
            } else {
                Gson gson = new Gson();
                // Each field is replaced only when its key is present and not null, so a reply
                // without it keeps the previous itemTrade, options or tracking and rebinds them;
                // after a user action the status is loaded again.
                if (!respObj.isNull("itemTrade")) {
                    itemTrade = gson.fromJson(respObj.optJSONObject("itemTrade").toString(), PFGoodsBuyActivity.ItemTrade.class);
                }

                if (!respObj.isNull("options")) {
                    options = gson.fromJson(respObj.optJSONObject("options").toString(), PFGoodsBuyActivity.Options.class);
                }

                if (!respObj.isNull("tracking")) {
                    tracking = respObj.optString("tracking");
                }

                // Set before each POST so this shared callback can tell a user action's reply from
                // a plain refresh; only then does it toast, set RESULT_OK, broadcast the change
                // and reload the status.
                if (operationPending) {
                    showCustomToast("操作成功");
                    operationPending = false;

                    setResult(RESULT_OK);

                    sendOrderChangedBroadcast();
                    loadOrderStatus();

                }

                // The reload started above runs asynchronously, so this reply is shown now and
                // shown again when the reload returns.
                bindOrderDetail();
            }

        } catch (JSONException e) {
            // On a parse error nothing is rebound, but the loading dialog was already dismissed
            // and the refresh indicators below are still stopped.
            e.printStackTrace();
        }
        // Reached on every path through this method, so the refresh spinner stops even when the
        // reply fails or cannot be parsed.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String requestUrl) {
        // Also reached from onRequestSuccess when errorCode is non-zero; the last data shown stays
        // on screen.
        dismissLoadingDialog();
        if (operationPending) {
            showCustomToast("操作失败");
            operationPending = false;
        }
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    private void bindOrderDetail() {

        // The header view is inflated on the first bind only; later binds reuse the view
        // references cached here. Passing false to addHeaderView makes it non-selectable.
        if (listView.getHeaderViewsCount() <= 0) {
            View headerView = getLayoutInflater().inflate(R.layout.list_header_good_order_detail, null);
            headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            listView.addHeaderView(headerView, null, false);

            orderStatusText = (TextView) headerView.findViewById(R.id.order_status);
            expressLayout = (RelativeLayout) headerView.findViewById(R.id.express_layout);
            expressNameText = (TextView) headerView.findViewById(R.id.express_name);
            expressNumText = (TextView) headerView.findViewById(R.id.express_num);
            orderNumText = (TextView) headerView.findViewById(R.id.order_num);
            createTimeText = (TextView) headerView.findViewById(R.id.order_create_time);
            addressLayout = (RelativeLayout) headerView.findViewById(R.id.address_layout);
            personNameText = (TextView) headerView.findViewById(R.id.person_name);
            phoneText = (TextView) headerView.findViewById(R.id.phone_num);
            addressText = (TextView) headerView.findViewById(R.id.address);
            itemNameText = (TextView) headerView.findViewById(R.id.name);
            itemNumText = (TextView) headerView.findViewById(R.id.num);
            cutText = (TextView) headerView.findViewById(R.id.cut);
            priceText = (TextView) headerView.findViewById(R.id.price);
            photoView = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
            contentView = (HtmlView) headerView.findViewById(R.id.content);
            itemLayout = (RelativeLayout) headerView.findViewById(R.id.item_layout);

        }

        // status must be the name of a PFGoodsOrderStatus constant, because Enum.valueOf throws
        // IllegalArgumentException for any other string.
        orderStatusText.setText(PFGoodsOrderStatus.valueOf(itemTrade.status).toString());

        // The express block needs both a carrier and trade_id; trade_id is shown as its number,
        // and tapping opens the tracking link once options supplies one.
        if (itemTrade.express != null && itemTrade.trade_id != null) {
            expressLayout.setVisibility(View.VISIBLE);

            expressNameText.setText(itemTrade.express.name);
            expressNumText.setText(itemTrade.trade_id);
            expressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (options != null && options.expressTrackingLink != null)
                        startActivity(WebViewActivity.buildIntent(PFGoodsOrderDetailActivity.this, options.expressTrackingLink));
                }
            });
        } else {
            expressLayout.setVisibility(View.GONE);
        }

        orderNumText.setText("订单号: " + itemTrade.trade_id);
        createTimeText.setText("下单时间: " + itemTrade.create_time);

        // Without an addressee or address the whole block is hidden; a missing phone uses
        // INVISIBLE, so its row keeps its space.
        if (itemTrade.addressee != null && itemTrade.address != null) {

            personNameText.setText(itemTrade.addressee);
            if (itemTrade.telephone != null) {
                phoneText.setText(itemTrade.telephone);
            } else {
                phoneText.setVisibility(View.INVISIBLE);
            }

            addressText.setText(itemTrade.address);
        } else {
            addressLayout.setVisibility(View.GONE);
        }

        // getWidth returns 0 before the view is laid out, and whatever it returns is used for both
        // sides; a 200 px wide view requests a 200x200 image.
        int photoSize = photoView.getWidth();

        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(itemTrade.item.icon, new PFInterface.Size(photoSize, photoSize))))
                .build();
        // Passing the old controller lets Fresco reuse it when the same view is bound again on a
        // refresh.
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                .setOldController(photoView.getController())
                .setControllerListener(photoView.getListener())
                .setAutoPlayAnimations(true).build();
        photoView.setController(controller);

        itemNameText.setText(itemTrade.item.title);
        itemNumText.setText("购买数量: " + itemTrade.quantity);

        // The total is wrapped in a font tag coloured from the price colour resource and followed
        // by the yuan sign.
        priceText.setText(Html.fromHtml("订单总价: " + "<font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", itemTrade.total_fee) + "元" + "</font>"));


        adapter.notifyDataSetChanged();

        // ORDER shows cancel and pay, PAID shows only refund on the left, and SENT shows only
        // confirm-receipt on the right; any other status hides the footer. The button handlers
        // below follow the same mapping.
        switch (PFGoodsOrderStatus.valueOf(itemTrade.status)) {
            case ORDER:
                payFooter.setLeftText("取消订单");
                payFooter.setRightText("付款");
                payFooter.setVisibility(View.VISIBLE);
                break;
            case PAID:
                payFooter.setLeftText("申请退款");
                payFooter.setRightText("");
                payFooter.setVisibility(View.VISIBLE);
                break;
            case SENT:
                payFooter.setRightText("确认收货");
                payFooter.setLeftText("");
                payFooter.setVisibility(View.VISIBLE);
                break;
            default:
                payFooter.setVisibility(View.GONE);
                break;
        }

        // an unpaid order past its expiry time can no longer be acted on
        if (itemTrade.status.equals("ORDER")) {
            long serverTime = ServerTimeSync.currentServerTime();
            // expire is parsed with Long.valueOf and must use the same unit as ServerTimeSync;
            // with expire 1000 and server time 1500, the order counts as expired.
            boolean expired = Long.valueOf(itemTrade.expire) < serverTime;
            if (expired) {
                orderStatusText.setText("已过期");
                orderStatusText.setTextColor(getResources().getColor(R.color.black_light));
                payFooter.setVisibility(View.GONE);
            }
        }

        if (!tracking.isEmpty()) {
            // Entities are decoded first, so "&lt;p&gt;" becomes "<p>", and the result is wrapped
            // in a div before loading.
            String oriHtml = StringEscapeUtils.unescapeHtml4(tracking);
            contentView.loadHtml("<div>" + oriHtml + "</div>");
        }


        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item_id must be an integer string; Integer.valueOf throws NumberFormatException
                // otherwise.
                startActivity(PFGoodsDetailActivity.newIntentById(PFGoodsOrderDetailActivity.this, Integer.valueOf(itemTrade.item_id)));
            }
        });

    }

    @Override
    public void onLeftButton() {
        // Only ORDER and PAID give the left button an action; any other status falls through and
        // does nothing.
        switch (PFGoodsOrderStatus.valueOf(itemTrade.status)) {
            case ORDER:
                confirmCancel();
                break;
            case PAID:
                confirmRefund();
                break;
        }
    }

    @Override
    public void onRightButton() {
        // Only ORDER and SENT give the right button an action, matching the labels set in
        // bindOrderDetail.
        switch (PFGoodsOrderStatus.valueOf(itemTrade.status)) {
            case ORDER:
                payOrder();
                break;
            case SENT:
                confirmReceive();
                break;
        }
    }

    private void confirmCancel() {
        // cancelOrder runs only when the user confirms; dismissing the dialog leaves the order
        // untouched.
        showAlertDialog("提示", "确定要取消吗？", new OnEnsureListener() {
            @Override
            public void ensure(boolean inSure) {
                if (inSure) {
                    cancelOrder();
                }
            }
        });
    }

    private void cancelOrder() {

        // The flag is raised before the request is sent, so the shared callbacks treat this reply
        // as an action result.
        operationPending = true;
        showLoadingDialog("操作中...");
        String url = PFInterface.cancelTradeUrl();

        // The body is {"id": <order id>}; the refund and receive requests send the same body to
        // their own URLs.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", itemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", this));
    }

    private void payOrder() {
        // Sets no pending flag; the payment outcome comes back through onActivityResult instead of
        // the network callbacks.
        startActivityForResult(PFGoodsOrderPayActivity.createIntent(this, itemTrade.id, false), requestCode);
    }

    private void confirmRefund() {
        // Uses the server's refund tip when options supplies one, and the default question
        // otherwise.
        showAlertDialog("提示", options != null && options.refundTips != null ? options.refundTips : "确定要退款吗？", new OnEnsureListener() {
            @Override
            public void ensure(boolean inSure) {
                if (inSure) {
                    refundOrder();
                }
            }
        });
    }

    private void refundOrder() {

        // Same flow as cancelOrder: raise the flag, show the dialog, then POST the order id.
        operationPending = true;
        showLoadingDialog("操作中...");
        String url = PFInterface.refundTradeUrl();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", itemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", this));
    }

    private void confirmReceive() {
        showAlertDialog("提示", "确定收到商品了吗？", new OnEnsureListener() {
            @Override
            public void ensure(boolean inSure) {
                if (inSure) {
                    receiveOrder();
                }
            }
        });
    }

    private void receiveOrder() {

        // Same flow as cancelOrder, sent to the received-trade URL.
        operationPending = true;
        showLoadingDialog("操作中...");
        String url = PFInterface.receivedTradeUrl();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", itemTrade.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", this));
    }

    private void sendOrderChangedBroadcast() {
        // Sends a global broadcast with this action string after each successful user action, to
        // announce that the order changed.
        Intent broadIntent = new Intent("NOTIFICATION_ORDER_CHANGED");
        sendBroadcast(broadIntent);
    }


    // the details are shown in the list header; the list itself has no rows
    class OrderDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A count of 0 means the list never asks for rows, so getView's null return is never
            // used and only the header is drawn.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment passes RESULT_OK on to this activity's caller and reruns
        // initEvents, which replaces the adapter and refreshes the status; any other result is
        // ignored.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            setResult(RESULT_OK);
            initEvents();
        }
    }
}
