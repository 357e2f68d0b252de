/*
 * Binds question cards into the header/footer recycler adapter, and opens the answer screen for a
 * tapped card. The click listener registered in the constructor turns the adapter position into a
 * data index, skipping the header row when one is shown. bindQuestion fills one card from a
 * QuestionBean. The answerer's avatar opens their profile, and the answer image, price and
 * duration each appear only when their values call for it.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.jalritec.common.DateUtil;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;

import java.util.List;

public class QuestionListAdapter extends RecyclerHeaderFooterAdapter {

	@Override
	public void bindData(BaseViewHolder holder, int position, Object item) {
		bindQuestion(holder, position, (QuestionBean) item);
	}

	public QuestionListAdapter(final Context context, List list) {
		super(context, list);
		this.setOnItemClickListener(new OnItemClickListener2() {
			@Override
			public void onItemClick(View view, int position) {
				// With a header shown, tapping adapter position 3 opens the question at data index
				// 2. Footer rows never get this listener, because the base adapter attaches it
				// only to item views.
				int realPosition = position;
				if (isShowHeader()) {
					realPosition = position -1;
				}
				QuestionBean question = (QuestionBean) getData().get(realPosition);
				Intent intent = QuestionAnswerActivity.createIntent(context, question.id);
				context.startActivity(intent);
			}
			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}

	@Override
	public int getItemLayoutId(int viewType) {
		return R.layout.question_list_card_3;
	}

	public void bindQuestion(BaseViewHolder helper, int position,final QuestionBean data) {

		TextView questionTitle = helper.getTextView(R.id.question_title);
		RatingBar teacherRate = (RatingBar) helper.getViewById(R.id.teacher_rate);
		TextView teacherName = helper.getTextView(R.id.teacher_name);
		TextView teacherHelpNum = helper.getTextView(R.id.teacher_help_num);
		TextView questionTime = helper.getTextView(R.id.question_time);
		TextView price = helper.getTextView(R.id.price);
		TextView duration = helper.getTextView(R.id.duration);
		InstrumentedDraweeView teacherAvatar = (InstrumentedDraweeView) helper.findView(R.id.teacher_avatar);
		InstrumentedDraweeView photo = (InstrumentedDraweeView) helper.findView(R.id.photo);
		// The bold flag goes on the paint, so it is set again on every bind to hold for recycled
		// views as well.
		questionTitle.getPaint().setFakeBoldText(true);

		questionTitle.setText(data.title);
		teacherRate.setRating(data.star);
		// The nickname is HTML-encoded before it is placed into markup, so characters such as < in
		// a name show as text.
		teacherName.setText(Html.fromHtml("<font color='" + mContext.getResources().getColor(R.color.black_deep) + "'>" + TextUtils.htmlEncode(data.to_user.nickname) + "</font>" 
				+"<font color='" + mContext.getResources().getColor(R.color.black_light) + "'>回答了问题</font>"));
		teacherHelpNum.setText("· " + data.purchased + "人购买");
		questionTime.setText(DateUtil.friendlyTime(data.create_time));

		PFFrescoUtils.loadVectorFromAttachment(""+data.to_user.portrait,teacherAvatar,mContext);

		teacherAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This opens the profile of the user who answered, using the answer's to_user_id
				// and nickname.
				mContext.startActivity(PersonalInfoActivity.buildIntent(mContext,data.to_user_id, data.to_user.nickname));
			}
		});

		if(data.answer != null) {
			// Square or portrait answers get a 1:1 frame, and landscape ones get width/height
			// capped at 1.778. For example 1200x800 gives 1.5, while 1920x800 gives 2.4, which is
			// capped to 1.778.
			if (data.answer.height >= data.answer.width) {
				photo.setAspectRatio(1.0f);
			} else {
				photo.setAspectRatio(Math.min(data.answer.width/(float)data.answer.height, 1.778f));
			}
			PFFrescoUtils.loadImageFromUrl(data.answer.img_url,photo);
		} else {
			// A recycled card drops the previous answer's image and ratio.
			photo.setAspectRatio(0f);
			photo.setImageURI((android.net.Uri) null);
		}

		// The price is hidden when it is zero or negative. A price of 9.9 shows as "￥9.9".
		if (data.price > 0.0) {
			price.setVisibility(View.VISIBLE);
			price.setText("￥" + data.price);
		} else {
			price.setVisibility(View.GONE);
		}

		// duration is text parsed as a double, so a non-numeric value throws
		// NumberFormatException. A value of "125" is formatted from 125.0 seconds, while a null,
		// zero or negative value hides the label.
		if (data.answer != null && data.answer.duration != null && Double.valueOf(data.answer.duration)>0) {
			duration.setVisibility(View.VISIBLE);
			duration.setText(DateUtil.formatSeconds(Double.valueOf(data.answer.duration)));
		} else {
			duration.setVisibility(View.GONE);
		}
	}
}
