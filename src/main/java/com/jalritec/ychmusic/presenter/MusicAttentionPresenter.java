/*
 * Loads the logged-in user's followed-music list page by page into a MusicListView, together with
 * recommended music and recommended follows, and posts follow requests. Replies are routed by tag:
 * freshRequestTag updates paging.items and the lists, while acceptRequestTag, the reply to a
 * follow, triggers a full refresh.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**音乐关注 
 * 
 */
public class MusicAttentionPresenter extends BasePresenter<MusicListView> implements RoboSpiceInterface {
	PagedList<MusicBean> paging = new PagedList<MusicBean>();

	public MusicAttentionPresenter(MusicListView view) {
		setView(view);
	}

	// 刷新
	public void refresh() {
		paging.reset();
		loadList();
	}

	public void loadMore() {
		loadList();
	}

	private void loadList() {
		// The user id is read from the account manager at call time, and pages are sent 1-based
		// through pageIndex+1.
		String url = PFInterface.musicAttentionUrl(AccountInfoManager.sharedManager().loginUserId(), paging.pageIndex + 1, paging.pageSize, paging.firstLoadTime);
		RoboSpiceInstance requestObj = RoboSpiceManager.getInstance().startGetRequest(
				null, url, 74,
				"freshRequestTag",0, this);
		addRequest(requestObj);
	}
	
	/**
	 * 用户关注
	 */
	public void follow(int toUserId) {
		String url =  PFInterface.friendshipFollowUrl();
		JSONObject data = new JSONObject();
		try {
			// A JSON error is only logged, and the request is still sent with whatever fields were
			// set.
			data.put("userId", AccountInfoManager.sharedManager().loginUserId());
			data.put("toUserId", toUserId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RoboSpiceInstance requestObj = RoboSpiceManager.getInstance().startPostRequest(
				null, url, data.toString(),"acceptRequestTag",
				this);
		addRequest(requestObj);
	}
	

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response,String requestUrl) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.optInt("errorCode") == 0) {
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					if (!json.isNull("musics")) {
						ArrayList<MusicBean> datas = (ArrayList<MusicBean>) gson.fromJson(json.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {}.getType());
						// A cached reply fills only an empty list and then returns, skipping the
						// recommendation sections.
						if (request.isPreCache()) {
							if (paging.isEmpty()) {
								paging.items = datas;
								((MusicListView) view).showMusicList(paging.items);
							}
							return;
						} else {
							if (paging.pageIndex == 0) {
								paging.items = datas;
							} else {
								paging.items.addAll(datas);
							}
							((MusicListView) view).showMusicList(paging.items);
							if (datas.size() > 0) {
								paging.onPageLoaded(json.optLong("time"));
							}
							// 当前页数据获取满，为分页读取数据
							if (datas.size() % paging.pageSize == 0 && datas.size() != 0) {
							} else {
								// This is reached when the page is not full. With a page size of
								// 20, 15 or 0 items stop here, while 20 or 40 items go on to the
								// recommendation sections below.
								view.hideProgress();
								return;
							}
						}
					} else {
						// A null musics key clears the list and shows it, and the recommendations
						// are still processed.
						paging.clearAll();
						((MusicListView) view).showMusicList(paging.items);
					}
					// Unlike commendFollow, a missing commend is still reported, as
					// appendMusicList(null).
					if(!json.isNull("commend")) {
						ArrayList<MusicBean> datas = (ArrayList<MusicBean>) gson.fromJson(json.optJSONArray("commend").toString(), new TypeToken<List<MusicBean>>() {}.getType());
						((MusicListView) view).appendMusicList(datas);
					}
					else {
						((MusicListView) view).appendMusicList(null);
					}
					
					if(!json.isNull("commendFollow"))
					{
						ArrayList<MusicBean> datas = (ArrayList<MusicBean>) gson.fromJson(json.optJSONArray("commendFollow").toString(), new TypeToken<List<MusicBean>>() {}.getType());
						((MusicListView) view).showRecommendList(datas);
					}
				}
				else if(request.getTag().equals("acceptRequestTag")) {
					// After a follow succeeds, the dialog is dismissed and the list reloads
					// through refresh with paging reset.
					view.dismissLoadingDialog();
					view.showProgress();
					refresh();
				}
			} else {
				onRequestFailed(request, requestUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(request, requestUrl);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		// Both request tags share this single load_failed toast.
		view.showCustomToast(R.string.load_failed);
	}
}
