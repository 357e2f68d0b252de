/*
 * Shows a catalogue of app categories fetched from the server, with an optional topic banner on
 * top of the list. The first load starts on a delayed auto-refresh from initEvents.
 * requestCategories fires a GET, and onRequestSuccess stores the parsed categories in
 * categoryCache, builds the topic header once a topic arrives, and refreshes the outer adapter.
 * Each outer row owns a nested RecyclerView with a CoverAdapter that reads the same
 * categoryCache.items list. Both adapters map adapter positions to categories by subtracting one
 * when topicHeaderView exists. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy reopens the piano screen after a delay.
 */
package com.jalritec.ychmusic.activity2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DividerItemDecoration;
import com.jalritec.common.FullyLinearLayoutManager;
import com.jalritec.common.PFAdvertiseView;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PackageUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPianoActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.zennerel.appconfig.AppSettings;
import com.niceapp.lib.tagview.widget.TagListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Registers itself as header listener, network callback and advertise listener, so the request
 * results and header clicks all come back into this one instance.
 */
public class PFLexuqinMarketActivity extends BaseActivity implements PFAdvertiseView.AdvertiseLoadListener,PFHeader.PFHeaderListener,RoboSpiceInterface{

    /**
     * Extra query text taken from the "attach" intent extra; when non-empty it is appended to the
     * category request URL.
     */
    private String attachment;

    private PFHeader header;
    private AutoSwipeRefreshLayout refreshLayout;
    private AutoLoadMoreRecyclerView recyclerView;
    private View emptyView;
    private View pianoHeaderView;
    private View topicHeaderView;

    private PianoRestartReceiver pianoRestartReceiver;
    private CoverTopicBean topic;

    /**
     * Single shared source of category data: the outer adapter, every CoverAdapter and
     * CateGoryAdapter all index into categoryCache.items.
     */
    private PagedList<CateGoryBean> categoryCache;
    private RecyclerHeaderFooterAdapter<CateGoryBean> categoryAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pflexuqin_market);

        // May be null when the extra is absent; requestCategories treats null and empty alike
        // through TextUtils.isEmpty.
        attachment = getIntent().getStringExtra("attach");

        // The cache must exist before initViews, because the refresh listener and the adapters
        // registered there call into it.
        categoryCache = new PagedList<>();
        categoryCache.onTypedResult(new TypeToken<ArrayList<CateGoryBean>>() {
        }.getType(), "PFLexuqinMarketActivity");


        // initViews runs before initEvents, since initEvents uses header and refreshLayout, which
        // are only looked up in initViews.
        initViews();
        initEvents();


        // Listens for the "NOTIFICATION_PIANO_START" action; onDestroy unregisters the same
        // instance, so this field must not be replaced while the activity lives.
        pianoRestartReceiver = new PianoRestartReceiver();
        registerReceiver(pianoRestartReceiver, new IntentFilter("NOTIFICATION_PIANO_START"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pianoRestartReceiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.activity_header);
        // The right header button is hidden and the title starts empty; onRequestSuccess replaces
        // the title when the response carries a "title" field.
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("","");

        emptyView = (View)findViewById(R.id.chatlist_emptyview);

        // At this point topic is still null, so the call does nothing; the banner is actually
        // built later from onRequestSuccess.
        showTopicHeader();

        AbsListView.LayoutParams params1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, AbsListView.LayoutParams.WRAP_CONTENT));

        pianoHeaderView = LayoutInflater.from(this).inflate(R.layout.layout2piano,null);
        pianoHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PFLexuqinMarketActivity.this, PFPianoActivity.class);
                startActivity(intent);
            }
        });
        // Fixes the piano entry row at 62dp of height, converted to pixels for the current screen
        // density.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, 62f));
        pianoHeaderView.setLayoutParams(params);

        recyclerView = (AutoLoadMoreRecyclerView)findViewById(R.id.rlist);
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);

        // Outer list adapter: each row shows a category name and hosts a nested list of that
        // category's apps. The data argument is null here; onRequestSuccess supplies the list
        // later with setData.
        categoryAdapter = new RecyclerHeaderFooterAdapter<CateGoryBean>(this, null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.layout_category_list;
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, CateGoryBean data) {
                TextView nameView = (TextView)holder.getViewById(R.id.cateGoryName);
                RecyclerView cateRecycler = (RecyclerView)holder.getViewById(R.id.recyclerView);

                // One is subtracted whenever topicHeaderView is non-null. showTopicHeader adds
                // it as the adapter header, so adapter position 1 then reads category 0.
                // CoverAdapter undoes the same offset, so it must receive this unadjusted
                // position.
                CateGoryBean item = categoryCache.items.get(position-(topicHeaderView!=null?1:0));
                nameView.setText(item.getName());

                FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);

                // Only a style equal to "landscape_cover", ignoring case, gives a horizontal strip
                // of covers; an empty or null style, or any other value, falls through to the
                // vertical list.
                if (!TextUtils.isEmpty(item.getStyle()) && item.getStyle().equalsIgnoreCase("landscape_cover")) {
                    layoutManager.setOrientation(FullyLinearLayoutManager.HORIZONTAL);
                    CoverAdapter coverAdapter = new CoverAdapter(position);
                    cateRecycler.setAdapter(coverAdapter);

                } else {
                    layoutManager.setOrientation(FullyLinearLayoutManager.VERTICAL);
                    // One DividerItemDecoration instance is created lazily and then shared by
                    // every vertical nested list this adapter binds.
                    if (decor == null) {
                        decor = new DividerItemDecoration(PFLexuqinMarketActivity.this, 1);
                    }
                    CoverAdapter coverAdapter = new CoverAdapter(position);
                    cateRecycler.setAdapter(coverAdapter);
                    // The counter is read before it is incremented, so it passes at 0 and 1 and
                    // fails from 2 on. Across the adapter's lifetime, at most two nested lists
                    // ever receive the divider.
                    if (divideradded++<2)
                        cateRecycler.addItemDecoration(decor);
                }
                cateRecycler.setLayoutManager(layoutManager);
            }

            // These fields belong to the anonymous adapter, so their state survives across
            // bindData calls and is never reset by a refresh.
            RecyclerView.ItemDecoration decor = null;
            int divideradded = 0;
        };

        LinearLayoutManager layout = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);

        recyclerView.setAutoLayoutManager(layout).setAutoHasFixedSize(true)
                .setAutoAdapter(categoryAdapter);

        // A pull-to-refresh first clears the cached page state and then asks the server for the
        // full category list again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                categoryCache.reset();
                requestCategories();
            }
        });

    }

    /**
     * Builds the banner header only after a topic exists, and only once. Later topics overwrite
     * the topic field, but the text and image keep what was set at the first build.
     */
    private void showTopicHeader() {
        // Once topicHeaderView is set, the position offset used by bindData and CoverAdapter
        // switches from 0 to 1.
        if (null != topic && null == topicHeaderView) {
            topicHeaderView = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic, null);
            AbsListView.LayoutParams params2 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(this, AbsListView.LayoutParams.WRAP_CONTENT));
            categoryAdapter.showHeader(topicHeaderView);
            recyclerView.scrollToPosition(0);
            TextView textView = (TextView) topicHeaderView.findViewById(R.id.text_show);
            TextView textViewSub = (TextView) topicHeaderView.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView coverView = (InstrumentedDraweeView) topicHeaderView.findViewById(R.id.cover);
            coverView.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // Height keeps a 64:21 ratio to the full display width. For example, a width of 1080
            // gives 1080 × 21 / 64 = 354.375, which is truncated to 354 pixels.
            coverView.getLayoutParams().height = (int) (coverView.getLayoutParams().width * 21 / 64f);

            textView.setText(topic.getTitle());
            textViewSub.setText(topic.getDetail());

            PFFrescoUtils.loadBannerFromAttachment(topic.getCover(), coverView,this);
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HtmlViewHelper.openLink(topic.getLink(), PFLexuqinMarketActivity.this, false);
                }
            });
        }
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        // Delays the automatic refresh by AppSettings.shortCodeExpire, read as milliseconds
        // because postDelayed takes milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, AppSettings.shortCodeExpire.intValue());

    }

    /**
     * Only the request tag "freshRequestTag" is handled in onRequestSuccess, so the tag used here
     * must match that string.
     */
    private void requestCategories() {
        RoboSpiceInstance taskId=null;
        String url = PFInterface.lxqtUrl("android");
        if (!TextUtils.isEmpty(attachment))
            url = String.format("%s&%s", url, attachment);
        taskId = RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this);
        putNetworkTask(taskId);
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Runs the success path on the thread that delivers the callback, unlike onRequestFailed,
     * which explicitly posts to the UI thread.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, final String json, String urlStr) {

                try {

                    JSONObject obj = new JSONObject(json);
                    // optInt returns 0 when "errorCode" is missing, so a response without that
                    // field is treated as success.
                    int errorCode = obj.optInt("errorCode");

                    if (errorCode == 0) {
                        if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {


                            Gson gson = new Gson();
                            if (obj.isNull("categories") == false) {
                                ArrayList<CateGoryBean> cates = gson.fromJson(obj.optJSONArray("categories").toString(),
                                        new TypeToken<List<CateGoryBean>>() {
                                        }.getType());
                                // Replaces the whole list rather than appending, so every
                                // successful response shows exactly the categories it contains.
                                categoryCache.items = cates;
                                categoryAdapter.setData(categoryCache.items);
                            }

                            // A topic in the response triggers showTopicHeader, which then also
                            // shifts the category positions by one.
                            if (obj.isNull("topic") == false) {
                                topic = gson.fromJson(obj.optJSONObject("topic").toString(), CoverTopicBean.class);
                                showTopicHeader();
                            }

                            // Called after items and topic are updated, with the same key that was
                            // passed to onTypedResult in onCreate.
                            categoryCache.onResult("PFLexuqinMarketActivity");

                            if (obj.isNull("title") == false) {
                                String title = obj.optString("title");
                                header.setDefaultTitle(title, "");
                            }

                            categoryAdapter.notifyDataSetChanged();

                            // A pre-cached response returns here, before the cleanup below, so the
                            // refresh spinner and the empty view stay as they were until the live
                            // response arrives.
                            if (instance.isPreCache())
                                return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // Reached after an error code, a JSON failure or a non-matching tag as well: the
            // loading UI is always stopped on a non-pre-cached success callback.
            recyclerView.notifyAllLoaded();
            refreshLayout.setRefreshing(false);
            if (categoryAdapter.isShowFooter()) {
                categoryAdapter.hideFooter();
            }
            // The count comes from the adapter, so once the topic header is shown it counts too,
            // and the empty view stays hidden even with no categories.
            emptyView.setVisibility(categoryAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Only resets the loading state and the empty view; categories already loaded stay on screen.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                refreshLayout.setRefreshing(false);
                emptyView.setVisibility(categoryAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                PFLexuqinMarketActivity.this.showCustomToast("网络请求失败，请稍后重试");
            }
        });

    }

    /**
     * Its Handler is created when the receiver is constructed in onCreate, so delayed work runs on
     * the thread that created the activity.
     */
    class PianoRestartReceiver extends BroadcastReceiver {
        Handler handler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens the piano screen one second after the broadcast arrives.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(PFPianoActivity.class);
                }
            }, 1000);
        }
    }

    /**
     * The viewRatio value is ignored; a successful advertise load only redraws the category list,
     * on the UI thread.
     */
    @Override
    public void onAdvertiseLoadSuccess(float viewRatio) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                categoryAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAdvertiseLoadFailed() {
    }


    /**
     * The fields are filled in CoverAdapter.onCreateViewHolder. Cover rows set only photo and
     * button; name, description and tag stay null for them.
     */
    private static class AppHolder extends RecyclerView.ViewHolder{
        InstrumentedDraweeView photo;
        TextView name;
        TextView description;
        TextView button;
        TagListView tag;

        public AppHolder(View rootView) {
            super(rootView);
        }
    }

    public static class AppBean{
        private String id;
        private String name;
        private String icon;
        private String cover;
        private String description;
        private String type;
        private String tag;
        private String url;
        private String download_url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getCover() {
            return cover;
        }

        public void setCover(String cover) {
            this.cover = cover;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getTag() {
            return "NEW 音乐";
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDownload_url() {
            return download_url;
        }

        public void setDownload_url(String download_url) {
            this.download_url = download_url;
        }
    }

    /**
     * Gson fills these fields by matching field names to JSON keys. "apps" holds the entries a
     * CoverAdapter shows, and "style" picks the row layout.
     */
    public static class CateGoryBean {
        private String id;
        private String name;
        private String style;
        private ArrayList<AppBean> apps;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public ArrayList<AppBean> getApps() {
            return apps;
        }

        public void setApps(ArrayList<AppBean> apps) {
            this.apps = apps;
        }
    }


    private static class CateGoryHolder {
        TextView name;
        RecyclerView recyclerView;

    }
    /**
     * ListView-style counterpart of the outer adapter's bindData; it reuses row views through the
     * CateGoryHolder stored as each view's tag.
     */
    private class CateGoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categoryCache.items!=null?categoryCache.items.size():0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            CateGoryHolder holder = null;
            // A recycled view without a holder tag is treated like a missing one and inflated
            // afresh.
            if (convertView!=null && convertView.getTag()!=null) {
                holder = (CateGoryHolder)convertView.getTag();
            }
            else
            {
                holder = new CateGoryHolder();
                convertView = LayoutInflater.from(PFLexuqinMarketActivity.this).inflate(R.layout.layout_category_list, null);
                holder.name = (TextView)convertView.findViewById(R.id.cateGoryName);
                holder.recyclerView = (RecyclerView)convertView.findViewById(R.id.recyclerView);
                convertView.setTag(holder);
            }

            CateGoryBean item = categoryCache.items.get(position);
            holder.name.setText(item.getName());

            FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);

            if (!TextUtils.isEmpty(item.getStyle()) && item.getStyle().equalsIgnoreCase("landscape_cover")) {
                layoutManager.setOrientation(FullyLinearLayoutManager.HORIZONTAL);
                CoverAdapter coverAdapter = new CoverAdapter(position);
                holder.recyclerView.setAdapter(coverAdapter);

            }
            else
            {
                layoutManager.setOrientation(FullyLinearLayoutManager.VERTICAL);
                if (decor == null) {
                    decor = new DividerItemDecoration(PFLexuqinMarketActivity.this, 1);
                }
                CoverAdapter coverAdapter = new CoverAdapter(position);
                holder.recyclerView.setAdapter(coverAdapter);
                if (divideradded++<2)
                    holder.recyclerView.addItemDecoration(decor);
            }
            holder.recyclerView.setLayoutManager(layoutManager);
            return convertView;
        }
        RecyclerView.ItemDecoration decor = null;
        int divideradded = 0;
    }

    /**
     * Binds the apps of one category; index is the outer adapter position it was created with,
     * mapped to a category by the same header offset used elsewhere.
     */
    private class CoverAdapter extends RecyclerView.Adapter<AppHolder>{
        final int TypeDefault = 0;
        final int TypeCover = 1;
        private int index=0;
        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the category's style, so every app within one category
            // uses the same layout.
            CateGoryBean item = categoryCache.items.get(index-(topicHeaderView!=null?1:0));
            FullyLinearLayoutManager layoutManager = new FullyLinearLayoutManager(PFLexuqinMarketActivity.this);
            // Returns TypeCover only when the style equals "landscape_cover", ignoring case; this
            // check must stay in step with the orientation choice in bindData.
            if (TextUtils.isEmpty(item.getStyle()) || item.getStyle().equalsIgnoreCase("landscape_cover") == false) {
                return TypeDefault;
            }
            return TypeCover;
        }

        public CoverAdapter(int index) {
            this.index = index;
        }

        @Override
        public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AppHolder appHolder = null;
            if (viewType==TypeCover){
                View v = LayoutInflater.from(PFLexuqinMarketActivity.this).inflate(R.layout.layout_app_item_cover, parent, false);
                appHolder = new AppHolder(v);
                appHolder.photo = (InstrumentedDraweeView)v.findViewById(R.id.app_cover);
                appHolder.button= (TextView)v.findViewById(R.id.appButton);

            }
            else {
                View v = LayoutInflater.from(PFLexuqinMarketActivity.this).inflate(R.layout.layout_app_item, parent, false);
                appHolder = new AppHolder(v);
                appHolder.name = (TextView)v.findViewById(R.id.appName);
                appHolder.photo = (InstrumentedDraweeView)v.findViewById(R.id.app_icon);
                appHolder.button= (TextView)v.findViewById(R.id.appButton);
                appHolder.description = (TextView)v.findViewById(R.id.appDescription);
                appHolder.tag = (TagListView)v.findViewById(R.id.appTag);
            }

            return appHolder;
        }

        @Override
        public void onBindViewHolder(AppHolder holder, int position) {
            CateGoryBean cate = categoryCache.items.get(index-(topicHeaderView!=null?1:0));
            // Position indexes directly into the category's apps list, whose size getItemCount
            // reports.
            final AppBean bean = cate.getApps().get(position);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A "native" app whose package, taken from url, is installed is launched
                    // directly. Otherwise its download_url opens in WebViewActivity. Non-native
                    // apps open their url in the web view.
                    if (bean.getType().equals("native")) {
                        if (PackageUtils.isPackageInstalled(PFLexuqinMarketActivity.this, bean.getUrl())){
                            if (!TextUtils.isEmpty(bean.getUrl()))
                                PackageUtils.launchApp(PFLexuqinMarketActivity.this, bean.getUrl());
                        }
                        else
                        {
                            if (!TextUtils.isEmpty(bean.getDownload_url()))
                                startActivity(WebViewActivity.buildIntent(PFLexuqinMarketActivity.this,bean.getDownload_url()));

                        }
                    }else
                    {
                        if (!TextUtils.isEmpty(bean.getUrl()))
                            startActivity(WebViewActivity.buildIntent(PFLexuqinMarketActivity.this,bean.getUrl()));
                    }
                }
            };
            // Cover rows load the bean's cover image and make the image itself clickable; default
            // rows load the icon and attach the click to the button instead.
            if (getItemViewType(position) == TypeCover){
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.getCover(),new PFInterface.Size(holder.photo.getWidth(),holder.photo.getHeight())))).build();
                // 设置Controller
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(holder.photo.getController()).setControllerListener(holder.photo.getListener()).setAutoPlayAnimations(true).build();
                holder.photo.setController(controller);
                holder.photo.setOnClickListener(clickListener);
            }
            else
            {
                holder.name.setText(bean.getName());
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(bean.getIcon(),new PFInterface.Size(holder.photo.getWidth(),holder.photo.getHeight())))).build();
                // 设置Controller
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(holder.photo.getController()).setControllerListener(holder.photo.getListener()).setAutoPlayAnimations(true).build();
                holder.photo.setController(controller);
                if (!TextUtils.isEmpty(bean.getTag())){
                }
                if (!TextUtils.isEmpty(bean.getDescription())){
                    holder.description.setText(bean.getDescription());
                }

                holder.button.setOnClickListener(clickListener);

                // The button label and background mirror the click rules: an installed native app
                // or a web app shows the enter style, and an uninstalled native app shows the
                // download style.
                if (bean.getType().equals("native")) {
                    if (PackageUtils.isPackageInstalled(PFLexuqinMarketActivity.this, bean.getUrl())){
                        holder.button.setText("马上进入");
                        holder.button.setBackgroundResource(R.drawable.app_button_jinru_bg);
                    }
                    else
                    {
                        holder.button.setText("立即下载");
                        holder.button.setBackgroundResource(R.drawable.app_button_bg);
                    }
                }else
                {
                    holder.button.setText("马上进入");
                    holder.button.setBackgroundResource(R.drawable.app_button_jinru_bg);
                }
            }
        }

        /**
         * Looks up the category again on every call, so it reflects whatever list onRequestSuccess
         * last assigned.
         */
        @Override
        public int getItemCount() {
            CateGoryBean item = categoryCache.items.get(index-(topicHeaderView!=null?1:0));
            return item.getApps().size();
        }
    }
}
