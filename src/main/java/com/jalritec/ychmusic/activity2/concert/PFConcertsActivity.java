/*
 * Shows a list of concert and class activities fetched page by page from the server, with
 * pull-to-refresh and load-more. onCreate reads an optional "attach" query fragment, prepares the
 * PagedList and calls initViews, which builds a two-type adapter and starts an automatic refresh.
 * Each refresh or load-more calls requestActivities, and the response arrives in onRequestSuccess,
 * which merges the page into pagedList.items, hands it to the adapter and may insert a topic
 * header. Once the header exists, every adapter position is one ahead of its data index, so
 * bindViewType and onItemClick both subtract it. Tapping a row opens the concert or class detail
 * screen.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PagedList;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.CoverTopicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateFormats;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.classroom.PFClassDetailActivity;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

public class PFConcertsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface,OnItemClickListener2 {
    private ListView listView;
    private View emptyView;
    private PFHeader header;
    private PagedList<ActivityBean> pagedList;
    private AutoLoadMoreRecyclerView recyclerView;
    private AutoSwipeRefreshLayout swipeRefresh;
    private RecyclerHeaderFooterAdapter<ActivityBean> adapter;
    /**
     * Extra query text appended to each list request after an "&"; null or empty means the URL is
     * sent as built.
     */
    private String attach=null;
    /**
     * Filled from the "topic" object of a response; addTopicHeader only acts while this is
     * non-null.
     */
    private CoverTopicBean topic;
    /**
     * Stays null until the topic header is inflated; from then on every data index is the adapter
     * position minus one.
     */
    private View headerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcerts);
        attach= getIntent().getStringExtra("attach");
        pagedList = new PagedList<ActivityBean>();
        // The same key string is passed to pagedList.onResult after every successful fresh
        // response.
        pagedList.onTypedResult(new TypeToken<ArrayList<ActivityBean>>() {}.getType(), "PFConcertsActivity");
        initViews();
        initEvents();

    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.activity_header);
        header.getmRightBtn().setVisibility(View.GONE);
        // Starts empty; the "title" field of a response replaces it.
        header.setDefaultTitle("","");

        listView = (ListView) findViewById(R.id.chatlist_listview);
        emptyView = findViewById(R.id.chatlist_emptyview);
        recyclerView = (AutoLoadMoreRecyclerView)findViewById(R.id.rlist);
        swipeRefresh = (AutoSwipeRefreshLayout)findViewById(R.id.swipRefresh);
        // Created with no data; onRequestSuccess supplies the list through setData.
        adapter = new RecyclerHeaderFooterAdapter<ActivityBean>(this,null){

            private final int TYPE_CLASS=10;
            private final int TYPE_CONCERT=11;
            @Override
            protected int bindViewType(int position) {
                // Converts the adapter position to a data index, e.g. position 3 with a header
                // shown reads item 2.
                position = position - (headerView==null?0:1);
                ActivityBean bean = (ActivityBean) getData().get(position);
                // The match ignores case, and any type other than "concert" is drawn as a class
                // row.
                if (bean.type.equalsIgnoreCase("concert")) {
                    return TYPE_CONCERT;
                }
                return TYPE_CLASS;
            }

            @Override
            public int getItemLayoutId(int viewType) {
               // The literal 11 is the value of TYPE_CONCERT, so concert rows get the concert
               // layout and all others the class layout.
               return (viewType == 11 ? R.layout.layout_concert_list : R.layout.class_list);
            }

            @Override
            public void bindData(BaseViewHolder holder, int position, ActivityBean item) {
                if (item.type.equalsIgnoreCase("concert")) {
                    InstrumentedDraweeView photoView = (InstrumentedDraweeView) holder.getViewById(R.id.photo);
                    EmojiTextView titleView = (EmojiTextView) holder.getViewById(R.id.title);
                    TextView time = holder.getTextView(R.id.time);
                    TextView viewerNum = holder.getTextView(R.id.viewer);
                    TextView address = holder.getTextView(R.id.address);
                    TextView price = holder.getTextView(R.id.price);
                    TextView status = holder.getTextView(R.id.status);
                    TextView distanceView = holder.getTextView(R.id.distance);
                    // The concert icon is requested at 600 pixels wide by appending the size
                    // parameter to the attachment URL.
                    DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(item.concert.icon), "&size=600x"), photoView);
                    titleView.setText(item.concert.title);
                    time.setText(DateUtil.formatToMinute(item.show_time));
                    if (address != null && !TextUtils.isEmpty(item.concert.location)) {
                        address.setText(item.concert.location);
                    }
                    // The distance is hidden first so a reused row does not keep an earlier value;
                    // showDistance shows it again only when all four coordinates are present.
                    if (distanceView != null) {
                        distanceView.setVisibility(View.GONE);
                        showDistance(item.concert.lon, item.concert.lat, distanceView);
                    }
                    if (status != null) {
                        updateStatusLabel(status, item.concert);
                    }
                    // An empty price hides the label; otherwise the text must parse as a number.
                    // Zero or less shows "免费" (free) and a positive value shows the formatted
                    // amount after "¥".
                    if (TextUtils.isEmpty(item.concert.price)) {
                        price.setVisibility(View.GONE);
                    } else {
                        price.setVisibility(View.VISIBLE);
                        if (Float.valueOf(item.concert.price) <= 0) {

                            price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>", PFConcertsActivity.this.getResources().getColor(R.color.price), String.format("%s", "免费"))));
                        } else {
                            String amount = NumberFormatUtil.formatAmountFixed(Double.valueOf(item.concert.price));
                            price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>", PFConcertsActivity.this.getResources().getColor(R.color.price), String.format("¥%s", amount))));
                        }
                    }
                }else {
                    // Class rows read everything from the weike bean and never show the status
                    // label.
                    TextView tv_status =holder.getTextView(R.id.status);
                    TextView tv_title =holder.getTextView(R.id.title);
                    TextView tv_price=holder.getTextView(R.id.price);
                    TextView tv_time=holder.getTextView(R.id.time);
                    InstrumentedDraweeView photo=(InstrumentedDraweeView)holder.getViewById(R.id.photo);
                    DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(item.weike.icon), "&size=400x"), photo);
                    if(tv_title!=null)
                    {
                        tv_title.setText(item.weike.title);
                    }
                    if(tv_time!=null){
                        tv_time.setText("开课时间:"+DateUtil.formatToMinute(item.weike.show_time));
                    }
                    if(tv_status!=null){
                      tv_status.setVisibility(View.GONE);
                    }
                    // Same price rule as concert rows: empty hides, zero or less shows free,
                    // anything else shows the formatted amount.
                    if(TextUtils.isEmpty(item.weike.price)){
                        tv_price.setVisibility(View.GONE);
                    }else {
                        tv_price.setVisibility(View.VISIBLE);
                        if (Float.valueOf(item.weike.price) <= 0) {
                            tv_price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>", PFConcertsActivity.this.getResources().getColor(R.color.price), String.format("%s", "免费"))));
                        } else {
                            String amount = NumberFormatUtil.formatAmountFixed(Double.valueOf(item.weike.price));
                            tv_price.setText(Html.fromHtml(String.format("<font color='%s'>%s</font>", PFConcertsActivity.this.getResources().getColor(R.color.price), String.format("¥%s", amount))));
                        }
                    }
                }

            }
        };
        LinearLayoutManager layoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setAutoLayoutManager(layoutManager).setAutoHasFixedSize(true)
                    .setAutoAdapter(adapter);
        adapter.setOnItemClickListener(this);
        // A pull resets the paging state so the next request fetches from the start and the
        // response replaces the list.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pagedList.reset();
                requestActivities();
            }
        });
        recyclerView.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore() {
                // The footer is shown while the next page loads; both request callbacks hide it
                // again.
                adapter.showFooter();
                requestActivities();
            }
        });
        // Triggers the first load through the refresh listener above, without a user pull.
        swipeRefresh.autoRefresh();
    }

    /**
     * Picks the status label from three timestamps: signup start, signup end and show time. Before
     * signup starts and between signup end and the show, the label is hidden. During signup it
     * shows "筹资中" only for a financing concert whose status is FINANCING, and "报名中" otherwise.
     * After the show it shows "已结束" only for FINISHED or FAILED. Example: with signup from 10:00
     * to 12:00 and the show at 20:00, 11:00 shows the blue label, 15:00 hides it, and 21:00 shows
     * the gray label if the concert finished.
     */
    private void updateStatusLabel(TextView status, PFConcertDetailActivity.Bean concert) {
        // 比较报名起始时间
        long selectTime = 0;
        try {
            // A time that fails to parse stays 0, so that boundary counts as already passed.
            selectTime = DateFormats.DATE_FORMAT.parse(concert.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 比较报名结束时间
        long endTime = 0;
        try {
            endTime = DateFormats.DATE_FORMAT.parse(concert.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 比较结束时间
        long realEndTime = 0;
        try {
            realEndTime = DateFormats.DATE_FORMAT.parse(concert.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The branches are tested in order, so each time falls into exactly one case.
        long current = System.currentTimeMillis();
        if (current < selectTime) {
            status.setVisibility(View.GONE);
        } else if (current >= selectTime && current < endTime) {
            // 正在报名
            status.setVisibility(View.VISIBLE);
            if ("1".equals(concert.is_financing)) {
                if ("FINANCING".equals(concert.status)) {
                    status.setText("筹资中");
                    status.setBackgroundResource(R.drawable.shape_status_blue_bg);
                } else {
                    status.setText("报名中");
                    status.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
            } else {
                status.setText("报名中");
                status.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }
        } else if (current >= endTime && current < realEndTime) {
            status.setVisibility(View.GONE);
        } else {
            if ("FINISHED".equals(concert.status) || "FAILED".equals(concert.status)) {
                status.setVisibility(View.VISIBLE);
                status.setText("已结束");
                status.setBackgroundResource(R.drawable.shape_status_gray_bg);
            } else {
                status.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Inflates the topic header at most once; later topic responses change the topic field but not
     * the header text or image.
     */
    private void addTopicHeader(){
        if(topic!=null&&headerView==null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.layout2lepiano_topic,null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dipToPx(this, AbsListView.LayoutParams.WRAP_CONTENT));
            headerView.setLayoutParams(params);
            adapter.showHeader(headerView);
            // Scrolls back to the top so the newly inserted header is in view.
            recyclerView.scrollToPosition(0);
            headerView.setVisibility(View.VISIBLE);
            TextView title = (TextView) headerView.findViewById(R.id.text_show);
            TextView subTitle=(TextView)headerView.findViewById(R.id.text_show_sub);
            InstrumentedDraweeView iconView = (InstrumentedDraweeView) headerView.findViewById(R.id.cover);
            iconView.getLayoutParams().width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            // Keeps the cover at a 64:21 ratio of the screen width, e.g. a 1080 px wide screen
            // gives a height of 354 px.
            iconView.getLayoutParams().height = (int) (iconView.getLayoutParams().width * 21 / 64.0F);
            title.setText(topic.getTitle());
            subTitle.setText(topic.getDetail());
            DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(topic.getCover()), "&size=600x"), iconView);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the topic read when the view is clicked, so a later response changes
                    // the link this opens.
                    HtmlViewHelper.openLink(topic.getLink(), PFConcertsActivity.this, false);
                }
            });
        }
    }
    @Override
    protected void initEvents() {
        header.setListener(this);
    }

    /**
     * Builds and sends the list request for the next page. The response comes back through
     * onRequestSuccess or onRequestFailed.
     */
    private void requestActivities() {
        double latitude = 0;
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLan())) {
            latitude = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLan());
        }
        double longitude = 0;
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getDeviceLon())) {
            longitude = Double.valueOf(AccountInfoManager.sharedManager().getDeviceLon());
        }

        // 如果用户选择了地址，我们就取用户选择的经纬度
        if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0) {
            latitude = AccountInfoManager.sharedManager().getUserSelectedLatitude();
        }

        if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0) {
            longitude = AccountInfoManager.sharedManager().getUserSelectedLongitude();
        }

        // Asks for page pageIndex + 1 with the page size and first-load time kept in pagedList.
        String ps = PFInterface.exploreActivitiesUrl(pagedList.pageIndex + 1, pagedList.pageSize, pagedList.firstLoadTime);
        if(!TextUtils.isEmpty(attach))
        {
            ps=String.format("%s&%s", ps, attach);
        }
        // The "freshRequestTag" tag is what onRequestSuccess checks before treating the result as
        // list data.
        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(this, ps, 74, "freshRequestTag", 0, this);
        putNetworkTask(instance);

    }
    @Override
    public void onLeftClicked() {
    finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Parses the response, updates paging state and the adapter, and then, except in the pre-cache
     * case, always stops the refresh spinner, hides the footer and updates the empty view.
     */
    @Override
    public void onRequestSuccess(RoboSpiceInstance object, String result, String urlStr) {
        Log.i("PFConcertsActivity", "size = " + urlStr);
        Log.i("PFConcertsActivity", "size = " + result);
        try{
            JSONObject jsonObject=new JSONObject(result);
            // A missing errorCode reads as 0 through optInt, so it counts as success.
            if(jsonObject.optInt("errorCode")==0) {
                if(object.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!jsonObject.isNull("title")) {
                        header.setDefaultTitle(jsonObject.getString("title"), "");
                    }
                    if (!jsonObject.isNull("activities")) {
                        // Gson maps each JSON activity onto ActivityBean through its public field
                        // names.
                        ArrayList<ActivityBean> bean = gson.fromJson(jsonObject.optJSONArray("activities").toString(), new TypeToken<List<ActivityBean>>() {
                        }.getType());
                        // The first page replaces the stored list and later pages append to it.
                        if (pagedList.pageIndex == 0) {
                            pagedList.items = bean;
                        } else {
                            pagedList.items.addAll(bean);
                        }
                        // Paging advances only when the page had items, so an empty page leaves
                        // the next request at the same page.
                        if (bean.size() > 0) {
                            pagedList.onPageLoaded(jsonObject.optLong("time"));
                        }
                    }
                    if(!jsonObject.isNull("topic")){
                        topic=gson.fromJson(jsonObject.optJSONObject("topic").toString(),CoverTopicBean.class);
                        addTopicHeader();
                    }
                    pagedList.onResult("PFConcertsActivity");
                    adapter.notifyDataSetChanged();

                    //第一次数据缓存
                    if (object.isPreCache()) {
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                        return;
                    }

                    // Passes the accumulated list to the adapter, whose positions onItemClick
                    // resolves against pagedList.items.
                    adapter.setData(pagedList.items);
                    // A response without "activities" tells the list that everything is loaded and
                    // stops further load-more calls; otherwise loading more stays enabled.
                    if (jsonObject.isNull("activities")) {
                        recyclerView.notifyAllLoaded();
                    } else {
                        recyclerView.notifyMoreLoaded();
                    }
                }else{
                    // A successful response with any other tag also ends load-more.
                    recyclerView.notifyAllLoaded();
                }
                adapter.notifyDataSetChanged();

            }else{
                Log.i("PFConcertsActivity","errorDetail");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Reached after success, after a nonzero errorCode and after a JSON parse failure alike.
        swipeRefresh.setRefreshing(false);

        if (adapter.isShowFooter()) {
            adapter.hideFooter();
        }
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance id, final String urlStr) {
        // Posts the UI updates to the main thread, because they touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                if (adapter.isShowFooter()) {
                    adapter.hideFooter();
                }
                // Shows the empty view only when nothing, header included, is in the adapter, so
                // earlier pages stay visible after a failure.
                emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                showCustomToast("网络请求失败，请稍后重试");
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Applies the same header offset as bindViewType before reading pagedList.items.
        position = position - (headerView==null?0:1);
        ActivityBean activityBean=pagedList.items.get(position);
        // A concert row opens the web detail screen with its concert bean; any other type opens
        // the class detail screen with its weike bean.
        if (activityBean.type.equalsIgnoreCase("concert")) {
            startActivity(PFConcertDetailWebActivity.createIntent(this, activityBean.concert));
        } else {
            startActivity(PFClassDetailActivity.intentForBean(this,activityBean.weike));
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    /**
     * One server activity: type "concert" fills the concert bean and anything else is read through
     * weike. The Parcel constructor must read the fields in the same order that writeToParcel
     * writes them.
     */
    public static class ActivityBean implements Parcelable{
        public String id;
        public String type;
        public String show_time;
        public PFConcertDetailActivity.Bean concert;
        public PFClassDetailActivity.Bean weike;

        public ActivityBean() {
        }

        /**
         * The class loaders of the nested bean classes are passed so readParcelable can rebuild
         * those beans.
         */
        protected ActivityBean(Parcel in) {
            id = in.readString();
            type = in.readString();
            show_time = in.readString();
            concert = in.readParcelable(PFConcertDetailActivity.Bean.class.getClassLoader());
            weike=in.readParcelable(PFClassDetailActivity.Bean.class.getClassLoader());
        }

        public static final Creator<ActivityBean> CREATOR = new Creator<ActivityBean>() {
            @Override
            public ActivityBean createFromParcel(Parcel in) {
                return new ActivityBean(in);
            }

            @Override
            public ActivityBean[] newArray(int size) {
                return new ActivityBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(type);
            dest.writeString(show_time);
            dest.writeParcelable(concert, flags);
            dest.writeParcelable(weike,flags);
        }
    }

    /**
     * Compares the item's coordinates with the current location held by BaiduLBSManager. If any of
     * the four strings is empty it returns at once and leaves the view as the caller set it.
     */
    public void showDistance(String lon, String lat, TextView distanceView) {
        String lanLon = BaiduLBSManager.getInstance().getLongitude();
        String lanLat = BaiduLBSManager.getInstance().getLatitude();
        if (TextUtils.isEmpty(lanLat) || TextUtils.isEmpty(lanLon) || TextUtils.isEmpty(lon)
                || TextUtils.isEmpty(lat)) {
            return;
        }
        // DistanceUtil returns the distance between the two points in meters, which formatDistance
        // turns into text.
        double distance = DistanceUtil.getDistance(new LatLng(Double.valueOf(lat).doubleValue(),
                Double.valueOf(lon).doubleValue()), new LatLng(Double.valueOf(lanLat).doubleValue(), Double
                .valueOf(lanLon).doubleValue()));
        String d = formatDistance(distance);
        distanceView.setText(d);
        distanceView.setVisibility(View.VISIBLE);
    }

    /**
     * Meters under 1000 are cut to whole meters, and under 99 km are shown in kilometers with one
     * decimal. Examples: 850.7 gives "850m", 12345 gives "12.3km", and 99000 or more gives
     * "大于99km" (over 99 km).
     */
    private String formatDistance(double distance) {
        if (distance < 1000) {
            return String.format("%dm", (int) distance);
        }
        if (distance < 99 * 1000) {
            distance /= 1000;
            return String.format("%.1fkm", distance);
        }

        return "大于99km";
    }

    private class ConcertHolder {
        InstrumentedDraweeView photo;
        EmojiTextView title;
        TextView time;
        TextView viewerNum;
        TextView address;
        TextView price;
        TextView status;
        TextView distance;
    }
}
