/*
 * Declares what an album screen shows: the album itself and the list of its tracks.
 */
package com.jalritec.ychmusic.activity3.music;

import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.List;

public interface AlbumView extends FragmentDialogView {
    void showAlbum(AlbumBean bean);

    void showMusicList(List<MusicBean> list);
}
