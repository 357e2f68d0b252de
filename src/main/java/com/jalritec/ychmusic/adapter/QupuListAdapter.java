/*
 * Shows locally kept score records with their download state, metadata and action buttons.
 * LayoutBaseAdapter inflates local_qupu_layout and calls bindItem for each QupuLocal. bindItem
 * first hides all state views, then reveals the ones for the current state. Taps on the open and
 * retry buttons report the row position to the registered QupuListAdapterListener.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.jalritec.model.QupuLocal;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;

import java.util.List;

public class QupuListAdapter extends LayoutBaseAdapter<QupuLocal> {

    public QupuListAdapter(Context context, List<QupuLocal> datas) {
        super(context, datas, R.layout.local_qupu_layout);
    }


    @Override
    protected void bindItem(ItemViewHolder holder, QupuLocal record, final int position) {
        ImageView btnDisplay = (ImageView) holder.findView(R.id.btn2display);
        TextView btnDownload = (TextView) holder.findView(R.id.btn2retry);
        TextView btnDownloading = (TextView) holder.findView(R.id.btn2downloading);

        TextView textName = (TextView) holder.findView(R.id.text_name);
        TextView textOrigin = (TextView) holder.findView(R.id.text_origin);
        TextView textSinger = (TextView) holder.findView(R.id.text_singer);
        TextView comp = (TextView) holder.findView(R.id.text_como);
        TextView ly = (TextView) holder.findView(R.id.text_ly);

        View downloadingLayout = holder.findView(R.id.progress_downloading_layout);
        RoundCornerProgressBar progressDownloading = (RoundCornerProgressBar) holder.findView(R.id.progress_downloading);


        // All state views are hidden first so a recycled row never keeps another record's buttons.
        // A state other than the three checked below leaves them all hidden.
        btnDisplay.setVisibility(View.GONE);
        btnDownload.setVisibility(View.GONE);
        btnDownloading.setVisibility(View.GONE);
        downloadingLayout.setVisibility(View.GONE);

        int downloadState = record.getDownloadState();
        if (downloadState == QupuLocal.DOWNLOADSTATE_DOWNLOADED) {
            btnDisplay.setVisibility(View.VISIBLE);
        } else if (downloadState == QupuLocal.DOWNLOADSTATE_DOWNLOADING) {
            btnDownloading.setVisibility(View.VISIBLE);
            downloadingLayout.setVisibility(View.VISIBLE);
            progressDownloading.setProgress(record.getProgress());
        } else if (downloadState == QupuLocal.DOWNLOADSTATE_FAILED) {
            btnDownload.setVisibility(View.VISIBLE);
        }

        textName.setText(record.getName());

        // The origin and singer lines are hidden when empty. The composer and lyricist lines
        // always show, falling back to the unknown string when their values are empty.
        if (TextUtils.isEmpty(record.getOrigin())) {
            textOrigin.setVisibility(View.GONE);
        } else {
            textOrigin.setText("来自：" + record.getOrigin());
            textOrigin.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(record.getComposition())) {
            comp.setVisibility(View.VISIBLE);
            comp.setText("曲：" + getContext().getString(R.string.qupu_unknown));
        } else {
            comp.setVisibility(View.VISIBLE);
            comp.setText("曲：" + record.getComposition());
        }

        if (TextUtils.isEmpty(record.getLyrics())) {
            ly.setVisibility(View.VISIBLE);
            ly.setText("词：" + getContext().getString(R.string.qupu_unknown));
        } else {
            ly.setVisibility(View.VISIBLE);
            ly.setText("词：" + record.getLyrics());
        }

        if (TextUtils.isEmpty(record.getSinger())) {
            textSinger.setVisibility(View.GONE);
        } else {
            textSinger.setVisibility(View.VISIBLE);
            textSinger.setText("演唱：" + record.getSinger());
        }

        // Listeners are reassigned on each bind with the position captured at that time, so each
        // callback gets the position the row was last bound to.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemRetry(position);
                }
            }
        });


        btnDisplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemOpen(position);
                }
            }
        });
    }

    /**
     * The listener is read at click time, so it may be set after rows are bound; taps do nothing
     * while it is null.
     */
    QupuListAdapterListener listener;

    public void setListener(QupuListAdapterListener thisListener) {
        this.listener = thisListener;
    }

    public interface QupuListAdapterListener {
        void onItemOpen(int position);

        void onItemRetry(int position);
    }
}
