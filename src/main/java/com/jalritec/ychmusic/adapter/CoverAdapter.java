/*
 * Shows a list of cover image URLs as cells whose height is half the screen width. For each cell,
 * bindItem turns the URL into a file name and looks for that file in the app's files directory. It
 * loads the local copy through a file URI when the file exists, and the URL itself otherwise. All
 * cells share the loader singleton and one set of display options.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.jalritec.player.FileDownloader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.holder.ItemViewHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class CoverAdapter extends LayoutBaseAdapter<String> {

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	public CoverAdapter(Context context,List<String> list) {
		super(context,list, R.layout.layout_qupu_item_cover);

		 // A null or empty URI shows the placeholder and a failed load shows the delete icon. The
		 // view is reset before loading so a recycled cell never briefly shows the previous cover.
		 // RGB_565 uses 2 bytes per pixel instead of 4.
		 displayOptions = new DisplayImageOptions.Builder()
		 		.showImageForEmptyUri(R.drawable.pic_load_hd)
                .showImageOnFail(R.drawable.ic_delete)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

	@Override
	protected void bindItem(ItemViewHolder holder, String item, int pos) {

		String fileName = FileDownloader.getFileName(getItem(pos));
		String localfilePath = getContext().getFilesDir().getPath() + "/"+fileName;
		ImageView ivCover = (ImageView) holder.findView(R.id.qupu_cover);
		// The context must be an Activity, or this cast throws ClassCastException. On a 1080 px
		// wide display the cover becomes 540 px tall.
		ivCover.getLayoutParams().height = ((Activity)getContext()).getWindowManager()
				.getDefaultDisplay().getWidth()/2;

		String imgUrl;
		if (new File(localfilePath).exists()) {
			imgUrl = Uri.fromFile(new File(localfilePath)).toString();
		} else {
			imgUrl = getItem(pos);
		}
		imageLoader.displayImage(imgUrl, ivCover, displayOptions);
	}

}
