/*
 * Loads the newest-music list page by page for a MusicListView and turns each JSON reply into list
 * updates. refresh and loadMore both build a URL from the shared pager's page index, page size and
 * first-load time, append extraQuery when it is set, and start a GET whose callback is this
 * presenter. onRequestSuccess replaces or extends pager.items, calls onPageLoaded when a page has
 * items, and may then append the commend list. A non-zero errorCode or a JSON error ends in a
 * load-failed toast.
 */
package com.jalritec.ychmusic.presenter;

import android.text.TextUtils;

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

public class NewestMusicPresenter extends BasePresenter<MusicListView> implements RoboSpiceInterface{

	PagedList<MusicBean> pager = new PagedList<MusicBean>(0, 90, 0l);

	/**
	 * Joined to the URL with '&' only when non-empty; for example "…?a=1" with extraQuery "tag=3"
	 * becomes "…?a=1&tag=3".
	 */
	public String extraQuery;
	
	public NewestMusicPresenter(MusicListView baseView) {
		setView(baseView);
	}
	
	public void refresh(){
		pager.reset();
		requestNewest();
	}
	
	public void loadMore(){
		requestNewest();
	}
	
	private void requestNewest(){
		
		// Asks for page pageIndex + 1, so a pager at index 0 requests page 1.
		String url = PFInterface.musicNewestUrl(pager.pageIndex + 1, AccountInfoManager.sharedManager().loginUserId(), 
				pager.pageSize, pager.firstLoadTime);
		if(!TextUtils.isEmpty(extraQuery)){
			url = String.format("%s&%s", url, extraQuery);
		}
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null, url, 74, "freshRequestTag", 0, this));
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
						
						// 如果是预加载,并且文件里的lists列表几位空
						// 那么显示预加载的数据
						if(result.isPreCache()){
							// Cached data only fills an empty pager and returns before
							// onPageLoaded, so the pager state it leaves is the same as before the
							// cached reply.
							if (pager.isEmpty()) {
								pager.items = musics;
								view.showMusicList(pager.items);
							}
							return;
						}
						
						// Index 0 is the first page, so its items replace the list; any later page
						// is appended to it.
						if (pager.pageIndex == 0) {
							pager.items = musics;
						} else {
							pager.items.addAll(musics);
						}
						view.showMusicList(pager.items);
						
						if(musics.size() > 0){
							// 只有加载到数据后才赋值时间
							pager.onPageLoaded(reqObject.optLong("time"));
						}
						// A short or empty page ends loading. With pageSize 90, a 45-item page
						// gives 45 % 90 = 45, so progress is hidden and commend is skipped; a full
						// 90-item page falls through to the commend block.
						if(musics.size() % pager.pageSize != 0 || musics.size() == 0){
							view.hideProgress();
							return;
						}
					}
					
					if (!reqObject.isNull("commend")) {
						ArrayList<MusicBean> musics =  (ArrayList<MusicBean>) gson.fromJson(reqObject.optJSONArray("commend").toString(), new TypeToken<List<MusicBean>>() {}.getType());
						
						((MusicListView)view).appendMusicList(musics);
					}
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
