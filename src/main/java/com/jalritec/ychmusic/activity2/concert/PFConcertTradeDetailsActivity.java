/*
 * Shows one concert ticket order. The screen shows the concert summary, ticket counts, an optional
 * sender, a QR code drawn on the device from the order's link, the gifted sub-orders and HTML
 * tips. The order comes either as a parcelled Bean, which is drawn at once, or as a bare id. In
 * both cases the auto-refresh started in initEvents calls loadTradeDetail, and its response
 * replaces tradeBean and options before bindData redraws the screen. bindData, GiftAdapter and the
 * header's right button all read the shared tradeBean and options fields. The nested Parcelable
 * classes carry the order between screens and are also the Gson targets for the server response.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticListView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateFormats;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFConcertTradeDetailsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    /**
     * Id sent to the trade endpoint. It stays 0 when the intent carries neither extra, so the
     * request then asks for order 0.
     */
    private int orderId;

    private PFHeader header;

    private OrderItemHolder itemHolder;
    private ScrollView scrollView;

    private TextView quantityView, quantityChildView, phoneView;
    private TextView orderIdView;
    private TextView parentNameView;
    private ImageView qrPhotoView;
    private TextView qrIdView;
    private HtmlView tipsView;
    private StaticListView giftListView;

    private AutoSwipeRefreshLayout refreshLayout;

    /**
     * Null until the intent supplies a bean or a response holds "concertTrade". Every view-binding
     * path checks it first.
     */
    private Bean tradeBean;
    /**
     * Filled only from the response's "options" object. Until then the tips stay empty and the
     * customer-service button does nothing.
     */
    private OptionsBean options;
    /**
     * Optional raw query fragment from the intent, appended to the trade URL after an ampersand.
     */
    private String attach;

    /**
     * Opens the screen with only an id, so nothing about the order is drawn until the first
     * network response arrives.
     */
    public static Intent buildIntentByOrderId(Context context, int orderId) {
        Intent intent = new Intent(context, PFConcertTradeDetailsActivity.class);
        intent.putExtra("CONCERT_ORDER_ID", orderId);
        return intent;
    }

    /**
     * Opens the screen with a full order, so bindData can draw it before the refresh finishes. The
     * bean travels through the Parcelable code below.
     */
    public static Intent buildIntentByBean(Context context, Bean bean) {
        Intent intent = new Intent(context, PFConcertTradeDetailsActivity.class);
        intent.putExtra("CONCERT_ORDER_DATA", bean);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcert_trade_details);
        // The bean extra wins when both extras are present, and the id is then taken from the
        // bean.
        if (getIntent().hasExtra("CONCERT_ORDER_DATA")) {
            tradeBean = getIntent().getParcelableExtra("CONCERT_ORDER_DATA");
            // The bean's id must be a decimal integer string. Integer.valueOf throws
            // NumberFormatException otherwise, and a null id fails as well.
            orderId = Integer.valueOf(tradeBean.id);
        } else if (getIntent().hasExtra("CONCERT_ORDER_ID")){
            orderId = getIntent().getIntExtra("CONCERT_ORDER_ID", 0);
        }

        // Read before initEvents starts the auto-refresh, because loadTradeDetail uses it to build
        // the URL.
        attach = getIntent().getStringExtra("attach");
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        // The right header slot is widened to wrap its content so the button can hold both an icon
        // and a text label.
        LinearLayout right = (LinearLayout) header.findViewById(R.id.header_layout_right);
        right.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        header.getmRightBtn().setText("联系客服");
        Drawable drawable = getResources().getDrawable(R.drawable.icon_kefu);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its intrinsic minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        header.getmRightBtn().setCompoundDrawables(drawable, null, null, null);
        header.setDefaultTitle("订单详情", "");
        header.setListener(this);

        scrollView = (ScrollView) findViewById(R.id.scroll);
        itemHolder = new OrderItemHolder();
        itemHolder.photo = (InstrumentedDraweeView) findViewById(R.id.photo);
        itemHolder.name = (TextView) findViewById(R.id.name);
        itemHolder.num = (TextView) findViewById(R.id.num);
        itemHolder.price = (TextView) findViewById(R.id.price);
        itemHolder.status = (TextView) findViewById(R.id.status);
        itemHolder.button = (Button) findViewById(R.id.button);

        orderIdView = (TextView) findViewById(R.id.option_order_id);
        quantityView = (TextView) findViewById(R.id.option_order_quantity);
        quantityChildView = (TextView) findViewById(R.id.option_order_quantity_child);
        phoneView = (TextView) findViewById(R.id.option_order_phone);
        parentNameView = (TextView) findViewById(R.id.option_order_parent_name);

        qrPhotoView = (ImageView) findViewById(R.id.concert_qr_photo);
        qrIdView = (TextView) findViewById(R.id.concert_qr_id);
        tipsView = (HtmlView) findViewById(R.id.common_tips);
        giftListView = (StaticListView) findViewById(R.id.concert_gift_lists);
        giftListView.setAdapter(new GiftAdapter());

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);

        findViewById(R.id.order_layout).setClickable(true);
        // The concert page opens only once a bean is known. The full concert object is used when
        // present, otherwise concert_id parsed as an int. A screen opened by id does nothing on
        // tap until the response arrives.
        findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tradeBean != null && tradeBean.concert != null) {
                    startActivity(PFConcertDetailWebActivity.createIntent(PFConcertTradeDetailsActivity.this,
                            tradeBean.concert));
                } else if (tradeBean != null && !TextUtils.isEmpty(tradeBean.concert_id)) {
                    startActivity(PFConcertDetailWebActivity.createIntent(PFConcertTradeDetailsActivity.this,
                            Integer.valueOf(tradeBean.concert_id)));
                }
            }
        });
        // The first bind draws an intent-supplied bean right away. For an id-only launch tradeBean
        // is null, so this only leaves the layout's defaults.
        bindData();
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        // Pull-to-refresh and the automatic refresh below share one path, so each refresh reissues
        // the trade request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTradeDetail();
            }
        });
        // Starts the spinner and triggers onRefresh, which makes the first load happen without
        // user action.
        refreshLayout.autoRefresh();
    }

    public void onBuy(View view) {
    }

    /**
     * Pushes tradeBean and options into the views. It is safe to call with either one null, and it
     * runs again after every response, including failed ones, so it shows whatever state the
     * fields hold at that moment.
     */
    private void bindData() {
        if (tradeBean != null && tradeBean.concert != null) {
            itemHolder.name.setText(tradeBean.concert.title);
            itemHolder.num.setText(DateUtil.formatToMinute(tradeBean.concert.show_time));
            itemHolder.price.setText(tradeBean.concert.location);
            // The status text is set first. For PAID or FINISHED orders it is then replaced by the
            // paid total in red. The other statuses keep the enum's text and the layout's colour.
            itemHolder.status.setText(PFGoodsOrderStatus.ValueOf(tradeBean.status).toString());
            if (PFGoodsOrderStatus.ValueOf(tradeBean.status) == PFGoodsOrderStatus.PAID
                    || PFGoodsOrderStatus.ValueOf(tradeBean.status) == PFGoodsOrderStatus.FINISHED) {
                itemHolder.status.setText("实际付款:" + tradeBean.total_fee + "元");
                itemHolder.status.setTextColor(getResources().getColor(R.color.state_red));
            }
            updateButtonState(itemHolder.button, tradeBean.concert);

            InstrumentedDraweeView photo = itemHolder.photo;
            // Requests the icon at the same square pixel size as the view. The concert's icon
            // field must parse as an int to build the attachment URL.
            int size = (int) (getResources().getDimension(R.dimen.photo_vactor_size_normal));
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(tradeBean.concert.icon), new PFInterface.Size(size, size)))).build();
            // Passing the old controller lets Fresco reuse it when the same view is bound again on
            // refresh.
            photo.setController(Fresco
                    .newDraweeControllerBuilder().setImageRequest(request)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener()).setAutoPlayAnimations(true)
                    .build());

            orderIdView.setText(tradeBean.trade_id);
            quantityView.setText(tradeBean.quantity + "张");
            // The child row is only ever shown, never hidden here. Once a response reports child
            // tickets, the row stays visible.
            if (tradeBean.isChildEnable()) {
                quantityChildView.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_child).setVisibility(View.VISIBLE);
                quantityChildView.setText(tradeBean.quantity_child + "张");
            }
            // A parent trade means the tickets were sent by someone else. Its user must be
            // non-null, because the nickname is read without a check.
            if (tradeBean.isSenderEnable()) {
                findViewById(R.id.layout_parent_user).setVisibility(View.VISIBLE);
                parentNameView.setVisibility(View.VISIBLE);
                parentNameView.setText(tradeBean.parentTrade.getUser().nickname);
            }

            // An empty or null link hides the QR block, and the identification code text is set
            // either way.
            showQrCode(tradeBean.qrcode_link);
            qrIdView.setText("识别码: " + tradeBean.code);

            // The gift section is hidden for both a null list and an empty list, which matches
            // GiftAdapter returning a count of 0.
            if (tradeBean.subTrades == null || tradeBean.subTrades.size() == 0)
                findViewById(R.id.gift_layout).setVisibility(View.GONE);
            else findViewById(R.id.gift_layout).setVisibility(View.VISIBLE);
        }
        // The tips arrive HTML-escaped. They are unescaped into markup and wrapped in one div
        // before HtmlView renders them.
        if (options != null && !TextUtils.isEmpty(options.tradeTips)) {
            String allzz = StringEscapeUtils.unescapeHtml4(options.tradeTips);
            tipsView.loadHtml("<div>" + allzz + "</div>");
        }
    }

    /**
     * Picks the button state from three server timestamps compared with the device clock. For
     * example, with begin 10:00, end 12:00 and show 20:00, a time of 11:00 shows the sign-up
     * label, 15:00 hides the button, and after 20:00 only a FINISHED or FAILED concert shows the
     * gray ended label.
     */
    private void updateButtonState(TextView button, PFConcertDetailActivity.Bean concert) {
        // A timestamp that fails to parse stays 0. If all three are 0, each time test fails and
        // only the concert status decides the result.
        long begin_time = 0, end_time = 0, show_time = 0;
        try {
            begin_time = DateFormats.DATE_TIME.parse(concert.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            end_time = DateFormats.DATE_TIME.parse(concert.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            show_time = DateFormats.DATE_TIME.parse(concert.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime < begin_time) {
            button.setVisibility(View.GONE);
        } else if (currentTime >= begin_time && currentTime < end_time) {
            button.setVisibility(View.VISIBLE);

            // Both the financing branch and the plain branch use the same blue background. Only
            // the label differs, and it depends on whether a financing concert is still in
            // FINANCING.
            if ("1".equals(concert.is_financing)) {
                if ("FINANCING".equals(concert.status)) {
                    button.setText("筹资中");
                    button.setBackgroundResource(R.drawable.shape_status_blue_bg);
                } else {
                    button.setText("报名中");
                    button.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
            } else {
                button.setText("报名中");
                button.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }
        } else if (currentTime >= end_time && currentTime < show_time) {
            button.setVisibility(View.GONE);
        } else if ("FINISHED".equals(concert.status) || "FAILED".equals(concert.status)) {
            button.setVisibility(View.VISIBLE);
            button.setText("已结束");
            button.setBackgroundResource(R.drawable.shape_status_gray_bg);
        } else button.setVisibility(View.GONE);
    }

    /**
     * Encodes the link as a QR code sized to the image view and paints it pixel by pixel into a
     * bitmap.
     */
    private void showQrCode(String strContent) {
        try {
            // A null or empty link hides the QR container and returns before any encoding.
            if (strContent == null || "".equals(strContent) || strContent.length() < 1) {
                findViewById(R.id.qr_layout).setVisibility(View.GONE);
                return;
            }
            findViewById(R.id.qr_layout).setVisibility(View.VISIBLE);
            // The UTF-8 hint lets links with non-ASCII characters encode without loss.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // Sizes come from layout params, so the layout must give the image view fixed pixel
            // dimensions. MATCH_PARENT and WRAP_CONTENT are negative constants.
            int w = qrPhotoView.getLayoutParams().width;
            int h = qrPhotoView.getLayoutParams().height;
            //生成二维矩阵,编码时指定大小
            BitMatrix matrix = new QRCodeWriter().encode(strContent, BarcodeFormat.QR_CODE, w, h, hints);
            //二维矩阵转为一维像素数组,也就是一直横着排了
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (matrix.get(x, y)) {
                        // Row-major index. With w = 200, the module at x = 3, y = 2 lands at 2 *
                        // 200 + 3 = 403.
                        pixels[y * w + x] = Color.BLACK;
                    } else {
                        pixels[y * w + x] = Color.WHITE;
                    }
                }
            }
            // ARGB_8888 holds the full black and white colour ints. A stride of w matches the
            // row-major pixel array filled above.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            qrPhotoView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the trade URL for orderId and starts a GET request tagged "freshRequestTag", which
     * onRequestSuccess checks before it parses the body.
     */
    private void loadTradeDetail() {
        String url = PFInterface.concertTradeUrl(orderId);
        // With attach "a=1", the URL becomes the trade URL followed by "&a=1". No separator check
        // is made.
        if (!TextUtils.isEmpty(attach))
            url = String.format("%s&%s", url, attach);
        // The task is registered through putNetworkTask and reports back to this activity's
        // RoboSpiceInterface callbacks.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFConcertTradeDetailsActivity.this, url, 74,
                "freshRequestTag", 0, PFConcertTradeDetailsActivity.this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        // Callbacks may arrive off the main thread, so all view work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                try {
                    JSONObject object = new JSONObject(msg);
                    // optInt returns 0 when "errorCode" is absent, so a body without that key is
                    // treated as success.
                    if (object.optInt("errorCode") == 0) {// 正常拉取
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            Gson gson = new Gson();
                            // isNull is true both for a missing key and for a JSON null, so the
                            // previous tradeBean is kept in either case.
                            if (!object.isNull("concertTrade")) {
                                tradeBean = gson.fromJson(object.optJSONObject("concertTrade").toString(), Bean.class);
                                ((BaseAdapter) giftListView.getAdapter()).notifyDataSetChanged();
                            }
                            if (!object.isNull("options"))
                                options = gson.fromJson(object.optJSONObject("options").toString(), OptionsBean.class);

                        }
                    } else onRequestFailed(request, url);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after success, an error code or a JSON parse error, redrawing from whatever
                // tradeBean and options now hold.
                bindData();
                // Pre-cached responses leave the spinner alone, so the real response can still end
                // the refresh later.
                if (!request.isPreCache()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showAlertDialog("提示", "网络请求失败，请稍后重试");
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Nothing happens before options are loaded. After that, an empty serviceLink falls back
        // to the default service URL.
        if (options != null) {
            String link = !TextUtils.isEmpty(options.serviceLink) ? options.serviceLink : PFInterface.concertTradeServiceUrl();
            startActivity(WebViewActivity.buildIntent(this, link));
        }
    }

    /**
     * Holds the views of the order summary row so bindData and updateButtonState can reach them
     * without further lookups.
     */
    public static class OrderItemHolder {
        public InstrumentedDraweeView photo;
        public TextView name;
        public TextView num;
        public TextView price;
        public TextView status;
        public Button button;
    }

    /**
     * Lists the sub-orders of tradeBean as rows with recipient, ticket counts and claim state. It
     * reads the shared field on every call instead of keeping its own copy.
     */
    private class GiftAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no bean or a null list the count is 0, so getView is never reached with a
            // missing list.
            if (tradeBean != null && tradeBean.subTrades != null)
                return tradeBean.subTrades.size();
            else return 0;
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
            GiftUserHolder holder;
            // A recycled row is reused only if it carries a holder tag. The child views are looked
            // up again on each bind either way.
            if (convertView != null && convertView.getTag() != null) {
                holder = (GiftUserHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(PFConcertTradeDetailsActivity.this).inflate(R.layout.layout_concert_gift_user_item, null);
                holder = new GiftUserHolder();
                convertView.setTag(holder);
            }
            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.num = (TextView) convertView.findViewById(R.id.num);
            holder.numChild = (TextView) convertView.findViewById(R.id.num_child);
            holder.status = (TextView) convertView.findViewById(R.id.checkin);

            SubTrade item = tradeBean.subTrades.get(position);
            // A gift recipient's name and phone come first. If there is none, the claiming user's
            // nickname is shown with an empty phone. If both are null, the name and phone texts
            // are left as they are.
            if (item.getGiftUser() != null) {
                holder.name.setText(item.getGiftUser().getName());
                holder.phone.setText(item.getGiftUser().getPhone());
            } else if (item.getUser() != null) {
                holder.name.setText(item.getUser().nickname);
                holder.phone.setText("");
            }
            holder.num.setText("门票: " + item.quantity);
            if (item.isChildEnable()) {
                holder.numChild.setText("儿童票: " + item.quantity_child);
            } else {
                holder.numChild.setText("");
            }
            // Claim state depends only on whether a user is attached, not on the checkin field. A
            // row with no user is shown in red as unclaimed.
            if (item.getUser() == null) {
                holder.status.setText("未领取");
                holder.status.setTextColor(getResources().getColor(R.color.state_red));

            } else {
                holder.status.setText("已领取");
                holder.status.setTextColor(getResources().getColor(R.color.state_green));
            }
            return convertView;
        }
    }

    /**
     * Caches the five text views of one gift row, stored as the row's tag.
     */
    static class GiftUserHolder {
        TextView phone, name, num, numChild, status;
    }

    /**
     * Gson target for the response's "options" object. It holds the escaped tips HTML and an
     * optional service link.
     */
    class OptionsBean {
        public String tradeTips;
        public String serviceLink;
    }

    /**
     * One concert order, filled by Gson from "concertTrade" or passed in an intent. Numeric values
     * are kept as strings and parsed only where used.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String trade_id;
        public String concert_id;
        public String user_id;
        public String quantity;
        public String quantity_child;
        public String price;
        public String total_fee;
        public String expire;
        public String code;
        public String status;
        public String create_time;
        public String qrcode_link;


        public PFConcertDetailActivity.Bean concert;
        public ArrayList<SubTrade> subTrades;
        public ParentTrade parentTrade;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.quantity_child);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.expire);
            dest.writeString(this.code);
            dest.writeString(this.status);
            dest.writeString(this.create_time);
            dest.writeString(this.qrcode_link);
            dest.writeParcelable(this.concert, flags);
            // A null list is written as a marker that createTypedArrayList reads back as null, so
            // a bean without sub-trades round-trips unchanged.
            dest.writeTypedList(subTrades);
            dest.writeParcelable(this.parentTrade, flags);
        }

        public Bean() {
        }

        /**
         * True only for a positive numeric child count. For example, null or "" gives false, "0"
         * gives false and "2" gives true, while a non-numeric string throws NumberFormatException.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }

        /**
         * Only a parent trade's presence is tested. Its user may still be null.
         */
        public boolean isSenderEnable() {
            return parentTrade != null;
        }

        /**
         * Reads fields in the same order writeToParcel wrote them. The nested objects need their
         * own class loaders to be recreated.
         */
        protected Bean(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.quantity_child = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.code = in.readString();
            this.status = in.readString();
            this.create_time = in.readString();
            this.qrcode_link = in.readString();

            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
            this.subTrades = in.createTypedArrayList(SubTrade.CREATOR);
            this.parentTrade = in.readParcelable(ParentTrade.class.getClassLoader());
        }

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
    }

    /**
     * One ticket share handed on from a parent order, with either a named gift recipient, a
     * claiming user, or both.
     */
    public static class SubTrade implements Parcelable {
        private String id;
        private String parent_id;
        private String user_id;
        private String quantity;
        private String quantity_child;
        private String checkin;

        private GiftUser giftUser;
        private PFConcertDetailActivity.UserBean user;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getParent_id() {
            return parent_id;
        }

        public void setParent_id(String parent_id) {
            this.parent_id = parent_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public String getQuantity() {
            return quantity;
        }

        public void setQuantity(String quantity) {
            this.quantity = quantity;
        }

        public String getQuantity_child() {
            return quantity_child;
        }

        public void setQuantity_child(String quantity_child) {
            this.quantity_child = quantity_child;
        }

        public String getCheckin() {
            return checkin;
        }

        public void setCheckin(String checkin) {
            this.checkin = checkin;
        }

        public GiftUser getGiftUser() {
            return giftUser;
        }

        public void setGiftUser(GiftUser giftUser) {
            this.giftUser = giftUser;
        }

        public PFConcertDetailActivity.UserBean getUser() {
            return user;
        }

        public void setUser(PFConcertDetailActivity.UserBean user) {
            this.user = user;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order matches SubTrade(Parcel). The nested objects are written with flags 0
         * instead of the caller's flags.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.parent_id);
            dest.writeString(this.user_id);
            dest.writeString(this.quantity);
            dest.writeString(this.quantity_child);
            dest.writeString(this.checkin);
            dest.writeParcelable(this.giftUser, 0);
            dest.writeParcelable(this.user, 0);
        }

        public SubTrade() {
        }

        protected SubTrade(Parcel in) {
            this.id = in.readString();
            this.parent_id = in.readString();
            this.user_id = in.readString();
            this.quantity = in.readString();
            this.quantity_child = in.readString();
            this.checkin = in.readString();
            this.giftUser = in.readParcelable(GiftUser.class.getClassLoader());
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
        }

        public static final Parcelable.Creator<SubTrade> CREATOR = new Parcelable.Creator<SubTrade>() {
            @Override
            public SubTrade createFromParcel(Parcel source) {
                return new SubTrade(source);
            }

            @Override
            public SubTrade[] newArray(int size) {
                return new SubTrade[size];
            }
        };


        /**
         * Same rule as Bean.isChildEnable: only a positive numeric quantity_child counts, and a
         * non-numeric value throws.
         */
        public boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }
    }

    /**
     * Recipient details for a gifted share: name, portrait and phone, parcelled in that order.
     */
    public static class GiftUser implements Parcelable {
        private String name;
        private String portrait;
        private String phone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPortrait() {
            return portrait;
        }

        public void setPortrait(String portrait) {
            this.portrait = portrait;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.portrait);
            dest.writeString(this.phone);
        }

        public GiftUser() {
        }

        protected GiftUser(Parcel in) {
            this.name = in.readString();
            this.portrait = in.readString();
            this.phone = in.readString();
        }

        public static final Parcelable.Creator<GiftUser> CREATOR = new Parcelable.Creator<GiftUser>() {
            @Override
            public GiftUser createFromParcel(Parcel source) {
                return new GiftUser(source);
            }

            @Override
            public GiftUser[] newArray(int size) {
                return new GiftUser[size];
            }
        };
    }

    /**
     * The order a gifted ticket came from. Bean.isSenderEnable tests for it, and only its user's
     * nickname is shown.
     */
    public static class ParentTrade implements Parcelable {
        private String id;
        private String trade_id;
        private String concert_id;
        private String user_id;

        private PFConcertDetailActivity.UserBean user;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTrade_id() {
            return trade_id;
        }

        public void setTrade_id(String trade_id) {
            this.trade_id = trade_id;
        }

        public String getConcert_id() {
            return concert_id;
        }

        public void setConcert_id(String concert_id) {
            this.concert_id = concert_id;
        }

        public String getUser_id() {
            return user_id;
        }

        public void setUser_id(String user_id) {
            this.user_id = user_id;
        }

        public PFConcertDetailActivity.UserBean getUser() {
            return user;
        }

        public void setUser(PFConcertDetailActivity.UserBean user) {
            this.user = user;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The field order matches ParentTrade(Parcel). The user is written last and read back with
         * its own class loader.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.concert_id);
            dest.writeString(this.user_id);
            dest.writeParcelable(this.user, 0);
        }

        public ParentTrade() {
        }

        protected ParentTrade(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.concert_id = in.readString();
            this.user_id = in.readString();
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
        }

        public static final Parcelable.Creator<ParentTrade> CREATOR = new Parcelable.Creator<ParentTrade>() {
            @Override
            public ParentTrade createFromParcel(Parcel source) {
                return new ParentTrade(source);
            }

            @Override
            public ParentTrade[] newArray(int size) {
                return new ParentTrade[size];
            }
        };
    }
}
