package com.jalritec.ychmusic.activity3.album;

import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.ProgressBean;
import com.jalritec.model.SectionBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks through which AlbumPresenter passes parsed ads, progress, recommendations and albums
 * to the screen, along with whether more pages exist and when a load fails.
 */
public interface AlbumView extends FragmentDialogView{
    public void showProgress(ProgressBean progress);

    public void showCommend(ArrayList<SectionBean> recommend);

    public void showAds(ArrayList<AdvertiseEntity> ads, float scale);

    public void showAlbums(List<AlbumBean> videos);

    public void setHasMore(boolean hasMore);

    public void showLoadFailed();

}
