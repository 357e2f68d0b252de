/*
 * Shows locally stored work records in a list, one recycled row per WorkEntity. getView inflates
 * item_local_work only when no view is recycled, keeps a ViewHolder in the view's tag, and passes
 * each row's entity to bindData. bindData fills the cover, title, creation date and upload
 * progress. The cover view's own tag remembers which cover path it last showed, so scrolling back
 * to an unchanged row does not reload its image.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.io.File;
import java.util.List;

public class LocalWorkAdapter extends BaseAdapter {

    private Context context;
    private List<WorkEntity> workList;

    public LocalWorkAdapter(Context context, List<WorkEntity> workList) {
        this.context = context;
        this.workList = workList;
    }

    @Override
    public int getCount() {
        return workList.size();
    }

    @Override
    public Object getItem(int position) {
        return workList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the identity of a
        // work.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view from this adapter carries the holder that the ViewHolder constructor
        // stored in its tag, which is what makes the cast on getTag valid.
        if (convertView == null) {
            // Passing parent with attachToRoot false lets the row take its layout params from the
            // list without adding it to the parent.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_local_work, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bindData(workList.get(position));
        return convertView;
    }

    private class ViewHolder {
        private SimpleDraweeView dvCover;
        private TextView tvTitle;
        private TextView tvTime;
        private TextView tvUploadProgress;
        private ProgressBar pbUploading;

        private ViewHolder(View view) {
            dvCover = (SimpleDraweeView) view.findViewById(R.id.dv_cover);
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvUploadProgress = (TextView) view.findViewById(R.id.tv_upload_progress);
            pbUploading = (ProgressBar) view.findViewById(R.id.pb_uploading);
            view.setTag(this);
        }

        private void bindData(WorkEntity entity) {
            boolean canReloadPic = true;
            // The tag holds the last bound cover path, or "" when there was no cover, and a null
            // path is compared as "". For example, tag "/a.jpg" with cover "/a.jpg" skips the
            // reload, and tag "" with a null cover also skips it.
            if(dvCover.getTag() != null){
                canReloadPic = !((String)dvCover.getTag()).equals(entity.getCoverPath()==null?"":entity.getCoverPath());
            }
            if(canReloadPic){
                // An empty or null path loads the placeholder request with a 300x300 resize and
                // records "", so the next bind with no cover is skipped.
                if(TextUtils.isEmpty(entity.getCoverPath())){
                    DraweeLoader.loadImage("", this.dvCover, new ResizeOptions(300, 300));
                    this.dvCover.setTag("");
                }else{
                    this.dvCover.setImageURI(Uri.fromFile(new File(entity.getCoverPath())));
                    this.dvCover.setTag(entity.getCoverPath());
                }
            }


            // Without a title, the fallback label depends on the video path: no video path gives
            // the audio label, otherwise the video label is used.
            if (TextUtils.isEmpty(entity.getTitle())) {
                if (TextUtils.isEmpty(entity.getVideoPath())) {
                    tvTitle.setText("音频作品");
                } else {
                    tvTitle.setText("视频作品");
                }
            } else {
                tvTitle.setText(entity.getTitle());
            }
            tvTime.setText(DateFormats.DATE_FORMAT.format(entity.getCreateTime()));
            int progress = entity.getProgress();
            // Only a positive progress shows the upload text and bar. For example, 45 sets the
            // text to the prefix plus "45%" and the bar to 45, while 0 hides both, so a recycled
            // row drops a previous upload's display.
            if (progress > 0) {
                tvUploadProgress.setVisibility(View.VISIBLE);
                pbUploading.setVisibility(View.VISIBLE);
                tvUploadProgress.setText(String.format("%s%s", "上传进度：", progress + "%"));
                pbUploading.setProgress(progress);
            } else {
                tvUploadProgress.setVisibility(View.GONE);
                pbUploading.setVisibility(View.GONE);
            }
        }
    }
}
