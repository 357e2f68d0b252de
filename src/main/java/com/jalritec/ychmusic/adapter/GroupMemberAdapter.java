/*
 * Shows group members as a grid of avatars. Each cell is sized from the screen width so five fit
 * across, and the member at position 0 is marked with the iv_master badge.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.UserBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class GroupMemberAdapter  extends RecyclerHeaderFooterAdapter{
    private Context context10;
    public GroupMemberAdapter(Context context,List data){
        super(context,data,false);
        context10=context;
    }
    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_group_member;
    }
    @Override
    public void bindData(BaseViewHolder holder, int position, Object object) {
        bindMember(holder,position, (UserBean) object);
    }

    public void bindMember(BaseViewHolder holder,final int position,UserBean entity){
        RelativeLayout rl_group_member=(RelativeLayout)holder.getViewById(R.id.rl_group_member);
        SimpleDraweeView dv_avatar=(SimpleDraweeView)  holder.getViewById(R.id.dv_avatar);
        ImageView iv_master=(ImageView)holder.getViewById(R.id.iv_master);
        // Five cells share the screen width minus 10dp, and each is 10dp shorter than it is wide;
        // e.g. a 1080px screen where 10dp is 30px gives (1080 - 30) / 5 = 210px wide and 210 - 30
        // = 180px high.
        int width=(DensityUtils.getScreenWidth(context10)-(DensityUtils.dpToPx(context10,10)))/5;
        int height=width-DensityUtils.dpToPx(context10,10);
        // Layout params are written only when they differ from the computed size.
        if (rl_group_member.getLayoutParams().width!=width){
            rl_group_member.getLayoutParams().width=width;
        }
        if (rl_group_member.getLayoutParams().height!=height){
            rl_group_member.getLayoutParams().height=height;
        }
        DraweeLoader.loadImage(String.format("%s%s",PFInterface.imageAttachmentUrl(entity.portrait), "&size=200x"),dv_avatar,new ResizeOptions(200, 200));
        // Only position 0 shows the badge; the else branch hides it again when a row is rebound
        // for another position.
        if (position==0){
            iv_master.setVisibility(View.VISIBLE);
        }else iv_master.setVisibility(View.GONE);
    }
}
