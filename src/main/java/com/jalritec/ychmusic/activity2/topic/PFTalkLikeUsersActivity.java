/*
 * Shows the users who liked one topic post, loaded page by page from the server into a
 * pull-to-refresh list. onCreate reads the post id and any preloaded users from the intent, sets
 * the layout and builds the views, and only then attaches the click, refresh and load-more
 * listeners. Each refresh or load-more calls loadLikeUsers, and the response comes back in
 * onRequestSuccess. That method replaces or appends users in the shared PagedList, and the adapter
 * reads the same list by position, so every change to its items is followed by
 * notifyDataSetChanged.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ContactsCompletionView;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFTalkLikeUsersActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    /**
     * Zero stands for no post: loadLikeUsers sends no request unless the id is positive.
     */
    private int postId = 0;

    private PFHeader header = null;
    private PagedList<UserBean> userPager = null;
    private SrlListView listView = null;
    private LikeAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager is created before the extras are read so that preloaded users can fill its
        // items, which getCount reads.
        userPager = new PagedList<>();

        Intent i = this.getIntent();
        postId = i.getIntExtra("postId", 0);
        // Users passed in with the intent are shown until a server response replaces them.
        if (i.hasExtra("users")) {
            userPager.items = i.getParcelableArrayListExtra("users");
        }

        // The layout must be set before initViews looks up the header and list by id.
        this.setContentView(R.layout.activity_talk_like_users);
        this.initViews();
        this.initEvents();
    }

    @Override
    protected void initViews() {
        this.header = (PFHeader) this.findViewById(R.id.activity_header);

        this.header.setDefaultTitle("参与的人", "");
        this.header.setListener(this);

        this.listView = (SrlListView)this.findViewById(R.id.lv_content);
        this.adapter = new LikeAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void initEvents() {
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into userPager.items, the same list the adapter
                // binds.
                UserBean u = userPager.items.get(position);

                // A non-empty user_id is used in preference to id, and both are parsed with
                // Integer.valueOf. For example, user_id "12" gives 12, and text that is not a
                // number throws NumberFormatException.
                boolean isTeacher = !TextUtils.isEmpty(u.user_id);
                int userId = isTeacher ? Integer.valueOf(u.user_id) : Integer.valueOf(u.id);
                String nickname = u.nickname;

                startActivity(PersonalInfoActivity.buildIntent(PFTalkLikeUsersActivity.this, userId, nickname));
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pager is reset before the request is built, so a refresh starts again from
                // the pager's reset page state rather than continuing the current paging.
                userPager.reset();
                loadLikeUsers(postId);
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No reset here, so the request asks for the page after the last one loaded.
                loadLikeUsers(postId);
            }
        });

        listView.autoRefresh();
    }

    private void loadLikeUsers(int postId) {
        if (postId > 0) {
            // The page requested is pageIndex + 1: with pageIndex 0 the server is asked for page
            // 1, using the pager's page size and first load time.
            String url = PFInterface.topicLikeUserListUrl(postId, this.userPager.pageIndex + 1, this.userPager.pageSize, this.userPager.firstLoadTime);
            // This activity is the callback, so the result arrives in onRequestSuccess or
            // onRequestFailed.
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    public void onLeftClicked() {
        this.finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String urlStr) {
        try {
            JSONObject json = new JSONObject(response);
            // optInt returns 0 when errorCode is absent, so a response without that key is treated
            // as a success.
            if (json.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                // When likeUsers is missing or null, no users are parsed, but onResult and the
                // list refresh below still run.
                if (!json.isNull("likeUsers")) {// 点赞列表
                    ArrayList<UserBean> _userPager = (ArrayList<UserBean>) gson.fromJson(json.optJSONArray("likeUsers").toString(), new TypeToken<List<UserBean>>() {}.getType());
                    // A pre-cached response fills the list only while it is empty, so it never
                    // overwrites loaded data. It returns early without advancing the pager or
                    // calling onResult.
                    if (instance.isPreCache()) {
                        if (userPager.isEmpty()) {
                            userPager.items = _userPager;
                            adapter.notifyDataSetChanged();
                        }
                        listView.stopRefreshing();
                        listView.finishLoadMore();
                        return;
                    } else {
                        // Page index 0 means this response is the first page and replaces the
                        // list. Any later page is appended.
                        if (userPager.pageIndex == 0) {
                            userPager.items = _userPager;
                        } else {
                            userPager.items.addAll(_userPager);
                        }
                        // The pager advances only on a non-empty page, using the server's "time".
                        // An empty page leaves the index unchanged, so the next load-more asks for
                        // the same page again.
                        if (_userPager.size() > 0) {
                            userPager.onPageLoaded(json.optLong("time"));
                        }
                    }
                }
                userPager.onResult("PFTalkLikeUsersActivity");
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // A parse error is only logged, and control falls through so the loading indicators
            // still stop.
            e.printStackTrace();
        }

        // Both indicators are stopped whether or not the response could be used, so neither stays
        // spinning.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        // A failed request leaves the current items in place and only ends the loading state.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    class LikeAdapter extends BaseAdapter {
        /**
         * The inflater comes from the application context, not from the activity.
         */
        LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());

        public LikeAdapter() {}

        @Override
        public int getCount() {
            return userPager.items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactsItemHolder holder = null;
            // A recycled view that has no holder tag is treated like a new one and inflated again.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_contact, null);
                holder = new ContactsItemHolder();
                convertView.setTag(holder);
            } else {
                holder = (ContactsItemHolder) convertView.getTag();
            }
            // The child views are looked up on every bind, for recycled rows as well as new ones.
            holder.photo = ((InstrumentedDraweeView) convertView.findViewById(R.id.photo));
            holder.name = ((TextView) convertView.findViewById(R.id.name));
            holder.about = ((EmojiTextView) convertView.findViewById(R.id.about));
            holder.priceIcon = ((ImageView) convertView.findViewById(R.id.price));
            holder.tag = ((ContactsCompletionView) convertView.findViewById(R.id.tag));
            holder.old = ((TextView) convertView.findViewById(R.id.age));
            holder.genderIcon = ((ImageView) convertView.findViewById(R.id.gender));
            holder.teacherIcon = ((ImageView) convertView.findViewById(R.id.teacher));

            UserBean user = userPager.items.get(position);

            holder.name.setText(user.nickname);
            holder.about.setText(user.description);
            // INVISIBLE keeps the icon's space in the row when call_price is "0".
            holder.priceIcon.setVisibility(user.call_price.equals("0") ? View.INVISIBLE : View.VISIBLE);
            // A non-null teacher object chooses the teacher's tags over the user's own tags and
            // shows the teacher badge.
            int isTeacher = user.teacher != null ? 1 : 0;
            if (isTeacher != 0) {
                holder.tag.setString(user.teacher.teach_tags, " ");
            } else {
                holder.tag.setString(user.tags, " ");
            }
            holder.teacherIcon.setVisibility(isTeacher != 0 ? View.VISIBLE : View.GONE);
            // The tag view is made unfocusable and unclickable so that taps on it reach the list's
            // item click.
            holder.tag.setFocusable(false);
            holder.tag.setFocusableInTouchMode(false);
            holder.tag.setEnabled(false);
            holder.tag.setClickable(false);
            holder.old.setText(DateUtil.getAge(user.birthday) + "岁");
            // Gender "0" shows the girl icon, and any other value shows the boy icon.
            holder.genderIcon.setImageResource(user.gender.equals("0") ? R.drawable.pic_girl_hd : R.drawable.pic_boy_hd);

            InstrumentedDraweeView photo = holder.photo;
            // The dimension is truncated to whole pixels and used as both the width and the height
            // of the requested portrait.
            int dimen = (int)getResources().getDimension(R.dimen.photo_vactor_size_normal);
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(user.portrait, new PFInterface.Size(dimen, dimen)))).build();
            // Passing the old controller lets Fresco reuse it when a row is recycled.
            photo.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener()).setAutoPlayAnimations(true).build());

            return convertView;
        }
    }

    class ContactsItemHolder {
        InstrumentedDraweeView photo;
        TextView name;
        EmojiTextView about;
        ImageView priceIcon;
        ContactsCompletionView tag;
        TextView old;
        ImageView genderIcon;
        ImageView teacherIcon;
    }
}
