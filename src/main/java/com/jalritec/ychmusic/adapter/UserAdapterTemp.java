/*
 * Renders a mixed list of users in the item_user layout, showing teacher-only details only when
 * the user carries a teacher object. Each bind sets the avatar, the name with a gender icon, the
 * VIP badge and the description. It then either fills the price, first tag and rating from the
 * teacher data, or hides those views and widens the name. Views are cached in a ViewHolder stored
 * in the row's tag and rebound on reuse.
 */
package com.jalritec.ychmusic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
 * Marked deprecated; it builds the same row layout as the teacher list but is driven by UserBean.
 */
@Deprecated
public class UserAdapterTemp extends BaseAdapter {
    private Context context;
    private List<UserBean> users;
    /**
     * Only sets the distance view's visibility, once per holder; no distance text is set in this
     * adapter.
     */
    private boolean showDistance;

    public UserAdapterTemp(Context context, List<UserBean> users, boolean showDistance) {
        this.context = context;
        this.users = users;
        this.showDistance = showDistance;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bindData(users.get(position));
        return convertView;
    }

    private class ViewHolder {
        private SimpleDraweeView dvAvatar;
        private ImageView ivTeacher, ivVIP;
        private EmojiTextView tvName;
        private EmojiTextView tvDescription;
        private TextView tvPrice;
        private RelativeLayout rlExtraInfo;
        private LinearLayout llTags;
        private RatingBar rbScore;
        private TextView tvDistance;

        private PFInterface.Size avatarSize;

        private ViewHolder(View itemView) {
            dvAvatar = (SimpleDraweeView) itemView.findViewById(R.id.dv_avatar);
            ivTeacher = (ImageView) itemView.findViewById(R.id.iv_teacher);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvName = (com.jalritec.emoji.EmojiTextView) itemView.findViewById(R.id.tv_name);
            ivVIP = (ImageView) itemView.findViewById(R.id.iv_vip);
            tvDescription = (EmojiTextView) itemView.findViewById(R.id.tv_description);
            rlExtraInfo = (RelativeLayout) itemView.findViewById(R.id.rl_extra_info);
            llTags = (LinearLayout) itemView.findViewById(R.id.ll_tags);
            rbScore = (RatingBar) itemView.findViewById(R.id.rb_score);
            tvDistance = (TextView) itemView.findViewById(R.id.tv_distance);
            int size = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
            avatarSize = new PFInterface.Size(size, size);

            if (showDistance) {
                tvDistance.setVisibility(View.VISIBLE);
            } else {
                tvDistance.setVisibility(View.GONE);
            }
            // The teacher icon, price and extra-info visibility are decided per bind here, because
            // a recycled row can switch between a teacher and a non-teacher.
            itemView.setTag(this);
        }

        private void bindData(UserBean user) {

            DraweeLoader.loadImage(PFInterface.imageAttachmentUrl(user.portrait, avatarSize), dvAvatar);

            tvName.setText(user.nickname);
            // Gender "0" shows the girl icon and any other value the boy icon; a null gender
            // throws.
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd, 0);

            // Super VIP takes precedence over VIP; users who are neither have the badge hidden.
            if (user.isSuperVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_svip);
            } else if (user.isVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_vip);
            } else {
                ivVIP.setVisibility(View.GONE);
            }

            String description;

            // An empty or null description shows a fixed placeholder text.
            description = TextUtils.isEmpty(user.description) ? "暂无签名" : user.description;
            tvDescription.setText(description);


            UserBean.Teacher teacher = user.teacher;
            // The presence of the teacher sub-object alone decides between the two layouts of the
            // row.
            if (null != teacher) {
                ivTeacher.setVisibility(View.VISIBLE);


                // The price is rounded from a float string, e.g. "79.5" shows "¥80" and "0.3"
                // hides the price. A non-numeric value throws. Showing a price narrows the name by
                // 100dp more than the other cases.
                if (!TextUtils.isEmpty(teacher.price_min) && Math.round(Float.valueOf(teacher.price_min)) > 0) {
                    tvName.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 240));
                    tvPrice.setVisibility(View.VISIBLE);
                    fixPrice(String.format("¥%s", Math.round(Float.valueOf(teacher.price_min))));
                } else {
                    tvName.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 140));
                    tvPrice.setVisibility(View.GONE);
                }

                rlExtraInfo.setVisibility(View.VISIBLE);

                // Cleared before adding chips, so a recycled row does not carry over the previous
                // user's tags.
                llTags.removeAllViews();

                if (!TextUtils.isEmpty(teacher.teach_tags)) {
                    // Only the first space-separated tag becomes a chip.
                    String[] tags = teacher.teach_tags.split(" ");
                    for (int i = 0; i < tags.length; i++) {
                        String str = tags[i];
                        if (i < 1) {

                            TextView textView = new TextView(context);
                            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            textView.setLayoutParams(layoutParams);

                            textView.setPadding(DensityUtils.dp2px(context, 10), 0, DensityUtils.dp2px(context, 10), 0);
                            textView.setBackgroundResource(R.drawable.box_240_white);
                            textView.setTextSize(14);
                            textView.setTextColor(context.getResources().getColor(R.color.black_light));
                            textView.setText(str);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, DensityUtils.dp2px(context, 5), 0);

                            llTags.addView(textView, params);
                        }
                    }
                }
                // A null or unparseable star value leaves the rating at 0.
                float star = 0;
                try {
                    star = Float.parseFloat(teacher.star);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                rbScore.setRating(star);
            } else {
                // Non-teacher rows give the name the same width as a teacher without a price.
                // Hiding the extra-info block also hides any stale tag chips and rating left from
                // a previous bind.
                tvName.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 140));
                tvPrice.setVisibility(View.GONE);

                ivTeacher.setVisibility(View.GONE);
                rlExtraInfo.setVisibility(View.GONE);
            }

        }

        private void fixPrice(String text) {
            // The text is cleared before appending, so rebinding replaces the price instead of
            // extending it; the bold, coloured and enlarged styling covers only the price, not the
            // appended unit.
            tvPrice.setText("");
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPrice.append(spannableString);
            tvPrice.append("/课时");
        }

    }
}
