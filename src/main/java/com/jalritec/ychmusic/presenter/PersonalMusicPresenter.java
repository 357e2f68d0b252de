/*
 * Loads one user's music list page by page for a MusicListView, together with optional
 * advertisement banners. refresh and loadMore share one request path that builds the URL from
 * userId, the logged-in user id and the pager state, and the reply arrives in onRequestSuccess.
 * There the musics array replaces or extends pager.items, the ads object becomes banners with a
 * width-to-height ratio, and the list is then shown. A non-zero errorCode or a JSON error shows a
 * load-failed toast instead.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.AdvertiseEntity;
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

public class PersonalMusicPresenter extends BasePresenter<MusicListView> implements RoboSpiceInterface{

	/**
	 * User whose list is loaded; it is the first URL argument, separate from the logged-in user id
	 * that follows it.
	 */
	private int userId;
	PagedList<MusicBean> pager = new PagedList<MusicBean>();  
	
	public PersonalMusicPresenter(MusicListView view, int userId) {
		this.userId = userId;
		setView(view);
	}
	
	public void refresh() {
		pager.reset();
		requestPersonalList();
	}
	
	public void loadMore(){
		requestPersonalList();
	}
	
	private void requestPersonalList(){
		
		String url = PFInterface.personalMusicListUrl(userId, AccountInfoManager.sharedManager().loginUserId(), 
				pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
		addRequest(RoboSpiceManager.getInstance().startGetRequest(
				null, url, 72, "freshRequestTag", 0, this));
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance result, String data, String urlStr) {
		try {
			JSONObject reqObject = new JSONObject(data);
			if(reqObject.optInt("errorCode") == 0){
				if(result.getTag().equalsIgnoreCase("freshRequestTag")){
					Gson gson = new Gson();
					if (!reqObject.isNull("musics")) {
						
						ArrayList<MusicBean> musics =  (ArrayList<MusicBean>) gson.fromJson(reqObject.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {}.getType());
						
						// The first page replaces the list and later pages append to it; only a
						// non-empty page calls onPageLoaded with the server time.
						if (pager.pageIndex == 0) {
							pager.items = musics;
						} else {
							pager.items.addAll(musics);
						}
						if(musics.size() > 0){
							// 只有加载到数据后才赋值时间
							pager.onPageLoaded(reqObject.optLong("time"));
						}
					}
					if (!reqObject.isNull("ads")) {
						
						// The ratio stays 0 unless both sizes are present and positive; for
						// example, width 750 and height 300 give 750 / 300 = 2.5.
						float imageRatio = 0;
						if (reqObject.optJSONObject("ads").has("width")
								&& reqObject.optJSONObject("ads").has("height")) {
							int width = Integer.valueOf(reqObject.optJSONObject(
									"ads").optString("width"));
							int height = Integer.valueOf(reqObject.optJSONObject(
									"ads").optString("height"));
							if (width > 0 && height > 0) {
								imageRatio = (float) width / ((float) height * 1.0f);
							}
						}
						
						ArrayList<AdvertiseEntity> advItems = gson.fromJson(reqObject.optJSONObject(
								"ads").optJSONArray("datas").toString(),
								new TypeToken<ArrayList<AdvertiseEntity>>() {
								}.getType());

						((MusicListView)view).showBanners(advItems, imageRatio);
					}
					// Runs whenever errorCode is 0 and the tag matches, so the current list is
					// shown even when musics is null.
					view.showMusicList(pager.items);
				}
			}else{
				onRequestFailed(result, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(result, urlStr);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance result, String urlStr) {
		view.showCustomToast(R.string.load_failed);
	}
	
	
}
