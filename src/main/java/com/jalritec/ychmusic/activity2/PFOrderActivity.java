/*
 * Shows the logged-in user's course-trade orders, either as two tabs when the launch intent's
 * teacher flag is set or as a single list otherwise. The activity reads that flag and an optional
 * query suffix from its intent. In tab mode a FragmentPagerAdapter creates one StudentFragment per
 * entry of urlPaths; otherwise a single StudentFragment using the second path is added to the
 * container. Each StudentFragment builds a paged GET URL, uses Gson to parse the "courseTrades"
 * JSON array into Bean objects held in a PagedList, and binds them through OrderAdapter. Broadcast
 * receivers either replace a changed order in place or reset the paging and reload. Bean, Teacher
 * and CourseBean are Parcelable so orders can travel in intents, for example to the detail screen.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFOrderStatus;
import com.jalritec.common.PagedList;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.zennerel.appconfig.AppSettings;
import com.viewpagerindicator.TabPageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 */
public class PFOrderActivity extends BaseActivity implements PFHeader.PFHeaderListener{
	private PFHeader header;
	private boolean teacher = false;
	/**
	 * Index 0 filters by teacherId and index 1 by userId. Each path ends in "=" so the login user
	 * id can be appended directly. The tab count equals this array's length, and
	 * StudentFragment.isTeacher compares its path with the text of entry 0, so editing that entry
	 * changes role detection.
	 */
	final String [] urlPaths = {"/course_trade/records?teacherId=","/course_trade/records?userId="};
	/**
	 * Extra query text taken from the intent and handed unchanged to every fragment, which appends
	 * it to the request URL after "&".
	 */
	private String attach = null;

	/**
	 * isTeacher selects tab mode or single-list mode; attach may be null.
	 */
	public static Intent createIntent(Context c, boolean isTeacher, String attach) {
		Intent intent = new Intent(c, PFOrderActivity.class);
		intent.putExtra("INTENT_PARAM_ISTEACHER", isTeacher);
		intent.putExtra("attach", attach);
		return intent;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pforder);
		// Read before initViews, because initViews passes it into the fragments.
		attach = getIntent().getStringExtra("attach");
		Intent intent = getIntent();
		// Without this extra, teacher stays false and the single-list layout is used.
		if (intent.hasExtra("INTENT_PARAM_ISTEACHER")) {
			teacher = intent.getBooleanExtra("INTENT_PARAM_ISTEACHER", false);
		}
		// initViews must run first because initEvents uses the header that initViews assigns.
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);

		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("课程订单", "");
		// Tab titles come from R.array.ordertitle by position, so that array needs at least as
		// many entries as urlPaths.
		if (teacher) {
			GoogleMusicAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager(), attach);

			ViewPager pager = (ViewPager)findViewById(R.id.pager);
			pager.setAdapter(adapter);

			TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
			indicator.setViewPager(pager);
		}else{
			findViewById(R.id.pager).setVisibility(View.GONE);
			findViewById(R.id.indicator).setVisibility(View.GONE);

			findViewById(R.id.container).setVisibility(View.VISIBLE);

			// Only the userId path (index 1) is used here.
			getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, StudentFragment.getInstance(urlPaths[1], attach)).commit();
		}
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}


	//老师
	public static class Teacher implements Parcelable {

		public String id;
		public String teach_tags;
		public String phone;
		public String schedule;
		public String course_price_max;
		public String course_price_min;
		public String longitude;
		public String latitude;
		public String address;
		public String nickname;
		public String gender;
		public String portrait;
		public float grade = 0;
		public String birthday;
		public Teacher() {
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.teach_tags);
			dest.writeString(this.phone);
			dest.writeString(this.schedule);
			dest.writeString(this.course_price_max);
			dest.writeString(this.course_price_min);
			dest.writeString(this.longitude);
			dest.writeString(this.latitude);
			dest.writeString(this.address);
			dest.writeString(this.nickname);
			dest.writeString(this.gender);
			dest.writeString(this.portrait);
			dest.writeFloat(this.grade);
			dest.writeString(this.birthday);
		}

		/**
		 * Mirrors writeToParcel field by field; reordering either side silently shifts values into
		 * the wrong fields.
		 */
		private Teacher(Parcel in) {
			this.id = in.readString();
			this.teach_tags = in.readString();
			this.phone = in.readString();
			this.schedule = in.readString();
			this.course_price_max = in.readString();
			this.course_price_min = in.readString();
			this.longitude = in.readString();
			this.latitude = in.readString();
			this.address = in.readString();
			this.nickname = in.readString();
			this.gender = in.readString();
			this.portrait = in.readString();
			this.grade = in.readFloat();
			this.birthday = in.readString();
		}

		public static final Parcelable.Creator<Teacher> CREATOR = new Parcelable.Creator<Teacher>() {
			public Teacher createFromParcel(Parcel source) {
				return new Teacher(source);
			}

			public Teacher[] newArray(int size) {
				return new Teacher[size];
			}
		};
	}

	/**
	 * Same rule as Teacher: the read order in the Parcel constructor must match the write order.
	 */
	public static class CourseBean implements Parcelable {
		String id;
		String user_id;
		String title;
		String price;
		String content;
		public CourseBean() {
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.user_id);
			dest.writeString(this.title);
			dest.writeString(this.price);
			dest.writeString(this.content);
		}

		private CourseBean(Parcel in) {
			this.id = in.readString();
			this.user_id = in.readString();
			this.title = in.readString();
			this.price = in.readString();
			this.content = in.readString();
		}

		public static final Parcelable.Creator<CourseBean> CREATOR = new Parcelable.Creator<CourseBean>() {
			public CourseBean createFromParcel(Parcel source) {
				return new CourseBean(source);
			}

			public CourseBean[] newArray(int size) {
				return new CourseBean[size];
			}
		};
	}


	/**
	 * Holds one order as Gson maps it from an entry of "courseTrades". Numeric-looking values such
	 * as id and expire are kept as strings and parsed where they are used, along with the nested
	 * teacher and user portraits and ids.
	 */
	public static class Bean implements Parcelable {
		String id;
		String user_id;
		String teacher_id;
		String course_id;
		String price;
		String expire;
		String user_remark;
		String teacher_remark;
		String user_grade;
		String teacher_grade;
		String  status;
		String create_time;


		Teacher teacher;
		CourseBean course;
		PFNearbyLessonActivity.User user;

		public Bean() {
		}
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.user_id);
			dest.writeString(this.teacher_id);
			dest.writeString(this.course_id);
			dest.writeString(this.price);
			dest.writeString(this.expire);
			dest.writeString(this.user_remark);
			dest.writeString(this.teacher_remark);
			dest.writeString(this.user_grade);
			dest.writeString(this.teacher_grade);
			dest.writeString(this.status);
			dest.writeString(this.create_time);
			// writeParcelable stores the class name, so the constructor reads each nested object
			// back with that class's loader, in the same order.
			dest.writeParcelable(this.teacher, 0);
			dest.writeParcelable(this.course, flags);
			dest.writeParcelable(this.user, 0);
		}

		private Bean(Parcel in) {
			this.id = in.readString();
			this.user_id = in.readString();
			this.teacher_id = in.readString();
			this.course_id = in.readString();
			this.price = in.readString();
			this.expire = in.readString();
			this.user_remark = in.readString();
			this.teacher_remark = in.readString();
			this.user_grade = in.readString();
			this.teacher_grade = in.readString();
			this.status = in.readString();
			this.create_time = in.readString();
			this.teacher = (Teacher)in.readParcelable(Teacher.class.getClassLoader());
			this.course = (CourseBean)in.readParcelable(CourseBean.class.getClassLoader());
			this.user = (PFNearbyLessonActivity.User)in.readParcelable(PFNearbyLessonActivity.User.class.getClassLoader());
		}

		public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
			public Bean createFromParcel(Parcel source) {
				return new Bean(source);
			}

			public Bean[] newArray(int size) {
				return new Bean[size];
			}
		};
	}


	/**
	 * Declared as an inner class so it can read the activity's urlPaths; titles are loaded from
	 * resources when the adapter is constructed.
	 */
	class GoogleMusicAdapter extends FragmentPagerAdapter {

		String[] titles = getResources().getStringArray(R.array.ordertitle);
		String urlAttach = null;

		public GoogleMusicAdapter(FragmentManager fm,String Attach) {
			super(fm);
			urlAttach = Attach;
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 gets the teacherId list and position 1 the userId list.
			return StudentFragment.getInstance(urlPaths[position], urlAttach);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			// The count comes from urlPaths, not from titles.
			return urlPaths.length;
		}
	}

	/**
	 * 学生
	 */

	public static class StudentFragment extends BaseFragment implements RoboSpiceInterface {
		private final static String TAG = "StudentFragment";
		private SrlListView mListView;
		private View mEmpty;
		private OrderAdapter mAdapter;

		private LinearLayout llList;
		private OrderReceiver mOrderReceiver;
		private OrderAddReceiver mOrderAddReceiver;
		private RatingBar mRatingBar;
		private TextView mTitle;
		private String apiUrl;
		private String urlAttach = null;
		/**
		 * Holds the loaded orders plus the paging state (pageIndex, pageSize, firstLoadTime). The
		 * loader, the response handler, the adapter and both receivers all share it, and reset()
		 * is called before any reload from page one.
		 */
		private PagedList<Bean> mPage = new PagedList<Bean>();
		/**
		 * The path and suffix travel as fragment arguments. A null attach comes back as "" from
		 * the defaulted getString in initViews.
		 */
		public static Fragment getInstance(String apiUrl, String attach) {
			Bundle arguments = new Bundle();
			arguments.putString("apiUrl", apiUrl);
			arguments.putString("attach", attach);

			Fragment fragment = new StudentFragment();
			fragment.setArguments(arguments);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_trade, container, false);
		}

		@Override
		protected void initViews() {
			Bundle arguments = getArguments();
			apiUrl = arguments.getString("apiUrl", "");
			urlAttach = arguments.getString("attach", "");
			llList = (LinearLayout) findViewById(R.id.ll_list);
			// The list view is created in code and added to ll_list rather than inflated from the
			// layout.
			mListView = new SrlListView(mContext, true);
			llList.addView(mListView);
			mEmpty = findViewById(R.id.chatlist_emptyview);

			//add header
			View v = getActivity().getLayoutInflater().inflate(R.layout.rating_head, null);
			v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			// The header is not selectable but takes list position 0, so every order row's
			// position is one greater than its index in mPage.items.
			mListView.addHeaderView(v, null, false);
			mRatingBar = (RatingBar)v.findViewById(R.id.room_ratingbar);
			mTitle = (TextView)v.findViewById(R.id.room_title);
			if (isTeacher()) {
				mTitle.setText("教学评星");
			}else {
				mTitle.setText("上课评星");
			}
		}

		@Override
		protected void initEvents() {
			mAdapter = new OrderAdapter();
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Subtracting 1 skips the rating header; tapping the first order gives
					// position 1, which maps to items index 0.
					Bean order = mPage.items.get(position - 1);
					startActivity(PFOrderDetailActivity.newIntentForOrder(getActivity(), order));
				}
			});
			mListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Resetting first makes loadContacts request page 1, and the response then
					// replaces the list instead of appending to it.
					mPage.reset();
					loadContacts();
				}
			});
			mListView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
				@Override
				public void onLoadMore() {
					// The paging state is kept here, so the request asks for pageIndex + 1.
					loadContacts();
				}
			});
			mListView.autoRefresh();
		}

		private void loadContacts() {
			// For example, with user id 42, pageIndex 0, pageSize 20 and firstLoadTime T, this
			// builds <base>/course_trade/records?userId=42&page=1&size=20&time=T. Each %d needs an
			// integer-typed argument.
			String url = String.format(
					"%s%s%d&page=%d&size=%d&time=%d",
					AppSettings.serviceBaseUrl,
					apiUrl,
					AccountInfoManager.sharedManager().loginUserId(),
					mPage.pageIndex + 1,
					mPage.pageSize,
					mPage.firstLoadTime);

			// After initViews urlAttach is at least "", so this branch runs on every load; an
			// empty suffix just leaves the URL ending in "&".
			if (urlAttach != null) {
				url = String.format("%s&%s",url,urlAttach);
			}
			// The tag "freshRequestTag" is what onRequestSuccess checks before it parses anything;
			// the result comes back through this fragment's callbacks.
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(
					getActivity(),
					url,
					74,
					"freshRequestTag",
					0,
					this
			));
		}
		@Override
		protected void init() {
			// isTeacher reads apiUrl, which initViews sets, so this needs initViews to have run
			// first. Every fragment listens for order changes, but only the userId list listens
			// for new orders.
			mOrderReceiver = new OrderReceiver();
			getActivity().registerReceiver(mOrderReceiver, new IntentFilter(
					"NOTIFICATION_ORDER_CHANGED"));

			if (!isTeacher()) {
				mOrderAddReceiver = new OrderAddReceiver();
				getActivity().registerReceiver(mOrderAddReceiver, new IntentFilter(
						"NOTIFICATION_ORDER_ADD"));
			}
		}

		@Override
		public void onDestroy() {
			// 注销订单状态变化 Receiver
			getActivity().unregisterReceiver(mOrderReceiver);

			// 订单增加
			if (!isTeacher()) {
				// Uses the same condition as registration in init, so each receiver is
				// unregistered exactly once.
				getActivity().unregisterReceiver(mOrderAddReceiver);
			}

			super.onDestroy();
		}

		@Override
		public void onRequestSuccess(RoboSpiceInstance instance, String result, String attach) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				// A missing errorCode reads as 0 and is treated as success.
				int errorCode = jsonObject.optInt("errorCode");
				if (errorCode == 0) {
					if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
						Gson gson = new Gson();
						// When "courseTrades" is absent or null the list is left untouched, but
						// the rating and the adapter refresh below still run.
						if (!jsonObject.isNull("courseTrades")) {
							Type type = new TypeToken<List<PFOrderActivity.Bean>>() {}.getType();
							ArrayList<PFOrderActivity.Bean> nettodos = gson.fromJson(jsonObject.optJSONArray("courseTrades").toString(), type);

							// A cached response only fills an empty list and never advances
							// paging, so it cannot overwrite or duplicate pages that came from the
							// network.
							if (instance.isPreCache()) {
								if (mPage.isEmpty()) {
									mPage.items = nettodos;
								}
							}else {
								// pageIndex 0 means this is the first page after a reset, so the
								// items are replaced; later pages are appended.
								if (mPage.pageIndex == 0) {
									mPage.items = nettodos;
								}else {
									mPage.items.addAll(nettodos);
								}

								// Paging only advances on a non-empty page, so after an empty page
								// the next load-more asks for the same page again; the server's
								// "time" is handed to onPageLoaded.
								if (nettodos.size() > 0) {
									mPage.onPageLoaded(jsonObject.optLong("time"));
								}
							}
						}
						if (!jsonObject.isNull("grade")) {
							mRatingBar.setRating((float)jsonObject.optDouble("grade"));
						}
						mAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Runs after every success callback, including a non-zero errorCode or a JSON error,
			// so the refresh and load-more indicators always stop.
			mListView.stopRefreshing();
			mListView.finishLoadMore();
			mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onRequestFailed(RoboSpiceInstance instance, String error) {
			// On failure the loaded orders are kept; only the indicators stop and the empty view
			// is updated.
			mListView.stopRefreshing();
			mListView.finishLoadMore();

			if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
				mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}
			mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
		/**
		 * 新增订单接收器：重新加载订单列表
		 */
		class OrderAddReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A new order reloads from page one rather than inserting a single row.
				mPage.reset();
				loadContacts();
			}
		}

		/**
		 * 订单状态变化接收器：替换列表中对应的订单
		 */
		class OrderReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The update is applied only when both a non-zero id and a replacement Bean are
				// present.
				int orderId = 0;
				if (intent.hasExtra("INTENT_PARAM_ORDER_ID")) {
					orderId = intent.getIntExtra("INTENT_PARAM_ORDER_ID", 0);
				}

				PFOrderActivity.Bean newBean = null;
				if (intent.hasExtra("INTENT_PARAM_ORDER")) {
					newBean = intent.getParcelableExtra("INTENT_PARAM_ORDER");
				}

				if (newBean != null && orderId != 0) {
					int position = -1;

					// Linear search that parses each string id with Integer.valueOf; a non-numeric
					// id throws NumberFormatException. An order that isn't in the list is ignored,
					// not inserted.
					for(int i = 0; i < mPage.items.size(); i++) {
						PFOrderActivity.Bean o = mPage.items.get(i);

						if (Integer.valueOf(o.id) == orderId) {
							position = i;
							break;
						}
					}

					if (position != -1) {
						mPage.items.set(position, newBean);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		private class OrderAdapter extends BaseAdapter {
			LayoutInflater mInflater;

			public OrderAdapter() {
				mInflater = LayoutInflater.from(getActivity().getApplicationContext());
			}

			@Override
			public int getCount() {
				// Counts orders only; the rating header is added by the list view outside this
				// adapter.
				return mPage.items.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem and getItemId are not used for lookup; the click handler reads
				// mPage.items directly.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@SuppressWarnings("deprecation")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PFOrderActivity.StudentFragment.OrderItemHolder holder = null;

				// Views without a holder tag are inflated fresh, and on those the price text is
				// made visible.
				if (convertView == null || convertView.getTag() == null) {
					convertView = mInflater.inflate(R.layout.list_item_order, null);
					convertView.findViewById(R.id.priceText).setVisibility(View.VISIBLE);
					holder = new PFOrderActivity.StudentFragment.OrderItemHolder();
					convertView.setTag(holder);
				} else {
					holder = (PFOrderActivity.StudentFragment.OrderItemHolder) convertView.getTag();
				}

				// Child views are looked up again on every bind, including recycled rows.
				holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
				holder.name = (EmojiTextView) convertView.findViewById(R.id.name);
				holder.about = (EmojiTextView) convertView.findViewById(R.id.about);
				holder.old =  (TextView) convertView.findViewById(R.id.age);
				holder.price = (TextView) convertView.findViewById(R.id.price_content);

				final Bean data = mPage.items.get(position);

				holder.name.setText(data.course.title);

				// Both the label and the colour come from the PFOrderStatus value named by the
				// status string.
				holder.about.setText(PFOrderStatus.valueOf(data.status).toString());
				holder.about.setTextColor(getResources().getColor(PFOrderStatus.valueOf(data.status).getColorRes()));
				//当前订单为空闲是才判断还有无过期
				if(PFOrderStatus.valueOf(data.status) == PFOrderStatus.ORDER ){
					// expire is compared directly with the server time, so both must use the same
					// unit; for example, an expire of 1000 against a server time of 1500 shows
					// "已过期" in black_light.
					long currentTime = ServerTimeSync.currentServerTime();
					boolean isExpired = (Long.valueOf(data.expire) < currentTime);
					if(isExpired){
						holder.about.setText("已过期");
						holder.about.setTextColor(getResources().getColor(R.color.black_light));
					}
				}

				holder.price.setText(data.price);
				holder.old.setText(DateUtil.friendlyTime(data.create_time));

				//头像需要区分是老师还是学生
				String localPath = "";
				InstrumentedDraweeView photo = holder.photo;
				int photoSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
				// The teacherId list shows the student's portrait and profile, and the userId list
				// shows the teacher's. The portrait string is parsed as an integer attachment id.
				if(isTeacher()){
					localPath = PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait), new PFInterface.Size(photoSize, photoSize));
					// The listener is replaced on every bind, so a recycled row opens the profile
					// of the order it now shows.
					photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(PersonalInfoActivity.buildIntent(getActivity(),Integer.valueOf(data.user.id),data.user.nickname));
						}
					});
				}else{
					localPath = PFInterface.imageAttachmentUrl(Integer.valueOf(data.teacher.portrait), new PFInterface.Size(photoSize, photoSize));
					photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(PersonalInfoActivity.buildIntent(getActivity(),Integer.valueOf(data.teacher.id),data.teacher.nickname));
						}
					});
				}

				ImageRequest imageRequest = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(localPath))
						.build();

				// Passing the old controller lets Fresco reuse it when the row is recycled.
				photo.setController(Fresco.newDraweeControllerBuilder()
						.setImageRequest(imageRequest)
						.setOldController(photo.getController())
						.setControllerListener(photo.getListener())
						.setAutoPlayAnimations(true)
						.build());
				return convertView;
			}
		}

		private class OrderItemHolder {
			public InstrumentedDraweeView photo;
			public EmojiTextView name;
			public EmojiTextView about;
			public TextView old;
			public TextView price;
		}

		/**
		 * The role is inferred by a case-insensitive comparison of the path with the text of
		 * urlPaths[0].
		 */
		private boolean isTeacher(){
			return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
		}
	}

}
