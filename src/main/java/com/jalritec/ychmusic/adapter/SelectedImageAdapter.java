/*
 * Lists selected images as thumbnails sized to the width and height given at construction. Each
 * row's ViewHolder is stored in the view's tag and rebound on reuse. Paths without a scheme are
 * turned into file URIs before being loaded through DraweeLoader. Deletable entries show a delete
 * button that sends a "NOTIFICATION_PHOTO_DELETE" broadcast carrying the row index, so the list
 * owner can remove that entry.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.ImageEntity;
import com.jalritec.ychmusic.R;

import java.util.List;

public class SelectedImageAdapter extends BaseAdapter {
    private Context context;
    private List<ImageEntity> entities;
    /**
     * Pixel size applied to each thumbnail's layout params once, when its row is first inflated.
     */
    private int width;
    private int height;

    public SelectedImageAdapter(Context context, List<ImageEntity> entities, int width, int height) {
        this.context = context;
        this.entities = entities;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public Object getItem(int position) {
        return entities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id changes after an earlier entry is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_selected_image, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bindData(entities.get(position), position);

        return convertView;
    }

    private class ViewHolder {
        private SimpleDraweeView dvImage;
        private ImageView ivDelete;

        private ViewHolder(View convertView) {
            dvImage = (SimpleDraweeView) convertView.findViewById(R.id.dv_image);
            ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);

            // The existing layout params object is changed in place before the row is first laid
            // out.
            ViewGroup.LayoutParams params = dvImage.getLayoutParams();
            params.width = width;
            params.height = height;

            convertView.setTag(this);
        }

        private void bindData(ImageEntity entity, final int position) {
            String url;
            if (entity.getUrl().contains("file://") || entity.getUrl().contains("res://") || entity.getUrl().contains("http")) {
                url = entity.getUrl();
            } else {
                url = String.format("file://%s", entity.getUrl());
            }

            // Decoding is resized to 300x300 regardless of the width and height fields.
            com.jalritec.util.DraweeLoader.loadImage(url, dvImage, new ResizeOptions(300, 300));

            if (entity.isCanDelete()) {
                ivDelete.setVisibility(View.VISIBLE);

                // The listener is replaced on every bind, so the captured position always matches
                // the row currently shown.
                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent("NOTIFICATION_PHOTO_DELETE");
                        intent.putExtra("index", position);
                        context.sendBroadcast(intent);
                    }
                });
            } else {
                // Explicitly hidden so a recycled row does not keep a delete button from a
                // deletable entry.
                ivDelete.setVisibility(View.GONE);
            }
        }
    }
}
