/*
 * Shows a store screen: a header grid of goods items fed by a paged network request, with a header
 * holding recommendation rows that each lay out their own grid of linked tiles. onCreate builds
 * both goods lists, initViews attaches the header to the grid, and initEvents sets the adapters
 * and starts the first refresh. The network callback writes into the shared fields virtualBeans,
 * realityBeans and commends, then notifies both adapters, which read those fields on every bind.
 * Tapping a goods cell opens its detail screen, tapping a recommendation tile opens its link, and
 * a property broadcast redraws the grid.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DividerItemDecoration;
import com.jalritec.common.FullyGridLayoutManager;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PagedList;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticListView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.HeaderGridView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFGoodsDetailActivity;
import com.jalritec.ychmusic.activity2.PFGoodsOrderActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class PFConvertActivity extends BaseActivity implements PFAdvertiseView.AdvertiseLoadListener, PFHeader.PFHeaderListener, RoboSpiceInterface
{

	private ContactsAdapter contactsAdapter;
	private AutoSwipeRefreshLayout refreshLayout;
	private HeaderGridView gridView;
	/**
	 * Goods loaded page by page through refreshItems; this list fills the first positions of the
	 * grid.
	 */
	protected PagedList<Bean> virtualBeans;						// 虚拟商品
	/**
	 * Goods filled from "otherRequestTag" responses; shown after every virtualBeans item in the
	 * same grid.
	 */
	private PagedList<Bean> realityBeans;						// 实体商品
	/**
	 * Recommendation rows from the latest non-empty "commends" array; null until a response
	 * carries one, which CateGoryAdapter treats as zero rows.
	 */
	private ArrayList<Commend> commends;						// 推荐数据
	protected View headerView;									// 顶部视图
	private StaticListView categoryList;						// 子列表
	private CateGoryAdapter categoryAdapter;
	private LinearLayout allItemLayout;
	private PFHeader header;
	/**
	 * Extra query text appended to every goods request; null means nothing is appended.
	 */
	public String attach=null;  

	/**
	 * Builds the launch intent; the attach string is read back in onCreate under the same "attach"
	 * key.
	 */
	public static Intent createIntent(Context context, String attach) {
		Intent intent = new Intent(context, PFConvertActivity.class);
		intent.putExtra("attach", attach);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_convert);
		// attach is read before initEvents, because the first refresh started there builds its url
		// from it.
		this.attach = getIntent().getStringExtra("attach");
		// Both lists are created before initViews and initEvents, since the grid adapter's counts
		// read items from each of them.
		virtualBeans = new PagedList<Bean>();
		virtualBeans.onTypedResult(new TypeToken<ArrayList<Bean>>(){}.getType(), "TAG_VIRTUAL");
		realityBeans = new PagedList<Bean>();
		virtualBeans.onTypedResult(new TypeToken<ArrayList<Bean>>(){}.getType(), "TAG_REALITY");
		initViews();
		initEvents();
	}
    
    @Override
    protected void initViews() {
    	// Inflated without a parent, so it gets no layout params of its own; they are set
    	// explicitly below.
    	headerView = LayoutInflater.from(this).inflate(R.layout.common_convert_listhead_layout, null);
    	allItemLayout = (LinearLayout) headerView.findViewById(R.id.all_item);
    	categoryList = (StaticListView) headerView.findViewById(R.id.headList);
		
		header = (PFHeader) findViewById(R.id.chatlist_header);
		// The right button opens the order list; see onRightClicked.
		header.getmRightBtn().setVisibility(View.VISIBLE);
		header.getmRightBtn().setText("我的订单");
		header.setDefaultTitle("商店", "");
        header.setListener(this);

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
		gridView = (HeaderGridView) findViewById(R.id.gv_content);
		// A grid header needs AbsListView params; full width with wrap-content height lets it span
		// the grid and size to its rows.
		AbsListView.LayoutParams layoutparams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		headerView.setLayoutParams(layoutparams);
        // initViews runs before initEvents, so this header is in place before the adapter is set
        // on the grid.
        gridView.addHeaderView(headerView);
   }

    @Override
    protected void initEvents() {
    	contactsAdapter = new ContactsAdapter();
        
		gridView.setAdapter(contactsAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The raw click position is shifted down by two before it is mapped onto virtual
				// items first and reality items after them.
				int pos = position - 2;
				if (pos < 0) pos = 0;
				if (pos >= 0 && pos < virtualBeans.items.size())
				{
					startActivity(PFGoodsDetailActivity.newIntent(PFConvertActivity.this, virtualBeans.items.get(pos)));
					return;
				}
				
				// Falls through to the reality list by removing the virtual count, e.g. with 3
				// virtual items a shifted position of 4 gives reality index 1.
				pos = pos - virtualBeans.items.size();
				if (pos < 0) pos = 0;
				if (pos >= 0 && pos < realityBeans.items.size())
				{
					Bean geo = realityBeans.items.get(pos);
					// Marks the item as reality before it is parceled, so the detail screen can
					// tell it apart through isReality.
					geo.type = "reality";
					startActivity(PFGoodsDetailActivity.newIntent(PFConvertActivity.this, realityBeans.items.get(pos)));
				}
			}
        	
        });
		
		
		// A pull resets only the virtual list's paging, requests its page again and reloads the
		// user's properties; realityBeans is left as it is.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				virtualBeans.reset();
				refreshItems();
				AccountInfoManager.sharedManager().reloadUserProperty();
			}
		});
		// Starts the first load through the refresh listener so the spinner shows while the first
		// page is fetched.
		refreshLayout.autoRefresh();

		categoryAdapter = new CateGoryAdapter();
		categoryList.setAdapter(categoryAdapter);
    }
    
    @Override
    public void onLeftClicked() {
        finish();
    }

	@Override
	public void onRightClicked() {
		// Orders need an account, so a logged-out user is sent to phone login with a toast
		// instead.
		if (AccountInfoManager.sharedManager().isUserLogined() == false)
		{
			showCustomToast("请先登录");
			startActivity(new Intent(this, PFPhoneLoginActivity.class));
		} else
		{
			startActivity(new Intent(this, PFGoodsOrderActivity.class));
		}
	}

    /**
     * Requests the page after pageIndex, so an index of 0 asks for page 1; the response is matched
     * by the "freshRequestTag" tag in onRequestSuccess.
     */
    protected void refreshItems()
    {
		String url = PFInterface.itemHotUrl(virtualBeans.pageIndex + 1, virtualBeans.pageSize, (int)virtualBeans.firstLoadTime);
		if (attach != null)
			url = String.format("%s&%s", url, attach);

		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));	
    }

	@Override
	public void onAdvertiseLoadSuccess(float ratio) {
		Log.i("PFContactsActivity", "onAdvertiseLoadSuccess");
		// Redraws the grid on the main thread, since adapter notifications must run there.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				contactsAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onAdvertiseLoadFailed() {
		
	}
	
    @Override
    public void onRequestSuccess(RoboSpiceInstance run, String responseStr, String url) {
        try {
        	// The request's own tag is read from run.getTag() below.
        	JSONObject jsonObject = new JSONObject(responseStr);
    		// optInt returns 0 when "errorCode" is absent, so a response without that key is
    		// handled as a success.
    		if (jsonObject.optInt("errorCode") == 0) {
    			if (run.getTag().equalsIgnoreCase("freshRequestTag")) {
    				if(!jsonObject.isNull("items")) {
    					Gson gson = new Gson();
    					ArrayList<Bean> beans = gson.fromJson(jsonObject.optJSONArray("items").toString(), new TypeToken<List<Bean>>(){}.getType());
    					
    					// commends is replaced only when the new array is non-empty, so an empty
    					// array keeps the rows already shown.
    					if (!jsonObject.isNull("commends"))
    					{
    						ArrayList<Commend> commendss = gson.fromJson(jsonObject.optJSONArray("commends").toString(), new TypeToken<List<Commend>>(){}.getType());
    						if (commendss != null && commendss.size() > 0)
    							commends = commendss;
    					}
    					
    					// Cached data fills the list only while it is still empty, so it never
    					// overwrites items loaded from the network.
    					if (run.isPreCache()) {
    				    	if (virtualBeans.isEmpty())
    				    		virtualBeans.items = beans;
    				    } else {
	    					// Page 0 replaces the whole list; any later page is appended to it.
	    					if (virtualBeans.pageIndex == 0) {
	    						virtualBeans.items = beans;
	    					} else {
	    						virtualBeans.items.addAll(beans);
	    					}
	    					// An empty page does not advance paging, so the next request asks for
	    					// the same page again.
	    					if (beans.size() > 0)
	    						virtualBeans.onPageLoaded(jsonObject.optLong("time"));
	    					
    				    }
    					contactsAdapter.notifyDataSetChanged();
    					categoryAdapter.notifyDataSetChanged();
    					// A cached result returns here without stopping the refresh spinner, which
    					// keeps running until the network answer arrives.
    					if (run.isPreCache())
    						return;
    				}
    			} else if (run.getTag().equalsIgnoreCase("otherRequestTag")) {
    					Gson gson = new Gson();
    					if(!jsonObject.isNull("items")){
    						ArrayList<Bean> beans = gson.fromJson(jsonObject.optJSONArray("items").toString(), new TypeToken<List<Bean>>(){}.getType());
    						// Replaces the reality list as a whole and marks it loaded with time
    						// 0.
    						realityBeans.items = beans;
    						realityBeans.onPageLoaded(0);
    						realityBeans.onResult("TAG_REALITY");
    						contactsAdapter.notifyDataSetChanged();
    						if (run.isPreCache())
        						return;
    					}
    			} else if (run.getTag().equalsIgnoreCase("fourthRequestTag")) {
    			}

    		}
		} catch (JSONException e) {
			// A parse error is only logged; control falls through to the code below, which still
			// stops the spinner.
			e.printStackTrace();
		}
        
    	// Runs for every response that did not return early, including errors and responses
    	// without "items", so the spinner always stops.
    	contactsAdapter.notifyDataSetChanged();
		refreshLayout.setRefreshing(false);
		// Shows the header's item layout once the first response or failure has arrived.
		if (allItemLayout.getVisibility() == View.GONE)
			allItemLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance run, String urlStr) {
        // On failure the lists stay as they were; only the spinner and the header layout are
        // updated.
        refreshLayout.setRefreshing(false);
		if (allItemLayout.getVisibility() == View.GONE)
			allItemLayout.setVisibility(View.VISIBLE);
    }
    
    class LabelItemHolder{
		ImageView icon; 
		TextView content;
		TextView score;
	}
    
    class ContactsItemHolder{
    	TextView name;
    	InstrumentedDraweeView photo;
    	TextView price;
    	Button price_tail;
    }
    
    /**
     * Maps grid positions onto both lists: positions below the virtual count are virtual items,
     * the rest are reality items, e.g. 3 virtual and 2 reality give 5 cells where position 4 is
     * reality index 1.
     */
    class ContactsAdapter extends BaseAdapter{
    	/**
    	 * Both types inflate the same row layout; they differ in which list a position reads from.
    	 */
    	final int TYPE_VIRTUAL = 0;
    	final int TYPE_REALITY = 1;
    	LayoutInflater mInflater;
    	final int typeCount = 2;
    	
    	@Override
    	public int getViewTypeCount() {
    		return typeCount;
    	}    
    	
    	public ContactsAdapter(){
    		mInflater = LayoutInflater.from(getApplicationContext());
    	}

		@Override
		public int getCount() {
			// Cell count is the sum of both lists, so both items lists must be non-null whenever
			// the grid asks.
			return virtualBeans.items.size() + realityBeans.items.size();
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
		public int getItemViewType(int position) {
			if (position >= 0 && position < virtualBeans.items.size())
				return TYPE_VIRTUAL;
			return TYPE_REALITY;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused only when it carries a holder tag; otherwise a fresh row is
			// inflated and tagged.
			int type = getItemViewType(position);
			ContactsItemHolder holderVir = null;
			ContactsItemHolder holderReal = null;
			switch (type) {
			case TYPE_VIRTUAL:
				if(convertView != null && convertView.getTag() != null){
	    			holderVir = (ContactsItemHolder)convertView.getTag();
	    		}else{
	    			convertView= mInflater.inflate(R.layout.list_item_vip, null);
	    			holderVir = new ContactsItemHolder();
	    			convertView.setTag(holderVir);
	    		}
				break;
			case TYPE_REALITY:
				if(convertView != null && convertView.getTag() != null){
	    			holderReal = (ContactsItemHolder)convertView.getTag();
	    		}else{
	    			convertView= mInflater.inflate(R.layout.list_item_vip, null);
	    			holderReal = new ContactsItemHolder();
	    			convertView.setTag(holderReal);
	    		}
				break;
			}
			
	    	switch (type) {
			case TYPE_VIRTUAL:		// 虚拟商品
    		{
    			// The holder's views are looked up again on every bind, so the tag mainly marks
    			// the row as already inflated.
    			holderVir.name = (TextView)convertView.findViewById(R.id.name); 
    			holderVir.price = (TextView)convertView.findViewById(R.id.price);
    			holderVir.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
    			holderVir.price_tail = (Button)convertView.findViewById(R.id.price_tail);
    			
    			if (virtualBeans.items != null && virtualBeans.items.size() > 0)
    			{
    				// Virtual items occupy positions 0 to size minus 1, so the grid position
    				// indexes the list directly.
    				Bean bean = virtualBeans.items.get(position);
        			holderVir.name.setText(bean.title);
        			
        			// The formatted amount is split at the decimal point so the whole part can be
        			// drawn larger; e.g. a formatted "12.50" becomes "12" in large type followed
        			// by ".50" and "元".
        			String rmb = NumberFormatUtil.formatAmountFixed(Double.valueOf(bean.rmb));
        			String[] rmbs = rmb.split("\\.");
        			String rmbInteger = null;
        			if (rmbs.length > 0)
        				rmbInteger = rmbs[0];
        			else
        				rmbInteger = bean.rmb;
        			
        			holderVir.price.setText(Html.fromHtml(("<big><font color='" + getResources().getColor(R.color.price) + "' size='18'>" + String.format("%s", rmbInteger) + "</font></big>" + "元")));
        			// With a fractional part this second setText replaces the whole-number text
        			// set just above.
        			if (rmbs.length > 1)
        				holderVir.price.setText(Html.fromHtml(("<big><font color='" + getResources().getColor(R.color.price) + "'>" + rmbs[0] + "</font></big>" + "<font color='" + getResources().getColor(R.color.price) + "'>" + "."+rmbs[1] + "</font>" + "元")));
            		
        			// The member tag shows only when rmb_vip divided by rmb lies strictly between
        			// 0 and 1; e.g. 85 over 100 gives 0.85, which times 10 is shown as an 8.5
        			// discount.
        			holderVir.price_tail.setVisibility(bean.isOnsaleFit() ? View.VISIBLE : View.GONE);
        			holderVir.price_tail.setText(String.format("会员%s折", NumberFormatUtil.formatOneDecimal(bean.onsaleValeuFit()*10)));
        			
        			
        			// Measured widths are 0 until the row has been laid out, so a freshly inflated
        			// row always keeps weight 0 on the first pass.
        			int tail_right = convertView.findViewById(R.id.price).getMeasuredWidth();
        			int tail_left = convertView.findViewById(R.id.price_tail_layout).getMeasuredWidth();
        			int right_right = convertView.findViewById(R.id.price_layout).getMeasuredWidth();
       	
        			Log.d("PFContactsActivity", "tail_right:"+tail_right);
        			Log.d("PFContactsActivity", "tail_right:"+tail_left);
        			Log.d("PFContactsActivity", "tail_right:"+right_right);
        			LinearLayout.LayoutParams tail = (LinearLayout.LayoutParams)convertView.findViewById(R.id.price).getLayoutParams();
        			tail.weight = 0.0f;
        			// When price and tag together reach the full price row width, the price takes
        			// weight 1 and shares the space left instead of pushing the tag out.
        			if (tail_right > 0 && tail_left > 0 && (tail_right+tail_left) >= right_right)
        				tail.weight = 1.0f;
        			
        			InstrumentedDraweeView photo = holderVir.photo;
        			// For a row not yet laid out the width is still 0, so the image is requested
        			// at 0 by 0.
        			int w = convertView.getWidth();
                    
                    ImageRequest r = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.icon, new PFInterface.Size(w, w)))).build();
                    // Passing the old controller lets Fresco reuse it for the recycled view, and
                    // auto-play starts animated images.
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(r).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true);
                    AbstractDraweeController controller = builder.build();
                    photo.setController(controller);
    			}
    			break;    				
    		}
			case TYPE_REALITY:		// 其他商品
				holderReal.name = (TextView)convertView.findViewById(R.id.name); 
				holderReal.price = (TextView)convertView.findViewById(R.id.price);
				holderReal.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
				holderReal.price_tail = (Button)convertView.findViewById(R.id.price_tail);
				
				if (realityBeans.items != null && realityBeans.items.size() > 0)
    			{
	    			// Reality items follow every virtual item, so the virtual count is removed
	    			// from the grid position to get the list index.
	    			Bean bean = realityBeans.items.get(position - virtualBeans.items.size());
	    			holderReal.name.setText(bean.title);
	    			
	    			String rmb = NumberFormatUtil.formatAmountFixed(Double.valueOf(bean.rmb));
        			String[] rmbs = rmb.split("\\.");
        			String rmbInteger = null;
        			if (rmbs.length > 0)
        				rmbInteger = rmbs[0];
        			else
        				rmbInteger = bean.rmb;
        			
	    			// Unlike the virtual branch, the whole-number text has no size attribute here;
	    			// the rest of the price layout matches.
	    			holderReal.price.setText(Html.fromHtml(("<big><font color='" + getResources().getColor(R.color.price) + "'>" + String.format("%s", rmbInteger) + "</font></big>" + "元")));
	    			if (rmbs.length > 1)
	    				holderReal.price.setText(Html.fromHtml(("<big><font color='" + getResources().getColor(R.color.price) + "'>" + rmbs[0] + "</font></big>" + "<font color='" + getResources().getColor(R.color.price) + "'>" + "."+rmbs[1] + "</font>" + "元")));
	        		
	    			
	    			holderReal.price_tail.setVisibility(bean.isOnsaleFit() ? View.VISIBLE : View.GONE);
	    			holderReal.price_tail.setText(String.format("会员%s折", NumberFormatUtil.formatOneDecimal(bean.onsaleValeuFit()*10)));
	    			int tail_right = convertView.findViewById(R.id.price).getMeasuredWidth();
        			int tail_left = convertView.findViewById(R.id.price_tail_layout).getMeasuredWidth();
        			int right_right = convertView.findViewById(R.id.price_layout).getMeasuredWidth();
       	
        			Log.d("PFContactsActivity", "tail_right:"+tail_right);
        			Log.d("PFContactsActivity", "tail_right:"+tail_left);
        			Log.d("PFContactsActivity", "tail_right:"+right_right);
        			LinearLayout.LayoutParams tail = (LinearLayout.LayoutParams)convertView.findViewById(R.id.price).getLayoutParams();
        			tail.weight = 0.0f;
        			if (tail_right > 0 && tail_left > 0 && (tail_right + tail_left) >= right_right)
        				tail.weight = 1.0f;
	    			
	    			InstrumentedDraweeView photo = holderReal.photo;
	    			int w = convertView.getWidth();
	                
	                ImageRequest r = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.icon, new PFInterface.Size(w, w)))).build();
	                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(r).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true);
	                AbstractDraweeController controller = builder.build();
	                photo.setController(controller);
    			}
    			break;
			}
			
			return convertView;
		}
    }
     
    
    //子list适配器
	private class CateGoryAdapter extends BaseAdapter {

		/**
		 * One divider instance is shared by every cover row built by this adapter.
		 */
		RecyclerView.ItemDecoration decor = null;
		/**
		 * Counts cover-row binds across all calls, so the shared divider is added on at most the
		 * first two such binds.
		 */
		int divideradded = 0;
		
		@Override
		public int getCount() {
			// Zero rows until a response has supplied commends.
			return commends != null ? commends.size() : 0;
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
			CateGoryHolder cateGoryHolder;
			if(convertView != null && convertView.getTag() != null){
				cateGoryHolder = (CateGoryHolder)convertView.getTag();
	        }else{
	        	cateGoryHolder = new CateGoryHolder();
	        	convertView = LayoutInflater.from(PFConvertActivity.this).inflate(R.layout.layout_convert_category_list, null);
	        	cateGoryHolder.name = (TextView) convertView.findViewById(R.id.cateGoryName);
	        	cateGoryHolder.name.setVisibility(View.GONE);
	        	cateGoryHolder.recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
	        	convertView.setTag(cateGoryHolder);
	        }
			
			Commend commend = commends.get(position);
			// A new grid manager is made on every bind, with the row's col value as its column
			// count.
			FullyGridLayoutManager fullyGridLayoutManager = new FullyGridLayoutManager(PFConvertActivity.this, commend.col);
			
			// Only "icon_cover" rows, compared without case, get the divider; every row gets a
			// fresh CoverAdapter bound to its row index.
			if (!TextUtils.isEmpty(commend.style) && commend.style.equalsIgnoreCase("icon_cover"))
			{
				if (decor == null)
					decor = new DividerItemDecoration(PFConvertActivity.this, 0);
				CoverAdapter adapter =  new CoverAdapter(position);
				cateGoryHolder.recyclerView.setAdapter(adapter);
				if (divideradded++ < 2)
					cateGoryHolder.recyclerView.addItemDecoration(decor, 0);
			} else
			{
				CoverAdapter adapter =  new CoverAdapter(position);
				cateGoryHolder.recyclerView.setAdapter(adapter);
			}
			
			// The layout manager is set after the adapter, replacing whatever manager the recycled
			// view held.
			cateGoryHolder.recyclerView.setLayoutManager(fullyGridLayoutManager);
			return convertView;
		}
		
	}
	
	//分类ViewHolder
	private static class CateGoryHolder {
		TextView name;
		RecyclerView recyclerView;
	}
    
	private static class AppHolder extends RecyclerView.ViewHolder {
		TextView name;
		InstrumentedDraweeView photo;
	    public AppHolder(View view) {
	        super(view);
	    }
	}
    
	/**
	 * Shows the tiles of one recommendation row; it keeps the row index and reads the shared
	 * commends list on each call, so a later response that replaces commends changes what it
	 * shows.
	 */
	private class CoverAdapter extends RecyclerView.Adapter<AppHolder>{
		
		private int index = 0;
		final int TypeDefault = 0;
		final int TypeCover = 1;
		
		public CoverAdapter(int position)
		{
			this.index = position;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The view type depends only on the row's style, so every tile in one row uses the
			// same layout.
			Commend commend = commends.get(index);
			
			@SuppressWarnings("unused")
			FullyLinearLayoutManager fullyLinearLayoutManager = new FullyLinearLayoutManager(PFConvertActivity.this);
			
			if (!TextUtils.isEmpty(commend.style) && commend.style.equalsIgnoreCase("icon_cover"))
				return TypeCover;
			
			return TypeDefault;
		}

		@Override
		public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			AppHolder holder;
			
			// Cover tiles carry only a picture; default tiles also get a title view.
			if (viewType == TypeCover)
			{
				view = LayoutInflater.from(PFConvertActivity.this).inflate(R.layout.layout_convert_item_cover, parent, false);
				
				holder = new AppHolder(view);
				holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.app_cover);
			} else 
			{
				view = LayoutInflater.from(PFConvertActivity.this).inflate(R.layout.layout_convert_item, parent, false);
				
				holder = new AppHolder(view);
				holder.name = (TextView)view.findViewById(R.id.appName);
				holder.photo = (InstrumentedDraweeView)view.findViewById(R.id.app_icon);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(AppHolder holder, int position) {
			Commend commend = commends.get(index);
			// The listener captures this tile's bean, so a tap opens that tile's link.
			final CommendBean bean = commend.datas.get(position);
			View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					HtmlViewHelper.openLink(bean.link, PFConvertActivity.this, false);
				}
			};
			
			if (getItemViewType(position) == TypeCover)
			{
				InstrumentedDraweeView photo = holder.photo;
				// The view's current size is used for the request; before layout it is 0 by 0.
				ImageRequest r = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.cover, new PFInterface.Size(photo.getWidth(), photo.getHeight())))).build();
	            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(r).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true);
	            AbstractDraweeController controller = builder.build();
	            photo.setController(controller);
	            
	            photo.setOnClickListener(listener);
			} else
			{
				holder.name.setText(bean.title);
				InstrumentedDraweeView photo = holder.photo;
                
                ImageRequest r = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.icon_profile, new PFInterface.Size(photo.getWidth(), photo.getHeight())))).build();
                PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setImageRequest(r).setOldController(photo.getController()).setControllerListener(photo.getListener()).setAutoPlayAnimations(true);
                AbstractDraweeController controller = builder.build();
                photo.setController(controller);
                
                // Both title and icon open the link on default tiles; cover tiles respond only on
                // the picture.
                holder.name.setOnClickListener(listener);
	            photo.setOnClickListener(listener);
			}
			
		}

		@Override
		public int getItemCount() {
			// The tile count is the size of the row's datas list, which must be non-null for the
			// row to be shown.
			Commend commend = commends.get(index);
			return commend.datas.size();
		}
		
	}
	
	/**
	 * One goods item, filled by Gson from the "items" array and passed to the detail screen as a
	 * Parcelable; money and point fields are kept as strings.
	 */
	public static class Bean implements Parcelable
	{
        public String id;           
        public String title;        
        public String icon;           
        public String imgs;           
        
        public String type;			// 自己设置，如果是实体商品设置reality，否则不是

        public String details;           
        public String quantity; 
        public String rmb;           
        public String rmb_vip; 
        public String coin;           
        public String coin_vip;
        public String coin_redeem;
        public String point;
        public String point_vip;
        public String point_redeem;
        public String share_link;
        
        public Bean()
        {
        	
        }
        
        /**
         * Reads the sixteen strings in exactly the order writeToParcel writes them; changing
         * either order, or adding a field to only one side, shifts every value after it.
         */
        protected Bean(Parcel parcel)
        {
        	this.id = parcel.readString();
	        this.title = parcel.readString();        
	        this.icon = parcel.readString();           
	        this.imgs = parcel.readString();           
	        this.type = parcel.readString();
	
	        this.details = parcel.readString();           
	        this.quantity = parcel.readString(); 
	        this.rmb = parcel.readString();           
	        this.rmb_vip = parcel.readString(); 
	        this.coin = parcel.readString();           
	        this.coin_vip = parcel.readString();
	        this.coin_redeem = parcel.readString();
	        this.point = parcel.readString();
	        this.point_vip = parcel.readString();
	        this.point_redeem = parcel.readString();
	        this.share_link = parcel.readString();
        }
        
		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flag)
		{
			parcel.writeString(this.id);
	        parcel.writeString(this.title);        
	        parcel.writeString(this.icon);           
	        parcel.writeString(this.imgs);           
	        // type is parceled too, so a reality mark set before launch reaches the detail screen.
	        parcel.writeString(this.type);
	
	        parcel.writeString(this.details);           
	        parcel.writeString(this.quantity); 
	        parcel.writeString(this.rmb);           
	        parcel.writeString(this.rmb_vip); 
	        parcel.writeString(this.coin);           
	        parcel.writeString(this.coin_vip);
	        parcel.writeString(this.coin_redeem);
	        parcel.writeString(this.point);
	        parcel.writeString(this.point_vip);
	        parcel.writeString(this.point_redeem);
	        parcel.writeString(this.share_link);

		}
		
		 public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>(){  

		        @Override  
		        public Bean createFromParcel(Parcel source) {  
		   
		         return new Bean(source);  
		        }  
		   
		        @Override  
		        public Bean[] newArray(int size) {  
		         return new Bean[size];  
		        }  
		   
		      };  
		
		public boolean isOnsaleRmb() {
			float onsaleValeuRmb = onsaleValeuRmb();
			// True only for a ratio strictly between 0 and 1, so no discount, a ratio of 1 or a
			// higher VIP price all count as not on sale.
			return (onsaleValeuRmb > 0 && onsaleValeuRmb < 1);
		}
		
		public boolean isOnsaleCoin() {
			float onsaleValueCoin = onsaleValueCoin();
			return (onsaleValueCoin > 0 && onsaleValueCoin < 1);
		}
		
		public boolean isOnsale() {
			return (isOnsaleCoin() || isOnsaleRmb());
		}

		public float onsaleValeuRmb() {
			// Only the exact string "0" short-circuits to 0; rmb and rmb_vip otherwise must be
			// numeric text, since Float.valueOf throws on anything else.
			if (!rmb.equalsIgnoreCase("0"))
				return Float.valueOf(rmb_vip)/Float.valueOf(rmb);
			return 0.0f;
		}
		
		/**
		 * The grid's discount tag is driven by these two methods, which currently follow the rmb
		 * price.
		 */
		public float onsaleValeuFit() {
			return onsaleValeuRmb();
		}
		
		public boolean isOnsaleFit() {
			return isOnsaleRmb();
		}
		
		public float onsaleValueCoin() {
			// Same rule as the rmb ratio, applied to the coin price pair.
			if (!coin.equalsIgnoreCase("0"))
				return Float.valueOf(coin_vip)/Float.valueOf(coin);
			return 0.0f;
		}
		
		public boolean isReality() {
			// Case-insensitive, and false when type is null or empty.
			return !TextUtils.isEmpty(type) && type.equalsIgnoreCase("reality");
		}
	}
	
	
	/**
	 * A recommendation row, filled by Gson from the "commends" array; style selects cover tiles
	 * and col sets the grid column count.
	 */
	public static class Commend {
		String style;
		int col;
		int row;
		
		ArrayList<CommendBean> datas;
	}
	
	/**
	 * A tile within a row; link is opened on tap, and cover or icon_profile supplies the image for
	 * cover or default tiles.
	 */
	public static class CommendBean {
		int id;
		int icon;
		String title;
		int cover;
		
		String link;
		
		String icon_profile;
	}

	/**
	 * Redraws the goods grid when the property broadcast arrives.
	 */
	class PropertyReveiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			contactsAdapter.notifyDataSetChanged();
		}
	}
	public PropertyReveiver propertyReceiver;

	@Override
	protected void onResume()
	{
		super.onResume();

		// The null check registers the receiver only once, even though onResume runs on every
		// return to the screen, so it stays registered while paused until onDestroy.
		if (propertyReceiver == null)
		{
			propertyReceiver = new PropertyReveiver();
			registerReceiver(propertyReceiver, new IntentFilter("NOTIFICATION_PROPERTY_SUC"));
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters before the base class tears down, pairing the single registration made in
		// onResume.
		unregisterReceiver(propertyReceiver);
		super.onDestroy();
	}


}
