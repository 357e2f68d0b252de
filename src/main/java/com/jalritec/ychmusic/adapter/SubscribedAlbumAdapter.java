/*
 * Binds the user's subscribed albums into item_lesson_subscribed cards showing a cover, a title, a
 * difficulty rating and a work count. The parent RecyclerHeaderFooterAdapter calls bindData, which
 * casts each item to AlbumBean and delegates to bindAlbum. Some AlbumBean fields are filled in or
 * clamped in place while binding.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.AlbumBean;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

/**
 * 我的专辑
 */
public class SubscribedAlbumAdapter extends RecyclerHeaderFooterAdapter {

    @Override
    public void bindData(BaseViewHolder holder, int position, Object item) {
        AlbumBean albumBean = (AlbumBean) item;
        bindAlbum(holder, position, albumBean);
    }

    public SubscribedAlbumAdapter(Context context, List data) {
        super(context, data, false);
    }


    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_lesson_subscribed;
    }

    /**
     * Missing values are corrected on the bean itself, so later binds of the same album reuse the
     * corrected values.
     */
    public void bindAlbum(BaseViewHolder holder, int i, AlbumBean albumBean) {
        SimpleDraweeView dv_cover = (SimpleDraweeView) holder.findView(R.id.dv_cover);
        // With no cover_url, an attachment URL is built from the numeric cover id and stored on
        // the bean.
        if (TextUtils.isEmpty(albumBean.cover_url)) {
            albumBean.cover_url = PFInterface.imageAttachmentUrl(String.format("%s", albumBean.cover));
        }
        // "&size=600x" is appended as a query parameter, and the decoded image is capped at
        // 600×600.
        DraweeLoader.loadImage(String.format("%s%s", albumBean.cover_url, "&size=600x"), dv_cover, new ResizeOptions(600, 600));
        TextView tv_title = (TextView) holder.findView(R.id.tv_title);
        // An empty title falls back to the generic label "专辑".
        tv_title.setText(TextUtils.isEmpty(albumBean.title) ? "专辑" : albumBean.title);
        RatingBar rb_difficulty = (RatingBar) holder.getViewById(R.id.rb_difficulty);
        // Negative difficulty is raised to 0, so the RatingBar never receives a value below zero.
        if (albumBean.difficulty < 0) {
            albumBean.difficulty = 0;
        }
        rb_difficulty.setRating(albumBean.difficulty);
        TextView tv_progress = (TextView) holder.findView(R.id.tv_progress);
        if (albumBean.progress < 0) {
            albumBean.progress = 0;
        }
        // Shows music_num with the works suffix, for example 12 gives "12个作品".
        tv_progress.setText(String.format("%s个作品", albumBean.music_num));
    }

}
