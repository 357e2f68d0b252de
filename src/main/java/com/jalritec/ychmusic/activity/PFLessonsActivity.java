/*
 * Shows one teacher's courses under a read-only schedule header, with pages fetched from the
 * server by pull-to-refresh and load-more. onCreate reads the user id and schedule string from the
 * intent, then initViews builds the header row, and initEvents attaches the adapter and listeners
 * and calls autoRefresh. Refresh and load-more both go through loadLessons, which starts a
 * RoboSpice GET request. onRequestSuccess merges the returned courses into the shared pager and,
 * on the UI thread, updates the adapter, the list indicators and the empty view. Tapping a course
 * copies it into a PFNearbyLessonActivity.Bean and opens the detail screen.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.jalritec.common.PFSchedule;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{

	private PFSchedule schedule;
	private SrlListView listView;
	private PFHeader header;
	private ContactsAdapter adapter;
	public View emptyView;
	/**
	 * Holds the loaded courses along with the paging state sent to the server; the adapter reads
	 * pager.items directly, so replacing or extending that list and then notifying the adapter is
	 * how the rows change.
	 */
	private PagedList<Bean> pager;
	private int userId;
	private String scheduleId;
	boolean isSelf = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pager = new PagedList<Bean>();
		Intent intent = getIntent();
		if(intent.hasExtra("userId")) {
			// Without a "userId" extra, userId stays 0 and scheduleId stays null.
			userId = intent.getIntExtra("userId", 0);
			scheduleId = intent.getStringExtra("schedule");
		}
		// True when the courses shown belong to the logged-in account.
		isSelf = userId == AccountInfoManager.sharedManager()
				.loginUserId();
		setContentView(R.layout.activity_pflessons);
		initViews();
		initEvents();
	}

	/**
	 * The extra keys here must match the ones onCreate reads.
	 */
	static Intent createIntent(Context context, int userId, String schedule) {
		Intent intent = new Intent();
		intent.setClass(context, PFLessonsActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("schedule", schedule);
		return intent;
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("课程", "");
		emptyView = findViewById(R.id.chatlist_emptyview);
		listView = (SrlListView) findViewById(R.id.lv_content);
		// The row is inflated without a parent, so list-view layout params are set explicitly
		// before it becomes the list header.
		View v = getLayoutInflater().inflate(R.layout.common_lesson_head, null);
		v.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.addHeaderView(v);
		schedule = (PFSchedule) v.findViewById(R.id.schedule);
		schedule.setSchedule(scheduleId);
		schedule.setEditable(false);
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
		adapter = new ContactsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// row 0 is the schedule header
				position --;
				// Row 1 is the first course. For example, tapping the third visible row gives
				// position 3, which becomes item index 2.
				if(position >= 0) {
					Bean item = pager.items.get(position);
					PFNearbyLessonActivity.Bean bean = new PFNearbyLessonActivity.Bean();
					bean.user = new PFNearbyLessonActivity.User();
					// The course JSON has no owner field, so the owner comes from the user id this
					// screen was opened with.
					bean.user.id = ""+userId;
					bean.title = item.title;
					bean.price = item.price;
					bean.content = item.content;
					bean.create_time = item.create_time;
					bean.id = item.id;
					bean.user_id = ""+userId;
					startActivity(PFLessonDetailActivity.createIntent(context, bean));
				}
			}
		});
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The pager is reset before loading so the reload starts from the first page and
				// replaces the list instead of appending to it.
				pager.reset();
				loadLessons();
			}
		});
		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadLessons();
			}
		});
		// The first load comes from this call rather than directly from onCreate.
		listView.autoRefresh();
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
	}

	private class Bean {
		public String id;
		public String title;
		public String price;
		public String content;
		public String create_time;
	}

	private void loadLessons() {
		// The page number is pageIndex + 1, so with pageIndex 0 the request asks for page 1.
		// firstLoadTime is sent so that later pages line up with the first one.
		String url = PFInterface.teacherCourses(userId, pager.pageIndex + 1,
				pager.pageSize, pager.firstLoadTime);
		// The "freshRequestTag" tag must match the check in onRequestSuccess, or the response is
		// ignored.
		putNetworkTask(
				RoboSpiceManager.getInstance().startGetRequest(this,
						url, 74,
						"freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request,
								 final String responseStr, final String urlStr) {
		// The view updates below happen on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = new JSONObject(responseStr);
					// If errorCode is non-zero or the tag is different, the list is left as it is,
					// but the indicators are still stopped below.
					if (result.optInt("errorCode") == 0
							&& request.getTag().equalsIgnoreCase(
							"freshRequestTag")) {
						Gson gson = new Gson();
						if (!result.isNull("courses")) {
							ArrayList<Bean> items = gson.fromJson(result.optJSONArray("courses").toString(), new TypeToken<List<Bean>>(){}.getType());
							// A pre-cached response fills the list only when nothing has been
							// loaded yet and never moves the pager forward. It returns early, so
							// it stops the indicators itself.
							if (request.isPreCache()) {
								if (pager.isEmpty()) {
									pager.items = items;
									adapter.notifyDataSetChanged();
									emptyView
											.setVisibility(adapter.getCount() == 0 ? View.VISIBLE
													: View.GONE);
								}
								listView.stopRefreshing();
								listView.finishLoadMore();
								return;
							}
							// pageIndex 0 means this is the first page, so its items replace the
							// list; later pages are appended.
							if (pager.pageIndex == 0) {
								pager.items = items;
							} else {
								pager.items.addAll(items);
							}
							// The pager moves forward only on a non-empty page. After an empty
							// page, the next load-more asks for the same page again.
							if (items.size() > 0)
								pager.onPageLoaded(result.optLong("time"));
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs after a success, a non-zero errorCode and a JSON parse failure alike.
				listView.stopRefreshing();
				listView.finishLoadMore();
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE
						: View.GONE);
			}
		});

	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, final String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listView.stopRefreshing();
				listView.finishLoadMore();
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE:View.GONE);
			}
		});
	}

	class ContactsItemHolder {
		TextView name;
		TextView about;
		TextView price;
	}

	class ContactsAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ContactsAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return pager.items.size();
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
			ContactsItemHolder holder = null;
			// A recycled view without a holder tag is replaced by a freshly inflated row.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ContactsItemHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_item_lesson, null);
				holder = new ContactsItemHolder();
				convertView.setTag(holder);
			}
			// The child views are looked up again on every bind, even when a cached holder is
			// reused.
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.about = (TextView) convertView.findViewById(R.id.about);
			holder.price = (TextView) convertView.findViewById(R.id.price_content);
			Bean item = pager.items.get(position);
			holder.name.setText(item.title);
			holder.about.setText(item.content);
			holder.price.setText(item.price);
			return convertView;
		}

	}
}
