/*
 * Collects a class order. It shows the class title and price with a ticket-count picker, both
 * filled from the launching intent's Parcelable extras, lists the payment options as a
 * single-choice radio list and keeps a running total. Submitting posts the order to the server; a
 * successful reply stores the returned trade record in tradeBean, and startPayment then dispatches
 * on the chosen option's pay_channel, either to a PFPayer subclass or to a cash-balance request
 * answered by this activity's own RoboSpiceInterface callbacks. The selection lives in
 * checkedStates, radioButtons and selectedIndex, which onItemClick keeps in step, and a successful
 * payment ends in showSuccessAndFinish, which needs tradeBean to be set.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFNumView;
import com.jalritec.common.PFPayer;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFBindPhoneActivity;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity2.PFMoneyActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Implements the list-click, header, payer and network callbacks itself, so the same instance is
 * registered with the list, the header, each payer and the cash-pay request.
 */
public class PFParticpationActivity  extends com.jalritec.ychmusic.BaseActivity implements AdapterView.OnItemClickListener,
        PFHeader.PFHeaderListener, PFPayer.PayerListener ,RoboSpiceInterface {

    /**
     * One flag per payment option, indexed like options.payOptions. After onCreate or onItemClick
     * exactly one entry is true, provided there is at least one option.
     */
    private  boolean[] checkedStates;
    private ScrollView scrollView ;
    /**
     * Caches the three child views of one payment row, so getView looks them up only when it
     * inflates a new row.
     */
    class PayTypeHolder{
        InstrumentedDraweeView pic;
        TextView title;
        RadioButton radioButton;
    }

    /**
     * Adapter over options.payOptions. getItem returns null and getItemId returns 0, so callers
     * must work from the position alone.
     */
    class PayTypeAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public PayTypeAdapter() {
            this.mInflater = LayoutInflater.from(getApplicationContext());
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            PayTypeHolder holder;
            // A row is built fresh when there is no view to recycle, or when the recycled view
            // carries no holder tag.
            if (convertView == null || convertView.getTag() == null) {
                holder = new PayTypeHolder();
                convertView = mInflater.inflate(R.layout.concert_pay_item_layout, null);
                holder.pic = (InstrumentedDraweeView) convertView.findViewById(R.id.pay_type_pic);
                holder.title = (TextView) convertView.findViewById(R.id.pay_title);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
                // The button is recorded under the position whose row was first inflated. Recycled
                // rows are not re-registered, so the map holds inflation positions rather than the
                // positions currently shown.
                radioButtons.put(position, holder.radioButton);
                convertView.setTag(holder);
            } else {
                holder = (PayTypeHolder) convertView.getTag();
            }

            PFConcertDetailActivity.PayOptionBean bean = options.payOptions.get(position);
            // The icon is requested square at the view's current width, which is zero until the
            // view has been laid out.
            int width = holder.pic.getWidth();

            // bean.icon is parsed as an integer attachment id to build the image URL, so a
            // non-numeric value throws NumberFormatException.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(bean.icon), new PFInterface.Size(width, width)))).build();
            // Passing the old controller lets Fresco reuse it for a recycled view; the view's own
            // listener is attached to the new controller.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(holder.pic.getController()).setControllerListener(holder.pic.getListener()).setAutoPlayAnimations(true).build();
            holder.pic.setController(controller);

            holder.title.setText(bean.title);
            // The checked state is taken from checkedStates rather than from the button, because a
            // recycled button may still show another row's state.
            holder.radioButton.setChecked(checkedStates[position]);
            // The button cannot take clicks, so a tap falls through to the list's item click,
            // where onItemClick updates the selection.
            holder.radioButton.setClickable(false);

            return convertView;
        }
    }

    private PFHeader header;
    private PFClassDetailActivity.Bean  classBean = null;
    private PFConcertDetailActivity.OptionsBean options = null;

    private TextView concertTitleView = null;
    private TextView singleFeeView = null;
    private PFNumView goodsNumView = null;
    private TextView singleFeeChildView = null;
    private PFNumView goodsChildNumView = null;
    private TextView totalFeeView = null;
    private LinearLayout telephoneLayout =null;
    private TextView telephoneView = null;
    private ListView payTypeListView = null;
    private PayTypeAdapter payTypeAdapter = null;

    private HtmlView contentView = null;

    private Button submitButton = null;

    /**
     * Extra recipients added by onActivityResult, newest first. updateTotalFee charges each one's
     * ticket count at the class price.
     */
    private ArrayList<Reciever> recievers = new ArrayList<>();

    /**
     * Builds the launch intent. onCreate reads the extras back under the keys "data" and
     * "options", so the names here and there must match.
     */
    public static Intent newIntent(Context context, PFClassDetailActivity.Bean bean, PFConcertDetailActivity.OptionsBean optionsBean) {
        Intent intent = new Intent(context, PFParticpationActivity.class);
        intent.putExtra("data", bean);
        intent.putExtra("options",optionsBean);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_particpation);

        Intent intent = getIntent();
        classBean = intent.getParcelableExtra("data");
        options = intent.getParcelableExtra("options");

        // The first payment option is selected by default; with no options the array is empty and
        // nothing is selected.
        checkedStates = new boolean[options.payOptions.size()];
        for (int i=0;i<checkedStates.length;i++){
            if ( i == 0){
                checkedStates[i] = true;
            }else{
                checkedStates[i] = false;
            }
        }

        // initViews must run after checkedStates exists, because it attaches the adapter whose
        // getView reads that array.
        initViews();
        initEvents();
    }

    /**
     * Runs when the user comes back from another screen, such as the bind-phone screen, so the
     * phone row shows a number bound in the meantime. Unlike initViews, it also switches whether
     * the row can be clicked.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        // A null or empty phone number is treated as not bound, and the row then links to
        // PFBindPhoneActivity.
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
                    Intent intent = new Intent(PFParticpationActivity.this,PFBindPhoneActivity.class);
                    startActivity(intent);
                }
            });

        }

    }



    @Override
    protected void initViews() {
        header = (PFHeader)findViewById(R.id.registerActivity_header);
        // The right header button is hidden, which matches the empty onRightClicked.
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("提交订单", "");
        header.setListener(this);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        concertTitleView = (TextView)findViewById(R.id.concert_title);
        singleFeeView = (TextView)findViewById(R.id.single_fee);
        goodsNumView = (PFNumView)findViewById(R.id.goods_num);
        singleFeeChildView = (TextView)findViewById(R.id.single_fee_child);
        goodsChildNumView = (PFNumView)findViewById(R.id.goods_child_num);
        totalFeeView = (TextView)findViewById(R.id.total_fee);
        telephoneLayout = (LinearLayout)findViewById(R.id.telephone_layout);
        telephoneView = (TextView)findViewById(R.id.telephone);
        payTypeListView = (ListView)findViewById(R.id.pay_type_list);
        payTypeAdapter = new PayTypeAdapter();
        contentView = (HtmlView)findViewById(R.id.content);


        submitButton = (Button)findViewById(R.id.button_login_activity_main);


        concertTitleView.setText(classBean.title);
        singleFeeView.setText(classBean.price + "元");
        // The picker is bounded by the class's limit_min and limit_max and starts at 1; setNum is
        // called between setMin and setMax.
        goodsNumView.setMin(classBean.limit_min);
        goodsNumView.setNum(1);
        goodsNumView.setMax(classBean.limit_max);

        // The starting total is price times count; for example, price "30" with count 1 gives 30
        // passed to formatAmountFixed. classBean.price must parse as a float, or Float.valueOf
        // throws.
        String temp = NumberFormatUtil.formatAmountFixed(Float.valueOf(classBean.price) * goodsNumView.getNum());
        totalFeeView.setText(temp);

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
                    Intent intent = new Intent(PFParticpationActivity.this,PFBindPhoneActivity.class);
                    startActivity(intent);
                }
            });

        }

        if (options != null && options.payTips != null ){
            // The tips arrive HTML-escaped, so they are unescaped first, then wrapped in a grey
            // size-14 div and rendered by HtmlView.
            String tempRaw = StringEscapeUtils.unescapeHtml4(options.payTips).toString();
            String html = "<div style='font-size:14;color:#afafaf'>" + tempRaw + "</div>";
            contentView.loadHtml(html);
        }

        payTypeListView.setAdapter(payTypeAdapter);
        payTypeListView.setOnItemClickListener(this);
        payTypeAdapter.notifyDataSetChanged();
        // Sizes the list to fit its rows, which is done after the adapter is set so that the rows
        // can be measured.
        CommonUtils2.fitListViewHeight(payTypeListView);

        // One listener serves both pickers, and any change to either count recomputes the whole
        // total.
        PFNumView.NumChangeListener listener = new PFNumView.NumChangeListener() {
            @Override
            public void onChanged(int num) {
                updateTotalFee();
            }
        };

        goodsNumView.setListener(listener);
        goodsChildNumView.setListener(listener);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        // The first button is checked only if getView has already recorded it; checkedStates
        // already defaults to the first option either way.
        if (radioButtons.get(0) != null){
            radioButtons.get(0).setChecked(true);
            selectedIndex = 0;
        }
    }

    /**
     * The total is the price times the main count, plus the price times each recipient's ticket
     * count. For example, price "30", count 2 and one recipient with 3 tickets give 60 + 90 = 150.
     * The child picker's count does not enter the sum.
     */
    private void updateTotalFee(){

        float sum1 = Float.valueOf(classBean.price) * goodsNumView.getNum();
        float sum2 = 0.0f;
        for (Reciever bean: recievers){
            float price = Float.valueOf(classBean.price);
            sum2 += price * bean.getTicketNum();
        }
        String result = NumberFormatUtil.formatAmountFixed(sum1 + sum2);
        totalFeeView.setText(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a successful result that carries an intent adds a recipient, placed at the front of
        // the list. The total is not recomputed here, so it updates on the next count change.
        if (resultCode == Activity.RESULT_OK){
            if (intent != null){
                Reciever reciever = intent.getParcelableExtra("RECIEVER");
                recievers.add(0, reciever);
            }

        }
    }



    @Override
    protected void initEvents() {

    }

    /**
     * Maps a row position to its radio button and is filled by getView. selectedIndex is the
     * position that startPayment reads.
     */
    private HashMap<Integer,RadioButton> radioButtons = new HashMap<>();
    private int selectedIndex = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unchecks every recorded button by key from 0 to size minus 1, then checks the tapped
        // one. checkedStates is updated as well, so rows rebuilt later keep the same choice.
        for (int i=0;i<radioButtons.size();i++){
            radioButtons.get(i).setChecked(false);
        }
        radioButtons.get(position).setChecked(true);
        for (int i=0;i<checkedStates.length;i++){
            checkedStates[i] = (i == position);
        }
        selectedIndex = position;

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Posts userId, weikeId, price and quantity as JSON, where quantity is only the main picker's
     * count. If a put throws JSONException, the exception is printed and the partly filled body is
     * still sent.
     */
    private void submitOrder(){
        String url = PFInterface.weikeTradeOrderUrl();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("weikeId",classBean.id);
            jsonObject.put("price",classBean.price);
            jsonObject.put("quantity",goodsNumView.getNum());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        showLoadingDialog("提交订单...");
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url , jsonObject.toString(), "otherRequestTag", new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String response, String url) {
                dismissLoadingDialog();

                try {
                    JSONObject body = new JSONObject(response);
                    // optInt returns 0 when "errorCode" is missing, so a reply without that key
                    // takes the success path.
                    int errCode = body.optInt("errorCode");

                    if (errCode == 0){
                        Gson gson = new Gson();
                        // tradeBean is replaced only when "weikeTrade" is present and not null;
                        // otherwise any value kept from an earlier submit drives startPayment.
                        if (!body.isNull("weikeTrade")){
                            tradeBean = gson.fromJson(body.optJSONObject("weikeTrade").toString(), Bean.class);
                        }

                        if (tradeBean != null){
                            startPayment();
                        }
                    }else{
                        switch (errCode){
                            // 5: insufficient balance
                            case 5:
                                break;
                            default:
                                // Any other code goes to the anonymous onRequestFailed, which
                                // shows the network-failure toast.
                                onRequestFailed(instance,url);
                                break;
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();

                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String response) {
                showCustomToast("订单生成失败，请检查网络");
                dismissLoadingDialog();
            }
        }) );
    }

    private Bean tradeBean = null;

    /**
     * Takes the option at selectedIndex and compares its pay_channel exactly. "alipay" and "wxpay"
     * pass the trade id to the matching PFPayer with this activity as listener, "CASH_RMB" pays
     * from the account balance, and any other value does nothing.
     */
    private void startPayment(){
        PFConcertDetailActivity.PayOptionBean bean = options.payOptions.get(selectedIndex);
        PFInsertCoinActivity.Bean order = new PFInsertCoinActivity.Bean();
        order.id = tradeBean.id;

        if (bean.pay_channel.equals("alipay")){
            String url = PFInterface.alipayWeikeTradePayUrl();
            PFPayer payer = new PFPayer.PFPayerTradeAlipay(PFParticpationActivity.this,order,url);
            payer.setListener(PFParticpationActivity.this);
            payer.startPay();
        }else if (bean.pay_channel.equals("wxpay")){
            String url = PFInterface.weixinPayWeikeTradeUrl();
            PFPayer payer = new PFPayer.PFPayerTradeWeichat(PFParticpationActivity.this,order,url);
            payer.setListener(PFParticpationActivity.this);
            payer.startPay();
        }else if (bean.pay_channel.equals("CASH_RMB")){
            payWithCash();
        }

    }

    /**
     * Posts only the trade id. The reply reaches this activity's own onRequestSuccess and
     * onRequestFailed, and any exception thrown while building the request is caught and ignored.
     */
    public void payWithCash(){
        showLoadingDialog("提交中,请稍后...");

        try {
            String url = PFInterface.weikeTradeCashPayUrl();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",tradeBean.id);

            putNetworkTask( RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", this));

        }catch (Exception e ){

        }

    }

    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        // Uses a generic failure message when the payer supplies no error.
        String msg = "支付失败";
        if (error != null){
            msg = error.getMessage();
        }
        showCustomToast(msg);
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        showSuccessAndFinish();
    }


    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String url) {

        // The dismissal is posted to the UI thread, so it runs there whichever thread delivers
        // this callback.
        PFParticpationActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });

        try {
            JSONObject jsonObject = new JSONObject( response);
            int errCode = jsonObject.optInt("errorCode");
            if (errCode == 0){
                // On success, reloads the cached user properties before showing the success
                // screen.
                AccountInfoManager.sharedManager().reloadUserProperty();
                showSuccessAndFinish();

            }else{
                // Code 5 skips the generic failure toast. It instead shows the server's
                // errorDetail in a dialog whose button opens PFMoneyActivity.
                switch (errCode){

                    // 5: insufficient balance, handled below
                    case 5:
                        break;
                    default:
                        onRequestFailed(instance, url);
                        break;

                }

                if (errCode == 5){
                    showAlertDialog("错误",jsonObject.optString("errorDetail"),"充值", new OnEnsureListener() {
                        @Override
                        public void ensure(boolean choice) {
                            Intent intent = new Intent(PFParticpationActivity.this, PFMoneyActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String url) {
        showCustomToast("支付失败");
    }

    /**
     * Opens the success screen with tradeBean.id parsed as an Integer, so tradeBean must be set
     * and its id must be numeric. It then finishes the concert detail screen through its static
     * instance if that instance exists, broadcasts "NOTIFICATION_WEIKE_ORDER_ADD" and finishes
     * this screen.
     */
    private void showSuccessAndFinish(){
        startActivity( PFParticpationSuccessActivity.getStartIntent(PFParticpationActivity.this, classBean, options, Integer.valueOf(tradeBean.id)));

        if (PFConcertDetailActivity.instance != null){
            PFConcertDetailActivity.instance.finish();
        }

        sendBroadcast(new Intent("NOTIFICATION_WEIKE_ORDER_ADD"));
        finish();
    }

    /**
     * Parcelable recipient returned by another screen under "RECIEVER". writeToParcel and the
     * Parcel constructor must keep the same field order: name, phone, ticketNum, childNum.
     */
    public static class Reciever implements Parcelable{
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public int getTicketNum() {
            return ticketNum;
        }

        public void setTicketNum(int ticketNum) {
            this.ticketNum = ticketNum;
        }

        public int getChildNum() {
            return childNum;
        }

        public void setChildNum(int childNum) {
            this.childNum = childNum;
        }

        private String name ;
        private String phone;
        private int ticketNum ;
        private int childNum;

        /**
         * Used when getParcelableExtra rebuilds a recipient in onActivityResult.
         */
        public static final Creator<Reciever> CREATOR = new Creator<Reciever>() {
            @Override
            public Reciever createFromParcel(Parcel source) {
                return new Reciever(source);
            }

            @Override
            public Reciever[] newArray(int size) {
                return new Reciever[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
            dest.writeString(this.phone);
            dest.writeInt(this.ticketNum);
            dest.writeInt(this.childNum);
        }

        public Reciever (){

        }

        protected Reciever(Parcel in) {
            this.name = in.readString();
            this.phone = in.readString();
            this.ticketNum = in.readInt();
            this.childNum = in.readInt();
        }
    }

    /**
     * Trade record that Gson fills from the reply's "weikeTrade" object, so the field names must
     * match that object's JSON keys. This screen reads only id.
     */
    public static class Bean implements Parcelable {
        public String id;
        public String trade_id;
        public String concert_id;
        public String user_id ;
        public String quantity;
        public String price;
        public String total_fee;
        public String expire;
        public String code;
        public String status;
        public String create_time;
        public PFConcertDetailActivity.Bean concert;

        public Bean(){}
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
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
            // concert is written with flags 0 and read back with the concert bean's class loader.
            // It must stay last in both the write order and the read order.
            dest.writeParcelable(this.concert, 0);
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
            this.concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
        }
    }

}
