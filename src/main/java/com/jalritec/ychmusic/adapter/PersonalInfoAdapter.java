/*
 * Binds a single user profile into a recycler row. The item is cast to a UserBean, and its
 * optional teacher record decides whether the subject and address rows appear and how the
 * description heading reads. Album entries, capped at four, fill a nested photo grid. Tapping a
 * photo opens a full-size viewer over the whole album, either as a popup on an Activity or as
 * PicDetailActivity. Age, city, chat price and a relationship label follow; the label reads a
 * static permission held by MusicDetailPresenter and the logged-in user id from
 * AccountInfoManager.
 */
package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.DateUtil;
import com.jalritec.common.StaticGridView;
import com.jalritec.model.UserBean;
import com.jalritec.util.CommonUtils2;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PicDetailActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.presenter.MusicDetailPresenter;

import java.util.Arrays;
import java.util.List;

public class PersonalInfoAdapter extends RecyclerHeaderFooterAdapter {

    /**
     * Used for the photo grid adapter and the popup, and to start the picture activity when the
     * context is not an Activity.
     */
    private Context context;

    public PersonalInfoAdapter(Context context, List data) {
        super(context, data);
        this.context = context;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.item_personal_info;
    }

    @Override
    public void bindData(BaseViewHolder baseViewHolder, int position, Object item) {
        fillView( baseViewHolder, position, (UserBean)item);
    }

    public void fillView(BaseViewHolder holder, int position, final UserBean post) {

        RelativeLayout rlSubject = (RelativeLayout)holder.findView(R.id.rl_subject);
        TextView tvSubject = (TextView)holder.findView(R.id.tv_subject);

        RelativeLayout rlAddress = (RelativeLayout)holder.findView(R.id.rl_address);
        TextView tvAddress = (TextView) holder.findView(R.id.tv_address);

        RelativeLayout rlPhoto = (RelativeLayout)holder.findView(R.id.rl_photo);
        StaticGridView gvPhoto = (StaticGridView)holder.findView(R.id.gv_photo);

        RelativeLayout rlDescription = (RelativeLayout)holder.findView(R.id.rl_description);
        TextView tvTips = (TextView)holder.findView(R.id.tv_description_tips);
        TextView tvDescription = (TextView)holder.findView(R.id.tv_description);

        RelativeLayout rlAge = (RelativeLayout)holder.findView(R.id.rl_age);
        TextView tvAge = (TextView)holder.findView(R.id.tv_age);

        RelativeLayout rlCity = (RelativeLayout)holder.findView(R.id.rl_city);
        TextView tvCity = (TextView)holder.findView(R.id.tv_city);

        RelativeLayout rlPrice = (RelativeLayout)holder.findView(R.id.rl_chat_price);
        TextView tvPrice = (TextView)holder.findView(R.id.tv_chat_price);

        RelativeLayout rlRelation = (RelativeLayout)holder.findView(R.id.rl_relationship);
        TextView tvRelation = (TextView)holder.findView(R.id.tv_relationship);

        // A user without a teacher record gets no subject or address row, and the description is
        // headed 个性签名. A teacher gets both rows and the heading 个人简介.
        if(post.teacher == null)
        {
            rlSubject.setVisibility(View.GONE);
            rlAddress.setVisibility(View.GONE);

            tvTips.setText("个性签名");
        }else
        {
            rlSubject.setVisibility(View.VISIBLE);
            rlAddress.setVisibility(View.VISIBLE);

            tvTips.setText("个人简介");

            tvAddress.setText(post.teacher.address);

            // split drops trailing empty strings, so only tags made solely of spaces, such as "
            // ", give zero entries and hide the subject. Otherwise only the first tag is shown,
            // e.g. "a b" shows a.
            String lables[] = post.teacher.teach_tags.split(" ");
            if(lables.length <= 0)
            {
                tvSubject.setVisibility(View.GONE);
            }
            else
            {
                tvSubject.setVisibility(View.VISIBLE);
                tvSubject.setText(lables[0]);
            }
        }

        // Arrays.asList gives a fixed-size view of the split, and subList caps that view at four
        // cells, so six photos show the first four. The full photos array is kept for the viewer,
        // so a tapped position 0 to 3 points at the same picture.
        final String photos[] = post.album.split(",");
        List<String> arrays = Arrays.asList(photos);

        if(arrays.size() > 4)
        {
            arrays = arrays.subList(0,4);
        }

        // An album made only of commas, such as ",,", splits to no entries and hides the grid.
        if(arrays.size() <= 0)
        {
            gvPhoto.setVisibility(View.GONE);
        }else
        {
            gvPhoto.setVisibility(View.VISIBLE);

            PersonalPhotoAdapter adapter = new PersonalPhotoAdapter(
                    context, arrays);
            gvPhoto.setAdapter(adapter);

            // The popup needs an Activity. With any other context it stays null, and taps fall
            // back to launching an activity.
            final PictureDetailPopupWindow pictureDetailPopupWindow = (context instanceof Activity ? new PictureDetailPopupWindow(
                    (Activity) context, CommonUtils2.buildImageUrls(photos))
                    : null);

            gvPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    if (pictureDetailPopupWindow == null) {
                        Intent intent = new Intent(context, PicDetailActivity.class);
                        intent.putExtra("pics", CommonUtils2.buildImageUrls(photos));
                        intent.putExtra("position", position);
                        // Starting an activity from a context that is not an Activity requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        // The popup is moved to the tapped picture before it is shown.
                        pictureDetailPopupWindow.showPage(position);
                        pictureDetailPopupWindow.show();
                    }
                }
            });
        }

        tvDescription.setText(post.description);

        // Age and constellation both derive from the same birthday value, giving text of the form
        // "N岁, sign".
        tvAge.setText(String.format("%s岁, %s", DateUtil.getAge(post.birthday), DateUtil.getConstellationOf(post.birthday)));
        tvCity.setText(post.city);
        tvPrice.setText(String.format("%s约豆/分钟", post.call_price));
        tvRelation.setText(relationLabel(post.id));
    }

    /**
     * The label starts as 陌生人 and keeps it when no permission or friendship is stored, or when the
     * follow state is outside 0 to 3. States 1, 2 and 3 give 关注, 粉丝 and 好友. The permission is the
     * presenter's static field and is not looked up by objectId.
     */
    private String relationLabel(String objectId) {
        String label = "陌生人";
        PersonalInfoActivity.Permission permission = MusicDetailPresenter.permission;
        if (null != permission) {
            if (null != permission.friendship) {
                int state = permission.friendship.getFollowStateWithBlack();
                if (state == 0) {
                    label = "陌生人";
                } else if (state == 1) {
                    label = "关注";
                } else if (state == 2) {
                    label = "粉丝";
                } else if (state == 3) {
                    label = "好友";
                }
            } else {
                label = "陌生人";
            }
        }
        // The self check runs last, so a matching id gives 自己 whatever the follow state was; state
        // 3 on one's own profile still shows 自己.
        String selfId = String.valueOf(AccountInfoManager.sharedManager()
                .loginUserId());
        if (selfId.equals(objectId)) {
            label = "自己";
        }
        return label;
    }
}
