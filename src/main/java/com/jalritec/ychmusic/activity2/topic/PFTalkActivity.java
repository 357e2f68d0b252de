/*
 * Shows one talk post with its author, text, images and counters, plus its comments and the users
 * who liked it, and lets a logged-in user like, unlike, comment or reply. The post comes in
 * through the launching intent and is then refreshed from the server. A swipe refresh fires three
 * GET requests (detail, comments, like users), and all three results come back through one
 * callback that tells them apart by request tag. Like and unlike are POSTs that flip the icon at
 * once and restore it from the confirmed `liked` field if the server refuses or the request fails.
 * Comments are posted through a separate callback, and comments added elsewhere arrive by
 * broadcast and go to the top of the list.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PagedList;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.common.StaticListView;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.TalkBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.AlbumAdapter;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFTalkActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener,
		RoboSpiceInterface {

	private PFHeader header;
	private AutoSwipeRefreshLayout refreshLayout;
	private StaticListView listView;
	private RecyclerView likeUsersView;
	/**
	 * Holder of the post's header views; initViews fills it and bindTalk writes into it on every
	 * detail response.
	 */
	private PFTalksActivity.DetailsHolder details;
	/**
	 * Created on the first share tap and dropped in onDestroy.
	 */
	private PFShare share = null;
	/**
	 * Null until the intent supplies TALK_DATA or the first detail response is parsed; bindTalk
	 * does nothing while it is null.
	 */
	private TalkBean talk;
	private PagedList<PFTalkCommentsActivity.Comment> commentPage;
	private PagedList<LikeUserBean> likeUserPage;
	private CommentAdapter commentAdapter;
	private LikeUserAdapter likeUserAdapter;
	/**
	 * Server id of the post; every request URL and POST body is built from it.
	 */
	private int talkId;
	/**
	 * Like state last confirmed by the server or read from the post; while a like or unlike
	 * request is pending, the icon may show the opposite.
	 */
	private boolean liked;

	private CommentsReceiver commentsReceiver;

	private EmojiEditText commentInput = null;
	private Button sendButton = null;

	private RelativeLayout commentInputLayout = null;
	private InputMethodManager inputMethodManager;
	/**
	 * Id of the comment being replied to; 0 means a top-level comment, and sendComment sends it
	 * only when it is above 0.
	 */
	private int parentId = 0;
	private int replyPrefixLength = 0;
	private String replyPrefix = "";
	/**
	 * Set before every edit to whether the input was empty beforehand, so afterTextChanged can
	 * tell "just became empty" apart from "was already empty".
	 */
	private boolean inputEmpty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pftalk);
		boolean important = false;
		Intent intent = getIntent();
		// With TALK_ID alone, talk stays null, so the header shows nothing until the detail
		// request returns.
		if (intent.hasExtra("TALK_ID")) {
			talkId = intent.getIntExtra("TALK_ID", 0);
		}
		// A passed post takes precedence over TALK_ID, and its id must be a numeric string because
		// Integer.valueOf throws otherwise. TALK_COMMENT is read only in this case and opens the
		// comment panel right away.
		if (intent.hasExtra("TALK_DATA")) {
			talk = intent.getParcelableExtra("TALK_DATA");
			talkId = Integer.valueOf(talk.id);
			important = intent.getBooleanExtra("TALK_COMMENT", false);
		}
		commentsReceiver = new CommentsReceiver();
		// Registered here and unregistered in onDestroy; the pair must stay balanced, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(commentsReceiver, new IntentFilter("NOTIFICATION_TALK_COMMENT_ADD"));
		commentPage = new PagedList<PFTalkCommentsActivity.Comment>();
		likeUserPage = new PagedList<PFTalkActivity.LikeUserBean>();
		// Views must be looked up before bindTalk writes to them, and the adapters created in
		// initEvents read the page lists built just above.
		initViews();
		bindTalk();
		initEvents();
		if (important)
			showCommentInput();
	}

	@Override
	protected void onDestroy() {
		share = null;
		unregisterReceiver(commentsReceiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.activity_header);
		header.getmRightBtn().setVisibility(View.GONE);
		View shareLayout = header.findViewById(R.id.head_button_right_share);
		// The share button stays hidden until bindTalk finds a non-empty link on the post.
		shareLayout.setVisibility(View.GONE);
		shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightClicked();
			}
		});
		listView = (StaticListView) findViewById(R.id.chatlist_listview);
		likeUsersView = (RecyclerView) findViewById(R.id.likeusersList);
		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);

		details = new PFTalksActivity.DetailsHolder();
		details.topic_layout = findViewById(R.id.layout_topic);
		details.topic_text = (TextView) findViewById(R.id.text_topic);
		details.name_text = (TextView) findViewById(R.id.talk_common_name);
		details.time_text = (TextView) findViewById(R.id.talk_common_time);
		details.gender_icon = (TextView) findViewById(R.id.talk_common_sex);
		details.user_avactor = (InstrumentedDraweeView) findViewById(R.id.talk_common_photo);
		details.content_text = (TextView) findViewById(R.id.talk_content_text);
		details.gridView = (StaticGridView) findViewById(R.id.talk_content_grid);
		details.liulan_text = (TextView) findViewById(R.id.text_liulan);
		details.like_text = (TextView) findViewById(R.id.text_like);
		details.comment_text = (TextView) findViewById(R.id.text_comment);
		details.icon_like = (ImageButton) findViewById(R.id.icon_like);
		details.icon_comment = (ImageButton) findViewById(R.id.icon_comment);
		details.comment_layout = findViewById(R.id.layout_comment_head);
		details.likeuser_layout = findViewById(R.id.layout_likeuser_head);

		commentInput = (EmojiEditText) findViewById(R.id.comment_message);
		commentInput.setHint("评论");
		// Hides the comment panel whenever the input is detached from the window.
		commentInput.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {

			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				commentInputLayout.setVisibility(View.GONE);
			}
		});
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.i("PFTalkActivity", "beforeTextChanged " + s);
				if (s.length() <= 0)
					inputEmpty = true;
				else
					inputEmpty = false;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i("PFTalkActivity", "onTextChanged");
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs only when a non-empty input has just been emptied. For example, deleting
				// the last character of "a": before the edit the length is 1, so inputEmpty is
				// false; afterwards the length is 0, so the reply target is dropped and the next
				// send is a top-level comment. Clearing the input in sendComment triggers this
				// too.
				if (commentInput.getText().toString().length() <= 0 && !inputEmpty) {
					replyPrefixLength = 0;
					parentId = 0;
					commentInput.setHint("评论");
				}
				Log.i("PFTalkActivity", "afterTextChanged " + "str = " + commentInput.getText().toString() + ", parentId = "
						+ parentId);
			}
		});
		sendButton = (Button) findViewById(R.id.comment_send_btn);
		// Hides the keyboard before sending; sendComment makes its own login and length checks.
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideKeyboard();
				sendComment();
			}
		});
		commentInputLayout = (RelativeLayout) findViewById(R.id.comment_input);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open comment panel and is consumed; it closes the screen only when
		// the panel is hidden.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN) && (commentInputLayout.getVisibility() == View.VISIBLE)) {
			commentInputLayout.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
		header.setDefaultTitle("详情", "");

		commentAdapter = new CommentAdapter();
		listView.setAdapter(commentAdapter);
		listView.setOnItemClickListener(this);

		FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		likeUsersView.setLayoutManager(layoutManager);
		likeUserAdapter = new LikeUserAdapter();
		likeUsersView.setAdapter(likeUserAdapter);

		// A pull resets both page lists, then fires the detail, comment and like-user requests
		// without waiting on each other, so their results can arrive in any order.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				commentPage.reset();
				likeUserPage.reset();
				loadTalkDetail();
				loadComments();
				loadLikeUsers();
			}
		});
		refreshLayout.autoRefresh();
	}

	private void bindTalk() {
		// Called from onCreate and again after each detail response, so every view text and
		// listener set here is replaced with the latest post.
		if (talk != null) {
			details.topic_layout.setVisibility(View.GONE);
			if (talk.topic != null)
				header.setDefaultTitle("#" + talk.topic.name + "#", "");

			details.name_text.setText(talk.user.nickname);
			details.time_text.setText(DateUtil.friendlyTime(talk.create_time));
			// Gender "0" selects the girl badge and any other value the boy badge; the badge text
			// is the age computed from the birthday.
			boolean l = talk.user.gender.equalsIgnoreCase("0");
			details.gender_icon.setBackgroundResource(l ? R.drawable.pic_girl_hd_scale : R.drawable.pic_boy_hd_scale);
			int age = DateUtil.getAge(talk.user.birthday);
			details.gender_icon.setText(String.format("%s", age));
			details.gender_icon.setPadding(DensityUtils.dipToPx(context, 17.0F), 0, DensityUtils.dipToPx(context, 4.0F), 0);
			details.gender_icon.setGravity(Gravity.CENTER_VERTICAL);
			// INVISIBLE rather than GONE keeps the badge's space when the age is zero or negative.
			if (age <= 0)
				details.gender_icon.setVisibility(View.INVISIBLE);
			else
				details.gender_icon.setVisibility(View.VISIBLE);
			PFFrescoUtils.loadVectorFromAttachment(talk.user.portrait, details.user_avactor, this);
			details.user_avactor.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(PersonalInfoActivity.buildIntent(PFTalkActivity.this, Integer.valueOf(talk.user_id), talk.user.nickname));
				}
			});

			if (!TextUtils.isEmpty(talk.content)) {
				details.content_text.setText(talk.content);
				details.content_text.setVisibility(View.VISIBLE);
			} else {
				details.content_text.setText("");
				details.content_text.setVisibility(View.GONE);
			}
			// The grid is set up only when there is at least one image. img_w and img_h stay 0
			// when empty and are passed to setAutoFitColumes as 0.
			if (!TextUtils.isEmpty(talk.imgs) && talk.imgArray().length > 0) {
				int num = talk.imgArray().length;
				details.gridView.setFocusable(false);
				int imgW = 0;
				int imgH = 0;
				if (!TextUtils.isEmpty(talk.img_w)) {
					imgW = Integer.valueOf(talk.img_w);
				}
				if (!TextUtils.isEmpty(talk.img_h)) {
					imgH = Integer.valueOf(talk.img_h);
				}
				details.gridView.setAutoFitColumes(this, num, imgW, imgH,
						DensityUtils.dipToPx(context, 30.0F));
				details.gridView.setAdapter(new AlbumAdapter(PFTalkActivity.this, talk));

				details.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Opens the full-screen viewer at the tapped index, over all of the post's
						// images.
						PictureDetailPopupWindow imagePopup = new PictureDetailPopupWindow(PFTalkActivity.this, CommonUtils2.buildImageUrls(talk.imgArray()));
						imagePopup.showPage(position);
						imagePopup.show();
					}
				});
			}
			// Any non-null visitor_like counts as liked.
			liked = talk.visitor_like == null ? false : true;
			details.setLiked(liked);
			details.icon_like.setFocusable(false);
			// The click chooses the request from the confirmed liked state, not from what the icon
			// currently shows.
			View.OnClickListener likeClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (liked)
						unlikeTalk();
					else
						likeTalk();
				}
			};
			// Both the icon and its surrounding layout take the click, which widens the tap area.
			findViewById(R.id.icon_like_layout).setOnClickListener(likeClickListener);
			details.icon_like.setOnClickListener(likeClickListener);
			details.icon_comment.setFocusable(false);
			View.OnClickListener commentClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCommentInput();
				}
			};
			findViewById(R.id.icon_comment_layout).setOnClickListener(commentClickListener);
			details.icon_comment.setOnClickListener(commentClickListener);

			// The three counters must be numeric strings, because Integer.valueOf throws
			// NumberFormatException otherwise.
			int viewNum = Integer.valueOf(talk.view_num);
			details.liulan_text.setText(NumberFormatUtil.formatCount(viewNum));
			int likeNum = Integer.valueOf(talk.like_num);
			details.like_text.setText(NumberFormatUtil.formatCount(likeNum));
			int commentNum = Integer.valueOf(talk.comment_num);
			details.comment_text.setText(NumberFormatUtil.formatCount(commentNum));
			// Both sections collapse while their lists are empty, which is the case before the
			// first comment and like-user pages arrive.
			updateCommentsVisibility();
			updateLikeUsersVisibility();

			View share = header.findViewById(R.id.head_button_right_share);
			share.setVisibility(TextUtils.isEmpty(talk.link) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Shows the comment header only while the comment list has items; it is called after every
	 * change to that list.
	 */
	private void updateCommentsVisibility() {
		if (commentPage.items.size() > 0)
			details.comment_layout.setVisibility(View.VISIBLE);
		else
			details.comment_layout.setVisibility(View.GONE);
	}

	private void updateLikeUsersVisibility() {
		if (likeUserPage.items.size() > 0)
			details.likeuser_layout.setVisibility(View.VISIBLE);
		else
			details.likeuser_layout.setVisibility(View.GONE);
	}

	/**
	 * Asks for the page after pageIndex and passes firstLoadTime from the page list; the result
	 * returns to onRequestSuccess under loadRequestTag.
	 */
	private void loadComments() {
		String url = PFInterface.topicCommentListUrl(talkId, commentPage.pageIndex + 1, commentPage.pageSize,
				commentPage.firstLoadTime);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
				"loadRequestTag", 0, this));
	}

	/**
	 * Same paging scheme as loadComments, for like users; the result is tagged otherRequestTag.
	 */
	private void loadLikeUsers() {
		String url = PFInterface.topicLikeUserListUrl(talkId, likeUserPage.pageIndex + 1, likeUserPage.pageSize,
				likeUserPage.firstLoadTime);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
				"otherRequestTag", 0, this));
	}

	/**
	 * Tagged freshRequestTag; its response replaces talk and binds the header again.
	 */
	private void loadTalkDetail() {
		String url = PFInterface.topicDetailInfoUrl(talkId);
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74,
				"freshRequestTag", 0, this));
	}

	/**
	 * A logged-out user is sent to login instead. The icon flips before the request is sent, while
	 * liked stays false until the server confirms; on a refusal or failure the icon is set back
	 * from liked.
	 */
	private void likeTalk() {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(new Intent(this, PFPhoneLoginActivity.class));
		} else {
			String url = PFInterface.topicLikeUrl();
			String data = "";
			try {
				JSONObject object = new JSONObject();
				object.put("userId", AccountInfoManager.sharedManager().loginUserId());
				object.put("talkId", talkId);
				data = object.toString();
			} catch (JSONException e) {
			}
			// data stays empty only when building the JSON threw; then no request is sent and the
			// icon is left alone.
			if (!data.equals("")) {
				details.setLiked(!liked);
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data,
						"fourthRequestTag", this));
			}
		}
	}

	/**
	 * Same steps as likeTalk, with the unlike URL and cancelRequestTag.
	 */
	private void unlikeTalk() {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(new Intent(this, PFPhoneLoginActivity.class));
		} else {
			String url = PFInterface.topicUnLikeUrl();
			String data = "";
			try {
				JSONObject object = new JSONObject();
				object.put("userId", AccountInfoManager.sharedManager().loginUserId());
				object.put("talkId", talkId);
				data = object.toString();
			} catch (JSONException e) {
			}
			if (!data.equals("")) {
				details.setLiked(!liked);
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data,
						"cancelRequestTag", this));
			}
		}
	}

	// ----event----------------------------------------------------------------------------

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		// Creates the share helper on first use; a post without a link shares nothing.
		if (null == share)
			share = new PFShare(this);

		if (!TextUtils.isEmpty(talk.link)) {
			share.share(talk.link);
		}
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String resultString, final String urlStr) {
		// The body runs on the UI thread because it touches views and the page lists.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					JSONObject respond = new JSONObject(resultString);
					// optInt yields 0 when errorCode is absent, so a response without that field
					// counts as success.
					if (respond.optInt("errorCode") == (0)) {
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							Gson gson = new Gson();
							if (!respond.isNull("talk")) {
								JSONObject talk_Json = respond.optJSONObject("talk");
								String talkString = talk_Json.toString();
								talk = gson.fromJson(talkString, TalkBean.class);
								bindTalk();
							}
							// A result flagged as pre-cache leaves the spinner running, so the
							// spinner stops only when the non-cached detail arrives.
							if (!request.isPreCache())
								refreshLayout.setRefreshing(false);
						} else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
							Gson gson = new Gson();
							if (!respond.isNull("comments")) {
								JSONArray list_Json = respond.optJSONArray("comments");
								String listString = list_Json.toString();
								Type type = new TypeToken<ArrayList<PFTalkCommentsActivity.Comment>>() {
								}.getType();
								ArrayList<PFTalkCommentsActivity.Comment> comicList = gson.fromJson(listString, type);
								// A pre-cache result only fills an empty list and never advances
								// paging, so it cannot overwrite or duplicate data already loaded.
								if (request.isPreCache()) {
									if (commentPage.isEmpty()) {
										commentPage.items = comicList;
									}
								} else {
									// A result at pageIndex 0 replaces the list and later pages
									// append to it. onPageLoaded receives the server time only
									// when the page had items, so an empty page does not advance
									// paging.
									if (commentPage.pageIndex == 0) {
										commentPage.items = comicList;
									} else {
										commentPage.items.addAll(comicList);
									}
									if (comicList.size() > 0)
										commentPage.onPageLoaded(respond.optLong("time"));
								}
								updateCommentsVisibility();
							}
							// Notifies even when comments is null, so the list redraws either way.
							commentAdapter.notifyDataSetChanged();
						} else if (request.getTag().equalsIgnoreCase("otherRequestTag")) {
							Gson gson = new Gson();
							if (!respond.isNull("likeUsers")) {
								JSONArray list_Json = respond.optJSONArray("likeUsers");
								String listString = list_Json.toString();
								Type type = new TypeToken<ArrayList<LikeUserBean>>() {
								}.getType();
								ArrayList<LikeUserBean> likeList = gson.fromJson(listString, type);

								// Same pre-cache and paging rules as the comment branch above.
								if (request.isPreCache()) {
									if (likeUserPage.isEmpty()) {
										likeUserPage.items = likeList;
									}
								} else {
									if (likeUserPage.pageIndex == 0) {
										likeUserPage.items = likeList;
									} else {
										likeUserPage.items.addAll(likeList);
									}
									if (likeList.size() > 0)
										likeUserPage.onPageLoaded(respond.optLong("time"));
								}
								updateLikeUsersVisibility();
							}
							likeUserAdapter.notifyDataSetChanged();
						} else if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
							// The like is confirmed, so count, visitor_like and liked now agree
							// with the icon that likeTalk already flipped. The like-user strip
							// reloads from the start so the new liker appears, and a broadcast
							// passes the id, the new count and liked=true to other screens.
							String num = respond.optString("likeNum");
							talk.like_num = num;
							talk.visitor_like = "1";
							liked = true;
							details.like_text.setText(NumberFormatUtil.formatCount(Integer.valueOf(num)));
							likeUserPage.reset();
							loadLikeUsers();

							Intent intent = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
							intent.putExtra("id", talk.id);
							intent.putExtra("num", talk.like_num);
							intent.putExtra("liked", true);
							sendBroadcast(intent);
						} else if (request.getTag().equalsIgnoreCase("cancelRequestTag")) {
							// The unlike is confirmed; same steps as the like branch, but the icon
							// is set to unliked explicitly and the broadcast carries liked=false.
							String num = respond.optString("likeNum");
							talk.like_num = num;
							details.like_text.setText(NumberFormatUtil.formatCount(Integer.valueOf(num)));
							talk.visitor_like = null;
							liked = false;
							details.setLiked(false);
							likeUserPage.reset();
							loadLikeUsers();

							Intent intent = new Intent("NOTIFICATION_TALK_LIKE_ACTION");
							intent.putExtra("id", talk.id);
							intent.putExtra("num", talk.like_num);
							intent.putExtra("liked", false);
							sendBroadcast(intent);
						}
					} else {
						// On a server error, the spinner stops for a detail result that is not
						// pre-cache, and a like or unlike icon goes back to the confirmed liked
						// value.
						if (request.getTag().equalsIgnoreCase("freshRequestTag") && !request.isPreCache())
							refreshLayout.setRefreshing(false);
						else if (request.getTag().equalsIgnoreCase("fourthRequestTag")
								|| request.getTag().equalsIgnoreCase("cancelRequestTag"))
							details.setLiked(liked);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRequestFailed(final RoboSpiceInstance request, final String urlStr) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Any failed request stops the spinner, including a comment or like-user load that
				// fails before the detail has arrived.
				refreshLayout.setRefreshing(false);
				if (request.getTag().equalsIgnoreCase("fourthRequestTag")
						|| request.getTag().equalsIgnoreCase("cancelRequestTag"))
					details.setLiked(liked);
			}
		});
	}

	// ----ListView----------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter returns no item objects, so the position alone selects the comment to reply
		// to.
		showReplyTo(position);
	}

	/**
	 * Renders commentPage.items. getItem and getItemId return placeholders, so callers must index
	 * commentPage.items by position.
	 */
	private class CommentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public CommentAdapter() {
			mInflater = LayoutInflater.from(PFTalkActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {
			return commentPage.items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder = null;
			// Reuses a recycled row only when it carries a holder tag; otherwise it inflates a new
			// row and stores its holder.
			if (convertView != null && convertView.getTag() != null) {
				holder = (CommentHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.list_comment_item, null);
				holder = new CommentHolder();
				holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
				holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
				holder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
				holder.date = (TextView) convertView.findViewById(R.id.work_comment_date);
				convertView.setTag(holder);
			}

			PFTalkCommentsActivity.Comment model = commentPage.items.get(position);
			InstrumentedDraweeView photo = holder.photo;
			if (model.user != null) {
				// The avatar URL is built for the small photo dimension. The old controller is
				// passed in so Fresco can reuse it when a row is recycled.
				int iconSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
				ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
						Uri.parse(PFInterface.imageAttachmentUrl(model.user.getPortrait(), new PFInterface.Size(iconSize, iconSize)))).build();
				photo.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
						.setOldController(photo.getController()).setControllerListener(photo.getListener())
						.setAutoPlayAnimations(true).build());
				// The position is stored with the view's own id as the key; iconClickListener
				// reads it back with v.getId(), so the two keys must match.
				photo.setTag(photo.getId(), position);
				photo.setOnClickListener(iconClickListener);
			} else {
				// Without a user, the avatar is not clickable, since the click handler reads
				// comment.user.
				photo.setOnClickListener(null);
			}

			if (model.user != null && model.user.getNickname() != null) {
				holder.nickname.setText(model.user.getNickname());
			}
			if (model.content != null) {
				// A reply shows "回复 <parent nickname> : content". The nickname and the content are
				// HTML-escaped before Html.fromHtml, so markup typed by users is shown as text
				// rather than interpreted.
				if (model.parent_id != null && model.parent != null && model.parent.nickname != null) {
					holder.comment.setText(Html.fromHtml("回复 <font color='"
							+ getResources().getColor(R.color.black_deep) + "' >" + TextUtils.htmlEncode(model.parent.nickname) + "</font>" + " : "
							+ TextUtils.htmlEncode(model.content)));
				} else {
					String text = model.content;
					holder.comment.setText(text);
				}
			}
			if (model.create_time != null) {
				holder.date.setText(DateUtil.friendlyTime(model.create_time));
			}
			return convertView;
		}

		View.OnClickListener iconClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				// Only the avatar registered in getView carries the position tag, so the id check
				// guards the cast below.
				if (id == R.id.work_comment_portrait) {
					int position = (Integer) v.getTag(id);
					PFTalkCommentsActivity.Comment comment = commentPage.items.get(position);
					startActivity(PersonalInfoActivity.buildIntent(PFTalkActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
				}
			}
		};
	}

	class CommentHolder {
		InstrumentedDraweeView photo;
		TextView nickname;
		EmojiTextView comment;
		TextView date;
	}

	// ----LikeUserList----------------------------------------------------------------------------
	static class LikeUserBean extends UserBean {
		/**
		 * Gson uses this constructor when it parses the likeUsers array.
		 */
		public LikeUserBean() {
			super();
		}

		protected LikeUserBean(Parcel in) {
			super(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
		}

		/**
		 * Android looks up a CREATOR field on the concrete class when unparcelling, so this
		 * subclass declares its own and delegates every field to UserBean.
		 */
		public static final Parcelable.Creator<LikeUserBean> CREATOR = new Parcelable.Creator<LikeUserBean>() {
			public LikeUserBean createFromParcel(Parcel source) {
				return new LikeUserBean(source);
			}

			public LikeUserBean[] newArray(int size) {
				return new LikeUserBean[size];
			}
		};
	}

	/**
	 * Horizontal strip of liker avatars, backed by likeUserPage.items.
	 */
	class LikeUserAdapter extends RecyclerView.Adapter<LikeUserAdapter.LikeUserViewHolder> {

		@Override
		public LikeUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(PFTalkActivity.this).inflate(R.layout.like_user, null);
			LikeUserViewHolder holder = new LikeUserViewHolder(itemView);
			holder.photo = (InstrumentedDraweeView) itemView.findViewById(R.id.like_photo);
			return holder;
		}

		@Override
		public void onBindViewHolder(LikeUserViewHolder holder, int position) {
			InstrumentedDraweeView photo = holder.photo;
			final LikeUserBean likeuser = likeUserPage.items.get(position);
			// Requests the avatar sized to the photo view's current width and height.
			ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
					Uri.parse(PFInterface.imageAttachmentUrl(likeuser.portrait, new PFInterface.Size(photo.getWidth(), photo.getHeight()))))
					.build();
			photo.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
					.setOldController(photo.getController()).setControllerListener(photo.getListener())
					.setAutoPlayAnimations(true).build());
			// Captures this row's user, so a tap opens that user's profile.
			photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = PersonalInfoActivity.buildIntent(PFTalkActivity.this, Integer.valueOf(likeuser.user_id), likeuser.nickname);
					startActivity(intent);
				}
			});
		}

		@Override
		public int getItemCount() {
			return likeUserPage.items.size();
		}

		class LikeUserViewHolder extends RecyclerView.ViewHolder {
			InstrumentedDraweeView photo;

			public LikeUserViewHolder(View itemView) {
				super(itemView);
			}
		}
	}

	/**
	 * Handles NOTIFICATION_TALK_COMMENT_ADD broadcasts sent by other screens.
	 */
	class CommentsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String id = intent.getStringExtra("id");
			String num = intent.getStringExtra("num");
			PFTalkCommentsActivity.Comment newComment = intent.getParcelableExtra("comment");
			// Ignores broadcasts for other posts, and every broadcast while talk is still null;
			// the id match ignores case. The count is shown as received, without formatting.
			if (talk != null && talk.id.equalsIgnoreCase(id)) {
				talk.comment_num = num;
				details.comment_text.setText(num);
				// A broadcast may update the count without carrying a comment.
				if (newComment != null) {
					commentPage.items.add(0, newComment);
					commentAdapter.notifyDataSetChanged();
					updateCommentsVisibility();
				}
			}
		}
	}

	/**
	 * Opens the panel for a top-level comment: parentId is reset and the plain hint restored.
	 */
	private void showCommentInput() {
		commentInputLayout.setVisibility(View.VISIBLE);
		parentId = 0;
		commentInput.setHint("评论");
		commentInput.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(commentInput, 0);
	}

	/**
	 * Opens the panel to reply to the tapped comment. A reply target is set only when the comment
	 * is someone else's; tapping your own comment leaves parentId and the hint as they were. The
	 * reply prefix goes only into the hint, never into the text.
	 */
	private void showReplyTo(int position) {
		commentInputLayout.setVisibility(View.VISIBLE);
		PFTalkCommentsActivity.Comment comment = commentPage.items.get(position);
		String authorName = "";
		if (comment.user != null && comment.user.getNickname() != null)
			authorName = comment.user.getNickname();
		// The comment's user_id must be a numeric string for this comparison.
		if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id)) {
			parentId = Integer.valueOf(comment.id);
			replyPrefix = "回复 " + authorName + ": ";
			replyPrefixLength = replyPrefix.length();
			commentInput.setHint(replyPrefix);
		}
		commentInput.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(commentInput, 0);
	}

	/**
	 * Hides the keyboard only when the window is not set to start hidden and some view has focus;
	 * it returns what the IME call returns, otherwise false.
	 */
	private boolean hideKeyboard() {
		if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
				&& (getCurrentFocus() != null))
			return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		return false;
	}

	private void sendComment() {
		// A logged-out user is sent to login and the panel stays open. The panel is hidden before
		// validation, so an empty or over-long comment still closes it and shows a warning.
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(new Intent(this, PFPhoneLoginActivity.class));
		} else {
			commentInputLayout.setVisibility(View.GONE);
			String content = commentInput.getText().toString();
			// Accepted content is 1 to 200 characters.
			if (content.isEmpty() || content.length() > 200) {
				showCustomToast(getString(R.string.comment_empty_warn));
				return;
			}
			// parentId is copied before the input is cleared, because clearing a non-empty input
			// runs afterTextChanged, which resets parentId to 0. Without the copy, every reply
			// would be sent as a top-level comment.
			int parent = parentId;
			commentInput.setText("");
			String url = PFInterface.topicCommentUrl();
			String data;
			JSONObject postData = new JSONObject();
			try {
				postData.put("talkId", talkId);
				postData.put("userId", AccountInfoManager.sharedManager().loginUserId());
				// parentId is left out of the body for a top-level comment.
				if (parent > 0)
					postData.put("parentId", parent);
				postData.put("content", content);
				data = postData.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				showCustomToast(getString(R.string.comment_failed));
				return;
			}
			Log.i("PFTalkActivity", "data = " + data);
			// Uses its own callback with an empty tag, so this result never reaches the activity's
			// tag dispatch in onRequestSuccess.
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data, "", new RoboSpiceInterface() {

				@Override
				public void onRequestSuccess(RoboSpiceInstance request, String resultString, String urlStr) {
					try {
						JSONObject respond = new JSONObject(resultString);
						if (respond.optInt("errorCode") == (0)) {
							Gson gson = new Gson();
							if (!respond.isNull("comment")) {
								JSONObject comment_Json = respond.optJSONObject("comment");
								String commentString = comment_Json.toString();
								Type type = new TypeToken<PFTalkCommentsActivity.Comment>() {
								}.getType();
								PFTalkCommentsActivity.Comment comment = gson.fromJson(commentString, type);
								// The server's comment goes to the top, and the local count is
								// incremented rather than reloaded; for example, comment_num "9"
								// becomes "10".
								commentPage.items.add(0, comment);
								updateCommentsVisibility();
								if (talk != null) {
									talk.comment_num = String.valueOf(Integer.valueOf(talk.comment_num) + 1);
									details.comment_text.setText(NumberFormatUtil.formatCount(Integer.valueOf(talk.comment_num)));
								}
							}
							commentAdapter.notifyDataSetChanged();
							showCustomToast(getString(R.string.comment_success));
						} else {
							Log.i("PFTalkActivity", "errorDetail");
							showCustomToast(getString(R.string.comment_failed));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showCustomToast(getString(R.string.comment_failed));
					}
				}

				@Override
				public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
					showCustomToast(getString(R.string.comment_failed));
				}
			}));
		}
	}
}
