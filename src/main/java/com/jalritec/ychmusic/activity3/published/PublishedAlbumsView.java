/*
 * View contract through which the album presenter delivers its accumulated album list.
 */
package com.jalritec.ychmusic.activity3.published;

import com.jalritec.model.AlbumBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.List;

public interface PublishedAlbumsView extends FragmentDialogView {

	void showAlbums(List<AlbumBean> items);

}
