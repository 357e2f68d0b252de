/*
 * Loads and posts comments for one music item through a CommentView. refresh and loadMore request
 * pages of comments into paging.items and keep only the latest GET in currentRequest. postComment
 * sends a new comment, and its reply is inserted at the top of the list. Replies are routed by
 * tag, freshRequestTag for lists and otherRequestTag for posts, and each tag has its own failure
 * toast.
 */
package com.jalritec.ychmusic.presenter;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.CommentBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.CommentView;
import com.jalritec.ychmusic.activity3.music.MusicActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**音乐详细 
 * 
 */
public class MusicCommentPresenter extends BasePresenter implements RoboSpiceInterface {
	/**
	 * The class extends the raw BasePresenter and never sets the inherited view, so all view calls
	 * go through this field.
	 */
	private final CommentView commentView;
	/**
	 * It is not added to the inherited request list, so cancelAll cancels it separately.
	 */
	private RoboSpiceInstance currentRequest;
	private int musicId;
	private PagedList<CommentBean> paging = new PagedList<CommentBean>();
	
	public MusicCommentPresenter(CommentView commentView, int musicId) {
		assert(commentView!=null);
		this.commentView = commentView;
		this.musicId = musicId;
	}

	// 刷新
	public void refresh() {
		paging.clearAll();
		String url = PFInterface.musicCommentListUrl(musicId, paging.pageIndex+1, paging.pageSize, paging.firstLoadTime);
		currentRequest = RoboSpiceManager.getInstance().startGetRequest(
				null, url, 74,
				"freshRequestTag",0, this);
	}

	public void loadMore() {
		// Same URL shape as refresh but without clearing, so the page requested follows the
		// current pageIndex.
		String url = PFInterface.musicCommentListUrl(musicId, paging.pageIndex+1, paging.pageSize, paging.firstLoadTime);
		currentRequest = RoboSpiceManager.getInstance().startGetRequest(
				null, url, 74,
				"freshRequestTag", 0,this);
	}

	/**
	 * 评论
	 */
	public void postComment(String content,int parentId) {
		String url = PFInterface.musicCommentUrl();
		
		JSONObject data = new JSONObject();
		try {
			data.put("musicId", musicId);
			data.put("userId", AccountInfoManager.sharedManager().loginUserId());
			// parentId is left out when it is 0 or negative.
			if(parentId>0)
				data.put("parentId", parentId);
			data.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
			commentView.showCustomToast(R.string.comment_failed);
			return;
		}
		
		String body = data.toString();
		Log.i("MusicCommentPresenter", "data = "+body);
		// The post is neither stored in currentRequest nor added through addRequest, so cancelAll
		// does not reach it.
		RoboSpiceManager.getInstance().startPostRequest(commentView.getActivity(), url, body,"otherRequestTag", this);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response,String requestUrl) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(response);
			// getInt, unlike optInt, throws when errorCode is missing, which sends the reply to
			// the catch and the failure path.
			int errorCode = jsonObj.getInt("errorCode");
			if (errorCode == 0) {
				if(request.getTag().equals("freshRequestTag")) {
					Gson gson = new Gson();
					if(jsonObj.has("comments"))
					{
						if (!jsonObj.isNull("comments")) {
							ArrayList<CommentBean> datas = (ArrayList<CommentBean>) gson
									.fromJson(jsonObj.optJSONArray("comments")
											.toString(), new TypeToken<List<CommentBean>>() {
									}.getType());
							// A cached reply fills the list only while it is empty, but it still
							// falls through to showCommentList.
							if (request.isPreCache()) {
								if (paging.isEmpty()) {
									paging.items = datas;
								}
							} else {
								if (paging.pageIndex == 0) {
									paging.items = datas;
								} else {
									paging.items.addAll(datas);
								}
								if (datas.size() > 0) {
									paging.onPageLoaded(jsonObj.optLong("time"));
								}
							}

							if(commentView != null)
								commentView.showCommentList(paging.items);
							
						} else {
							// A present but null comments key shows null; an absent key updates
							// nothing.
							if(commentView != null)
								commentView.showCommentList(null);
						}
					}
				}
				else if(request.getTag().equals("otherRequestTag")) {
					Gson gson = new Gson();
					
					if (!jsonObj.isNull("comment")) {
						CommentBean commentItem = (CommentBean) gson
								.fromJson(
										jsonObj.optJSONObject("comment")
												.toString(),
										new TypeToken<CommentBean>() {
										}.getType());
						
						// The new comment goes to index 0, the top of the shown list.
						paging.items.add(0, commentItem);
					}
					
					commentView.showCommentList(paging.items);
					commentView.showLoading();
					commentView.showCustomToast(R.string.comment_success);
					// The active MusicActivity, if one is set, is told to increment its comment
					// count.
					if(MusicActivity.activeInstance != null)
						MusicActivity.activeInstance.incrementCommentCount();
				}
				
			} else {
				onRequestFailed(request,null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request,requestUrl);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		if(request.getTag().equals("freshRequestTag"))
		{
			commentView.showCustomToast(R.string.load_failed);
		}
		else if(request.getTag().equals("otherRequestTag"))
		{
			commentView.showCustomToast(R.string.comment_failed);
			// On a failed post, the loading state is hidden only when there are no comments to
			// show.
			if(paging.isEmpty())
				commentView.hideLoading();
		}
	}
	
	@Override
	public void cancelAll() {
		super.cancelAll();
		if(currentRequest != null)
			currentRequest.cancel();
	}
}
