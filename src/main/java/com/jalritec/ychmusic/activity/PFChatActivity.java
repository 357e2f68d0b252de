/*
 * Shows one IM conversation with a peer and lets the user send text, voice, picture and file
 * messages to it. Ids that start with "g" are group chats. Stored messages come from
 * IMDatabaseManager in pages and fill a two-list adapter. Outgoing messages go through the
 * ECDevice chat manager and are also inserted locally. CCPHelper reports send results to
 * messageHandler, and IM broadcasts trigger reloads. The "userdata" extra names the peer and is
 * the base of the user data attached to every message, with favor values added from a permission
 * loaded over HTTP.
 */
package com.jalritec.ychmusic.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.Base642;
import com.jalritec.common.DateUtil;
import com.jalritec.common.OnPageListener;
import com.jalritec.common.PFHeader;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextConverter;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.im.MessageType;
import com.jalritec.player.AudioPlayButton;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.LinkUtils;
import com.jalritec.util.MediaUtils;
import com.jalritec.util.NetworkUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFPictureMessageSender;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.dialog.FavorUsageDialog;
import com.jalritec.ychmusic.dialog.PFSendCoinDialog;
import com.jalritec.ychmusic.dialog.PFSendFlowDialog;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.nineoldandroids.view.ViewHelper;
import com.almefen.demo.im.model.IMContact;
import com.almefen.demo.message.Message2;
import com.almefen.demo.message.SessionInfo;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.tools.AudioPlayerManager;
import com.almefen.demo.tools.DownloadStatusHelper;
import com.almefen.demo.tools.SpeakerManager;
import com.almefen.demo.ui.CCPHelper;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Implements the click, header, gift/coin dialog and RoboSpice callbacks so that the views,
 * dialogs and requests this screen starts report back to it directly.
 */
@TargetApi(9)
public class PFChatActivity extends BaseActivity implements
		View.OnClickListener, PFHeader.PFHeaderListener, OnPageListener, RoboSpiceInterface {

	/**
	 * Static map shared by every chat screen, keyed by message id. In the send-result branch of
	 * messageHandler, a failed voice send whose id is a key here returns early, so no toast is
	 * shown and its stored state is left unchanged.
	 */
	public static HashMap<String, Boolean> messageSendingMap = new HashMap<String, Boolean>();
	/**
	 * Gson target for the ext JSON of tip rows: the tips branch of getView Base64-decodes
	 * msg_data.message and renders it as HTML. The MSG_TYPE values match msg_type in that JSON;
	 * pictureUserData writes msg_type 2, which equals MSG_TYPE_PICTURE.
	 */
	public static class UserDataBean {
		public MessageParams params;
		public MessageData msg_data;
		public int msg_type;
		
		public final static int MSG_TYPE_TEXT = 0;
		public final static int MSG_TYPE_TIP = 1;
		public final static int MSG_TYPE_PICTURE = 2;
		public final static int MSG_TYPE_LINK = 3;
	}

	/**
	 * Shape of the "params" object that messageUserData and pictureUserData put into outgoing user
	 * data: a favor object and the is_local_notification flag.
	 */
	public class MessageParams {
		public ParamsFavor favor;
		public String is_local_notification;
	}

	public class MessageData {
		public String message;
	}

	/**
	 * Mirrors the cur_favor and call_favor keys written by favorJson; both values are kept as
	 * strings and parsed on demand.
	 */
	public class ParamsFavor {
		public String cur_favor;
		public String call_favor;
		
		/**
		 * An empty or null string gives 0; "50" gives 50. A non-numeric string makes
		 * Integer.valueOf throw NumberFormatException, which this method does not catch.
		 */
		public int getCallFavor(){
			return  (!TextUtils.isEmpty(call_favor))?Integer.valueOf(call_favor):0;
		}
		
		public int getFavor(){
			return  (!TextUtils.isEmpty(cur_favor))?Integer.valueOf(cur_favor):0;
		}
	}

	/**
	 * The chat screen currently alive. onCreate finishes the previous one before replacing it, and
	 * onDestroy clears this only when it still points at the screen being destroyed, so a newer
	 * screen is not cleared by an older one.
	 */
	private static PFChatActivity instance;
	/**
	 * Set at the start of each recording to the current millis plus ".amr"; getRecordFile resolves
	 * it inside the application's voice directory, so recording, duration estimate and sending all
	 * use the same file.
	 */
	private String recordFileName;
	/**
	 * Built once, when the countdown window of checkRecordTimeLimit is first reached, then reused
	 * for every later tick; resetRecordTimer sets it back to null for the next recording.
	 */
	private Toast recordLimitToast;
	/**
	 * Conversation key. It is the ECMessage recipient, the session id in the database, the extra
	 * in IM broadcasts and the key of the peer entry in the userdata JSON. A leading "g" switches
	 * several branches to group handling.
	 */
	protected String groupId;
	private String groupName;
	// class name of the screen that opened this chat ("activityId" extra)
	protected String lastActivity;
	private TextView noticeTips;
	private ProgressBar progressBar;
	/**
	 * Null until loadPermission succeeds. While null, the favor bar is not filled, outgoing user
	 * data gets no "params" object, and setModeVoice refuses to start a call.
	 */
	private PersonalInfoActivity.Permission permission;
	protected TextView progressLabel;
	protected ListView chatListView;
	private EmojiEditText inputEdit;
	private RelativeLayout editLayout;
	private AutoSwipeRefreshLayout refreshLayout;
	/**
	 * Created lazily by the first completed load or the first sent message, whichever comes first;
	 * onDestroy sets it to null.
	 */
	private IMGroupChatItemAdapter adapter;
	protected PFHeader header;
	// 1: recording, 0: stopped
	public int recordingMode = 0;
	protected TextView recordingHint;
	protected View voiceModeButton;
	private View sendButton;
	protected ImageView recordButton;
	protected View recordingContainer;
	ImageView playingImageView;
	/**
	 * Adapter position of the failed message chosen through its error icon, or -1 when none is
	 * pending; the resend dialog reads it when the user confirms.
	 */
	public int resendPosition = -1;
	/**
	 * Session key from DownloadStatusHelper, set in initEvents and passed to both database
	 * queries. initEvents runs before readIntentExtras, so it is set before the first load starts.
	 */
	private String sessionId;
	/**
	 * Peer user id, or group id for "g" conversations, read from the userdata extra. It is the
	 * target of gift, coin and share requests, and a value of 0 turns the screen read-only.
	 */
	protected int toUserId = 0;
	protected int toPortrait = 0;
	protected String toNickname = "";
	private LinearLayout buttonContainer;
	private Button moreButton;
	private View moreLayout;
	private InputMethodManager inputMethodManager;
	/**
	 * Id returned by the most recent picture or voice send; finishVoiceRecord and
	 * sendPictureMessage store it as the peer id of the local copy.
	 */
	String lastSentMessageId = null;
	AnimationDrawable playingAnimation = null;
	/**
	 * Request codes for the media pickers. onActivityResult also compares against the literals 11,
	 * 12 and 13; 13 is the works picker started from onClick.
	 */
	private int requestCamera = 0;
	private int requestFile = 1;
	private int requestPhoto = 2;
	private int requestPicture = 3;
	private Uri cameraImageUri;
	private File cameraFile;
	protected TextView cancelHintView;
	private boolean isCancelled = false;
	protected TextView recordHintView;
	private int loadState = 1;
	private long recordStartTime;
	private long recordDuration = 0;
	private double recordAmplitude;
	private String recordState;
	private ClipboardManager clipboardManager;

	/**
	 * Raw "userdata" extra, "" until readIntentExtras runs. messageUserData and pictureUserData
	 * parse it again for every message they build.
	 */
	private String userDataJson = "";
	private long lastRefreshTime = 0;
	/**
	 * Number of full history pages already loaded. The next page starts at offset pageSize *
	 * pageIndex; for example, after two full pages of 20 the next request starts at 40.
	 */
	private int pageIndex = 0;
	private int pageSize = 20;

	/**
	 * Main-thread handler used only to repost amplitudeUpdater while the recording overlay is
	 * shown.
	 */
	private final Handler mainHandler = new Handler();

	private boolean speakerMode = false;
	// 4: idle, 3: playing
	private int playState = 4;
	/**
	 * Adapter position of the voice message being played, or -1. stopPlaying returns it so that
	 * playVoice can tell a second tap on the same row apart from a tap on another row.
	 */
	private int playPosition = -1;
	/**
	 * elapsedRealtime of the first record tick, or -1 before it. resetRecordTimer sets -1 at the
	 * start of each recording.
	 */
	private long recordStartRealtime = -1;
	
	/**
	 * updateRecordingUi posts this runnable again every 300 ms, so the overlay refresh keeps
	 * running until stopVoiceRecord removes it from mainHandler.
	 */
	private Runnable amplitudeUpdater = new Runnable() {
		@Override
		public void run() {
			updateRecordingUi();
		}
	};

	/**
	 * CCPHelper gets this handler in onCreate, so SDK callbacks about this conversation arrive
	 * here. startVoiceRecord also sends it its own record tick.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only some messages carry a Bundle in obj; the send-result branch does nothing when
			// it is missing.
			Bundle bundle = null;
			if (msg.obj instanceof Bundle) {
				bundle = (Bundle) msg.obj;
			}
			String messageId = null;
			switch (msg.what) {
			// Resets the play state to idle, clears the playing animation and position through
			// stopPlaying, and restores the audio mode set for playback.
			case 8236:
				playState = 4;
				stopPlaying(-1);
				SpeakerManager.getInstance().resetMode(PFChatActivity.this);
				break;
			// Send result from the SDK. The Bundle holds the result code under "REASON" and the
			// ECMessage under "MEDIA_MESSAGE". A result without a message is ignored.
			case 8330:
				if (bundle != null) {
					try {
						int reason = 0;
						reason = bundle.getInt("REASON");
						ECMessage message = bundle.getParcelable("MEDIA_MESSAGE");
						if (message == null) {
							return;
						}
						// 1: sent, 2: failed
						int sendStatus = 2;
						if (message.getType() == ECMessage.Type.VOICE) {
							messageId = message.getMsgId();
							// For voice, result 200 plays the sent sound and marks the message
							// sent (state 1). Any other result marks it failed and shows a toast,
							// unless messageSendingMap holds the id, in which case the branch
							// returns before any update.
							if (reason == 200) {
								try {
									DownloadStatusHelper.playSound(getApplicationContext(), "voice_message_sent.mp3");
								} catch (IOException e) {
									e.printStackTrace();
								}
								sendStatus = 1;
							} else {
								if (messageSendingMap.containsKey(message.getMsgId())) {
									return;
								}
								showCustomToast("发送失败");
							}
						} else if (message.getType() == ECMessage.Type.TXT) {
							messageId = message.getMsgId();
							if (reason == 200) {
								sendStatus = 1;
							}
						}

						// The database row is updated first, then the matching adapter row on the
						// UI thread. The IM broadcast lets any screen listening for that action
						// refresh, and this one's own receiver reloads the conversation.
						IMDatabaseManager.getInstance().updateMessageState(messageId,
								sendStatus);
						final String finalMessageId = messageId;
						final int finalSendType = sendStatus;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (adapter != null) {
									adapter.updateMessageState(finalMessageId,
											finalSendType);
								}
							}
						});
					} catch (SQLException e) {
						e.printStackTrace();
					}
					broadcastImReceive();
				}
				break;
			// Record tick scheduled by startVoiceRecord. It is reposted every 200 ms while
			// recording, and stops once checkRecordTimeLimit reports that more than 60 s have
			// elapsed or recording has ended.
			case 10000:
				if (checkRecordTimeLimit()
						&& getRecordingMode() == 1) {
					sendEmptyMessageDelayed(10000, 200);
				}
				break;
			case 8332:
				// Calls this screen's onPause directly, which stops and discards any recording in
				// progress.
				PFChatActivity.this.onPause();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Builds user data keyed by VoIP account. The login user's account maps to userId, portrait
	 * and nickname as strings, and the contact's account maps to the object stored under that
	 * account in the contact's own user data. Any exception is swallowed, so the result may hold
	 * only the self entry, or be "{}" when the first put already fails.
	 */
	public static String buildContactUserData(IMContact contact) {
		JSONObject selfInfo = new JSONObject();
		new JSONObject();
		JSONObject userData = new JSONObject();
		String nickname = AccountInfoManager.sharedManager().loginUserNickname();
		int userId = AccountInfoManager.sharedManager().loginUserId();
		int portrait = AccountInfoManager.sharedManager().loginUserPortrait();
		String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
		try {
			selfInfo.put("userId", "" + userId);
			selfInfo.put("portrait", "" + portrait);
			selfInfo.put("nickname", "" + nickname);
			userData.put(voipAccount, selfInfo);
			JSONObject contactInfo = new JSONObject(contact.getUserData()).getJSONObject(contact.getAccount());
			userData.put(contact.getAccount(), contactInfo);
		} catch (Exception e) {
		}
		return userData.toString();
	}

	/**
	 * Builds picture message content in the form
	 * {"img_info":{"path":p,"width":w,"height":h,"id":i}}. getView reads these fields back through
	 * getTypedMessage().getImg_info().
	 */
	public static String buildImageMessageJson(String path, int width, int height, int id) {
		JSONObject json = new JSONObject();
		JSONObject imageInfo = new JSONObject();
		try {
			imageInfo.put("path", path);
			imageInfo.put("width", width);
			imageInfo.put("height", height);
			imageInfo.put("id", id);
			json.put("img_info", imageInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Produces the userdata shape that readIntentExtras expects: the peer account maps to string
	 * userId, portrait and nickname. getInt in readIntentExtras accepts these numeric strings
	 * because JSONObject coerces them.
	 */
	public static String buildUserInfoPayload(int userId, String portrait, String nickname, String account) {
		JSONObject selfInfo = new JSONObject();
		JSONObject peerInfo = new JSONObject();
		JSONObject userData = new JSONObject();
		String loginNickname = AccountInfoManager.sharedManager().loginUserNickname();
		int loginUserId = AccountInfoManager.sharedManager().loginUserId();
		int loginPortrait = AccountInfoManager.sharedManager().loginUserPortrait();
		String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
		try {
			selfInfo.put("userId", "" + loginUserId);
			selfInfo.put("portrait", "" + loginPortrait);
			selfInfo.put("nickname", "" + loginNickname);
			userData.put(voipAccount, selfInfo);
			peerInfo.put("userId", "" + userId);
			peerInfo.put("portrait", "" + portrait);
			peerInfo.put("nickname", "" + nickname);
			userData.put(account, peerInfo);
		} catch (Exception e) {
		}
		return userData.toString();
	}

	/**
	 * Same shape as buildUserInfoPayload, but the peer entry holds "groupId", which
	 * readIntentExtras reads for conversations whose id starts with "g".
	 */
	public static String buildGroupInfoPayload(int groupId, String portrait, String nickname, String account) {
		JSONObject selfInfo = new JSONObject();
		JSONObject groupInfo = new JSONObject();
		JSONObject userData = new JSONObject();
		String loginNickname = AccountInfoManager.sharedManager().loginUserNickname();
		int loginUserId = AccountInfoManager.sharedManager().loginUserId();
		int loginPortrait = AccountInfoManager.sharedManager().loginUserPortrait();
		String voipAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
		try {
			selfInfo.put("userId", "" + loginUserId);
			selfInfo.put("portrait", "" + loginPortrait);
			selfInfo.put("nickname", "" + loginNickname);
			userData.put(voipAccount, selfInfo);
			groupInfo.put("groupId", "" + groupId);
			groupInfo.put("portrait", "" + portrait);
			groupInfo.put("nickname", "" + nickname);
			userData.put(account, groupInfo);
		} catch (Exception e) {
		}
		return userData.toString();
	}

	/**
	 * Group chat data for a stored conversation, from the group's entry in the IM contacts.
	 */
	public static String groupUserData(SessionInfo session) {
		// The session id is the group's contact account, and the contact table supplies its stored
		// id, portrait and nickname.
		IMDatabaseManager db = IMDatabaseManager.getInstance();
		String account = session.getSessionId();
		return buildGroupInfoPayload(db.getContactUserId(account), "" + db.getContactPortrait(account),
				db.getContactNickname(account), account);
	}

	public void startCallOut(String number) {
		// Starts the call screen with the conversation id under "VoIPInput".
		Intent intent = new Intent(this, PFCallOutActivity.class);
		intent.putExtra("VoIPInput", groupId);
		startActivity(intent);
	}

	/**
	 * Finishes any previous chat screen before taking its place. The views and listeners must
	 * exist before readIntentExtras sets the header title and starts the first page load, and
	 * CCPHelper must hold messageHandler so that send results reach this screen. Extras are read
	 * only when checkeDeviceHelper() succeeds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (null != instance) {
			instance.finish();
		}
		instance = this;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_group_chat_activity);
		initViews();
		initEvents();
		registerReceiver(new String[] { "com.almefen.demo.INTENT_IM_RECIVE" });
		CCPHelper.getInstance().setHandler(messageHandler);
		if (checkeDeviceHelper()) {
			readIntentExtras(savedInstanceState);
		}
	}
	
	/**
	 * The bar's maximum is the call favor and its progress the current favor; for example, 30 of
	 * 50 fills 60 percent. Callers run this only after permission is set. A guide that is already
	 * visible is shown again.
	 */
	private void updateFavorView(){
		if(permission != null){
			progressBar.setMax(permission.getCallFavor());
			progressBar.setProgress(permission.getFavor());
		}
		progressLabel.setText(permission.getFavorString());
		
		View guideLayout =findViewById(R.id.user_guide_layout);
		if(guideLayout.getVisibility() == View.VISIBLE){
			showUserGuide();
		}
	}

	/**
	 * Requests the call permission between the login user and the peer under the tag
	 * "otherRequestTag". Failures are ignored, so the previous permission, possibly null, stays in
	 * place. onResume and onCallRequestHandled both call this.
	 */
	private void loadPermission() {
		String url = PFInterface.callPermissionUrl(AccountInfoManager.sharedManager().loginUserId(),
				toUserId);

		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this,
				url,
				false, "otherRequestTag", 0, new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(
							RoboSpiceInstance roboSpiceInstance, String result,
							String urlStr) {
						try {
							JSONObject json = new JSONObject(result);
							int errorCode = json.optInt("errorCode");
							// The tag check ensures the callback belongs to this permission
							// request.
							if (errorCode == 0 && roboSpiceInstance.getTag().equals("otherRequestTag")) {
								Gson gson = new Gson();
								if (!json.isNull("userRonglian")) {
									try {
										// The whole response, not only its "userRonglian" member,
										// is parsed into Permission; that member only has to be
										// present and non-null.
										PersonalInfoActivity.Permission userRonglian = gson.fromJson(
												json.toString(),
												new TypeToken<PersonalInfoActivity.Permission>() {
												}.getType());
										permission = userRonglian;
										updateFavorView();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(
							RoboSpiceInstance roboSpiceInstance, String urlStr) {

					}
				}));

	}

	/**
	 * A call request was sent or accepted: the call permission has changed.
	 */
	void onCallRequestHandled() {
		loadPermission();
	}

	/**
	 * Reads the caller's extras: "activityId" (the origin screen), "groupId", "groupName" and
	 * "userdata". The peer fields come from the userdata entry keyed by groupId.
	 */
	private void readIntentExtras(Bundle savedInstanceState) {
		Intent intent = getIntent();
		lastActivity = intent.getStringExtra("activityId");
		if (intent.hasExtra("groupId")) {
			Bundle b = intent.getExtras();
			if (null != b) {
				groupId = (String) b.get("groupId");
			}
		}

		if (intent.hasExtra("groupName")) {
			Bundle b = intent.getExtras();
			if (null != b) {
				groupName = (String) b.get("groupName");
			}
		}
		if (intent.hasExtra("userdata")) {
			Bundle b = intent.getExtras();
			if (null != b) {
				userDataJson = b.getString("userdata");
				
				JSONObject json = parseJson(userDataJson);
				try {
					// The entry keyed by groupId describes the peer. Group entries carry "groupId"
					// and one-to-one entries carry "userId", which is why the prefix check chooses
					// the key.
					JSONObject portrait = json.getJSONObject(groupId);
					if(groupId.startsWith("g")){
						toUserId = portrait.getInt("groupId");
					}else{
						toUserId = portrait.getInt("userId");
					}
				
					toPortrait = portrait.getInt("portrait");
					toNickname = portrait.getString("nickname");
					this.header.setDefaultTitle(toNickname, "");

					// A zero id makes the screen read-only: it hides the input footer, the profile
					// button and the favor bar.
					if (toUserId == 0) {
						findViewById(R.id.im_chat_foot_ly).setVisibility(View.GONE);
						header.getmRightBtn().setVisibility(View.GONE);
						findViewById(R.id.favor_layout).setVisibility(View.GONE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// Without a conversation id nothing can be loaded or sent, so the screen shows a toast and
		// closes.
		if (TextUtils.isEmpty(groupId)) {
			Toast.makeText(getApplicationContext(),
					R.string.toast_group_id_error, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (TextUtils.isEmpty(groupName)) {
				groupName = groupId;
			}
			// First history page: offset pageSize * pageIndex = 20 * 0 = 0, count 20. Both are
			// passed as strings because the task takes String parameters.
			loadState = 1;
			new IMListyncPageTask().executeOnExecutor(MusicApplication.listExecutor,
					groupId, String.format("%d", pageSize * pageIndex),
					String.format("%d", pageSize));

		}
	}

	/**
	 * Called by PFSendCoinDialog with the chosen amount. It posts a coin present from the login
	 * user to the peer, and onRequestSuccess handles the reply under "renewalCoinRequestTag".
	 */
	@Override
	public void onPageSelected(int coin) {
		try {
			String url = PFInterface.coinPresentUrl();
			JSONObject json = new JSONObject();
			json.put("userId", AccountInfoManager.sharedManager().loginUserId());
			json.put("toUserId", toUserId);
			json.put("coin", coin);

			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url,
					json.toString(), "renewalCoinRequestTag",
					this));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by PFSendFlowDialog with the chosen gift id. It posts one gift to the peer, and
	 * onRequestSuccess handles the reply under "renewalRequestTag".
	 */
	@Override
	public void onDataLoaded(int id, String flower) {
		try {
			String url = PFInterface.giftPresentUrl();
			JSONObject json = new JSONObject();
			json.put("userId", AccountInfoManager.sharedManager().loginUserId());
			json.put("toUserId", toUserId);
			json.put("giftId", id);
			json.put("giftNum", 1);
			putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(),
					"renewalRequestTag", this));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends text to the conversation. The local Message2 and the ECMessage carry the same user
	 * data. When the SDK returns no id, only a toast is shown and nothing is stored. Otherwise the
	 * SDK id becomes the peer id, so the later send result finds this row. Empty content returns
	 * at once.
	 */
	public void sendTextMessage(String content, int sendState) {
		if (TextUtils.isEmpty(content)) {
			return;
		}
		Message2 msg = Message2.createOutgoing(1, 0,
				groupId);
		msg.setContent(content);
		msg.setExtJson(messageUserData());

		if (checkeDeviceHelper()) {
			try {
				ECMessage message2 = ECMessage
						.createECMessage(ECMessage.Type.TXT);
				ECTextMessageBody body = new ECTextMessageBody(
						content);
				message2.setBody(body);
				message2.setTo(groupId);
				message2.setUserData(messageUserData());

				String messageId = ECDevice.getECChatManager().sendMessage(
						message2, CCPHelper.getInstance());
				if (TextUtils.isEmpty(messageId)) {
					showCustomToast(R.string.toast_send_group_message_failed);
					msg.setSendState(2);
				} else {
					msg.setPeerId(messageId);
					IMDatabaseManager.getInstance().insertMessage(msg);
					// A positive sendState overrides the stored state right after insertion.
					// Callers in this screen pass 0, which leaves the stored state unchanged.
					if(sendState > 0){
						IMDatabaseManager.getInstance().updateMessageState(messageId, sendState);
					}
					addMessageToList(msg);
					broadcastImReceive();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Stores text locally without sending it and returns the stored message, or null when content
	 * is empty, the device check fails or the insert throws. It does not touch the adapter; the
	 * broadcast makes this screen's receiver reload the list.
	 */
	public Message2 saveTextMessage(String content, int sendState) {
		Message2 saved = null;
		if (TextUtils.isEmpty(content)) {
			return saved;
		}
		Message2 msg = Message2.createOutgoing(1, 0,
				groupId);
		msg.setContent(content);
		msg.setExtJson(messageUserData());

		if (checkeDeviceHelper()) {
			try {
				// local message id: server time plus class name
				String messageId = ServerTimeSync.currentServerTime() + PFChatActivity.class.getName();
				msg.setPeerId(messageId);
				IMDatabaseManager.getInstance().insertMessage(msg);
				if(sendState > 0){
					IMDatabaseManager.getInstance().updateMessageState(messageId, sendState);
				}
				broadcastImReceive();
				saved = msg;
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		return saved;
	}

	@Override
	public void onClick(View view) {
		// Dispatches on view id. Any view not matched below is treated as an error icon, whose
		// Integer tag getView sets to the position of a failed message.
		int id = view.getId();
		if (id == R.id.btn_send) {
			// Emoji in the input are converted by EmojiTextConverter before sending, and
			// whitespace-only input sends nothing.
			String content = EmojiTextConverter.convert(inputEdit.getText()
					.toString().trim());
			if (!TextUtils.isEmpty(content)) {
				sendInputText(content, true);
				inputEdit.setText("");
			}
		} else if (id == R.id.btn_take_work) {
			Intent intent = PFWorksActivity.newIntent(PFChatActivity.this,
					AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager()
							.loginUserNickname(), toUserId);
			startActivityForResult(intent, 13);
		} else if (id == R.id.btn_take_camera) {
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to a fixed image.jpg at the external storage root.
			// handleCameraResult reads cameraImageUri, not the returned intent, so a second
			// capture overwrites the first.
			cameraImageUri = Uri.fromFile(new File(Environment
					.getExternalStorageDirectory(), "image.jpg"));
			// 指定照片保存路径（SD卡）
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, requestCamera);
		} else if (id == R.id.btn_take_picture) {
			Intent intent = PhotoWallActivity.createIntent(this, true, 1, 1);
			// The picker result comes back as requestPicture and goes to handleMultiPhotoResult,
			// which uses only the first path.
			startActivityForResult(intent, requestPicture);
		} else if (id == R.id.btn_dashang) {
			PFSendCoinDialog sendFlowerDialog = new PFSendCoinDialog(this,
					this);
			sendFlowerDialog.show();
		} else if (id == R.id.btn_picture) {
			// Shrinks the chat list to 86 percent over 300 ms before the gift dialog opens; this
			// method does not scale it back.
			ObjectAnimator.ofPropertyValuesHolder(chatListView,
					PropertyValuesHolder.ofFloat("scaleX", 1f, 0.86f),
					PropertyValuesHolder.ofFloat("scaleY", 1f, 0.86f))
					.setDuration(300).start();
			PFSendFlowDialog sendFlowerDialog = new PFSendFlowDialog(this, this);
			sendFlowerDialog.show();
		} else {
			try {
				// A view whose tag is not an Integer, or a position that getItem rejects, throws;
				// the catch below swallows it.
				Integer tag = (Integer) view.getTag();
				if (null != adapter && null != adapter.getItem(tag)) {
					resendPosition = tag;
					DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resendPosition = -1;
						}
					};

					// A confirmed dialog resends the message at resendPosition, and a cancelled
					// one resets it to -1.
					showAlertDialog("提示", "重新发送?",
							new OnEnsureListener() {
								@Override
								public void ensure(boolean ok) {
									if (ok) {
										if (resendPosition != -1) {
											resendMessage(resendPosition);
										}
									} else {
										resendPosition = -1;
									}
								}
							});

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Overridable step between the send button and sending; here it sends the text with state 0.
	 */
	protected void sendInputText(String content, boolean focusInput) {
		sendTextMessage(content, 0);
	}

	/**
	 * Resends the adapter item at position, chosen by direction: 1 as text, 3 as voice from its
	 * file path, 5 as a picture through PFPictureMessageSender with its stored content and ext
	 * JSON. Any other direction leaves the id empty and takes the failure path. Text and voice
	 * resends carry the current user data, not the stored one.
	 */
	public void resendMessage(int position) {
		if (null != adapter && null != adapter.getItem(position)) {
			Message2 msg = adapter.getItem(position);
			String messageId = null;
			try {
				if (checkeDeviceHelper()) {
					if (msg.getDirection() == 1) {
						ECMessage message2 = ECMessage.createECMessage(ECMessage.Type.TXT);
						message2.setTo(groupId);
						ECTextMessageBody body = new ECTextMessageBody(
								msg.getContent());
						message2.setBody(body);
						message2.setUserData(messageUserData());
						messageId = ECDevice.getECChatManager().sendMessage(
								message2, CCPHelper.getInstance());
					} else if (msg.getDirection() == 3) {
						ECMessage message2 = ECMessage
								.createECMessage(ECMessage.Type.VOICE);
						ECVoiceMessageBody body = new ECVoiceMessageBody(
								msg.getFileUrl());
						message2.setBody(body);
						message2.setTo(groupId);
						message2.setUserData(messageUserData());

						messageId = ECDevice.getECChatManager().sendMessage(
								message2, CCPHelper.getInstance());
					}else if(msg.getDirection() == 5){
						messageId = PFPictureMessageSender.getInstance().sendPicture(context, groupId, msg.getContent() , msg.getExtJson());
					}
				}
				// In both outcomes the row is deleted under its old peer id and inserted again. On
				// failure it keeps that id with state 2. On success it takes the new SDK id with
				// state 0, so the coming send result matches it.
				if (TextUtils.isEmpty(messageId)) {
					showCustomToast(R.string.toast_send_group_message_failed);

					IMDatabaseManager.getInstance().deleteMessage(msg.getPeerId());
					msg.setSendState(2);
					IMDatabaseManager.getInstance().insertMessage(msg);
					adapter.notifyDataSetChanged();
					broadcastImReceive();
				} else {
					IMDatabaseManager.getInstance().deleteMessage(msg.getPeerId());
					msg.setPeerId(messageId);
					msg.setSendState(0);
					IMDatabaseManager.getInstance().insertMessage(msg);
					adapter.notifyDataSetChanged();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores the speaker mode, marks the conversation read on a background thread, and refreshes
	 * the permission so the favor bar and call checks stay current.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SpeakerManager.getInstance().applyMode(this, speakerMode);
		markMessagesRead();
		loadPermission();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean actioned = true;
		// Volume keys adjust the stream that is currently used for playback.
		AudioManager am = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
		// Volume keys act on the music stream in normal mode and on the voice-call stream in
		// speaker mode, matching the stream playVoice plays on. Other keys go to the default
		// handler.
		int stream = !this.speakerMode ?  AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
		// Each press moves about a seventh of the range, at least 1. A maximum of 15 gives steps
		// of 2; a maximum of 5 gives 0, which is raised to 1.
		int soundUnit = am.getStreamMaxVolume(stream) / 7;
		if(soundUnit == 0){
			soundUnit = 1;
		}
		int curVolume = am.getStreamVolume(stream);
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			am.setStreamVolume(stream, curVolume - soundUnit,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			am.setStreamVolume(stream, curVolume + soundUnit,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		}else{
			actioned = super.onKeyDown(keyCode, event);
		}

		return actioned;
	}

	/**
	 * Marks the whole session read with state 1 on a new thread, keeping the database work off the
	 * caller's thread.
	 */
	private void markMessagesRead() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					IMDatabaseManager.getInstance().markSessionRead(groupId,
							1);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		// A handler that drops the results frees this screen; a null one would make CCPHelper
		// hold the main thread waiting for a handler.
		if (CCPHelper.getInstance().getHandler() == messageHandler) {
			CCPHelper.getInstance().setHandler(new Handler());
		}
		// After the base teardown, any recording is stopped and discarded. The adapter and handler
		// references are then dropped, so no row or callback keeps using this screen.
		super.onDestroy();

		stopVoiceRecord(true);
		
		adapter = null;
		if (messageHandler != null) {
			messageHandler = null;
		}
	}
	
	/**
	 * Leaving the screen cancels any recording in progress instead of sending it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopVoiceRecord(true);
	}

	/**
	 * Posts the chosen music share from the login user to the peer; onRequestSuccess handles the
	 * reply under "tag_share_work".
	 */
	protected void shareMusic(String musicId) {
		String url = PFInterface.musicShareUrl();
		JSONObject json = new JSONObject();
		try {
			json.put("musicId", musicId);
			json.put("userId", AccountInfoManager.sharedManager().loginUserId());
			json.put("toUserId", toUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, json.toString(),
						"tag_share_work", this));
	}

	/**
	 * Resolves the picked content URI to a file path through the media DATA column when available
	 * and keeps the original URI otherwise. The image is compressed on imageExecutor, and the
	 * picture is sent only when compression yields a path.
	 */
	private void handleGalleryResult(Intent data) {
		Uri selectedImageUri = data.getData();
		String imagePath = null;

		Cursor cursor = managedQuery(selectedImageUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int column_index = cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			imagePath = column_index < 0 ? null : cursor.getString(column_index);
			if (imagePath != null) {
				selectedImageUri = Uri.fromFile(new File(imagePath));
			}
		}

		putAsyncTask(new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			
			@Override
			public void onResult(BitmapCompressTask.CompressBean bean) {
				dismissLoadingDialog();
				if(bean.path != null){
					sendPictureMessage(bean);
				}
			}
		}).executeOnExecutor(MusicApplication.imageExecutor,
				selectedImageUri));
	}
	
	/**
	 * The capture intent carries no image here; the photo is read from cameraImageUri, where the
	 * camera was told to write.
	 */
	private void handleCameraResult(Intent data) {
		putAsyncTask(new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			
			@Override
			public void onResult(BitmapCompressTask.CompressBean bean) {
				dismissLoadingDialog();
				if(bean.path != null){
					sendPictureMessage(bean);
				}
			}
		}).executeOnExecutor(MusicApplication.imageExecutor,
				cameraImageUri));
	}
	
	/**
	 * Only result code 100 means photos were chosen, and only the first path is compressed and
	 * sent.
	 */
	private void handleMultiPhotoResult(Intent data) {
		int code = data.getIntExtra("code", -1);
		if (code == 100) {
			ArrayList<String> list = data.getStringArrayListExtra("paths");
			String filePath = list.get(0);
			Uri selectedImageUri = Uri.fromFile(new File(filePath));
			
			putAsyncTask(new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
				
				@Override
				public void onResult(BitmapCompressTask.CompressBean bean) {
					dismissLoadingDialog();
					if(bean.path != null){
						sendPictureMessage(bean);
					}
				}
			}).executeOnExecutor(MusicApplication.imageExecutor,
					selectedImageUri));
		}
		
	}

	/**
	 * Sends a picture. Its user data comes from pictureUserData (msg_type 2), its content is the
	 * img_info JSON with id 0, and the sender's returned id becomes the peer id of the stored row.
	 * The row is stored and shown, with no broadcast.
	 */
	protected void sendPictureMessage(BitmapCompressTask.CompressBean bean) {
		Message2 msg = Message2.createOutgoing(5, 0,
				groupId);
		try {
			String extJson = pictureUserData();
			String imagePath = buildImageMessageJson(bean.path, bean.width, bean.height, 0);
			lastSentMessageId = PFPictureMessageSender.getInstance().sendPicture(context, groupId, imagePath, extJson);
			msg.setPeerId(lastSentMessageId);
			
			msg.setContent(imagePath);
			msg.setExtJson(extJson);
			IMDatabaseManager.getInstance().insertMessage(msg);
			addMessageToList(msg);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Successful results from the gallery, camera and photo picker return after their own
		// handlers and never reach the file-sending path below.
		if (resultCode == RESULT_OK) {
			if (requestCode == requestFile) {
				handleGalleryResult(data);
				return;
			} else if (requestCode == requestCamera) {
				handleCameraResult(data);
				return;
			} else if (requestCode == requestPicture) {
				handleMultiPhotoResult(data);
				return;
			}
		}

		// The works picker returns the chosen music id, which is shared through the server instead
		// of being sent as a message.
		if(requestCode == 13){
			if (resultCode == RESULT_OK) {
				String music_id = data.getStringExtra("share_music_id");
				shareMusic(music_id);
			}			
		}else if (requestCode == 11 ? resultCode == RESULT_OK : data != null) {
			String filePath = null;
			String fileName = null;
			switch (requestCode) {
			case 11:
				// Code 11 sends cameraFile only when it exists; otherwise nothing happens.
				if (cameraFile != null && cameraFile.exists()) {
					filePath = cameraFile.getAbsolutePath();
				} else {
					return;
				}
				break;
			case 12:
				// The file name and path come from the "file_name" and "file_url" extras; a
				// missing "file_url" leads to the toast below.
				if (data.hasExtra("file_name")) {
					Bundle b = data.getExtras();
					if (null != b) {
						fileName = b
								.getString("file_name");
					}
				}
				if (data.hasExtra("file_url")) {
					Bundle b = data.getExtras();
					if (null != b) {
						filePath = b
								.getString("file_url");
					}
				}
				break;
			case 13:
				if (resultCode != RESULT_OK) {
					return;
				}
				// copy the picked content into a local file
				try {
					FileInputStream input = getContentResolver()
							.openAssetFileDescriptor(data.getData(), "r").createInputStream();
					File file = DownloadStatusHelper.createTempFile();
					FileOutputStream output = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					while (true) {
						int read = input.read(buffer);
						if (read <= 0) {
							break;
						}
						output.write(buffer, 0, read);
					}
					input.close();
					output.close();
					fileName = file.getName();
					filePath = file.getAbsolutePath();
				} catch (IOException e) {
				}
				break;
			default:
				break;
			}

			// Without a path there is nothing to send, so only a toast is shown.
			if (TextUtils.isEmpty(filePath)) {
				Toast.makeText(this, R.string.toast_file_exist,
						Toast.LENGTH_SHORT).show();
			} else {
				// Without a supplied name, the last segment of the path is used, so
				// "/sdcard/a/b.amr" gives "b.amr".
				if (TextUtils.isEmpty(fileName))
					fileName = new File(filePath).getName();

				Message2 msg = Message2.createOutgoing(2, 0,
						groupId);
				msg.setContent(fileName);
				msg.setFileUrl(filePath);
				// An amr extension turns the message into a voice message (direction 3) sent with
				// a voice body; every other extension goes as a file body. The extension itself is
				// stored in the md5 field.
				String fileExt = MediaUtils.getFileExtension(fileName);
				if ("amr".equals(fileExt))
					msg.setDirection(3);
				msg.setFileMd5(fileExt);

				if (checkeDeviceHelper()) {
					try {
						String messageId;
						if ("amr".equals(fileExt)) {

							ECMessage message2 = ECMessage
									.createECMessage(ECMessage.Type.VOICE);
							ECVoiceMessageBody body = new ECVoiceMessageBody(
									filePath);
							message2.setTo(groupId);
							message2.setUserData(messageUserData());
							message2.setBody(body);
							messageId = ECDevice.getECChatManager()
									.sendMessage(message2,
											CCPHelper.getInstance());
						} else {
							ECMessage message2 = ECMessage
									.createECMessage(ECMessage.Type.FILE);
							ECFileMessageBody fileBody = new ECFileMessageBody();
							fileBody.setLocalUrl(filePath);
							message2.setTo(groupId);
							message2.setBody(fileBody);
							message2.setUserData(messageUserData());
							messageId = ECDevice.getECChatManager()
									.sendMessage(message2,
											CCPHelper.getInstance());
						}

						msg.setPeerId(messageId);
						IMDatabaseManager.getInstance().insertMessage(msg);
						msg.setExtJson(messageUserData());
						addMessageToList(msg);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * The first message creates the adapter with itself as the live list. Later ones are appended:
	 * insert maps the whole-list position getCount() to the end of the live list. The list then
	 * scrolls to the end.
	 */
	private void addMessageToList(Message2 msg) {
		if (null == adapter) {
			List<Message2> messageList = new ArrayList<Message2>();
			messageList.add(msg);
			adapter = new IMGroupChatItemAdapter(messageList, null);
			chatListView.setAdapter(adapter);
			int index = Math.max(0, adapter.getCount() - 1);
			chatListView.setSelection(index);
		} else {
			adapter.insert(msg, adapter.getCount());
		}
		chatListView.setSelection(chatListView.getCount());
	}

	/**
	 * Sent with the same action that this screen registers in onCreate. With a groupId and no
	 * messageId, the receiver runs a full refresh of this conversation, and any other screen
	 * listening for the action is notified too.
	 */
	private void broadcastImReceive() {
		Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
		intent.putExtra("groupId", groupId);
		sendBroadcast(intent);
	}

	/**
	 * Group rows take the sender's portrait from the ext JSON entry keyed by the sender's account;
	 * one-to-one rows all use the peer's portrait. A malformed ext JSON falls back to toPortrait.
	 */
	protected int getMessagePortrait(Message2 msg) {
		if (groupId.startsWith("g")) {
			String extJson = msg.getExtJson();
			
			try {
				JSONObject json = new JSONObject(extJson);
				JSONObject portrait = json.optJSONObject(msg.getAccount());
				return portrait.optInt("portrait");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return toPortrait;
	}

	/**
	 * Hook called after IMListyncTask replaces the live list; it does nothing here.
	 */
	protected void onMessagesLoaded() {
	}

	@Override
	protected void onReceiveBroadcast(Intent intent) {
		super.onReceiveBroadcast(intent);
		if (null != intent) {
			// Receive and delete broadcasts matter only for this conversation's id. One with a
			// messageId appends that conversation's unread messages, and one without reloads the
			// live list.
			if ("com.almefen.demo.INTENT_IM_RECIVE".equals(intent.getAction())
					|| "com.almefen.demo.INTENT_DELETE_GROUP_MESSAGE".equals(intent.getAction())) {
				if (intent.hasExtra("groupId")) {
					String gid = intent
							.getStringExtra("groupId");
					String messageId = null;
					if (intent.hasExtra("messageId")) {
						messageId = intent
								.getStringExtra("messageId");
					}
					if (!TextUtils.isEmpty(gid) && gid.equals(groupId)) {
						if (TextUtils.isEmpty(messageId)) {
							new IMListyncTask()
									.executeOnExecutor(MusicApplication.listExecutor, groupId);
						} else {
							new IMListyncTask().executeOnExecutor(MusicApplication.listExecutor,
									groupId, messageId);
						}
					}
				}
			} else if ("NOTIFICATION_PICUTRE_MESSAGE".equals(intent.getAction())) {
				// A picture notification marks the named message failed (state 2) in the adapter,
				// then reloads the live list.
				String messageId = intent.getStringExtra("messageId");
				adapter.updateMessageState(messageId, 2);
				new IMListyncTask().executeOnExecutor(MusicApplication.listExecutor,
						groupId);

			} else if ("com.almefen.demo.INTENT_REMOVE_FROM_GROUP".equals(intent.getAction())) {
				finish();
			}
		}
	}

	/**
	 * Loads one page of older history with parameters (groupId, offset, count) as strings. Results
	 * are prepended, ahead of the rows already shown.
	 */
	class IMListyncPageTask extends
	AsyncTask<String, Void, ArrayList<Message2>> {
		
		boolean isReceiveNewMessage = false;
		
		@Override
		protected ArrayList<Message2> doInBackground(String... params) {
			if(null != params && params.length > 2){
				try {
					return IMDatabaseManager.getInstance().getMessagesPage(
							params[0],
							Integer.valueOf(params[1]),
							Integer.valueOf(params[2]),
							sessionId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Message2> result) {
			super.onPostExecute(result);
			if (null != result && !result.isEmpty()) {
				// A full page advances pageIndex. A shorter page sets pageSize to 0, so later
				// pulls ask for 0 rows at offset 0.
				if(result.size() == pageSize){
					pageIndex = pageIndex +1;
				}else{
					// last page reached
					pageSize = 0;
				}
				
				// On the first load the page becomes the history list and the view jumps to its
				// last row.
				if (null == adapter) {
					adapter = new IMGroupChatItemAdapter(null, result);
					chatListView.setAdapter(adapter);
					chatListView.setSelection(result.size() -1);
				} else {
					// With normal transcript mode, prepending does not force a scroll to the
					// bottom; insertList then keeps the previous first row in view.
					chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
					adapter.insertList(result);
				}
			}
			// The refresh spinner stops whatever the result, including an empty or failed load.
			refreshLayout.setRefreshing(false);
		}
	}

	/**
	 * With one parameter it marks the session read and loads the messages returned for the session
	 * key, replacing the live list. With two parameters it fetches the unread messages, marks them
	 * read (state 1) and appends them.
	 */
	class IMListyncTask extends
			AsyncTask<String, Void, ArrayList<Message2>> {
		boolean isReceiveNewMessage = false;
		@Override
		protected ArrayList<Message2> doInBackground(String... params) {
			if (null != params && params.length > 0) {
				try {
					if(params.length > 1 ){
						ArrayList<Message2> messageList = IMDatabaseManager.getInstance().getUnreadMessages(params[0]);
						IMDatabaseManager.getInstance().markMessagesRead(messageList, 1);
						
						isReceiveNewMessage = true;
						return messageList;
					}else{
						
						markMessagesRead();
						
						return IMDatabaseManager.getInstance().getMessagesAfter(
								params[0],
								sessionId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Message2> result) {
			super.onPostExecute(result);
			if (null != result && !result.isEmpty()) {
				// New unread messages are appended only when an adapter exists; without one they
				// fall through and create it.
				if (isReceiveNewMessage && adapter != null) {
					for (Message2 msg : result) {
						adapter.insert(msg, adapter.getCount());
					}
				} else {
					if (null == adapter) {
						adapter = new IMGroupChatItemAdapter(result, null);
						chatListView.setAdapter(adapter);
					} else {
						adapter.freshList(result);
					}
					int index = Math.max(0, adapter.getCount() - 1);
					chatListView.setSelection(index);
					
					Message2 lastMessage = result.get(result.size() -1);
					
					onMessagesLoaded();
				}
			} else if(null == result){
				if(null == adapter || adapter.getCount() <= 0){
					adapter = null;

					chatListView.setAdapter(null);
					showUserGuide();
				}
			}
		}
	}

	@Override
	protected void initViews() {
		ViewHelper.setAlpha(findViewById(R.id.favor_layout), .8f);
		
		final View activityRootView = findViewById(R.id.im_root); 
		// Infers the soft keyboard from the gap between the root view and the visible frame. A
		// 1920 px root with a 1100 px visible frame gives a gap of 820, above the 100 px
		// threshold. On the first frame the keyboard appears, the list jumps to its last row.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			boolean showInput = false;
			
			@Override
			public void onGlobalLayout() {
				
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				int screenHeight = activityRootView.getRootView().getHeight();
				int heightDiff = screenHeight - (r.bottom - r.top);
				if (heightDiff > 100){ // if more than 100 pixels, its probably a keyboard...
					if(!showInput){
						if(null != chatListView && null != adapter){
							chatListView.setSelection(adapter.getCount() -1);
						}
					}
					showInput = true;
						
				}else if(showInput){
					showInput = false;
				}
			}
		});

		noticeTips = (TextView) findViewById(R.id.notice_tips);
		noticeTips.setVisibility(View.GONE);
		chatListView = (ListView) findViewById(R.id.im_chat_list);
		// Always-scroll mode keeps the newest row in view when rows are added; IMListyncPageTask
		// switches it to normal before prepending history.
		chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
		header = (PFHeader) findViewById(R.id.chat_header);
		header.setListener(this);
		header.setDefaultTitle("消息", "");
		header.getmRightBtn().setText("Ta主页");
		inputEdit = (EmojiEditText) findViewById(R.id.et_sendmessage);
		editLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
		voiceModeButton = findViewById(R.id.btn_set_mode_voice);
		sendButton = findViewById(R.id.btn_send);
		buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		moreButton = (Button) findViewById(R.id.btn_more);
		moreLayout = findViewById(R.id.more);
		
		// Focusing the input closes the more panel and its buttons. Padding is reset after each
		// background change because setBackgroundResource applies the drawable's own padding.
		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editLayout.setBackgroundResource(R.drawable.bg_pinglun_kuang_1_hd);
					moreLayout.setVisibility(View.GONE);
					buttonContainer.setVisibility(View.GONE);
				} else {
					editLayout.setBackgroundResource(R.drawable.bg_pinglun_kuang_hd);
				}
				editLayout.setPadding(0, 0, 0, 0);
			}
		});
		
		inputEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				editLayout.setBackgroundResource(R.drawable.bg_pinglun_kuang_1_hd);
				editLayout.setPadding(0, 0, 0, 0);
				moreLayout.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
			}
		});
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressLabel = (TextView) findViewById(R.id.progress_label);
		recordButton = (ImageView) findViewById(R.id.btn_get_recored);
		recordingContainer = findViewById(R.id.recording_container);
		// The recording overlay stays invisible until updateRecordingUi first runs.
		recordingContainer.setVisibility(View.INVISIBLE);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		cancelHintView = (TextView) findViewById(R.id.mVoiceRcdHitCancelView);
		recordHintView = (TextView) findViewById(R.id.mVoiceRcdHitView);
	}

	@Override
	protected void initEvents() {
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The session key must be set before any load task runs; onCreate calls this before
		// readIntentExtras starts the first one.
		sessionId = DownloadStatusHelper.getSessionKey();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Pull-to-refresh loads the next older page, using the offset from the full pages already
		// loaded.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				new IMListyncPageTask()
				.executeOnExecutor(MusicApplication.listExecutor,
						groupId,
						String.format("%d", pageIndex * pageSize),
						String.format("%d", pageSize));
			}
		});
		
		// Holding the record button records. Moving past its left or right edge, or more than 40
		// px above it, shows the cancel hint. Releasing while that hint is visible discards the
		// recording; releasing elsewhere sends it.
		recordButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cancelHintView.setVisibility(View.INVISIBLE);
					recordHintView.setVisibility(View.INVISIBLE);
					try {
						startVoiceRecord();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (RuntimeException e) {
						// A RuntimeException while starting to record shows a toast; an
						// IOException is only logged.
						Toast.makeText(PFChatActivity.this.getApplicationContext(), "录音错误", Toast.LENGTH_SHORT).show();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// finger moved off the button: releasing now cancels
					if (event.getX() <= 0
							|| event.getY() <= -40
							|| event.getX() >= recordButton.getWidth()) {
						cancelHintView.setVisibility(View.VISIBLE);
						recordHintView.setVisibility(View.INVISIBLE);
					} else {
						cancelHintView.setVisibility(View.INVISIBLE);
						recordHintView.setVisibility(View.VISIBLE);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopVoiceRecordOnRelease();
					recordState = "listen";
					cancelHintView.setVisibility(View.INVISIBLE);
					recordHintView.setVisibility(View.INVISIBLE);
					break;
				}
				
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// When the chat was opened from the peer's profile, going back returns there instead of
		// stacking a second profile screen. Otherwise the profile opens and records this screen as
		// its origin.
		if (toUserId > 0) {
			if(!TextUtils.isEmpty(lastActivity) && lastActivity.equals(PersonalInfoActivity.class.getName())){
				onBackPressed();
			}else{
				Intent intentInfo = PersonalInfoActivity.buildIntent(this, toUserId, toNickname);
				intentInfo.putExtra("activityId", PFChatActivity.class.getName());
				startActivity(intentInfo);
			}
		}
	}
	
	/**
	 * Opens a sender's profile, recording this screen as the origin; ids of 0 or below are
	 * ignored.
	 */
	public void openUserInfo(int userId, String nickname){
		if (userId > 0) {
			Intent intentInfo = PersonalInfoActivity.buildIntent(this, userId, nickname);
			intentInfo.putExtra("activityId", PFChatActivity.class.getName());
			startActivity(intentInfo);
		}
	}

	/**
	 * Handles the replies to the gift, coin and share requests. A "favor" value may raise the
	 * favor bar. With "isLocalMsg" equal to "1" the returned text is sent as a message; otherwise
	 * it is only stored as already sent (state 1). A missing text field falls back to the tag
	 * string itself.
	 */
	@Override
	public void onRequestSuccess(
			RoboSpiceInstance roboSpiceInstance,
			String result,
			String message) {
		dismissLoadingDialog();
		try {
			JSONObject json = new JSONObject(result);
			int errorCode = json.optInt("errorCode");
			if (errorCode == 0) {
				if(json.has("favor") && !json.isNull("favor")){
					String favorString = json.optString("favor");
					updateFavor(favorString);
				}

				if (roboSpiceInstance.getTag().equals("renewalRequestTag")) {
					if(json.has("giftMsg") && json.has("isLocalMsg") && json.optString("isLocalMsg").equals("1")){
						String giftMsg = json.optString("giftMsg", roboSpiceInstance.getTag());
						sendTextMessage(giftMsg, 0);
					}else{
						String giftMsg = json.optString("giftMsg", roboSpiceInstance.getTag());
						saveTextMessage(giftMsg, 1);
					}
					
				} else if (roboSpiceInstance.getTag().equals("renewalCoinRequestTag")) {
					if(json.has("rewardMsg") && json.has("isLocalMsg") && json.optString("isLocalMsg").equals("1")){
						String coinMsg = json.optString("rewardMsg", roboSpiceInstance.getTag());
						sendTextMessage(coinMsg, 0);
					}else{
						String coinMsg = json.optString("rewardMsg", roboSpiceInstance.getTag());
						saveTextMessage(coinMsg, 1);
					}

				}
				else if (roboSpiceInstance.getTag().equals("tag_share_work")) {
					if(json.has("shareMsg") && json.has("isLocalMsg") && json.optString("isLocalMsg").equals("1")){
						String shareMsg = json.optString("shareMsg", roboSpiceInstance.getTag());
						sendTextMessage(shareMsg, 0);
					}else{
						String shareMsg = json.optString("shareMsg", roboSpiceInstance.getTag());
						saveTextMessage(shareMsg, 1);
					}
				}
			}else if(errorCode != 5){
				onRequestFailed(roboSpiceInstance, message);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(roboSpiceInstance, message);
		}
	}
	
	/**
	 * Only raises the favor: with a current favor of 30, a reply of 35 updates the bar and 25 is
	 * ignored. A non-numeric value throws NumberFormatException.
	 */
	private void updateFavor(String favor){
		if(permission != null && !TextUtils.isEmpty(favor) && (Integer.valueOf(favor) > permission.getFavor())){
			permission.favor = favor;
			updateFavorView();
		}
	}

	/**
	 * Closes the loading dialog and shows a failure toast for every request that reports here.
	 */
	@Override
	public void onRequestFailed(
			RoboSpiceInstance roboSpiceInstance,
			String message) {
		dismissLoadingDialog();
		showCustomToast("发送失败");
	}

	/**
	 * Copies the userdata JSON and removes any params, msg_type and msg_data keys. Once the
	 * permission is loaded, it adds params holding the favor object and is_local_notification 1.
	 * If the JSON cannot be parsed, userDataJson is returned as it is, which is "" before the
	 * extras are read.
	 */
	private String messageUserData() {
		String json = userDataJson;
		
		try {
			JSONObject jObject = new JSONObject(userDataJson);
			
			if (jObject.has("params")) {
				jObject.remove("params");
			}
			if (jObject.has("msg_type")) {
				jObject.remove("msg_type");
			}
			if (jObject.has("msg_data")) {
				jObject.remove("msg_data");
			}
			
			JSONObject messageParams = new JSONObject();
			if(null != permission){
				messageParams.put("favor", favorJson(permission.favor, permission.callFavor));
				messageParams.put("is_local_notification", 1);
				
				jObject.put("params", messageParams);
			}
			
			json = jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Builds {"cur_favor":..,"call_favor":..}, the same keys ParamsFavor reads back.
	 */
	private JSONObject favorJson(String favor, String favorMax) {
		JSONObject json = new JSONObject();
		try {
			json.put("cur_favor", favor);
			json.put("call_favor", favorMax);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Same steps as messageUserData, then sets msg_type to 2 so the stored and sent picture is
	 * marked as a picture message.
	 */
	private String pictureUserData() {
		String json = userDataJson;
		
		try {
			JSONObject jObject = new JSONObject(userDataJson);
			
			if (jObject.has("params")) {
				jObject.remove("params");
			}
			if (jObject.has("msg_type")) {
				jObject.remove("msg_type");
			}
			if (jObject.has("msg_data")) {
				jObject.remove("msg_data");
			}
			
			JSONObject messageParams = new JSONObject();
			if(null != permission){
				messageParams.put("favor", favorJson(permission.favor, permission.callFavor));
				messageParams.put("is_local_notification", 1);

				jObject.put("params", messageParams);
			}
			
			jObject.put("msg_type", 2);
			
			json = jObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Returns null instead of throwing when the text is not a JSON object.
	 */
	protected JSONObject parseJson(String json){
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObject;
	}
	
	/**
	 * Tries to hide the keyboard only when a view has focus and the window's soft input mode is
	 * not the hidden state. The returned result lets onBackPressed consume the back key when
	 * something was hidden.
	 */
	private boolean hideKeyboard() {
		if ((getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
				&& (getCurrentFocus() != null)) {
			return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}
		return false;
	}

	/**
	 * Toggles the more panel. Opening it hides the keyboard and clears input focus first, so the
	 * two do not overlap.
	 */
	public void more(View view) {
		if (moreLayout.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideKeyboard();
			inputEdit.clearFocus();
			moreLayout.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.VISIBLE);
		} else {
			moreLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Back closes the more panel first, then the keyboard, and leaves the screen only when neither
	 * was open.
	 */
	@Override
	public void onBackPressed() {
		if (moreLayout.getVisibility() == View.VISIBLE) {
			moreLayout.setVisibility(View.GONE);
			inputEdit.clearFocus();
		} else if (hideKeyboard()) {
			inputEdit.clearFocus();
		} else {
			super.onBackPressed();
		}
	}

	public void editClick(View v) {
		chatListView.setSelection(chatListView.getCount() - 1);
		if (moreLayout.getVisibility() == View.VISIBLE) {
			moreLayout.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Parses the call price as a float, with an empty price counting as 0, and compares it to the
	 * coin balance. A price of "2.5" against a balance of 2 returns false and offers the top-up
	 * screen.
	 */
	private boolean checkCoinEnough(String price){
		float  callPrice = 0;
		if(!TextUtils.isEmpty(price)){
			callPrice = Float.valueOf(price);
		}
		boolean res = true;
		if(AccountInfoManager.sharedManager().userPropertyCoin() < callPrice){
			res = false;
			String content = String.format("您的约豆不足,无法进行通话,快去充值吧");
			
			showAlertDialog("提示", content, "去充值", new OnEnsureListener() {
				
				@Override
				public void ensure(boolean ok) {
					if(ok){
						startActivity(new Intent(PFChatActivity.this, PFInsertCoinActivity.class));
					}
				}
			}); 
		}
		
		return res;
	}

	/**
	 * Starts a call only when the network is up, the permission is loaded, the peer is not
	 * blocked, the permission allows calls and the coins cover the price; each failure shows its
	 * own toast.
	 */
	public void setModeVoice(View view) {
		if(!NetworkUtils.isNetworkAvailable(this)){
			showCustomToast("网络不通畅,请检查网络稍后再试");
			return;
		}else if (permission == null) {
			showCustomToast("积满亲密度或相互关注才能通话哦");
		} else {
			if (permission.isBlack()) {
				showCustomToast(getBlackStateText());
			} else if (permission.isCallAble()) {
				if(NetworkUtils.isNetworkAvailable(this)){
					if(checkCoinEnough(permission.callPrice)){
						startCallOut("");
					}
				}else{
					showCustomToast("网络不通畅,请检查网络稍后再试");
				}
			} else {
				showCustomToast("积满亲密度或相互关注才能通话哦");
			}
		}
	}

	
	/**
	 * Block state 1 or 3 and state 2 each get their own text; any other state, or a missing
	 * permission or friendship, keeps the default failure text.
	 */
	private String getBlackStateText() {
		String content = "发送失败";
		if (null != permission && null != permission.friendship) {
			int state = permission.friendship.getBlackState();
			if (state == 1 || state == 3) {
				content = "Ta已经被你拉黑";
			} else if (state == 2) {
				content = "你已经被Ta拉黑";
			}
		}
		return content;
	}

	protected void showUserGuide() {
		View guideLayout =findViewById(R.id.user_guide_layout);
		guideLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideUserGuideTips(View view) {
		View guideLayout =findViewById(R.id.user_guide_layout);
		guideLayout.setVisibility(View.GONE);
	}
	
	public void showFavorUsage(View view) {
		// Shown only when the loaded permission carries non-empty tips text.
		if(null != permission && !TextUtils.isEmpty(permission.favorTips)){
			FavorUsageDialog.Builder builder = new FavorUsageDialog.Builder(this);
			
			builder.setTitle("亲密度说明");
			builder.setContent(permission.favorTips);
			builder.setSingleButton("我知道了", null);
			builder.create().show();
		}
		
	}

	/**
	 * Lists history followed by live messages. Older pages go into historyMsg, and loaded or sent
	 * messages go into iChatMsg. With 20 history rows and 3 live rows, position 21 is iChatMsg[1].
	 */
	class IMGroupChatItemAdapter extends BaseAdapter {
		public List<Message2> iChatMsg;
		public List<Message2> historyMsg;
		LayoutInflater mInflater;
		private static final int TYPE_TEXT = 0;
		private static final int TYPE_TIPS = 1;
		private static final int TYPE_PICKTURE = 2;
		private static final int TYPE_COUNT = 3;
		
		public IMGroupChatItemAdapter(List<Message2> imessage,
				List<Message2> hmessage) {
			if (null != imessage) {
				this.iChatMsg = imessage;
			} else {
				this.iChatMsg = new ArrayList<Message2>();
			}

			if (null != hmessage) {
				this.historyMsg = hmessage;
			} else {
				this.historyMsg = new ArrayList<Message2>();
			}

			mInflater = getLayoutInflater();
		}

		/**
		 * Marks the first row with this peer id, searching the live list before history, and
		 * refreshes the list only when a row matched.
		 */
		public void updateMessageState(String peerId, int sendState) {
			boolean updated = false;
			for (Message2 msg : iChatMsg) {
				if (TextUtils.equals(msg.getPeerId(), peerId)) {
					msg.setSendState(sendState);
					updated = true;
					break;
				}
			}

			if (!updated) {
				for (Message2 msg : historyMsg) {
					if (TextUtils.equals(msg.getPeerId(), peerId)) {
						msg.setSendState(sendState);
						updated = true;
						break;
					}
				}
			}

			if (updated) {
				this.notifyDataSetChanged();
			}
		}

		/**
		 * Replaces only the live list; history rows stay ahead of it.
		 */
		public void freshList(List<Message2> nList) {
			this.iChatMsg = nList;
			this.notifyDataSetChanged();
		}

		/**
		 * Prepends a page and selects its size, so the row that was first stays in view.
		 * Prepending 20 rows selects position 20.
		 */
		public void insertList(List<Message2> nList) {
			historyMsg.addAll(0, nList);
			
			this.notifyDataSetChanged();
			chatListView.setSelection(nList.size());
		}

		/**
		 * location is a whole-list position and is converted to a live-list index. With 20 history
		 * and 3 live rows, location 23 becomes index 3, an append.
		 */
		public void insert(Message2 msg, int location) {
			if (null != historyMsg) {
				location = location - historyMsg.size();
			}

			iChatMsg.add(location, msg);
			this.notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}
		
		@Override
		public int getCount() {
			return (null != iChatMsg ? iChatMsg.size() : 0)
					+ (null != historyMsg ? historyMsg.size() : 0);
		}

		@Override
		public Message2 getItem(int position) {
			if (position < historyMsg.size()) {
				return historyMsg.get(position);
			} else {
				return iChatMsg.get(position - historyMsg.size());
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Rows with no ext JSON are text. Otherwise the typed message decides: Type_Insert gives a
		 * tip row, Type_Image a picture row, and every other type a text row.
		 */
		@Override
		public int getItemViewType(int position) {
			Message2 msg = getItem(position);
			
			int type = TYPE_TEXT;
			if(!TextUtils.isEmpty(msg.getExtJson())){
				new Gson();
				Log.i("tag_share_work", "msg: "+msg.getContent());
				
				if(msg.getExtJson() != null){
					switch (msg.getTypedMessage().getMessageType()) {
					case Type_Insert:
						type = TYPE_TIPS;
						break;
					case Type_Image:
						type = TYPE_PICKTURE;
						break;
					default:
						break;
					}
				}else{
					Log.i("tag_share_work", "msg: "+msg.getContent());
				}
			}
			
			return type;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			GroupMsgHolder gMsgHolder = null;
			TipsMsgHolder tMsgHolder = null;
			
			int type = getItemViewType(position);
			
			// ListView passes back only a convertView of the same view type, so the stored holder
			// class matches the type computed here.
			if (null != convertView && convertView.getTag() != null) {
				switch(type){
				case TYPE_TIPS:
					tMsgHolder = (TipsMsgHolder) convertView.getTag();
					break;
				default:
					gMsgHolder = (GroupMsgHolder) convertView.getTag();
					break;
				}
			} else {
				
				switch(type){
				case TYPE_TEXT:
				case TYPE_PICKTURE:
					convertView = mInflater.inflate(
							R.layout.list_item_voice_mseeage, null);
					
					gMsgHolder = new GroupMsgHolder();
					convertView.setTag(gMsgHolder);
					gMsgHolder.lavatar = (InstrumentedDraweeView) convertView.findViewById(R.id.voice_chat_avatar_l);
					gMsgHolder.ravatar = (InstrumentedDraweeView) convertView.findViewById(R.id.voice_chat_avatar_r);
					gMsgHolder.rimg = (InstrumentedDraweeView) convertView.findViewById(R.id.chat_img_r);
					gMsgHolder.limg = (InstrumentedDraweeView) convertView.findViewById(R.id.chat_img_l);
					gMsgHolder.gLayoutLeft = (LinearLayout) convertView.findViewById(R.id.voice_item_left);
					gMsgHolder.gLayoutRight = (LinearLayout) convertView.findViewById(R.id.voice_item_right);
					gMsgHolder.gTime = (TextView) convertView.findViewById(R.id.voice_chat_time);
					gMsgHolder.gNameleft = (TextView) convertView.findViewById(R.id.name_l);
					gMsgHolder.gNameRight = (TextView) convertView.findViewById(R.id.name_r);
					gMsgHolder.gVoiceChatLyLeft = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_l);
					gMsgHolder.gIMChatLyLeft = (LinearLayout) convertView.findViewById(R.id.im_chat_ly);
					gMsgHolder.gIMChatLyLeft_btn_play = (AudioPlayButton) convertView.findViewById(R.id.btn_play);
					gMsgHolder.gVoiceChatLyRight = (LinearLayout) convertView.findViewById(R.id.voice_chat_ly_r);
					gMsgHolder.gIMChatLyRight = convertView.findViewById(R.id.im_chat_ly_r);
					gMsgHolder.gIMChatLyRight_btn_play = (AudioPlayButton) convertView.findViewById(R.id.btn_play_right);
					gMsgHolder.imFileNameLeft = (HtmlView) convertView.findViewById(R.id.file_name_left);
					gMsgHolder.imFileNameRight = (HtmlView) convertView.findViewById(R.id.file_name_right);
					gMsgHolder.imFileNameLeftText = (EmojiTextView) convertView.findViewById(R.id.file_name_left_text);
					gMsgHolder.imFileNameRightText = (EmojiTextView) convertView.findViewById(R.id.file_name_right_text);
					
					gMsgHolder.imTimeLeft = (TextView) convertView.findViewById(R.id.im_chat_time_left);
					gMsgHolder.imTimeRight = (TextView) convertView.findViewById(R.id.im_chat_time_right);
					gMsgHolder.lDuration = (TextView) convertView.findViewById(R.id.voice_content_len_l);
					gMsgHolder.rDuration = (TextView) convertView.findViewById(R.id.voice_content_len_r);
					gMsgHolder.vChatContentFrom = (ImageView) convertView.findViewById(R.id.voice_chat_recd_tv_l);
					gMsgHolder.vChatContentTo = (ImageView) convertView.findViewById(R.id.voice_chat_recd_tv_r);
					gMsgHolder.rProBar = (ProgressBar) convertView.findViewById(R.id.voice_sending_r);
					gMsgHolder.vErrorIcon = (ImageView) convertView.findViewById(R.id.error_Icon);
					gMsgHolder.vErrorIcon.setOnClickListener(PFChatActivity.this);
					
					gMsgHolder.linkSendItemLayout = (LinearLayout) convertView.findViewById(R.id.im_link_ly_r);
					gMsgHolder.linkSendImg = (InstrumentedDraweeView) convertView.findViewById(R.id.link_img_ly_r);
					gMsgHolder.linkSendTitle = (EmojiTextView) convertView.findViewById(R.id.link_title_ly_r);
					gMsgHolder.linkSendDescription = (EmojiTextView) convertView.findViewById(R.id.link_description_ly_r);
					gMsgHolder.linkRecieveItemLayout = (LinearLayout) convertView.findViewById(R.id.im_link_ly);
					gMsgHolder.linkRecieveImg = (InstrumentedDraweeView) convertView.findViewById(R.id.link_img_ly);
					gMsgHolder.linkRecieveTitle = (EmojiTextView) convertView.findViewById(R.id.link_title_ly);
					gMsgHolder.linkRecieveDescription = (EmojiTextView) convertView.findViewById(R.id.link_description_ly);
					break;
				case TYPE_TIPS:
					convertView = mInflater.inflate(
							R.layout.list_item_tips_message, null);
					
					tMsgHolder = new TipsMsgHolder();
					convertView.setTag(tMsgHolder);
					tMsgHolder.gTime = (TextView) convertView.findViewById(R.id.time);
					tMsgHolder.tipsContent = (HtmlView) convertView.findViewById(R.id.tipscontent);
					break;
				}
			}

			final Message2 item = getItem(position);
			if (null != item) {
				switch(type){
				case TYPE_TEXT:
				case TYPE_PICKTURE:
					// A row counts as received when its state is 3 and its account is not the
					// login user's VoIP account; every other row is drawn on the right as sent.
					if (item.getSendState() == 3
							&& !item.getAccount()
									.equalsIgnoreCase(
											AccountInfoManager.sharedManager().userRonglianVoipAccount())) {
						// received message
						gMsgHolder.gLayoutLeft.setVisibility(View.VISIBLE);
						gMsgHolder.gLayoutRight.setVisibility(View.GONE);
						String voipNumber = item.getAccount();
						String displayName = "";
						// Accounts longer than 4 characters are shortened to their last 4, so
						// "8001234567" shows "4567"; shorter ones show in full.
						if (!TextUtils.isEmpty(voipNumber)
								&& voipNumber.length() > 4) {
							displayName = voipNumber.substring(
									voipNumber.length() - 4,
									voipNumber.length());
						} else {
							displayName = voipNumber;
						}

						gMsgHolder.gNameleft.setText(displayName);
						
						InstrumentedDraweeView lavatar = gMsgHolder.lavatar;
						// Tapping the avatar opens the profile found under the sender's account in
						// the row's ext JSON.
						lavatar.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									JSONObject json = new JSONObject(item.getExtJson());
									JSONObject portrait = json.optJSONObject(item.getAccount());
									int userId = portrait.optInt("userId");
									String nickname = portrait.optString("nickname");
									
									openUserInfo(userId, nickname);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						
						// Group avatars are reloaded on every bind because a recycled row may
						// belong to another sender. One-to-one avatars load once per view, since
						// every received row shows the same peer.
						if (lavatar.getController() == null || groupId.startsWith("g")) {
							int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
							
							ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
									Uri.parse(PFInterface.imageAttachmentUrl(getMessagePortrait(item), new PFInterface.Size(size,size)))).build();
							
							lavatar.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(request).setOldController(lavatar.getController()).setControllerListener(lavatar.getListener()).setAutoPlayAnimations(false).build());
						}
						
						final String attachmentId = item.getAttachmentId();
						gMsgHolder.gIMChatLyLeft_btn_play.setVisibility(View.GONE);
						// The play button appears only for an attachment id that parses to a
						// positive integer; a non-numeric id throws NumberFormatException.
						if (!TextUtils.isEmpty(attachmentId) && Integer.valueOf(attachmentId) > 0) {
							String[] ids = new String[1];
							ids[0] = attachmentId;
							gMsgHolder.gIMChatLyLeft_btn_play.setRecource(ids,
									false);
							gMsgHolder.gIMChatLyLeft_btn_play
									.setVisibility(View.VISIBLE);
						} 
						
						if (item.getDirection() == 3) {
							// voice message
							gMsgHolder.gVoiceChatLyLeft.setVisibility(View.VISIBLE);
							gMsgHolder.gIMChatLyLeft.setVisibility(View.GONE);
							gMsgHolder.gTime.setVisibility(View.VISIBLE);
							gMsgHolder.limg.setVisibility(View.GONE);
							gMsgHolder.linkRecieveItemLayout.setVisibility(View.GONE);
							
							// The duration is rounded up with a minimum of 1 s, and the bubble is
							// 100 dp plus duration/60 * 100 dp wide. A 30 s clip gives 150 dp; a
							// 60 s clip gives 200 dp.
							int duration = (int) Math.ceil(MediaUtils
									.estimateDurationSeconds(item.getFileUrl()));
							if (duration == 0)
								duration = 1;
							gMsgHolder.lDuration.setText(duration + "''");

							float temp = duration / 60f * 100;
							int backDuration = DensityUtils.dpToPx(
									PFChatActivity.this, 100 + temp);
							gMsgHolder.gVoiceChatLyLeft.getLayoutParams().width = backDuration;
							((AnimationDrawable) gMsgHolder.vChatContentFrom
									.getDrawable()).stop();
							((AnimationDrawable) gMsgHolder.vChatContentFrom
									.getDrawable()).selectDrawable(0);
							final GroupMsgHolder finalHolder = gMsgHolder;
							gMsgHolder.gVoiceChatLyLeft
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// Plays only a local file that still exists; otherwise
											// a toast is shown.
											if (!TextUtils.isEmpty(item.getFileUrl()) && new File(item.getFileUrl()).exists()) {
												playVoice(
														finalHolder.vChatContentFrom,
														item.getFileUrl(),
														position);
											}else{
												Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
											}
										}

									});
						}else{
							if(item.getTypedMessage().getMessageType() == MessageType.Type_Image){
								gMsgHolder.gVoiceChatLyLeft.setVisibility(View.GONE);
								gMsgHolder.gIMChatLyLeft.setVisibility(View.GONE);
								gMsgHolder.limg.setVisibility(View.VISIBLE);
								gMsgHolder.linkRecieveItemLayout.setVisibility(View.GONE);
								
								// Needs both an image id and a path. A non-empty path loads as a
								// URI; an empty path falls back to the attachment id.
								if(item.getTypedMessage() != null && item.getTypedMessage().getImg_info() != null && item.getTypedMessage().getImg_info().getId() != null && item.getTypedMessage().getImg_info().getPath() != null){
									
									
									if(!TextUtils.isEmpty(item.getTypedMessage().getImg_info().getPath())){
										InstrumentedDraweeView view = gMsgHolder.limg;
										// The image is 100 dp wide, and narrower for portrait
										// images: a display size of 60x120 gives 60 * 100 / 120 =
										// 50 dp.
										float[] value = BitmapUtils.computeDisplaySize(item.getTypedMessage().getImg_info().getWidth(), item.getTypedMessage().getImg_info().getHeight());
										BitmapUtils.BitmapBean bean = new BitmapUtils.BitmapBean(null, value[0], value[1]);
										
										view.getLayoutParams().width =  DensityUtils.dpToPx(
												PFChatActivity.this, 100);
										if(bean.width < bean.height){
											view.getLayoutParams().width =  DensityUtils.dpToPx(
													PFChatActivity.this, bean.width * 100f / bean.height);
										}
										
										view.requestLayout();
										PFFrescoUtils.loadBubbleImage(Uri.parse(item.getTypedMessage().getImg_info().getPath()),PFFrescoUtils.BubbleDirection.Bubble_Right, gMsgHolder.limg, PFChatActivity.this);
										gMsgHolder.limg.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												String[] urls = new String[] {item.getTypedMessage().getImg_info().getPath()};
												
												PictureDetailPopupWindow mPop = new PictureDetailPopupWindow(PFChatActivity.this, CommonUtils2.buildImageUrls(urls));
												mPop.showPage(0);
												mPop.show();
											}
										});
									}else if(item.getTypedMessage().getImg_info().getId() != null){
										PFFrescoUtils.loadBubbleImageFromAttachment(item.getTypedMessage().getImg_info().getId(),PFFrescoUtils.BubbleDirection.Bubble_Right, gMsgHolder.limg, PFChatActivity.this);
										
										gMsgHolder.limg.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												String[] urls = new String[] {item.getTypedMessage().getImg_info().getId()};
												
												PictureDetailPopupWindow mPop = new PictureDetailPopupWindow(PFChatActivity.this, CommonUtils2.buildImageUrls(urls));
												mPop.showPage(0);
												mPop.show();
											}
										});
									}
								}
							}else if(item.getTypedMessage().getMessageType() == MessageType.Type_Link){
								gMsgHolder.gVoiceChatLyLeft.setVisibility(View.GONE);
								gMsgHolder.gIMChatLyLeft.setVisibility(View.GONE);
								gMsgHolder.limg.setVisibility(View.GONE);
								gMsgHolder.linkRecieveItemLayout.setVisibility(View.VISIBLE);
								
								if(item.getTypedMessage() != null && item.getTypedMessage().getLink_info() != null && item.getTypedMessage().getLink_info().getIcon() != null){
									gMsgHolder.linkRecieveTitle.setText(item.getTypedMessage().getLink_info().getTitle());
									gMsgHolder.linkRecieveDescription.setText(item.getTypedMessage().getLink_info().getDescription());
									PFFrescoUtils.loadVectorFromAttachment(item.getTypedMessage().getLink_info().getIcon(), gMsgHolder.linkRecieveImg, PFChatActivity.this);
									gMsgHolder.linkRecieveItemLayout.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Speaker mode is switched off before the web page
											// opens.
											SpeakerManager.getInstance().applyMode(PFChatActivity.this, false);
											startActivity(WebViewActivity.buildIntent(PFChatActivity.this, item.getTypedMessage().getLink_info().getUrl()));
										}
									});
								}
							}else {
								// text message
								gMsgHolder.gVoiceChatLyLeft.setVisibility(View.GONE);
								gMsgHolder.gIMChatLyLeft.setVisibility(View.VISIBLE);
								gMsgHolder.limg.setVisibility(View.GONE);
								gMsgHolder.linkRecieveItemLayout.setVisibility(View.GONE);
								
								// Text with a link is HTML-unescaped and shown as HTML inside a
								// div. A long press copies that HTML, which CopyOnclick converts
								// to plain text.
								if (LinkUtils.containsLink(item.getTypedMessage()
										.getMessageContent())) {
									gMsgHolder.imFileNameLeft.setVisibility(View.VISIBLE);
									gMsgHolder.imFileNameLeftText.setVisibility(View.GONE);
									StringBuilder sb = new StringBuilder();
									sb.append("<div>").append(StringEscapeUtils.unescapeHtml4(item.getTypedMessage()
										.getMessageContent())).append("</div>");
									gMsgHolder.imFileNameLeft.loadHtml(
											sb.toString());
									gMsgHolder.imFileNameLeft
									.setOnLongClickListener(new CopyOnclick(
											sb.toString()));
									
								}else{
									gMsgHolder.imFileNameLeft.setVisibility(View.GONE);
									gMsgHolder.imFileNameLeftText.setVisibility(View.VISIBLE);
									gMsgHolder.imFileNameLeftText.setText(item.getTypedMessage()
											.getMessageContent());
									gMsgHolder.imFileNameLeftText
									.setOnLongClickListener(new CopyOnclick(
											item.getTypedMessage()
													.getMessageContent()));
									LinkUtils.addLinks(gMsgHolder.imFileNameLeftText);
								}
								
								gMsgHolder.imTimeLeft.setVisibility(View.GONE);
							}
						}
					}else {
						// sent message
						gMsgHolder.gLayoutLeft.setVisibility(View.GONE);
						gMsgHolder.gLayoutRight.setVisibility(View.VISIBLE);

						InstrumentedDraweeView ravatar = gMsgHolder.ravatar;
						// The sent-side avatar is always the login user, so it is loaded once per
						// recycled view.
						if (ravatar.getController() == null) {
							int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
							
							ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
									Uri.parse(PFInterface.imageAttachmentUrl(AccountInfoManager.sharedManager().loginUserPortrait(), new PFInterface.Size(size,size)))).build();
							
							ravatar.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(request).setOldController(ravatar.getController()).setControllerListener(ravatar.getListener()).setAutoPlayAnimations(false).build());
						}

						if (item.getDirection() == 3) {
							gMsgHolder.gVoiceChatLyRight.setVisibility(View.VISIBLE);
							gMsgHolder.gIMChatLyRight.setVisibility(View.GONE);
							gMsgHolder.rimg.setVisibility(View.GONE);
							gMsgHolder.gTime.setVisibility(View.VISIBLE);
							gMsgHolder.linkSendItemLayout.setVisibility(View.GONE);
							
							int duration = 0;
							// Duration is estimated only when checkeDeviceHelper() succeeds;
							// otherwise the bubble shows the 1 s minimum.
							if (checkeDeviceHelper()) {
								duration = (int) Math.ceil(MediaUtils
										.estimateDurationSeconds(item.getFileUrl()));
							}
							if (duration == 0)
								duration = 1;
							gMsgHolder.rDuration.setText(duration + "''");

							float temp = duration / 60f * 100;
							int backDuration = DensityUtils.dpToPx(
									PFChatActivity.this, 100 + temp);
							gMsgHolder.gVoiceChatLyRight.getLayoutParams().width = backDuration;
							((AnimationDrawable) gMsgHolder.vChatContentTo
									.getDrawable()).stop();
							((AnimationDrawable) gMsgHolder.vChatContentTo
									.getDrawable()).selectDrawable(0);
							final GroupMsgHolder finalHolder = gMsgHolder;
							gMsgHolder.gVoiceChatLyRight
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (!TextUtils.isEmpty(item.getFileUrl()) && new File(item.getFileUrl()).exists()) {
												playVoice(
														finalHolder.vChatContentTo,
														item.getFileUrl(),
														position);
											}else{
												Toast.makeText(getApplicationContext(), R.string.media_ejected, Toast.LENGTH_LONG).show();
											}
										}

									});
						}else{
							if(item.getTypedMessage().getMessageType() == MessageType.Type_Image){
								gMsgHolder.gVoiceChatLyRight.setVisibility(View.GONE);
								gMsgHolder.gIMChatLyRight.setVisibility(View.GONE);
								gMsgHolder.rimg.setVisibility(View.VISIBLE);
								gMsgHolder.linkSendItemLayout.setVisibility(View.GONE);
								if(!TextUtils.isEmpty(item.getTypedMessage().getImg_info().getPath())){
									InstrumentedDraweeView view = gMsgHolder.rimg;
									float[] value = BitmapUtils.computeDisplaySize(item.getTypedMessage().getImg_info().getWidth(), item.getTypedMessage().getImg_info().getHeight());
									BitmapUtils.BitmapBean bean = new BitmapUtils.BitmapBean(null, value[0], value[1]);
									
									view.getLayoutParams().width =  DensityUtils.dpToPx(
											PFChatActivity.this, 100);
									if(bean.width < bean.height){
										view.getLayoutParams().width =  DensityUtils.dpToPx(
												PFChatActivity.this, bean.width * 100f / bean.height);
									}
									
									view.requestLayout();
									
									// Sent images are read from the local file at the stored path,
									// whereas received images parse the path as a URI.
									PFFrescoUtils.loadBubbleImage(Uri.fromFile(new File(item.getTypedMessage().getImg_info().getPath())),PFFrescoUtils.BubbleDirection.Bubble_Left, gMsgHolder.rimg, PFChatActivity.this);
									gMsgHolder.rimg.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String[] urls = new String[] {String.format("file://%s", item.getTypedMessage().getImg_info().getPath())};
										
										PictureDetailPopupWindow mPop = new PictureDetailPopupWindow(PFChatActivity.this, CommonUtils2.buildImageUrls(urls));
										mPop.showPage(0);
										mPop.show();
									}
								});
								}else if(!TextUtils.isEmpty(item.getTypedMessage().getImg_info().getId())){
									PFFrescoUtils.loadBubbleImageFromAttachment(item.getTypedMessage().getImg_info().getId(),PFFrescoUtils.BubbleDirection.Bubble_Left, gMsgHolder.rimg, PFChatActivity.this);
									
									gMsgHolder.rimg.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String[] urls = new String[] {item.getTypedMessage().getImg_info().getId()};
										
										PictureDetailPopupWindow mPop = new PictureDetailPopupWindow(PFChatActivity.this, CommonUtils2.buildImageUrls(urls));
										mPop.showPage(0);
										mPop.show();
									}
								});
								}
								
							}else if(item.getTypedMessage().getMessageType() == MessageType.Type_Link){
								gMsgHolder.gVoiceChatLyRight.setVisibility(View.GONE);
								gMsgHolder.gIMChatLyRight.setVisibility(View.GONE);
								gMsgHolder.rimg.setVisibility(View.GONE);
								gMsgHolder.linkSendItemLayout.setVisibility(View.VISIBLE);
								
								if(!TextUtils.isEmpty(item.getTypedMessage().getLink_info().getIcon())){
									PFFrescoUtils.loadVectorFromAttachment(item.getTypedMessage().getLink_info().getIcon(), gMsgHolder.linkSendImg, PFChatActivity.this);
									gMsgHolder.linkSendTitle.setText(item.getTypedMessage().getLink_info().getTitle());
									gMsgHolder.linkSendDescription.setText(item.getTypedMessage().getLink_info().getDescription());
									gMsgHolder.linkSendItemLayout.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											SpeakerManager.getInstance().applyMode(PFChatActivity.this, false);
											startActivity(WebViewActivity.buildIntent(PFChatActivity.this, item.getTypedMessage().getLink_info().getUrl()));
										}
									});
								}
							}else {
								gMsgHolder.gVoiceChatLyRight.setVisibility(View.GONE);
								gMsgHolder.gIMChatLyRight.setVisibility(View.VISIBLE);
								gMsgHolder.rimg.setVisibility(View.GONE);
								gMsgHolder.linkSendItemLayout.setVisibility(View.GONE);
								if (LinkUtils.containsLink(item.getTypedMessage()
										.getMessageContent())) {
									gMsgHolder.imFileNameRight.setVisibility(View.VISIBLE);
									gMsgHolder.imFileNameRightText.setVisibility(View.GONE);
									StringBuilder sb = new StringBuilder();
									sb.append("<div>").append(StringEscapeUtils.unescapeHtml4(item.getTypedMessage()
										.getMessageContent())).append("</div>");
									gMsgHolder.imFileNameRight.loadHtml(
											sb.toString());
									gMsgHolder.imFileNameRight
									.setOnLongClickListener(new CopyOnclick(
											sb.toString()));
								}else{
									gMsgHolder.imFileNameRight.setVisibility(View.GONE);
									gMsgHolder.imFileNameRightText.setVisibility(View.VISIBLE);
									gMsgHolder.imFileNameRightText.setText(item.getTypedMessage()
											.getMessageContent());
									gMsgHolder.imFileNameRightText
									.setOnLongClickListener(new CopyOnclick(
											item.getTypedMessage()
													.getMessageContent()));
									LinkUtils.addLinks(gMsgHolder.imFileNameRightText);
								}
								
								
							}
							
						}
						
						// Both indicators are hidden first; the send state below shows the spinner
						// for sending (0) or the error icon for failed (2).
						gMsgHolder.rProBar.setVisibility(View.GONE);
						gMsgHolder.imTimeRight.setText(DateUtil.friendlyTime(item
								.getDisplayName()));
						gMsgHolder.imTimeRight.setVisibility(View.GONE);

						// 0: sending, 1: sent, 2: failed
						if (item.getSendState() == 0) {
							gMsgHolder.rProBar.setVisibility(View.VISIBLE);
							gMsgHolder.vErrorIcon
									.setVisibility(View.GONE);
						} else if (item.getSendState() == 1) {
							gMsgHolder.rProBar.setVisibility(View.GONE);
							gMsgHolder.vErrorIcon
									.setVisibility(View.GONE);
						} else if (item.getSendState() == 2) {
							gMsgHolder.vErrorIcon
									.setVisibility(View.VISIBLE);
							gMsgHolder.rProBar.setVisibility(View.GONE);
							// The position tag lets onClick find this row when its error icon is
							// tapped to resend.
							gMsgHolder.vErrorIcon.setTag(position);
						}
					}
					
					// show the time only if more than two minutes passed since the previous message
					boolean isShowGaMsgTime = true;
					// The first row always shows its time. A row sent at 10:02:30 after one at
					// 10:00:00 is 150000 ms later, more than 120000, so its time is shown.
					if (position != 0) {
						Message2 pMsg = getItem(position - 1);
						long msgTime = DateUtil.parseToMillis(item.getDisplayName());
						long preMsgTime = DateUtil.parseToMillis(pMsg.getDisplayName());
						if ((msgTime - preMsgTime) > (2 * 60 * 1000)) {
							isShowGaMsgTime = true;
						} else {
							isShowGaMsgTime = false;
						}
					}
					
					gMsgHolder.gTime.setVisibility(isShowGaMsgTime ? View.VISIBLE
							: View.GONE);
					gMsgHolder.gTime.setText(DateUtil.friendlyTime(item.getDisplayName()));
					break;
				case TYPE_TIPS: {
					// The tip text is read from the ext JSON: msg_data.message is Base64-decoded,
					// HTML-unescaped and shown inside a div. Nothing is shown when the field is
					// empty.
					tMsgHolder.gTime.setVisibility(View.GONE);
					Gson gson = new Gson();
					UserDataBean bean =gson.fromJson(item.getExtJson(), UserDataBean.class);
					
					if(bean.msg_data != null){
						String base64 = bean.msg_data.message;
						if(!TextUtils.isEmpty(base64)){
							String value = StringEscapeUtils.unescapeHtml4(new String(Base642.decode(base64)));
							tMsgHolder.tipsContent.loadHtml("<div>"+value+"</div>");
						}
					}
					break;
				}
				default:
					break;
				}
			}

			return convertView;
		}

		/**
		 * Views of one text, voice, picture or link row. The l/Left fields draw received messages
		 * and the r/Right fields sent ones; getView sets every visibility on each bind because
		 * views are recycled.
		 */
		class GroupMsgHolder {
			InstrumentedDraweeView lavatar;
			InstrumentedDraweeView ravatar;
			InstrumentedDraweeView limg;
			InstrumentedDraweeView rimg;
			LinearLayout gLayoutLeft;
			LinearLayout gLayoutRight;
			TextView gTime;
			TextView gNameleft;
			TextView gNameRight;
			LinearLayout gVoiceChatLyLeft;
			LinearLayout gIMChatLyLeft;
			AudioPlayButton gIMChatLyLeft_btn_play;
			LinearLayout gVoiceChatLyRight;
			View gIMChatLyRight;
			AudioPlayButton gIMChatLyRight_btn_play;
			HtmlView imFileNameLeft;
			HtmlView imFileNameRight;
			EmojiTextView imFileNameLeftText;
			EmojiTextView imFileNameRightText;
			TextView imTimeLeft;
			TextView imTimeRight;
			public TextView lDuration;
			public TextView rDuration;
			public ImageView vChatContentFrom;
			public ImageView vChatContentTo;
			ProgressBar rProBar;
			ImageView vErrorIcon;
			LinearLayout linkSendItemLayout;
			InstrumentedDraweeView linkSendImg;
			EmojiTextView linkSendTitle;
			EmojiTextView linkSendDescription;
			LinearLayout linkRecieveItemLayout;
			InstrumentedDraweeView linkRecieveImg;
			EmojiTextView linkRecieveTitle;
			EmojiTextView linkRecieveDescription;
		}
		
		class TipsMsgHolder {
			TextView gTime;
			HtmlView tipsContent;
			ImageView vErrorIcon;
		}
	}

	/**
	 * Long-press handler. Empty content returns false and leaves the press unconsumed; otherwise
	 * it offers one item that copies the content as plain text to the clipboard.
	 */
	class CopyOnclick implements View.OnLongClickListener {
		String content;

		public CopyOnclick(String content) {
			this.content = content;
		}

		@Override
		public boolean onLongClick(View v) {
			if(TextUtils.isEmpty(content)){
				return false;
			}else{
				CharSequence[] items = new CharSequence[1];
				items[0] = "复制文本";
				new AlertDialog.Builder(PFChatActivity.this).setItems(items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							
							ClipData  clipData = ClipData.newPlainText("text", LinkUtils.toPlainText(content));

							clipboardManager.setPrimaryClip(clipData);
							showCustomToast("已复制到剪贴板");
							}
						}).show();
				
				return true;
			}
		}
	}

	/**
	 * Restarts the 200 ms record tick, clearing any pending one so only one chain runs. Only when
	 * not already recording does it stop playback, reset the countdown and pick a new file. The
	 * SDK then records on a new thread; its timeout finishes and sends the recording, and its
	 * amplitude callback refreshes the overlay.
	 */
	private void startVoiceRecord() throws IOException {
		messageHandler.removeMessages(10000);
		messageHandler.sendEmptyMessageDelayed(
				10000, 200);

		if (getRecordingMode() != 1) {
			setRecordingMode(1);
			// 停止通话或语音留言播放
			stopPlaying(-1);

			resetRecordTimer();

			recordFileName = System.currentTimeMillis() + ".amr";
			new Thread(new Runnable() {

				@Override
				public void run() {
					final File f = getRecordFile();
					if (checkeDeviceHelper()) {
						ECMessage message = ECMessage
								.createECMessage(ECMessage.Type.VOICE);
						message.setTo(groupId);
						message.setUserData(messageUserData());
						ECVoiceMessageBody body = new ECVoiceMessageBody(f, 0);
						message.setBody(body);

						try {
							ECDevice.getECChatManager()
									.startVoiceRecording(
											body,
											new ECChatManager.OnRecordTimeoutListener() {
												@Override
												public void onRecordingTimeOut(
														long duration) {
													finishVoiceRecord(false);
												}

												@Override
												public void onRecordingAmplitude(
														double amplitude) {
													recordAmplitude = amplitude;
													updateRecordingUi();
												}
											});
							messageSendingMap.put(lastSentMessageId, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Releasing while the cancel hint is visible discards the recording.
	 */
	private void stopVoiceRecordOnRelease() {
		stopVoiceRecord(cancelHintView.getVisibility() == View.VISIBLE);
	}

	/**
	 * Shows the seconds left of the one-minute limit only in the last nine: after 52 s elapsed it
	 * shows 8". It then posts itself again in 300 ms.
	 */
	private void updateRecordingUi() {
		int seconds = 60 - (int) ((System
				.currentTimeMillis() - recordStartTime) / 1000);
		double ratio = 100.0 * recordAmplitude / 32768;

		if (recordingContainer.getVisibility() != View.VISIBLE)
			recordingContainer.setVisibility(View.VISIBLE);
		if (seconds < 10 && seconds > 0)
			recordingHint.setText(seconds + "\"");
		else
			recordingHint.setText("");

		mainHandler.postDelayed(amplitudeUpdater, 300);
		recordingContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Acts only while recording. It stops the overlay refresh, hides the overlay, asks the SDK to
	 * stop, then sends or discards the file through finishVoiceRecord.
	 */
	private void stopVoiceRecord(boolean cancel) {
		if (getRecordingMode() == 1) {
			mainHandler.removeCallbacks(amplitudeUpdater);

			recordingContainer.setVisibility(View.INVISIBLE);

			if (checkeDeviceHelper()) {
				ECDevice.getECChatManager().stopVoiceRecording(
						new ECChatManager.OnStopVoiceRecordingListener() {

							@Override
							public void onRecordingComplete() {

							}
						});
				finishVoiceRecord(cancel);
			}
		}
	}

	/**
	 * Recording mode is cleared before anything else, so a second call, for example a timeout
	 * followed by a release, does nothing. A recording shorter than 1 s, or whose file is missing,
	 * is not sent unless cancelled. A kept recording is sent as voice and stored with the user
	 * data and the "amr" extension.
	 */
	private void finishVoiceRecord(boolean cancel) {
		boolean tooShort = true;
		if (getRecordingMode() == 1) {
			if (getRecordFile() != null
					&& new File(getRecordFile().getAbsolutePath()).exists()) {
				
				if(checkeDeviceHelper()){
					recordDuration = MediaUtils.estimateDurationSeconds(getRecordFile().getAbsolutePath());
					if (!isCancelled && recordDuration < 1) {
						tooShort = true;
					} else {
						tooShort = false;
					}
				}
			}
			setRecordingMode(0);

			if (tooShort && !cancel) {
				recordingHint.setText("时间太短");
				showCustomToast("!说话时间太短");
				return;
			}

			if (!cancel) {
				Message2 msg = Message2.createOutgoing(
						3, 0, groupId);
				msg.setFileUrl(getRecordFile().getAbsolutePath());
				if (!isCancelled && checkeDeviceHelper()) {
					ECMessage message = ECMessage
							.createECMessage(ECMessage.Type.VOICE);
					message.setTo(groupId);
					ECVoiceMessageBody body = new ECVoiceMessageBody(
							getRecordFile().getAbsoluteFile(), 0);
					message.setBody(body);
					message.setUserData(messageUserData());
					lastSentMessageId = ECDevice.getECChatManager()
							.sendMessage(message, CCPHelper.getInstance());
					
				} else {
					
					messageSendingMap.remove(lastSentMessageId);
				}

				try {
					msg.setPeerId(lastSentMessageId);
					msg.setExtJson(messageUserData());
					msg.setFileMd5("amr");
					IMDatabaseManager.getInstance().insertMessage(msg);
					addMessageToList(msg);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		recordDuration = 0;

	}

	/**
	 * Resolves recordFileName inside the application's voice directory; each call builds a new
	 * File for the same path.
	 */
	private File getRecordFile() {
		return new File(MusicApplication.getInstance().getVoiceDir(), recordFileName);
	}

	public int getRecordingMode() {
		return recordingMode;
	}

	public void setRecordingMode(int recordingMode) {
		this.recordingMode = recordingMode;
	}

	/**
	 * Stops the playing animation and resets it to frame 0. Position -1 also clears playPosition.
	 * When audio is playing, it stops the player, restores the audio mode, returns to idle and
	 * returns the position that was playing; otherwise it returns -1.
	 */
	private int stopPlaying(int position) {
		int pos = -1;
		if (playingAnimation != null) {
			playingAnimation.stop();
			if (playingImageView.getId() == R.id.voice_chat_recd_tv_l) {
				int animRes = R.anim.voice_play_from;
			} else if (playingImageView.getId() == R.id.voice_chat_recd_tv_r) {
				int animRes = R.anim.voice_play_to;
			}
			playingAnimation.selectDrawable(0);
			playingAnimation = null;
			playingImageView = null;
		}
		if (position == -1) {
			playPosition = position;
		}
		if (playState == 3 && checkeDeviceHelper()) {
			AudioPlayerManager.getInstance().stop();
			SpeakerManager.getInstance().resetMode(this);
			playState = 4;
			pos = playPosition;
		}
		return pos;
	}

	private void resetRecordTimer() {

		recordStartRealtime = -1;
		recordLimitToast = null;
	}

	/**
	 * The first tick sets the start time. Between 50 and 60 s the hint and toast count down: at
	 * 53500 ms, (60000 - 53500) / 1000 = 6. Exactly 60000 ms still returns true; 60001 ms returns
	 * false and ends the tick chain.
	 */
	private boolean checkRecordTimeLimit() {
		if (recordStartRealtime == -1) {
			recordStartRealtime = SystemClock.elapsedRealtime();
		}

		long recordTimeSpan = SystemClock.elapsedRealtime()
				- recordStartRealtime;
		// count down during the last ten seconds of the one-minute limit
		if (recordTimeSpan >= 50000
				&& recordTimeSpan <= 60000) {
			if (recordLimitToast == null) {
				int secondRemain = ((int) ((60000 - recordTimeSpan) / 1000));
				recordingHint.setText(getString(
						R.string.chatting_rcd_time_limit, secondRemain));
				recordLimitToast = Toast.makeText(
						getApplicationContext(),
						getString(R.string.chatting_rcd_time_limit,
								secondRemain), Toast.LENGTH_SHORT);
			}
			if (recordLimitToast != null) {
				int secondRemain = ((int) ((60000 - recordTimeSpan) / 1000));
				recordingHint.setText(getString(
						R.string.chatting_rcd_time_limit, secondRemain));

				recordLimitToast.setText(getString(
						R.string.chatting_rcd_time_limit, secondRemain));
				recordLimitToast.show();
			}

		} else if (recordTimeSpan >= 60000) {
			return false;
		}

		return true;
	}

	/**
	 * Returns false and shows a toast when the path does not exist.
	 */
	boolean fileExists(String fileName) {
		// 检查文件存存在
		if (!new File(fileName).exists()) {
			Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * A tap on the row that is playing stops it and returns, because stopPlaying reports that
	 * position. Otherwise playback starts only for an existing file while idle: the speaker mode
	 * and its hint are applied, the animation runs and the state becomes playing.
	 */
	void playVoice(ImageView imageView, String fileName, int position) {
		if (stopPlaying(position) == position)
			return;
		playPosition = position;
		try {
			if (!TextUtils.isEmpty(fileName) && fileExists(fileName)
					&& playState == 4 && checkeDeviceHelper()) {
				playingAnimation = (AnimationDrawable) imageView
						.getDrawable();
				playingImageView = imageView;
				SpeakerManager.getInstance().applyMode(this, speakerMode);
				AudioPlayerManager.getInstance().play(fileName, !speakerMode);
				showSpeakerHint(speakerMode);
				playingAnimation.start();
				playState = 3;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showSpeakerHint(boolean isSpeaker) {
		showCustomToast(isSpeaker ? "话筒" : "扬声器");
	}
}
