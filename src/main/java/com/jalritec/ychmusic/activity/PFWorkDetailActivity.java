/*
 * Shows one music work and lets the user play it, like it and share it. requestDetail loads the
 * detail JSON for musicId, adding the logged-in user's id when there is one, and parseDetail turns
 * it into the fields that WorkAdapter draws as list rows. When the work has a stave_type, a second
 * request fetches the tone list, loads the stave notes and adds one tone button for each tone
 * whose range covers those notes. The shared application Player plays the recorded audio, and
 * musicXmlPlayer plays the notes with a chosen tone. ProgramHolder and the Player listener stop
 * one player when the other starts.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFCDStyleButton.CDState;
import com.jalritec.common.PFCDStyleButton.CDStateLisener;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFHeader.PFHeaderListener;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.util.PFMusicXmlPlayer.XmlPlayerListener;
import com.jalritec.util.PFShare;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFWorkDetailActivity extends BaseActivity implements
		OnClickListener, PFHeaderListener, RoboSpiceInterface {
	/**
	 * Only "musicId" is read back in onCreate, where it defaults to 0; the id stored under "Img"
	 * is not read there. The optional boolean "share" that onCreate checks is not set by this
	 * method.
	 */
	public static Intent createIntent(Context context, String id, int musicId) {
		Intent intent = new Intent();
		intent.setClass(context, PFWorkDetailActivity.class);
		intent.putExtra("Img", id);
		intent.putExtra("musicId", musicId);
		return intent;
	}

	/**
	 * Backdrop behind the header; the scroll listener sets its alpha from 0 at the top up to 1
	 * once the list has scrolled about one screen width.
	 */
	private View backgroundView;
	private PFHeader header;
	private SrlListView listView;
	private WorkAdapter adapter;
	/**
	 * Both holders are assigned by WorkAdapter.getView when rows 0 and 1 are built or rebound.
	 * Player callbacks and tone setup read them, so they are null until those rows have been
	 * shown.
	 */
	HeaderHolder headerHolder = null;
	ProgramHolder programHolder = null;
	private PFShare shareHelper;
	private LoginReceiver loginReceiver;
	private LogoutReceiver logoutReceiver;
	/**
	 * Refreshed on every requestDetail, so a login or logout between requests changes the detail
	 * URL.
	 */
	private int userId = 0;
	private int musicId = 0;
	private Music music;
	private ArrayList<Reward> rewardList;
	private ArrayList<RewardCoin> rewardCoinList;
	private UserReward userReward;
	/**
	 * Lets the recorded audio start by itself only the first time the program row is inflated in
	 * this activity.
	 */
	private boolean playbackStarted;
	/**
	 * Set before a like POST and cleared in both of its callbacks, so repeated taps send only one
	 * request at a time.
	 */
	private boolean likeInProgress;
	/**
	 * Last track length reported through the Player callbacks.
	 */
	private int duration;

	private RelativeLayout commentButton;
	private RelativeLayout likeButton;
	/**
	 * The like text's left drawable as laid out, kept so refreshCounts can put it back when the
	 * work is not liked.
	 */
	private Drawable likeNormalIcon;
	/**
	 * When true, onPause stops both players. Handlers that open the comments, rewards, a
	 * rewarder's profile, the picture popup or the stave screen set it to false first. onPause
	 * then resets it to true, so each such click spares only the next pause.
	 */
	private boolean stopOnPause = true;

	/**
	 * On login the detail is reloaded so the URL carries the new user id and visitor_like reflects
	 * that user.
	 */
	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			listView.setRefreshing(true);
			requestDetail();
		}
	}

	/**
	 * On logout the detail is reloaded with the -1 user id, which clears the per-user like state.
	 */
	class LogoutReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			listView.setRefreshing(true);
			requestDetail();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_detail);
		// Keeps the screen on while this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Starts with empty lists so that WorkAdapter.getCount and getItemViewType can call size()
		// before any response arrives.
		rewardList = new ArrayList<PFWorkDetailActivity.Reward>();
		rewardCoinList = new ArrayList<PFWorkDetailActivity.RewardCoin>();
		playbackStarted = false;

		Intent intent = getIntent();
		musicId = intent.getIntExtra("musicId", 0);

		loginReceiver = new LoginReceiver();
		// Both receivers are unregistered in onDestroy; they listen for plain action strings sent
		// through sendBroadcast.
		registerReceiver(loginReceiver, new IntentFilter(
				"NOTIFICATION_USER_LOG_IN"));

		logoutReceiver = new LogoutReceiver();
		registerReceiver(logoutReceiver, new IntentFilter(
				"NOTIFICATION_USER_LOG_OUT"));

		// initViews must run first, because initEvents uses the listView it finds.
		initViews();
		initEvents();

		// A caller can pass "share" = true to open the share sheet as soon as the screen appears.
		if (intent.getBooleanExtra("share", false)) {
			onRightClicked();
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed first so that a late login or logout broadcast cannot start a
		// request for a finishing activity.
		unregisterReceiver(loginReceiver);
		unregisterReceiver(logoutReceiver);
		shareHelper = null;
		super.onDestroy();
		// musicXmlPlayer belongs to this activity, so it is stopped if running and then destroyed.
		if (musicXmlPlayer.running)
			musicXmlPlayer.stop();
		musicXmlPlayer.destroy();
		// The Player belongs to the application and outlives this activity, so its listener, which
		// refers to this activity's views, is detached and autoPlay is turned off.
		MusicApplication.getInstance().player.pausePlayback();
		MusicApplication.getInstance().player.setOnPlayListener(null);
		MusicApplication.getInstance().player.autoPlay = false;
	}

	@Override
	protected void onPause() {
		// Both players stop on a normal pause; a handler that cleared stopOnPause just before
		// starting another screen skips this once.
		if (stopOnPause) {
			MusicApplication.getInstance().player.pausePlayback();
			MusicApplication.getInstance().player.setOnPlayListener(null);
			MusicApplication.getInstance().player.autoPlay = false;
			if (musicXmlPlayer.running)
				musicXmlPlayer.stop();
		}
		// Reset here so the exception covers only the single pause that follows that handler.
		stopOnPause = true;
		super.onPause();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void initViews() {
		backgroundView = findViewById(R.id.work_detail_header_bg);
		header = (PFHeader) findViewById(R.id.work_detail_header);
		// Hides the default right button and shows the share button, which goes to the same
		// onRightClicked used by the "share" extra.
		header.getmRightBtn().setVisibility(View.GONE);
		header.findViewById(R.id.head_button_right_share).setVisibility(
				View.VISIBLE);
		header.findViewById(R.id.head_button_right_share).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onRightClicked();
					}
				});
		// The header starts with no title over a transparent background; the scroll listener below
		// fills it in.
		header.setDefaultTitle("", "");
		header.setListener(this);
		ViewHelper.setAlpha(backgroundView, 0);
		header.setBackgroundColor(getResources().getColor(
				R.color.zxing_transparent));
		listView = (SrlListView) findViewById(R.id.lv_content);

		listView.setOnScrollListener(new SrlListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// getListScrollOffset returns 0 or a negative pixel value, so its negation divided
				// by the display width gives the backdrop alpha. With a 1080 px wide display, an
				// offset of -540 gives 0.5. Any first visible position of 2 or more returns -1080,
				// which gives 1.
				float offset = (float) -getListScrollOffset()
						/ (float) getWindowManager().getDefaultDisplay()
								.getWidth();
				ViewHelper.setAlpha(backgroundView, offset);
				// The title text appears only when the backdrop has reached full opacity, and it
				// is cleared again below that.
				if (offset >= 1) {
					header.setDefaultTitle("作品详情", "");
				} else {
					header.setDefaultTitle("", "");
				}
			}
		});

		commentButton = (RelativeLayout) findViewById(R.id.comment_button);
		commentButton.setOnClickListener(this);
		likeButton = (RelativeLayout) findViewById(R.id.like_button);
		likeButton.setOnClickListener(this);
		// Index 0 of getCompoundDrawables is the left drawable, the only slot refreshCounts
		// changes.
		likeNormalIcon = ((TextView) likeButton.findViewById(R.id.like_text))
				.getCompoundDrawables()[0];
	}

	// Scroll offset of the list top, used to fade in the header bar.
	public int getListScrollOffset() {
		// Only first visible position 1 gives a graded value: its first child's top minus 54dp. At
		// density 3 and a top of -400 px, that is -400 - 162 = -562. Position 0 gives 0, and every
		// position from 2 on gives a fixed -1080.
		View Child = listView.getListChildAt(0);
		int offset = 0;
		if (Child != null) {
			int ItemPosition = listView.getFirstVisiblePosition();
			if (ItemPosition >= 1) {
				if (ItemPosition == 1)
					offset = Child.getTop()
							- DensityUtils.dip2px(PFWorkDetailActivity.this, 54);
				else
					offset = -1080;
			}
		}
		return offset;
	}

	@Override
	protected void initEvents() {
		// Pull-to-refresh reloads the whole detail; parseDetail later sets the same listener again
		// when it creates the adapter.
		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				requestDetail();
			}
		});
		listView.autoRefresh();
	}

	private void requestDetail() {
		// -1 is the user id used for visitors. A logged-in id above 0 replaces it, so the response
		// can carry that user's visitor_like.
		String url = PFInterface.musicDetailInfoUrl(musicId, -1);
		userId = AccountInfoManager.sharedManager().loginUserId();
		if (userId > 0) {
			url = PFInterface.musicDetailInfoUrl(musicId, userId);
		}
		// The tag "freshRequestTag" is what onRequestSuccess uses to route this response to
		// parseDetail.
		putNetworkTask(RoboSpiceManager.getInstance()
				.startGetRequest(this, url, false,
						"freshRequestTag", 0, this));
	}

	/**
	 * Holds the loaded stave notes in result. It is set by the tone-list branch once notes load,
	 * or created by ProgramHolder when a tone is first prepared, and later taps reuse it.
	 */
	private NoteLoader noteLoader;

	@Override
	public void onRequestSuccess(RoboSpiceInstance spiceInstance, final String responseStr,
			String urlStr) {
		try {
			// The request tag is read from spiceInstance. The body is parsed as a whole here, and
			// again in parseDetail for the detail branch.
			final JSONObject finalJsonObject = new JSONObject(responseStr);
			// A non-zero errorCode skips both branches, but the refresh spinner is still stopped
			// after the try.
			if (finalJsonObject.getInt("errorCode") == 0) {

				if (spiceInstance.getTag().equalsIgnoreCase(
						"freshRequestTag")) {
					parseDetail(responseStr);
					// The tone list is requested only once, while toneList is null, and only for
					// works that have a stave_type. The request is started on the UI thread.
					if (toneList == null && music.stave_type != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								requestTones();
							}
						});
					}
				} else if (spiceInstance.getTag().equalsIgnoreCase(
						"fourthRequestTag")) {

					// Response to requestTones: load the work's stave from its digital_audio
					// attachment first, then parse the tones and build the buttons once the notes
					// arrive.
					NoteLoader staveLoader = new NoteLoader(this);

					staveLoader.listener = (new NoteLoader.NoteLoaderListener() {
						public void onNoteLoaded(final NoteLoader loader,
								final String notes) {
							runOnUiThread(new Runnable() {
								public void run() {
									// The notes go into musicXmlPlayer before filtering, and
									// filterTonesByRange reads the player's min and max MIDI
									// notes.
									musicXmlPlayer.resetNotes(notes);

									// Only the first loader is kept, so ProgramHolder can reuse
									// its result instead of loading the stave again.
									if (noteLoader == null)
										noteLoader = loader;
									Log.i("PFWorkDetailActivity", responseStr);

									Gson gson = new Gson();
									// finalJsonObject here is the tone response captured from the
									// enclosing call, not the detail response.
									if (!finalJsonObject.isNull("tones")) {
										JSONArray tones = finalJsonObject
												.optJSONArray("tones");
										ArrayList<ToneBean> temp = gson
												.fromJson(
														tones.toString(),
														new TypeToken<List<ToneBean>>() {
														}.getType());
										toneList = filterTonesByRange(
												musicXmlPlayer, temp);
										// Weight 1 makes the tone buttons share the row width
										// equally, with a dp_4 margin on every side.
										final LayoutParams params = new LayoutParams(
												LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT, 1);
										float padding = getResources()
												.getDimension(R.dimen.dp_4);
										params.setMargins((int) padding,
												(int) padding, (int) padding,
												(int) padding);
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// Adds the buttons in toneList order, so a button's
												// index in ProgramHolder matches its tone's index;
												// this needs programHolder, which exists only once
												// row 1 has been built.
												for (int i = 0; i < toneList
														.size(); i++) {
													PFCDStyleButton button = new PFCDStyleButton(
															PFWorkDetailActivity.this);
													button.setCDName(toneList
															.get(i).title);
													// setFree receives true exactly when the tone's free
													// field is the string "0".
													button.setFree(toneList
															.get(i).free
															.equals("0"));
													programHolder.container
															.addView(button,
																	params);
													programHolder.add(button);
													// attachmentId takes the tone's sound file id, and
													// the icon goes to the button's image view.
													button.attachmentId = toneList
															.get(i).file;
													button.setCdDraweeViewUri(toneList
															.get(i).icon);
												}
												// Redraws the list so the program row reflects the
												// new buttons.
												adapter.notifyDataSetChanged();
											}
										});
									}
								}
							});
						}
					});
					staveLoader
							.loadWebStave(PFInterface
									.attachmentDownloadUrlWithNoSize(music.digital_audio));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after either branch, after a non-zero errorCode and after a JSON error, so the
		// spinner never stays on after a response.
		listView.stopRefreshing();
	}

	/**
	 * Keeps only tones whose min..max range covers the whole note range of the loaded work. If the
	 * work spans 48 to 72, a tone with min 40 and max 80 is kept, and one with min 50 is dropped.
	 * Integer.valueOf throws NumberFormatException for a non-numeric bound, and nothing here
	 * catches it.
	 */
	private ArrayList<ToneBean> filterTonesByRange(PFMusicXmlPlayer player,
			ArrayList<ToneBean> list) {
		ArrayList<ToneBean> filterList = new ArrayList<ToneBean>();
		for (int i = 0; i < list.size(); i++) {
			ToneBean bean = list.get(i);
			if (player.minMidiNote() >= Integer.valueOf(bean.min)
					&& player.maxMidiNote() <= Integer.valueOf(bean.max)) {
				filterList.add(bean);
			}
		}
		return filterList;
	}

	/**
	 * The parameter holds the whole response body. Each section replaces its field only when
	 * present and non-null, so a response without "reward" keeps the previous reward list.
	 */
	private void parseDetail(String tag) {
		try {
			JSONObject jsonObject = new JSONObject(tag);
			int errno = jsonObject.getInt("errorCode");
			if (errno == 0) {
				if (jsonObject.has("music") && !jsonObject.isNull("music")) {
					music = parseMusic(jsonObject.getJSONObject("music"));

				}
				if (jsonObject.has("reward") && !jsonObject.isNull("reward")) {
					rewardList = parseRewards(jsonObject
							.getJSONArray("reward"));

				}
				if (jsonObject.has("rewardCoinList")
						&& !jsonObject.isNull("rewardCoinList")) {
					rewardCoinList = parseRewardCoins(jsonObject
							.getJSONArray("rewardCoinList"));
				}
				if (jsonObject.has("userReward")
						&& !jsonObject.isNull("userReward")) {
					userReward = parseUserReward(jsonObject
							.getJSONObject("userReward"));

				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The first successful parse creates and attaches the adapter; later parses only notify
		// it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new WorkAdapter(this);
			listView.setAdapter(adapter);
			listView.setOnRefreshListener(new OnRefreshListener() {

				@Override
				public void onRefresh() {
					requestDetail();
				}
			});
		}
		// Updates the like and comment bar from music, so music must already be set by this point.
		refreshCounts();
	}

	private void refreshCounts() {
		TextView like = (TextView) likeButton.findViewById(R.id.like_text);
		// The pressed like icon is applied when liked; otherwise the layout's normal icon is restored.
		if (music.visitor_like != null) {
			Drawable img = getResources().getDrawable(
					R.drawable.icon_workdetails_good_pressed);
			img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
			like.setCompoundDrawables(img, null, null, null);
		} else {
			like.setCompoundDrawables(likeNormalIcon, null, null, null);
		}
		// Counts above 10000 show in "w" with one decimal, so 12345 becomes "1.2w". Counts above
		// 1000 show in "k", so 1500 becomes "1.5k". Anything else shows as a plain integer, so
		// exactly 1000 stays "1000". Formatting uses the default locale.
		int likeNum = Integer.valueOf(music.like_num);
		like.setText(likeNum > Math.pow(10, 4) ? String.format("%.1fw",
				(float) likeNum / 10000) : likeNum > Math.pow(10, 3) ? String
				.format("%.1fk", (float) likeNum / 1000) : String.format("%d",
				likeNum));
		TextView comment = (TextView) commentButton
				.findViewById(R.id.comment_text);
		int commentNum = Integer.valueOf(music.comment_num);
		comment.setText(commentNum > Math.pow(10, 4) ? String.format("%.1fw",
				(float) commentNum / 10000) : commentNum > Math.pow(10, 3) ? String
				.format("%.1fk", (float) commentNum / 1000) : String.format(
				"%d", commentNum));
	}

	/**
	 * Every field keeps its default when the key is missing or null. Numbers are read with
	 * getString and Integer.valueOf, so both JSON numbers and numeric strings work. A
	 * JSONException stops reading but keeps the fields already read, while a NumberFormatException
	 * is not caught.
	 */
	private Music parseMusic(JSONObject jsonObject) {
		int id = 0;
		int userId = 0;
		int visitor = 0;
		String title = "";
		int audio = 0;
		int digitalAudio = 0;
		int img = 0;
		int imgWidth = 0;
		int imgHeight = 0;
		int commentNum = 0;
		int likeNum = 0;
		String tags = "";
		String createTime = "";
		String nickname = "";
		int gender = 0;
		int portrait = 0;
		// A null visitorLike means the viewer has not liked the work, and a null staveType means
		// it has no stave; both nulls are tested later to choose behaviour.
		String visitorLike = null;
		String staveType = null;

		try {
			if (jsonObject.has("id") && !jsonObject.isNull("id")) {
				id = Integer.valueOf(jsonObject.getString("id"));
			}
			if (jsonObject.has("user_id") && !jsonObject.isNull("user_id")) {
				userId = Integer.valueOf(jsonObject.getString("user_id"));
			}
			if (jsonObject.has("visitor") && !jsonObject.isNull("visitor")) {
				visitor = Integer.valueOf(jsonObject.getString("visitor"));
			}
			if (jsonObject.has("title") && !jsonObject.isNull("title")) {
				title = jsonObject.getString("title");
			}
			if (jsonObject.has("audio") && !jsonObject.isNull("audio")) {
				audio = Integer.valueOf(jsonObject.getString("audio"));
			}
			if (jsonObject.has("digital_audio")
					&& !jsonObject.isNull("digital_audio")) {
				digitalAudio = Integer.valueOf(jsonObject
						.getString("digital_audio"));
			}
			if (jsonObject.has("img") && !jsonObject.isNull("img")) {
				img = Integer.valueOf(jsonObject.getString("img"));
			}
			if (jsonObject.has("img_width") && !jsonObject.isNull("img_width")) {
				imgWidth = Integer.valueOf(jsonObject.getString("img_width"));
			}
			if (jsonObject.has("img_height")
					&& !jsonObject.isNull("img_height")) {
				imgHeight = Integer.valueOf(jsonObject.getString("img_height"));
			}
			if (jsonObject.has("comment_num")
					&& !jsonObject.isNull("comment_num")) {
				commentNum = Integer
						.valueOf(jsonObject.getString("comment_num"));
			}
			if (jsonObject.has("like_num") && !jsonObject.isNull("like_num")) {
				likeNum = Integer.valueOf(jsonObject.getString("like_num"));
			}
			if (jsonObject.has("tags") && !jsonObject.isNull("tags")) {
				tags = jsonObject.getString("tags");
			}
			if (jsonObject.has("create_time")
					&& !jsonObject.isNull("create_time")) {
				createTime = jsonObject.getString("create_time");
			}
			if (jsonObject.has("visitor_like")
					&& !jsonObject.isNull("visitor_like")) {
				visitorLike = jsonObject.getString("visitor_like");
			}
			if (jsonObject.has("stave_type")
					&& !jsonObject.isNull("stave_type")) {
				staveType = jsonObject.getString("stave_type");
			}
			// The author's nickname, gender and portrait id come from the nested "user" object.
			if (jsonObject.has("user") && !jsonObject.isNull("user")) {
				JSONObject jo = jsonObject.getJSONObject("user");
				if (jo.has("nickname") && !jo.isNull("nickname")) {
					nickname = jo.getString("nickname");
				}
				if (jo.has("gender") && !jo.isNull("gender")) {
					gender = Integer.valueOf(jo.getString("gender"));
				}
				if (jo.has("portrait") && !jo.isNull("portrait")) {
					portrait = Integer.valueOf(jo.getString("portrait"));
				}
			}
		} catch (JSONException e) {
			// On a JSON failure the portrait id falls back to 0; the other fields keep whatever
			// was read before the failure.
			portrait = 0;
			e.printStackTrace();
		}

		return new Music(id, userId, visitor, title, audio, digitalAudio, img,
				imgWidth, imgHeight, commentNum, likeNum, tags, createTime,
				nickname, gender, portrait, visitorLike, staveType);
	}

	/**
	 * Holds the parsed work. After a successful like, like_num and visitor_like are changed in
	 * place, and refreshCounts redraws them.
	 */
	class Music {
		public Music(int id, int user_Id, int visitor, String title, int audio,
				int digital_audio, int img, int img_width, int img_height,
				int comment_num, int like_num, String tags, String create_time,
				String nickname, int gender, int portrait, String visitor_like,
				String stave_type) {
			super();
			this.id = id;
			this.user_Id = user_Id;
			this.visitor = visitor;
			this.title = title;
			this.audio = audio;
			this.digital_audio = digital_audio;
			this.img = img;
			this.img_width = img_width;
			this.img_height = img_height;
			this.comment_num = comment_num;
			this.like_num = like_num;
			this.tags = tags;
			this.create_time = create_time;
			this.visitor_like = visitor_like;
			this.stave_type = stave_type;
			this.nickname = nickname;
			this.gender = gender;
			this.portrait = portrait;
		}

		public int id = 0;
		public int user_Id = 0;
		public int visitor = 0;
		public String title = "";
		public int audio = 0;
		public int digital_audio = 0;
		public int img = 0;
		public int img_width = 0;
		public int img_height = 0;
		public int comment_num = 0;
		public int like_num = 0;
		public String tags = "";
		public String create_time = "";
		public String visitor_like = null;
		public String stave_type = null;

		public String nickname = "";
		public int gender = 0;
		public int portrait = 0;
	}

	/**
	 * One reward entry. rewardUser is built with the giver's user_id as its id, so tapping the
	 * avatar opens the giver's profile.
	 */
	class Reward {
		public Reward(int id, int user_id, int to_user_id, int music_id,
				int coin, RewardUser rewardUser) {
			super();
			this.id = id;
			this.user_id = user_id;
			this.to_user_id = to_user_id;
			this.music_id = music_id;
			this.coin = coin;
			this.rewardUser = rewardUser;
		}

		public int id = 0;
		public int user_id = 0;
		public int to_user_id = 0;
		public int music_id = 0;
		public int coin = 0;
		RewardUser rewardUser;
	}

	class RewardUser {
		public RewardUser(int id, int gender, int portrait, String nickname) {
			super();
			this.id = id;
			this.gender = gender;
			this.portrait = portrait;
			this.nickname = nickname;
		}

		public int id = 0;
		public int gender = 0;
		public int portrait = 0;
		public String nickname = "";

	}

	/**
	 * A reward option of value and remark; the list is handed to PFRewardActivity.createIntent.
	 */
	public static class RewardCoin {
		public RewardCoin(int value, String remark) {
			super();
			this.value = value;
			this.remark = remark;
		}

		public int value = 0;
		public String remark = "";
	}

	class UserReward {
		public UserReward(int user_id, int to_user_id, int music_id, int coin) {
			super();
			this.user_id = user_id;
			this.to_user_id = to_user_id;
			this.music_id = music_id;
			this.coin = coin;
		}

		public int user_id = 0;
		public int to_user_id = 0;
		public int music_id = 0;
		public int coin = 0;
	}

	/**
	 * Same missing-or-null default rules as parseMusic, with coin reset to 0 when a JSONException
	 * interrupts parsing.
	 */
	private UserReward parseUserReward(JSONObject jsonObject) {
		int user_id = 0;
		int to_user_id = 0;
		int music_id = 0;
		int coin = 0;
		try {
			if (jsonObject.has("user_id") && !jsonObject.isNull("user_id")) {
				user_id = Integer.valueOf(jsonObject.getString("user_id"));
			}
			if (jsonObject.has("to_user_id")
					&& !jsonObject.isNull("to_user_id")) {
				to_user_id = Integer.valueOf(jsonObject.getString("to_user_id"));
			}
			if (jsonObject.has("music_id") && !jsonObject.isNull("music_id")) {
				music_id = Integer.valueOf(jsonObject.getString("music_id"));
			}
			if (jsonObject.has("coin") && !jsonObject.isNull("coin")) {
				coin = Integer.valueOf(jsonObject.getString("coin"));
			}
		} catch (JSONException e) {
			coin = 0;
			e.printStackTrace();
		}
		return new UserReward(user_id, to_user_id, music_id, coin);
	}

	/**
	 * Each entry must have both "value" and "remark". A JSONException ends the loop and returns
	 * the options parsed so far.
	 */
	private ArrayList<RewardCoin> parseRewardCoins(JSONArray rewardCoins) {
		ArrayList<RewardCoin> rewardCoinList = new ArrayList<PFWorkDetailActivity.RewardCoin>();
		int RewardCoinCount = rewardCoins.length();
		try {
			for (int i = 0; i < RewardCoinCount; i++) {
				int rewardCoin = 0;
				String remark = "";
				rewardCoin = Integer.valueOf(rewardCoins.getJSONObject(i)
						.getString("value"));
				remark = rewardCoins.getJSONObject(i).getString("remark");
				rewardCoinList.add(new RewardCoin(rewardCoin, remark));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rewardCoinList;
	}

	/**
	 * Every key, including the nested "user" with nickname, gender and portrait, is required per
	 * entry. A JSONException ends the loop and keeps the earlier rewards in server order, which
	 * becomes the displayed rank.
	 */
	private ArrayList<Reward> parseRewards(JSONArray rewards) {
		ArrayList<Reward> rewardList = new ArrayList<PFWorkDetailActivity.Reward>();
		int RewardCount = rewards.length();
		try {
			for (int i = 0; i < RewardCount; i++) {
				int id = 0;
				int user_id = 0;
				int to_user_id = 0;
				int music_id = 0;
				int coin = 0;
				String nickname = "";
				int gender = 0;
				int portrait = 0;
				id = Integer.valueOf(rewards.getJSONObject(i).getString("id"));
				user_id = Integer.valueOf(rewards.getJSONObject(i).getString(
						"user_id"));
				to_user_id = Integer.valueOf(rewards.getJSONObject(i).getString(
						"to_user_id"));
				music_id = Integer.valueOf(rewards.getJSONObject(i).getString(
						"music_id"));
				coin = Integer.valueOf(rewards.getJSONObject(i).getString(
						"coin"));
				JSONObject jsonObject = rewards.getJSONObject(i).getJSONObject(
						"user");
				nickname = jsonObject.getString("nickname");
				gender = Integer.valueOf(jsonObject.getString("gender"));
				portrait = Integer.valueOf(jsonObject.getString("portrait"));
				RewardUser rewardUser = new RewardUser(user_id, gender,
						portrait, nickname);
				rewardList.add(new Reward(id, user_id, to_user_id, music_id,
						coin, rewardUser));

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rewardList;
	}

	/**
	 * Null until the tone response has been handled; onRequestSuccess tests it to send
	 * requestTones only once.
	 */
	private ArrayList<ToneBean> toneList;

	/**
	 * Filled by Gson from the "tones" array; all values are strings. min and max are parsed as
	 * integers in filterTonesByRange, and free is compared with "0".
	 */
	static public class ToneBean {
		public String id;
		public String max;
		public String min;
		public String title;
		public String file;
		public String icon;
		public String free;
	}

	/**
	 * The "fourthRequestTag" tag routes the response to the stave-loading branch of
	 * onRequestSuccess.
	 */
	private void requestTones() {
		String url = PFInterface.toneAllUrl();
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url, 68, "fourthRequestTag", 3600, this));
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance spiceInstance, String urlStr) {
		// A failure only stops the spinner; data from an earlier load stays on screen.
		listView.stopRefreshing();
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// Created on first use and reused; the shared link is built from musicId.
		if (shareHelper == null) {
			shareHelper = new PFShare(this);
		}
		shareHelper.share(PFInterface.musicWebUrl("" + musicId));
	}

	@Override
	public void onClick(View view) {
		// Taps are ignored until the first detail response has set music.
		if (music == null)
			return;
		int id = view.getId();
		if (id == R.id.comment_button) {
			Log.i("PFWorkDetailActivity", "跳转评论");
			// Playback keeps running while the comments screen is open.
			stopOnPause = false;
			startActivity(PFCommentsActivity.createIntent(this, music.id));
		} else if (id == R.id.like_button) {
			onLikeClicked();
		}
	}

	private void onLikeClicked() {
		Log.i("PFWorkDetailActivity", "赞");
		// Already liked or a like still pending does nothing. A visitor who is not logged in is
		// sent to the login screen. Otherwise a JSON body with userId and musicId is posted.
		if (music.visitor_like != null || likeInProgress) {
		} else if (!AccountInfoManager.sharedManager().isUserLogined()) {
			Intent intent = new Intent(PFWorkDetailActivity.this,
					PFPhoneLoginActivity.class);
			startActivity(intent);
		} else {
			likeInProgress = true;
			String url = PFInterface.musicLikeUrl();
			String content = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				jsonObject.put("musicId", music.id);
				content = jsonObject.toString();
			} catch (Exception e) {

			}

			if (!content.equals("")) {
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
						this, url, content, "like",
						new RoboSpiceInterface() {

							@Override
							public void onRequestSuccess(
									RoboSpiceInstance spiceInstance, String responseStr,
									String urlStr) {
								try {
									JSONObject jsonObject = new JSONObject(responseStr);
									if (jsonObject.optInt("errorCode") == 0) {
										showCustomToast("成功");
										// The count returned by the server replaces the local one.
										// visitor_like gets a non-null marker, so refreshCounts
										// shows the pressed icon and later taps are ignored.
										music.like_num = Integer
												.valueOf(jsonObject
														.optString("likeNum"));
										music.visitor_like = "liked";
										adapter.notifyDataSetChanged();
										// The "like_work" broadcast carries the work id and liked
										// = true for other screens. The same intent is set as this
										// activity's result for the caller.
										Intent intent = new Intent();
										intent.putExtra("id",
												String.valueOf(musicId));
										intent.putExtra("liked", true);
										intent.setAction("like_work");
										Log.i("onActivityResult",
												"intent = "
														+ intent.getBooleanExtra(
																"liked", false));
										sendBroadcast(intent);
										setResult(RESULT_OK, intent);
										refreshCounts();
									} else {
										showCustomToast("失败");
									}
								} catch (JSONException e) {
									showCustomToast("失败");
								}
								// Cleared after any response, whether it succeeded or failed, so
								// the user can try again.
								likeInProgress = false;
							}

							@Override
							public void onRequestFailed(
									RoboSpiceInstance spiceInstance, String urlStr) {
								showCustomToast("失败");
								likeInProgress = false;
							}

						}));
			}
		}
	}

	/**
	 * Rows are fixed by position: 0 is the square picture with the play controls, 1 the tone
	 * buttons, 2 the author and title, and 3 the reward header. From 4 on come one row per reward,
	 * or a single empty row when there are none.
	 */
	class WorkAdapter extends BaseAdapter {
		private Activity mActivity;
		final int TypePic = 0;
		final int TypeProgram = 1;
		final int TypeTitle = 2;
		final int TypeRewardTitle = 3;
		final int TypeRewardList = 4;
		final int TypeRewardEmpty = 5;
		final int TypeCount = 6;
		private LayoutInflater mInflater;

		public WorkAdapter(Activity context) {
			mActivity = context;
			// Inflates from the application context.
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getViewTypeCount() {
			return TypeCount;
		}

		@Override
		public int getItemViewType(int position) {
			// Any position past 3 is a reward row, except that position 4 becomes the empty
			// placeholder when rewardList is empty.
			int type = TypeRewardList;
			switch (position) {
			case 0:
				type = TypePic;
				break;
			case 1:
				type = TypeProgram;
				break;
			case 2:
				type = TypeTitle;
				break;
			case 3:
				type = TypeRewardTitle;
				break;
			case 4:
				if (rewardList.size() == 0) {
					type = TypeRewardEmpty;
				}
				break;
			default:
				break;
			}
			return type;
		}

		@Override
		public int getCount() {
			// Four fixed rows (picture, program, title, reward title) come before the rewards, or
			// before the empty placeholder when there are none.
			return rewardList.size() == 0 ? 5 : rewardList.size() + 4;
		}

		@Override
		public Object getItem(int arg0) {
			// Rows carry no item objects; getView reads music and rewardList from the activity
			// directly.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Adapter-wide holders are overwritten on every getView, so each refers to the row of its
		 * type bound most recently.
		 */
		PicHolder picHolder = null;
		TitleHolder titleHolder = null;
		RewardedHolder rewardedHolder = null;
		RewardTitleHolder rewardTitleHolder = null;
		RewardListHolder rewardListHolder = null;

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;
			// Before the detail has loaded, the recycled view is returned unchanged.
			if (music == null) {
				return rowView;
			}
			final int type = getItemViewType(position);
			// A recycled row reuses its tagged holder. The empty-reward row sets no tag, so it is
			// inflated again each time.
			if (rowView != null && rowView.getTag() != null) {
				switch (type) {
				case TypePic:
					picHolder = (PicHolder) rowView.getTag();
					// The play controls share the picture row and are stored under the R.id.player
					// key, apart from picHolder's default tag.
					headerHolder = (HeaderHolder) rowView.getTag(R.id.player);
					break;
				case TypeProgram:
					programHolder = (ProgramHolder) rowView.getTag();
					break;
				case TypeTitle:
					titleHolder = (TitleHolder) rowView.getTag();
					break;
				case TypeRewardTitle:
					rewardTitleHolder = (RewardTitleHolder) rowView.getTag();
					break;
				case TypeRewardList:
					rewardListHolder = (RewardListHolder) rowView.getTag();
					break;
				default:
					break;
				}
			} else {
				switch (type) {
				case TypePic:
					rowView = mInflater.inflate(R.layout.list_reward_pic, null);
					// The picture row is made square: both width and height equal the display
					// width.
					rowView.setLayoutParams(new AbsListView.LayoutParams(
							getWindow().getWindowManager().getDefaultDisplay()
									.getWidth(), getWindow()
									.getWindowManager().getDefaultDisplay()
									.getWidth()));
					picHolder = new PicHolder();
					picHolder.pic = (SimpleDraweeView) rowView
							.findViewById(R.id.work_detail_pic);
					picHolder.pic_small = (SimpleDraweeView) rowView
							.findViewById(R.id.work_detail_pic_small);
					picHolder.viewStaveButton = (TextView) rowView
							.findViewById(R.id.view_stave_button);
					rowView.setTag(picHolder);
					{
						headerHolder = new HeaderHolder();

						headerHolder.playButton = (AudioPlayButton) rowView
								.findViewById(R.id.player);
						headerHolder.progressBar = (ProgressBar) rowView
								.findViewById(R.id.play_progress);
						rowView.setTag(R.id.player, headerHolder);
					}
					// Progress from musicXmlPlayer now drives this row's progress bar through
					// HeaderHolder.onProgress.
					musicXmlPlayer.listener = headerHolder;
					break;
				case TypeProgram:
					rowView = mInflater.inflate(R.layout.layout_program_work,
							null);
					programHolder = new ProgramHolder();
					programHolder.container = (LinearLayout) rowView
							.findViewById(R.id.container);
					rowView.setTag(programHolder);

					{
						// The play button's single source is the work's audio id as a string,
						// without looping. This uses headerHolder, so row 0 must have been built
						// before row 1.
						String[] urls = { "" + music.audio };
						boolean loop = false;
						headerHolder.playButton.setRecource(urls, loop);
						headerHolder.playButton.setVisibility(View.VISIBLE);
						// onUpdate stops every tone button while the recorded audio plays, and it
						// sets the bar's max and progress from the shared MediaPlayer; onEnded
						// resets the bar.
						MusicApplication.getInstance().player
								.setOnPlayListener(new Player.OnPlayListener() {

									@Override
									public void onEnded() {
										headerHolder.progressBar.setProgress(0);
									}

									@Override
									public void onUpdate(int pogress) {
										if (programHolder != null)
											programHolder.stop();
										duration = MusicApplication.getInstance().player.mediaPlayer
												.getDuration();
										headerHolder.progressBar
												.setMax(duration);
										headerHolder.progressBar
												.setProgress(MusicApplication
														.getInstance().player.mediaPlayer
														.getCurrentPosition());

									}

									@Override
									public void onPrepared(int duration) {
										PFWorkDetailActivity.this.duration = duration;
										headerHolder.progressBar.setMax(duration);
									}
								});
						// The recorded audio starts by itself only on the first inflation of this
						// row; later inflations leave playback alone.
						if (!playbackStarted) {
							MusicApplication.getInstance().player.play(
									headerHolder.playButton.audioUrl,
									headerHolder.playButton,false);
							headerHolder.playButton.onStart();
						}
						playbackStarted = true;
					}
					break;
				case TypeTitle:
					rowView = mInflater.inflate(R.layout.list_reward_person,
							null);
					titleHolder = new TitleHolder();
					titleHolder.date = (TextView) rowView
							.findViewById(R.id.work_detail_date);
					titleHolder.nickname = (TextView) rowView
							.findViewById(R.id.work_detail_nickname);
					titleHolder.photo = (InstrumentedDraweeView) rowView
							.findViewById(R.id.work_detail_portrait);
					titleHolder.title = (EmojiTextView) rowView
							.findViewById(R.id.work_detail_title);
					rowView.setTag(titleHolder);

					break;
				case TypeRewardTitle:
					rowView = mInflater
							.inflate(R.layout.list_reward_title, null);
					EmojiTextView rewardTitle = (EmojiTextView) rowView
							.findViewById(R.id.work_detail_title);
					rewardTitleHolder = new RewardTitleHolder();
					rewardTitleHolder.rewardTitle = rewardTitle;
					rewardTitleHolder.bar = rowView.findViewById(R.id.red_bar);
					rowView.setTag(rewardTitleHolder);
					break;
				case TypeRewardList:
					rewardListHolder = new RewardListHolder();
					rowView = mInflater.inflate(R.layout.list_reward_record,
							null);
					rewardListHolder.coins = (TextView) rowView
							.findViewById(R.id.coin);
					rewardListHolder.head = (InstrumentedDraweeView) rowView
							.findViewById(R.id.photo);
					rewardListHolder.index = (TextView) rowView
							.findViewById(R.id.rank);
					rewardListHolder.nickname = (TextView) rowView
							.findViewById(R.id.nickname);
					rowView.setTag(rewardListHolder);
					break;
				case TypeRewardEmpty:
					rowView = mInflater.inflate(
							R.layout.list_reward_no_reward, null);
					break;
				default:
					break;
				}
			}
			switch (type) {
			case TypePic: {
				// Both images use the same URL, requested at half the display width in each
				// dimension.
				int size = getWindowManager().getDefaultDisplay().getWidth() / 2;
				String url = PFInterface.imageAttachmentUrl(music.img,
						new PFInterface.Size(size, size));
				BasePostprocessor postprocessor = new BasePostprocessor() {

					@Override
					public void process(Bitmap bitmap) {
						// The large background picture is blurred in place after decoding, while
						// the small picture's postprocessor only calls the base behaviour, so it
						// shows the image as is.
						BitmapUtils.blur(PFWorkDetailActivity.this, bitmap, 20);
					}
				};
				BasePostprocessor postprocessor2 = new BasePostprocessor() {

					@Override
					public void process(Bitmap bitmap) {
						super.process(bitmap);
					}
				};
				ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(url)).setPostprocessor(postprocessor).build();
				AbstractDraweeController controller = Fresco
						.newDraweeControllerBuilder().setImageRequest(request)
						.setOldController(picHolder.pic.getController()).setAutoPlayAnimations(true).build();
				picHolder.pic.setController(controller);
				// The position is stored under the view's own id as the tag key, which leaves the
				// default tag free.
				picHolder.pic.setTag(picHolder.pic.getId(), position);
				picHolder.pic.setOnClickListener(iconClickListener);

				ImageRequest request2 = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(url)).setPostprocessor(postprocessor2).build();
				AbstractDraweeController controller2 = Fresco
						.newDraweeControllerBuilder().setImageRequest(request2)
						.setOldController(picHolder.pic_small.getController()).setAutoPlayAnimations(true).build();
				picHolder.pic_small.setController(controller2);

				// The stave button appears only for works with a stave_type. INVISIBLE keeps its
				// space in the layout.
				if (music.stave_type != null) {
					picHolder.viewStaveButton.setVisibility(View.VISIBLE);
					picHolder.viewStaveButton
							.setOnClickListener(iconClickListener);
				} else {
					picHolder.viewStaveButton.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case TypeProgram:

				break;
			case TypeTitle:
				titleHolder.nickname.setText(music.nickname);
				String[] tags = music.tags.split(" ");
				// The stored create_time is shown through DateUtil.friendlyTime.
				String date = DateUtil.friendlyTime(music.create_time);
				titleHolder.date.setText(date);
				{
					// The portrait is requested at the normal avatar dimension, and the view's own
					// listener is passed to the controller.
					int size2 = (int) getResources().getDimension(
							R.dimen.photo_vactor_size_normal);
					String url1 = PFInterface.imageAttachmentUrl(music.portrait,
							new PFInterface.Size(size2, size2));
					ImageRequest request1 = ImageRequestBuilder
							.newBuilderWithSource(Uri.parse(url1)).build();
					AbstractDraweeController controller1 = Fresco
							.newDraweeControllerBuilder().setImageRequest(request1)
							.setOldController(titleHolder.photo.getController())
							.setControllerListener(titleHolder.photo.getListener()).setAutoPlayAnimations(true).build();
					titleHolder.photo.setController(controller1);
					titleHolder.photo.setTag(titleHolder.photo.getId(),
							position);
					titleHolder.photo.setOnClickListener(iconClickListener);
				}

				titleHolder.title.setText(music.title);

				break;
			case TypeRewardTitle:
				rewardTitleHolder.rewardTitle.setText("打赏排行");
				// The header bar opens the reward page only after reward options have been loaded,
				// and keeps playback running.
				rewardTitleHolder.bar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (rewardCoinList != null && rewardCoinList.size() > 0) {
							stopOnPause = false;
							startActivity(PFRewardActivity.createIntent(
									PFWorkDetailActivity.this, rewardCoinList,
									music.id));
						}
					}
				});
				break;
			case TypeRewardList:
				// Rewards fill rows 4 onward. With 3 rewards getCount is 7: rows 4, 5 and 6 show
				// ranks 1 to 3.
				if (rewardList.size() != 0) {
					// rewardList order is the rank order, so rank is the position minus 3.
					Reward reward = rewardList.get(position - 4);
					rewardListHolder.index = (TextView) rowView
							.findViewById(R.id.rank);

					rewardListHolder.index.setText(String.valueOf(position - 4
							+ 1));
					rewardListHolder.nickname = (TextView) rowView
							.findViewById(R.id.nickname);

					rewardListHolder.nickname
							.setText(reward.rewardUser.nickname);
					rewardListHolder.coins = (TextView) rowView
							.findViewById(R.id.coin);
					rewardListHolder.coins.setText(String.valueOf(reward.coin)
							+ "约豆");
					{
						// The avatar is requested and resized to the head view's layout width and
						// height in pixels.
						String url2 = PFInterface.imageAttachmentUrl(
								reward.rewardUser.portrait,
								new PFInterface.Size(
										rewardListHolder.head.getLayoutParams().width,
										rewardListHolder.head.getLayoutParams().height));
						ImageRequest request2 = ImageRequestBuilder
								.newBuilderWithSource(Uri.parse(url2))
								.setResizeOptions(new ResizeOptions(
										rewardListHolder.head.getLayoutParams().width,
										rewardListHolder.head
												.getLayoutParams().height))
								.build();
						AbstractDraweeController controller2 = Fresco
								.newDraweeControllerBuilder().setImageRequest(request2)
								.setOldController(rewardListHolder.head.getController())
								.setControllerListener(rewardListHolder.head.getListener()).setAutoPlayAnimations(true)
								.build();
						rewardListHolder.head.setController(controller2);
						// The RewardUser is stored under the view's id so iconClickListener can
						// read the giver's id and nickname.
						rewardListHolder.head.setTag(
								rewardListHolder.head.getId(),
								reward.rewardUser);
						rewardListHolder.head.setOnClickListener(iconClickListener);
					}
				}
				break;
			default:
				break;
			}
			return rowView;
		}

		OnClickListener iconClickListener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dispatches on the view id: the author portrait, a rewarder avatar, the large
				// picture or the stave button.
				int id = view.getId();
				if (id == R.id.work_detail_portrait) {
					startActivity(PersonalInfoActivity.buildIntent(
							PFWorkDetailActivity.this, music.user_Id,
							music.nickname));
				} else if (id == R.id.photo) {
					stopOnPause = false;
					InstrumentedDraweeView iv = (InstrumentedDraweeView) view;
					// Reads the RewardUser that getView stored for this avatar.
					RewardUser user2 = (RewardUser) iv.getTag(iv.getId());
					startActivity(PersonalInfoActivity.buildIntent(
							PFWorkDetailActivity.this, user2.id, user2.nickname));
				} else if (id == R.id.work_detail_pic) {
					stopOnPause = false;
					// Opens a picture popup built from the work's single image id, starting at
					// page 0.
					String sizes[] = { String.format("%s", music.img) };
					PictureDetailPopupWindow popupWindow = new PictureDetailPopupWindow(
							PFWorkDetailActivity.this,
							CommonUtils2.buildImageUrls(sizes));
					popupWindow.showPage(0);
					popupWindow.show();
				} else if (id == R.id.view_stave_button) {
					stopOnPause = false;
					// The stave screen receives the network download URL of the digital_audio
					// attachment, with isNet set to true.
					String filePath = PFInterface
							.attachmentDownloadUrlWithNoSize(music.digital_audio);
					Intent intent = new Intent(context,
							PFViewRecordStaveActivity.class);
					intent.putExtra("filePath", filePath);
					intent.putExtra("isNet", true);
					startActivity(intent);
				}
			}
		};
	}

	/**
	 * Receives musicXmlPlayer progress as a fraction and shows it on a 0 to 100 bar, so 0.37 shows
	 * as 37. Once that player reports it is not playing, every tone button is reset.
	 */
	class HeaderHolder implements XmlPlayerListener {
		AudioPlayButton playButton;
		ProgressBar progressBar;

		@Override
		public void onProgress(final float progress) {
			progressBar.setMax(100);
			progressBar.setProgress((int) (100 * progress));
			if (!musicXmlPlayer.isPlaying() && programHolder != null)
				programHolder.stop();
		}
	}

	class RewardedHolder {
		ImageView comment_icon;
		TextView comment_num;
		View left_button;
		ImageView like_icon;
		TextView like_num;
		TextView rewarded;
		View right_button;
	}

	class TitleHolder {
		TextView date;
		TextView nickname;
		InstrumentedDraweeView photo;
		EmojiTextView title;
	}

	class PicHolder {
		SimpleDraweeView pic;
		SimpleDraweeView pic_small;
		TextView viewStaveButton;
	}

	/**
	 * Owns the tone buttons and listens to all of them. When one button prepares or plays, the
	 * others stop, and so does the shared Player.
	 */
	class ProgramHolder implements CDStateLisener {
		public ProgramHolder() {
		}

		LinearLayout container;
		ArrayList<PFCDStyleButton> buttonArrayList = new ArrayList<PFCDStyleButton>();

		/**
		 * Duplicates are ignored, so each button gets this listener and one list entry exactly
		 * once.
		 */
		public void add(PFCDStyleButton button) {
			if (!buttonArrayList.contains(button)) {
				button.setLisener(this);
				buttonArrayList.add(button);
			}
		}

		public void stop() {
			for (int i = 0; i < buttonArrayList.size(); i++) {
				buttonArrayList.get(i).setState(CDState.STATE_STOP);
			}
		}

		@Override
		public void onStateChaged(final PFCDStyleButton btn, CDState state) {
			// For every other button, a PREPARE or PLAYING change on btn stops that button and the
			// shared Player. For btn itself, PREPARE checks access and loads notes, PLAYING starts
			// the note player with this tone, and STOP halts it only if it is using this tone.
			for (int i = 0; i < buttonArrayList.size(); i++) {
				if (btn != buttonArrayList.get(i)) {
					if (state == CDState.STATE_PLAYING
							|| state == CDState.STATE_PREPARE) {
						buttonArrayList.get(i).setState(CDState.STATE_STOP);
						MusicApplication.getInstance().player.stopPlayback();
					}
				} else if (state == CDState.STATE_PREPARE) {
					MusicApplication.getInstance().player.stopPlayback();
					// A tone that is not free, tapped by a non-VIP user, is stopped and offers the
					// purchase screen. The return also skips the rest of the loop.
					if (!btn.free && !AccountInfoManager.sharedManager().isVip()) {
						btn.setState(CDState.STATE_STOP);
						showAlertDialog("提示", "购买会员才可以收听", "去购买",
								new OnEnsureListener() {

									@Override
									public void ensure(boolean isOk) {
										if (isOk) {
											startActivity(PFInsertCoinActivity.class);
										}
									}
								});
						return;
					}

					// The notes are loaded on first need and reused afterwards; either way
					// btn.downloadAndPlay runs on the UI thread once notes are available.
					if (noteLoader == null) {
						noteLoader = new NoteLoader(PFWorkDetailActivity.this);
					}
					if (noteLoader.result == null) {
						noteLoader.listener = (new NoteLoader.NoteLoaderListener() {
							public void onNoteLoaded(final NoteLoader loader,
									final String msg) {
								runOnUiThread(new Runnable() {
									public void run() {
										btn.downloadAndPlay();
									}
								});
							}
						});
						String path = PFInterface
								.attachmentDownloadUrlWithNoSize(music.digital_audio);

						noteLoader.loadWebStave(path);
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								btn.downloadAndPlay();
							}
						});
					}
				} else if (state == CDState.STATE_PLAYING) {
					// i is btn's index in buttonArrayList, which follows toneList order, so the
					// note player knows which tone is active.
					final int finalIndex = i;
					runOnUiThread(new Runnable() {
						public void run() {
							Log.i("notes:", noteLoader.result);
							Log.i("notes: path:", btn.getFile());
							musicXmlPlayer.setToneIndex(finalIndex);
							musicXmlPlayer.resetSoundSourcePathUrl(btn
									.getFile());
							// Plays the notes already held by noteLoader, using the sound file of
							// this button's tone as the sound source.
							musicXmlPlayer.play(noteLoader.result);
							musicXmlPlayer.setActivity(PFWorkDetailActivity.this);
						}
					});

				} else if (state == CDState.STATE_STOP) {
					// Stops only if the note player is on this button's tone, so stopping a button
					// that is not playing leaves the current tone alone.
					if (musicXmlPlayer.getToneIndex() == i)
						musicXmlPlayer.stop();
				}
			}
		}

	}

	/*
	 * 作品打赏排行的标题
	 */
	class RewardTitleHolder {
		EmojiTextView rewardTitle;
		/**
		 * Clickable area that opens the reward page.
		 */
		View bar;
	}

	/*
	 * 打赏排行表
	 */
	class RewardListHolder {
		/**
		 * Shows the 1-based rank.
		 */
		TextView index;
		TextView coins;
		InstrumentedDraweeView head;
		TextView nickname;
		RelativeLayout layout;
	}

	/**
	 * Created with the activity and shared by the picture row, ProgramHolder and the lifecycle
	 * methods; onDestroy destroys it.
	 */
	private PFMusicXmlPlayer musicXmlPlayer = new PFMusicXmlPlayer();

}
