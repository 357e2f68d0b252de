/*
 * Shows a weike's header (icon, title, start time, price, sign-up count) above a paged list of its
 * trades, each row being one user's sign-up. onCreate takes the id either from a parcelled Bean or
 * from a "cid" extra, and an optional "attach" query string. initViews creates the pager, list,
 * adapter and header view and binds the header if a Bean was passed. initEvents adds the header
 * and the listeners. Each refresh or load-more runs loadData, which sends two requests. The trades
 * page is handled by this activity's onRequestSuccess, which fills pager.items;
 * SupportUsersAdapter reads those items directly. The weike detail goes to an anonymous callback
 * that replaces bean and rebinds the header.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFWeikeTeacherDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
	private PFHeader header;

	private LinearLayout listContainer;
	private SrlListView listView;

	/**
	 * Null when the activity is started by id, until the detail request in loadData returns.
	 */
	private PFClassDetailActivity.Bean bean;
	/**
	 * Optional extra query text joined onto the detail URL with "&".
	 */
	private String attachment;
	/**
	 * Taken from bean.id or the "cid" extra; it stays 0 if neither is present.
	 */
	private int teacherId = 0;

	private SupportUsersAdapter adapter = null;

	private View headerView = null;
	/**
	 * Shared between the response handler, which writes items, and the adapter and click handler,
	 * which read them.
	 */
	private PagedList<Trades> pager = null;

	/**
	 * Passes the whole Bean so the header can be drawn before any request returns.
	 */
	public static Intent createIntent(Context context, PFClassDetailActivity.Bean data) {
		Intent intent = new Intent(context, PFWeikeTeacherDetailActivity.class);
		intent.putExtra("data", data);
		return intent;
	}
	
	/**
	 * Passes only the id; the header stays unbound until the detail request in loadData succeeds.
	 */
	public static Intent createIntentForId(Context context, int cid) {
		Intent intent = new Intent(context, PFWeikeTeacherDetailActivity.class);
		intent.putExtra("cid", cid);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent.hasExtra("data")) {
			bean = intent.getParcelableExtra("data");
			// The Bean carries its id as a string, parsed here to an int.
			teacherId = Integer.valueOf(bean.id);	
		} else if (intent.hasExtra("cid")) {
			teacherId = intent.getIntExtra("cid", 0);
		}
		attachment = intent.getStringExtra("attach");
		
		setContentView(R.layout.activity_comcert_teacher_detail);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		pager = new PagedList<Trades>();

		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("订单详情", "");
		header.setListener(this);

		listContainer = (LinearLayout) findViewById(R.id.ll_list);
		listView = new SrlListView(context, true);
		listContainer.addView(listView);
		adapter = new SupportUsersAdapter();
		listView.setAdapter(adapter);

		headerView = this.getLayoutInflater().inflate(R.layout.header_concert_teacher_detail, null);

		// Returns at once when no Bean was passed.
		bindHeader();
	}

	@Override
	protected void initEvents() {
		listView.addHeaderView(headerView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				int index = position - 1;
				if (index >= 0) {
					Trades trades = pager.items.get(index);
					// Trades without a user object ignore the tap.
					if (trades.user != null) {
					    startActivity(PersonalInfoActivity.buildIntent(PFWeikeTeacherDetailActivity.this, Integer.valueOf(trades.user_id), trades.user.nickname));
					}
				} else if (bean != null) {
				    // Tapping the header opens the class detail, but only once bean is known.
				    startActivity(PFClassDetailActivity.intentForId(PFWeikeTeacherDetailActivity.this, Integer.valueOf(bean.id)));
				}
			}
		});

		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resets so loadData asks for the first page and the response replaces the rows.
				pager.reset();
				loadData();
			}
		});
		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadData();
			}
		});
		listView.autoRefresh();
	}
	
	/**
	 * Gson fills these fields by name from each trade's "user" JSON object.
	 */
	class User {
		public String id;
		public String gender;
		public String is_teacher;
		public String nickname;
		public String portrait;
		
		public String birthday;
	}
	
	/**
	 * One sign-up record from the "trades" array; counts and dates arrive as strings.
	 */
	class Trades {
		public String id;
		public String user_id;
		public String purchase_date;
		public String quantity;
		public String quantity_child;
		public String checkin;
		
		public User user;
		
		/**
		 * True only for a nonempty count above zero: "2" gives true, while "0" and "" give false.
		 */
		public boolean isChildEnable() {
			return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
		}
	}

	@Override
	public void onLeftClicked() {
		this.finish();
	}

	@Override
	public void onRightClicked() {
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response, String url) {
		try {
			JSONObject res = new JSONObject(response);
			if (res.optInt("errorCode") == 0) {
				Gson gson = new Gson();
				if (!res.isNull("trades")) {
					List<Trades> list = gson.fromJson(res.optJSONArray("trades").toString(), new TypeToken<List<Trades>>() {
					}.getType());
					// Pre-cached data fills the list only while it is empty. It stops both
					// indicators and returns without touching the paging state.
					if (request.isPreCache()) {
						if (pager.isEmpty()) {
							pager.items = (ArrayList<Trades>) list;
							adapter.notifyDataSetChanged();
						}
						listView.stopRefreshing();
						listView.finishLoadMore();
						return;
					}
					// Page index 0 replaces the items; any later page appends to them.
					if (pager.pageIndex == 0) {
						pager.items = (ArrayList<Trades>) list;
					} else {
						pager.items.addAll((List<Trades>) list);
					}

					if (!pager.items.isEmpty()) {
						Trades trades = (Trades)pager.items.get(0);
					}
					
					
					
					// Only a non-empty page is reported to the pager, along with the server's
					// "time" value.
					if (list.size() > 0) {
						pager.onPageLoaded(res.optLong("time"));
					}
				}
				// Runs even when the response has no "trades" array.
				pager.onResult("PFConcertTeacherDetailActivity");
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		listView.stopRefreshing();
		listView.finishLoadMore();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String failureMsg) {
		listView.stopRefreshing();
		listView.finishLoadMore();
	}

	private void bindHeader() {
		if (bean == null) {
			return;
		}
		InstrumentedDraweeView imageView = (InstrumentedDraweeView) headerView.findViewById(R.id.photo);
		// The same pixel size is used for both width and height, so the icon is requested as a
		// square.
		int pixel = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
		// bean.icon is parsed as an int attachment id for the image URL.
		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(bean.icon), new PFInterface.Size(pixel, pixel)))).build();
		// Passing the old controller lets Fresco reuse it, and the view's own listener is kept on
		// the new controller.
		DraweeController ctrl = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(imageView.getController()).setControllerListener(imageView.getListener()).setAutoPlayAnimations(true).build();
		imageView.setController(ctrl);

		TextView nameView = (TextView) headerView.findViewById(R.id.name);
		nameView.setText(bean.title);

		TextView timeView = (TextView) headerView.findViewById(R.id.time);
		timeView.setText("开课时间:" + DateUtil.formatToMinute(bean.show_time));

		TextView placeView = (TextView) headerView.findViewById(R.id.place);
		// The view with id place shows the price followed by the yuan sign.
		placeView.setText(bean.price + "元");

		headerView.findViewById(R.id.status).setVisibility(View.GONE);
	}

	/**
	 * Caches row subviews in the row's tag so recycled rows skip findViewById.
	 */
	class SupportUserHolder {
		TextView name;
		TextView num;
		TextView numChild;
		TextView status;
		InstrumentedDraweeView photo;
	}

	private class SupportUsersAdapter extends BaseAdapter {

		/**
		 * Inflates rows with the application context, not the activity.
		 */
		LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

		public SupportUsersAdapter() {
		}

		@Override
		public int getCount() {
			// The row count is the pager's item count; the header view is not counted here.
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
			SupportUserHolder holder = null;
			// Reuses a recycled row only when it carries a holder tag; otherwise it inflates a new
			// one.
			if (convertView != null && convertView.getTag() != null) {
				holder = (SupportUserHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.layout_support_user_item, null);
				holder = new SupportUserHolder();
				convertView.setTag(holder);

				holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				holder.numChild = (TextView) convertView.findViewById(R.id.num_child);
				// The child count and check-in views are hidden once at inflation and getView
				// never shows them, so they stay hidden on recycled rows too.
				holder.numChild.setVisibility(View.GONE);
				holder.status = (TextView) convertView.findViewById(R.id.checkin);
				holder.status.setVisibility(View.GONE);
			}
			final Trades data = pager.items.get(position);
			holder.name.setText(data.user != null ? data.user.nickname : "");
			// The num view shows the purchase date, labelled as sign-up time.
			holder.num.setText("报名时间:" + DateUtil.formatToMinute(data.purchase_date));

			InstrumentedDraweeView imageView = holder.photo;
			if (data.user != null) {
				PFFrescoUtils.loadVectorFromAttachment(data.user.portrait, imageView, PFWeikeTeacherDetailActivity.this);
			} else {
				// Clears the controller so a recycled row does not keep the previous user's
				// portrait.
				imageView.setController(null);
			}
			return convertView;
		}
	}

	private void loadData() {
		String url = null;
		
		// Requests the trades page after the last one loaded; its response goes to this activity's
		// onRequestSuccess.
		url = PFInterface.weikeTrades2Url(teacherId, pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));

		// The detail is fetched again on every refresh and every load-more.
		url = PFInterface.weiketUrl(teacherId);
		if(!TextUtils.isEmpty(attachment)) {
			url = String.format("%s&%s", url, attachment);
		}
		
		// A separate callback keeps the detail response out of the trades parser.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, new RoboSpiceInterface() {
			
			@Override
			public void onRequestSuccess(final RoboSpiceInstance request, final String response, final String url) {
				// Moves the work to the UI thread because it rebinds header views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						try {
							JSONObject res = new JSONObject(response);
							if (res.optInt("errorCode") == 0) {
								Gson gson = new Gson();
								if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
									if (!res.isNull("weike")) {
										bean = gson.fromJson(res.optJSONObject("weike").toString(), PFClassDetailActivity.Bean.class);
										bindHeader();
										((TextView) headerView.findViewById(R.id.support_num)).setText("报名的人(" + bean.support_num + ")");
									}
								}
							} else {
								// A nonzero errorCode goes to this callback's own onRequestFailed,
								// which does nothing, so the header keeps its previous content.
								onRequestFailed(request, url);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			@Override
			public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
				
			}
		}));
	}

}
