/*
 * Shows a paged, pull-to-refresh list of recommended topics and opens a talks screen for the topic
 * the user taps. onCreate reads the optional "attach" extra and prepares the PagedList, then
 * initEvents wires the list and starts the first load. Each request asks for the page after
 * pagedList.pageIndex, and onRequestSuccess replaces or appends pagedList.items on the UI thread
 * before the adapter redraws from that same list. A button panel from the layout opens the
 * recording screen or, for teachers only, lesson creation.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity3.lessons.MakeLessonsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTopicCommendActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{
	
	private PFHeader header;
	private SrlListView listView;
	private TopicAdapter adapter;
	private PagedList<Bean> pagedList;
	private LinearLayout headerButtonLayout;
	private GridLayout gridLayout;
	/**
	 * Extra query text added to every request after an "&"; stays null when the intent has no
	 * "attach" extra, and then the URL is left unchanged.
	 */
	private String attachParam = null;
	
	public static Intent createIntent(Context context,String attach){
		Intent intent = new Intent(context, PFTopicCommendActivity.class);
		intent.putExtra("attach", attach);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attachParam =  getIntent().getStringExtra("attach");		
		setContentView(R.layout.activity_pftopic_commend);
		pagedList = new PagedList<Bean>();
		// The same key string is passed to pagedList.onResult after each successful page.
		pagedList.onTypedResult(new TypeToken<ArrayList<Bean>>(){}.getType(),"PFTopicCommendActivity");
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.activity_header);
		listView = (SrlListView)findViewById(R.id.lv_content);
		
		// 头部区域+号按钮列表
        headerButtonLayout = (LinearLayout) findViewById(R.id.header_button_layout2);
        // Tapping the panel's own background hides it.
        headerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
            }
        });

        View simpleRecordButton = headerButtonLayout.findViewById(R.id.record_video_button);
        simpleRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(CreationGenerateActivity.createIntent(context,0,"",0,"",0,new ArrayList<String>()));
                headerButtonLayout.setVisibility(View.GONE);
            }
        });

        View lessonButton = headerButtonLayout.findViewById(R.id.lesson_button);
        lessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-teachers get a dialog with the message instead, and the panel stays visible
                // in that case.
                if (!AccountInfoManager.sharedManager().isTeacher()) {
                    showLoadingDialog("只有老师才能发布课程");
                }
                else {
                    Intent intent = new Intent(context, MakeLessonsActivity.class);
                    intent.putExtra("isEdit", false);
                    startActivity(intent);
                    headerButtonLayout.setVisibility(View.GONE);
                }
            }
        });
        
        gridLayout = (GridLayout) headerButtonLayout.findViewById(R.id.grid_layout);
       // 头部区域+号按钮列表 end
	}

	@Override
	protected void initEvents() {
		header.setDefaultTitle("", "");
		header.setRightButtonSrc(R.drawable.selector_tools_button);
		header.setListener(this);
		
		adapter = new TopicAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// pos indexes pagedList.items directly because the adapter's getItem returns null;
				// the id is parsed with Integer.valueOf, so a non-numeric id throws
				// NumberFormatException.
				Intent intent = PFNewTalksActivity.createIntent(PFTopicCommendActivity.this,Integer.valueOf(pagedList.items.get(pos).id),2);
				startActivity(intent);
			}
		});
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting first lets onRequestSuccess tell a fresh load from a later page by
				// checking pageIndex == 0, so it replaces the items instead of appending them.
				pagedList.reset();
				requestCommendTopics();
			}
		});
		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				requestCommendTopics();
			}
		});
		listView.autoRefresh();
	}
	
	@Override
	public void onLeftClicked() {
		setResult(Activity.RESULT_CANCELED);
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		startActivity(CreationGenerateActivity.createIntent(context,0,"",0,"",0,new ArrayList<String>()));
	}
	
	private void requestCommendTopics(){
		// Pages are asked for one-based: with pageIndex 0 the URL requests page 1, and with
		// pageIndex 2 it requests page 3.
		String url =  PFInterface.topicCommendUrl(pagedList.pageIndex + 1, pagedList.pageSize, pagedList.firstLoadTime);
		if(attachParam != null){
			// For a base URL U and attach "a=b", the request goes to "U&a=b".
			url = String.format("%s&%s", url,attachParam);
		}
		// The "freshRequestTag" tag is what onRequestSuccess checks before it parses a response.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
	}

	
	/**
	 * Gson fills these fields by matching keys in each element of the "topics" array; every field
	 * is a String, including the counts.
	 */
	class Bean{
		String	id;
		String	name;
		String	icon;
		String	commend;
		String	order_num;
		String	user_id;
		String	create_time;
		String	modify_time;
		String	destroyed;
		String	description;
		String	talk_num;
	}
	
	/**
	 * Reads pagedList.items live, so assigning a new list there only shows up after
	 * notifyDataSetChanged.
	 */
	class TopicAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return pagedList.items.size();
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
		public View getView(int pos, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A view without an ItemHolder tag is inflated fresh rather than reused.
			if(convertView ==  null || convertView.getTag() == null){
				convertView = LayoutInflater.from(PFTopicCommendActivity.this).inflate(R.layout.item_topic_item, null);
				holder = new ItemHolder();
				holder.name = (TextView) convertView.findViewById(R.id.topic_name);
				holder.sub_name = (TextView) convertView.findViewById(R.id.topic_sub);
				holder.order_num = (TextView) convertView.findViewById(R.id.order_num);
				holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
				convertView.setTag(holder);
			}
			else{
				holder = (ItemHolder) convertView.getTag();
			}
			Bean bean = pagedList.items.get(pos);
			holder.name.setText(bean.name);
			// The subtitle is hidden when the description is null or empty, so a recycled row
			// never keeps the previous topic's text; the count line follows the same rule.
			if(!TextUtils.isEmpty(bean.description)){
				holder.sub_name.setVisibility(View.VISIBLE);
				holder.sub_name.setText(bean.description);
			}
			else{
				holder.sub_name.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(bean.talk_num)){
				holder.order_num.setVisibility(View.VISIBLE);
				holder.order_num.setText(bean.talk_num + "个话题");
			}
			else{
				holder.order_num.setVisibility(View.GONE);
			}
			
			PFFrescoUtils.loadVectorFromAttachment(bean.icon, holder.photo, PFTopicCommendActivity.this);
			
			return convertView;
		}
	}
	
	static class ItemHolder{
		InstrumentedDraweeView photo;
		TextView name;
		TextView sub_name;
		TextView order_num;
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,final String json,final String requestUrl) {
		// Posted to the UI thread because the handler changes the header, the adapter data and the
		// list views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int errorCode = jsonObject.optInt("errorCode");
					if(errorCode == 0){
						// Responses with any other tag skip parsing but still reach the calls that
						// stop the spinners.
						if(request.getTag().equalsIgnoreCase("freshRequestTag")){
							Gson gson = new Gson();
							if (!jsonObject.isNull("title"))
							{
								header.setDefaultTitle(jsonObject.optString("title"),"");
							}
							if(!jsonObject.isNull("topics")){
								ArrayList<Bean> topicList = (ArrayList<PFTopicCommendActivity.Bean>) gson.fromJson(jsonObject.optJSONArray("topics").toString(), new TypeToken<List<PFTopicCommendActivity.Bean>>() {}.getType());
								// A pre-cached response fills the list only while it is empty, so
								// it never overwrites or duplicates pages already loaded. It
								// returns without changing page state, which means the next real
								// response still counts as page 1.
								if(request.isPreCache()){
									if (pagedList.isEmpty()) {
										pagedList.items = topicList;
										adapter.notifyDataSetChanged();
									}
									listView.stopRefreshing();
									listView.finishLoadMore();
									return;
								}
								
								// With pageIndex 0 the page replaces the list; otherwise it is
								// appended.
								if(pagedList.pageIndex == 0){
									pagedList.items = topicList;
								}
								else{
									pagedList.items.addAll(topicList);
								}
								// The page counter advances only when the page has topics, using
								// the server's "time" value. An empty page leaves pageIndex as it
								// was, so a later load-more asks for the same page again.
								if (topicList.size() > 0) {
									PFTopicCommendActivity.Bean bean = pagedList.items.get(0);
									pagedList.onPageLoaded(jsonObject.optLong("time"));
								}
								pagedList.onResult("PFTopicCommendActivity");
							}
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached after a non-zero errorCode, an unknown tag or a JSONException as well,
				// so the refresh and load-more indicators stop in those cases too.
				listView.stopRefreshing();
				listView.finishLoadMore();
			}
		});
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.stopRefreshing();
				listView.finishLoadMore();
			}
		});
	}

}
