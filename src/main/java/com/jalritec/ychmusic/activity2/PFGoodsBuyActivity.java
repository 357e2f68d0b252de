/*
 * Lets the user buy one goods item. It builds one input cell per delivery field listed in
 * goodsOptions, enables the submit button only while every required field has text, and shows a
 * total price that follows the chosen quantity and the user's VIP status. On submit it posts the
 * order as JSON; a successful reply is parsed into ItemTrade and Options, handed to
 * PFGoodsOrderPayActivity, and this screen closes. Field inputs are kept in the static savedInputs
 * map, restored from PreferenceHelper when the screen opens, and written back to preferences only
 * when the header's left button is pressed. The nested Parcelable classes carry the order reply to
 * the pay screen.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.CourseScrollView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumView;
import com.jalritec.common.VerticalScrollView;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.OnScrollListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.zennerel.appconfig.AppSettings;

import data.access.prefs.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFGoodsBuyActivity extends BaseActivity implements TextWatcher, View.OnClickListener, PFHeader.PFHeaderListener, PFNumView.NumChangeListener {
    /**
     * Set in onCreate and cleared in onDestroy, so other code can reach the live screen through
     * it. It is null when no instance exists.
     */
    public static PFGoodsBuyActivity instance = null;
    private PFHeader header;
    private Button submitButton;
    private TextView totalPrice;
    private String totalPriceText;
    private View onsaleLayout;
    private TextView onsaleValue;

    private PFNumView numView;
    private int goodsId;
    private PFConvertActivity.Bean goods;
    private PFGoodsDetailActivity.Options goodsOptions;
    private HtmlView contentView = null;
    /**
     * Stays 0 unless the user is VIP; updateOnsalePrice then fills it from goods.onsaleValeuRmb().
     * isOnsale treats only values strictly between 0 and 1 as a discount.
     */
    float discount = 0;

    private ItemTrade itemTrade = null;
    private Options tradeOptions = null;

    /**
     * Keyed by express.field. If two entries share a field name, the later one replaces the
     * earlier one here and in inputViews, but both cells stay in the layout.
     */
    private HashMap<String, PFGoodsDetailActivity.Express> expressMap = new HashMap<>();
    private LinearLayout expressLayout = null;
    /**
     * Stays false while initViews restores the cells, so afterTextChanged then only updates the
     * button and does not write savedInputs. It becomes true only when goodsOptions supplied an
     * express list.
     */
    private boolean expressInitialized = false;

    private VerticalScrollView scrollView = null;

    /**
     * savedInputs is static, so it outlives this activity and is shared by every instance in the
     * process. Both maps are keyed by the express field name.
     */
    private HashMap<String, EditText> inputViews = new HashMap<>();
    private static HashMap<String, String> savedInputs = new HashMap<>();

    private TextView goodsTitle;
    private TextView goodsPrice;
    private TextView goodsLeft;

    /**
     * goods must be non-null because its id is read here. onCreate reads the id back as an int
     * with a default of 0.
     */
    public static Intent createIntent(Context context, PFConvertActivity.Bean goods, PFGoodsDetailActivity.Options goodsOptions) {
        Intent intent = new Intent();
        intent.setClass(context, PFGoodsBuyActivity.class);
        intent.putExtra("INTENT_PARAM_GOODS", goods);
        intent.putExtra("INTENT_PARAM_GOODS_ID", Integer.valueOf(goods.id));
        intent.putExtra("INTENT_PARAM_GOODS_OPTIONS", goodsOptions);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent intent = getIntent();
        // All three extras are read only when the goods extra is present, and createIntent always
        // sets it.
        if (intent.hasExtra("INTENT_PARAM_GOODS")) {
            goods = (PFConvertActivity.Bean) intent.getParcelableExtra("INTENT_PARAM_GOODS");
            goodsId = intent.getIntExtra("INTENT_PARAM_GOODS_ID", 0);
            goodsOptions = (PFGoodsDetailActivity.Options) intent.getParcelableExtra("INTENT_PARAM_GOODS_OPTIONS");
        }
        // The layout must be inflated before initViews looks up views. initViews must run before
        // initEvents, which attaches listeners to header, submitButton and numView.
        // updateOnsalePrice reads numView, so it must come after both.
        setContentView(R.layout.activity_pfgoods_buy);
        initViews();
        initEvents();
        updateOnsalePrice();
        refresh();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Only recomputes the discount banner and the total. The discount and the total are the only
     * values here that depend on VIP state.
     */
    private void refresh() {
        updateOnsalePrice();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.registerActivity_header);
        header.setDefaultTitle("填写购买信息", "");
        submitButton = (Button) findViewById(R.id.button_login_activity_main);

        expressLayout = (LinearLayout) findViewById(R.id.express_layout);

        if (goodsOptions != null && goodsOptions.express != null && expressLayout != null) {
            for (int i = 0; i < goodsOptions.express.size(); i++) {
                PFGoodsDetailActivity.Express express = goodsOptions.express.get(i);
                expressMap.put(express.field, express);
                // Each cell is inflated with no parent and then added to expressLayout below, so
                // the cells appear in the order of goodsOptions.express.
                View linearLayout = getLayoutInflater().inflate(R.layout.layout_express_cell, null, false);
                EditText editField = (EditText) linearLayout.findViewById(R.id.input_field);
                // The tag holds the field name. afterTextChanged compares the tag with the map key
                // before saving the text.
                editField.setTag(express.field);
                // The listener is attached before setText below, so restoring a saved value also
                // runs afterTextChanged.
                editField.addTextChangedListener(this);
                inputViews.put(express.field, editField);
                // express.type must be non-null. Types other than the two checked here keep the
                // line mode set by the layout.
                if (express.type.equals("textfield")) {
                    editField.setSingleLine(true);
                } else if (express.type.equals("text")) {
                    editField.setSingleLine(false);
                }
                // Falls back to the title as the hint when the placeholder is null or empty.
                if (express.placeholder != null && !express.placeholder.isEmpty()) {
                    editField.setHint(express.placeholder);
                } else {
                    editField.setHint(express.title);
                }
                expressLayout.addView(linearLayout);
                // Refresh remembered inputs from the stored preferences
                String key = express.field;
                // A non-empty stored preference replaces the in-memory value. An empty preference
                // leaves whatever savedInputs already holds from earlier in the process.
                if (!TextUtils.isEmpty(PreferenceHelper.getString(this, key, ""))) {
                    savedInputs.put(key, PreferenceHelper.getString(this, key, ""));
                }
                if (savedInputs.get(express.field) != null) {
                    editField.setText(savedInputs.get(express.field));
                }
                // Called directly so the button state is right even when no saved text was set.
                // The Editable argument is never read, so passing null is harmless.
                afterTextChanged(null);
            }
            expressInitialized = true;
        }

        goodsTitle = (TextView) findViewById(R.id.goods_title);
        goodsPrice = (TextView) findViewById(R.id.goods_price);
        goodsLeft = (TextView) findViewById(R.id.goods_left);
        numView = (PFNumView) findViewById(R.id.goods_num);
        totalPrice = (TextView) findViewById(R.id.total_price);
        onsaleLayout = findViewById(R.id.layout_onsale);
        onsaleValue = (TextView) findViewById(R.id.value_onsale);

        contentView = (HtmlView) findViewById(R.id.content);
        final InstrumentedDraweeView instrumentedDraweeView = (InstrumentedDraweeView) findViewById(R.id.item_pic);
        // post delays this until after layout, so getWidth returns the measured width. A square
        // image of width by width is then requested. For example, a 300-pixel-wide view asks for a
        // 300x300 attachment.
        instrumentedDraweeView.post(new Runnable() {
            @Override
            public void run() {
                int width = instrumentedDraweeView.getWidth();
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(goods.icon, new PFInterface.Size(width, width)))).build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(instrumentedDraweeView.getController())
                        .setControllerListener(instrumentedDraweeView.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                instrumentedDraweeView.setController(controller);
            }
        });
        goodsTitle.setText(goods.title);
        boolean vipEnabled = AccountInfoManager.sharedManager().isVip();
        // The formatted amount is split at the decimal point. If it is "12.50", the first setText
        // shows "12元" and the second replaces it with a large "12" followed by a small ".50元".
        // Java's split returns an empty array only when the text is nothing but dots; in that case
        // the raw rmb string is shown instead.
        String[] priceSort = NumberFormatUtil.formatAmountFixed(Double.valueOf(goods.rmb)).split("\\.");
        String formatedPrice = "";
        if (priceSort.length > 0) {
            formatedPrice = priceSort[0];
        } else {
            formatedPrice = goods.rmb;
        }
        goodsPrice.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", formatedPrice) + "</font></big>元"));
        if (priceSort.length > 1) {
            goodsPrice.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + priceSort[0] + "</font></big><font color='" + getResources().getColor(R.color.price) + "'>." +priceSort[1] + "</font>元"));
        }
        // The stock count is parsed from a string and shown only when positive. Otherwise the view
        // becomes INVISIBLE and still keeps its space.
        if (goods.quantity != null && Integer.valueOf(goods.quantity) > 0) {
            goodsLeft.setText("库存: " + goods.quantity + "件");
        } else {
            goodsLeft.setVisibility(View.INVISIBLE);
        }
        // The quantity cap comes from the options' max_quantity when that is positive, and from
        // the stock count otherwise. When neither exists, numView keeps its own default.
        if (goodsOptions != null && goodsOptions.max_quantity > 0) {
            numView.setMax(Integer.valueOf(goodsOptions.max_quantity));
        } else if (goods.quantity != null) {
            numView.setMax(Integer.valueOf(goods.quantity));
        }
        if (goodsOptions != null && goodsOptions.tips != null) {
            // The tips arrive HTML-escaped. They are unescaped first so HtmlView renders the
            // markup instead of showing entities.
            String tips = StringEscapeUtils.unescapeHtml4(goodsOptions.tips).toString();
            contentView.loadHtml("<div>" + tips + "</div>");
        }
        scrollView = (VerticalScrollView) findViewById(R.id.scroll_view);
        scrollView.setScrollViewListener(new OnScrollListener() {
            @Override
            public void onScrollChanged(CourseScrollView scrollView, int x, int y, int oldX, int oldY) {

            }

            @Override
            public void onScrollChanged(VerticalScrollView scrollView, int x, int y, int oldX, int oldY) {

            }
        });
        // After the delay given in milliseconds by AppSettings.shortCodeExpire, the page scrolls
        // back to the top.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        }, AppSettings.shortCodeExpire);
        // The quantity starts at 1. The total is recomputed when updateOnsalePrice calls onChanged
        // from onCreate.
        numView.setNum(1);
    }

    /**
     * For a VIP user, reads the discount fraction from goods and shows it on a ten-point scale
     * with one decimal; for example, 0.85 is shown as 8.5. The banner hides when isOnsale fails.
     * For a non-VIP user, discount keeps its earlier value, which is 0 unless set before. The
     * method ends by recomputing the total for the current quantity.
     */
    private void updateOnsalePrice() {
        boolean vipEnabled = AccountInfoManager.sharedManager().isVip();
        if (vipEnabled) {
            discount = goods.onsaleValeuRmb();
        }
        if (isOnsale()) {
            onsaleLayout.setVisibility(View.VISIBLE);
            onsaleValue.setText(String.format("会员%s折", NumberFormatUtil.formatOneDecimal(discount * 10)));
        } else {
            onsaleLayout.setVisibility(View.GONE);
        }
        onChanged(numView.getNum());

    }

    /**
     * Examples: 0.85 counts as a discount, while 0 and 1 do not.
     */
    private boolean isOnsale() {
        return discount > 0 && discount < 1;
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        submitButton.setOnClickListener(this);
        numView.setListener(this);
    }

    /**
     * Text made only of whitespace counts as blank, because it is trimmed first. editText must be
     * non-null.
     */
    private boolean isBlank(EditText editText) {
        String value = editText.getText().toString().trim();
        if (value == null || value.length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login_activity_main:
                submitOrder();
                break;
        }
    }

    /**
     * Builds the order JSON from the user id, the item id, a unit price, the quantity and one
     * trimmed value per delivery field. Required fields are checked in HashMap iteration order,
     * not display order. At the first blank one the method shows a toast and returns before any
     * request is sent. A JSONException is only logged, and the request is still sent with whatever
     * was added.
     */
    private void submitOrder() {
        String url = PFInterface.itemTradeOrderUrl();
        boolean vipEnabled = AccountInfoManager.sharedManager().isVip();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("itemId", goods.id);
            // A VIP user is charged rmb_vip only when it parses to a value above 0; otherwise rmb
            // is used. The value is sent as the original string, not the parsed number.
            jsonObject.put("price", vipEnabled && Double.valueOf(goods.rmb_vip) > 0 ? goods.rmb_vip : goods.rmb);
            jsonObject.put("quantity", numView.getNum());
            for (Map.Entry<String, PFGoodsDetailActivity.Express> entry : expressMap.entrySet()) {
                String key = entry.getKey();
                PFGoodsDetailActivity.Express value = entry.getValue();
                EditText editText = inputViews.get(key);
                if (value.required != 0 && isBlank(editText)) {
                    showCustomToast("请填写" + value.title);
                    return;
                }
                jsonObject.put(value.field, editText.getText().toString().trim());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("PFGoodsBuyActivity", "jsonStr = " + jsonObject.toString());
        showLoadingDialog("正在提交订单");
        // The POST runs asynchronously. The loading dialog shown above is dismissed in each
        // callback path.
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance caller, String result, String resultUrl) {
                Log.i("PFGoodsBuyActivity", "url = " + resultUrl + ", msg = " + result);
                dismissLoadingDialog();
                try {
                    JSONObject json = new JSONObject(result);
                    // optInt returns 0 when errorCode is missing, so a reply without it is treated
                    // as success.
                    int errorCode = json.optInt("errorCode");
                    if (errorCode == 0) {
                        Gson gson = new Gson();
                        // isNull is true for a missing key as well as an explicit JSON null.
                        if (!json.isNull("itemTrade")) {
                            itemTrade = gson.fromJson(json.optJSONObject("itemTrade").toString(), ItemTrade.class);
                            // This recomputes the banner and the total from goods and numView;
                            // itemTrade itself is not read there.
                            updateOnsalePrice();
                        }
                        if (!json.isNull("options")) {
                            tradeOptions = gson.fromJson(json.optJSONObject("options").toString(), Options.class);
                        }
                        // Both objects are needed to open the pay screen. finish then removes this
                        // screen, so going back skips it.
                        if (itemTrade != null && tradeOptions != null) {
                            startActivity(PFGoodsOrderPayActivity.createIntent(PFGoodsBuyActivity.this, itemTrade, tradeOptions, true));
                            finish();
                        } else {
                            showCustomToast("提交订单失败");
                        }
                    } else {
                        showCustomToast("失败\n" + "错误详情:" + json.optString("errorDetail"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Dismisses the dialog again, since a JSONException from new JSONObject
                    // happens after the first dismiss.
                    dismissLoadingDialog();
                    showCustomToast("提交订单失败");
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance caller, String errorMsg) {
                dismissLoadingDialog();
                showCustomToast("提交订单失败");
            }
        }));
    }

    /**
     * Only this path copies every remembered input into preferences under its field name, so
     * restored values survive a new process. The right button and a successful order do not
     * persist them.
     */
    @Override
    public void onLeftClicked() {
        Set<String> keys = savedInputs.keySet();
        for (Map.Entry<String, String> entry : savedInputs.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            PreferenceHelper.put(this, key, value);
        }

        finish();
    }

    /**
     * Returns result code 100 to the caller. Unlike the left button, it does not write savedInputs
     * to preferences.
     */
    @Override
    public void onRightClicked() {
        setResult(100);
        finish();
    }

    /* TextWatcher */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Rechecks every field on each edit, whatever the argument is. The button is enabled only when
     * each required field is non-blank; with no delivery fields it is always enabled. Once setup
     * is done, each field's untrimmed text is copied into savedInputs.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean isAllSatisfied = true;
        for (Map.Entry<String, PFGoodsDetailActivity.Express> entry : expressMap.entrySet()) {
            String key = entry.getKey();
            PFGoodsDetailActivity.Express value = entry.getValue();
            EditText editText = inputViews.get(key);
            if (value.required != 0 && isBlank(editText)) {
                isAllSatisfied = false;
            }
            if (editText != null && expressInitialized) {
                String content = (String)editText.getTag();
                String editTextContent = editText.getText().toString();
                if (content.equals(key)) {
                    savedInputs.put(key, editTextContent);
                }
            }
        }
        submitButton.setEnabled(isAllSatisfied);
    }

    /* NumChangeListener */
    @Override
    public void onChanged(int num) {
        boolean vipEnabled = AccountInfoManager.sharedManager().isVip();
        double fPrice = 0;
        if (vipEnabled) {
            if (goods.isOnsaleRmb()) {
                fPrice = Double.valueOf(goods.rmb_vip);
            } else {
                fPrice = Double.valueOf(goods.rmb);
            }
        } else {
            fPrice = Double.valueOf(goods.rmb);
        }
        totalPriceText = NumberFormatUtil.formatAmount(fPrice * num);
        totalPrice.setText(String.format("%s元", totalPriceText));
    }


    /**
     * One payment choice inside Options. writeToParcel and the Parcel constructor must read and
     * write the fields in the same order, or the values shift.
     */
    public static class PayOptions implements Parcelable {
        public String pay_channel;
        public String title;
        public int icon;
        public String details;

        public PayOptions() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.pay_channel);
            dest.writeString(this.title);
            dest.writeInt(this.icon);
            dest.writeString(this.details);
        }

        protected PayOptions(Parcel in) {
            this.pay_channel = in.readString();
            this.title = in.readString();
            this.icon = in.readInt();
            this.details = in.readString();
        }

        /**
         * Android uses this creator to rebuild instances and arrays from a Parcel.
         */
        public static final Creator<PayOptions> CREATOR = new Creator<PayOptions>() {
            @Override
            public PayOptions createFromParcel(Parcel source) {
                return new PayOptions(source);
            }

            @Override
            public PayOptions[] newArray(int size) {
                return new PayOptions[size];
            }
        };
    }

    /**
     * Holds the reply's options object, which Gson fills by field name and which is passed on to
     * the pay screen. Its payOptions list goes through writeTypedList and createTypedArrayList
     * with PayOptions.CREATOR, so both sides must keep the same field order.
     */
    public static class Options implements Parcelable {
        public ArrayList<PayOptions> payOptions;
        public ArrayList<String> rejectReasons;
        public String payTips;
        public String refundTips;
        public String expressTrackingLink;
        public String serviceLink;

        public Options() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(this.payOptions);
            dest.writeStringList(this.rejectReasons);
            dest.writeString(this.payTips);
            dest.writeString(this.refundTips);
            dest.writeString(this.expressTrackingLink);
            dest.writeString(this.serviceLink);
        }

        protected Options(Parcel in) {
            this.payOptions = in.createTypedArrayList(PayOptions.CREATOR);
            this.rejectReasons = in.createStringArrayList();
            this.payTips = in.readString();
            this.refundTips = in.readString();
            this.expressTrackingLink = in.readString();
            this.serviceLink = in.readString();
        }

        /**
         * Android uses this creator to rebuild Options from a Parcel.
         */
        public static final Creator<Options> CREATOR = new Creator<Options>() {
            @Override
            public Options createFromParcel(Parcel source) {
                return new Options(source);
            }

            @Override
            public Options[] newArray(int size) {
                return new Options[size];
            }
        };
    }

    /**
     * The trade record from the order reply. Gson fills it by matching JSON keys to these
     * snake_case field names, so renaming a field stops it from being filled. Every scalar is kept
     * as a String.
     */
    public static class ItemTrade implements Parcelable {
        public String id;
        public String trade_id;
        public String item_id;
        public String user_id;
        public String status;
        public String quantity;
        public String price;
        public String total_fee;
        public String attributes;
        public String remark;
        public String addressee;
        public String address;
        public String telephone;
        public String expire;
        public String pay_channel;
        public String pay_id;
        public String purchase_date;
        public String send_date;
        public String express_company;
        public String express_number;
        public String received_date;
        public String create_time;
        public String modify_time;
        public Item item;
        public Express express;

        public ItemTrade() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.trade_id);
            dest.writeString(this.item_id);
            dest.writeString(this.user_id);
            dest.writeString(this.status);
            dest.writeString(this.quantity);
            dest.writeString(this.price);
            dest.writeString(this.total_fee);
            dest.writeString(this.attributes);
            dest.writeString(this.remark);
            dest.writeString(this.addressee);
            dest.writeString(this.address);
            dest.writeString(this.telephone);
            dest.writeString(this.expire);
            dest.writeString(this.pay_channel);
            dest.writeString(this.pay_id);
            dest.writeString(this.purchase_date);
            dest.writeString(this.send_date);
            dest.writeString(this.express_company);
            dest.writeString(this.express_number);
            dest.writeString(this.received_date);
            dest.writeString(this.create_time);
            dest.writeString(this.modify_time);
            // writeParcelable also writes the class name, so the constructor below reads each
            // nested object back with that class's loader. A null item or express round-trips as
            // null.
            dest.writeParcelable(this.item, 0);
            dest.writeParcelable(this.express, 0);
        }

        protected ItemTrade(Parcel in) {
            this.id = in.readString();
            this.trade_id = in.readString();
            this.item_id = in.readString();
            this.user_id = in.readString();
            this.status = in.readString();
            this.quantity = in.readString();
            this.price = in.readString();
            this.total_fee = in.readString();
            this.attributes = in.readString();
            this.remark = in.readString();
            this.addressee = in.readString();
            this.address = in.readString();
            this.telephone = in.readString();
            this.expire = in.readString();
            this.pay_channel = in.readString();
            this.pay_id = in.readString();
            this.purchase_date = in.readString();
            this.send_date = in.readString();
            this.express_company = in.readString();
            this.express_number = in.readString();
            this.received_date = in.readString();
            this.create_time = in.readString();
            this.modify_time = in.readString();
            this.item = in.readParcelable(Item.class.getClassLoader());
            this.express = in.readParcelable(Express.class.getClassLoader());
        }

        /**
         * Android uses this creator to rebuild ItemTrade from a Parcel.
         */
        public static final Creator<ItemTrade> CREATOR = new Creator<ItemTrade>() {
            @Override
            public ItemTrade createFromParcel(Parcel source) {
                return new ItemTrade(source);
            }

            @Override
            public ItemTrade[] newArray(int size) {
                return new ItemTrade[size];
            }
        };
    }

    /**
     * The item nested inside an ItemTrade. Its four strings are parcelled in declaration order.
     */
    public static class Item implements Parcelable {
        public String title;
        public String icon;
        public String type;
        public String details;

        public Item() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.type);
            dest.writeString(this.details);
        }

        protected Item(Parcel in) {
            this.title = in.readString();
            this.icon = in.readString();
            this.type = in.readString();
            this.details = in.readString();
        }

        /**
         * Android uses this creator to rebuild Item from a Parcel.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    /**
     * The express object nested inside an ItemTrade. It is a separate type from
     * PFGoodsDetailActivity.Express, which describes the input fields.
     */
    public static class Express implements Parcelable {
        public String name;
        public String com;
        public String icon;

        public Express() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.com);
            dest.writeString(this.icon);
        }

        protected Express(Parcel in) {
            this.name = in.readString();
            this.com = in.readString();
            this.icon = in.readString();
        }

        /**
         * Android uses this creator to rebuild Express from a Parcel.
         */
        public static final Creator<Express> CREATOR = new Creator<Express>() {
            @Override
            public Express createFromParcel(Parcel source) {
                return new Express(source);
            }

            @Override
            public Express[] newArray(int size) {
                return new Express[size];
            }
        };
    }

    /**
     * Each constant carries a display name. toString returns that name instead of the constant
     * name.
     */
    enum PayType {
        Rmb("余额"),
        Coin("约豆"),
        NULL("");

        private String name;

        public String getName() {
            return name;
        }

        PayType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Matches display names, unlike the built-in valueOf, which matches constant names. Any
         * other string gives NULL, and a null argument throws NullPointerException at str.equals.
         */
        public static PayType ValueOf(String str) {
            if (str.equals("余额")) {
                return Rmb;
            }
            if (str.equals("约豆")) {
                return Coin;
            }
            return NULL;
        }
    }
}
