/*
 * Shows one shop item in a list header: pictures, title, a price with an enlarged integer part, an
 * HTML description and a member-discount tag. The adapter below it has no rows. onCreate reads the
 * item, its id or both, plus an optional query fragment, from the Intent, builds the views and
 * requests a refresh; each refresh callback fetches the item and its purchase options. The success
 * callback rebinds the views from the parsed item and stores the options, and onBuy needs both
 * before it opens the purchase screen. A static field exposes the live screen until it is
 * destroyed.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PFBuyFooter;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPhotoViewPager;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFShare;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFConvertActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFGoodsDetailActivity extends BaseActivity implements PFBuyFooter.BuyListener, PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * Set in onCreate and cleared in onDestroy; if two screens overlap, the newer one wins and
     * destroying either one clears it.
     */
    public static PFGoodsDetailActivity instance = null;

    private PFHeader header;
    private PFPhotoViewPager photoPager;
    private TextView titleView;
    private TextView priceView;
    private HtmlView detailView;
    private Button tailButton;
    private PFBuyFooter buyFooter;
    /**
     * Stays null until a reply carries "options"; onBuy does nothing while it is null.
     */
    private Options options;

    /**
     * Package-visible because OrderResultCallback calls autoRefresh on it.
     */
    SrlListView listView;
    private GoodsDetailAdapter adapter;
    /**
     * Stays 0 when the Intent carries no id.
     */
    int goodsId;
    /**
     * Comes from the Intent or is replaced on each successful refresh; it is null until the first
     * reply when the screen was opened by id only.
     */
    PFConvertActivity.Bean goods;
    private PFShare share;

    /**
     * Raw query fragment joined to the detail URL with '&'; null means nothing is appended.
     */
    private String attach = null;

    /**
     * Passing the whole item lets bindGoods draw it before the network reply arrives.
     */
    public static Intent newIntent(Context context, PFConvertActivity.Bean c){
        Intent it = new Intent();
        it.setClass(context, PFGoodsDetailActivity.class);
        it.putExtra("INTENT_PARAM_GOODS", c);
        it.putExtra("INTENT_PARAM_GOODS_ID", Integer.valueOf(c.id));
        return it;
    }
    /**
     * Only the id is passed, so the header stays empty until the first reply.
     */
    public static Intent newIntentById(Context context, int id){
        Intent it = new Intent();
        it.setClass(context, PFGoodsDetailActivity.class);
        it.putExtra("INTENT_PARAM_GOODS_ID", id);
        return it;
    }
    public static Intent newIntentWithAttach(Context context, int id, String attach){
        Intent it = new Intent();
        it.setClass(context, PFGoodsDetailActivity.class);
        it.putExtra("INTENT_PARAM_GOODS_ID", id);
        it.putExtra("attach",attach);
        return it;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        instance = this;

        share = new PFShare(this);

        // With a full item, the id is read as well; otherwise only the id is read. Both paths
        // default the id to 0.
        if (intent.hasExtra("INTENT_PARAM_GOODS")) {
            goods = intent.getParcelableExtra("INTENT_PARAM_GOODS");
            goodsId = intent.getIntExtra("INTENT_PARAM_GOODS_ID", 0);
        } else if (intent.hasExtra("INTENT_PARAM_GOODS_ID")) {
            goodsId = intent.getIntExtra("INTENT_PARAM_GOODS_ID", 0);
        }
        // getStringExtra returns null when the extra is absent, so requestDetail then adds no
        // suffix.
        attach = intent.getStringExtra("attach");

        // These steps must run in this order: initViews calls bindGoods, which needs both the
        // layout and the goods read above.
        setContentView(R.layout.activity_pfgoods_detail);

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
        // The share button stays hidden until bindGoods finds a non-empty share link.
        header.getmRightBtn().setVisibility(View.GONE);
        header.getmRightBtn().setText("分享");
        header.setDefaultTitle("商品", "");

        listView = (SrlListView) findViewById(R.id.lv_content);

        LayoutInflater inflater = getLayoutInflater();
        View listHeadView =  inflater.inflate(R.layout.common_goodsdetail_listhead_layout, null);

        photoPager = (PFPhotoViewPager)listHeadView.findViewById(R.id.photopager);
        // The header was inflated without a parent, so it is given the list's own LayoutParams
        // type before it is added as a header row.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listHeadView.setLayoutParams(params);

        listView.addHeaderView(listHeadView);
        titleView = (TextView)listHeadView.findViewById(R.id.title);
        priceView = (TextView)listHeadView.findViewById(R.id.price);
        detailView = (HtmlView)listHeadView.findViewById(R.id.content);
        tailButton = (Button)listHeadView.findViewById(R.id.price_tail);


        // Draws an Intent-supplied item right away; when only an id was given, goods is null and
        // this does nothing.
        bindGoods();

        buyFooter = (PFBuyFooter) findViewById(R.id.im_chat_foot_ly);
        buyFooter.setListener(this);
    }

    /**
     * Runs once from initViews and again after every successful refresh, so each step overwrites
     * the earlier state instead of adding to it.
     */
    private void bindGoods(){
        if (goods != null) {

            if (TextUtils.isEmpty(goods.share_link)){
                header.getmRightBtn().setVisibility(View.GONE);
            }else{
                header.getmRightBtn().setVisibility(View.VISIBLE);
            }

            if (goods.imgs != null) {
                // imgs is a comma-separated list that becomes one pager page per entry.
                photoPager.setImages(goods.imgs.split(","));
            }

            if (!TextUtils.isEmpty(goods.title)) {
                titleView.setText(goods.title);
            }

            if (!TextUtils.isEmpty(goods.rmb)) {
                //设置富文本：整数部分放大显示
                String subtemp = NumberFormatUtil.formatAmountFixed(Double.valueOf(goods.rmb));
                // Example: a formatted "12.50" splits into "12" and "50". The first setText shows
                // a large "12" followed by 元, and the second replaces it with a large "12", then
                // ".50", then 元. With no dot, only the first form is shown.
                String[] parts = subtemp.split("\\.");
                subtemp = parts.length>0 ? parts[0] : goods.rmb;
                priceView.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", subtemp) + "</font></big>元"));
                if (parts.length > 1 ){
                    priceView.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>" + parts[0] + "</font></big><font color='" + getResources().getColor(R.color.price) +"'>" + "."+parts[1] + "</font>元"));
                }
            }
            Log.i("PFGoodsDetailActivity","text html = " + priceView.getText().toString().trim());

            if (!TextUtils.isEmpty(goods.details)) {
                // Details arrive HTML-escaped, so they are unescaped before loading and wrapped in
                // a single div.
                String html = StringEscapeUtils.unescapeHtml4(goods.details);
                detailView.loadHtml("<div>"+html+"</div>");
            }


            //会员折扣标签
            tailButton.setVisibility(goods.isOnsaleFit() ? View.VISIBLE : View.GONE);
            // The text is set even when the tag is hidden. A ratio of 0.85 is multiplied to 8.5
            // before formatting, giving the member "8.5 折" label.
            tailButton.setText(String.format("会员%s折", NumberFormatUtil.formatOneDecimal(goods.onsaleValeuFit() * 10.0f)));
            //开始计算布局
            int tail_right = findViewById(R.id.price).getMeasuredWidth();
            int tail_width = findViewById(R.id.price_tail_layout).getMeasuredWidth();
            int layout_ = findViewById(R.id.price_layout).getMeasuredWidth();
            Log.d("PFGoodsDetailActivity","tail_right:"+tail_right);
            Log.d("PFGoodsDetailActivity","tail_right:"+tail_width);
            Log.d("PFGoodsDetailActivity","tail_right:"+layout_);
            LinearLayout.LayoutParams is = (LinearLayout.LayoutParams) findViewById(R.id.price).getLayoutParams();
            is.weight = 0.0f;
            // Example: price 300 px plus tag 120 px against a 400 px row gives 420 ≥ 400, so the
            // price gets weight 1 and takes the remaining space instead of its content width.
            if (tail_right > 0 && tail_width > 0  &&  tail_right + tail_width >= layout_ ){
                is.weight = 1.0f;
            }

        }
    }

    @Override
    protected void initEvents() {
        // The adapter reports no rows, so the list shows only its header view.
        adapter = new GoodsDetailAdapter();
        listView.setAdapter(adapter);
        header.setListener(this);
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestDetail();
            }
        });
        // Refreshes go through the listener above, so each one issues a fresh detail request.
        listView.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

       // The button only becomes visible after bindGoods has seen a non-empty share link, so goods
       // is set whenever this runs.
       share.share(goods.share_link);
    }


    private void requestDetail() {

        String url = PFInterface.itemDetailUrl(goodsId);

        if (attach != null){
            // The fragment is joined after the base URL with '&'.
            url = String.format("%s&%s", url, attach);
        }

        // The "freshRequestTag" tag is what onRequestSuccess checks before it updates goods and
        // options.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance requestInstance, final String data, final String url) {
        // All view work is posted to the UI thread, whichever thread delivers the reply.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                try {

                    JSONObject json = new JSONObject(data);
                    final int errorCode = json.optInt("errorCode");
                    if (errorCode == 0) {
                        // Replies with any other tag change no data, but they still end the
                        // refresh spinner below.
                        if (requestInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
                            //刷新
                            Gson gson = new Gson();
                            // isNull is true for a missing key or a JSON null, so the previous
                            // goods and options stay in place.
                            if (!json.isNull("item")){
                                goods = gson.fromJson(json.optJSONObject("item").toString(), PFConvertActivity.Bean.class);
                                bindGoods();
                            }
                            if (!json.isNull("options")){
                                options = gson.fromJson(json.optJSONObject("options").toString(), Options.class);
                            }

                            adapter.notifyDataSetChanged();

                        }
                    }else{
                        // A non-zero errorCode is passed on as a failure, with the URL in the
                        // errDetail slot.
                        onRequestFailed(requestInstance, url);
                    }
                } catch (JSONException e) {
                    // Parse errors are only logged; the spinner is still stopped on the next line.
                    e.printStackTrace();
                }
                listView.stopRefreshing();
            }
        });

    }

    @Override
    public void onRequestFailed(RoboSpiceInstance requestInstance, String errDetail) {
        // A request tagged "loadRequestTag" shows an order-error alert; any other tag only stops
        // the list's refresh spinner.
        if (requestInstance.getTag().equalsIgnoreCase("loadRequestTag")) {
            //加载
            dismissLoadingDialog();
            showAlertDialog("提示", "定单生成异常，请稍后重试");
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefreshing();
                }
            });
        }

    }

    @Override
    public void onCollect() {

    }

    @Override
    public void onBuy() {
        // A logged-in user reaches the purchase screen only once both goods and options are
        // loaded; until then the tap is ignored. A logged-out user goes to phone login.
        if (AccountInfoManager.sharedManager().isUserLogined()) {
            //进入购买页面
            if (goods != null && options != null){
                startActivity(PFGoodsBuyActivity.createIntent(this, goods, options));
            }
        } else {
            //启动手机登录页面
            startActivity(PFPhoneLoginActivity.class);
        }
    }

    /**
     * One input field in the purchase options. writeToParcel and the Parcel constructor must keep
     * the same field order.
     */
    public static class Express implements Parcelable {
        String field;
        String title;
        String placeholder;
        String type;

        int required;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.field);
            dest.writeString(this.title);
            dest.writeString(this.placeholder);
            dest.writeString(this.type);
            dest.writeInt(this.required);
        }

        public Express() {
        }

        protected Express(Parcel in) {
            this.field = in.readString();
            this.title = in.readString();
            this.placeholder = in.readString();
            this.type = in.readString();
            this.required = in.readInt();
        }

        public static final Creator<Express> CREATOR = new Creator<Express>() {
            public Express createFromParcel(Parcel source) {
                return new Express(source);
            }

            public Express[] newArray(int size) {
                return new Express[size];
            }
        };
    }


    /**
     * Purchase options parsed by Gson from the detail reply and passed to the purchase screen. The
     * express list is written first, then max_quantity, then tips, and it is read back in that
     * same order.
     */
    public static class Options implements Parcelable {
        int max_quantity;
        ArrayList<Express> express;
        String tips;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeTypedList writes -1 for a null list, and createTypedArrayList then reads it
            // back as null.
            dest.writeTypedList(express);
            dest.writeInt(this.max_quantity);
            dest.writeString(this.tips);
        }

        public Options() {
        }

        protected Options(Parcel in) {
            this.express = in.createTypedArrayList(Express.CREATOR);
            this.max_quantity = in.readInt();
            this.tips = in.readString();
        }

        public static final Creator<Options> CREATOR = new Creator<Options>() {
            public Options createFromParcel(Parcel source) {
                return new Options(source);
            }

            public Options[] newArray(int size) {
                return new Options[size];
            }
        };
    }

    /**
     * getCount returns 0, so the list asks this adapter for no rows and shows only the header.
     */
    private class GoodsDetailAdapter extends BaseAdapter {

        int TYPE_COUNT = 2;
        int TYPE_PRICE = 0;
        int TYPE_CONTENT = 1;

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

}
