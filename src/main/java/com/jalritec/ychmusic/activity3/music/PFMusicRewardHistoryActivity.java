/*
 * Shows a ranked list of users who gave coins, for the user id passed in the launching intent. The
 * activity builds a ViewPager whose adapter creates one StudentFragment per entry of tabUrls, with
 * the tab indicator hidden. Each fragment pages through the endpoint built from its path, parses
 * the JSON "top" array with Gson into Bean records held in a PagedList, and binds them through
 * OrderAdapter. Pull-to-refresh resets the page and reloads, load-more asks for the next page, and
 * both end in onRequestSuccess or onRequestFailed, which stop the list indicators and toggle the
 * empty view.
 */
package com.jalritec.ychmusic.activity3.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.zennerel.appconfig.AppSettings;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 约豆贡献榜
 */
public class PFMusicRewardHistoryActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    /**
     * Title bar; initEvents registers this activity as its listener, so initViews must run first.
     */
    private PFHeader header;

    /**
     * Endpoint paths, one page each; the pager adapter's getCount and getItem both read this
     * array, so adding a path adds a tab.
     */
    final String[] tabUrls = new String[]{
            "/reward/top"
    };
    /**
     * User whose ranking is shown; it stays 0 when the intent lacks the extra, and it is sent as
     * the userId query parameter.
     */
    public int userId = 0;

    /**
     * Builds the launch intent; the extra key must match the one onCreate reads.
     */
    public static Intent newIntent(Context context, int userId) {
        Intent intent = new Intent(context, PFMusicRewardHistoryActivity.class);
        intent.putExtra("INTENT_PARAM_USERID", userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfreward_history);
        // The extra is read before initViews because the pager adapter created there passes userId
        // to each fragment.
        Intent intent = getIntent();
        if(intent.hasExtra("INTENT_PARAM_USERID")){
            userId = intent.getIntExtra("INTENT_PARAM_USERID",0);
        }
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("约豆贡献榜","");

        // The adapter reads tabUrls and userId from this activity when getItem runs, so the
        // fragments get the userId set in onCreate.
        GoogleMusicAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        //设置tab
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setVisibility(View.GONE);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Gson fills these inner classes by matching field names to JSON keys, so renaming a field
     * stops that key from being parsed.
     */
    class MusicBean {
        String id;
        String title;
    }
    class UserBean {
        String id;
        String nickname;
        String birthday;
        String gender;
        String portrait;
    }
    /**
     * One ranking row: the coin amount plus the giving and receiving users; coin stays a string
     * and is shown as text without parsing.
     */
    class Bean {
        String id;
        String coin;
        String create_time;
        String user_id;
        String to_user_id;
        UserBean user;
        UserBean to_user;
        String music_id;
        MusicBean music;
    }


    class GoogleMusicAdapter extends FragmentPagerAdapter {
        /**
         * Tab titles from resources; getPageTitle indexes this array by position, so it needs at
         * least as many entries as tabUrls.
         */
        String[] titles = getResources().getStringArray(R.array.rewardtitle);

        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Creates the fragment for tab i from the matching endpoint path and the current
            // userId.
            return StudentFragment.getInstance(tabUrls[i], userId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return tabUrls.length;
        }
    }

    /**
     * Static so the framework can recreate it; it gets its inputs only through the argument bundle
     * set in getInstance.
     */
    public static class StudentFragment extends BaseFragment implements RoboSpiceInterface {
        private final static String TAG = "StudentFragment";
        private SrlListView mListView;
        private View mEmpty;
        private OrderAdapter mAdapter;
        private String apiUrl;//区分不同的接口
        private int mUserId;

        /**
         * Stores userId and the endpoint path as arguments, which initViews reads back; a missing
         * path becomes an empty string there.
         */
        public static Fragment getInstance(String tabUrl, int userId) {
            Bundle bundle = new Bundle();
            bundle.putInt("userId", userId);
            bundle.putString("apiUrl", tabUrl);
            Fragment fragment = new StudentFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        /**
         * Shared paging state: loadContacts reads its index, size and time, the response handler
         * fills and advances it, and OrderAdapter renders its items.
         */
        private PagedList<Bean> mPage = new PagedList<Bean>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle params) {
            return inflater.inflate(R.layout.fragment_music_reward_history, container, false);
        }

        @Override
        protected void initViews() {
            // loadContacts builds its URL from apiUrl and mUserId, so these must be set before any
            // refresh runs.
            Bundle bundle = getArguments();
            mUserId = bundle.getInt("userId", 0);
            apiUrl = bundle.getString("apiUrl", "");
            mListView = (SrlListView) findViewById(R.id.lv_content);
            mEmpty = (View) findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void init() {
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh resets the paging state before loading, whereas load-more keeps it
                    // and so continues from the current pageIndex.
                    mPage.reset();
                    loadContacts();
                }
            });
            mListView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadContacts();
                }
            });
            mListView.autoRefresh();
        }


        /**
         * Requests page pageIndex + 1; for example, with pageIndex 0 and mUserId 7 the URL ends in
         * "/reward/top?page=1&size=...&time=...&userId=7", where time is mPage.firstLoadTime.
         */
        private void loadContacts() {
            String url = String.format("%s%s?page=%d&size=%d&time=%d&userId=%d",
                    AppSettings.serviceBaseUrl, apiUrl, mPage.pageIndex + 1, mPage.pageSize, mPage.firstLoadTime, mUserId);
            // Every request uses this tag, and onRequestSuccess parses only responses that carry
            // it.
            String fetchTaskTag = "freshRequestTag";
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url
                    , 74, fetchTaskTag, 0, this));
        }


        @Override
        public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
            try {
                // A response that is not valid JSON lands in the catch block, which still falls
                // through to stopping the indicators below.
                JSONObject jsonObj = new JSONObject(responseStr);
                String tag = instance.getTag();
                int error = jsonObj.optInt("errorCode");
                // A nonzero errorCode leaves the list unchanged; only the indicators and the empty
                // view are updated.
                if (error == 0) {
                    if (tag.equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();
                        // When "top" is missing or null the current items are kept, but the
                        // adapter is still notified.
                        if (!jsonObj.isNull("top")) {
                            String str = jsonObj.optJSONArray("top").toString();
                            List<Bean> tmp = gson.fromJson(str, new TypeToken<List<Bean>>(){}.getType());
                            // Gson builds an ArrayList for a List target type, which this cast
                            // relies on.
                            ArrayList<Bean> items = (ArrayList<Bean>)tmp;
                            // A cached response only fills an empty page and never advances it, so
                            // it cannot replace rows already shown or shift the page index.
                            if (instance.isPreCache()) {// if is a cache record
                                if(mPage.isEmpty()){
                                    mPage.items = items;
                                }
                            } else {
                                // On page 0 the network result replaces the list; any later page
                                // is appended after the existing items.
                                if (mPage.pageIndex == 0) {
                                    mPage.items = items;
                                } else {
                                    mPage.items.addAll(items);
                                }
                                // An empty page skips onPageLoaded, so this code leaves the paging
                                // index as it was and the next load-more asks for the same page;
                                // otherwise the response's time field goes to onPageLoaded.
                                if (items.size() > 0) {
                                    mPage.onPageLoaded(jsonObj.optLong("time"));
                                }
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
            mListView.stopRefreshing();
            mListView.finishLoadMore();

            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {

            mListView.stopRefreshing();
            mListView.finishLoadMore();
            if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Renders mPage.items; getCount reads the list each time, so calling notifyDataSetChanged
         * after mPage changes is enough to redraw the rows.
         */
        private class OrderAdapter extends BaseAdapter {
            LayoutInflater mInflater;

            public OrderAdapter() {
                this.mInflater = LayoutInflater.from(getActivity().getApplicationContext());
            }

            @Override
            public int getCount() {
                return mPage.items.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                OrderItemHolder holder;
                // A recycled view is reused only when it carries a holder tag; otherwise a new row
                // is inflated and tagged.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = mInflater.inflate(R.layout.item_reward_top_item, null);
                    holder = new OrderItemHolder();
                    convertView.setTag(holder);
                } else {
                    holder = (OrderItemHolder) convertView.getTag();
                }
                holder.rank = (TextView)convertView.findViewById(R.id.reward_rank);
                holder.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
                holder.name = (EmojiTextView)convertView.findViewById(R.id.name);
                holder.about = (EmojiTextView)convertView.findViewById(R.id.about);
                holder.old = (TextView)convertView.findViewById(R.id.age);
                holder.gender = (ImageView)convertView.findViewById(R.id.gender);

                final Bean data = mPage.items.get(position);
                // isSend picks which side of the reward to show; with the "/reward/top" path it is
                // false, so rows show the user field rather than to_user.
                UserBean user = isSend() ? data.to_user : data.user;
                holder.name.setText(user.nickname);
                // Only the coin count sits inside the font tag, so just the number takes the
                // R.color.orange_coin color.
                holder.about.setText(Html.fromHtml("" +
                        "贡献 <font color='" + getActivity().getResources().getColor(R.color.orange_coin) + "' >" + data.coin + "</font> 约豆"));
                InstrumentedDraweeView avatar = holder.photo;
                String uri;
                int avatarSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                if (isSend()) {
                    // The portrait and id fields must hold decimal integers, or Integer.valueOf
                    // throws NumberFormatException while the row is bound.
                    uri = PFInterface.imageAttachmentUrl(Integer.valueOf(data.to_user.portrait),
                            new PFInterface.Size(avatarSize, avatarSize));
                    // The click listener is set on every bind, so a recycled avatar always opens
                    // the profile of the user now shown in its row.
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PersonalInfoActivity.buildIntent(getActivity(), Integer.valueOf(data.to_user.id), data.to_user.nickname));
                        }
                    });
                } else {
                    uri = PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait),
                            new PFInterface.Size(avatarSize, avatarSize));
                    avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(PersonalInfoActivity.buildIntent(getActivity(), Integer.valueOf(data.user.id), data.user.nickname));
                        }
                    });
                }
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                        .build();
                // Passing the old controller lets Fresco reuse it for a recycled avatar, and the
                // view's own listener is attached to the new controller.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(avatar.getController())
                        .setControllerListener(avatar.getListener())
                        .setAutoPlayAnimations(true)
                        .build();
                avatar.setController(controller);

                // 设置排名图片
                holder.rank.setText("");
                // Positions 0 to 2 get medal images with empty text; the rest show the 1-based
                // rank on a transparent background, so position 3 shows "4". The text is cleared
                // first because a recycled row may still show a number.
                if(position == 0){
                    holder.rank.setBackgroundResource(R.drawable.icon_paihang_1);
                }else if(position == 1){
                    holder.rank.setBackgroundResource(R.drawable.icon_paihang_2);
                }else if(position == 2){
                    holder.rank.setBackgroundResource(R.drawable.icon_paihang_3);
                }else{
                    holder.rank.setBackgroundResource(R.color.transparent);
                    holder.rank.setText(String.valueOf(position+1));
                }
                // 性别
                holder.gender.setImageResource(data.user.gender.equals("0")?R.drawable.pic_girl_hd:R.drawable.pic_boy_hd);
                return convertView;
            }
        }

        /**
         * True only when apiUrl equals "/reward/send?userId=", ignoring case; it chooses between
         * to_user and user for the name, avatar and profile link.
         */
        private boolean isSend(){
            return apiUrl.equalsIgnoreCase("/reward/send?userId=");
        }

        /**
         * Holds the row's views; getView looks each one up again on every bind, reused rows
         * included, and stores it here.
         */
        private class OrderItemHolder {
            public TextView rank;
            public InstrumentedDraweeView photo;
            public EmojiTextView name;
            // 自我介绍
            public EmojiTextView about;

            // 年龄
            public TextView old;
            public ImageView gender;
        }
    }
}
