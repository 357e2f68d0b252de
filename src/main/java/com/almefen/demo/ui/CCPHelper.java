/*
 * Connects the app to the ECDevice messaging and VoIP SDK. register() initializes the SDK, and its
 * init callback logs in with the current account and installs this object as the connection, chat
 * and call listener. Connection results go to the registered callback if one is set, and otherwise
 * go out as broadcasts. Incoming text, image and voice messages become Message2 rows in
 * IMDatabaseManager, are announced with an INTENT_IM_RECIVE broadcast and, while the app is in the
 * background, with a status-bar notification; voice rows are completed later in
 * onDownloadMessageComplete. Call and send events reach a UI Handler, set through setHandler, as
 * numbered Message codes.
 */
package com.almefen.demo.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.util.LinkUtils;
import com.jalritec.ychmusic.AppForegroundChecker;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFCallInActivity;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.zennerel.appconfig.AppSettings;
import com.almefen.demo.message.Message2;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.tools.DownloadStatusHelper;
import com.almefen.demo.tools.NotificationSoundHelper;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECChatManager.OnDownloadMessageListener;
import com.yuntongxun.ecsdk.ECChatManager.OnSendMessageListener;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECDevice.ECConnectState;
import com.yuntongxun.ecsdk.ECDevice.InitListener;
import com.yuntongxun.ecsdk.ECDevice.OnECDeviceConnectListener;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECInitParams.LoginAuthType;
import com.yuntongxun.ecsdk.ECInitParams.LoginMode;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessage.Type;
import com.yuntongxun.ecsdk.ECVoIPCallManager;
import com.yuntongxun.ecsdk.ECVoIPCallManager.CallType;
import com.yuntongxun.ecsdk.ECVoIPCallManager.ECCallState;
import com.yuntongxun.ecsdk.ECVoIPCallManager.OnVoIPListener;
import com.yuntongxun.ecsdk.ECVoIPCallManager.VoIPCall;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.VideoRatio;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object serves as the listener for every SDK callback it implements, so the callback
 * and handler fields are shared by all of them.
 */
public class CCPHelper implements OnDownloadMessageListener, OnSendMessageListener, InitListener,
		OnECDeviceConnectListener, OnVoIPListener, OnChatReceiveListener {

	/**
	 * Created lazily by getInstance and cleared again by release and finalize.
	 */
	private static CCPHelper instance;
	private Context context;
	/**
	 * When this is non-null, connection results are delivered here instead of being broadcast.
	 */
	private RegistCallBack callBack;

	/**
	 * Target of postToHandler; it stays null until setHandler is called.
	 */
	private Handler handler;
	/**
	 * Records when the current postToHandler wait began and is reset on each call.
	 */
	long startTime = 0;

	private long timestamp = 0L;

	/**
	 * Builds the instance with the application context on first use; after release() the next call
	 * makes a fresh instance.
	 */
	public static CCPHelper getInstance() {
		if (instance == null)
			instance = new CCPHelper(MusicApplication.getInstance());
		return instance;
	}

	private CCPHelper(Context ctx, RegistCallBack callback) {
		this.context = ctx;
		this.callBack = callback;
	}

	private CCPHelper(Context ctx) {
		this(ctx, null);
	}

	/**
	 * The callback is stored before initializing so that the login result reported later reaches
	 * it. If the SDK is already initialized, no new login starts here.
	 */
	public void register(RegistCallBack _callBack) {
		setCallBack(_callBack);

		if (!ECDevice.isInitialized()) {
			ECDevice.initial(context, this);
		}
	}

	@Override
	public void onInitialized() {
		try {
			loginEcDevice();
		} catch (Exception e) {
			e.printStackTrace();
			onError(e);
		}
	}

	/**
	 * Runs from onInitialized. The pending intent opens the incoming-call screen. The call
	 * listener is attached before login so call events that arrive right after connecting are
	 * handled. If params.validate() fails, login is skipped and nothing is reported.
	 */
	private void loginEcDevice() {
		Intent intent = new Intent(context, PFCallInActivity.class);
		// 设置Pending语音来电接听
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		ECDevice.setPendingIntent(pendingIntent);
		ECInitParams params = ECInitParams.createParams();
		params.setUserid(AccountInfoManager.sharedManager().userRonglianVoipAccount());
		params.setAppKey(AppSettings.templateId);
		params.setToken(AppSettings.sdkAppId);
		params.setAuthType(LoginAuthType.NORMAL_AUTH);
		params.setMode(LoginMode.FORCE_LOGIN);
		params.setOnDeviceConnectListener(this);
		params.setOnChatReceiveListener(this);
		ECVoIPCallManager callManager = ECDevice.getECVoIPCallManager();
		if (null != callManager) {
			callManager.setOnVoIPCallListener(this);
		}
		if (params.validate()) {
			ECDevice.login(params);
		}
	}

	@Override
	public void onError(Exception e) {
		if (null != callBack) {
			callBack.onRegistResult(8202, "SDK初始化错误, " + e.getMessage());
		}
		ECDevice.unInitial();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Polls every 80 ms for up to 3200 ms (about 40 sleeps) on the calling thread, waiting for
	 * setHandler; if no handler appears in time, the message is logged and lost. Message.obtain
	 * binds the message to the handler so sendToTarget delivers it there.
	 */
	private void postToHandler(int response, Object data) {
		// 等待Handler被设置，但不超过3200ms；Handler仍为空，则丢弃本次消息
		startTime = System.currentTimeMillis();
		while (handler == null
				&& ((System.currentTimeMillis() - startTime) < 3200)) {
			try {
				Thread.sleep(80L);
			} catch (InterruptedException exception) {

			}
		}
		if (handler == null) {
			Log.d("CCP_Helper", "[VoiceHelper] handler is null, need adapter it.");
			return;
		}
		Message msg = Message.obtain(handler);
		msg.what = response;
		msg.obj = data;
		msg.sendToTarget();
	}

	@Override
	public void onConnect() {
		if (null != callBack) {
			callBack.onRegistResult(8192, "Connected on the cloud communication platform success");
		} else {
			context.sendBroadcast(new Intent("com.almefen.demo.INTENT_CONNECT_CCP"));
		}
	}

	@Override
	public void onDisconnect(ECError arg0) {

	}

	@Override
	public void onConnectState(ECConnectState state, ECError error) {
		Log.d("ccpconnect", state.name() + error.toString());
		if (state == ECConnectState.CONNECT_FAILED) {

			if (null != callBack) {
				callBack.onRegistResult(8193, error.toString());
			} else {
				if (error.errorCode == 175004) {
					context.sendBroadcast(new Intent("com.almefen.demo.INTENT_KICKEDOFF"));
				} else
					context.sendBroadcast(new Intent("com.almefen.demo.INTENT_DISCONNECT_CCP"));
			}
		} else if (state == ECConnectState.CONNECT_SUCCESS) {
			onConnect();
		}
	}

	/**
	 * Drops the context and the shared instance; the SDK itself stays initialized.
	 */
	public void release() {
		context = null;
		instance = null;
	}

	/**
	 * Notifies both the UI handler (code 8236 with an empty bundle) and any broadcast receivers.
	 */
	public void notifyVoicePlayComplete() {
		postToHandler(8236, new Bundle());
		context.sendBroadcast(new Intent("com.almefen.demo.INTENT_VOICE_PALY_COMPLETE"));
	}

	/**
	 * Codes 200 and 170011 show nothing. 230007 shows a cancel toast, 170003 shows a fixed failure
	 * text, and any other code shows its own message followed by the code in brackets; for
	 * example, errorMsg "timeout" with code 999 gives "timeout[999]".
	 */
	public void showSendError(ECError error) {
		if (error == null) {
			return;
		}
		if (error.errorCode == 200) {
		} else if (error.errorCode == 230007) {
			Toast.makeText(context, "语音发送被取消[" + error.errorCode + "]",
					Toast.LENGTH_SHORT).show();
		} else if (error.errorCode == 170011) {

		} else if (error.errorCode == 170003) {
			Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, error.errorMsg + "[" + error.errorCode + "]",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void finalize() {
		ECDevice.unInitial();
		instance = null;
	}

	public void setCallBack(RegistCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Receives an integer result code and a message text; the codes sent from here are 8192, 8193
	 * and 8202.
	 */
	public static interface RegistCallBack {
		public void onRegistResult(int agrs0, String args1);
	}

	@Override
	public void OnReceivedMessage(ECMessage msg) {
		try {
			// Voice messages clear this flag, because their sound plays once the download
			// finishes.
			boolean isShowNotification = true; // 是否播放提示音
			if (msg != null) {
				if (msg.getType() == Type.TXT || msg.getType() == Type.VOICE || msg.getType() == Type.IMAGE) {

					// Messages whose session, sender and nickname all equal the same fixed id form
					// a separate text-only branch. Its direction is 4 (stored as read) when the
					// user data has msg_type 1, and 1 otherwise.
					if (msg.getSessionId().equals("10089") && msg.getForm().equals("10089")
							&& msg.getNickName().equals("10089") && msg.getType() == Type.TXT) {
						// 系统通知消息
						ECTextMessageBody txtBody = (ECTextMessageBody) msg.getBody();
						// 发送IM号码
						String sender = msg.getForm();
						// 获取文本消息内容
						String textMessage = txtBody.getMessage();
						// 获取收取IM号码
						String receiver = msg.getTo();
						if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
							return;
						}
						// When the receiver is the logged-in account, the sender becomes the
						// conversation key, so a message to me is filed under the peer and the
						// broadcast's groupId carries that peer id.
						Message2 msg2 = null;
						// 有可能是自己发给自己的，这里需要判断是以谁的角度看
						if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(receiver)) {
							msg2 = Message2.createIncoming(msg.getMsgId(), 1, sender, sender);
							receiver = sender;
						} else {
							// Only this branch uses createIncomingAlways, keyed by the receiver.
							msg2 = Message2.createIncomingAlways(msg.getMsgId(), 1, receiver, sender);
						}
						msg2.setContent(textMessage);
						msg2.setSendTimeFromText(new Date(msg.getMsgTime()).toString());

						// 保存服务端附带的用户数据
						msg2.setExtJson(msg.getUserData());
						// User data that cannot be parsed counts as non-system rather than
						// aborting the message.
						if (!TextUtils.isEmpty(msg.getUserData()) && !msg.getUserData().equalsIgnoreCase("null")
								&& !msg.getUserData().equalsIgnoreCase("(null)")) {
							boolean isSystem;
							try {
								Gson gson = new Gson();
								PFChatActivity.UserDataBean userDataBean = gson.fromJson(msg.getUserData(),
										PFChatActivity.UserDataBean.class);
								isSystem = userDataBean.msg_type == 1;
							} catch (Exception ex) {
								isSystem = false;
							}

							if (isSystem) {
								msg2.setDirection(4);
								msg2.setReadStatus(1);
							} else {
								msg2.setDirection(1);
							}
							IMDatabaseManager.getInstance().insertMessage(msg2);
							Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
							intent.putExtra("groupId", receiver);
							context.sendBroadcast(intent);

						} else {
							return;
						}
					} else {
						// 其他私信
						if (msg.getType() == Type.TXT) {
							// 文本消息
							ECTextMessageBody txtBody = (ECTextMessageBody) msg.getBody();

							// 发送IM号码
							String sender = msg.getForm();
							// 获取文本消息内容
							String textMessage = txtBody.getMessage();
							// 获取收取IM号码
							String receiver = msg.getTo();
							if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
								return;
							}
							Message2 msg2 = null;
							// 有可能是自己发给自己的，这里需要判断是以谁的角度看
							if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(receiver)) {
								msg2 = Message2.createIncoming(msg.getMsgId(), 1, sender, sender);
								receiver = sender;
							} else {
								msg2 = Message2.createIncoming(msg.getMsgId(), 1, receiver, sender);
							}
							msg2.setContent(textMessage);
							msg2.setSendTimeFromText(new Date(msg.getMsgTime()).toString());

							// 保存服务端附带的用户数据
							msg2.setExtJson(msg.getUserData());
							if (!TextUtils.isEmpty(msg.getUserData()) && !msg.getUserData().equalsIgnoreCase("null")
									&& !msg.getUserData().equalsIgnoreCase("(null)")) {

								// msg_type maps to a direction: 1 gives 4 and marks the message
								// read, 0 gives 1, 2 gives 5, 3 gives 6, and anything else gives
								// 1. For example, {"msg_type":3} is stored with direction 6, and a
								// parse failure falls back to 1.
								int msg_type = 1;
								boolean isSystem = false;
								try {
									Gson gson = new Gson();
									PFChatActivity.UserDataBean userDataBean = gson.fromJson(msg.getUserData(),
											PFChatActivity.UserDataBean.class);
									if(userDataBean.msg_type == 1) {
										msg_type = 1;
										isSystem = true;
									} else {
										switch (userDataBean.msg_type) {
											case 0:
												msg_type = 1;
												break;
											case 2:
												msg_type = 5;
												break;
											case 3:
												msg_type = 6;
												break;
											default:
												msg_type = 1;
												break;
										}
									}
								} catch (Exception ex){
									msg_type = 1;
								}

								if (isSystem) {
									msg2.setDirection(4);
									msg2.setReadStatus(1);
								} else {
									msg2.setDirection(msg_type);
								}

								IMDatabaseManager.getInstance().insertMessage(msg2);
								Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
								intent.putExtra("groupId", receiver);
								context.sendBroadcast(intent);

							} else {
								return;
							}
						} else if (msg.getType() == Type.IMAGE) {
							// 图片消息 处理
							ECImageMessageBody imgBody = (ECImageMessageBody) msg.getBody();

							// 发送IM号码
							String sender = msg.getForm();
							String targetFT = imgBody.getRemoteUrl();
							// The stored content is JSON built from the remote URL and the image
							// size, not the image data.
							String content = PFChatActivity.buildImageMessageJson(targetFT, imgBody.getWidth(), imgBody.getHeight(), 0);

							// 获取收取IM号码
							String receiver = msg.getTo();
							if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
								return;
							}
							Message2 msg2 = null;
							// 有可能是自己发给自己的，这里需要判断是以谁的角度看
							if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(receiver)) {
								msg2 = Message2.createIncoming(msg.getMsgId(), 1, sender, sender);
								receiver = sender;
							} else {
								msg2 = Message2.createIncoming(msg.getMsgId(), 1, receiver, sender);
							}
							msg2.setContent(content);
							msg2.setSendTimeFromText(new Date(msg.getMsgTime()).toString());

							// 保存服务端附带的用户数据
							msg2.setExtJson(msg.getUserData());
							if (!TextUtils.isEmpty(msg.getUserData()) && !msg.getUserData().equalsIgnoreCase("null")
									&& !msg.getUserData().equalsIgnoreCase("(null)")) {
								PFChatActivity.UserDataBean userDataBean = new Gson().fromJson(msg.getUserData(), PFChatActivity.UserDataBean.class);

								// The user data is rewritten with msg_type 2 before saving,
								// matching the direction 5 that text messages with msg_type 2 also
								// receive.
								JSONObject newJson = new JSONObject(msg.getUserData());
								newJson.put("msg_type", 2); // 调整消息类型

								msg2.setExtJson(newJson.toString()); // 更新服务端发送信息

								msg2.setDirection(5);

								IMDatabaseManager.getInstance().insertMessage(msg2);
								Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
								intent.putExtra("groupId", receiver);
								context.sendBroadcast(intent);

							} else {
								return;
							}
						} else if (msg.getType() == Type.VOICE) {
							// 语音消息 处理
							ECVoiceMessageBody voiceBody = (ECVoiceMessageBody) msg.getBody();
							// 发送IM号码
							String sender = msg.getForm();
							// 获取收取IM号码
							String receiver = msg.getTo();
							if (TextUtils.isEmpty(sender) || TextUtils.isEmpty(receiver)) {
								return;
							}

							// Voice messages sent by the logged-in account are ignored entirely.
							if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(sender)) {
								return;
							}

							if (AccountInfoManager.sharedManager().userRonglianVoipAccount().equals(receiver)) {
								receiver = sender;
							}
							int index = voiceBody.getRemoteUrl().indexOf("fileName=");
							// 获取文件的文件名称
							String fileName = voiceBody.getFileName();
							// 文件的绝对路径
							File voiceFile = new File(MusicApplication.getInstance().getVoiceDir(), fileName);
							// The local file name comes from the message, so the resolved path
							// must stay inside the voice directory; a name such as "../x.amr" ends
							// processing here.
							if (!isInsideDir(new File(String.valueOf(MusicApplication.getInstance().getVoiceDir())), voiceFile)) {
								return;
							}
							String filePath = voiceFile.getAbsolutePath();
							// 获取文件的 ft（下载文件从服务器的key）
							String ft = voiceBody.getRemoteUrl().substring(index + "fileName=".length(), voiceBody.getRemoteUrl().length());
							// 获取文件的后缀名
							String exe = voiceBody.getFileExt();
							// Only amr files continue, since onDownloadMessageComplete later
							// measures them with getAmrDuration.
							if (!"amr".equals(exe)) {
								return;
							}

							// The row is inserted with type 3 and the local path before the
							// download starts. onDownloadMessageComplete later sets its date and
							// duration, or deletes it on error 170011.
							Message2 msg2 = Message2.createIncoming(msg.getMsgId(), 3, receiver,
									sender);
							// The duration is measured in onDownloadMessageComplete, once the file
							// has arrived.
							voiceBody.setLocalUrl(filePath);
							msg2.setFileMd5(voiceBody.getFileExt());
							msg2.setFileName(voiceBody.getRemoteUrl());
							msg2.setFileUrl(filePath);
							// 保存服务端附带的用户数据
							msg2.setExtJson(msg.getUserData());
							msg2.setSendTimeFromText(new Date(msg.getMsgTime()).toString());
							IMDatabaseManager.getInstance().insertMessage(msg2);
							// 下载语音文件
							getChatManager().downloadMediaMessage(msg, this);
							isShowNotification = false;
						} else {
							return;
						}
					}
				} else {
					// 其他消息类型，这里不作处理
				}

				if (!AppForegroundChecker.isForeground()) {
					// 后台时通过通知栏提示
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					CharSequence title = "";
					if (msg.getType() == Type.TXT
							|| msg.getType() == Type.IMAGE
							|| msg.getType() == Type.VOICE) {

						if (msg.getType() == Type.TXT) {
							ECTextMessageBody txtBody = (ECTextMessageBody) msg.getBody();
							title = txtBody.getMessage();
						} else if (msg.getType() == Type.IMAGE) {
							title = "[图片]";
						} else if (msg.getType() == Type.VOICE) {
							title = "[语音]";
						}
						String userdata = msg.getUserData();
						// Missing user data is treated as an empty object. The nickname is read
						// from the entry keyed by the sender id, for example
						// {"1001":{"nickname":"Ann"}}.
						JSONObject userDataUtJson = new JSONObject(userdata == null ? "{}" : userdata);
						JSONObject fromeData = userDataUtJson.optJSONObject(msg.getForm());
						// If a params object is present and its is_local_notification is not 1,
						// the method returns before both the notification and the sound.
						if (userDataUtJson.has("params")) {
							if (userDataUtJson.optJSONObject("params").optInt("is_local_notification") != 1) {
								// 该信息不需要开启本地提示
								return;
							}
						}
						String nickname = fromeData != null ? fromeData.optString("nickname") : "";
						Intent intent = new Intent();
						intent.setAction("toPlan");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setClass(context, MainActivity.class);
						// Tapping opens MainActivity with action toPlan; request code 0 with
						// FLAG_UPDATE_CURRENT reuses one pending intent for all messages.
						PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
						mBuilder
								.setPriority(NotificationCompat.PRIORITY_HIGH)
								.setAutoCancel(true)
								.setDefaults(Notification.DEFAULT_ALL)
								.setContentIntent(pendingIntent1)
								.setLights(0xff00ff00, 300, 800)
								.setSmallIcon(R.drawable.icon)
								.setTicker(Html.fromHtml(LinkUtils.toHtml(title.toString())))
								.setWhen(System.currentTimeMillis())
								.setAutoCancel(true)
								.setContentTitle(Html.fromHtml(LinkUtils.toHtml(nickname)))
								.setContentText(Html.fromHtml(LinkUtils.toHtml(title.toString())));
						// The fixed id 6 makes each new message replace the previous notification
						// instead of stacking.
						notificationManager.notify(6, mBuilder.build());
					} else {
						// Unhandled types return here without sound in the background; in the
						// foreground they still reach the sound below.
						return;
					}
				}

				// Plays for text and image messages, and for unhandled types while the app is in
				// the foreground.
				if (isShowNotification) {
					NotificationSoundHelper.getInstance().play();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveMessageNotify(ECMessageNotify arg0) {

	}

	@Override
	public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage arg0) {

	}

	@Override
	public void onOfflineMessageCount(int count) {
		Log.d("ccpconnect", "onOfflineMessageCount" + count);
	}

	@Override
	public int onGetOfflineMessage() {
		Log.d("ccpconnect", "onGetOfflineMessage");
		return -1;
	}

	@Override
	public void onReceiveOfflineMessage(List<ECMessage> messages) {
		Log.d("ccpconnect", "onReceiveOfflineMessage");
		for (ECMessage msg : messages) {
			OnReceivedMessage(msg);
		}
	}

	@Override
	public void onReceiveOfflineMessageCompletion() {
		Log.d("ccpconnect", "onReceiveOfflineMessageCompletion");
	}

	@Override
	public void onServicePersonVersion(int arg0) {

	}

	@Override
	public void onReceiveDeskMessage(ECMessage message) {
		Log.d("ccpconnect", "onReceiveDeskMessage");
		OnReceivedMessage(message);
	}

	@Override
	public void onSoftVersion(String arg0, int arg1) {

	}

	@Override
	public void onDownloadMessageComplete(ECError error, ECMessage message) {
		try {
			if (error.errorCode == 200) {
				// 根据消息ID更新数据库
				if (message != null) {
					String[] msgIds = {message.getMsgId()};
					IMDatabaseManager.getInstance().updateMessageDate(message.getMsgId(), DownloadStatusHelper.currentDate());
					if (message.getType() == Type.VOICE) {
						try {
							IMDatabaseManager.getInstance().updateMessageDuration(message.getMsgId(),
									getAmrDuration(new File(((ECVoiceMessageBody) message.getBody()).getLocalUrl())));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					Intent intent = new Intent("com.almefen.demo.INTENT_IM_RECIVE");
					intent.putExtra("groupId", message.getSessionId());
					intent.putExtra("messageId", message.getMsgId());
					context.sendBroadcast(intent);
					NotificationSoundHelper.getInstance().play();
				}
			} else {
				if (error.errorCode == 170011) {
					// 下载失败，删除此消息
					if (message != null) {
						IMDatabaseManager.getInstance().deleteMessage(message.getMsgId());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgress(String arg0, int arg1, int arg2) {

	}

	@Override
	public void onSwitchCallMediaTypeRequest(String arg0, CallType arg1) {

	}

	@Override
	public void onSwitchCallMediaTypeResponse(String arg0, CallType arg1) {

	}

	@Override
	public void onVideoRatioChanged(VideoRatio ratio) {
		Bundle param = new Bundle();
		param.putString("com.ccp.phone.callId", ratio.getCallId());
		param.putInt("width", ratio.getWidth());
		param.putInt("height", ratio.getHeight());
		postToHandler(8242, param);
	}

	@Override
	public void onSendMessageComplete(ECError error, ECMessage message) {
		showSendError(error);
		if (message == null) {
			return;
		}
		try {
			int result = 2;
			if (error.errorCode == 200) {
				result = 1;
			} else if (error.errorCode == 230007) {
				result = -1;
			}
			if (result != -1) {
				String msgId = message.getMsgId();
				IMDatabaseManager.getInstance().updateMessageState(msgId, result);
			}
		} catch (Exception e) {

		}

		Bundle bundle = new Bundle();
		bundle.putInt("REASON", error.errorCode);
		bundle.putParcelable("MEDIA_MESSAGE", message);
		postToHandler(8330, bundle);
	}

	@Override
	public void onDtmfReceived(String arg0, char arg1) {

	}

	@Override
	public void onCallEvents(VoIPCall voipCall) {

		if (voipCall == null) {
			Log.e("SDKCoreHelper", "handle call event error , voipCall null");
			return;
		}

		ECCallState callState = voipCall.callState;

		switch (callState) {
			case ECCALL_PROCEEDING:// 已经把呼叫消息发送到对端
				postToHandler(8199, voipCall.callId);
				break;

			case ECCALL_ALERTING:// 该呼叫已到达对端（对端振铃）
				postToHandler(8194, voipCall.callId);
				break;

			case ECCALL_ANSWERED:// 通话已接通
				postToHandler(8195, voipCall.callId);
				break;
			case ECCALL_FAILED: {// 本次呼叫失败
				Bundle bundle = new Bundle();
				bundle.putString("com.ccp.phone.callId", voipCall.callId);
				bundle.putInt("REASON", voipCall.reason);
				postToHandler(8201, bundle);
				break;
			}
			case ECCALL_RELEASED: // 本次通话已经结束
				postToHandler(8198, voipCall.callId);
				break;
			default:
				Log.e("SDKCoreHelper", "handle call event error , callState " + callState);
				break;
		}

	}

	/**
	 * Skips the first 6 bytes, then walks the file frame by frame: bits 3–6 of each frame's header
	 * byte pick a size from packedSize, and the next header lies that size plus one byte further
	 * on. For a header byte 0x3C, (0x3C >> 3) & 0x0F is 7 and packedSize[7] is 31, so pos advances
	 * by 32.
	 */
	public static long getAmrDuration(File file) throws IOException {
		long duration = -1;
		int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "r");
			long length = file.length();// 文件的长度
			int pos = 6;// 设置初始位置
			int frameCount = 0;// 初始帧数
			int packedPos = -1;
			byte[] datas = new byte[1];
			while (pos <= length) {
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) {
					// A failed read, including a read exactly at the end of the file, sets a base
					// of (length - 6) / 650; otherwise the base stays -1. For example, 50 frames
					// of 32 bytes give length 1606, the read at 1606 fails, the base is 2, and the
					// result is 2 + 50 * 20 = 1002.
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}
			// 帧数*20
			duration += frameCount * 20;
		} finally {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		return duration;
	}

	/**
	 * Returns whichever chat manager the SDK currently holds; OnReceivedMessage uses it to start
	 * voice downloads.
	 */
	public static ECChatManager getChatManager() {
		return ECDevice.getECChatManager();
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first. The appended
	 * separator keeps a sibling such as /voice2/a from matching /voice. The directory itself does
	 * not count as inside, and resolution errors return false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}


}
