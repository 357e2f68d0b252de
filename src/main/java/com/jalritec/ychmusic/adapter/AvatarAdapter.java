/*
 * Shows a list of users as square avatar images only, in a RecyclerHeaderFooterAdapter list. The
 * constructor converts the requested size from dp to pixels once. Each bind then applies that size
 * to the avatar view and loads the user's portrait.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.UserBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class AvatarAdapter extends RecyclerHeaderFooterAdapter{
    private Context context11;
    private int avatarSize;
    public AvatarAdapter(Context context,List<UserBean> data,int size){
        super(context,data,false);
        context11=context;
        // Converted once here so every bind reuses the same pixel value.
        avatarSize=DensityUtils.dpToPx(context,size);
    }
    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_h_user_avatar;
    }
    @Override
    public void bindData(BaseViewHolder holder, int position, Object object) {
        bindAvatar(holder,position, (UserBean) object);
    }
    public void bindAvatar(BaseViewHolder holder,final int position,UserBean bean){
        SimpleDraweeView dv_avatar=(SimpleDraweeView) holder.getViewById(R.id.dv_avatar);
        ViewGroup.LayoutParams layoutParams=dv_avatar.getLayoutParams();
        // Width and height both get the same value, so every avatar cell is square.
        layoutParams.width=avatarSize;
        layoutParams.height=avatarSize;
        // The portrait URL gets "&size=100x" appended, and the image is decoded resized to 100 by
        // 100 pixels, independent of avatarSize.
        DraweeLoader.loadImage(String.format("%s%s",PFInterface.imageAttachmentUrl(bean.portrait), "&size=100x"),dv_avatar,new ResizeOptions(100, 100));
    }
}
