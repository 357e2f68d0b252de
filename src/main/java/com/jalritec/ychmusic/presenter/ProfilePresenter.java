/*
 * Backs a user profile screen: it loads the profile, the viewer's permission for that user and the
 * user's paged topics, and posts follow, unfollow, block and unblock requests, all through
 * RoboSpiceManager with this presenter as the callback. Every reply lands in onRequestSuccess,
 * which routes by request tag and pushes parsed beans to the PersonalView. The permission and the
 * profile user are shared state: follow-state updates read permission, and a chat needs both, so
 * chatWith can wait in pendingChat until refreshProfile and fetchPermission have both answered.
 */
package com.jalritec.ychmusic.presenter;

import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.model.TalkBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePresenter extends BasePresenter<PersonalView> implements
		RoboSpiceInterface {
	private PersonalView personalView;
	/**
	 * Holds the loaded topics; while pageIndex is 0 a network topic reply replaces items, and
	 * after that it appends to them.
	 */
	public PagedList<DynamicTopicBean> pager = new PagedList<DynamicTopicBean>();
	private UserBean user;
	/**
	 * Null until a permission reply carrying "userRonglian" arrives; the friendship handlers in
	 * onRequestSuccess change its friendship only when it is set.
	 */
	PersonalInfoActivity.Permission permission;
	/**
	 * True while a chat was asked for before permission or user was available; cleared when the
	 * chat is opened.
	 */
	public boolean pendingChat;
	private int userId;
	private boolean isSelf;
	/**
	 * Extra query text for refreshProfile; empty leaves the profile URL unchanged.
	 */
	public String urlSuffix = "";
	/**
	 * When null or empty, loadTopics uses the unfiltered topic URL.
	 */
	public String topicFilter;
	public String placeholder = "";
	public ProfilePresenter(PersonalView view, int pid) {
		personalView = view;
		userId = pid;
		// Empties the pager before any topic request is made.
		pager.clearAll();
	}

	public void refreshProfile() {
		String url = PFInterface.userProfileUrl(userId);
		if (!TextUtils.isEmpty(urlSuffix)) {
			// The suffix is joined with "&", so a URL ending "id=5" plus suffix "tab=1" becomes
			// "...id=5&tab=1"; a suffix that starts with "&" would give "&&".
			url = String.format("%s&%s",url,urlSuffix);
		}
		// "freshRequestTag" is how onRequestSuccess recognises the profile reply.
		addRequest(RoboSpiceManager.getInstance().startGetRequest(
				personalView.getActivity(), url, 74,
				"freshRequestTag", 0, this));
	}

	/**
	 * Asks for the page after pager.pageIndex, so with pageIndex 0 it requests page 1, along with
	 * the page size and firstLoadTime.
	 */
	public void loadTopics(int pid) {
		String url;
		if (TextUtils.isEmpty(topicFilter)) {
			url = PFInterface.personalTopicUrl(pid, pager.pageIndex + 1,
					pager.pageSize, pager.firstLoadTime);
		} else {
			url = PFInterface.personalTopicUrl(pid, pager.pageIndex + 1,
					pager.pageSize, pager.firstLoadTime, topicFilter);
		}
		addRequest(RoboSpiceManager.getInstance().startGetRequest(
				personalView.getActivity(), url, 74,
				"personalTopicTag", 0, this));
	}
	/**
	 * Uses the topic tag, so the reply is parsed and paged exactly like a loadTopics reply even
	 * though the caller built the URL.
	 */
	public void loadTopicsByUrl(String url){
		addRequest(RoboSpiceManager.getInstance().startGetRequest(
				personalView.getActivity(), url, 74,
				"personalTopicTag", 0, this));
	}
	/**
	 * The reply is routed by "gradeRequestTag". A JSONException while building the body is only
	 * printed, and the post is still sent.
	 */
	public void unblock(int pid) {
		String url = PFInterface.friendshipUnBlackUrl();
		JSONObject json = new JSONObject();
		try {
			json.put("userId", AccountInfoManager.sharedManager().loginUserId());
			json.put("toUserId", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		personalView.showLoadingDialog("加载中");
		addRequest(RoboSpiceManager.getInstance().startPostRequest(
				personalView.getActivity(), url, json.toString(),
				"gradeRequestTag", this));
	}

	/**
	 * Does nothing when checkLoggedIn returns false. The body sends the logged-in user as userId
	 * and pid as toUserId; success comes back under "acceptRequestTag".
	 */
	public void follow(int pid) {
		if (personalView.checkLoggedIn()) {
			String url = PFInterface.friendshipFollowUrl();
			JSONObject json = new JSONObject();
			try {
				json.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				json.put("toUserId", pid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			personalView.showLoadingDialog("加载中");
			addRequest(RoboSpiceManager.getInstance().startPostRequest(
					personalView.getActivity(), url, json.toString(),
					"acceptRequestTag", this));
		}
	}

	/**
	 * Same body as follow; success comes back under "cancelRequestTag".
	 */
	public void unfollow(int pid) {
		if (personalView.checkLoggedIn()) {
			String url = PFInterface.friendshipUnFollowUrl();
			JSONObject json = new JSONObject();
			try {
				json.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				json.put("toUserId", pid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			personalView.showLoadingDialog("加载中");
			addRequest(RoboSpiceManager.getInstance().startPostRequest(
					personalView.getActivity(), url, json.toString(),
					"cancelRequestTag", this));
		}
	}

	/**
	 * Same body as follow; success comes back under "renewalRequestTag".
	 */
	public void block(int pid) {
		if (personalView.checkLoggedIn()) {
			String url = PFInterface.friendshipBlackUrl();
			JSONObject json = new JSONObject();
			try {
				json.put("userId", AccountInfoManager.sharedManager()
						.loginUserId());
				json.put("toUserId", pid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			personalView.showLoadingDialog("拉黑中");
			addRequest(RoboSpiceManager.getInstance().startPostRequest(
					personalView.getActivity(), url, json.toString(),
					"renewalRequestTag", this));
		}
	}

	public void chatWith(int pid) {
		// Cleared first so that a chat deferred by an earlier call cannot open later. It is set
		// again only when the permission or the profile still has to arrive; onRequestSuccess
		// opens the chat once both are there.
		pendingChat = false;
		if (personalView.checkLoggedIn()) {
			if (permission == null) {
				pendingChat = true;
				fetchPermission();
			} else {
				startChatActivity();
			}
		}
	}
	/**
	 * Needs permission to be non-null. user is set only by a successful profile response that
	 * contains "user"; until then the chat waits in pendingChat and opens when the profile arrives.
	 */
	public void startChatActivity(){
		if (user == null) {
			pendingChat = true;
			return;
		}
		// The chat is keyed by the permission's voip_account, which also goes into the user
		// payload with this profile's id, portrait and nickname.
		Intent intent = new Intent(personalView.getActivity(), PFChatActivity.class);
		intent.putExtra("groupId", permission.userRonglian.voip_account);
		intent.putExtra("userdata", PFChatActivity.buildUserInfoPayload(this.userId, this.user.portrait, this.user.nickname, permission.userRonglian.voip_account));
		intent.putExtra("activityId", PersonalInfoActivity.class.getName());
		personalView.getActivity().startActivity(intent);
	}
	/**
	 * With no one logged in, no request is made and the view is refreshed with the current
	 * permission, which may be null; otherwise the reply arrives under "otherRequestTag".
	 */
	public void fetchPermission() {
		if (AccountInfoManager.sharedManager().isUserLogined()) {
			String url = PFInterface.callPermissionUrl(AccountInfoManager
					.sharedManager().loginUserId(), userId);
			addRequest(RoboSpiceManager.getInstance().startGetRequest(
					personalView.getActivity(), url, false, "otherRequestTag",
					0, this));
		} else {
			personalView.updateFollowState(permission);
		}
	}

	public PersonalInfoActivity.Permission getPermission() {
		return permission;
	}

	/**
	 * A non-zero errorCode (a missing one reads as 0 through optInt) goes to onRequestFailed;
	 * malformed JSON is only printed. The profile and topic tags are matched ignoring case, the
	 * others exactly.
	 */
	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result,
			String urlStr) {
		try {
			JSONObject json = new JSONObject(result);
			if (json.optInt("errorCode") == 0) {
				if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					// A missing or null "user" leaves the previous user in place and updates
					// nothing.
					if (!json.isNull("user")) {
						UserBean userResult = gson.fromJson(json.optJSONObject("user").toString(),
								new TypeToken<UserBean>() {
								}.getType());
						user = userResult;
						personalView.showUserInfo(user,user.nickname);
						// Teacher details show only when is_teacher is the string "1"; otherwise
						// the view gets null to clear them.
						if ("1".equalsIgnoreCase(user.is_teacher)) {
							personalView.showTeacherInfo(user.teacher);
						} else {
							personalView.showTeacherInfo(null);
						}
						// Opens a chat that chatWith deferred once permission is also known; if
						// permission is still missing, the permission reply opens it instead.
						if (pendingChat && permission != null) {
							pendingChat = false;
							startChatActivity();
						}

					}
				}
				if (instance.getTag().equals("otherRequestTag")) {
					// isSelf is recorded on every successful permission reply, even one without
					// "userRonglian".
					isSelf = userId == AccountInfoManager.sharedManager()
							.loginUserId();
					Gson gson = new Gson();
					
					// The whole reply is parsed as the Permission, and only a reply with
					// "userRonglian" replaces it, since startChatActivity reads
					// permission.userRonglian.voip_account.
					if (!json.isNull("userRonglian")) {
						PersonalInfoActivity.Permission userPermission = gson.fromJson(json.toString(),new TypeToken<PersonalInfoActivity.Permission>(){}.getType());
						permission = userPermission;
						personalView.onPermissionLoaded(permission);
						// Also stored in MusicDetailPresenter's static field, which the friendship
						// handlers below keep in step.
						MusicDetailPresenter.permission  = permission;
						personalView.updateFollowState(permission);
						if(pendingChat){
							pendingChat = false;
							startChatActivity();
						}
					}
				}
				// The four friendship replies share one shape: parse "friendship" into permission
				// when it exists, refresh the follow state, dismiss the loading dialog, show a
				// toast and broadcast.
				if (instance.getTag().equals("cancelRequestTag")) {// 取消关注请求成功
					Gson gson = new Gson();
					if (permission != null) {
						permission.friendship = gson.fromJson(
								json.optString("friendship"),
								PersonalInfoActivity.Friendship.class);
						personalView.onFriendshipLoaded(permission.friendship);
						MusicDetailPresenter.permission.friendship =permission.friendship;
					}
					personalView.updateFollowState(permission);
					personalView.dismissLoadingDialog();
					personalView.showCustomToast("已经取消关注");
					// Removing this user id from MainActivity.cacheMap undoes the "followed" entry
					// put there on a follow success.
					MainActivity.cacheMap.remove(String.valueOf(userId));
					Intent intent = new Intent(
							"NOTIFICATION_FOLLOW_DELETE");
					// The unfollow and unblock broadcasts carry toUserId; the follow and block
					// broadcasts carry no extra.
					intent.putExtra("toUserId", userId);
					personalView.getActivity().sendBroadcast(intent);
				} else if (instance.getTag().equals(
						"acceptRequestTag")) {
					Gson gson = new Gson();
					if (permission != null) {
						permission.friendship = gson.fromJson(
								json.optString("friendship"),
								PersonalInfoActivity.Friendship.class);
						MusicDetailPresenter.permission.friendship =permission.friendship;
						personalView.onFriendshipChanged(permission.friendship);
					}
					personalView.updateFollowState(permission);
					personalView.dismissLoadingDialog();
					personalView.showCustomToast("关注成功");
					
					MainActivity.cacheMap.put(String.valueOf(userId),
							"followed");
					personalView.getActivity().sendBroadcast(
							new Intent("NOTIFICATION_FOLLOW_ADD"));
				} else if (instance.getTag().equals(
						"renewalRequestTag")) {
					
						Gson gson = new Gson();
						if (permission != null) {
							permission.friendship = gson.fromJson(
									json.optString("friendship"),
									PersonalInfoActivity.Friendship.class);
							MusicDetailPresenter.permission.friendship =permission.friendship;
							personalView.onFriendshipUpdated(permission.friendship);
						}
						personalView.updateFollowState(permission);
						personalView.dismissLoadingDialog();
						personalView.showCustomToast("已经拉黑");
						personalView.getActivity().sendBroadcast(
								new Intent(
										"NOTIFICATION_BLACK_ADD"));
					
				} else if (instance.getTag().equals("gradeRequestTag")) {
					Gson gson = new Gson();
					
					if (permission != null) {
						permission.friendship = gson.fromJson(
								json.optString("friendship"),
								PersonalInfoActivity.Friendship.class);
						MusicDetailPresenter.permission.friendship =permission.friendship;
						personalView.onFriendshipRemoved(permission.friendship);
					}
					
					personalView.updateFollowState(permission);
					personalView.dismissLoadingDialog();
					personalView.showCustomToast("解除成功");
					Intent intent = new Intent(
							"NOTIFICATION_BLACK_DELETE");
					intent.putExtra("toUserId", userId);
					personalView.getActivity().sendBroadcast(intent);
				} else if (instance.getTag().equalsIgnoreCase(
						"personalTopicTag")) {
					// "commend.topics" and "datas" are handled separately: talk topics show
					// whenever present, while the topic list follows the paging rules below.
					Gson gson = new Gson();

					if (!json.isNull("commend")
							&& !json.optJSONObject("commend").isNull("topics")) {
						ArrayList<TalkBean.TopicBean> list = gson.fromJson(
								json.optJSONObject("commend")
										.optJSONArray("topics").toString(),
								new TypeToken<List<TalkBean.TopicBean>>() {
								}.getType());
						personalView.showTalkTopics(list);
					}
					if (!json.isNull("datas")) {
						ArrayList<DynamicTopicBean> items = gson.fromJson(json
								.optJSONArray("datas").toString(),
								new TypeToken<List<DynamicTopicBean>>() {
								}.getType());
						// A pre-cached reply only fills an empty pager and never calls
						// onPageLoaded, so paging stays as it was for the network reply.
						if (instance.isPreCache()) {
							if (pager.isEmpty()) {
								pager.items = items;
								personalView.showTopicList(pager.items);
							}
							// cached data skips the page info
							return;
						} else {
							if (pager.pageIndex == 0) {
								pager.items = items;
							} else {
								pager.items.addAll(items);
							}
							// onPageLoaded, fed the server's "time", runs only for a non-empty
							// page.
							if (items.size() > 0) {
								pager.onPageLoaded(json.optLong("time"));
							}
							personalView.showTopicList(pager.items);
						}
					} else {
						// Without "datas" the view gets null rather than the items already held.
						personalView.showTopicList(null);
					}
					if (!json.isNull("page")) {
						PageBean page = gson.fromJson(json.optJSONObject("page")
								.toString(), new TypeToken<PageBean>() {
						}.getType());
						personalView.onPageLoaded(page);
					}else{
						// A missing "page" is passed on as null; the cast selects the PageBean
						// overload.
						personalView.onPageLoaded((PageBean)null);
					}
				}
			} else {
				onRequestFailed(instance, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empty, so failures, including a non-zero errorCode passed on by onRequestSuccess, change
	 * nothing in the view.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
	}

}
