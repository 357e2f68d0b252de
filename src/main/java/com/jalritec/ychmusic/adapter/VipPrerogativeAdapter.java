/*
 * Shows VIP privileges as cells half the screen wide. Each cell has an icon loaded from the
 * entity's image URL and a title.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.VIPPrerogativeEntity;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class VipPrerogativeAdapter extends RecyclerHeaderFooterAdapter{
    private Context context;
    public VipPrerogativeAdapter(Context context,List data){
        super(context,data,false);
        this.context = context;
    }
    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_vip_prerogative;
    }
    @Override
    public void bindData(BaseViewHolder holder, int position, Object object) {
        // Every data item must be a VIPPrerogativeEntity; the cast fails otherwise.
        bindPrerogative(holder,position, (VIPPrerogativeEntity) object);
    }

    public void bindPrerogative(BaseViewHolder holder,final int position,VIPPrerogativeEntity entity){
        LinearLayout ll_vip_prerogative=(LinearLayout)holder.getViewById(R.id.ll_vip_prerogative);
        SimpleDraweeView dv_icon=(SimpleDraweeView)holder.getViewById(R.id.dv_icon);
        TextView tv_vip_prerogative=(TextView) holder.getViewById(R.id.tv_vip_prerogative);
        // Two cells fit across the screen, e.g. a 1080px screen gives 540px per cell; the params
        // are written only when they differ.
        int width=DensityUtils.getScreenWidth(context)/2;
        if (ll_vip_prerogative.getLayoutParams().width!=width){
            ll_vip_prerogative.getLayoutParams().width=width;
        }
        // img_url is used directly with "&size=300x" appended, and the image is decoded at 300 by
        // 300 pixels.
        DraweeLoader.loadImage(String.format("%s%s",entity.getImg_url(), "&size=300x"),dv_icon,new ResizeOptions(300, 300));
        tv_vip_prerogative.setText(entity.getTitle());
    }
}
