/*
 * Declares what a comment screen does: toggle a loading state, show a list of comments, and expose
 * its Activity.
 */
package com.jalritec.ychmusic.activity3.music;

import android.app.Activity;

import com.jalritec.model.CommentBean;
import com.jalritec.ychmusic.FragmentDialogView;

import java.util.List;

public interface CommentView extends FragmentDialogView {
    void showLoading();

    void showCommentList(List<CommentBean> list);

    void hideLoading();

    Activity getActivity();
}
