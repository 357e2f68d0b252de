/*
 * Shows the logged-in teacher's lessons in a paged, pull-to-refresh list whose header row holds an
 * add button and the teaching location. loadLessons builds its URL from the shared PagedList
 * state. The success handler either replaces or appends items, and it stores the returned teacher
 * record, whose address fills the location row and which the schedule button passes on. Broadcasts
 * for added or modified courses reset the paging and reload the list. A picked location comes back
 * through onActivityResult and is saved by a separate POST with its own callback.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonManageActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
	public View emptyView;
	public View addButton;
	public View locationView;
	public TextView locationText;
	/**
	 * writeToParcel and the Parcel constructor must keep the same field order (id, title, content,
	 * price, create_time). Gson fills these fields by name from each entry of "courses".
	 */
	public static class Bean implements Parcelable {
    	public String id;
    	public String title;
    	public String content;
    	public String price;
		public String create_time;
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(title);
			dest.writeString(content);
			dest.writeString(price);
			dest.writeString(create_time);
		}
    	public Bean() { }
    	private Bean(Parcel p) {
    		this.id = p.readString();
    		this.title = p.readString();
    		this.content = p.readString();
    		this.price = p.readString();
    		this.create_time = p.readString();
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
    }
	
	public class Teacher {
		public String user_id;
		public String address;
		public String latitude;
		public String longitude;
		public String teach_tags;
		public String phone;
		public String schedule;
	}
	
	class ContactsItemHolder {
		EmojiTextView name;
		EmojiTextView about;
		TextView price;
	}
	
	class ContactsAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
		@Override
		public int getCount() {
			// Counts only lessons, not the list's header row, which is why the click handler
			// subtracts one from the position.
			return paging.items.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0l;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactsItemHolder holder = null;
			// A fresh row is inflated when there is nothing to recycle or the recycled view
			// carries no holder tag.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_lesson, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			}
			holder = (ContactsItemHolder)convertView.getTag();
			holder.name = (EmojiTextView) convertView.findViewById(R.id.name);
			holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
			holder.price = (TextView)convertView.findViewById(R.id.price_content);
			Bean contact = paging.items.get(position);
			holder.name.setText(contact.title);
			holder.about.setText(contact.content);
			holder.price.setText(contact.price);
			return convertView;
		}
	}
	
	private PFHeader header;
    private SrlListView listView;
    private ContactsAdapter adapter;
    private PagedList<Bean> paging;
    private int userId;
    
    private LessonReceiver lessonReceiver;
	private TeacherReceiver teacherReceiver;
    
	/**
	 * Stays null until a list response includes "teacher"; onRightClicked passes whatever value it
	 * holds at that moment.
	 */
	private PersonalInfoActivity.Teacher teacher = null;
	
	class LessonReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replacing paging discards the loaded items and page state, so the reload starts over
			// rather than appending.
			paging = new PagedList<Bean>();
			loadLessons();
		}
	}
	
	class TeacherReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			paging = new PagedList<Bean>();
			loadLessons();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// paging is created before the views are set up because the adapter's getCount reads
    	// paging.items.
    	paging = new PagedList<Bean>();
    	getIntent();
    	userId = AccountInfoManager.sharedManager().loginUserId();
		setContentView(R.layout.activity_pflesson_manage);
		initViews();
		initEvents();
	}
	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setText("课表设置");
		header.setDefaultTitle("课程列表", "");
		emptyView = findViewById(R.id.chatlist_emptyview);
    	listView = (SrlListView) findViewById(R.id.lv_content);
    	// This local view shadows the header field; the add button and location row are looked up
    	// inside it.
    	View header = getLayoutInflater().inflate(R.layout.common_lesson_add_head, null);
    	header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
    	listView.addHeaderView(header);
    	
    	addButton = header.findViewById(R.id.btn_add);
    	addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(PFLessonAddActivity.class);
			}
		});
    	
    	locationView = header.findViewById(R.id.set_location);
    	locationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PFLessonManageActivity.this, PFChoseLocationActivity.class); 
				// The request code is the field value 1, which onActivityResult matches before
				// reading the result.
				startActivityForResult(intent, requestCode);
			}
		});
    	
    	locationText = (TextView) locationView.findViewById(R.id.location_text);
	}
	@Override
	protected void initEvents() {
		header.setListener(this);
		adapter = new ContactsAdapter();
		listView.setAdapter(adapter);
		header.setListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// position 0 is the "add lesson" header row
				if (position < 1) {
					return;
				}
				// For example, tapping the first lesson gives position 1 and opens items[0].
				Bean course = paging.items.get(position - 1);
				startActivity(PFLessonEditActivity.createIntent(context, course));
			}
		});
		
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
    		public void onRefresh() {
				// Refresh resets paging before loading, while load-more keeps the state so the
				// next page is requested.
				paging.reset();
    			loadLessons();
    		}
		});
		
		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
    		@Override
    		public void onLoadMore() {
    			loadLessons();
    		}
    	});
		listView.autoRefresh();
		lessonReceiver = new LessonReceiver();
    	// "NOTIFICATION_COURSE_ADD" is what the edit screen broadcasts after a successful save.
    	// Both receivers are unregistered in onDestroy.
    	registerReceiver(lessonReceiver, new IntentFilter("NOTIFICATION_COURSE_ADD"));
		teacherReceiver = new TeacherReceiver();
		registerReceiver(teacherReceiver, new IntentFilter("NOTIFICATION_COURSE_MODIFY"));
	}
	
	@Override
	protected void onDestroy() {
        unregisterReceiver(lessonReceiver);
        unregisterReceiver(teacherReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onLeftClicked() {
		finish();
	}
	@Override
	public void onRightClicked() {
		startActivity(PFScheduleEditActivity.createIntent(this, this.teacher));
	}
	
	private void loadLessons() {
		// The request asks for pageIndex + 1, the page after the last one recorded by
		// onPageLoaded.
		String url = PFInterface.teacherCourses(userId, paging.pageIndex + 1, paging.pageSize, paging.firstLoadTime);
		RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this,
				url, 74, "freshRequestTag", 0, this);
		putNetworkTask(request);
	}
	
	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String result, String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.optInt("errorCode") == 0) {
						if (!request.getTag().equalsIgnoreCase("freshRequestTag")) {
							// any other tag holds the list position of the removed lesson
							showCustomToast("删除课程成功");
							int position = Integer.valueOf(request.getTag());
							paging.items.remove(position);
							adapter.notifyDataSetChanged();
						} else {
							Gson gson = new Gson();
							if (!obj.isNull("courses")) {
								ArrayList<Bean> temp = gson.fromJson(obj.optJSONArray("courses").toString(), new TypeToken<List<Bean>>(){}.getType());
								// Pre-cached results fill the list only while it is empty, so they
								// never overwrite loaded items, and they do not advance paging.
								if (request.isPreCache()) {
									if (paging.isEmpty()) {
										paging.items = temp;
										adapter.notifyDataSetChanged();
									}
								} else {
									// Page index 0 means the first page, so the items are
									// replaced; later pages are appended. onPageLoaded runs only
									// for a non-empty page, so an empty page leaves pageIndex
									// unchanged and the next load-more asks for the same page
									// again.
									if (paging.pageIndex == 0) {
										paging.items = temp;
									} else {
										paging.items.addAll(temp);
									}
									if (temp.size() > 0) {
										paging.onPageLoaded(obj.optLong("time"));
									}
								}
							}
							
							if (!obj.isNull("teacher")) {
								// The teacher record is replaced on every fresh response that
								// contains one. The location text changes only when its address is
								// non-null.
								teacher = gson.fromJson(obj.optJSONObject("teacher").toString(), new TypeToken<PersonalInfoActivity.Teacher>(){}.getType());
								if (teacher.address != null)
									locationText.setText(teacher.address);
							}
							
							adapter.notifyDataSetChanged();
						}
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Both the refresh and load-more indicators are stopped whatever the outcome. The
				// empty view shows when no lessons are loaded, since the header row is not
				// counted.
				listView.stopRefreshing();
				listView.finishLoadMore();
				emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
			}
		});
	}
	
	@Override
	public void onRequestFailed(final RoboSpiceInstance request, String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.stopRefreshing();
				listView.finishLoadMore();
				// A failed list load only updates the empty view; any other tag is a failed
				// deletion.
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					emptyView.setVisibility((adapter.getCount() == 0) ? View.VISIBLE : View.GONE);
				} else {
					showCustomToast("删除课程失败");
				}
			}
		});
	}

	private int requestCode = 1;
	private float lastLongitude = 0.0f;
	private float lastLatitude = 0.0f;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The lon and lat extras default to 0.0f when missing.
		if (resultCode == RESULT_OK && requestCode == this.requestCode) {
			String location = data.getStringExtra("location");
			// The label shows the new address before the save request finishes, so it stays
			// changed even if saving fails.
			locationText.setText(location);
			saveLocation(location, data.getFloatExtra("lon", 0.0f), data.getFloatExtra("lat", 0.0f),
					data.getStringExtra("city"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Posts userId, longitude, latitude, address and city as JSON. The reply only produces a toast
	 * and does not update the teacher field.
	 */
	private void saveLocation(String address, float longitude, float latitude, String city) {
		String url = PFInterface.teacherModifyLocationUrl();

		JSONObject obj = new JSONObject();
		try {
			obj.put("userId", AccountInfoManager.sharedManager().loginUserId());
			obj.put("longitude", longitude);
			obj.put("latitude", latitude);
			obj.put("address", address);
			obj.put("city", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String params = obj.toString();
		
		RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this,
				url, params, "", new RoboSpiceInterface() {
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String result, String urlStr) {
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.optInt("errorCode") == 0) {
						showCustomToast("地址保存成功");
					} else {
						showCustomToast("地址保存错误，请检查网络");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
				showCustomToast("地址保存错误，请检查网络");
			}
		});
		putNetworkTask(request);
	}
}
