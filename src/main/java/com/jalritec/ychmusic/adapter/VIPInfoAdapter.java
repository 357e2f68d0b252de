/*
 * Fills a ListView with one text line per VIP entry: the title, four spaces, a yuan sign in
 * orange, then the price in bold orange. getView inflates a row only when no recycled view is
 * offered. The holder is stored as the row's tag, so recycled rows reuse it and are refilled
 * through bindData.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalritec.model.VIPInfoEntity;
import com.jalritec.ychmusic.R;

import java.util.List;

public class VIPInfoAdapter extends BaseAdapter{

	private Context context;
	private List<VIPInfoEntity> entities;
	
	public VIPInfoAdapter(Context context, List<VIPInfoEntity> entities) {
		this.context = context;
		this.entities = entities;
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
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_vip_info, parent, false);
			holder = new ViewHolder(convertView);
		}
		else{
			// The tag was set by the holder's constructor when this view was first inflated.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bindData(entities.get(position));
		return convertView;
	}
	
	private class ViewHolder{
		private TextView tvVIPInfo;
		
		private ViewHolder(View convertView){
			tvVIPInfo = (TextView) convertView.findViewById(R.id.tv_vip_info);
			convertView.setTag(this);
		}
		
		private void bindData(VIPInfoEntity entity){
			fixVIPInfo(entity);
		}

		private void fixVIPInfo(VIPInfoEntity entity) {
			// The text is cleared first because a recycled row still holds the previous entry's
			// line, and append would add to it.
			tvVIPInfo.setText("");
			// A title "Month" with rmb "30" gives "Month    ¥30", with ¥ and 30 in orange and 30
			// also bold.
			tvVIPInfo.append(String.format("%s    ", entity.getTitle()));
			String moneyMark = "¥";
			SpannableString ssYuan = new SpannableString(moneyMark);
			//¥符号的样式
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price));
			ssYuan.setSpan(foregroundColorSpan, 0, moneyMark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvVIPInfo.append(ssYuan);
			//价格的样式
			String price = TextUtils.isEmpty(entity.getRmb())?"":entity.getRmb();
			SpannableString ssPrice = new SpannableString(price);
			foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price));
			ssPrice.setSpan(foregroundColorSpan, 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			StyleSpan ss = new StyleSpan(Typeface.BOLD);
			ssPrice.setSpan(ss, 0, price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvVIPInfo.append(ssPrice);
		}
	}

}
