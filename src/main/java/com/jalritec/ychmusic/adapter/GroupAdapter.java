/*
 * Lists groups in a RecyclerHeaderFooterAdapter list, with each row showing a GroupBean's portrait
 * and name.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.GroupBean;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class GroupAdapter extends RecyclerHeaderFooterAdapter {
    private Context context;
    public GroupAdapter(Context context,List data){
        super(context,data,false);
        this.context = context;
    }
    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_group;
    }
    @Override
    public void bindData(BaseViewHolder holder, int position, Object object) {
        // The cast assumes every data item is a GroupBean; any other type fails with
        // ClassCastException.
        bindGroup(holder,position, (GroupBean) object);
    }

    public void bindGroup(BaseViewHolder holder,final int position,GroupBean entity){
        SimpleDraweeView dv_avatar=(SimpleDraweeView)holder.getViewById(R.id.dv_avatar);
        TextView tv_name=(TextView) holder.getViewById(R.id.tv_name);
        // Appends "&size=200x" to the attachment URL and decodes the image at 200 by 200 pixels.
        DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(entity.getPortrait()), "&size=200x"),dv_avatar, new ResizeOptions(200, 200));
        tv_name.setText(entity.getName());
    }


}
