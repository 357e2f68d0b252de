/*
 * Renders teacher rows in the item_user layout with an avatar, a name with a gender icon, a VIP
 * badge, a minimum price, a description, the first teaching tag, a star rating and an optional
 * distance. Views are cached in a tagged ViewHolder and filled by bindData on every getView. The
 * distance is measured from the location given to setUserLocation, or from a fixed default when
 * none is known. It is shown as metres, one-decimal kilometres or "99+km".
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

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jalritec.api.PFInterface;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.TeacherBean;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;

import java.util.List;

public class TeacherAdapter extends BaseAdapter {
    private Context context;
    private List<TeacherBean> teachers;
    /**
     * May be null; bindData overwrites this field with the default location, so the default stays
     * until setUserLocation is called again.
     */
    private LatLng userLocation;
    /**
     * Fixed at construction, so the distance view's visibility is set once per holder rather than
     * per bind.
     */
    private boolean showDistance;

    public TeacherAdapter(Context context, List<TeacherBean> teachers, boolean showDistance) {
        this.context = context;
        this.teachers = teachers;
        this.showDistance = showDistance;
    }

    @Override
    public int getCount() {
        return teachers.size();
    }

    @Override
    public Object getItem(int position) {
        return teachers.get(position);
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

        holder.bindData(teachers.get(position));
        return convertView;
    }

    private class ViewHolder {
        private SimpleDraweeView dvCover;
        private ImageView ivTeacher, ivVIP;
        private EmojiTextView tvName;
        private EmojiTextView tvDescription;
        private TextView tvPrice;
        private RelativeLayout rlExtraInfo;
        private LinearLayout llTags;
        private RatingBar rbScore;
        private TextView tvDistance;

        /**
         * Square avatar size taken from a dimension resource and used to build the avatar image
         * URL.
         */
        private PFInterface.Size avatarSize;

        private ViewHolder(View itemView) {
            dvCover = (SimpleDraweeView) itemView.findViewById(R.id.dv_avatar);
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
            // The teacher icon and the extra-info block are always visible in this adapter, so
            // they are set only once, at inflation.
            ivTeacher.setVisibility(View.VISIBLE);
            rlExtraInfo.setVisibility(View.VISIBLE);

            itemView.setBackgroundResource(R.color.white);

            itemView.setTag(this);
        }

        private void bindData(TeacherBean teacher) {

            DraweeLoader.loadImage(PFInterface.imageAttachmentUrl(teacher.portrait, avatarSize), dvCover);

            if (showDistance) {
                // Fall back to a fixed default location when none is known
                if (userLocation == null || (userLocation.latitude == 0 && userLocation.longitude == 0)) {
                    userLocation = new LatLng(30.663795f, 104.072365f);
                }
                LatLng latLng = new LatLng(teacher.latitude, teacher.longitude);
                // DistanceUtil returns metres as a double; it is truncated to whole metres before
                // formatting.
                tvDistance.setText(String.format("%s", distanceConvert((long) DistanceUtil.getDistance(userLocation, latLng))));
            }

            tvName.setText(teacher.nickname);
            // Gender "0" shows the girl icon and any other value shows the boy icon; a null gender
            // throws.
            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, teacher.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd, 0);


            // Super VIP is checked first, so a user who is both gets the super VIP badge.
            if (teacher.isSuperVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_svip);
            } else if (teacher.isVip()) {
                ivVIP.setVisibility(View.VISIBLE);
                ivVIP.setImageResource(R.drawable.icon_geren_vip);
            } else {
                ivVIP.setVisibility(View.GONE);
            }


            // The price is parsed and rounded. For example, "49.6" becomes 50 and shows "¥50",
            // while "0.4" rounds to 0 and hides the price. A non-numeric value throws. The name
            // gets 100dp less room (screen width minus 240dp instead of 140dp) when a price is
            // shown.
            if (!TextUtils.isEmpty(teacher.price_min) && Math.round(Float.valueOf(teacher.price_min)) > 0) {
                tvName.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 240));
                tvPrice.setVisibility(View.VISIBLE);
                fixPrice(String.format("¥%s", Math.round(Float.valueOf(teacher.price_min))));
            } else {
                tvName.setMaxWidth(DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 140));
                tvPrice.setVisibility(View.GONE);
            }

            String description;
            // An empty or null description shows a fixed placeholder text.
            description = TextUtils.isEmpty(teacher.description) ? "暂无签名" : teacher.description;
            tvDescription.setText(description);

            // Cleared first because a recycled row still holds the previous teacher's tag views.
            llTags.removeAllViews();

            if (!TextUtils.isEmpty(teacher.teach_tags)) {
                // Tags are split on single spaces and only index 0 gets a chip, so "A B C" shows
                // just "A".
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

            // A null or unparseable star value is caught and leaves the rating at 0.
            float star = 0;
            try {
                star = Float.parseFloat(teacher.star);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rbScore.setRating(star);
        }

        private void fixPrice(String text) {
            // Cleared first because the text is built with append, which would otherwise add to
            // the previous row's price.
            tvPrice.setText("");
            SpannableString spannableString = new SpannableString(text);
            // All three spans cover only the price text; the unit suffix appended afterwards stays
            // unstyled.
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange_price)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPrice.append(spannableString);
            tvPrice.append("/课时");
        }

        private String distanceConvert(long distance) {
            // Above 99000 m gives "99+km"; from 1000 to 99000 m gives one-decimal kilometres, e.g.
            // 1550 gives "1.6km" (rounding may vary by locale); 999 m or less gives whole metres,
            // e.g. "850m".
            if (distance > 99000) {
                return "99+km";
            } else if (distance > 999 && distance <= 99000) {
                return String.format("%.1fkm", distance / 1000.0);
            } else {
                return distance + "m";
            }
        }
    }

    /**
     * Takes effect the next time rows are bound; this method does not refresh the list.
     */
    public void setUserLocation(LatLng location) {
        this.userLocation = location;
    }
}
