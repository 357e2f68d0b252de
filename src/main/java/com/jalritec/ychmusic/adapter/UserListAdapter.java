/*
 * Binds user rows that show an avatar, a nickname with a gender icon, a VIP badge and a signature.
 * Teachers also get a teacher badge, an optional per-lesson price, their first teaching tag and a
 * star rating. showDistance is fixed at construction and only toggles the distance view's
 * visibility; this adapter does not set its text. Because rows are recycled, each branch sets
 * every view it touches to a definite state. The nickname's maximum width shrinks when a price is
 * shown.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

/**
 * 用户列表Adapter
 */
public class UserListAdapter extends RecyclerHeaderFooterAdapter {
    private boolean showDistance;
    private Context context;




    public UserListAdapter(Context context, List list, boolean showDistance) {
        super(context,list);
        this.context = context;
        this.showDistance = showDistance;
    }


    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_user;
    }

    @Override
    public void bindData(BaseViewHolder holder, final int position, Object object) {
       bindUser(holder,position, (UserBean) object);
    }

    public void bindUser(BaseViewHolder converter,final int position,final UserBean bean){
        SimpleDraweeView dv_avatar=(SimpleDraweeView)converter.findView(R.id.dv_avatar);
        ImageView iv_teacher=(ImageView)converter.findView(R.id.iv_teacher);
        TextView tv_price=(TextView)converter.findView(R.id.tv_price);
        EmojiTextView tv_name=(EmojiTextView) converter.findView(R.id.tv_name);
        ImageView iv_vip=(ImageView)converter.findView(R.id.iv_vip);
        EmojiTextView tv_description=(EmojiTextView) converter.findView(R.id.tv_description);
        RelativeLayout rl_extra_info=(RelativeLayout) converter.findView(R.id.rl_extra_info);
        LinearLayout ll_tags=(LinearLayout)converter.findView(R.id.ll_tags);
        RatingBar rb_score=(RatingBar)converter.findView(R.id.rb_score);
        TextView tv_distance=(TextView)converter.findView(R.id.tv_distance);

        if(showDistance){
            tv_distance.setVisibility(View.VISIBLE);
        }else{
            tv_distance.setVisibility(View.GONE);
        }
        DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(bean.portrait),"&size=200x"),dv_avatar);
        tv_name.setText(bean.nickname);
        // A gender of "0" puts the girl icon to the right of the name; any other value puts the
        // boy icon there.
        tv_name.setCompoundDrawablesWithIntrinsicBounds( 0, 0, bean.gender.equals("0")?R.drawable.pic_girl_hd:R.drawable.pic_boy_hd, 0);
        // Super VIP is checked first, so a user who is both shows only the SVIP icon.
        if (bean.isSuperVip()) {
            iv_vip.setVisibility(View.VISIBLE);
            iv_vip.setImageResource(R.drawable.icon_geren_svip);
        } else if (bean.isVip()) {
            iv_vip.setVisibility(View.VISIBLE);
            iv_vip.setImageResource(R.drawable.icon_geren_vip);
        } else {
            iv_vip.setVisibility(View.GONE);
        }
        // An empty or null signature shows a fixed placeholder text.
        tv_description.setText(TextUtils.isEmpty(bean.description) ? "暂无签名" : bean.description);
        UserBean.Teacher teacher = bean.teacher;
        if (teacher != null) {
            iv_teacher.setVisibility(View.VISIBLE);

            // The price shows only when price_min rounds above zero; e.g. "49.6" rounds to 50 and
            // shows as "¥50" followed by the per-lesson suffix, while "0.4" rounds to 0 and hides
            // the price. With a price, the name limit is the screen width minus 240dp instead of
            // 140dp, leaving room for the price.
            if (!TextUtils.isEmpty(teacher.price_min) && Math.round(Float.valueOf(teacher.price_min)) > 0) {
                tv_name.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 240));
                tv_price.setVisibility(View.VISIBLE);
                setPriceText(tv_price, String.format(
                        "¥%s", Math.round(Float.valueOf(teacher.price_min))));
            } else {
                tv_name.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 140));
                tv_price.setVisibility(View.GONE);
            }

            rl_extra_info.setVisibility(View.VISIBLE);

            // Tags from an earlier bind are removed first, because the row may be recycled.
            ll_tags.removeAllViews();
            if (!TextUtils.isEmpty(teacher.teach_tags)) {
                // Tags are split on spaces, but the j < 1 check adds only the first one, e.g.
                // "piano violin" shows just "piano".
                String[] tags = teacher.teach_tags.split(" ");
                for (int j = 0; j < tags.length; j++) {
                    String tag = tags[j];
                    if (j < 1) {
                        TextView textView = new TextView(context);
                        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        textView.setPadding(DensityUtils.dpToPx(context, 10), 0, DensityUtils.dpToPx(context, 10), 0);
                        textView.setBackgroundResource(R.drawable.box_240_white);
                        textView.setTextSize(14);
                        textView.setTextColor(context.getResources().getColor(R.color.black_light));
                        textView.setText(tag);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, DensityUtils.dpToPx(context, 5), 0);
                        ll_tags.addView(textView, params);
                    }
                }
            }
            // A star value that fails to parse is caught, and the rating stays at 0.
            float score = 0;
            try {
                score = Float.parseFloat(teacher.star);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rb_score.setRating(score);
        } else {
            // Non-teachers have every teacher view hidden and get the wider name limit.
            tv_name.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 140));
            tv_price.setVisibility(View.GONE);
            iv_teacher.setVisibility(View.GONE);
            rl_extra_info.setVisibility(View.GONE);
        }

    }
    /**
     * Clears the view, then appends the price in the orange_price colour, bold and 1.2 times
     * larger, followed by the plain per-lesson suffix, so only the amount is styled.
     */
    private void setPriceText(TextView tvPrice, String text) {
        tvPrice.setText("");
        SpannableString ss2 = new SpannableString(text);
        ss2.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new RelativeSizeSpan(1.2f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrice.append(ss2);
        tvPrice.append("/课时");
    }
}
