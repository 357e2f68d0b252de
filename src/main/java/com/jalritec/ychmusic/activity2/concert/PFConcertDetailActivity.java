/*
 * Shows one concert's detail screen and keeps it in step with the server. onCreate takes either a
 * parcelled Bean or a bare id from the launching intent, then calls initViews, which looks up the
 * widgets and binds whatever data it already has, and then initEvents, which sets loadDetail as
 * the refresh action and starts a refresh. The response handler runs on the UI thread, replaces
 * concert, options and comments from the JSON, and calls bindData again. bindData is where those
 * three fields become widget state, so it must handle any of them being null. The nested
 * Parcelable beans carry the same data to other screens.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PFConcertStatus;
import com.jalritec.common.PFPhotoViewPager;
import com.jalritec.common.PFStyleTitle;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertCommentActivity.Comment;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PFConcertDetailActivity extends BaseActivity implements OnItemClickListener, RoboSpiceInterface
{
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the same object, so
	 * an older screen being destroyed does not clear a newer one.
	 */
	public static PFConcertDetailActivity instance = null;

	private ScrollView scrollView;
	private PFPhotoViewPager photoPager;
	private TextView titleView;
	private TextView timeView;
	private TextView statusView;
	private PFStyleTitle optionTitle;
	private TextView optionPercentValue;
	private View optionPercentBlank;
	private RoundCornerProgressBar optionProgress;
	private TextView optionPercent;
	private TextView optionSupportNum;
	private TextView optionMinNum;
	private TextView optionDays;
	private HtmlView optionContent;
	private HtmlView commonAddress;
	private HtmlView commonDescription;
	private HtmlView attentionDescription;
	private Button priceTailButton;
	private TextView hostName;
	private InstrumentedDraweeView hostPhoto;
	private PFStyleTitle supportTitle;
	private PFStyleTitle commentTitle;
	private TextView priceView;
	private Button buyButton;
	private PFShare shareHelper;
	private AutoSwipeRefreshLayout refreshLayout;
	private ListView commentList;

	/**
	 * Five supporter avatar slots. Slot 0 holds like_photo_5 and slot 4 holds like_photo_1, so
	 * slot i maps to like_photo_(5 - i).
	 */
	ArrayList<InstrumentedDraweeView> likeAvatars;

	// data

	private int concertId;

	/**
	 * Null until the intent or a response supplies it. bindData skips every concert-dependent
	 * widget while it is null.
	 */
	private Bean concert;
	/**
	 * Filled only from the detail response. The share button and the order tips wait for it, and
	 * it is passed on to the participation screen.
	 */
	private OptionsBean options;
	/**
	 * CommentAdapter reads this field directly rather than holding its own copy, so reassigning it
	 * in onRequestSuccess is picked up on the next notify.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private CommentAdapter commentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_pfconcert_detail);
		// If both extras are present, CONCERT_DATA wins. If neither is present, concertId stays 0
		// and loadDetail requests id 0.
		if (getIntent().hasExtra("CONCERT_DATA"))
		{
			concert = getIntent().getParcelableExtra("CONCERT_DATA");
			// The Bean carries its id as a string. A null or non-numeric id makes Integer.valueOf
			// throw here.
			concertId = Integer.valueOf(concert.id);
		}
		else if (getIntent().hasExtra("CONCERT_ID"))
		{
			concertId = getIntent().getIntExtra("CONCERT_ID", 0);
		}
		// The order matters: initViews assigns refreshLayout, and initEvents uses it.
		initViews();
		initEvents();
	}

	@Override
	protected void initViews()
	{
		ImageButton button = (ImageButton) findViewById(R.id.btn_close);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		button = (ImageButton) findViewById(R.id.btn_share);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The share helper is created on the first tap and then reused. Tapping does
				// nothing until options with a non-empty shareLink have loaded.
				if (shareHelper == null)
				{
					shareHelper = new PFShare(PFConcertDetailActivity.this);
				}
				if (options != null && !TextUtils.isEmpty(options.shareLink))
				{
					shareHelper.share(options.shareLink);
				}
			}
		});

		scrollView = (ScrollView) findViewById(R.id.scroll);

		photoPager = (PFPhotoViewPager) findViewById(R.id.photopager);

		titleView = (TextView) findViewById(R.id.title);

		timeView = (TextView) findViewById(R.id.time);

		statusView = (TextView) findViewById(R.id.status);

		optionTitle = (PFStyleTitle) findViewById(R.id.option_title);

		optionPercentValue = (TextView) findViewById(R.id.option_percent_value);

		optionPercentBlank = findViewById(R.id.option_percent_blank);

		optionProgress = (RoundCornerProgressBar) findViewById(R.id.option_progress);

		optionPercent = (TextView) findViewById(R.id.option_percent);

		optionSupportNum = (TextView) findViewById(R.id.option_support_num);

		optionMinNum = (TextView) findViewById(R.id.option_min_num);

		optionDays = (TextView) findViewById(R.id.option_days);

		optionContent = (HtmlView) findViewById(R.id.option_content2);

		commonAddress = (HtmlView) findViewById(R.id.common_address);
		commonDescription = (HtmlView) findViewById(R.id.common_description);
		attentionDescription = (HtmlView) findViewById(R.id.attention_description);

		priceTailButton = (Button) findViewById(R.id.price_tail);

		hostName = (TextView) findViewById(R.id.concert_common_name);

		hostPhoto = (InstrumentedDraweeView) findViewById(R.id.concert_common_photo);

		{ // Like Photos
			// Each avatar is inserted at an explicit index, so the list order is fixed no matter
			// which view is found first.
			InstrumentedDraweeView portrait = (InstrumentedDraweeView) findViewById(R.id.like_photo_5);
			likeAvatars = new ArrayList<InstrumentedDraweeView>();
			likeAvatars.add(0, portrait);
			portrait = (InstrumentedDraweeView) findViewById(R.id.like_photo_4);
			likeAvatars.add(1, portrait);
			portrait = (InstrumentedDraweeView) findViewById(R.id.like_photo_3);
			likeAvatars.add(2, portrait);
			portrait = (InstrumentedDraweeView) findViewById(R.id.like_photo_2);
			likeAvatars.add(3, portrait);
			portrait = (InstrumentedDraweeView) findViewById(R.id.like_photo_1);
			likeAvatars.add(4, portrait);
		}

		supportTitle = (PFStyleTitle) findViewById(R.id.support_title);

		commentTitle = (PFStyleTitle) findViewById(R.id.support_title2);

		priceView = (TextView) findViewById(R.id.price);
		buyButton = (Button) findViewById(R.id.buyButton);

		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
		commentList = (ListView) findViewById(R.id.user_comments);
		// The adapter is attached before the first bindData, because bindData notifies it and
		// measures the list.
		commentAdapter = new CommentAdapter();
		commentList.setAdapter(commentAdapter);
		commentList.setOnItemClickListener(this);
		// The first bind shows the intent data, if there is any, before the network answers. It
		// also disables the buy button until the status logic allows it.
		bindData();
	}

	@Override
	protected void initEvents()
	{
		refreshLayout.setOnRefreshListener(new OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadDetail();
			}
		});

		// This starts the first load without a user gesture, and the same listener handles later
		// pull-to-refresh gestures.
		refreshLayout.autoRefresh();
	}
	
	public void onBuy(View view)
	{
		// Returns silently until a concert with a price is present. Of the arguments passed on,
		// goParticipate uses none; it reads the concert and options fields.
		if (concert == null || TextUtils.isEmpty(concert.price))
		{
			return;
		}
		goParticipate(concertId, concert.price, 1);
	}
	
	private void bindData()
	{
		// Every bind stops the spinner and disables the buy button first. Only the
		// SUCCESSFUL/FINANCING branch below can enable it again, so every other status leaves it
		// disabled with its previous text.
		refreshLayout.setRefreshing(false);
		buyButton.setEnabled(false);
		if (concert != null)
		{
			if (concert.imgs != null)
			{
				// imgs is comma-separated. Three URLs give a three-element array, and an empty
				// string gives one empty element.
				String[] pContent = concert.imgs.split(",");
				photoPager.setImages(pContent);
			}
			if (!TextUtils.isEmpty(concert.title))
			{
				titleView.setText(concert.title);
			}
			if (!TextUtils.isEmpty(concert.show_time))
			{
				timeView.setText(DateUtil.formatToMinute(concert.show_time));
			}
			// The status string is mapped through PFConcertStatus.ValueOf on each use, and the
			// same mapping picks both the label and its background.
			statusView.setText(PFConcertStatus.ValueOf(concert.status).toString());
			statusView.setBackgroundResource(PFConcertStatus.ValueOf(concert.status).getBackgroundRes());

			// 处理不同情况下的按钮逻辑
			if (PFConcertStatus.ValueOf(concert.status) == PFConcertStatus.FAILED
					|| PFConcertStatus.ValueOf(concert.status) == PFConcertStatus.FINISHED)
			{
				// Failed and finished concerts hide the button entirely instead of only disabling
				// it.
				buyButton.setVisibility(View.GONE);
				buyButton.setEnabled(false);
			}
			else if (PFConcertStatus.ValueOf(concert.status) == PFConcertStatus.SUCCESSFUL
					|| PFConcertStatus.ValueOf(concert.status) == PFConcertStatus.FINANCING)
			{
				// The capacity check runs only when both counts are present. For example, max 50
				// and support 50 mark it full and disabled, while max 50 and support 49 enable
				// sign-up. A non-numeric count throws in Integer.valueOf.
				if (!TextUtils.isEmpty(concert.max_num) && !TextUtils.isEmpty(concert.support_num))
				{
					if (Integer.valueOf(concert.max_num) <= Integer.valueOf(concert.support_num))
					{
						buyButton.setText("名额已满");
						buyButton.setEnabled(false);
					}
					else
					{
						buyButton.setText("立即报名");
						buyButton.setEnabled(true);
					}
				}

				// This test runs after the capacity check, so it overrides both the text and the
				// enabled state chosen there whenever DateUtil.friendlyTime(end_time) returns
				// anything other than the checked literal.
				if (!DateUtil.friendlyTime(concert.end_time).equalsIgnoreCase("刚刚"))
				{
					buyButton.setText("报名结束");
					buyButton.setEnabled(false);
				}
			}

			// The range shows the raw strings. A missing bound prints as "null" through %s.
			optionTitle.setSubTitle(String.format("人数要求: %s~%s", concert.min_num, concert.max_num));
			if (!TextUtils.isEmpty(concert.support_num))
			{
				// The ratio is float division of supporters over the minimum. For example, 30 of
				// 40 gives 0.75, so both labels read "75%" and the progress is 75. 60 of 40 gives
				// 1.5, which shows "150%".
				float percent = Integer.valueOf(concert.support_num) * 1.0f / Integer
						.valueOf(concert.min_num);
				optionPercentValue.setText(String.format("%d", (int) (percent * 100)) + "%");
				optionPercent.setText(String.format("%d", (int) (percent * 100)) + "%");
				LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) optionPercentValue.getLayoutParams());
				// The label's weight is 1/percent - 1, so it sits at the end of the filled share.
				// For example, 0.25 gives 3.0, 0.5 gives 1.0, and 1.0 gives 0. Any value above
				// 100% is pinned to weight 0, and 0 is taken as 1%, since 1/0 is no weight.
				lp.weight = percent > 1 ? 0 : 1.0f / Math.max(percent, 0.01f) - 1.0f;
				// Uses the same truncated value as the labels, so 0.756 shows 75 in both places.
				optionProgress.setProgress((int) (percent * 100));
				optionSupportNum.setText("当前报名" + concert.support_num + "人");
				optionMinNum.setText("最低人数" + concert.min_num + "人");
				// Days left are shown first and then replaced by the ended text under the same
				// friendlyTime test as the buy button.
				optionDays.setText(DateUtil.daysUntil(concert.end_time) + "天");
				if (!DateUtil.friendlyTime(concert.end_time).equalsIgnoreCase("刚刚"))
				{
					optionDays.setText("已结束");
				}
			}
			if (!TextUtils.isEmpty(concert.price))
			{
				// The formatted amount is split on the decimal point so that the whole part can be
				// drawn larger. For example, a formatted "120.50" splits into "120" and "50".
				String[] values = NumberFormatUtil.formatAmountFixed(Double.valueOf(concert.price)).split("\\.");
				// The raw price is kept as a fallback, for when the split gives no parts at all.
				String beforePoint = concert.price;
				if (values.length > 0)
				{
					beforePoint = values[0];
				}
				// This first text shows only the whole part. The next block overwrites it whenever
				// a fractional part exists.
				priceView.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>"
						+ String.format("%s", beforePoint) + "</font></big>"
						+ "元"));
				if (values.length > 1)
				{
					priceView.setText(Html.fromHtml("<big><font color='" + getResources().getColor(R.color.price) + "'>"
							+ values[0] + "</font></big>" + "<font color='" + getResources().getColor(R.color.price)
							+ "'>." + values[1] + "</font>" + "元"));
				}
			}

			if (!TextUtils.isEmpty(concert.description))
			{
				// The server text is HTML-entity-escaped. It is unescaped into real markup and
				// wrapped in a div before HtmlView renders it. The address and notes below are
				// handled the same way.
				String description = StringEscapeUtils.unescapeHtml4(concert.description);
				commonDescription.loadHtml("<div>" + description + "</div>");
			}

			if (!TextUtils.isEmpty(concert.location))
			{
				String address = StringEscapeUtils.unescapeHtml4(concert.location);
				commonAddress.loadHtml("<div>" + address + "</div>");
			}

			if (!TextUtils.isEmpty(concert.notes))
			{
				String attetion = StringEscapeUtils.unescapeHtml4(concert.notes);
				attentionDescription.loadHtml("<div>" + attetion + "</div>");
				// The notes section and its divider are only ever made visible here. A later bind
				// with empty notes leaves them showing.
				findViewById(R.id.attention_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.attention_line).setVisibility(View.VISIBLE);
			}

			if (concert.user != null)
			{
				// The host avatar's controller is built only on the first bind that has a user.
				// Later binds keep that image even if the portrait changes. The avatar size comes
				// from a dimension resource so the request fetches a matching square.
				if (hostPhoto.getController() == null)
				{
					int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
					Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(concert.user.portrait, new PFInterface.Size(photoW, photoW)));
					ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
							.setOldController(hostPhoto.getController())
							.setControllerListener(hostPhoto.getListener()).setAutoPlayAnimations(true)
							.build();
					hostPhoto.setController(controller);
				}
				// The click listener is replaced on every bind. It reads concert.user when tapped,
				// so it follows the latest data and parses the user id to an int then.
				hostPhoto.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 点击进入用户的详情
						startActivity(PersonalInfoActivity.buildIntent(PFConcertDetailActivity.this,
								Integer.valueOf(concert.user.id), concert.user.nickname));
					}
				});
				hostName.setText(concert.user.nickname);
			}
			if (concert.supportUsers != null)
			{
				// The result is min(supporter count, 5). For example, 8 supporters show 5, and 3
				// supporters show 3.
				int showSize = 5;
				if (concert.supportUsers.size() > 5)
				{
					showSize = 5;
				}
				else
				{
					showSize = concert.supportUsers.size();
				}
				String supportString = String.format("查看全部");
				supportTitle.setSubTitle(supportString);
				supportTitle.subTitleText.setClickable(true);
				supportTitle.subTitleText.setTextColor(getResources().getColor(R.color.text_gray_normal));
				// Opens the full supporter list for concertId, not for the list bound here.
				supportTitle.subTitleText.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startActivity(PFConcernSupportusersActivity.newIntent(PFConcertDetailActivity.this, concertId));
					}
				});
				;
				// avatars are filled in reverse order of the supporters list
				for (int i = 0; i < showSize; i++)
				{
					Log.i("PFConcertDetailActivity", "portrait i = " + i);
					InstrumentedDraweeView portrait = likeAvatars.get(i);
					portrait.setVisibility(View.VISIBLE);
					// Reading index showSize - i - 1 reverses the list. With 3 supporters, slot 0
					// (like_photo_5) gets supporter 2 and slot 2 (like_photo_3) gets supporter 0.
					// Slots at showSize and above are not touched, so they keep their earlier
					// visibility and image.
					UserBean user = concert.supportUsers.get(showSize - i - 1);
					int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
					Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(user.portrait, new PFInterface.Size(photoW, photoW)));
					ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
					AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request)
							.setOldController(portrait.getController())
							.setControllerListener(portrait.getListener()).setAutoPlayAnimations(true)
							.build();
					portrait.setController(controller);
				}
			}
		}

		// Order tips come from options rather than the concert, so they appear only after a
		// response has been parsed. They are rendered in a fixed small grey style.
		if (options != null && !TextUtils.isEmpty(options.orderTips))
		{
			String orderTips = StringEscapeUtils.unescapeHtml4(options.orderTips).toString();
			optionContent.loadHtml("<div style='font-size:14;color:#afafaf'>" + orderTips + "</div>");
		}

		{
			String supportString = String.format("查看全部");
			commentTitle.setSubTitle(supportString);
			commentTitle.subTitleText.setClickable(true);
			commentTitle.subTitleText.setTextColor(getResources().getColor(R.color.text_gray_normal));
			// Passes the comments list as it stands when tapped, so the comment screen opens with
			// whatever the latest response held.
			commentTitle.subTitleText.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startActivity(PFConcertCommentActivity.createIntentWithComments(PFConcertDetailActivity.this, concertId, comments));
				}
			});
			;
		}

		// The adapter is notified on every bind, so an empty result clears the previously shown
		// rows.
		commentAdapter.notifyDataSetChanged();
		// Runs after the notify so it works with the updated row count. This lets the list sit
		// inside the outer scroll view.
		CommonUtils2.fitListViewHeight(commentList);

		// Every bind, including one after a refresh, scrolls back to the top.
		scrollView.setScrollY(0);
	}

	private void loadDetail()
	{
		// onRequestSuccess matches this tag to decide that the body is a concert detail to parse.
		String url = PFInterface.concertSimpleUrl(concertId);
		String tag = "freshRequestTag";
		RoboSpiceInstance mRsInstance = RoboSpiceManager.getInstance().startGetRequest(this, url,
				74, tag, 0, this);
		putNetworkTask(mRsInstance);
	}

	private void goParticipate(int id, String total_fee, int supportNum)
	{
		// A user who is not logged in is sent to phone login instead, and nothing resumes the
		// purchase afterwards in this class.
		if (!AccountInfoManager.sharedManager().isUserLogined())
		{
			startActivity(PFPhoneLoginActivity.class);
		}
		else
		{
			// Both concert and options are handed over as they are now, and options may still be
			// null if no response has arrived.
			startActivity(PFParticpationActivity.createIntent(this, concert, options));
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String errorMessage)
	{
		// The callback may arrive off the main thread, so all parsing and view work is posted to
		// the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dismissLoadingDialog();
				try
				{
					JSONObject obj = new JSONObject(msg);
					// optInt gives 0 when errorCode is missing, so a body without that key is
					// treated as success.
					int responseCode = obj.optInt("errorCode");

					if (responseCode == 0)
					{
						if (request.getTag().equalsIgnoreCase("freshRequestTag"))
						{
							Gson gson = new Gson();
							if (!obj.isNull("title"))
							{
							}
							// Each part is replaced only when its key is present and non-null. A
							// missing part keeps the previous value.
							if (!obj.isNull("concert"))
							{
								String concertJson = obj.optJSONObject("concert").toString();
								concert = gson.fromJson(concertJson, Bean.class);
							}
							
							if(!obj.isNull("options")) {
								options =gson.fromJson(obj.optJSONObject("options").toString(), OptionsBean.class);
							}
							
							if(!obj.isNull("comments")) {
								// The old list is cleared, then the field is reassigned to the
								// list Gson builds. The adapter sees the new list through the
								// field.
								comments.clear();
								comments = gson.fromJson(obj.optJSONArray("comments").toString(), new TypeToken<List<Comment>>(){}.getType());
							}

							// A pre-cached response binds and returns here, skipping the bind at
							// the end. A network response reaches the final bind instead, so each
							// call binds once.
							if (request.isPreCache())
							{
								bindData();
								return;
							}
						}
						else if (request.getTag().equalsIgnoreCase("otherRequestTag"))
						{
							showCustomToast("订单已生成");
						}
					}
					else
					{
						// A non-zero code shows the failure alert, but the final bindData still
						// runs with the data already held, which also stops the spinner.
						onRequestFailed(request, errorMessage);
					}

				}
				catch (JSONException e)
				{
					// Malformed JSON is only logged. The bind below still runs, so the screen
					// keeps its previous data and the spinner stops.
					e.printStackTrace();
				}

				bindData();
			}
		});
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String errorMessage)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dismissLoadingDialog();
				// A failure leaves concert, options and comments untouched. It only stops the
				// spinner and shows a retry alert.
				refreshLayout.setRefreshing(false);
				showAlertDialog("提示", "网络请求失败，请稍后重试");
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		if (shareHelper != null)
		{
			shareHelper = null;
		}
		if (instance == this)
		{
			instance = null;
		}

		super.onDestroy();
	}

	/**
	 * View holder kept in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	public class CommentHolder
	{
		InstrumentedDraweeView photo;
		TextView nickname;
		EmojiTextView comment;
		TextView date;
	}

	/**
	 * 评论的适配器
	 */
	public class CommentAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public CommentAdapter()
		{
			// Inflates with the application context rather than the activity.
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount()
		{
			return comments.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CommentHolder commentHolder;
			// A recycled view without a holder tag is treated like a missing one and inflated
			// again.
			if (convertView == null || convertView.getTag() == null)
			{
				convertView = mInflater.inflate(R.layout.list_comment_item_singleline, null);
				commentHolder = new CommentHolder();
				commentHolder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
				commentHolder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
				commentHolder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
				commentHolder.date = (TextView) convertView.findViewById(R.id.work_comment_date);
				convertView.setTag(commentHolder);
			}
			else
			{
				commentHolder = (CommentHolder) convertView.getTag();
			}

			Comment comment = comments.get(position);
			InstrumentedDraweeView portrait = commentHolder.photo;
			// The avatar, nickname, content and date are each set only when their source is
			// non-null. A recycled row therefore keeps the previous row's value for any field that
			// is null here.
			if (comment.user != null)
			{
				int photoW = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
				Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(photoW, photoW)));
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setOldController(portrait.getController()).setControllerListener(portrait.getListener())
						.setAutoPlayAnimations(true).build();
				portrait.setController(controller);
			}
			// The position is stored under the portrait's own view id as the key, which is where
			// iconClickListener reads it back.
			portrait.setTag(portrait.getId(), position);

			portrait.setOnClickListener(iconClickListener);

			if (comment.user != null && comment.user.getNickname() != null)
				commentHolder.nickname.setText(comment.user.getNickname());

			if (comment.content != null)
			{
				// A reply gets a bold-coloured "reply to" prefix only when parent_id, parent and
				// parent.nickname are all set. The content is then passed through Html.fromHtml
				// along with the prefix.
				if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null)
				{
					commentHolder.comment.setText(Html.fromHtml("回复 <font color='" + getResources().getColor(R.color.black_deep) + "' >"
							+ comment.parent.nickname + "</font> : " + comment.content));
				}
				else
				{
					String value = comment.content;
					commentHolder.comment.setText(value);
				}
			}

			if (comment.create_time != null)
				commentHolder.date.setText(DateUtil.friendlyTime(comment.create_time));

			return convertView;
		}

		/**
		 * One listener is shared by every row. It finds the comment from the position stored on
		 * the tapped view, so it always uses the current list.
		 */
		View.OnClickListener iconClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int vid = v.getId();
				if (vid == R.id.work_comment_portrait)
				{
					// The user's id comes from comment.user_id rather than from the user object,
					// and it is parsed to an int here.
					Comment comment = comments.get((Integer) v.getTag(v.getId()));
					if (comment.user == null)
					{
						return;
					}
					startActivity(PersonalInfoActivity.buildIntent(PFConcertDetailActivity.this,
							Integer.valueOf(comment.user_id), comment.user.getNickname()));
				}
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Opens the comment screen with the full list, positioned at the tapped row.
		startActivity(PFConcertCommentActivity.createIntentWithCommentsAndIndex(this, concertId, comments, position));
	}

	/**
	 * Order and payment settings from the response's "options" object. writeToParcel and the
	 * Parcel constructor must keep the same field order, because fields are read back purely by
	 * position.
	 */
	public static class OptionsBean implements Parcelable
	{
		public ArrayList<PayOptionBean> payOptions;
		public String payTips;
		public String orderTips;
		public String serviceLink;
		public String shareLink;

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeTypedList(this.payOptions);
			dest.writeString(this.payTips);
			dest.writeString(this.orderTips);
			dest.writeString(this.serviceLink);
			dest.writeString(this.shareLink);
		}

		public OptionsBean()
		{
		}

		protected OptionsBean(Parcel in)
		{
			// Uses PayOptionBean.CREATOR to match the writeTypedList call above. A null list
			// written there comes back as null.
			this.payOptions = in.createTypedArrayList(PayOptionBean.CREATOR);
			this.payTips = in.readString();
			this.orderTips = in.readString();
			this.serviceLink = in.readString();
			this.shareLink = in.readString();
		}

		public static final Creator<OptionsBean> CREATOR = new Creator<OptionsBean>()
		{
			public OptionsBean createFromParcel(Parcel source)
			{
				return new OptionsBean(source);
			}

			public OptionsBean[] newArray(int size)
			{
				return new OptionsBean[size];
			}
		};
	}

	/**
	 * One payment choice inside OptionsBean.payOptions, parcelled as a typed list element.
	 */
	public static class PayOptionBean implements Parcelable
	{
		public String pay_channel;
		public String title;
		public String icon;
		public String details;

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(this.pay_channel);
			dest.writeString(this.title);
			dest.writeString(this.icon);
			dest.writeString(this.details);
		}

		public PayOptionBean()
		{
		}

		protected PayOptionBean(Parcel in)
		{
			this.pay_channel = in.readString();
			this.title = in.readString();
			this.icon = in.readString();
			this.details = in.readString();
		}

		public static final Creator<PayOptionBean> CREATOR = new Creator<PayOptionBean>()
		{
			public PayOptionBean createFromParcel(Parcel source)
			{
				return new PayOptionBean(source);
			}

			public PayOptionBean[] newArray(int size)
			{
				return new PayOptionBean[size];
			}
		};
	}

	/**
	 * Concert record parsed by Gson from the response's "concert" object or passed in through the
	 * intent. Numbers and times stay strings and are parsed where they are used, so bad values
	 * fail at that point.
	 */
	public static class Bean implements Parcelable
	{
		public String id;// 款分音乐会ID
		public String user_id;// 发起人用户ID
		public String title;// 标题
		public String icon;
		public String price;// 全价
		public String price_child;// 是否有儿童票, 0=无儿童票, 其它为儿童票价
		public String show_time;// 音乐会演出时间
		public String description;// 详细描述
		public String imgs;// 演出宣传图,用逗号分割
		public String min_num;// 最少人数
		public String max_num;// 最多人数
		public String group_id;// 微聊分组ID
		public String poll_id;// 投票ID
		public String topic_id;// 话题ID
		public String is_financing;// 是否在集资期间，是就可以支持，否则不能参数集资
		public String begin_time;// 集资开始时间
		public String end_time;// 集资结束时间
		public String location;// 演出地点
		public String lon;// 经度
		public String lat;// 纬度
		public String status;// 款分状态
		public UserBean user;// 发起人
		public List<UserBean> supportUsers;
		public String support_num;
		public String notes;// 注意事项
		public String share_link;// 分享链接

		public boolean isChildAble()
		{
			// For example, "0" or empty gives false and "35" gives true. A non-numeric value
			// throws in Float.valueOf.
			return !TextUtils.isEmpty(price_child) && Float.valueOf(price_child) > 0;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(this.id);
			dest.writeString(this.user_id);
			dest.writeString(this.title);
			dest.writeString(this.icon);
			dest.writeString(this.price);
			dest.writeString(this.price_child);
			dest.writeString(this.show_time);
			dest.writeString(this.description);
			dest.writeString(this.imgs);
			dest.writeString(this.min_num);
			dest.writeString(this.max_num);
			dest.writeString(this.group_id);
			dest.writeString(this.poll_id);
			dest.writeString(this.topic_id);
			dest.writeString(this.is_financing);
			dest.writeString(this.begin_time);
			dest.writeString(this.end_time);
			dest.writeString(this.location);
			dest.writeString(this.lon);
			dest.writeString(this.lat);
			dest.writeString(this.status);
			// The user is written as a nested parcelable and the supporters as a typed list. The
			// constructor reads them back in this same position with UserBean's class loader and
			// CREATOR.
			dest.writeParcelable(this.user, flags);
			dest.writeTypedList(supportUsers);
			dest.writeString(this.support_num);
			dest.writeString(this.notes);
			dest.writeString(this.share_link);
		}

		public Bean()
		{
		}

		protected Bean(Parcel in)
		{
			this.id = in.readString();
			this.user_id = in.readString();
			this.title = in.readString();
			this.icon = in.readString();
			this.price = in.readString();
			this.price_child = in.readString();
			this.show_time = in.readString();
			this.description = in.readString();
			this.imgs = in.readString();
			this.min_num = in.readString();
			this.max_num = in.readString();
			this.group_id = in.readString();
			this.poll_id = in.readString();
			this.topic_id = in.readString();
			this.is_financing = in.readString();
			this.begin_time = in.readString();
			this.end_time = in.readString();
			this.location = in.readString();
			this.lon = in.readString();
			this.lat = in.readString();
			this.status = in.readString();
			this.user = in.readParcelable(UserBean.class.getClassLoader());
			this.supportUsers = in.createTypedArrayList(UserBean.CREATOR);
			this.support_num = in.readString();
			this.notes = in.readString();
			this.share_link = in.readString();
		}

		public static final Creator<Bean> CREATOR = new Creator<Bean>()
		{
			public Bean createFromParcel(Parcel source)
			{
				return new Bean(source);
			}

			public Bean[] newArray(int size)
			{
				return new Bean[size];
			}
		};
	}

	/**
	 * Minimal user record used for the host and the supporters, parcelled field by field in a
	 * fixed order.
	 */
	public static class UserBean implements Parcelable
	{
		public String id;
		public String nickname;
		public String gender;
		public String portrait;
		public String is_teacher;

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeString(this.id);
			dest.writeString(this.nickname);
			dest.writeString(this.gender);
			dest.writeString(this.portrait);
			dest.writeString(this.is_teacher);
		}

		public UserBean()
		{
		}

		protected UserBean(Parcel in)
		{
			this.id = in.readString();
			this.nickname = in.readString();
			this.gender = in.readString();
			this.portrait = in.readString();
			this.is_teacher = in.readString();
		}

		public static final Creator<UserBean> CREATOR = new Creator<UserBean>()
		{
			public UserBean createFromParcel(Parcel source)
			{
				return new UserBean(source);
			}

			public UserBean[] newArray(int size)
			{
				return new UserBean[size];
			}
		};
	}
}
