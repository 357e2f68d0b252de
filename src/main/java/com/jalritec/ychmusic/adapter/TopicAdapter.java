/*
 * Shows topic cards in the header/footer recycler adapter with entry animation turned off. Each
 * card is 1/2.5 of the screen width, and its cover is that width divided by 1.8. Only the last
 * position gets right padding. The cover is requested from the attachment URL with "&size=400x"
 * appended and decoded at 400x400.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.api.PFInterface;
import com.jalritec.model.TopicEntity;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class TopicAdapter extends RecyclerHeaderFooterAdapter {

	private Context context;


	@Override
	public void bindData(BaseViewHolder holder, int position, Object item) {
		bindTopic(holder, position, (TopicEntity) item);
	}

	public TopicAdapter(Context context, List list) {
		// The third argument turns off the slide-in animation for this list.
		super(context, list,false);
		this.context = context;
	}

	@Override
	public int getItemLayoutId(int viewType) {
		return R.layout.item_recommend_topic;
	}
	
	public void bindTopic(BaseViewHolder helper, int position,final TopicEntity entity) {
		SimpleDraweeView ivCover = (SimpleDraweeView) helper.getViewById(R.id.dv_cover);
		// On a 1080 px wide screen a card is 432 px wide and its cover 240 px tall. The layout
		// params are written only when they differ from these values.
		int width = (int) (DensityUtils.getScreenWidth(context)/2.5f);
		if (helper.itemView.getLayoutParams().width != width) {
			helper.itemView.getLayoutParams().width = width;
		}
		int height = (int) (width/1.8f);
		if (ivCover.getLayoutParams().height != height) {
			ivCover.getLayoutParams().height = height;
		}
		//handle last padding
		if(position == getItemCount() - 1){
			helper.itemView.setPadding(DensityUtils.dp2px(context, 6), DensityUtils.dp2px(context, 8),
					DensityUtils.dp2px(context, 6), DensityUtils.dp2px(context, 8));
		}
		else{
			helper.itemView.setPadding(DensityUtils.dp2px(context, 6), DensityUtils.dp2px(context, 8),
					0, DensityUtils.dp2px(context, 8));
		}
		// The cover value is turned into text with %s before the attachment URL is built, and the
		// size suffix follows it.
		String url = String.format("%s%s", PFInterface.imageAttachmentUrl(String.format("%s", entity.getCover())),"&size=400x");
		DraweeLoader.loadImage(url, ivCover, new ResizeOptions(400,400));
	}

}
