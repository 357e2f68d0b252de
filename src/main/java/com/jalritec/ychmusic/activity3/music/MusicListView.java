/*
 * Declares what a music list screen shows: a banner strip sized by a given width, a progress
 * indicator, and music lists that can be replaced, appended to, or shown as recommendations.
 */
package com.jalritec.ychmusic.activity3.music;

import com.jalritec.model.AdvertiseEntity;
import com.jalritec.model.MusicBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.ArrayList;
import java.util.List;

public interface MusicListView extends FragmentDialogView {
    void showBanners(ArrayList<AdvertiseEntity> list, float width);
    void showProgress();

    void hideProgress();

    void showMusicList(List<MusicBean> list);

    void appendMusicList(List<MusicBean> list);

    void showRecommendList(List<MusicBean> list);
}
