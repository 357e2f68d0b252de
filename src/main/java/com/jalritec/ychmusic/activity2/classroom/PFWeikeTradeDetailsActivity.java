/*
 * Shows the details of one purchased class order, which the launching Intent identifies either by
 * a parcelled Bean or by a bare integer id. On start and on each swipe-to-refresh the activity
 * fetches the order record. A second request checks for a class group. Both requests report to one
 * callback and are told apart by tag: "freshRequestTag" fills tradeBean and optionsBean, and
 * "otherRequestTag" fills groupInfo and reveals a button that opens the group chat. updateViews
 * redraws the order card and tips from whichever beans are present, so it runs once at init and
 * again after every response.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.DateUtil;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupInfoActivity;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFWeikeTradeDetailsActivity extends BaseActivity implements
    PFHeader.PFHeaderListener, RoboSpiceInterface {

  /**
   * Builds a launch Intent carrying only the order id, so the order card stays empty until the
   * trade request returns.
   */
  public static Intent openByOrderId(Context context, int orderId) {
    Intent i = new Intent(context, PFWeikeTradeDetailsActivity.class);
    i.putExtra("CONCERT_ORDER_ID", orderId);
    return i;
  }

  /**
   * Builds a launch Intent with a full order Bean, so the card can be drawn at init and the group
   * check can start before any trade reply.
   */
  public static Intent openByBean(Context context, Bean bean) {
    Intent i = new Intent(context, PFWeikeTradeDetailsActivity.class);
    i.putExtra("CONCERT_ORDER_DATA", bean);
    return i;
  }

  private PFHeader header;
  /**
   * Replaced whole by each trade reply; it stays null until a Bean arrives by Intent or network,
   * and every reader checks for that.
   */
  private Bean tradeBean;
  private int orderId;
  private OptionsBean optionsBean;
  private HtmlView tipsView;
  private ScrollView scrollView;
  private OrderItemHolder orderHolder;
  private TextView orderIdText;
  private AutoSwipeRefreshLayout refreshLayout;
  /**
   * Raw query text from the "attach" extra, appended unchanged to the trade URL.
   */
  private String attachData;
  /**
   * Set only by the group-pay reply; the class button's click handler reads it.
   */
  private PFGroupInfoActivity.InfoBean groupInfo;
  private Button groupButton;
  private TextView quantityText;
  private TextView childQuantityText;
  private TextView phoneText;
  private TextView parentNameText;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pfweike_trade_details);
    // The Bean extra wins over the bare id, and the id is then parsed from the Bean's string, e.g.
    // "123" gives 123. With neither extra, orderId keeps its default of 0.
    if (getIntent().hasExtra("CONCERT_ORDER_DATA")) {
      tradeBean = getIntent()
          .getParcelableExtra("CONCERT_ORDER_DATA");
      orderId = Integer.valueOf(tradeBean.id);
    } else if (getIntent().hasExtra("CONCERT_ORDER_ID")) {
      orderId = getIntent().getIntExtra("CONCERT_ORDER_ID", 0);
    }
    attachData = getIntent().getStringExtra("attach");
    initViews();
    initEvents();
  }

  @Override
  protected void initViews() {
    header = (PFHeader) findViewById(R.id.chatlist_header);
    // The right header area is given wrap-content width, so its size follows the button's text
    // plus icon.
    LinearLayout headerRight = (LinearLayout) header.findViewById(R.id.header_layout_right);
    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    headerRight.setLayoutParams(l);
    header.getmRightBtn().setText("联系客服");
    Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_kefu);
    // setCompoundDrawables draws only drawables whose bounds are set, so the bounds come from the
    // icon's minimum size.
    rightDrawable.setBounds(0,0,rightDrawable.getMinimumWidth(),rightDrawable.getMinimumHeight());
    header.getmRightBtn().setCompoundDrawables(rightDrawable, null, null, null);
    header.setDefaultTitle("订单详情", "");
    header.setListener(this);
    scrollView = (ScrollView) findViewById(R.id.scroll);
    orderHolder = new OrderItemHolder();
    orderHolder.photo = (InstrumentedDraweeView) findViewById(R.id.photo);
    orderHolder.name = (TextView) findViewById(R.id.name);
    orderHolder.num = (TextView) findViewById(R.id.num);
    orderHolder.price = (TextView) findViewById(R.id.price);
    orderHolder.status = (TextView) findViewById(R.id.status);
    orderHolder.button = (Button) findViewById(R.id.button);

    orderIdText = (TextView) findViewById(R.id.option_order_id);
    quantityText = (TextView) findViewById(R.id.option_order_quantity);
    childQuantityText = (TextView) findViewById(R.id.option_order_quantity_child);
    phoneText = (TextView) findViewById(R.id.option_order_phone);
    parentNameText = (TextView) findViewById(R.id.option_order_parent_name);
    tipsView = (HtmlView) findViewById(R.id.common_tips);
    refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
    findViewById(R.id.order_layout).setClickable(true);
    // Tapping the card opens class details, using the full weike object if present and otherwise
    // the weike_id string. If neither is known the tap does nothing.
    findViewById(R.id.order_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if(tradeBean != null && tradeBean.weike != null){
          startActivity(PFClassDetailActivity.intentForBean(PFWeikeTradeDetailsActivity.this, tradeBean.weike));
        } else if (tradeBean != null && !TextUtils.isEmpty(tradeBean.weike_id)){
          startActivity(PFClassDetailActivity.intentForId(PFWeikeTradeDetailsActivity.this, Integer.valueOf(tradeBean.weike_id)));
        }
      }
    });
    groupButton = (Button) findViewById(R.id.btn2group);
    // Only an Intent-supplied Bean exists at this point, so this fills the card only for
    // openByBean launches. Tips wait for the options reply.
    updateViews();
  }

  @Override
  protected void initEvents() {
    header.setListener(this);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadTrade();
      }
    });
    // The refresh indicator started here is stopped by setRefreshing(false) in the success or
    // failure callback.
    refreshLayout.autoRefresh();
    loadTrade();
  }

  public void onBuy(View view) {
  }

  /**
   * Each block runs only when its bean exists, so a call before any data arrives leaves the layout
   * untouched.
   */
  private void updateViews() {
    if (tradeBean != null && tradeBean.weike != null) {
      orderHolder.name.setText(tradeBean.weike.title);
      orderHolder.num.setText("开课时间:" + DateUtil.formatToMinute(tradeBean.weike.show_time));
      orderHolder.price.setText(tradeBean.weike.price);
      orderHolder.status.setText(PFGoodsOrderStatus.ValueOf(tradeBean.status).toString());
      // The status name is shown first. For PAID or FINISHED it is overwritten in red with the
      // amount paid, e.g. total_fee "99" is shown followed by the yuan sign.
      if(PFGoodsOrderStatus.ValueOf(tradeBean.status) == PFGoodsOrderStatus.PAID
          || PFGoodsOrderStatus.ValueOf(tradeBean.status) == PFGoodsOrderStatus.FINISHED) {
        orderHolder.status.setText("实际付款:" +  tradeBean.total_fee + "元");
        orderHolder.status.setTextColor(getResources().getColor(R.color.state_red));
      }
      // The buy button is hidden whenever order data is shown.
      orderHolder.button.setVisibility(View.GONE);
      final InstrumentedDraweeView photo = orderHolder.photo;
      PFFrescoUtils.loadVectorFromAttachment(tradeBean.weike.icon, photo, PFWeikeTradeDetailsActivity.this);
      orderIdText.setText(tradeBean.trade_id);
      quantityText.setText(tradeBean.quantity + "张");
      findViewById(R.id.gift_layout).setVisibility(View.GONE);
    }

    if (optionsBean != null && !TextUtils.isEmpty(optionsBean.tradeTips)) {
      String tips = optionsBean.tradeTips;
      // Tips arrive HTML-escaped. Unescaping turns entities such as &lt;b&gt; back into tags, and
      // the div gives the HtmlView a single root element.
      tips = StringEscapeUtils.unescapeHtml4(tips);
      tipsView.loadHtml("<div>" + tips + "</div>");
    }
  }

  private void loadTrade() {
    String url = PFInterface.weikeTradeUrl(orderId);
    // Extra query parameters passed in by the caller are appended as-is
    if (!TextUtils.isEmpty(attachData)) {
      // Joining with '&' means the base URL is expected to carry a query string already, e.g.
      // "...?id=5" plus "from=push" gives "...?id=5&from=push".
      url = String.format("%s&%s", url, attachData);
    }
    // The tag "freshRequestTag" routes the reply to the trade branch of onRequestSuccess.
    putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
        this, url, 74, "freshRequestTag", 0, PFWeikeTradeDetailsActivity.this));
    // This check starts here only when a Bean is already held. Otherwise the trade reply starts it
    // once tradeBean is filled.
    loadGroupPay();
  }

  private void loadGroupPay() {
    // The group-pay URL is keyed by the trade's id, so nothing can be requested before tradeBean
    // exists.
    if (tradeBean == null) {
      return;
    }
    String url = PFInterface.weikeTradeCheckGroupPayUrl(tradeBean.id);
    putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
        this, url, 72, "otherRequestTag", 0, PFWeikeTradeDetailsActivity.this));
  }

  /**
   * Called only after groupInfo has been parsed. The click builds a chat Intent from groupInfo's
   * group id, name and portrait, plus the numeric group_id of the class.
   */
  private void showClassButton() {
    groupButton.setText("进入班级");
    groupButton.setVisibility(View.VISIBLE);
    groupButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent enterGroupChatIntent = new Intent(PFWeikeTradeDetailsActivity.this, PFGroupChatActivity.class);
        enterGroupChatIntent.putExtra("groupId", groupInfo.group_id_ronglian);
        enterGroupChatIntent.putExtra("groupName", groupInfo.name);
        enterGroupChatIntent.putExtra(
            "userdata",
            PFChatActivity.buildGroupInfoPayload(Integer.valueOf(tradeBean.weike.group_id), groupInfo.portrait, groupInfo.name, groupInfo.group_id_ronglian));
        startActivity(enterGroupChatIntent);
      }
    });
  }


  @Override
  public void onRequestSuccess(final RoboSpiceInstance request, final String json, final String url) {
    // The network callback may arrive off the main thread, so parsing and view updates are posted
    // to the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissLoadingDialog();
        JSONObject resp = null;
        try {
          resp = new JSONObject(json);
          // optInt reads a missing errorCode as 0, so a reply without that key counts as success.
          if (resp.optInt("errorCode") == 0) {
            if (request.getTag()
                .equalsIgnoreCase("freshRequestTag")) {
              Gson gson = new Gson();
              if (!resp.isNull("weikeTrade")) {
                JSONObject tradeObject = resp.optJSONObject("weikeTrade");
                // A fresh trade record starts the group check, so an order opened by id still gets
                // its class button.
                tradeBean = gson.fromJson(tradeObject.toString(), Bean.class);
                loadGroupPay();
              }
              if (!resp.isNull("options")) {
                JSONObject optionObject = resp.optJSONObject("options");
                optionsBean = gson.fromJson(optionObject.toString(), OptionsBean.class);
              }
            } else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
              Gson gson = new Gson();
              if (!resp.isNull("group")) {
                JSONObject groupObject = resp.optJSONObject("group");
                groupInfo = gson.fromJson(groupObject.toString(), PFGroupInfoActivity.InfoBean.class);
                showClassButton();
              }
            }
          } else {
            // A non-zero errorCode goes to the failure path, which shows the alert. Execution then
            // still falls through to updateViews below.
            onRequestFailed(request, url);
          }
        } catch (JSONException e) {
          // Malformed JSON is only logged, and the views are redrawn from the beans already held.
          e.printStackTrace();
        }
        updateViews();
        // Replies marked as pre-cache leave the refresh indicator unchanged; only other replies
        // stop it.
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
        // Shown both for transport failures and for replies carrying a non-zero errorCode.
        showAlertDialog("提示", "网络请求失败，请稍后重试");
        refreshLayout.setRefreshing(false);
      }
    });
  }

  /**
   * Groups the order card's views, so updateViews can fill them through one reference.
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
   * Gson fills these fields by their JSON names from the "weikeTrade" object. Every value is a
   * string, and numeric ones are parsed where needed. Parcelable lets the whole record travel in
   * an Intent extra.
   */
  public static class Bean implements Parcelable {
    public String id;
    public String trade_id;
    public String weike_id;
    public String user_id;
    public String quantity;
    public String price;
    public String total_fee;
    public String expire;
    public String status;
    public String create_time;
    public PFClassDetailActivity.Bean weike;

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // A Parcel is read back in write order, so this sequence must match the Parcel constructor
      // field for field. Adding a field means changing both.
      dest.writeString(this.id);
      dest.writeString(this.trade_id);
      dest.writeString(this.weike_id);
      dest.writeString(this.user_id);
      dest.writeString(this.quantity);
      dest.writeString(this.price);
      dest.writeString(this.total_fee);
      dest.writeString(this.expire);
      dest.writeString(this.status);
      dest.writeString(this.create_time);
      dest.writeParcelable(this.weike, 0);
    }

    public Bean() {
    }

    protected Bean(Parcel in) {
      this.id = in.readString();
      this.trade_id = in.readString();
      this.weike_id = in.readString();
      this.user_id = in.readString();
      this.quantity = in.readString();
      this.price = in.readString();
      this.total_fee = in.readString();
      this.expire = in.readString();
      this.status = in.readString();
      this.create_time = in.readString();
      // The nested class bean is read with its own class's loader, so its CREATOR can be found.
      this.weike = in.readParcelable(PFClassDetailActivity.Bean.class.getClassLoader());
    }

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
  }

  /**
   * Filled by Gson from the "options" object. It holds the HTML-escaped tips and an optional
   * customer-service link.
   */
  class OptionsBean {
    public String tradeTips;
    public String serviceLink;
  }

  @Override
  public void onLeftClicked() {
    finish();
  }

  @Override
  public void onRightClicked() {
    // Does nothing until options have loaded. An empty serviceLink falls back to the fixed
    // trade-service URL.
    if (optionsBean != null) {
      startActivity(
          WebViewActivity.buildIntent(PFWeikeTradeDetailsActivity.this,
              !TextUtils.isEmpty(optionsBean.serviceLink) ? optionsBean.serviceLink : PFInterface.concertTradeServiceUrl()));
    }
  }
}
