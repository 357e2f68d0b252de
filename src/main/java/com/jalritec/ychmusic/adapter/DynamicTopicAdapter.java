package com.jalritec.ychmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.StaticGridView;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.view.ListViewCanNotScroll;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.PicDetailActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity2.topic.PFNewTalksActivity;
import com.jalritec.ychmusic.activity2.topic.TopicActivity;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Every access to the list casts its elements to DynamicTopicBean, so the list passed in must hold
 * only that type. Positions seen by the click listener and by bindViewType count a header row when
 * one is shown, and both subtract one before indexing getData().
 */
public class DynamicTopicAdapter extends RecyclerHeaderFooterAdapter {

    /**
     * Share helper built in the constructor from the context cast to BaseActivity; the share,
     * option and browse icons of every row type route their taps through it.
     */
    private PFShare share;
    /**
     * When false, the event strip of each row is still shown but tapping it opens nothing.
     */
    private boolean eventClickable;

    /**
     * Entry point from the base adapter: casts the row object and delegates, so all binding work
     * for every view type lives in bindDynamicItem.
     */
    @Override
    public void bindData(BaseViewHolder holder, int position, Object data) {
        DynamicTopicBean item = (DynamicTopicBean) data;
        bindDynamicItem(holder, position, item);
    }


    /**
     * The six view-type values that bindViewType returns and that getItemLayoutId and
     * bindDynamicItem test against; they must stay distinct, because a shared value would give two
     * kinds of entry the same layout and the same binding branch.
     */
    private int musicViewType = 10;
    private int videoViewType = 11;
    private int albumViewType = 12;
    private int talkViewType = 13;
    private int questionViewType = 14;
    private int commentViewType = 15;

    /**
     * The context must be a BaseActivity: it is cast here for PFShare and again later for network
     * tasks and toasts, so any other context fails with a ClassCastException during construction.
     */
    public DynamicTopicAdapter(Context context, List datas,boolean eventClickable) {
        super(context, datas);

        // Kept as the context used to start activities, build intents and read colors from all the
        // bind branches and request callbacks.
        activityContext = context;
        share = new PFShare((BaseActivity) context);
        this.eventClickable = eventClickable;

        // A single listener handles row taps for every view type; it dispatches on the entry's
        // origin string rather than on the view type, so music and video rows open the same
        // screen.
        setOnItemClickListener(new OnItemClickListener2(){

            @Override
            public void onItemClick(View view, int position) {

                // Click positions include the header row when it is shown; without this decrement
                // a tap on the first entry would read the second one, and a tap on the last would
                // index past the end of the list.
                if (isShowHeader()) {
                    --position;
                }

                DynamicTopicBean item = (DynamicTopicBean)getData().get(position);
                // Each branch parses item.data.id with Integer.valueOf, so a non-numeric id throws
                // NumberFormatException on tap. Origins are compared ignoring case, and an origin
                // that matches none of the branches makes the tap do nothing.
                if (item.origin.equalsIgnoreCase("music")) {
                    Intent intent = new Intent(context, CreationRouterActivity.class);
                    // Music and video rows both reach this branch because both carry origin
                    // "music"; the router receives the id under the "musicId" extra key.
                    intent.putExtra("musicId", Integer.valueOf(item.data.id));

                    context.startActivity(intent);
                } else if (item.origin.equalsIgnoreCase("talk")) {      // 帖子
                    // Talks and questions build their intents through the target activity's own
                    // factory methods instead of putting extras here.
                    Intent intent = TopicActivity.createIntentById(context, Integer.valueOf(item.data.id));
                    context.startActivity(intent);
                } else if (item.origin.equalsIgnoreCase("question")) {  // 提问
                    Intent intent = QuestionAnswerActivity.createIntent(context, Integer.valueOf(item.data.id));
                    context.startActivity(intent);
                } else if (item.origin.equalsIgnoreCase("album")) {     // 专辑
                    Intent intent = new Intent(context, CreationRouterActivity.class);
                    // Albums use the same router activity as music but pass the id under
                    // "albumId", so the key tells the router what kind of creation to open.
                    intent.putExtra("albumId", Integer.valueOf(item.data.id));
                    context.startActivity(intent);
                } else if (item.origin.equalsIgnoreCase("common")) {     // 评论
                    //跳转
                    HtmlViewHelper.openLink(item.data.data.link, context, false);
                }

            }

            // Long presses are received but ignored for every row type.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
    }

    /**
     * Translates the values produced by bindViewType into row layouts; each type has its own
     * layout because the bind branches look up view ids that exist only in that layout.
     */
    @Override
    public int getItemLayoutId(int viewType) {
        if (viewType == musicViewType)
            return R.layout.list_item_dynamic_music;
        else if(viewType == videoViewType)
            return R.layout.list_item_dynamic_video;
        else if(viewType == albumViewType)
            return R.layout.list_item_dynamic_album;
        else if(viewType == talkViewType)
            return R.layout.list_item_dynamic_talk;
        else if(viewType == questionViewType)
            return R.layout.list_item_dynamic_question;
        else if(viewType == commentViewType)
            return R.layout.list_item_dynamic_comment;

        // Any view-type value outside the six constants falls back to the generic music card
        // layout.
        return R.layout.music_list_card;
    }

    /**
     * Picks the row type from the entry's origin, after removing the header offset. For example,
     * origin "Music" with video "3" gives 11, with video "0" or null gives 10, origin "talk" gives
     * 13, and an unknown origin such as "shop" falls through to 10.
     */
    @Override
    protected int bindViewType(int position) {

        DynamicTopicBean item = (DynamicTopicBean)getData().get(position - (mShowHeader ? 1 : 0));


        if (item.origin.equalsIgnoreCase("music")) {
            // The video field is parsed with Integer.valueOf, so a non-numeric value throws
            // NumberFormatException while the row type is being chosen.
            if (item.data.video != null && Integer.valueOf(item.data.video) > 0) {
                return videoViewType;
            }

            return musicViewType;

        } else if (item.origin.equalsIgnoreCase("talk")) {     // 帖子

            return talkViewType;

        } else if (item.origin.equalsIgnoreCase("question")) {  // 提问

            return questionViewType;

        } else if (item.origin.equalsIgnoreCase("album")) {     // 专辑

            return albumViewType;

        } else if (item.origin.equalsIgnoreCase("common")) {     // 评论

            return commentViewType;

        }

        // Unknown origins are laid out and bound as music rows, so they need the fields that the
        // music branch reads.
        return musicViewType;
    }

    /**
     * Recomputes the view type from the position instead of reading it from the holder, so the
     * position passed in must be the same kind of position that bindViewType was given; otherwise
     * the branch and the inflated layout could disagree.
     */
    public void bindDynamicItem(BaseViewHolder holder, int position, final DynamicTopicBean item) {

        int viewType = bindViewType(position);

        // event
        LinearLayout llEvent = (LinearLayout)holder.findView(R.id.ll_event);
        SimpleDraweeView dvEventIcon = (SimpleDraweeView)holder.findView(R.id.dv_event_icon);
        TextView tvEventContent = (TextView)holder.findView(R.id.tv_event_content);
        // The event strip exists in every row layout and is handled before the type branches; the
        // icon URL is the event's icon URL with a "&size=100x" query suffix, decoded at 100 by 100
        // pixels.
        if (item.event == null) {
            llEvent.setVisibility(View.GONE);
        } else {
            llEvent.setVisibility(View.VISIBLE);
            String iconUrl = String.format("%s%s", item.event.getIcon_url(), "&size=100x");
            DraweeLoader.loadImage(iconUrl, dvEventIcon, new ResizeOptions(100, 100));
            tvEventContent.setText(item.event.getContent());
            // The listener is attached whenever the strip is shown, and eventClickable and the
            // link are checked only at tap time, so a null or empty link makes the tap do nothing.
            llEvent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (eventClickable && !TextUtils.isEmpty(item.event.getLink())) {
                        //跳转
                        HtmlViewHelper.openLink(item.event.getLink(), mContext, false);
                    }

                }
            });
        }

        // location
        TextView tvLocation = (TextView)holder.findView(R.id.tv_location);
        // Location text is shown only when non-empty; the view is hidden otherwise, so a recycled
        // row never keeps another entry's location.
        if (TextUtils.isEmpty(item.data.location)) {
            tvLocation.setVisibility(View.GONE);
        } else {
            tvLocation.setVisibility(View.VISIBLE);
            tvLocation.setText(item.data.location);
        }

        // Hides the spacing divider only on the row whose position equals the last adapter
        // position, so the list does not end with a gap.
        holder.findView(R.id.v_divide_dp_10).setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

        // Music branch: binds author, time, counts, cover image, duration, topic tag, share, like
        // and a preview of up to the first comments, all read from item.user, item.data and
        // item.topic.
        if (viewType == musicViewType) {

            InstrumentedDraweeView userPortrait1 = (InstrumentedDraweeView) holder.getViewById(R.id.avatar);

            SimpleDraweeView dvVerified = (SimpleDraweeView)holder.findView(R.id.dv_verified);
            TextView userNick = holder.getTextView(R.id.topic_name);
            TextView postTime = holder.getTextView(R.id.time);
            TextView viewNum = holder.getTextView(R.id.view_num);
            EmojiTextView mtitle1 = (EmojiTextView) holder.getViewById(R.id.title);
            InstrumentedDraweeView imgpic = (InstrumentedDraweeView) holder.getViewById(R.id.music_img);
            TextView duration = holder.getTextView(R.id.duration);
            EmojiTextView tvFollowBtn = (EmojiTextView) holder.getViewById(R.id.pay_attention);


            LinearLayout llTopic = (LinearLayout) holder.findView(R.id.layout_topic);
            TextView tvTopic = holder.getTextView(R.id.text_topic);

            //follow btn
            bindFollowButton(tvFollowBtn, item);

            //user info
            if (item.user != null && item.user.portrait != null) {
                // The portrait comes from the user's attachment; tapping it opens the author's
                // profile with the id parsed as an int and the nickname as passed.
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait, userPortrait1, activityContext);
                userPortrait1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PersonalInfoActivity.buildIntent(activityContext, Integer.valueOf(item.user.id), item.user.nickname));
                    }
                });

            } else {
                // Clears the listener when there is no portrait, so a recycled row does not keep
                // opening the previous author's profile.
                userPortrait1.setOnClickListener(null);
                DraweeLoader.loadImage("&size=100x", userPortrait1, new ResizeOptions(100, 100));
            }

            //medals
            if (item.user != null && item.user.medals != null && item.user.medals.size() > 0) {

                // Only the first medal's icon is shown, with the same "&size=100x" suffix and 100
                // by 100 decode size as the event icon.
                dvVerified.setVisibility(View.VISIBLE);

                String medalUrl = String.format("%s%s", item.user.medals.get(0).getIcon_url(), "&size=100x");
                DraweeLoader.loadImage(medalUrl, dvVerified, new ResizeOptions(100, 100));
            } else {
                dvVerified.setVisibility(View.GONE);
            }

            // The nickname is reset to an empty string when missing, so a recycled row never shows
            // the previous author's name.
            if (item.user != null && item.user.nickname != null) {
                userNick.setText(item.user.nickname);
            } else {
                userNick.setText("");
            }

            //time
            if (item.data != null && !TextUtils.isEmpty(item.data.create_time)){
                // create_time is passed to DateUtil.friendlyTime as the raw string; the time view
                // is hidden when there is none.
                postTime.setVisibility(View.VISIBLE);
                postTime.setText(DateUtil.friendlyTime(item.data.create_time));
            } else {
                postTime.setVisibility(View.GONE);
            }
            if (item.data != null && item.data.view_num != null){
                // view_num is parsed with Integer.valueOf before formatting, so a non-numeric
                // count throws NumberFormatException.
                viewNum.setVisibility(View.VISIBLE);
                viewNum.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.view_num)));
            } else {
                // INVISIBLE rather than GONE keeps the view's space, so the neighbouring views in
                // the header line do not shift when the count is missing.
                viewNum.setVisibility(View.INVISIBLE);
            }
            if (item.data != null && item.data.title != null && item.data.title.length() > 0) {
                mtitle1.setVisibility(View.VISIBLE);
                mtitle1.setText(item.data.title);
            } else {
                mtitle1.setVisibility(View.GONE);
            }
            // Cover source precedence: a full img_url is used as-is, otherwise the single
            // attachment img is turned into a URL by PFInterface.imageAttachmentUrl, otherwise the
            // first entry of the comma-separated imgs list; each gets "&size=600x" and a 600 by
            // 600 decode size.
            if (item.data != null) {
                StringBuilder stringBuild = new StringBuilder();
                if (!TextUtils.isEmpty(item.data.img_url)) {
                    stringBuild.append(item.data.img_url);
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                } else if (!TextUtils.isEmpty(item.data.img)) {
                    stringBuild.append(PFInterface.imageAttachmentUrl(item.data.img));
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                } else if (!TextUtils.isEmpty(item.data.imgs)) {
                    // Only the first attachment is used as the cover; for imgs "a,b,c" the cover
                    // is built from "a".
                    String[] imgs = item.data.imgs.split(",");
                    stringBuild.append(PFInterface.imageAttachmentUrl(imgs[0]));
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                } else {
                    String avatarURL = "";
                    stringBuild.append(avatarURL);
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                }

            } else {
                String avatarURL = "";
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(avatarURL);
                stringBuild.append("&size=600x");
                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            }

            // Duration is parsed as a double and shown only when greater than zero; for example
            // "185.5" is shown through DateUtil.formatSeconds, while "0" hides the view.
            if (item.data != null && item.data.duration != null && Double.valueOf(item.data.duration) > 0) {
                duration.setVisibility(View.VISIBLE);
                duration.setText(DateUtil.formatSeconds(Double.valueOf(item.data.duration)));
            } else {
                duration.setVisibility(View.GONE);
            }

            // topic
            boolean isTopicShow = false;
            // A topic tag is shown only when the entry has a topic whose id is not "0"; the tag
            // text is the topic name after a "# " prefix.
            if (item.topic != null && !("0".equals(item.topic.id))) {
                isTopicShow = true;
            }
            llTopic.setVisibility(isTopicShow ? View.VISIBLE : View.GONE);
            if (isTopicShow) {
                tvTopic.setText(String.format("# %s", item.topic.name));

                llTopic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the topic's talk list with the topic id parsed as an int and the
                        // fixed mode argument 2.
                        activityContext.startActivity(PFNewTalksActivity.createIntent(activityContext, Integer.valueOf(item.topic.id), 2));
                    }
                });
            }

            //share
            TextView option = (TextView) holder.getViewById(R.id.tv_option);
            // The listener is attached whenever the option view is bound; the share link is
            // checked at tap time, and an empty link makes the tap do nothing.
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.data != null && !TextUtils.isEmpty(item.data.share_link)) {

                        share.share(item.data.share_link);
                    }
                }
            });

            //like
            final TextView like = holder.getTextView(R.id.tv_praise);
            // A missing or empty like count shows "0"; a present count is parsed with
            // Integer.valueOf before formatting.
            if (item.data != null && !TextUtils.isEmpty(item.data.like_num)) {
                like.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.like_num)));
            } else {
                like.setText("0");
            }

            // Any non-empty visitor_like other than "0" marks the row as already liked: the view
            // is selected and its listener removed, so the same item cannot be liked twice from
            // this row. After a successful likeMusic the value becomes "liked", which lands here
            // on the rebind.
            if (item.data != null && !TextUtils.isEmpty(item.data.visitor_like) && !item.data.visitor_like.equalsIgnoreCase("0")) {
                like.setSelected(true);
                like.setOnClickListener(null);
            } else {
                like.setSelected(false);

                like.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The tap is sent for item.data.id; the row itself is updated only when
                        // the server's response comes back through likeMusic.
                        likeMusic(item.data.id);

                    }
                });

            }

            //comment
            final TextView comment = holder.getTextView(R.id.tv_comment);
            // Starts at 0 so that an unparsable comment_num still shows a formatted zero instead
            // of crashing the bind; the same value decides the "view all" link below.
            int commentCount = 0;
            if (item.data != null && !TextUtils.isEmpty(item.data.comment_num)) {
                try {
                    commentCount = Integer.valueOf(item.data.comment_num);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                comment.setText(NumberFormatUtil.formatCount(commentCount));
            } else {
                comment.setText("0");
            }

            LinearLayout ll_comment = (LinearLayout)holder.findView(R.id.ll_comment);
            // A preview list is shown only when the entry carries comments; "view all" appears
            // when the total count exceeds three, so a count of 5 shows it and a count of 3 hides
            // it.
            if (item.data != null && item.data.comments != null && item.data.comments.size() > 0) {
                ll_comment.setVisibility(View.VISIBLE);
                TextView viewAll = (TextView)holder.findView(R.id.tv_view_all);
                viewAll.setVisibility(commentCount > 3 ? View.VISIBLE : View.GONE);
                ListViewCanNotScroll lv = (ListViewCanNotScroll)holder.findView(R.id.lv_comment);
                // A new adapter is built on each bind for this entry's own comment list, so
                // recycled rows never show another entry's comments.
                DynamicCommentAdapter adapter = new DynamicCommentAdapter(activityContext, item.data.comments);

                // Tapping any preview comment opens the music detail through the router, not the
                // individual comment.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(activityContext, CreationRouterActivity.class);
                        intent.putExtra("musicId", Integer.valueOf(item.data.id));

                        activityContext.startActivity(intent);
                    }
                });
                lv.setAdapter(adapter);
            } else {
                ll_comment.setVisibility(View.GONE);
            }
        } else if (viewType == videoViewType) {
            // Video branch: binds the same parts as the music branch, and additionally sizes the
            // cover from the image's width and height before loading it.
            InstrumentedDraweeView userPortrait1 = (InstrumentedDraweeView) holder.getViewById(R.id.avatar);

            SimpleDraweeView dvVerified = (SimpleDraweeView)holder.findView(R.id.dv_verified);
            TextView userNick = holder.getTextView(R.id.topic_name);
            TextView postTime = holder.getTextView(R.id.time);
            TextView viewNum = holder.getTextView(R.id.view_num);
            EmojiTextView mtitle1 = (EmojiTextView) holder.getViewById(R.id.title);
            InstrumentedDraweeView imgpic = (InstrumentedDraweeView) holder.getViewById(R.id.music_img);
            TextView duration = holder.getTextView(R.id.duration);
            EmojiTextView tvFollowBtn = (EmojiTextView) holder.getViewById(R.id.pay_attention);

            LinearLayout llTopic = (LinearLayout) holder.findView(R.id.layout_topic);
            TextView tvTopic = holder.getTextView(R.id.text_topic);

            //follow btn
            bindFollowButton(tvFollowBtn, item);

            //user info
            if (item.user != null && item.user.portrait != null) {
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait, userPortrait1, activityContext);
                userPortrait1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PersonalInfoActivity.buildIntent(activityContext, Integer.valueOf(item.user.id), item.user.nickname));
                    }
                });
            }

            //medals
            if (item.user != null && item.user.medals != null && item.user.medals.size() > 0) {

                dvVerified.setVisibility(View.VISIBLE);

                String medalUrl = String.format("%s%s", item.user.medals.get(0).getIcon_url(), "&size=100x");
                DraweeLoader.loadImage(medalUrl, dvVerified, new ResizeOptions(100, 100));
            } else {
                dvVerified.setVisibility(View.GONE);
            }
            // The nickname is written only when non-empty.
            if (item.user != null && !TextUtils.isEmpty(item.user.nickname)) {
                userNick.setText(item.user.nickname);
            }

            //time
            if (item.data != null && !TextUtils.isEmpty(item.data.create_time)){
                postTime.setVisibility(View.VISIBLE);
                postTime.setText(DateUtil.friendlyTime(item.data.create_time));
            } else {
                postTime.setVisibility(View.GONE);
            }
            if (item.data != null) {
                // Here view_num is parsed whenever data is present, so a null or non-numeric count
                // throws during binding.
                viewNum.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.view_num)));
            }
            if (item.data != null && item.data.title != null && item.data.title.length() > 0) {
                mtitle1.setVisibility(View.VISIBLE);
                mtitle1.setText(item.data.title);
            } else {
                mtitle1.setVisibility(View.GONE);
            }

            if (item.data != null) {
                // Portrait or square images use a 1:1 cover; wider ones use width divided by
                // height, capped at 1.778. For example 800x600 gives 1.333, while 1920x1080 and
                // 1000x400 (2.5) both end at 1.778.
                if (Integer.valueOf(item.data.img_height) >= Integer.valueOf(item.data.img_width)) {
                    imgpic.setAspectRatio(1f);
                } else {
                    // Both dimensions are parsed as numbers here, so img_width and img_height must
                    // be present and numeric for every video entry.
                    imgpic.setAspectRatio(Math.min(Float.valueOf(item.data.img_width)/Float.valueOf(item.data.img_height), 1.778f));
                }

                StringBuilder stringBuild = new StringBuilder();
                if (!TextUtils.isEmpty(item.data.img_url)) {

                    stringBuild.append(item.data.img_url);
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                } else if (!TextUtils.isEmpty(item.data.img)) {
                    stringBuild.append(PFInterface.imageAttachmentUrl(item.data.img));
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                } else if (!TextUtils.isEmpty(item.data.imgs)) {
                    String[] imgs = item.data.imgs.split(",");
                    stringBuild.append(PFInterface.imageAttachmentUrl(imgs[0]));
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                } else {
                    String avatarURL = "";
                    stringBuild.append(avatarURL);
                    stringBuild.append("&size=600x");

                    DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
                }

            } else {
                String avatarURL = "";
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(avatarURL);
                stringBuild.append("&size=600x");
                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            }

            if (item.data != null && item.data.duration != null && Double.valueOf(item.data.duration) > 0) {
                duration.setVisibility(View.VISIBLE);
                duration.setText(DateUtil.formatSeconds(Double.valueOf(item.data.duration)));
            } else {
                duration.setVisibility(View.GONE);
            }

            // topic
            boolean isTopicShow = false;
            if (item.topic != null && !("0".equals(item.topic.id))) {
                isTopicShow = true;
            }
            llTopic.setVisibility(isTopicShow ? View.VISIBLE : View.GONE);
            if (isTopicShow) {
                tvTopic.setText(String.format("# %s", item.topic.name));

                llTopic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PFNewTalksActivity.createIntent(activityContext, Integer.valueOf(item.topic.id), 2));
                    }
                });
            }

            //share
            TextView option = (TextView) holder.getViewById(R.id.tv_option);
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.data != null && !TextUtils.isEmpty(item.data.share_link)) {

                        share.share(item.data.share_link);
                    }
                }
            });

            //like
            final TextView like = holder.getTextView(R.id.tv_praise);
            if (item.data != null && !TextUtils.isEmpty(item.data.like_num)) {
                like.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.like_num)));
            } else {
                like.setText("0");
            }

            if (item.data != null && !TextUtils.isEmpty(item.data.visitor_like) && !item.data.visitor_like.equalsIgnoreCase("0")) {
                like.setSelected(true);
                like.setOnClickListener(null);
            } else {
                like.setSelected(false);

                like.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        likeMusic(item.data.id);

                    }
                });

            }

            //comment
            final TextView comment = holder.getTextView(R.id.tv_comment);
            int commentCount = 0;
            if (item.data != null && !TextUtils.isEmpty(item.data.comment_num)) {
                try {
                    commentCount = Integer.valueOf(item.data.comment_num);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                comment.setText(NumberFormatUtil.formatCount(commentCount));
            } else {
                comment.setText("0");
            }

            LinearLayout ll_comment = (LinearLayout)holder.findView(R.id.ll_comment);
            // Same preview rule as the music branch: shown only with comments, and "view all" only
            // above three; taps open the music detail.
            if (item.data != null && item.data.comments != null && item.data.comments.size() > 0) {
                ll_comment.setVisibility(View.VISIBLE);
                TextView viewAll = (TextView)holder.findView(R.id.tv_view_all);
                viewAll.setVisibility(commentCount > 3 ? View.VISIBLE : View.GONE);
                ListViewCanNotScroll lv = (ListViewCanNotScroll)holder.findView(R.id.lv_comment);
                DynamicCommentAdapter adapter = new DynamicCommentAdapter(activityContext, item.data.comments);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(activityContext, CreationRouterActivity.class);
                        intent.putExtra("musicId", Integer.valueOf(item.data.id));

                        activityContext.startActivity(intent);
                    }
                });
                lv.setAdapter(adapter);
            } else {
                ll_comment.setVisibility(View.GONE);
            }
        } else if (viewType == albumViewType) {

            // Album branch: binds the author block, album title, description, price, cover,
            // participant count, difficulty and share; it has no like, comment or topic parts.
            InstrumentedDraweeView userPortrait1 = (InstrumentedDraweeView) holder.getViewById(R.id.avatar);
            InstrumentedDraweeView imgpic = (InstrumentedDraweeView) holder.getViewById(R.id.music_img);
            SimpleDraweeView dvVerified = (SimpleDraweeView)holder.findView(R.id.dv_verified);

            TextView userNick = holder.getTextView(R.id.topic_name);
            TextView postTime = holder.getTextView(R.id.time);
            // This view is R.id.title and shows title_prefix, while album_title holds the album's
            // own title.
            TextView titlePrefix = holder.getTextView(R.id.title);
            TextView albumTitle = (TextView) holder.getViewById(R.id.album_title);
            TextView albumDes = (TextView) holder.getViewById(R.id.album_des);
            TextView albumPrice = (TextView) holder.getViewById(R.id.album_price);
            TextView teacherHelpNum = holder.getTextView(R.id.teacher_help_num);
            TextView commentNum = holder.getTextView(R.id.comment_num);
            ImageView browseIcon = holder.getImageView(R.id.icon_liulan);
            EmojiTextView tvFollowBtn = (EmojiTextView) holder.getViewById(R.id.pay_attention);

            //follow btn
            bindFollowButton(tvFollowBtn, item);

            //title
            if (item.data != null && item.data.title_prefix != null) {
                // title_prefix is shown only when non-null; an empty string still leaves the view
                // visible.
                titlePrefix.setVisibility(View.VISIBLE);
                titlePrefix.setText(item.data.title_prefix);
            } else {
                titlePrefix.setVisibility(View.GONE);
            }

            //user info
            if (item.user != null) {

                // The whole author block is shown or hidden with item.user, so album entries
                // without a user show no avatar, name or medal at all.
                holder.getViewById(R.id.user_layout).setVisibility(View.VISIBLE);

                // The portrait loader is called whenever the user exists, even if the portrait
                // value itself is null.
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait, userPortrait1, activityContext);
                userPortrait1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PersonalInfoActivity.buildIntent(activityContext, Integer.valueOf(item.user.id), item.user.nickname));
                    }
                });

                //medals
                if (item.user != null && item.user.medals != null && item.user.medals.size() > 0) {

                    dvVerified.setVisibility(View.VISIBLE);

                    String medalUrl = String.format("%s%s", item.user.medals.get(0).getIcon_url(), "&size=100x");
                    DraweeLoader.loadImage(medalUrl, dvVerified, new ResizeOptions(100, 100));
                } else {
                    dvVerified.setVisibility(View.GONE);
                }

                // The nickname is written as given, without a null check.
                userNick.setText(item.user.nickname);

            } else {
                holder.getViewById(R.id.user_layout).setVisibility(View.GONE);
            }

            //time
            if (item.data != null && !TextUtils.isEmpty(item.data.create_time)){
                postTime.setVisibility(View.VISIBLE);
                postTime.setText(DateUtil.friendlyTime(item.data.create_time));
            } else {
                // INVISIBLE keeps the time view's space so the album header line keeps its layout
                // when there is no time.
                postTime.setVisibility(View.INVISIBLE);
            }

            // The album's own title goes to album_title and is shown whenever non-null.
            if (item.data != null && item.data.title != null) {
                albumTitle.setVisibility(View.VISIBLE);
                albumTitle.setText(item.data.title);
            } else {
                albumTitle.setVisibility(View.GONE);
            }
            if (item.data != null && item.data.description != null) {
                albumDes.setVisibility(View.VISIBLE);
                albumDes.setText(item.data.description);
            } else {
                albumDes.setVisibility(View.GONE);
            }
            // The price is shown only when it parses to a number greater than zero, prefixed with
            // the currency sign; for example "9.9" shows as "￥9.9" and "0" hides the view.
            if (item.data != null && item.data.price != null && Double.valueOf(item.data.price) > 0) {
                albumPrice.setVisibility(View.VISIBLE);
                albumPrice.setText("￥"+item.data.price);
            } else {
                albumPrice.setVisibility(View.GONE);
            }
            //imgpic
            if (item.data != null && !TextUtils.isEmpty(item.data.cover)) {
                // The album cover is always an attachment id, so it is turned into a URL through
                // PFInterface.imageAttachmentUrl before the size suffix is added.
                String avatarURL = PFInterface.imageAttachmentUrl(item.data.cover);
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(avatarURL);
                stringBuild.append("&size=600x");

                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            } else {
                String avatarURL = "";
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(avatarURL);
                stringBuild.append("&size=600x");
                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            }

            // join_num is shown followed by a participant-count suffix; the text is cleared when
            // missing so a recycled row does not keep it.
            if (item.data != null && item.data.join_num != null) {
                 teacherHelpNum.setText(item.data.join_num+"人参与");
            } else {
                teacherHelpNum.setText("");
            }
            // The difficulty tag is shown after a fixed label and cleared when missing.
            if (item.data != null && item.data.difficulty_tag != null ) {
                commentNum.setText("难度: "+item.data.difficulty_tag);
            } else {
                commentNum.setText("");
            }
            if (item.data != null) {
                // The browse icon is used as the share button for albums; a tap shares
                // item.data.share_link when it is non-null, and no listener is set when data is
                // null.
                browseIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.data.share_link != null) {

                            share.share(item.data.share_link);

                        }
                    }
                });
            }

        } else if (viewType == talkViewType) {

            // Talk branch: shows the talk's content text in the title view, an optional image
            // grid, the topic tag, share, like and a comment preview.
            LinearLayout llTopic = (LinearLayout) holder.findView(R.id.layout_topic);
            TextView tvTopic = holder.getTextView(R.id.text_topic);

            InstrumentedDraweeView userPortrait1 = (InstrumentedDraweeView) holder.getViewById(R.id.avatar);

            SimpleDraweeView dvVerified = (SimpleDraweeView)holder.findView(R.id.dv_verified);
            TextView userNick = holder.getTextView(R.id.topic_name);
            TextView postTime = holder.getTextView(R.id.time);
            TextView viewNum = holder.getTextView(R.id.view_num);
            EmojiTextView mtitle1 = (EmojiTextView) holder.getViewById(R.id.title);
            EmojiTextView tvFollowBtn = (EmojiTextView) holder.getViewById(R.id.pay_attention);
            LinearLayout llText = (LinearLayout) holder.getViewById(R.id.layout_text);

            //follow btn
            bindFollowButton(tvFollowBtn, item);

            //user info
            if (item.user != null && item.user.portrait != null) {
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait, userPortrait1, activityContext);
                userPortrait1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PersonalInfoActivity.buildIntent(activityContext, Integer.valueOf(item.user.id), item.user.nickname));
                    }
                });
            }

            //medals
            if (item.user != null && item.user.medals != null && item.user.medals.size() > 0) {

                dvVerified.setVisibility(View.VISIBLE);

                String medalUrl = String.format("%s%s", item.user.medals.get(0).getIcon_url(), "&size=100x");
                DraweeLoader.loadImage(medalUrl, dvVerified, new ResizeOptions(100, 100));
            } else {
                dvVerified.setVisibility(View.GONE);
            }

            if (item.user != null) {
                // The nickname is set whenever the user exists, without a null check on the
                // nickname itself.
                userNick.setText(item.user.nickname);

            }

            //time
            if (item.data != null && !TextUtils.isEmpty(item.data.create_time)){
                postTime.setVisibility(View.VISIBLE);
                postTime.setText(DateUtil.friendlyTime(item.data.create_time));
            } else {
                postTime.setVisibility(View.GONE);
            }
            if (item.data != null) {
                viewNum.setVisibility(View.VISIBLE);
                // view_num is parsed whenever data is present, so talks must always carry a
                // numeric view count.
                viewNum.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.view_num)));
            } else {
                viewNum.setVisibility(View.INVISIBLE);
            }
            // Talks have no title of their own here; the body text from item.data.content goes
            // into the title view, and it is hidden when empty.
            if (item.data != null && item.data.content != null && item.data.content.length() > 0) {
                mtitle1.setVisibility(View.VISIBLE);
                mtitle1.setText(item.data.content);
            } else {
                mtitle1.setVisibility(View.GONE);
            }


            // image grid, at most three columns
            StaticGridView gridView = (StaticGridView) holder.findView(R.id.talk_content_grid);

            // The grid is shown only when imgs is non-empty and item.data.imgArray() yields at
            // least one entry; the text container llText is shown or hidden together with it.
            if (item.data != null && !TextUtils.isEmpty(item.data.imgs) && item.data.imgArray().length > 0) {


                llText.setVisibility(View.VISIBLE);

                gridView.setVisibility(View.VISIBLE);

                // The grid never uses more than three columns; for example five images give 3
                // columns and two images give 2.
                int imgCount = Math.min(item.data.imgArray().length, 3);
                // Width and height default to 0 when img_w or img_h is empty; they are passed on
                // with the column count and an 80dp value so the grid can size its cells.
                int width = 0;
                if (!TextUtils.isEmpty(item.data.img_w))
                    width = Integer.valueOf(item.data.img_w);

                int height = 0;
                if (!TextUtils.isEmpty(item.data.img_h))
                    height = Integer.valueOf(item.data.img_h);

                gridView.setAutoFitColumes((BaseActivity) activityContext, imgCount, width,
                        height, DensityUtils.dpToPx(activityContext, 80));
                // The grid's adapter is MusicHotFragment.AlbumAdapter built from the whole entry,
                // and the context is again cast to BaseActivity for it.
                gridView.setAdapter(new MusicHotFragment.AlbumAdapter((BaseActivity) activityContext, item));

                PictureDetailPopupWindow mPictureDetailPopupWindow;
                // The picture popup is built only when the context is an Activity, with every
                // image URL from CommonUtils2.buildImageUrls; otherwise taps fall back to
                // PicDetailActivity.
                if(activityContext instanceof Activity){
                    mPictureDetailPopupWindow = new PictureDetailPopupWindow((Activity) activityContext, CommonUtils2.buildImageUrls(item.data.imgArray()));
                } else {
                    mPictureDetailPopupWindow = null;
                }

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Without a popup, the full URL list goes out under the "pics" extra and
                        // the tapped cell's index under "position", so the viewer opens on the
                        // tapped image.
                        if (mPictureDetailPopupWindow == null) {
                            Intent galleryPhotoSetIntent = new Intent(mContext, PicDetailActivity.class);
                            galleryPhotoSetIntent.putExtra("pics",
                                    CommonUtils2.buildImageUrls(item.data.imgArray()));
                            galleryPhotoSetIntent.putExtra("position",
                                    position);
                            activityContext.startActivity(galleryPhotoSetIntent);
                        } else {
                            // The popup is moved to the tapped page before it is shown, so it
                            // opens on the image that was tapped.
                            mPictureDetailPopupWindow.showPage(position);
                            mPictureDetailPopupWindow.show();
                        }
                    }
                });

                gridView.setFocusable(false);




            } else {
                // Hiding both views together removes the grid area entirely for text-only talks,
                // including on recycled rows that previously showed images.
                llText.setVisibility(View.GONE);

                gridView.setVisibility(View.GONE);
            }

            // topic
            boolean isTopicShow = false;
            // Same topic rule as the music branch: shown only for a topic whose id is not "0".
            if (item.topic != null && !("0".equals(item.topic.id))) {
                isTopicShow = true;
            }
            llTopic.setVisibility(isTopicShow ? View.VISIBLE : View.GONE);
            if (isTopicShow) {
                tvTopic.setText(String.format("# %s", item.topic.name));

                llTopic.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PFNewTalksActivity.createIntent(activityContext, Integer.valueOf(item.topic.id), 2));
                    }
                });
            }

            //share
            TextView option = (TextView) holder.getViewById(R.id.tv_option);
            option.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.data != null && !TextUtils.isEmpty(item.data.share_link)) {

                        share.share(item.data.share_link);
                    }
                }
            });

            //like
            final TextView like = holder.getTextView(R.id.tv_praise);
            // Same like-count rule as the other branches: a missing count shows "0".
            if (item.data != null && !TextUtils.isEmpty(item.data.like_num)) {
                like.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.like_num)));
            } else {
                like.setText("0");
            }

            // Same liked-state rule as the music branch; after a successful likeTopic the value
            // becomes "liked" and the rebind removes the listener.
            if (item.data != null && !TextUtils.isEmpty(item.data.visitor_like) && !item.data.visitor_like.equalsIgnoreCase("0")) {
                like.setSelected(true);
                like.setOnClickListener(null);
            } else {
                like.setSelected(false);

                like.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Talks are liked through likeTopic, which sends the id as talkId instead
                        // of musicId.
                        likeTopic(item.data.id);

                    }
                });

            }

            //comment
            final TextView comment = holder.getTextView(R.id.tv_comment);
            int commentCount = 0;
            // Same comment-count parsing as the music branch: an unparsable count leaves 0.
            if (item.data != null && !TextUtils.isEmpty(item.data.comment_num)) {
                try {
                    commentCount = Integer.valueOf(item.data.comment_num);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                comment.setText(NumberFormatUtil.formatCount(commentCount));
            } else {
                comment.setText("0");
            }

            LinearLayout ll_comment = (LinearLayout)holder.findView(R.id.ll_comment);
            if (item.data != null && item.data.comments != null && item.data.comments.size() > 0) {
                ll_comment.setVisibility(View.VISIBLE);
                TextView viewAll = (TextView)holder.findView(R.id.tv_view_all);
                viewAll.setVisibility(commentCount > 3 ? View.VISIBLE : View.GONE);
                ListViewCanNotScroll lv = (ListViewCanNotScroll)holder.findView(R.id.lv_comment);
                DynamicCommentAdapter adapter = new DynamicCommentAdapter(activityContext, item.data.comments);

                // Tapping a preview comment of a talk opens the talk itself through TopicActivity.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        activityContext.startActivity(TopicActivity.createIntentById(activityContext, Integer.valueOf(item.data.id)));
                    }
                });
                lv.setAdapter(adapter);
            } else {
                ll_comment.setVisibility(View.GONE);
            }
        } else if (viewType == questionViewType) {

            // Question branch: binds the author, the answer's time, image and duration, the view
            // count, a title with a coloured prefix, purchase and rating counts and share.
            InstrumentedDraweeView userPortrait1 = (InstrumentedDraweeView) holder.getViewById(R.id.avatar);

            SimpleDraweeView dvVerified = (SimpleDraweeView)holder.findView(R.id.dv_verified);
            TextView userNick = holder.getTextView(R.id.topic_name);
            TextView postTime = holder.getTextView(R.id.time);
            TextView viewNum = holder.getTextView(R.id.view_num);
            EmojiTextView mtitle1 = (EmojiTextView) holder.getViewById(R.id.title);
            InstrumentedDraweeView imgpic = (InstrumentedDraweeView) holder.getViewById(R.id.music_img);
            RatingBar teacherLevel = (RatingBar) holder.getViewById(R.id.teacher_rate);
            TextView teacherHelpNum = holder.getTextView(R.id.teacher_help_num);
            TextView commentNum = holder.getTextView(R.id.comment_num);
            holder.getImageButton(R.id.icon_like);
            ImageView browseIcon = holder.getImageView(R.id.icon_liulan);
            TextView duration = holder.getTextView(R.id.duration);
            EmojiTextView tvFollowBtn = (EmojiTextView) holder.getViewById(R.id.pay_attention);

            //follow btn
            bindFollowButton(tvFollowBtn, item);


            //user info
            if (item.user != null && item.user.portrait != null) {
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait, userPortrait1, activityContext);
                userPortrait1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PersonalInfoActivity.buildIntent(activityContext, Integer.valueOf(item.user.id), item.user.nickname));
                    }
                });
            }

            //medals
            if (item.user != null && item.user.medals != null && item.user.medals.size() > 0) {

                dvVerified.setVisibility(View.VISIBLE);

                String medalUrl = String.format("%s%s", item.user.medals.get(0).getIcon_url(), "&size=100x");
                DraweeLoader.loadImage(medalUrl, dvVerified, new ResizeOptions(100, 100));
            } else {
                dvVerified.setVisibility(View.GONE);
            }


            if (item.user != null) {
                userNick.setText(item.user.nickname);
            }

            //time
            if (item.data != null && item.data.answer != null && !TextUtils.isEmpty(item.data.answer.create_time)){
                // The time comes from the nested answer rather than from the question, and the
                // view is hidden when there is no answer or answer time.
                postTime.setVisibility(View.VISIBLE);
                postTime.setText(DateUtil.friendlyTime(item.data.answer.create_time));
            } else {
                postTime.setVisibility(View.GONE);
            }

            if (item.data != null && item.data.view_num != null){
                viewNum.setVisibility(View.VISIBLE);
                viewNum.setText(NumberFormatUtil.formatCount(Integer.valueOf(item.data.view_num)));
            } else {
                // Unlike the music branch, a missing view count removes the view here with GONE.
                viewNum.setVisibility(View.GONE);
            }

            if (item.data != null && item.data.title != null) {
                mtitle1.setVisibility(View.VISIBLE);
                // The title is built as HTML: title_prefix, or an empty string when null, wrapped
                // in a font tag with the black_light colour, followed by the plain title, so only
                // the prefix is coloured.
                mtitle1.setText(Html.fromHtml("<font color='" + activityContext.getResources().getColor(R.color.black_light) + "' >" + (item.data.title_prefix==null?"":item.data.title_prefix) + "</font>" + item.data.title));
            } else {
                mtitle1.setVisibility(View.GONE);
            }
            if (item.data != null) {
                // The purchase count and the rating count are concatenated straight into the text
                // with fixed suffixes, so a null value appears as "null".
                teacherHelpNum.setText(item.data.purchased+"人购买");
            }

            if (item.data != null) {
                commentNum.setText(item.data.commented+"人评价 · ");
            }

            if (item.data != null) {
                // The star value is parsed as a float for the rating bar, so it must be present
                // and numeric for every question entry.
                teacherLevel.setRating(Float.valueOf(item.data.star));
            }
            //imgpic
            if (item.data != null && item.data.answer != null && !TextUtils.isEmpty(item.data.answer.img_url)) {
                // The cover is the answer's img_url with the 600-pixel size suffix; questions
                // never fall back to img or imgs.
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(item.data.answer.img_url);
                stringBuild.append("&size=600x");

                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            } else {
                String avatarURL = "";
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(avatarURL);
                stringBuild.append("&size=600x");
                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            }
            //share
            if (item.data != null) {
                // As for albums, the browse icon acts as the share button and shares only a
                // non-null link.
                browseIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.data.share_link != null) {

                            share.share(item.data.share_link);
                        }
                    }
                });
            }

            //duration
            if (item.data != null && item.data.answer != null && item.data.answer.duration != null && Double.valueOf(item.data.answer.duration) > 0) {
                // The duration is read from the answer and shown only when it parses above zero.
                duration.setVisibility(View.VISIBLE);
                duration.setText(DateUtil.formatSeconds(Double.valueOf(item.data.answer.duration)));
            } else {
                duration.setVisibility(View.GONE);
            }
        } else if (viewType == commentViewType) {
            // Comment branch: the shown record is nested in item.data.data, which supplies the
            // image, media icon, comment text, description, time and media duration; the outer
            // item.data supplies only the title.
            InstrumentedDraweeView userPortrait1 = (InstrumentedDraweeView) holder.getViewById(R.id.avatar);

            InstrumentedDraweeView mediaIcon = (InstrumentedDraweeView) holder.getViewById(R.id.media_icon);
            InstrumentedDraweeView imgpic = (InstrumentedDraweeView) holder.getViewById(R.id.music_img);
            TextView userNick = holder.getTextView(R.id.topic_name);
            TextView postTime = holder.getTextView(R.id.time);
            EmojiTextView mtitle1 = (EmojiTextView) holder.getViewById(R.id.title);
            EmojiTextView commentContent = (EmojiTextView) holder.getViewById(R.id.comment_content);
            EmojiTextView desContent = (EmojiTextView) holder.getViewById(R.id.des_content);
            SimpleDraweeView dvVerified = (SimpleDraweeView)holder.findView(R.id.dv_verified);
            TextView duration = holder.getTextView(R.id.duration);
            EmojiTextView tvFollowBtn = (EmojiTextView) holder.getViewById(R.id.pay_attention);

            //follow btn
            bindFollowButton(tvFollowBtn, item);

            //user info
            if (item.user != null ) {
                // As in the album branch, the portrait loader is called whenever the user exists,
                // even with a null portrait.
                PFFrescoUtils.loadVectorFromAttachment(item.user.portrait, userPortrait1, activityContext);
                userPortrait1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activityContext.startActivity(PersonalInfoActivity.buildIntent(activityContext, Integer.valueOf(item.user.id), item.user.nickname));
                    }
                });
            }

            //medals
            if (item.user != null && item.user.medals != null && item.user.medals.size() > 0) {

                dvVerified.setVisibility(View.VISIBLE);

                String medalUrl = String.format("%s%s", item.user.medals.get(0).getIcon_url(), "&size=100x");
                DraweeLoader.loadImage(medalUrl, dvVerified, new ResizeOptions(100, 100));
            } else {
                dvVerified.setVisibility(View.GONE);
            }

            if (item.user != null && item.user.nickname != null) {
                userNick.setText(item.user.nickname);

            }

            // The image comes only from the nested record's img_url, with the 600-pixel size
            // suffix.
            if (item.data != null && item.data.data != null && !TextUtils.isEmpty(item.data.data.img_url)) {
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(item.data.data.img_url);
                stringBuild.append("&size=600x");

                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            } else  {
                String avatarURL = "";
                StringBuilder stringBuild = new StringBuilder();
                stringBuild.append(avatarURL);
                stringBuild.append("&size=600x");
                DraweeLoader.loadImage(stringBuild.toString(), imgpic, new ResizeOptions(600, 600));
            }

            if (item.data != null && item.data.data.media_icon != null) {
                // The media icon is loaded from a full URL through PFFrescoUtils.loadImageFromUrl,
                // not through the attachment helper used for portraits.
                PFFrescoUtils.loadImageFromUrl(item.data.data.media_icon, mediaIcon);
            }

            if (item.data != null) {
                // Both lines use the same HTML pattern: a prefix in the black_light colour
                // followed by the title, first for the outer entry and then for the nested record.
                mtitle1.setText(Html.fromHtml("<font color='" + activityContext.getResources().getColor(R.color.black_light) + "' >" + (item.data.title_prefix==null?"":item.data.title_prefix) + "</font>" + item.data.title));
                commentContent.setText(Html.fromHtml("<font color='" + activityContext.getResources().getColor(R.color.black_light) + "' >" + (item.data.data.title_prefix==null?"":item.data.data.title_prefix) + "</font>" + item.data.data.title));
            }

            // With a description, the comment text is limited to one line and the description to
            // two; without one the comment text may use three lines, so the block keeps roughly
            // the same height either way.
            if (item.data != null && item.data.data.description != null && item.data.data.description.length() > 0) {
                desContent.setText(item.data.data.description);
                desContent.setVisibility(View.VISIBLE);
                commentContent.setMaxLines(1);
                desContent.setMaxLines(2);
            } else {
                commentContent.setMaxLines(3);
                desContent.setVisibility(View.GONE);
            }

            //time
            if (item.data != null && item.data.data != null && !TextUtils.isEmpty(item.data.data.create_time)){
                postTime.setVisibility(View.VISIBLE);
                postTime.setText(DateUtil.friendlyTime(item.data.data.create_time));
            } else {
                // INVISIBLE keeps the time view's space when there is no nested create_time.
                postTime.setVisibility(View.INVISIBLE);
            }

            // The media duration is parsed as a double and shown through DateUtil.formatSeconds
            // only when greater than zero.
            if (item.data != null && item.data.data.media_duration != null && Double.valueOf(item.data.data.media_duration) > 0) {
                duration.setVisibility(View.VISIBLE);
                duration.setText(DateUtil.formatSeconds(Double.valueOf(item.data.data.media_duration)));
            } else {
                duration.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button is hidden when there is no user, no id, or the id is the logged-in user's own id;
     * for example with logged-in user 42 an entry by "42" never shows it. Otherwise it is shown
     * only when follow_commend is "1", followed is "0" and the id is not yet in
     * MainActivity.cacheMap.
     */
    private void bindFollowButton(final EmojiTextView followBtn, final DynamicTopicBean item) {
        if (item.user == null || TextUtils.isEmpty(item.user.id) || Integer.valueOf(item.user.id) == AccountInfoManager.sharedManager().loginUserId()) {
            followBtn.setVisibility(View.GONE);
        } else {
            if (item.user != null && item.user.follow_commend.equalsIgnoreCase("1") && item.user.followed.equalsIgnoreCase("0")) {
                // cacheMap holds the ids that followUser has stored after a successful follow, so
                // a user followed from any row stays without a button even while that row's own
                // followed field is unchanged.
                if (MainActivity.cacheMap.get(item.user.id) != null) {
                    followBtn.setVisibility(View.GONE);

                } else {
                    followBtn.setVisibility(View.VISIBLE);

                    followBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            followUser(item.user.id);

                        }
                    });
                }

                if (item.user != null && MainActivity.cacheMap.get(item.user.id) != null) {
                    followBtn.setVisibility(View.GONE);
                } else {
                    followBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            followUser(item.user.id);

                        }
                    });
                }
            } else {
                followBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The context passed to the constructor, used as a BaseActivity for network tasks and toasts
     * and as a plain Context for starting activities.
     */
    private Context activityContext;

    /**
     * Logged-out users are sent to the phone login screen and no request is made. Otherwise the
     * logged-in user id and the target id are posted as userId and toUserId, and the request is
     * registered with the activity through putNetworkTask.
     */
    public void followUser(String toUser) {

        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            activityContext.startActivity(new Intent(activityContext, PFPhoneLoginActivity.class));

            return;
        }

        // A JSONException while building the body is only printed, and the request is then sent
        // with whatever fields were already put.
        String url = PFInterface.friendshipFollowUrl();
        JSONObject body = new JSONObject();
        try {
            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("toUserId", toUser);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((BaseActivity)activityContext).putNetworkTask(
                RoboSpiceManager.getInstance().startPostRequest((BaseActivity)activityContext, url, body.toString(),
                        "acceptRequestTag", new RoboSpiceInterface() {
                            // The response must be a JSON object with an integer errorCode; if it
                            // is missing or the text is not JSON, the JSONException is printed and
                            // no toast is shown.
                            @Override
                            public void onRequestSuccess(RoboSpiceInstance foreground, String json, String url) {
                                try {
                                    JSONObject response = new JSONObject(json);
                                    int errorCode = response.getInt("errorCode");

                                    if (errorCode == 0) {

                                        Gson gson = new Gson();
                                        // The friendship object is read from the response's
                                        // "friendship" field with Gson; followState stays 0 when
                                        // that field gives no object.
                                        PersonalInfoActivity.Friendship friendship = gson.fromJson(response.optString("friendship"), PersonalInfoActivity.Friendship.class);

                                        int followState = 0;
                                        if (friendship != null) {
                                            followState = friendship.getFollowState();
                                            friendship.getBlackState();
                                        }

                                        // Only follow states 1 and 3 update the list; any other
                                        // state with errorCode 0 still shows the success toast but
                                        // changes no row.
                                        if (followState == 1 || followState == 3) {

                                            // Every entry whose author matches either side of the
                                            // friendship is updated, not just the first, because
                                            // the same author can appear in several rows; the id
                                            // also goes into cacheMap so bindFollowButton hides
                                            // its button.
                                            for (int i = 0; i < getData().size(); ++i) {
                                                DynamicTopicBean item = (DynamicTopicBean) getData().get(i);

                                                if(item.user != null && friendship.user_id.equalsIgnoreCase(item.user.id)){
                                                    item.user.followed = "followed";
                                                    MainActivity.cacheMap.put(friendship.user_id, "followed");
                                                }else if(item.user != null && friendship.to_user_id.equalsIgnoreCase(item.user.id)) {
                                                    item.user.followed = "followed";
                                                    MainActivity.cacheMap.put(friendship.to_user_id, "followed");
                                                }
                                            }
                                            // One notifyDataSetChanged after the loop rebinds all
                                            // rows at once, which makes bindFollowButton hide the
                                            // buttons of the updated authors.
                                            notifyDataSetChanged();
                                        }
                                        ((BaseActivity)activityContext).showCustomToast("已关注");
                                    } else {
                                        // A non-zero errorCode is routed to the failure callback
                                        // directly, so server errors and network failures show the
                                        // same failure toast.
                                        onRequestFailed(foreground, url);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance foreground, String urlStr) {
                                ((BaseActivity)activityContext).showCustomToast("关注失败");
                            }
                        })
        );
    }

    /**
     * Logged-out users are sent to the login screen; otherwise the logged-in user id and the music
     * id are posted, and the reply updates the matching row in place.
     */
    public void likeMusic(String music) {
        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            activityContext.startActivity(new Intent(activityContext, PFPhoneLoginActivity.class));

            return;
        }

        String url = PFInterface.musicLikeUrl();

        // Stays empty if building the body throws; the request is still started with that empty
        // body.
        String json = "";
        try {
            JSONObject body = new JSONObject();

            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("musicId", music);

            json = body.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((BaseActivity)activityContext).putNetworkTask(
                RoboSpiceManager.getInstance().startPostRequest((BaseActivity)activityContext, url, json,
                        "likeMusicRequestTag", new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(RoboSpiceInstance foreground, String json, String url) {
                                try {
                                    JSONObject response = new JSONObject(json);
                                    int errorCode = response.getInt("errorCode");

                                    if (errorCode == 0) {

                                        // The success path is taken only when the finished
                                        // request's tag is "likeMusicRequestTag".
                                        if (foreground.getTag().equals("likeMusicRequestTag")) {
                                            String musicId= response.optString("musicId");
                                            String likeNum = response.optString("likeNum");

                                            for (int i = 0; i < getData().size(); ++i) {
                                                DynamicTopicBean item = (DynamicTopicBean) getData().get(i);

                                                // Rows are matched by the id returned by the server
                                                // and by origin "music", which covers both music and
                                                // video rows.
                                                if (musicId.equalsIgnoreCase(item.data.id) && item.origin.equalsIgnoreCase("music")) {
                                                    // Both fields come from the server reply, so the
                                                    // shown count is the server's value rather than a
                                                    // local increment, and visitor_like turns non-"0" so
                                                    // the rebind shows the like as done.
                                                    item.data.like_num = likeNum;
                                                    item.data.visitor_like = "liked";
                                                    if (item.data.likes == null) {
                                                        item.data.likes = new ArrayList<UserBean>();
                                                    }

                                                    // The logged-in user is turned into a UserBean;
                                                    // String.format with "%s" converts each account
                                                    // value to text, so a null value becomes the text
                                                    // "null".
                                                    UserBean userBean = new UserBean();
                                                    AccountInfoManager accountInfo = AccountInfoManager.sharedManager();
                                                    userBean.portrait = String.format("%s", accountInfo.loginUserPortrait());
                                                    userBean.id = String.format("%s", accountInfo.loginUserId());
                                                    userBean.nickname = accountInfo.loginUserNickname();
                                                    userBean.gender = String.format("%s", accountInfo.loginUserGender());

                                                    // The new liker is inserted at index 0, so the
                                                    // current user appears first in the likes list.
                                                    item.data.likes.add(0, userBean);

                                                    notifyDataSetChanged();

                                                    ((BaseActivity)activityContext).showCustomToast("已赞");

                                                    // Returning after the first match means only one row
                                                    // is updated and one toast is shown, even if the
                                                    // same music appears in several rows.
                                                    return;
                                                }
                                            }


                                        }
                                    } else {
                                        onRequestFailed(foreground, url);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance foreground, String urlStr) {
                                ((BaseActivity)activityContext).showCustomToast("赞失败");
                            }
                        })
        );




    }

    /**
     * Same flow as likeMusic for talks: logged-out users are sent to the login screen, and
     * otherwise the logged-in user id and the id are posted as userId and talkId.
     */
    public void likeTopic(String talk) {

        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            activityContext.startActivity(new Intent(activityContext, PFPhoneLoginActivity.class));
            return;
        }

        String url = PFInterface.topicLikeUrl();

        String json = "";
        try {
            JSONObject body = new JSONObject();

            body.put("userId", AccountInfoManager.sharedManager().loginUserId());
            body.put("talkId", talk);

            json = body.toString();

        } catch (JSONException e1) {

        }
        // The request is sent only when the body was built; a JSONException while building leaves
        // json empty and nothing is sent.
        if (!json.equals(""))
            ((BaseActivity)activityContext).putNetworkTask(
                    RoboSpiceManager.getInstance().startPostRequest((BaseActivity)activityContext, url, json,
                            "likeMusicRequestTag", new RoboSpiceInterface() {
                                @Override
                                public void onRequestSuccess(RoboSpiceInstance foreground, String json, String url) {
                                    try {
                                        JSONObject response = new JSONObject(json);
                                        int errorCode = response.getInt("errorCode");

                                        if (errorCode == 0) {

                                            if (foreground.getTag().equals("likeMusicRequestTag")) {
                                                String talkId = response.optString("talkId");
                                                String likeNum = response.optString("likeNum");

                                                for (int i = 0; i < getData().size(); ++i) {
                                                    DynamicTopicBean item = (DynamicTopicBean) getData().get(i);

                                                    // Rows are matched by the talkId returned by the
                                                    // server and by origin "talk", so music rows with
                                                    // the same id are never changed.
                                                    if (talkId.equalsIgnoreCase(item.data.id) && item.origin.equalsIgnoreCase("talk")) {
                                                        // As in likeMusic, the server's count replaces the
                                                        // shown one and visitor_like turns non-"0", so the
                                                        // rebind selects the like view and removes its
                                                        // listener.
                                                        item.data.like_num = likeNum;
                                                        item.data.visitor_like = "liked";
                                                        if (item.data.likes == null) {
                                                            item.data.likes = new ArrayList<UserBean>();
                                                        }

                                                        UserBean userBean = new UserBean();
                                                        AccountInfoManager accountInfo = AccountInfoManager.sharedManager();
                                                        userBean.portrait = String.format("%s", accountInfo.loginUserPortrait());
                                                        userBean.id = String.format("%s", accountInfo.loginUserId());
                                                        userBean.nickname = accountInfo.loginUserNickname();
                                                        userBean.gender = String.format("%s", accountInfo.loginUserGender());

                                                        // The logged-in user is prepended to the talk's
                                                        // likes in the same way as for music.
                                                        item.data.likes.add(0, userBean);

                                                        notifyDataSetChanged();

                                                        ((BaseActivity)activityContext).showCustomToast("已赞");

                                                        // Only the first matching talk row is updated before
                                                        // returning.
                                                        return;
                                                    }
                                                }


                                            }
                                        } else {
                                            onRequestFailed(foreground, url);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onRequestFailed(RoboSpiceInstance foreground, String urlStr) {
                                    ((BaseActivity)activityContext).showCustomToast("赞失败");
                                }
                            })
            );




    }

}
