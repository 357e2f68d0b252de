/*
 * Lists flowers the user can send, each with a title, a coin price and a favor bonus. It reports a
 * pick to the OnPageListener through onDataLoaded as an id plus a ready-made message. Rows come
 * first from local resource arrays and then from the server's flowers list. Construction builds
 * the list and fires the request; onRequestSuccess fills mPage and swaps both the adapter and the
 * click handler, so taps read the server entries. Each pick must pass checkCubi against the user's
 * coin balance before the listener is called and the dialog dismissed. Detaching the window
 * cancels the pending request.
 */
package com.jalritec.ychmusic.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

public class PFSendFlowDialog extends Dialog implements OnItemClickListener,RoboSpiceInterface{
  private static final String TAG = "PFContactsActivity";
  /**
   * Server entries, read by list position in both NetFlowerAdapter and the replacement click
   * handler.
   */
  PagedList< Bean> mPage; 
  ListView mListView;
  BaseActivity mContext;
  OnPageListener mLinstener;
  private RoboSpiceInstance request;
 
  public PFSendFlowDialog(BaseActivity context,OnPageListener listener) {
    super(context, R.style.MyAlertDialog);
    this.mContext = context;
    this.mLinstener = listener;
    // init has to come first, because the reply handler writes to mPage and mListView, which init
    // creates.
    init();
    loadContacts();
  }

  private void init(){
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.common_sendflow_dialog);
    mListView = (ListView)findViewById(R.id.chatlist_listview);
    // The local rows and this dialog's onItemClick both index the flower_item_string arrays by
    // position, so the tapped row matches the price and title used.
    mListView.setAdapter(new FlowerAdapter());
    mListView.setOnItemClickListener(this);
    
   mPage = new PagedList<Bean>();
  }

  private void loadContacts(){
    String url = PFInterface.giftFlowerUrl();
    // "freshRequestTag" must match the string tested in onRequestSuccess, or the reply is not
    // parsed.
    request = RoboSpiceManager.getInstance().startGetRequest(mContext,url, false,"freshRequestTag", 0,this);
  }
  
  /**
   * Gson maps each flowers entry onto these fields by name. id and coin are numeric text parsed
   * with Integer.valueOf on a tap, title fills the row and the message, and favor fills the
   * subtitle.
   */
  public static class Bean {
    public String id;
    public String coin;
    public String favor;
    public String point;
    public String title;
}
  
  @Override
  public void onRequestSuccess(RoboSpiceInstance requester,String result, String tag) {
    try {
      JSONObject jsonobj;
      jsonobj = new JSONObject(result);
      Log.i(TAG,"errorDetail"+result);
      // optInt yields 0 when errorCode is absent, which is treated as success.
      if(jsonobj.optInt("errorCode") == 0) {
        if (requester.getTag().equalsIgnoreCase("freshRequestTag")) {
          Gson gson = new Gson();
          if(!jsonobj.isNull("flowers")){
            ArrayList<Bean> list = gson.fromJson(
                jsonobj.optJSONArray("flowers").toString(),
                    new TypeToken<List<Bean>>() {}.getType());
            // The first page replaces the list and later pages are appended.
            if (mPage.pageIndex == 0) {
              mPage.items = list;
            } else {
              mPage.items.addAll(list);
            }
            if(list.size()>0){
              mPage.onPageLoaded(jsonobj.optLong("time"));
            }
          }
          
          // Swapping the adapter and the handler together keeps row n and tap n on the same mPage
          // entry. With a non-zero errorCode, both stay local.
          mListView.setAdapter(new NetFlowerAdapter());
          
          mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
              if (checkCubi(Integer.valueOf(mPage.items.get(position).coin))){
                if (mLinstener != null) {
                  // The server path sends the entry's own id: a tapped entry with id "7" sends 7
                  // and a message built from its title. Local picks send position+1 instead.
                  mLinstener.onDataLoaded(Integer.valueOf(mPage.items.get(position).id), String.format("送你1朵%s", mPage.items.get(position).title));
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
    // On failure only a toast appears, and the local rows and handler remain.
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

      if (convertView != null && convertView.getTag() != null) {
        holder = (FlowerItemHolder) convertView.getTag();
      } else {
        convertView = mInflater.inflate(R.layout.flower_item, null);
        holder = new FlowerItemHolder();
        convertView.setTag(holder);
        holder.photo = (ImageView) convertView.findViewById(R.id.flower);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.subTitle = (TextView)convertView.findViewById(R.id.subtitle);
        holder.price = (TextView)convertView.findViewById(R.id.price);
      }
      holder.title.setText(bean.title);
      holder.price.setText(bean.coin+"约豆");
      // Html.fromHtml renders the favor value bold and coloured after the fixed label.
      holder.subTitle.setText(Html.fromHtml("亲密度+<b><font color='#ff757f'>" + bean.favor + "</b>"));
        
      // only the first items have a local icon
      if (position < icons.length) {
        holder.photo.setImageResource(icons[position]);
      } else {
        // The image is cleared because a recycled row could otherwise keep the icon of an earlier
        // row.
        holder.photo.setImageDrawable(null);
      }
      return convertView;
    }
  }
  
  class FlowerAdapter extends BaseAdapter{
    int[] icons = new int[]{
        R.drawable.pic_whiterose_hd,
        R.drawable.pic_yellowrose_hd,
        R.drawable.pic_redrose_hd,
        R.drawable.pic_pinkrose_hd,
        R.drawable.pic_bluerose_hd,
    };
    String[] itemsString; 
    int[] prices;
    int[] percents;
    private LayoutInflater mInflater ;
    public FlowerAdapter(){
        itemsString = mContext.getResources().getStringArray(R.array.flower_item_string);
        prices = mContext.getResources().getIntArray(R.array.flower_item_string_price);
        percents = mContext.getResources().getIntArray(R.array.flower_item_string_percent);
        mInflater = LayoutInflater.from(mContext.getApplicationContext());
    }
    @Override
    public int getCount(){
      // The count comes from the titles array, but getView indexes prices, percents and the
      // five-entry icons by the same position. Those arrays therefore need at least as many
      // entries as the titles.
      return itemsString.length;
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
        convertView = mInflater.inflate(R.layout.flower_item, null);
        holder = new FlowerItemHolder();
        convertView.setTag(holder);
        holder.photo = (ImageView) convertView.findViewById(R.id.flower);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.subTitle = (TextView)convertView.findViewById(R.id.subtitle);
        holder.price = (TextView)convertView.findViewById(R.id.price);
      }
      holder.title.setText(itemsString[position]);
      holder.price.setText(prices[position]+"约豆");
      holder.subTitle.setText(Html.fromHtml("亲密度+<b><font color='#ff757f'>" + percents[position] + "</b>"));
      holder.photo.setImageResource(icons[position]);
      return convertView;
    }
  }
  
  class FlowerItemHolder{
    TextView title;
    TextView subTitle;
    ImageView photo;
    TextView price; 
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id) {
    
    // Local picks check the flower_item_string_price entry at the tapped position.
    if (checkCubi(mContext.getResources().getIntArray(R.array.flower_item_string_price)[position])) {
      if (mLinstener != null) {
        String[] strings = mContext.getResources().getStringArray(R.array.flower_item_string);
        String str = String.format("送你1朵%s", strings[position]);
        // Local flowers are numbered from 1: tapping the third row (position 2) sends id 3 with
        // the message built from the third title.
        mLinstener.onDataLoaded(position+1, str);
      }
      this.dismiss();
    }
    
  }
  
  /**
   * Passes when the balance is at least price, so a balance equal to the price is enough.
   * Otherwise it shows an alert offering PFInsertCoinActivity and returns false, so nothing is
   * sent and the dialog stays open.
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
    // Cancels the pending request when the dialog leaves the window, so its reply no longer
    // arrives here.
    request.setNullListener();
    request.cancel();
    super.onDetachedFromWindow();
  }
}
