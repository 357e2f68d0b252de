/*
 * Declares what a gift screen does: show loading, list gifts, hide its empty view, and expose its
 * Activity.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;

import com.jalritec.model.GiftBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.List;

public interface GiftView extends FragmentDialogView {
    void showLoading();

    void showGiftList(List<GiftBean> beans);

    void hideEmptyView();

    Activity getActivity();
}
