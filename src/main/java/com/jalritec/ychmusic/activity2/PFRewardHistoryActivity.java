/*
 * Shows the logged-in user's reward records in two tabs, one for rewards received and one for
 * rewards sent. The activity builds a ViewPager whose adapter creates one StudentFragment per
 * entry in apiPaths and takes tab titles by position from a string array resource. Each fragment
 * keeps its path in its arguments and fetches pages from the service through RoboSpice in
 * loadContacts. It gathers the results in a PagedList in onRequestSuccess and draws Bean records
 * with a RecyclerHeaderFooterAdapter. Pull-to-refresh and reaching the list end both go through
 * loadContacts. isSend compares the fragment's path with the send path to choose which user each
 * row shows.
 */
package com.jalritec.ychmusic.activity2;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.zennerel.appconfig.AppSettings;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRewardHistoryActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    private PFHeader header;
    /**
     * Each path ends in "userId=" so loadContacts can append the id directly. isSend compares
     * against the second string literally, so the two must stay identical.
     */
    final String[] apiPaths =new String[]{"/reward/receive?userId=","/reward/send?userId="};//接收的 发送的

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_pfreward_history);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        // The right header button is hidden, matching the empty onRightClicked.
        header.getmRightBtn().setVisibility(View.GONE);

        header.setDefaultTitle("打赏记录", "");
        GoogleMusicAdapter adapter = new GoogleMusicAdapter(getSupportFragmentManager());

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // The indicator takes its tab count and titles from the pager's adapter, so the adapter is
        // set on the pager first.
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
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

    class GoogleMusicAdapter extends FragmentPagerAdapter {
        /**
         * Titles are read by position, while getCount comes from apiPaths, so this array needs at
         * least as many entries as apiPaths.
         */
        String titles[] = getResources().getStringArray(R.array.rewardtitle);
        public GoogleMusicAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each call builds a new fragment. The path goes in through the constructor, which is
            // what ValidFragment is suppressed for; it keeps the path in the arguments, so a
            // re-created fragment has it too.
            return new StudentFragment(apiPaths[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return apiPaths.length;
        }
    }

    @SuppressLint("ValidFragment")
    public static class StudentFragment extends BaseFragment implements AdapterView.OnItemClickListener,RoboSpiceInterface{
        private static final  String TAG = "StudentFragment";
        private RecyclerHeaderFooterAdapter<Bean> mDataAdapter;
        private AutoLoadMoreRecyclerView mRecyclerView;
        private AutoSwipeRefreshLayout swipeRefresh;
        private PagedList<Bean> mPage;
        private View mEmpty;
        private String apiUrl; //url

        /**
         * The framework uses this no-argument constructor when it re-creates the fragment. apiUrl
         * is then restored from the arguments in initViews, not from a field.
         */
        public StudentFragment() {
            mPage=new PagedList<Bean>();
        }

        public StudentFragment(String apiUrl){
            this();
            Bundle args = new Bundle();
            args.putString("apiUrl", apiUrl);
            setArguments(args);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_pfreoward, container, false);
        }

        @Override
        protected void initViews() {
            // The arguments must hold "apiUrl", which the path constructor supplies; every later
            // request and the isSend checks depend on this value.
            apiUrl = getArguments().getString("apiUrl");
            mEmpty = findViewById(R.id.chatlist_emptyview);
            mRecyclerView = (AutoLoadMoreRecyclerView) findViewById(R.id.rlist);
            swipeRefresh = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

            // The adapter starts with null data; onRequestSuccess supplies the list through
            // setData.
            mDataAdapter = new RecyclerHeaderFooterAdapter<Bean>(getActivity(), null) {

                @Override
                public int getItemLayoutId(int itemType) {
                    return R.layout.list_item_reward  ;
                }

                @Override
                public void bindData(BaseViewHolder holder, int position,final Bean data) {

                    InstrumentedDraweeView draweeView = (InstrumentedDraweeView) holder.findView(R.id.photo);
                    ImageView arrow =(ImageView) holder.findView(R.id.arrow);
                    EmojiTextView name = (EmojiTextView) holder.findView(R.id.name);
                    EmojiTextView about = (EmojiTextView) holder.findView(R.id.about);
                    TextView textView = (TextView) holder.findView(R.id.age);

                    // The send tab shows the recipient (to_user) and the receive tab the sender
                    // (user). The same choice picks the photo and the profile opened on tap below.
                    name.setText(isSend()?data.to_user.nickname:data.user.nickname);

                    // A music_id above zero marks a reward given for a work: the text mentions
                    // listening and the arrow shows. Otherwise the arrow is INVISIBLE, so it still
                    // takes its space. Integer.valueOf throws on a non-numeric id.
                    if(!TextUtils.isEmpty(data.music_id)&&Integer.valueOf(data.music_id)>0){
                        about.setText(Html.fromHtml("听了"+(isSend()?"Ta":"你") + "的作品, 赏了<font color='"+getActivity().getResources().getColor(R.color.price_cubi)+"' >"+data.coin+"约豆</font>"));
                        arrow.setVisibility(View.VISIBLE);
                    }else{
                        about.setText(Html.fromHtml("给"+(isSend()?"Ta":"你")+"赏了<font color='"+getActivity().getResources().getColor(R.color.price_cubi)+"' >"+data.coin+"约豆</font>"));
                        arrow.setVisibility(View.INVISIBLE);
                    }

                    textView.setText(DateUtil.friendlyTime(data.create_time));

                    // The portrait is requested as a square of this dimension, in pixels.
                    int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    String photoUrl ;
                    if (isSend()) {
                        // portrait holds a numeric attachment id, parsed to int for the URL
                        // builder.
                        photoUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(data.to_user.portrait), new PFInterface.Size(size, size));
                        // A fresh listener is set on each bind, so a recycled row opens the
                        // profile of the record now bound to it.
                        draweeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.buildIntent(getActivity(),Integer.valueOf(data.to_user.id),data.to_user.nickname));
                            }
                        });
                    }else {
                        photoUrl = PFInterface.imageAttachmentUrl(Integer.valueOf(data.user.portrait), new PFInterface.Size(size, size));
                        draweeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(PersonalInfoActivity.buildIntent(getActivity(),Integer.valueOf(data.user.id),data.user.nickname));
                            }
                        });
                    }

                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(photoUrl))
                            .build();

                    // Handing over the old controller lets Fresco reuse it when a row is recycled.
                    // The listener comes from the instrumented view.
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(draweeView.getController())
                            .setControllerListener(draweeView.getListener())
                            .setAutoPlayAnimations(true)
                            .build();
                    draweeView.setController(controller);
                }
            };

            LinearLayoutManager linearLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false);

            mRecyclerView.setAutoLayoutManager(linearLayout).setAutoHasFixedSize(true)
                    .setAutoAdapter(mDataAdapter);

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // mPage.reset() runs before the request is built, so the URL uses the reset
                    // page state. onRequestSuccess replaces rather than appends only when
                    // pageIndex is 0.
                    mPage.reset();
                    loadContacts();

                }
            });

            mRecyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
                @Override
                public void loadMore() {
                    // The footer shows while the next page loads. onRequestSuccess hides it when
                    // the response has no array.
                    mDataAdapter.showFooter();
                    loadContacts();
                }
            });
        }

        @Override
        protected void initEvents() {
            // The first load is not started directly. autoRefresh is posted with a delay of
            // AppSettings.shortCodeExpire, read in milliseconds by postDelayed.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.autoRefresh();
                }
            }, AppSettings.shortCodeExpire.intValue());

        }


        @Override
        protected void init() {
        }

        private void loadContacts() {
            // With apiUrl "/reward/send?userId=", user id 12, pageIndex 0, pageSize 20 and
            // firstLoadTime 0, the result is serviceBaseUrl +
            // "/reward/send?userId=12&page=1&size=20&time=0". The server page is pageIndex + 1.
            // The %d slots need integral values or String.format throws.
            String senderId = String.format("%s%s%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl,apiUrl,
                    AccountInfoManager.sharedManager().loginUserId(), mPage.pageIndex + 1,
                    mPage.pageSize, mPage.firstLoadTime);
            // onRequestSuccess checks the tag "freshRequestTag" before parsing. The request is
            // registered with the fragment through putNetworkTask.
            RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance().startGetRequest(getActivity(),
                    senderId, 74, "freshRequestTag",0, this);
            putNetworkTask(requestInstance);
        }

        /**
         * 解析数据结果
         */
        @Override
        public void onRequestSuccess(RoboSpiceInstance requestInfo, String qaInfoString, String subTag) {
            try {
                JSONObject datas = new JSONObject(qaInfoString);
                int errorCode = datas.optInt("errorCode");
                // A non-zero errorCode skips parsing, but the refresh spinner and the empty view
                // are still updated below.
                if (errorCode != 0) {
                } else {
                    String tag = requestInfo.getTag();
                    if (tag.equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();
                        // The JSON key holding the records matches the tab: "send" or "receive".
                        String value =isSend()?"send":"receive";
                        // A missing or null array means nothing more to load: load-more is told
                        // everything is loaded and the footer is removed.
                        if(datas.isNull(value)) { //如果没数据返回
                            mRecyclerView.notifyAllLoaded();
                            if (mDataAdapter.isShowFooter()) {
                                mDataAdapter.hideFooter();
                            }
                        }else {
                            ArrayList<Bean> list = gson.fromJson(datas.optJSONArray(value).toString(), new TypeToken<List<Bean>>() {
                            }.getType());
                            // A pre-cached result only fills a page that is still empty. It never
                            // overwrites loaded rows or advances paging.
                            if (requestInfo.isPreCache()) {
                                if(mPage.isEmpty()){
                                    mPage.items = list;
                                }
                            } else {
                                // On page 0 the list replaces the items; later pages append. For
                                // example, 20 rows on page 0 and then 5 on the next page give 25
                                // items.
                                if (mPage.pageIndex == 0) {
                                    mPage.items = list;
                                } else {
                                    mPage.items.addAll(list);
                                }

                                Bean stream = mPage.items.isEmpty() ? null : mPage.items.get(0);


                                // Paging advances only when rows came back, passing the server's
                                // "time" value. An empty array leaves the page state as it was, so
                                // the next load asks for the same page.
                                if (list.size() > 0) {
                                    mPage.onPageLoaded(datas.optLong("time"));
                                }
                            }
                            mDataAdapter.setData(mPage.items);
                            mRecyclerView.notifyMoreLoaded();
                        }

                        mDataAdapter.notifyDataSetChanged();

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only a network result stops the spinner, so a pre-cache response leaves it running
            // until the real one arrives.
            if (!requestInfo.isPreCache()) {
                swipeRefresh.setRefreshing(false);

            }
            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        }

        @Override
        public void onRequestFailed(RoboSpiceInstance requestInfo, String info) {
            // On failure the loaded rows stay. Only the spinner stops and the empty view is
            // recomputed from the adapter's item count.
            swipeRefresh.setRefreshing(false);
            String tag = requestInfo.getTag();
            if (tag.equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
            mEmpty.setVisibility(mDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bean bean = mPage.items.get(position - 1);
            // Only a reward tied to a work (music_id above zero) opens that work, passing music_id
            // as the "musicId" string extra.
            if(!TextUtils.isEmpty(bean.music_id)&&Integer.valueOf(bean.music_id)>0){  //打赏了歌曲
                Intent intent =new Intent (mContext, CreationRouterActivity.class  );
                intent.putExtra( "musicId",bean.music_id );
                startActivity (intent);
            }

        }

        private class OrderItemHolder {
            public InstrumentedDraweeView photo;
            public EmojiTextView name ;
            public EmojiTextView about ;
            public TextView old;
            public ImageView arrow;

        }

        /**
         * The comparison ignores case and must match the send entry in apiPaths.
         */
        private boolean isSend(){
            return apiUrl.equalsIgnoreCase("/reward/send?userId=");
        }

    }

    class MusicBean{
        String title;
        String id;
    }

    /**
     * User data nested in each record; id and portrait are numeric strings parsed with
     * Integer.valueOf where used.
     */
    class UserBean{
        String id;
        String nickname;
        String portrait;
        String gender;
    }


    /**
     * One reward record filled by Gson from the tab's JSON array; the field names must match the
     * JSON keys. user is the giver and to_user the receiver, and the rows read one or the other by
     * tab.
     */
    class Bean{
        String coin;
        String id;
        MusicBean music;
        UserBean user;
        UserBean to_user;
        String music_id;
        String to_user_id;
        String user_id;
        String create_time;

    }

}
