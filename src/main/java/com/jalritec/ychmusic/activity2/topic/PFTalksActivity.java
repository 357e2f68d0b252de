/*
 * Shows a paged list of talks for one topic, or for all topics when the topic id is 0, with ad
 * entries mixed in, and lets the user like, comment, open details and post new talks. onCreate
 * reads the topic, registers four broadcast receivers and builds the views; initEvents then starts
 * a delayed auto-refresh that calls requestTalks. Each GET or like/unlike POST reports back
 * through onRequestSuccess or onRequestFailed, which pick the handling by request tag and update
 * talkCache, the list the recycler adapter shows. Broadcasts from other screens patch that same
 * list in place or reset it and reload, so every path meets in talkCache.items and adapter
 * notifications.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PagedList;
import com.jalritec.model.TalkBean;
import com.jalritec.model.WorkEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.AlbumAdapter;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.zennerel.appconfig.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Acts as the header listener, the network callback and the row click listener, so the header
 * buttons, request results and row clicks all land in this one activity.
 */
public class PFTalksActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface, OnItemClickListener2 {

	/**
	 * Title bar whose left button goes back and whose right button opens the publish screen.
	 */
	private PFHeader header;
	private AutoLoadMoreRecyclerView recyclerView;
	private AutoSwipeRefreshLayout refreshLayout;
	private View emptyView;
	private RecyclerHeaderFooterAdapter<TalkBean> adapter;
	/**
	 * Holds the talk pages loaded so far; its items list is also the adapter's data and the list
	 * that ad entries are inserted into.
	 */
	private PagedList<TalkBean> talkCache;
	/**
	 * Holds the ads from the latest response that carried an "ads" array; adIndex walks through
	 * its items.
	 */
	private PagedList<TalkBean> adCache;

	/**
	 * Like states received through LikeReceiver or set false by a successful unlike, keyed by talk
	 * id; bindData treats a talk as liked if its visitor_like is set or its entry here is true.
	 */
	private HashMap<String, Boolean> likedStates = new HashMap<String, Boolean>();
	private LikeReceiver likeReceiver;
	private CommentsReceiver commentsReceiver;
	private PublishReceiver publishReceiver;
	private LoginReceiver loginReceiver;

	/**
	 * A value of 0 means the all-topics feed: the header keeps its default title and
	 * PublishReceiver accepts talks for any topic.
	 */
	private int topicId = 0;

	private String topicName = "";
	/**
	 * Sent to the talks URL along with the topic id; it is read only from the launching intent.
	 */
	private int topicHot = 0;
	/**
	 * Optional query fragment from the "attach" extra; requestTalks joins it to every talks URL
	 * with "&".
	 */
	private String attachParam;
	/**
	 * Position in adCache.items of the next ad still to be inserted; reset to 0 when page one is
	 * reloaded.
	 */
	private int adIndex = 0;
	/**
	 * Number of ads already inserted into talkCache.items, used to turn an ad's talk-based index
	 * into a list position.
	 */
	private int insertedAdCount = 0;
	ClipboardManager clipboardManager;


	/**
	 * Builds an intent for a named topic; the name becomes the "#name#" title before the first
	 * response arrives.
	 */
	public static Intent createIntent(Context context, int topicId, String topicName) {
		Intent intent = new Intent();
		intent.setClass(context, PFTalksActivity.class);
		intent.putExtra("TOPIC_ID", topicId);
		intent.putExtra("TOPIC_NAME", topicName);
		return intent;
	}

	/**
	 * Builds an intent that passes a hot value instead of a name, so the title comes from the
	 * "topic" object in the response.
	 */
	public static Intent createHotIntent(Context context, int topicId, int topicHot) {
		Intent intent = new Intent();
		intent.setClass(context, PFTalksActivity.class);
		intent.putExtra("TOPIC_ID", topicId);
		intent.putExtra("TOPIC_HOT", topicHot);
		return intent;
	}


	/**
	 * Intent extras are applied after the saved state, so a topic id or name in the launching
	 * intent wins over a restored one. The cache key "PFTalksActivity" + topicId is passed to
	 * onTypedResult here and to onResult after each load, so every topic uses its own key.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pftalks);

		attachParam = getIntent().getStringExtra("attach");

		// Only the id and name are restored from the bundle; topicHot always comes from the
		// intent.
		if (savedInstanceState != null) {
			topicId = savedInstanceState.getInt("TOPIC_ID", 0);
			topicName = savedInstanceState.getString("TOPIC_NAME");
		}

		Intent intent = getIntent();
		if (intent.hasExtra("TOPIC_ID")) {
			topicId = intent.getIntExtra("TOPIC_ID", topicId);
		}

		if (intent.hasExtra("TOPIC_NAME")) {
			topicName = intent.getStringExtra("TOPIC_NAME");
		}

		if (intent.hasExtra("TOPIC_HOT")) {
			topicHot = intent.getIntExtra("TOPIC_HOT", topicHot);
		}

		// The cache must exist before the receivers are registered, since every receiver reads or
		// resets talkCache.items.
		talkCache = new PagedList<TalkBean>();
		talkCache.onTypedResult(new TypeToken<ArrayList<TalkBean>>() {
		}.getType(), "PFTalksActivity" + topicId);
		adCache = new PagedList<TalkBean>();

		// Each receiver registered here is unregistered in onDestroy; adding one here without
		// unregistering it there would leak it past the activity.
		loginReceiver = new LoginReceiver();
		registerReceiver(loginReceiver, new IntentFilter("NOTIFICATION_USER_LOG_IN"));

		likeReceiver = new LikeReceiver();
		registerReceiver(likeReceiver, new IntentFilter("NOTIFICATION_TALK_LIKE_ACTION"));

		commentsReceiver = new CommentsReceiver();
		registerReceiver(commentsReceiver, new IntentFilter("NOTIFICATION_TALK_COMMENT_ADD"));

		publishReceiver = new PublishReceiver();
		registerReceiver(publishReceiver, new IntentFilter("NOTIFICATION_TALK_ADD"));
		// initViews must run before initEvents, because initEvents uses the header and
		// refreshLayout that initViews looks up.
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the same four receivers onCreate registered, before the base class tears
		// down.
		unregisterReceiver(loginReceiver);
		unregisterReceiver(likeReceiver);
		unregisterReceiver(commentsReceiver);
		unregisterReceiver(publishReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the topic fields so onCreate can restore the id and name when the activity is
		// recreated.
		super.onSaveInstanceState(outState);
		outState.putInt("TOPIC_ID", topicId);
		outState.putString("TOPIC_NAME", topicName);
		outState.putInt("TOPIC_HOT", topicHot);
	}

	@Override
	protected void initViews() {
		// Finds the views, builds the recycler adapter that renders both talk rows and ad rows
		// from one layout, and connects pull-to-refresh and load-more to requestTalks.
		header = (PFHeader) findViewById(R.id.activity_header);
		emptyView = findViewById(R.id.chatlist_emptyview);
		recyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
		// The data is null at first; onRequestSuccess later passes talkCache.items through
		// setData.
		adapter = new RecyclerHeaderFooterAdapter<TalkBean>(this, null) {
			@Override
			public int getItemLayoutId(int itemType) {
				return R.layout.talk_item;
			}

			@Override
			public void bindData(final BaseViewHolder holder, final int position, final TalkBean bean) {
				LinearLayout topic_layout = holder.findView(R.id.layout_topic);
				TextView topic_text = holder.findView(R.id.text_topic);
				TextView name_text = holder.findView(R.id.talk_common_name);
				TextView time_text = holder.findView(R.id.talk_common_time);
				TextView gender_icon = holder.findView(R.id.talk_common_sex);
				InstrumentedDraweeView user_avactor = holder.findView(R.id.talk_common_photo);
				TextView content_text = holder.findView(R.id.talk_content_text);
				// Long content is cut to three lines ending in an ellipsis; the full text is on
				// the detail screen opened by a row click.
				content_text.setMaxLines(3);
				content_text.setEllipsize(TextUtils.TruncateAt.END);
				StaticGridView gridView = holder.findView(R.id.talk_content_grid);
				TextView liulan_text = holder.findView(R.id.text_liulan);
				TextView like_text = holder.findView(R.id.text_like);
				TextView comment_text = holder.findView(R.id.text_comment);
				ImageButton icon_like = holder.findView(R.id.icon_like);
				ImageButton icon_comment = holder.findView(R.id.icon_comment);
				ImageView icon_liulan = holder.findView(R.id.icon_liulan);

				// Ad rows send the topic label, avatar and banners to bean.link rather than to a
				// topic page or user profile.
				if (!TextUtils.isEmpty(bean.ad_id)) {
					boolean hasTopic = (bean.topic != null);
					topic_layout.setVisibility(hasTopic ? View.VISIBLE : View.GONE);
					if (hasTopic) {
						topic_text.setText(("# " + bean.topic.name));
						topic_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (bean.link != null) {
									HtmlViewHelper.openLink(bean.link, PFTalksActivity.this, false);
								}
							}
						});
					}
					if (!TextUtils.isEmpty(bean.title)) {
						name_text.setText(bean.title);
						name_text.setVisibility(View.VISIBLE);
					} else {
						name_text.setText("");
						name_text.setVisibility(View.GONE);
					}

					// The tag label and colour are shown only when tagArray has at least two
					// parts: part 0 is the text, part 1 is a comma list of at least four numbers;
					// fewer parts hides the time view.
					String[] tagArray = bean.tagArray();
					if (tagArray != null && tagArray.length > 1) {
						time_text.setText((tagArray[0]));
						time_text.setVisibility(View.VISIBLE);
						time_text.setTextColor(Color.WHITE);
						// Integer.valueOf throws NumberFormatException on a non-numeric part, and
						// a list shorter than four throws ArrayIndexOutOfBoundsException.
						String[] colors = tagArray[1].split(",");
						int b = Integer.valueOf(colors[0]);
						int g = Integer.valueOf(colors[1]);
						int r = Integer.valueOf(colors[2]);
						Float.valueOf(colors[3]).intValue();
						// the tag colour is parsed but the drawable background is used as is
						String backgroundcolor = "#"
								+ String.format("%02x", b) + String.format("%02x", g) + String.format("%02x", r);
						time_text.setBackgroundResource(R.drawable.textview_ad_style);
					} else {
						time_text.setVisibility(View.GONE);
					}

					// Ads have no gender or age badge; the talk branch decides that badge's
					// visibility for itself.
					gender_icon.setVisibility(View.GONE);
					PFFrescoUtils.loadVectorFromAttachment(bean.user.portrait, user_avactor, PFTalksActivity.this);
					user_avactor.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (bean.link != null) {
								HtmlViewHelper.openLink(bean.link, PFTalksActivity.this, false);
							}
						}
					});
					if (!TextUtils.isEmpty(bean.description)) {
						content_text.setText(bean.description);
						content_text.setVisibility(View.VISIBLE);
					} else {
						content_text.setText("");
						content_text.setVisibility(View.GONE);
					}

					// Banner grids get 0 for width and height, unlike talk images, which pass
					// img_w and img_h; tapping any banner opens the ad link.
					if (!TextUtils.isEmpty(bean.banners) && bean.bannerArray().length > 0) {
						gridView.setVisibility(View.VISIBLE);
						int images_count = bean.bannerArray().length;
						gridView.setAutoFitColumes(PFTalksActivity.this, images_count, 0, 0, DensityUtils.dp2px(PFTalksActivity.this.context, 30));
						gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								HtmlViewHelper.openLink(bean.link, PFTalksActivity.this, false);
							}
						});
						gridView.setFocusable(false);
					} else {
						gridView.setVisibility(View.GONE);
					}

					// Hides all six counter and icon views, which the talk branch makes visible
					// again on recycled rows.
					liulan_text.setVisibility(View.GONE);
					like_text.setVisibility(View.GONE);
					icon_like.setVisibility(View.GONE);
					comment_text.setVisibility(View.GONE);
					icon_comment.setVisibility(View.GONE);
					icon_liulan.setVisibility(View.GONE);
				} else {
					// Normal talk branch: here the topic label opens this same activity for the
					// talk's own topic, and the avatar opens the author's profile.
					boolean hasTopic = (bean.topic != null);
					topic_layout.setVisibility(hasTopic ? View.VISIBLE : View.GONE);
					if (hasTopic) {
						topic_text.setText(("# " + bean.topic.name));
						topic_layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// topic_id is a String on the bean, so Integer.valueOf converts
								// it; a non-numeric id throws when the label is tapped.
								startActivity(createIntent(PFTalksActivity.this, Integer.valueOf(bean.topic_id), bean.topic.name));
							}
						});
					}

					name_text.setText(bean.user.nickname);
					name_text.setVisibility(View.VISIBLE);
					time_text.setVisibility(View.VISIBLE);
					time_text.setTextColor(getResources().getColor(R.color.black_light));
					time_text.setText(DateUtil.friendlyTime(bean.create_time));
					time_text.setBackgroundResource(R.drawable.textview_ad_style);
					time_text.setBackgroundColor(getResources().getColor(R.color.transparent));
					// Gender "0" selects the girl badge and any other value the boy badge; the
					// badge text is the age.
					boolean isgirl = bean.user.gender.equalsIgnoreCase("0");
					gender_icon.setBackgroundResource(isgirl ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
					// Hides the badge when the age is 0 or negative, for example when getAge
					// cannot work out an age from the birthday.
					int age = DateUtil.getAge(bean.user.birthday);
					gender_icon.setText(age + "");
					if (age <= 0) {
						gender_icon.setVisibility(View.GONE);
					} else {
						gender_icon.setVisibility(View.VISIBLE);
					}

					PFFrescoUtils.loadVectorFromAttachment(bean.user.portrait, user_avactor, PFTalksActivity.this);
					user_avactor.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(PersonalInfoActivity.buildIntent(
									PFTalksActivity.this,
									Integer.valueOf(bean.user_id), bean.user.nickname));
						}
					});

					if (!TextUtils.isEmpty(bean.content)) {
						content_text.setText(bean.content);
						content_text.setVisibility(View.VISIBLE);
					} else {
						content_text.setText("");
						content_text.setVisibility(View.GONE);
					}

					if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {
						gridView.setVisibility(View.VISIBLE);
						int images_count = bean.imgArray().length;
						// Empty img_w or img_h becomes 0, so setAutoFitColumes gets the image
						// count with the size where known, plus a 30dp margin converted to pixels.
						int imageW = !TextUtils.isEmpty(bean.img_w) ? Integer.valueOf(bean.img_w) : 0;
						int imageH = !TextUtils.isEmpty(bean.img_h) ? Integer.valueOf(bean.img_h) : 0;
						gridView.setAutoFitColumes(PFTalksActivity.this, images_count, imageW, imageH, DensityUtils.dp2px(PFTalksActivity.this.context, 30));
						gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								// Opens a full-screen picture viewer at the tapped image; position
								// here is the grid cell, not the list row.
								final PictureDetailPopupWindow pop = new PictureDetailPopupWindow(PFTalksActivity.this, CommonUtils2.buildImageUrls(bean.imgArray()));
								pop.showPage(position);
								pop.show();

							}
						});
						gridView.setFocusable(false);
					} else {
						gridView.setVisibility(View.GONE);
					}

					// A talk counts as liked if the server set visitor_like or a like broadcast
					// marked it true, so likes made on other screens show before the list reloads.
					boolean isLiked = ((bean.visitor_like != null) || (likedStates.get(bean.id) != null && likedStates.get(bean.id)));
					icon_like.setImageResource(isLiked ? R.drawable.icon_zaned_selector : R.drawable.icon_zan_selector);
					icon_like.setFocusable(false);
					icon_comment.setFocusable(false);
					// view_num, like_num and comment_num arrive as strings; Integer.valueOf throws
					// on null or non-numeric values.
					int view = Integer.valueOf(bean.view_num);
					liulan_text.setText(NumberFormatUtil.formatCount(view));
					int like = Integer.valueOf(bean.like_num);
					like_text.setText(NumberFormatUtil.formatCount(like));
					// The liked state is fixed when the row is bound, so tapping toggles from what
					// the row shows; the next bind after a success or broadcast picks up the new
					// state.
					final boolean liked = isLiked;
					int comment = Integer.valueOf(bean.comment_num);
					// Sends the row position with the request so that onRequestSuccess can find
					// the same talk in talkCache.items from the tag.
					icon_like.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (liked) {
								unlikeTalk(bean.id, position);
							} else {
								likeTalk(bean.id, position);
							}
						}
					});
					comment_text.setText(NumberFormatUtil.formatCount(comment));
					icon_comment.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the talk detail with its comment input open, unlike a plain
							// row click, which uses createIntent.
							startActivity(TopicActivity.createIntentWithComment(PFTalksActivity.this, bean, true));
						}
					});
					liulan_text.setVisibility(View.VISIBLE);
					like_text.setVisibility(View.VISIBLE);
					icon_like.setVisibility(View.VISIBLE);
					comment_text.setVisibility(View.VISIBLE);
					icon_comment.setVisibility(View.VISIBLE);
					icon_liulan.setVisibility(View.VISIBLE);
				}
			}
		};

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

		recyclerView
				.setAutoLayoutManager(layoutManager)
				.setAutoHasFixedSize(true)
				.setAutoAdapter(adapter);

		adapter.setOnItemClickListener(this);

		// Pull-to-refresh resets the cache so the next request asks for page 1 and
		// onRequestSuccess replaces the list instead of appending.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				talkCache.reset();
				requestTalks();
			}
		});
		// Shows the footer spinner before fetching the next page; onRequestSuccess hides it once
		// the server returns no "talks".
		recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMore() {
				adapter.showFooter();
				requestTalks();
			}
		});
	}

	@Override
	protected void initEvents() {
		// Sets the title and right button, registers the header listener and schedules the first
		// load.
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		header.setDefaultTitle("话题圈", "");
		// The all-topics feed and a single topic show different right-button icons; both open the
		// publish screen through onRightClicked.
		if (topicId == 0) {
			header.setRightButtonSrc(R.drawable.btn_tianjia_0);
		} else {
			if (!TextUtils.isEmpty(topicName)) {
				header.setDefaultTitle("#" + topicName + "#", "");
			}
			header.setRightButtonSrc(R.drawable.btn_huifu_0);
		}
		header.setListener(this);

		// Starts the first refresh after a delay, in milliseconds, read from
		// AppSettings.shortCodeExpire; autoRefresh triggers the refresh listener, which resets the
		// cache and calls requestTalks.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh();
			}
		}, AppSettings.shortCodeExpire.intValue());
	}

	private void requestTalks() {
		// Asks for the page after the last one loaded: with pageIndex 0 it requests page 1, after
		// one loaded page it requests page 2. firstLoadTime and the logged-in user id go into the
		// URL as well.
		String url = PFInterface.topicTalksUrl(topicId, topicHot, talkCache.pageIndex + 1,
				talkCache.pageSize, talkCache.firstLoadTime, AccountInfoManager.sharedManager().loginUserId());
		// For example, a built URL "...?p=1" and attachParam "src=push" give "...?p=1&src=push".
		if (!TextUtils.isEmpty(attachParam)) {
			url = String.format("%s&%s", url, attachParam);
		}
		// The tag "freshRequestTag" sends the response into the list-loading branch of
		// onRequestSuccess.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFTalksActivity.this, url, 74, "freshRequestTag",
				0, PFTalksActivity.this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, String content, String url) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Log.i("PFTalksActivity", "size = " + url);
				Log.i("PFTalksActivity", "size = " + content);

				try {
					Gson gson;
					JSONObject json = new JSONObject(content);
					int errorCode = json.optInt("errorCode");
					if (errorCode == 0) {
						// Only this branch creates gson, and it is used only inside this branch.
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							gson = new Gson();

							if (!json.isNull("talks")) {
								ArrayList<TalkBean> items = (ArrayList<TalkBean>) gson.fromJson(json.optJSONArray("talks").toString(),
										new TypeToken<List<TalkBean>>() {
										}.getType());
								// A pre-cached response fills the list only when it is empty and
								// never moves pageIndex, so it cannot overwrite or page past live
								// data.
								if (request.isPreCache()) {
									if (talkCache.isEmpty()) {
										talkCache.items = items;
									}
								} else {
									// Page 0 means a reset happened, so the list is replaced and
									// ad insertion restarts from the first ad; later pages are
									// appended.
									if (talkCache.pageIndex == 0) {
										talkCache.items = items;
										adIndex = 0;
										insertedAdCount = 0;
									} else {
										talkCache.items.addAll(items);
									}

									// An empty page does not advance pageIndex, so the next
									// load-more asks for the same page again; the server "time" is
									// passed in each time a page does load.
									if (items.size() > 0) {
										talkCache.onPageLoaded(json.optLong("time"));
									}
								}

								// Stores the list under the per-topic key also used in onCreate.
								talkCache.onResult("PFTalksActivity" + topicId);
							}
							// The topic object from the server replaces the title from the intent,
							// which is how a topic opened by createHotIntent gets its name.
							if (!json.isNull("topic")) {
								TalkBean.TopicBean topic = gson.fromJson(json.optJSONObject("topic").toString(), TalkBean.TopicBean.class);
								topicName = topic.name;
								header.setDefaultTitle("#" + topicName + "#", "");
							}

							// A response with ads replaces the whole ad list; adIndex is not reset
							// here, only on a page-0 load.
							if (json.has("ads") && !json.isNull("ads")) {
								ArrayList<TalkBean> ads = (ArrayList<TalkBean>) gson.fromJson(json.optJSONArray("ads").toString(),
										new TypeToken<List<TalkBean>>() {
										}.getType());
								adCache.items = ads;
							}

							// insert ads at their index among the talks, skipping ones beyond the loaded talks
							if (adCache.items.size() > 0 && talkCache.items.size() > 0) {
								// An ad's index counts talks before it, so index + insertedAdCount
								// gives its list position. With 10 talks, an ad with index 3 goes
								// to position 3 (10 - 0 >= 3). A next ad with index 12 fails 11 -
								// 1 >= 12 and stops the loop; it is tried again once more talks
								// are appended.
								while (adIndex < adCache.items.size()) {
									TalkBean adTalk = adCache.items.get(adIndex);
									int index = Integer.valueOf(adTalk.index);
									if ((talkCache.items.size() - insertedAdCount) >= index) {
										talkCache.items.add(index + insertedAdCount, adTalk);
										insertedAdCount++;
										adIndex++;
									} else {
										break;
									}
								}
							}

							// The adapter gets the same list object this activity changes, which
							// is why later in-place edits only need notifyDataSetChanged.
							adapter.setData(talkCache.items);
							recyclerView.notifyMoreLoaded();
							adapter.notifyDataSetChanged();

							// A response without "talks" counts as the end of the feed: load-more
							// stops and the footer is hidden.
							if (json.isNull("talks")) {
								recyclerView.notifyAllLoaded();
								if (adapter.isShowFooter()) {
									adapter.hideFooter();
								}
							}

						} else if (request.getTag().startsWith("likeAction")) {
							// The prefix "likeAction" is 10 characters, so "likeAction7" gives row
							// index 7.
							int index = Integer.valueOf(request.getTag().substring(10));
							TalkBean lt = talkCache.items.get(index);
							// Only a talk not already liked is changed; its count is the server's
							// "likeNum", or "0" when that field is missing or empty.
							if (lt.visitor_like == null) {
								lt.visitor_like = "1";
								lt.like_num = json.optString("likeNum");
								if (TextUtils.isEmpty(lt.like_num)) {
									lt.like_num = "0";
								}
							}

							adapter.notifyDataSetChanged();
						} else if (request.getTag().startsWith("unlikeAction")) {
							// The prefix "unlikeAction" is 12 characters, so "unlikeAction7" gives
							// row index 7.
							int index = Integer.valueOf(request.getTag().substring(12));

							TalkBean tlt = talkCache.items.get(index);
							// The false entry overrides any true like broadcast, so isLiked in
							// bindData becomes false once visitor_like is cleared.
							likedStates.put(tlt.id, false);
							if (tlt.visitor_like != null) {
								tlt.visitor_like = null;
								// Decrements the count locally; for example "5" becomes "4". No
								// server count is read here.
								tlt.like_num = (Integer.valueOf(tlt.like_num) - 1) + "";
							}

							adapter.notifyDataSetChanged();
						}
					} else {
						Log.i("PFTalksActivity", "errorDetail");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Pre-cached responses leave the spinner alone, since a live request may still be
				// running.
				if (!request.isPreCache()) {
					refreshLayout.setRefreshing(false);
				}

				// Shows the empty view only when the adapter has no items after this response.
				emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
				Log.i("PFTalksActivity", "errorDetail");
				emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		WorkEntity entity = new WorkEntity();
		entity.setTopicName(topicName);
		entity.setTopicId(topicId);
		Intent addTopicIntent = new Intent(context, PublishActivity.class);
		addTopicIntent.putExtra("data", entity);
		startActivity(addTopicIntent);
	}

	@Override
	public void onItemClick(View view, int position) {
		TalkBean bean = talkCache.items.get(position);

		// Ad rows with an empty link do nothing; talk rows open the detail screen.
		if (!TextUtils.isEmpty(bean.ad_id)) {
			if (!TextUtils.isEmpty(bean.link)) {
				// If the first call returns false, the link goes to HtmlViewHelper.openLink instead.
				if (!HtmlViewHelper.checkLink(bean.link, this, true)) {
					HtmlViewHelper.openLink(bean.link, this, false);
				}
			}
		} else {
			startActivity(TopicActivity.createIntent(this, bean));
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {
		final TalkBean data = talkCache.items.get(position);
		if (!TextUtils.isEmpty(data.content)) {
			CharSequence[] items = {"复制文本"};
			new AlertDialog.Builder(PFTalksActivity.this)
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ClipData clipData = ClipData.newPlainText("text", data.content);
							clipboardManager.setPrimaryClip(clipData);
							showCustomToast("已复制到剪贴板");
						}
					}).show();
		}
	}


	/**
	 * Without a login it opens the phone login screen and sends nothing. Otherwise it POSTs the
	 * user and talk ids, with the row index in the tag for onRequestSuccess.
	 */
	private void likeTalk(String id, int index) {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(new Intent(PFTalksActivity.this,
					PFPhoneLoginActivity.class));
		} else {
			String url = PFInterface.topicLikeUrl();
			String body = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				jsonObject.put("talkId", id);
				body = jsonObject.toString();
			} catch (JSONException e) {

			}
			// If building the JSON fails, body stays empty and no request is sent.
			if (!body.equals("")) {
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFTalksActivity.this, url, body, "likeAction" + index, PFTalksActivity.this));
			}
		}
	}

	/**
	 * Same flow as likeTalk, but against the unlike URL and with the "unlikeAction" tag prefix.
	 */
	private void unlikeTalk(String id, int index) {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(new Intent(PFTalksActivity.this,
					PFPhoneLoginActivity.class));
		} else {
			String url = PFInterface.topicUnLikeUrl();
			String body = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				jsonObject.put("talkId", id);
				body = jsonObject.toString();
			} catch (JSONException e) {

			}
			if (!body.equals("")) {
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFTalksActivity.this, url, body, "unlikeAction" + index, PFTalksActivity.this));
			}
		}
	}

	/**
	 * Records the state even when the talk is not in the loaded list, so a row loaded later still
	 * shows it; only the first talk whose id matches, ignoring case, is updated.
	 */
	private void updateLikeState(String talkId, boolean liked, String like_num) {
		likedStates.put(talkId, liked);
		for (int i = 0; i < talkCache.items.size(); i++) {
			if (talkCache.items.get(i).id.equalsIgnoreCase(talkId)) {
				talkCache.items.get(i).like_num = like_num;
				talkCache.items.get(i).visitor_like = liked ? "1" : null;
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}

	/**
	 * Replaces the comment count of the first talk whose id matches, ignoring case; an unknown id
	 * changes nothing.
	 */
	private void updateCommentCount(String talkId, String comment_num) {
		for (int i = 0; i < talkCache.items.size(); i++) {
			if (talkCache.items.get(i).id.equalsIgnoreCase(talkId)) {
				talkCache.items.get(i).comment_num = comment_num;
				adapter.notifyDataSetChanged();
				break;
			}
		}

	}


	/**
	 * The holders nest by content: TextHolder has the text and counter views, PictureHolder adds
	 * the image grid, and DetailsHolder adds like-user and comment sections.
	 */
	public static class DetailsHolder extends PictureHolder {
		View likeuser_layout;
		View comment_layout;

	}

	public static class PictureHolder extends TextHolder {
		StaticGridView gridView;

	}

	/**
	 * Caches the row views so a recycled row does not need findViewById again.
	 */
	public static class TextHolder {
		View topic_layout;
		TextView topic_text;
		TextView name_text;
		TextView time_text;
		TextView gender_icon;
		InstrumentedDraweeView user_avactor;
		TextView content_text;

		TextView liulan_text;
		TextView like_text;
		TextView comment_text;

		ImageButton icon_like;
		ImageButton icon_comment;
		ImageView icon_liulan;

		/**
		 * Does nothing when the like button was not bound. It uses the icon_zan_1/icon_zan_0
		 * drawables, not the selector drawables bindData uses.
		 */
		public void setLiked(boolean liked) {
			if (icon_like != null) {
				icon_like.setImageResource(liked ? R.drawable.icon_zan_1 : R.drawable.icon_zan_0);
			}
		}
	}

	/**
	 * A ListView-style adapter over talkCache.items with the same row binding as the recycler
	 * adapter. getItem returns null and getItemId returns 0 for every position.
	 */
	public class TalksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return talkCache.items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Returns 1 for every position, so getView always inflates and binds through the
		 * PictureHolder case.
		 */
		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup p) {
			final int posType = getItemViewType(position);
			TextHolder txtHolder = null;
			PictureHolder picHolder = null;
			// A recycled view without a tag is treated like a new one, so the cast in the else
			// branch only sees views that carry a holder.
			if (convertView == null || convertView.getTag() == null) {
				switch (posType) {
					case 0:
						convertView = LayoutInflater.from(PFTalksActivity.this).inflate(R.layout.talk_item,
								null);
						convertView.setTag(new TextHolder());
						break;
					case 1:
						convertView = LayoutInflater.from(PFTalksActivity.this).inflate(R.layout.talk_item,
								null);

						// Create a new ViewHolder. Remember to set the Tag.
						picHolder = new PictureHolder();
						picHolder.topic_layout = convertView.findViewById(R.id.layout_topic);
						picHolder.topic_text = (TextView) convertView.findViewById(R.id.text_topic);
						picHolder.name_text = (TextView) convertView.findViewById(R.id.talk_common_name);
						picHolder.time_text = (TextView) convertView.findViewById(R.id.talk_common_time);
						picHolder.gender_icon = (TextView) convertView.findViewById(R.id.talk_common_sex);
						picHolder.user_avactor = (InstrumentedDraweeView) convertView.findViewById(R.id.talk_common_photo);
						picHolder.content_text = (TextView) convertView.findViewById(R.id.talk_content_text);
						picHolder.content_text.setMaxLines(3);
						picHolder.content_text.setEllipsize(TextUtils.TruncateAt.END);
						picHolder.gridView = (StaticGridView) convertView.findViewById(R.id.talk_content_grid);
						picHolder.liulan_text = (TextView) convertView.findViewById(R.id.text_liulan);
						picHolder.like_text = (TextView) convertView.findViewById(R.id.text_like);
						picHolder.comment_text = (TextView) convertView.findViewById(R.id.text_comment);
						picHolder.icon_like = (ImageButton) convertView.findViewById(R.id.icon_like);
						picHolder.icon_comment = (ImageButton) convertView.findViewById(R.id.icon_comment);
						picHolder.icon_liulan = (ImageView) convertView.findViewById(R.id.icon_liulan);
						convertView.setTag(picHolder);
						break;
					default:
						break;
				}
			} else {
				switch (posType) {
					case 0:
						txtHolder = (TextHolder) convertView.getTag();
						break;
					case 1:
						picHolder = (PictureHolder) convertView.getTag();
						break;

				}
			}

			TalkBean bean = talkCache.items.get(position);
			switch (posType) {
				case 0:
					break;
				case 1:
					// PictureHolder extends TextHolder, so one object serves both names: the text
					// fields through txtHolder and the grid through picHolder.
					txtHolder = picHolder;

					if (!TextUtils.isEmpty(bean.ad_id)) {
						boolean hasTopic = (bean.topic != null);
						txtHolder.topic_layout.setVisibility(hasTopic ? View.VISIBLE : View.GONE);
						if (hasTopic) {
							txtHolder.topic_text.setText(("# " + bean.topic.name));
							txtHolder.topic_layout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (bean.link != null) {
										HtmlViewHelper.openLink(bean.link, PFTalksActivity.this, false);
									}
								}
							});
						}
						if (!TextUtils.isEmpty(bean.title)) {
							txtHolder.name_text.setText(bean.title);
							txtHolder.name_text.setVisibility(View.VISIBLE);
						} else {
							txtHolder.name_text.setText("");
							txtHolder.name_text.setVisibility(View.GONE);
						}

						String[] tagArray = bean.tagArray();
						if (tagArray != null && tagArray.length > 1) {
							txtHolder.time_text.setText((tagArray[0]));
							txtHolder.time_text.setTextColor(Color.WHITE);
							String[] colors = tagArray[1].split(",");
							int b = Integer.valueOf(colors[0]);
							int g = Integer.valueOf(colors[1]);
							int r = Integer.valueOf(colors[2]);
							Float.valueOf(colors[3]).intValue();
							// the tag colour is parsed but the drawable background is used as is
							String backgroundcolor = "#"
									+ String.format("%02x", b) + String.format("%02x", g) + String.format("%02x", r);
							txtHolder.time_text.setBackgroundResource(R.drawable.textview_ad_style);
						} else {
							txtHolder.time_text.setVisibility(View.GONE);
						}

						txtHolder.gender_icon.setVisibility(View.GONE);
						PFFrescoUtils.loadVectorFromAttachment(bean.user.portrait, txtHolder.user_avactor, PFTalksActivity.this);
						txtHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (bean.link != null) {
									HtmlViewHelper.openLink(bean.link, PFTalksActivity.this, false);
								}
							}
						});
						if (!TextUtils.isEmpty(bean.description)) {
							txtHolder.content_text.setText(bean.description);
							txtHolder.content_text.setVisibility(View.VISIBLE);
						} else {
							txtHolder.content_text.setText("");
							txtHolder.content_text.setVisibility(View.GONE);
						}

						if (!TextUtils.isEmpty(bean.banners) && bean.bannerArray().length > 0) {
							picHolder.gridView.setVisibility(View.VISIBLE);
							int images_count = bean.bannerArray().length;
							picHolder.gridView.setAutoFitColumes(PFTalksActivity.this, images_count, 0, 0, DensityUtils.dp2px(context, 30));
							picHolder.gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
							picHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									HtmlViewHelper.openLink(bean.link, PFTalksActivity.this, false);
								}
							});
							picHolder.gridView.setFocusable(false);
						} else {
							picHolder.gridView.setVisibility(View.GONE);
						}

						picHolder.liulan_text.setVisibility(View.GONE);
						picHolder.like_text.setVisibility(View.GONE);
						picHolder.icon_like.setVisibility(View.GONE);
						txtHolder.comment_text.setVisibility(View.GONE);
						txtHolder.icon_comment.setVisibility(View.GONE);
						txtHolder.icon_liulan.setVisibility(View.GONE);
					} else {
						boolean hasTopic = (bean.topic != null);
						txtHolder.topic_layout.setVisibility(hasTopic ? View.VISIBLE : View.GONE);
						if (hasTopic) {
							txtHolder.topic_text.setText(("# " + bean.topic.name));
							txtHolder.topic_layout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(createIntent(PFTalksActivity.this, Integer.valueOf(bean.topic_id), bean.topic.name));
								}
							});
						}

						txtHolder.name_text.setText(bean.user.nickname);
						txtHolder.time_text.setTextColor(getResources().getColor(R.color.black_light));
						txtHolder.time_text.setText(DateUtil.friendlyTime(bean.create_time));
						txtHolder.time_text.setBackgroundResource(R.drawable.textview_ad_style);
						txtHolder.time_text.setBackgroundColor(getResources().getColor(R.color.transparent));
						boolean isgirl = bean.user.gender.equalsIgnoreCase("0");
						txtHolder.gender_icon.setBackgroundResource(isgirl ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
						txtHolder.gender_icon.setText(DateUtil.getAge(bean.user.birthday) + "");

						PFFrescoUtils.loadVectorFromAttachment(bean.user.portrait, txtHolder.user_avactor, PFTalksActivity.this);
						txtHolder.user_avactor.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(PersonalInfoActivity.buildIntent(
										PFTalksActivity.this,
										Integer.valueOf(bean.user_id), bean.user.nickname));
							}
						});

						if (!TextUtils.isEmpty(bean.content)) {
							txtHolder.content_text.setText(bean.content);
							txtHolder.content_text.setVisibility(View.VISIBLE);
						} else {
							txtHolder.content_text.setText("");
							txtHolder.content_text.setVisibility(View.GONE);
						}

						if (!TextUtils.isEmpty(bean.imgs) && bean.imgArray().length > 0) {
							picHolder.gridView.setVisibility(View.VISIBLE);
							int images_count = bean.imgArray().length;
							int imageW = !TextUtils.isEmpty(bean.img_w) ? Integer.valueOf(bean.img_w) : 0;
							int imageH = !TextUtils.isEmpty(bean.img_h) ? Integer.valueOf(bean.img_h) : 0;
							picHolder.gridView.setAutoFitColumes(PFTalksActivity.this, images_count, imageW, imageH, DensityUtils.dp2px(context, 30));
							picHolder.gridView.setAdapter(new AlbumAdapter(PFTalksActivity.this, bean));
							picHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									final PictureDetailPopupWindow pop = new PictureDetailPopupWindow(PFTalksActivity.this,
											CommonUtils2.buildImageUrls(bean.imgArray()));
									pop.showPage(position);
									pop.show();
								}
							});
							picHolder.gridView.setFocusable(false);
						} else {
							picHolder.gridView.setVisibility(View.GONE);
						}

						boolean isLiked = ((bean.visitor_like != null) || (likedStates.get(bean.id) != null && likedStates.get(bean.id)));

						txtHolder.setLiked(isLiked);
						txtHolder.icon_like.setFocusable(false);
						txtHolder.icon_comment.setFocusable(false);
						int view = Integer.valueOf(bean.view_num);
						txtHolder.liulan_text.setText(NumberFormatUtil.formatCount(view));
						int like = Integer.valueOf(bean.like_num);
						txtHolder.like_text.setText(NumberFormatUtil.formatCount(like));
						final boolean liked = isLiked;
						int comment = Integer.valueOf(bean.comment_num);
						txtHolder.icon_like.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (liked) {
									unlikeTalk(bean.id, position);
								} else {
									likeTalk(bean.id, position);
								}
							}
						});
						txtHolder.comment_text.setText(NumberFormatUtil.formatCount(comment));
						txtHolder.icon_comment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(TopicActivity.createIntentWithComment(PFTalksActivity.this, bean, true));
							}
						});
						txtHolder.liulan_text.setVisibility(View.VISIBLE);
						txtHolder.like_text.setVisibility(View.VISIBLE);
						txtHolder.icon_like.setVisibility(View.VISIBLE);
						txtHolder.comment_text.setVisibility(View.VISIBLE);
						txtHolder.icon_comment.setVisibility(View.VISIBLE);
						txtHolder.icon_liulan.setVisibility(View.VISIBLE);
						txtHolder.gender_icon.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}

			return convertView;
		}

	}

	/**
	 * Reacts to a published talk for this topic, or for any topic when this is the all-topics
	 * feed.
	 */
	class PublishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// This local topicId hides the field of the same name, so the field is read through
			// PFTalksActivity.this.
			int topicId = intent.getIntExtra("topicId", 0);
			if (topicId == PFTalksActivity.this.topicId || PFTalksActivity.this.topicId == 0) {
				TalkBean lt = intent
						.getParcelableExtra("topic");
				// Without a parcelled talk the list reloads from page 1; with one, the talk is put
				// at the top without a request and no ad positions are moved.
				if (lt == null) {
					talkCache.reset();
					requestTalks();
				} else {
					talkCache.items.add(0, lt);
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Updates one talk's comment count from the "id" and "num" extras.
	 */
	class CommentsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			String talkId = intent.getStringExtra("id");
			String comment_num = intent.getStringExtra("num");
			updateCommentCount(talkId, comment_num);
		}

	}

	/**
	 * Any login reloads from page 1, because the talks URL carries the logged-in user id and the
	 * server's like state depends on it.
	 */
	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			talkCache.reset();
			requestTalks();
		}

	}

	/**
	 * Applies a like change made on another screen, using the "id", "liked" (false when missing)
	 * and "num" extras.
	 */
	class LikeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.i("PFTalksActivity", "onActivityResult onReceive");
			String talkId = intent.getStringExtra("id");
			boolean liked = intent.getBooleanExtra("liked", false);
			String like_num = intent.getStringExtra("num");
			updateLikeState(talkId, liked, like_num);
		}

	}

}
