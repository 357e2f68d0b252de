/*
 * Fetches one user's published albums page by page and hands the accumulated list to a
 * PublishedAlbumsView. refresh resets the paging state before requesting, while loadMore continues
 * from the current page. Each successful response replaces the list on the first page or appends
 * to it after that. The view always receives the whole list, never just the new page.
 */
package com.jalritec.ychmusic.activity3.published;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.AlbumBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishedAlbumsPresenter extends BasePresenter<PublishedAlbumsView> implements RoboSpiceInterface {
	PagedList<AlbumBean> paging;
	private int userId;

	public PublishedAlbumsPresenter(PublishedAlbumsView view, int userId) {
		super();
		paging = new PagedList<AlbumBean>();
		this.userId = userId;
		setView(view);
	}

	public void refresh() {
		paging.reset();
		requestAlbums();
	}

	public void loadMore() {
		requestAlbums();
	}

	private void requestAlbums() {
		// The server page number is pageIndex + 1, so after a reset the first request asks for
		// page 1. The first-load time from paging is also sent with each request.
		String url = PFInterface.personalAlbumListUrl(userId, AccountInfoManager.sharedManager().loginUserId(), paging.pageIndex + 1, paging.pageSize,
				paging.firstLoadTime);
		RoboSpiceInstance roboSpiceInstance = RoboSpiceManager.getInstance().startGetRequest(null, url, 72, "freshRequestTag", 0, this);
		addRequest(roboSpiceInstance);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance spiceInstance, String content, String url) {
		try {
			JSONObject json = new JSONObject(content);
			int errorCode = json.optInt("errorCode");
			if (errorCode == 0) {
				// Responses are handled only for requests tagged "freshRequestTag", which is the
				// tag every request from requestAlbums uses.
				if (spiceInstance.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();

					if (!json.isNull("albums")) {
						JSONArray array = json.optJSONArray("albums");
						ArrayList<AlbumBean> assets = gson.fromJson(array.toString(), new TypeToken<List<AlbumBean>>() {
						}.getType());

						// A pageIndex of 0 means no page has been counted since the reset, so the
						// result replaces the list instead of extending it.
						if (paging.pageIndex == 0) {
							paging.items = assets;
						} else {
							paging.items.addAll(assets);
						}
						// An empty page does not advance the paging state, so the list size stays
						// the same; the view treats this as "all loaded".
						if (assets.size() > 0) {
							paging.onPageLoaded(json.optLong("time"));
						}
					}
					view.showAlbums(paging.items);
				}
			} else {
				// A non-zero errorCode and unparsable JSON both end in the same failure toast, and
				// the view's list is left unchanged.
				onRequestFailed(spiceInstance, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(spiceInstance, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance spiceInstance, String url) {
		view.showCustomToast(R.string.load_failed);
	}

}
