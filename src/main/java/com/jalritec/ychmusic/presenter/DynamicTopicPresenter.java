/*
 * Loads pages of topic dynamics (hot, newest or followed) and pushes them to a DynamicsView, along
 * with the recommendation, ads, titles and page info. refresh resets paging and builds a URL from
 * type, category, an optional query fragment and userId, while loadByUrl fires a URL the caller
 * supplies. Both requests use the tag freshRequestTag, so every reply takes the same path through
 * onRequestSuccess, which filters items, merges them into paging.items and advances paging.
 */
package com.jalritec.ychmusic.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.CommendBean;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.PageBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**话题动态 
 * 
 */
public class DynamicTopicPresenter extends BasePresenter<DynamicsView> implements RoboSpiceInterface {
	PagedList<DynamicTopicBean> paging = new PagedList<DynamicTopicBean>();
	/**
	 * 0 means no userId parameter is added; a positive value from setUserId is appended to later
	 * loads.
	 */
	private int userId=0;

	public DynamicTopicPresenter(DynamicsView view) {
		setView(view);
	}
	
	public void setUserId(int userId) {
		this.userId=userId;
	}

	// 刷新
	public void refresh(int type, int categroy, String url) {
		paging.reset();
		loadTopics(type,categroy,url);
	}

	/**
	 * Unlike refresh, this neither resets paging nor uses it to build the URL, so the reply is
	 * merged according to the current pageIndex.
	 */
	public void loadByUrl(String url) {
		loadTopicsByUrl(url);
	}

	private void loadTopics(int type, int category, String pageUrl) {
		// 加载热门动态
		String url = PFInterface.topicHotUrl(paging.pageIndex+1, paging.pageSize, paging.firstLoadTime, category);
		if (type == 2)// 最新动态
			url = PFInterface.topicNewestUrl(paging.pageIndex + 1, paging.pageSize,paging.firstLoadTime, category);
		else if (type == 3)// 关注动态
			url = PFInterface.topicFollowedUrl(paging.pageIndex+1, paging.pageSize, paging.firstLoadTime);

		// pageUrl is appended as extra query text: with pageUrl "a=b" and userId 5, the URL ends
		// in "&a=b&userId=5".
		if (pageUrl != null)
			url = String.format("%s&%s", url, pageUrl);

		if(userId>0)
			url = String.format("%s&userId=%d", url,userId);

		RoboSpiceInstance requestObj = RoboSpiceManager.getInstance().startGetRequest(
				null, url, 74,
				"freshRequestTag",0, this);
		addRequest(requestObj);
	}
	
	private void loadTopicsByUrl(String url) {
		RoboSpiceInstance requestObj = RoboSpiceManager.getInstance().startGetRequest(
				null, url, 74,
				"freshRequestTag",0, this);
		addRequest(requestObj);
	}
	

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String response,String requestUrl) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.optInt("errorCode") == 0) {
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					String title = "",topicName = "";
					// A missing or null recommend still calls showCommend(null), so the view is
					// told there is none.
					if(!json.isNull("recommend"))
					{
						CommendBean commend=gson.fromJson(json.optString("recommend"), CommendBean.class);
						view.showCommend(commend);
					}
					else {
						view.showCommend(null);
					}
					if(!json.isNull("ads")) {
						// Ads are shown only if datas is non-null and both the width and height
						// keys exist.
						if(!json.optJSONObject("ads").isNull("datas")
								&& json.optJSONObject("ads").has("width")
								&& json.optJSONObject("ads").has("height")
								) {
							int width = Integer.valueOf(json.optJSONObject("ads").optString("width"));
							int height = Integer.valueOf(json.optJSONObject("ads").optString("height"));
							// Aspect ratio, 0 when either side is not positive: width 640 and
							// height 320 give 2.0.
							float widthPerHeight = (width > 0 && height > 0) ? width/(height*1.0f) : 0;
							
							ArrayList<AdvertiseEntity> adDatas = (ArrayList<AdvertiseEntity>) gson.fromJson(json
									.optJSONObject("ads").optJSONArray("datas")
									.toString(),
									new TypeToken<ArrayList<AdvertiseEntity>>() {}.getType());
							
							((DynamicsView) view).showAdvertises(adDatas, widthPerHeight);
						}
					}
					
					if (!json.isNull("title"))
					{
						title = json.optString("title");
					}
					
					if (!json.isNull("topic"))
					{
						topicName = json.optJSONObject("topic").optString(
								"name");
					}
					
					// Titles are shown unless both are empty. An empty title falls back to the
					// topic name wrapped in hashes, so the name Rock gives "#Rock#".
					if (!(TextUtils.isEmpty(title) && TextUtils.isEmpty(topicName)))
					{
						String topicTitle = TextUtils.isEmpty(title) ? String
								.format("#%s#", topicName) : title;
						
						view.showTitles(topicTitle, topicName);
					}
					
					if (!json.isNull("datas")) {
						ArrayList<DynamicTopicBean> datas = (ArrayList<DynamicTopicBean>) gson
								.fromJson(
										json.optJSONArray("datas").toString(),
										new TypeToken<List<DynamicTopicBean>>() {
										}.getType());
						
						ArrayList<DynamicTopicBean> tempList=new ArrayList<DynamicTopicBean>();
						for (int i=0;i<datas.size();i++) {
							DynamicTopicBean item = datas.get(i);
							// Only items whose origin passes isAllowedOrigin and whose data is
							// non-null are kept.
							if (isAllowedOrigin(item.origin)&&item.data!=null) {
								tempList.add(item);
							}
						}
						
						// A cached reply fills the list only while it is empty and then returns at
						// once, so it never calls onPageLoaded and never reaches the page info
						// below.
						if (request.isPreCache()) {
							if (paging.isEmpty()) {
								paging.items = tempList;
								((DynamicsView) view).showTopics(paging.items, false);
							}
							return;
						} else {
							if (paging.pageIndex == 0) {
								paging.items =  tempList;
							} else {
								paging.items.addAll(tempList);
							}

							// The check uses the filtered count, so a page whose items were all
							// filtered out does not call onPageLoaded.
							if (tempList.size() > 0) {
								paging.onPageLoaded(json.optLong("time"));
							}
							
							((DynamicsView) view).showTopics(paging.items, false);
						}
					} else if (!json.isNull("commend")) {
						// Without datas, the commend list is shown instead, with the second
						// showTopics flag true and no origin filtering.
						ArrayList<DynamicTopicBean> datas = (ArrayList<DynamicTopicBean>) gson
								.fromJson(
										json.optString("commend", ""),
										new TypeToken<List<DynamicTopicBean>>() {
										}.getType());
						
						// As in the "datas" branch, a cached list fills only an empty list and
						// does not advance the page.
						if (request.isPreCache()) {
							if (paging.isEmpty()) {
								paging.items = datas;
								((DynamicsView) view).showTopics(paging.items, true);
							}
							return;
						} else {
							if (paging.pageIndex == 0) {
								paging.items = datas;
							} else {
								paging.items.addAll(datas);
							}
							
							((DynamicsView) view).showTopics(paging.items, true);
							
							if (datas.size() > 0) {
								paging.onPageLoaded(json.optLong("time"));
							}
							
						}
					} else {
						((DynamicsView) view).showTopics(null, false);
					}
					// This is reached only when no cached branch has returned.
					if(!json.isNull("page"))
					{
						PageBean page=gson.fromJson(json.optJSONObject("page").toString(), new TypeToken<PageBean>() {}.getType());
						view.showPage(page);
					}
				}
			} else {
				onRequestFailed(request, requestUrl);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Parse errors take the same failure path as a non-zero errorCode: a load_failed toast
			// and a scroll to the top.
			onRequestFailed(request,requestUrl);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		view.showCustomToast(R.string.load_failed);
		view.scrollToTop();
	}
	
	private boolean isAllowedOrigin(String origin)
	{
		// The comparison ignores case, so MUSIC and music are both accepted.
		return (origin.equalsIgnoreCase("music")||origin.equalsIgnoreCase("talk")
				||origin.equalsIgnoreCase("question")
				||origin.equalsIgnoreCase("album")
				||origin.equalsIgnoreCase("common"));
	}
}
