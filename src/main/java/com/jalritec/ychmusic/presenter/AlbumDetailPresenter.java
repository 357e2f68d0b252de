/*
 * Loads one album's details and its music list in a single GET and pushes both to an AlbumView.
 * loadDetail builds the URL from albumId and the paging state and registers the request through
 * addRequest, so cancelAll can stop it. The reply comes back through onRequestSuccess, which
 * updates album, the accumulated paging.items and the view.
 */
package com.jalritec.ychmusic.presenter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.activity3.music.AlbumView;
import com.jalritec.ychmusic.activity3.music.MusicView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 专辑详细
 */
public class AlbumDetailPresenter extends BasePresenter<MusicView> implements RoboSpiceInterface{
	private AlbumView albumView;
	private AlbumBean album;
	private int albumId;
	private PagedList<MusicBean> paging=new PagedList<MusicBean>(0,10000,0L);
	/**
	 * The view goes into albumView; the inherited view stays unset unless setView is called, which
	 * saveImage relies on.
	 */
	public AlbumDetailPresenter(AlbumView view,int albumId) {
		this.albumView = view;
		this.albumId = albumId;
	}
	
		
	public void loadDetail() {
		String url =  PFInterface.musicAlbumDetailInfoUrl(albumId, paging.pageIndex, paging.pageSize, 0L);
		addRequest(RoboSpiceManager.getInstance().startGetRequest(null,url, 
				false, "freshRequestTag",0, this));
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String jsonStr,String requestUrl) {
		JSONObject result;
		try {
			result = new JSONObject(jsonStr);
			// optInt yields 0 when errorCode is absent, so a reply without the key counts as
			// success.
			int errorCode = result.optInt("errorCode");
			if (errorCode == 0) {
				Gson gson = new Gson();
				if(result.has("album"))
				{
					album=gson.fromJson(result.optString("album")
							.toString(), new TypeToken<AlbumBean>() {}.getType());
					albumView.showAlbum(album);
				}
				
				if(result.has("musics")){
					ArrayList<MusicBean> datas = (ArrayList<MusicBean>) gson.fromJson(result.optJSONArray("musics")
							.toString(), new TypeToken<List<MusicBean>>() {}.getType());
					// Page 0 replaces the list and later pages append to it. onPageLoaded runs
					// only for a non-empty page, and time falls back to 0 when it is absent.
					if(paging.pageIndex==0)
						paging.items=datas;
					else
						paging.items.addAll(datas);
					if(datas.size()>0)
						paging.onPageLoaded(result.optLong("time"));
					albumView.showMusicList(paging.items);
				}
				
			} else {
				onRequestFailed(request, requestUrl);
			}
		} catch (JSONException e) {
			// Parse errors are only logged; no failure callback runs and the view is not updated.
			e.printStackTrace();
		}
		
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String requestUrl) {
		
	}
	

}
