/*
 * Shows a grid of coin amounts the user can send and reports the chosen amount to the
 * OnPageListener. The amounts come first from a local resource array and then from a list fetched
 * from the server. The constructor builds the views and starts the request at once;
 * onRequestSuccess fills mPage and swaps both the grid's adapter and its click handler to the
 * server list. Every pick, whether tapped in the grid or typed in the field, goes through
 * checkCubi, which blocks amounts above the user's coin balance and offers a recharge screen.
 * Detaching the window cancels the pending request.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OnPageListener;
import com.jalritec.common.PagedList;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSendCoinDialog extends Dialog implements OnClickListener,OnItemClickListener,RoboSpiceInterface{
  private static final String TAG = "PFContactsActivity";
  /**
   * Holds the server list. NetFlowerAdapter and the replacement click handler both read items by
   * grid position, so a row and a tap at the same position always refer to the same entry.
   */
  PagedList< Bean> mPage; 
  GridView mListView;
  BaseActivity mContext;
  Button reward_btn; 
  EditText reward_num;
  OnPageListener mLinstener;
  /**
   * Kept so onDetachedFromWindow can cancel it; it is assigned only in loadContacts, which the
   * constructor calls.
   */
  private RoboSpiceInstance request;
 
  public PFSendCoinDialog(BaseActivity context,OnPageListener listener) {
    super(context, R.style.MyAlertDialog);
    this.mContext = context;
    this.mLinstener = listener;
    // init must run before loadContacts, because the reply handler uses mPage and mListView, which
    // init creates.
    init();
    loadContacts();
  }

  private void init(){
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.common_sendcoins_dialog);
    mListView = (GridView)findViewById(R.id.chatlist_listview);
    // Until a server reply arrives, the grid shows the local reward_item_string_coin amounts and
    // taps go to this dialog's onItemClick.
    mListView.setAdapter(new FlowerAdapter());
    mListView.setOnItemClickListener(this);
    
   reward_btn = (Button)findViewById(R.id.reward_btn);
   reward_num = (EditText)findViewById(R.id.reward_num);
   reward_btn.setOnClickListener(this);
   mPage = new PagedList<Bean>();
  }

  private void loadContacts(){
    String url = PFInterface.rewardCoinsUrl();
    // The tag given here is the one onRequestSuccess compares before parsing; a reply with any
    // other tag is not parsed.
    request = RoboSpiceManager.getInstance().startGetRequest(mContext,url, false,"freshRequestTag", 0,this);
  }
  
  /**
   * Gson fills these public fields by name from each rewardCoinList entry. value holds the amount
   * as text and is parsed with Integer.valueOf when picked.
   */
  public static class Bean {
    public String value;
    public String remark;
    public String create_time;
}
  
  @Override
  public void onRequestSuccess(RoboSpiceInstance requester,String result, String tag) {
    try {
      JSONObject jsonobj;
      jsonobj = new JSONObject(result);
      Log.i(TAG,"errorDetail"+result);
      // optInt returns 0 when errorCode is absent, so a reply without that key counts as success.
      if(jsonobj.optInt("errorCode") == 0) {
        if (requester.getTag().equalsIgnoreCase("freshRequestTag")) {
          Gson gson = new Gson();
          if(!jsonobj.isNull("rewardCoinList")){
            ArrayList<Bean> list = gson.fromJson(
                jsonobj.optJSONArray("rewardCoinList").toString(),
                    new TypeToken<List<Bean>>() {}.getType());
            // The first page replaces the list and any later page is appended to it.
            if (mPage.pageIndex == 0) {
              mPage.items = list;
            } else {
              mPage.items.addAll(list);
            }
            // An empty list does not advance the paging state.
            if(list.size()>0){
              mPage.onPageLoaded(jsonobj.optLong("time"));
            }
          }
          // Adapter and listener are replaced together, so a tap at position n reads the same
          // mPage entry that is drawn there. A reply with a non-zero errorCode leaves the local
          // grid and handler in place.
          mListView.setAdapter(new NetFlowerAdapter());
          mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
              // With a balance of 30, for example, an entry whose value is "50" opens the recharge
              // alert and leaves the dialog open, while value "20" is sent as 20 and closes it.
              if (checkCubi(Integer.valueOf(mPage.items.get(position).value))){
                if (mLinstener != null) {
                  mLinstener.onPageSelected(Integer.valueOf(mPage.items.get(position).value));
                }
               dismiss();
              }
            }
          });
        }
      }else {
        Log.i(TAG,"errorDetail");
        // error
        mContext.showCustomToast("失败");
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void onRequestFailed(RoboSpiceInstance requester,String tag) {
    // A failed request only shows a toast; the grid keeps the local amounts and the local click
    // handler.
    mContext.showCustomToast("失败");
  }

  class NetFlowerAdapter extends BaseAdapter{
    String[] itemsString; 
    int[] prices;
    int[] percents;
    int[] icons = new int[]{
        R.drawable.pic_whiterose_hd,
        R.drawable.pic_yellowrose_hd,
        R.drawable.pic_redrose_hd,
        R.drawable.pic_pinkrose_hd,
        R.drawable.pic_bluerose_hd,
    };
    private LayoutInflater mInflater ;
    public NetFlowerAdapter(){
        itemsString = mContext.getResources().getStringArray(R.array.flower_item_string);
        prices = mContext.getResources().getIntArray(R.array.flower_item_string_price);
        percents = mContext.getResources().getIntArray(R.array.flower_item_string_percent);
        mInflater = LayoutInflater.from(mContext.getApplicationContext());
    }
    @Override
    public int getCount(){
      return mPage.items.size();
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
      final  Bean bean = mPage.items.get(position);
      FlowerItemHolder holder = null;

      // A recycled row without a holder tag is treated as no row, and a fresh one is inflated.
      if (convertView != null && convertView.getTag() != null) {
        holder = (FlowerItemHolder) convertView.getTag();
      } else {
        convertView = mInflater.inflate(R.layout.chat_coin_item, null);
        holder = new FlowerItemHolder();
        convertView.setTag(holder);
        holder.price = (TextView) convertView.findViewById(R.id.coin);
      }
      
      // Only the amount is drawn; remark and create_time are not shown.
      holder.price.setText(bean.value+"");

      return convertView;
    }
  }
  
  class FlowerAdapter extends BaseAdapter {
    int[] coins ;
    private LayoutInflater mInflater ;
    public FlowerAdapter(){
      coins = mContext.getResources().getIntArray(R.array.reward_item_string_coin);
      mInflater = LayoutInflater.from(mContext.getApplicationContext());
    }
    @Override
    public int getCount(){
      // The row count follows the resource array, and onItemClick reads that same array, so
      // positions line up.
      return coins.length;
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
      FlowerItemHolder holder = null;

      if (convertView != null && convertView.getTag() != null) {
        holder = (FlowerItemHolder) convertView.getTag();
      } else {
        convertView = mInflater.inflate(R.layout.chat_coin_item, null);
        holder = new FlowerItemHolder();
        convertView.setTag(holder);
        holder.price = (TextView) convertView.findViewById(R.id.coin);
      }
      
      holder.price.setText(coins[position]+"");

      return convertView;
    }
  }
  
  class FlowerItemHolder{
    TextView price; 
  }

  @Override
  public void onClick(View v) {
    // An empty field only shows the hint toast, so turn is never reached without text.
    if(TextUtils.isEmpty(reward_num.getText())){
    
      if (mContext instanceof BaseActivity) {
        mContext.showCustomToast(R.string.turn_text_hint);
      }
    }else{
      turn();
    }
  }
  
  private void turn() {
      // The typed amount is checked with checkCubi, like grid picks.
      int num = Integer.valueOf(reward_num.getText().toString());
      if (checkCubi(num)) {
        if (mLinstener != null) {
          mLinstener.onPageSelected(num);
        }
        this.dismiss();
      }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    
    // Local picks pass the resource entry at the tapped position as the price, and that entry is
    // also the amount sent.
    int[] strings = mContext.getResources().getIntArray(R.array.reward_item_string_coin);
    int num = strings[position];
    if (checkCubi(num)) {
      if (mLinstener != null) {
        mLinstener.onPageSelected(num);
      }
      this.dismiss();
    }
    
  }
  
  /**
   * Returns true when the balance is at least price. The comparison is strict, so a balance of 100
   * allows a price of 100 but not 101. Otherwise it shows an alert whose confirm opens
   * PFInsertCoinActivity and returns false, so callers neither notify the listener nor dismiss.
   */
  private boolean checkCubi(int price) {
    if (AccountInfoManager.sharedManager().userPropertyCoin()<price) {
      mContext.showAlertDialog("提示", String.format("你的约豆不足,请充值"), new OnEnsureListener() {
          
          @Override
          public void ensure(boolean isEnsure) {
            if(isEnsure){
              mContext.startActivity(new Intent(mContext, PFInsertCoinActivity.class));
            }
          }
        });
      return false;
    }
    return true;
  }
  
  @Override
  public void onDetachedFromWindow() {
    // The callback is dropped before cancelling, so a late reply does not reach this dialog's
    // views after it has left the window.
    request.setNullListener();
    request.cancel();
    super.onDetachedFromWindow();
  }
}
