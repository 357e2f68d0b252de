/*
 * Grid adapter for up to nine images of a TalkBean, using the banner array instead of the image
 * array when it exists. getView sizes each cell from the screen width: with several images each
 * cell is a square a third of the width, and a single image keeps its declared aspect ratio from
 * img_w and img_h. Each cell then loads a server URL sized to the cell through a Fresco
 * controller.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.model.TalkBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.R;

public class AlbumAdapter extends BaseAdapter {
    private String[] imageUrls;
    private Activity activity;
    private TalkBean talk;

    public AlbumAdapter(Activity activity, TalkBean talk) {
        this.activity = activity;
        // When bannerArray is non-null it replaces imgArray entirely.
        imageUrls = talk.imgArray();
        if(talk.bannerArray() != null) {
            imageUrls = talk.bannerArray();
        }
        this.talk = talk;
    }

    @Override
    public int getCount() {
        // Caps the grid at nine cells, e.g. 12 images show 9.
        return imageUrls.length <= 9 ? imageUrls.length : 9;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoHolder holder = null;
        // A recycled view without a holder tag is inflated again rather than cast.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.talk_photo_item,null);
            holder = new PhotoHolder();
            holder.imageView = (InstrumentedDraweeView)convertView.findViewById(R.id.photo_talk);
            holder.imageView.setFocusable(false);
            convertView.setTag(holder);
        }
        else
            holder = (PhotoHolder) convertView.getTag();
        int height;
        int margin = 15;
        int columns;
        int count = getCount();
        // One image gives 1 column; 2 or 4 images give 2; any other count gives 3. Only the
        // one-column case changes sizing: with 2 or 4 images each cell is still a third of the
        // width.
        switch(count) {
            case 1:
                columns = 1;
                break;
            case 2:
            case 4:
                columns = 2;
                break;
            default:
                columns = 3;
        }
        GenericDraweeHierarchy hierarchy = holder.imageView.getHierarchy();
        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        // Default cell width is the screen width minus 30dp, divided by 3; e.g. a 1080 px screen
        // at density 3 subtracts 90 px, giving 330 px.
        int width = (activity.getWindowManager().getDefaultDisplay().getWidth()- DensityUtils.dip2px(activity,2*margin)) / 3;
        if(columns == 1) {
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
            // Missing or "0" dimensions fall through to a square half the screen width;
            // Integer.valueOf throws on non-numeric text.
            if (!TextUtils.isEmpty(talk.img_w) && !TextUtils.isEmpty(talk.img_h) && !talk.img_w.equals("0") && !talk.img_h.equals("0")) {
                int w = Integer.valueOf(talk.img_w);
                int h = Integer.valueOf(talk.img_h);
                if (w < h) {
                    // Tall image with width over a third of its height: height is half the screen,
                    // and the width follows the ratio; e.g. 600x900 on a 1080 px screen gives
                    // 360x540. A narrower image gets a half-screen square, drawn with FIT_START.
                    if(w * (1 / (float)h) > 0.33F) {
                        height = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                        width = (int)(height * (w / (float) h));
                    } else {
                        width = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                        height = width;
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                    }
                } else {
                    // Wide or square image: if the height is under a third of the width, it gets a
                    // square with FIT_START; otherwise the width is half the screen, e.g. 900x600
                    // on a 1080 px screen gives 540x360.
                    if(h * (1 / (float)w) < 0.33F) {
                        width = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                        height = width;
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_START);
                    } else {
                        width = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                        height = (int)(width * (h / (float) w));
                    }
                }
            } else {
                width = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;
                height = width;
            }
            holder.imageView.getLayoutParams().width = width;
            holder.imageView.getLayoutParams().height = height;
        } else {
            width = (activity.getWindowManager().getDefaultDisplay().getWidth()- DensityUtils.dip2px(activity,2*margin)) / 3;
            height = width;
            holder.imageView.getLayoutParams().width = width;
            holder.imageView.getLayoutParams().height = height;
        }
        // The image is requested at the cell's own width and height, so the server-sized image
        // matches the cell.
        String fullUrl = PFInterface.imageAttachmentUrl(imageUrls[position], new PFInterface.Size(width, height));

        ImageRequest sFull = ImageRequestBuilder.newBuilderWithSource(
                Uri.parse(fullUrl)).setProgressiveRenderingEnabled(true).build();
        // Passing the old controller lets Fresco reuse it when the view is recycled; animations
        // start automatically.
        AbstractDraweeController controller =
                Fresco.newDraweeControllerBuilder().setImageRequest(sFull)
                        .setOldController(holder.imageView.getController())
                        .setControllerListener(holder.imageView.getListener()).setAutoPlayAnimations(true).build();

        holder.imageView.setController(controller);

        return convertView;
    }

    private class PhotoHolder {
        InstrumentedDraweeView imageView;
    }
}
