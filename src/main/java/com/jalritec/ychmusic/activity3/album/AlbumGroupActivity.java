/*
 * Shows one album group: a cover banner sized from the screen width, the group's albums as a list,
 * and a footer with recent activity and recommendations. onCreate reads the album id and an
 * optional extra query string from the intent, builds the views, then initEvents starts the first
 * load. loadAlbumGroup sends a GET request whose success callback parses the group and the
 * "commend" block and hands them to bindGroup and bindCommend. The shared field group holds the
 * last parsed result and is read by the start button, the share button and list clicks.
 * Pull-to-refresh repeats the same request, and every callback ends by stopping the refresh
 * spinner.
 */
package com.jalritec.ychmusic.activity3.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.model.AlbumGroupBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ui.customview.TextViewBorder;
import com.jalritec.util.PFShare;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.SectionListHelper;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity3.lessons.LessonDynamicActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.DynamicTopicAdapter;
import com.jalritec.ychmusic.adapter.LessonQuestionAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumGroupActivity extends BaseActivity implements RoboSpiceInterface, OnItemClickListener2 {
    /**
     * Starts as the intent extra (0 when missing) and is replaced by the server's group id in
     * bindGroup, so later refreshes and onDynamicTitle use the server value.
     */
    private int albumId = 0;

    private AutoSwipeRefreshLayout swipeRefresh;
    private RecyclerView albumList;
    public RecyclerHeaderFooterAdapter<AlbumGroupBean.AlbumsBean> albumAdapter;
    private LinearLayout headerLayout;
    private LinearLayout emptyLayout;
    private AlbumGroupBean group = null;
    private RelativeLayout groupInfoLayout;
    private SimpleDraweeView coverView;
    private ImageView closeButton;
    private ImageView shareButton;
    private TextView titleView;
    private TextView descriptionView;
    private LinearLayout startLayout;

    private View groupHeaderView = null;
    private PFShare shareHelper = null;

    private View footerView;
    private RecyclerView dynamicList;
    private DynamicTopicAdapter dynamicAdapter;

    private List<QuestionBean> questions;
    private LessonQuestionAdapter questionAdapter;
    private View recommendDivider;
    public RecyclerView recommendList;
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;
    /**
     * Extra query text joined onto the group URL with '&'; the intent value replaces this default
     * and may be null, which TextUtils.isEmpty treats as empty.
     */
    private String attach = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // shareHelper is created before initViews so the share button's listener has a helper to
        // call, and initViews runs before initEvents because the load callbacks write into these
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_group);
        Intent intent = getIntent();
        albumId = intent.getIntExtra("albumId", 0);
        attach = intent.getStringExtra("attach");
        shareHelper = new PFShare(this);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        groupInfoLayout = (RelativeLayout)findViewById(R.id.rl_group_info);
        // The banner height is 9/16 of the screen width minus 25dp; for example, a 1080px-wide
        // screen gives 1080*9/16 = 607 (integer division), and if 25dp maps to 75px the height is
        // 532px.
        int screenScale =DensityUtils.getScreenWidth(context) * 9/16;
        int reduce = DensityUtils.dip2px(context,25);
        RelativeLayout.LayoutParams groupInfoParms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,screenScale-reduce);
        groupInfoLayout.setLayoutParams(groupInfoParms);
        coverView = (SimpleDraweeView)findViewById(R.id.dv_cover);
        closeButton = (ImageView)findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shareButton = (ImageView)findViewById(R.id.iv_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareHelper.share(group.getShareLink());
            }
        });
        titleView = (TextView)findViewById(R.id.tv_title);
        descriptionView = (TextView)findViewById(R.id.tv_description);
        startLayout = (LinearLayout)findViewById(R.id.ll_start);
        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first album of the group, so it only works after a successful load has
                // filled group; before that, or with no albums, it shows a load-failed toast.
                if(group!= null&&group.getAlbums()!=null&&group.getAlbums().size()>0){
                    AlbumGroupBean.AlbumsBean album = group.getAlbums().get(0);
                    // An album with an empty id counts as deleted and is not opened, which also
                    // keeps Integer.parseInt from getting an empty string.
                    if(TextUtils.isEmpty(album.getId())){
                        showCustomToast("课程已删除，换一个试试");
                        return;
                    }
                    Intent intent = new Intent(context, CreationRouterActivity.class);
                    intent.putExtra("albumId",Integer.parseInt(album.getId()));
                    startActivity(intent);
                }else{
                    showCustomToast("加载失败，请稍后再试");
                }
            }
        });
        albumList = (RecyclerView)findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout)findViewById(R.id.swipRefresh);

        // The album adapter must exist before addHeader and addFooter, which call showHeader and
        // showFooter on it.
        setupAlbumAdapter();

        // The footer is inflated with no parent because the album adapter places it as the list's
        // footer row.
        footerView = LayoutInflater.from(this).inflate(R.layout.footer_album_group,null);
        dynamicList = (RecyclerView) footerView.findViewById(R.id.rv_dynamic);
        recommendDivider = footerView.findViewById(R.id.v_recommend_divide);
        recommendList = (RecyclerView)footerView.findViewById(R.id.rv_recommend_content);

        //最近活动
        questions = new ArrayList<>();
        questionAdapter = new LessonQuestionAdapter(context, questions);
        // The dynamic adapter starts with no data; bindCommend fills it when the response carries
        // actions.
        dynamicAdapter = new DynamicTopicAdapter(context, null, true);
        dynamicList.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        dynamicList.setHasFixedSize(true);
        dynamicList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.rgb_240_240_240).build());
        dynamicList.setAdapter(dynamicAdapter);

        //更多推荐
        recommendAdapter = SectionListHelper.createSectionAdapter(context);
        recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(context, recommendAdapter));
        recommendList.setLayoutManager(SectionListHelper.createGridLayoutManager(context,recommendAdapter));
        recommendList.setHasFixedSize(true);
        recommendList.setAdapter(recommendAdapter);

        // The header and footer are attached before the adapter is set on the list, and the header
        // starts empty until bindGroup inserts the group title view into it.
        addHeader();
        addFooter();
        albumList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        albumList.setHasFixedSize(true);
        albumList.setAdapter(albumAdapter);
        albumAdapter.setOnItemClickListener(this);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadAlbumGroup();
            }
        });

    }

    private void setupAlbumAdapter() {
        // Builds the adapter that draws each album row: title with a number prefix, price,
        // difficulty stars, up to two tags, and a discount label with an optional countdown.
        albumAdapter = new RecyclerHeaderFooterAdapter<AlbumGroupBean.AlbumsBean>(this, null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.list_item_group_album;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, AlbumGroupBean.AlbumsBean item) {
                TextView albumTitle = holder.getTextView(R.id.album_title);
                TextView priceTextView = holder.getTextView(R.id.price);
                RatingBar ratingBar = (RatingBar) holder.findView(R.id.rb_difficulty);
                LinearLayout tagsLayout = (LinearLayout) holder.findView(R.id.tag_layout);
                TimeTextView timeTextView = (TimeTextView) holder.findView(R.id.time_remain);
                // The adapter position is printed as a two-digit number; for example, position 3
                // with title "Intro" gives "03.Intro".
                int titleIndex = position;
                String content = item.getTitle();
                String title = String.format("%02d.%s", titleIndex, content);
                albumTitle.setText(title);
                priceTextView.setText("￥" + item.getPrice());
                // The price is parsed as a float, and a value of zero or less hides the price
                // text, so free albums show no price.
                Float price = Float.valueOf(item.getPrice());
                if (price <= 0){
                    priceTextView.setVisibility(View.GONE);
                }else{
                    priceTextView.setVisibility(View.VISIBLE);
                }

                // INVISIBLE rather than GONE keeps the rating bar's space when an album has no
                // difficulty, so rows line up.
                if (!TextUtils.isEmpty(item.getDifficulty())){
                    ratingBar.setVisibility(View.VISIBLE);
                    ratingBar.setRating(Float.valueOf(item.getDifficulty()));
                }else{
                    ratingBar.setVisibility(View.INVISIBLE);
                }

                // Rows are recycled, so tags from an earlier album are removed before this album's
                // tags are added.
                tagsLayout.removeAllViews();
                if (item.getTags()!=null){
                    // Unspecified measure specs let each tag report its natural width, so the
                    // title's width can be limited before the row is laid out.
                    int w = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int tagsWidth = 0;
                    // At most two tags are drawn, even when the album has more.
                    int len = Math.min(item.getTags().size(),2);
                    for (int i = 0;i<len;i++){
                        AlbumGroupBean.AlbumsBean.TagsBean tagsBean = item.getTags().get(i);
                        TextViewBorder textView = new TextViewBorder(mContext,null);
                        textView.setTextSize(11);
                        textView.setMaxLines(1);
                        textView.setText(tagsBean.getTag());
                        textView.setTextColor(SectionBean.getColor(tagsBean.getT_color(),getResources().getColor(R.color.orange)));
                        textView.setBorderColor(SectionBean.getColor(tagsBean.getT_color(),getResources().getColor(R.color.orange)));
                        textView.setPadding(6, 6, 6, 6);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0,0,20,0);
                        tagsLayout.addView(textView,params);
                        textView.measure(w,h);
                        tagsWidth +=textView.getMeasuredWidth();
                    }
                    // Adds the 20px right margin once per drawn tag. For example,
                    // widths 80 and 60 with two tags give 140 + 40 = 180px.
                    tagsWidth = tagsWidth + len * 20;
                    // The title may use the screen width minus 21dp on each side minus the tags'
                    // total width, so long titles leave room for the tags on the same line.
                    albumTitle.setMaxWidth(mScreenWidth - DensityUtils.dip2px(MusicApplication.getInstance(), 21 ) * 2 - tagsWidth);
                }

                // An empty discount becomes 0, and only a value strictly between 0 and 1 counts as
                // a discount; anything else hides the countdown view.
                float discount = !TextUtils.isEmpty(item.getDiscount())?Float.parseFloat(item.getDiscount()):0;

                // Each date that is missing or fails to parse stays null, and the case below is
                // chosen by which of the two dates are present.
                if (discount > 0 && discount < 1){
                    Date disc_begin = null;
                    Date disc_end = null;
                    if(!TextUtils.isEmpty(item.getDisc_begin())){
                        try {
                            disc_begin = DateFormats.DATE_TIME_FORMAT.parse(item.getDisc_begin());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Date now = new Date();
                    if(!TextUtils.isEmpty(item.getDisc_end())){
                        try {
                            disc_end = DateFormats.DATE_TIME_FORMAT.parse(item.getDisc_end());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // -1 means no countdown is shown
                    long times = -1L;
                    String head = null;
                    String end = null;
                    // With neither date present, head and end stay null and times stays -1.
                    if (disc_begin != null || disc_end != null){
                        // Only an end date: a countdown shows if the end has not passed and is at
                        // most one day (86,400,000 ms) away; for example, a discount of 0.85 gives
                        // 8.5 before formatting, followed by the {time} placeholder.
                        if(disc_begin == null){
                            if(!now.after(disc_end)
                                    && disc_end.getTime()-now.getTime()<=24*60*60*1000){
                                times = disc_end.getTime()-now.getTime();
                                head = String.format("%s折 {time}", NumberFormatUtil.formatOneDecimal(discount * 10));
                                end = "";
                            }
                        }else if(disc_end == null){
                            if(!now.before(disc_begin)){
                                head = String.format("%s折", NumberFormatUtil.formatOneDecimal(discount * 10));
                                end = head;
                            }
                        }else{
                            // Both dates: the countdown shows only while now is inside the window
                            // and the end is at most one day away; outside these cases nothing is
                            // set and times stays -1.
                            if(!now.before(disc_begin) && !now.after(disc_end)
                                    && disc_end.getTime()-now.getTime()<=24*60*60*1000){
                                times = disc_end.getTime()-now.getTime();
                                head = String.format("%s折 {time}", NumberFormatUtil.formatOneDecimal(discount * 10));
                                end = "";
                            }
                        }
                    }
                    timeTextView.startCountDown(times,head,end);
                }else{
                    timeTextView.setVisibility(View.GONE);
                }
            }
        };
    }

    public void addHeader(){
        // Focusable in touch mode so the header can hold focus at the top of the list.
        headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setFocusable(true);
        headerLayout.setFocusableInTouchMode(true);
        albumAdapter.showHeader(headerLayout);
    }

    private void addFooter() {
        albumAdapter.showFooter(footerView);
    }

    @Override
    protected void initEvents() {
        loadAlbumGroup();
    }

    private void loadAlbumGroup(){
        // The optional attach text is added after '&'; for example, attach "a=1" turns the URL
        // into the group URL followed by "&a=1".
        String url = PFInterface.albumGroupUrl(albumId);
        if(!TextUtils.isEmpty(attach)){
            url = String.format("%s&%s",url,attach);
        }
        RoboSpiceInstance requestInstance = RoboSpiceManager.getInstance()
                .startGetRequest(this, url, false, "freshRequestTag", 0, this);
        putNetworkTask(requestInstance);
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String requestUrl) {
        try {
            JSONObject json = new JSONObject(response);
            // A JSON response without errorCode throws JSONException and falls to the catch; a
            // nonzero code leaves the screen unchanged except for stopping the spinner.
            int errorCode = json.getInt("errorCode");
            Gson gson = new Gson();
            if (errorCode == 0) {
                startLayout.setVisibility(View.VISIBLE);
                // A success without a group goes to onRequestFailed, which only stops the spinner,
                // while the recommendation block below is still bound.
                if (!json.isNull("group")){
                    group = gson.fromJson(json.optJSONObject("group").toString(),
                            new TypeToken<AlbumGroupBean>() {
                            }.getType());
                    bindGroup(group);
                } else {
                    onRequestFailed(instance, requestUrl);
                }
                if (json.has("commend")) {
                    // The recommendation block has its own try, so a bad "commend" value does not
                    // undo a group that was already bound.
                    try {
                        CommendBean commendBean = gson.fromJson(json.optString("commend"), CommendBean.class);
                        bindCommend(commendBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The spinner is stopped on every path through this method, including a parse failure.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String requestUrl) {
        swipeRefresh.setRefreshing(false);
    }

    private void bindGroup(AlbumGroupBean group) {
        // Replaces the intent's id with the server's, so the next refresh and the activity screen
        // use the group's own id.
        albumId = Integer.valueOf(group.getId());
        // The cover is asked for at 600px wide through the "&size=600x" query and decoded at most
        // 600x600.
        DraweeLoader.loadImage(String.format("%s%s",PFInterface.imageAttachmentUrl(group.getCover()),"&size=600x"),coverView,
                new ResizeOptions(600,600));
        // The header view is inflated once and inserted at the top of the header only when it has
        // no parent, so repeated refreshes update it without adding a copy.
        if(groupHeaderView==null){
            groupHeaderView = LayoutInflater.from(MusicApplication.getInstance()).inflate(R.layout.list_header_album_group_title,null);
        }

        if(groupHeaderView.getParent()==null){
            headerLayout.addView(groupHeaderView,0);
        }

        if(groupHeaderView != null){
            TextView groupName = (TextView) groupHeaderView.findViewById(R.id.group_title);
            TextView groupDes = (TextView) groupHeaderView.findViewById(R.id.group_des_short);
            groupName.setText(group.getTitle());
            groupDes.setText(group.getDescription());

            // The full description goes into the detail panel, which the header click shows
            // through showAlbumDetail.
            TextView groupDesDetail = (TextView) findViewById(R.id.detail_album_des);
            groupDesDetail.setText(group.getDescription());

            groupHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlbumDetail(v);
                }
            });
        }

        // The share button shows only when the group has a share link.
        shareButton.setVisibility(TextUtils.isEmpty(this.group.getShareLink()) ? View.GONE : View.VISIBLE);
        titleView.setText(this.group.getTitle());
        // Empty counts print as 0; for example, 120 learners and 8 albums give "120人参与学习/课程8章".
        descriptionView.setText(String.format("%s人参与学习/课程%s章",
                TextUtils.isEmpty(this.group.getJoin_num()) ? 0 : this.group.getJoin_num(),
                TextUtils.isEmpty(this.group.getAlbum_num()) ? 0 : this.group.getAlbum_num()));

        // Passing the album list to the adapter redraws the rows between the header and footer.
        albumAdapter.setData(group.getAlbums());
    }

    @Override
    public void onItemClick(View view, int position) {
        if (group != null){
            // Subtracts one because the header occupies adapter position 0, so position 1 maps to
            // the first album.
            AlbumGroupBean.AlbumsBean item = group.getAlbums().get(position-1);
            if(!TextUtils.isEmpty(item.getId())){
                Intent intent = new Intent(context, CreationRouterActivity.class);
                intent.putExtra("albumId",Integer.parseInt(item.getId()));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * Shows the full-description panel over the page; hideAlbumDetail hides it again. Both take a
     * View so they match the click-handler signature.
     */
    public void showAlbumDetail(View v){
        findViewById(R.id.group_detail_layout).setVisibility(View.VISIBLE);
    }

    public void hideAlbumDetail(View v){
        findViewById(R.id.group_detail_layout).setVisibility(View.GONE);
    }

    public void bindCommend(CommendBean commend) {
        // The recent-activity title and list show only when there is at least one action and are
        // hidden otherwise, so a refresh that returns none clears the old section.
        if (commend.actions != null&&commend.actions.size()>0) {
            footerView.findViewById(R.id.rl_dynamic_title).setVisibility(View.VISIBLE);
            dynamicList.setVisibility(View.VISIBLE);
            dynamicAdapter.setData(commend.actions);
        }else{
            footerView.findViewById(R.id.rl_dynamic_title).setVisibility(View.GONE);
            dynamicList.setVisibility(View.GONE);
        }
//        recommend
        if (commend.datas != null&&commend.datas.size()>0) {
            recommendDivider.setVisibility(View.VISIBLE);
            recommendList.setVisibility(View.VISIBLE);
            // The recommended sections are copied into a new list and grouped by
            // SectionListHelper.buildSections before reaching the grid adapter.
            ArrayList<SectionBean> sections = new ArrayList<>();
            sections.addAll(commend.datas);
            recommendAdapter.setData(SectionListHelper.buildSections(context, sections,
                    true));
        }else{
            recommendList.setVisibility(View.GONE);
            recommendDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the activity screen for the current album id, passed as a long extra.
     */
    public void onDynamicTitle(View view){
        Intent intent = new Intent(this,LessonDynamicActivity.class);
        intent.putExtra("albumId",Long.valueOf(albumId));
        startActivity(intent);
    }
}
