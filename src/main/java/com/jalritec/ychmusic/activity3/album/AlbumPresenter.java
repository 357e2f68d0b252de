/*
 * Loads pages of albums for an AlbumView, either from all recommendations or from one group, and
 * sends the parsed ads, progress, recommendations and album list back to the view. refresh resets
 * the paged list and page counter and loadMore moves to the next page. Both pick the request by
 * whether the group id is -1 or lower, and the same success handler parses every response, keyed
 * on the request tag.
 */
package com.jalritec.ychmusic.activity3.album;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PagedList;
import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.ProgressBean;
import com.jalritec.model.SectionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPresenter extends BasePresenter<AlbumView> implements RoboSpiceInterface {

    /**
     * The 1-based page number of the last request; refresh sets it to 1, loadMore increases it,
     * and a failed network page lowers it again.
     */
    private int page;
    public PagedList<AlbumBean> albumList = new PagedList<>();
    public AlbumPresenter(AlbumView view){
        setView(view);
    }

    /**
     * A group_id of -1 or lower asks for all recommended albums, and any other value asks for that
     * group's albums.
     */
    public void refresh(int group_id){
        albumList.reset();
        page = 1;
        if (group_id>-1){
            requestAlbumsInGroup(group_id);
        }else{
            requestAlbums();
        }
    }

    public void loadMore(int group_id) {
        page++;
        if (group_id>-1){
            requestAlbumsInGroup(group_id);
        }else{
            requestAlbums();
        }
    }

    private void requestAlbums() {
        // The paged list's page size and first-load time go into the URL, so later pages are
        // fetched against the same starting time.
        String url = PFInterface.albumCommendUrl(page, albumList.pageSize, albumList.firstLoadTime);
        RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance()
                .startGetRequest(null, url, 74, "freshRequestTag", 0, this);
        addRequest(requestInstance);
    }

    private void requestAlbumsInGroup(int index) {
        String url = PFInterface.albumCommendUrl(page, albumList.pageSize, albumList.firstLoadTime,index);
        RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance()
                .startGetRequest(null, url, 74, "freshRequestTag", 0, this);
        addRequest(requestInstance);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String requestUrl) {
        try {
            JSONObject json = new JSONObject(response);
            int errorCode = json.optInt("errorCode");
            if (errorCode == 0){
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson parser = new Gson();
                    if (!json.isNull("ads") && !json.optJSONObject("ads").isNull("datas") &&
                            json.optJSONObject("ads").has("width") && json.optJSONObject("ads").has("height")) {
                        // The ad ratio is width over height, for example 750 and 300 give 2.5; a
                        // zero or negative size leaves the ratio at 0.
                        int width = Integer.valueOf(json.optJSONObject("ads").optString("width"));
                        int height = Integer.valueOf(json.optJSONObject("ads").optString("height"));
                        float scale_ads = 0;
                        if (width > 0 && height > 0) {
                            scale_ads = width / (height * 1.0f);
                        }
                        ArrayList<AdvertiseEntity> advs = parser.fromJson(
                                json.optJSONObject("ads").optJSONArray("datas").toString(),
                                new TypeToken<ArrayList<AdvertiseEntity>>() {}.getType());
                        ((AlbumView)view).showAds(advs, scale_ads);
                    }
                    // A missing progress block is sent as null so the view can clear what it
                    // showed before.
                    if (!json.isNull("progress")) {
                        ProgressBean progress = parser.fromJson(json.optJSONObject("progress").toString(),
                                new TypeToken<ProgressBean>() {}.getType());
                        view.showProgress(progress);
                    } else {
                        view.showProgress(null);
                    }
                    ArrayList<SectionBean> sections = new ArrayList<>();
                    if(!json.isNull("commend")){
                        JSONObject commend = json.optJSONObject("commend");
                        if(commend != null && !commend.isNull("datas")){
                            sections = parser.fromJson(commend.optString("datas"), new TypeToken<List<SectionBean>>(){}.getType());
                        }
                    }
                    // Recommendations are sent only for the first page, so loading more does not
                    // redraw them.
                    if(page == 1){
                        view.showCommend(sections);
                    }
                    if (!json.isNull("albums")) {
                        ArrayList<AlbumBean> videos = parser.fromJson(json.optJSONArray("albums").toString(), new TypeToken<List<AlbumBean>>() {}.getType());
                        // A precached response fills the list only while it is still empty, so it
                        // never replaces pages already loaded from the network.
                        if (instance.isPreCache()) {
                            if (albumList.isEmpty()){
                                albumList.items = videos;
                                view.setHasMore(videos.size() % albumList.pageSize != 0 || videos.size() == 0);
                                view.showAlbums(albumList.items);
                            }
                        } else {
                            // Page 1 replaces the list and later pages are appended to it.
                            if (page == 1){
                                albumList.items = videos;
                            }else{
                                albumList.items.addAll(videos);
                            }
                            view.showAlbums(albumList.items);
                            view.setHasMore(videos.size() % albumList.pageSize != 0 || videos.size() == 0);
                            // The paging time is advanced only when the page returned albums.
                            if (videos.size() > 0){
                                albumList.onPageLoaded(json.optLong("time"));
                            }
                        }
                    }else{
                        view.setHasMore(false);
                        view.showAlbums(null);
                    }
                }
            }else{
                // A nonzero error code and an unparsable body are both handled as a failed
                // request.
                onRequestFailed(instance, requestUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onRequestFailed(instance, requestUrl);
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String requestUrl) {
        if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
            // A failed network page is asked for again on the next load-more.
            if (page > 1 && !instance.isPreCache()) {
                page--;
            }
            view.showLoadFailed();
        }
    }
}
