/*
 * Shows a concert's header card (photo, title, times, place, status badge) above a paged,
 * pull-to-refresh list of ticket trades. Each row shows the buyer or gift recipient, the ticket
 * counts and the check-in state. The concert arrives either as a parcelled bean or only as an id.
 * Each refresh or load-more calls requestData, which sends two GET requests: one for the next page
 * of trades, handled by onRequestSuccess, and one for the concert, whose own callback rebuilds the
 * header. pagedData is shared by the callbacks, the adapter and the click handler, and a refresh
 * resets it so paging starts over.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DateFormats;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFConcertTeacherDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener
        ,RoboSpiceInterface{
    /**
     * Puts the whole concert bean under "data", so onCreate can fill the header at once, before
     * any network reply.
     */
    public static Intent newIntent(Context context, PFConcertDetailActivity.Bean concert) {
        Intent intent = new Intent(context, PFConcertTeacherDetailActivity.class);
        intent.putExtra("data", concert);
        return intent;
    }


    /**
     * Carries only the concert id, so the header stays empty until the concert request in
     * requestData returns.
     */
    public static Intent newIntentForCid(Context context, int cid) {
        Intent intent = new Intent(context, PFConcertTeacherDetailActivity.class);
        intent.putExtra("cid", cid);
        return  intent;
    }

    private PFHeader header;
    private LinearLayout listContainer;
    private SrlListView listView;
    private PFConcertDetailActivity.Bean concert;
    /**
     * Used in both request URLs and by the header tap; it stays 0 if the intent has neither extra.
     */
    private int concertId = 0;
    private SupportUsersAdapter adapter = null;
    private View headerView = null;
    /**
     * Holds the trades loaded so far plus the paging cursor (page index, page size, first load
     * time). onRequestSuccess writes it; the adapter and the click handler read it.
     */
    private PagedList<Trades> pagedData = null;
    /**
     * When non-empty, this text is appended after an '&' to both request URLs.
     */
    private String attach = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // "data" is checked first, so it wins if both extras are present; the bean's id is a
        // string parsed to an int here.
        if (intent.hasExtra("data")) {
            concert = intent.getParcelableExtra("data");
            concertId = Integer.valueOf(concert.id);
        }
        else if (intent.hasExtra("cid")) {
            concertId = intent.getIntExtra("cid", 0);
        }
        if (intent.hasExtra("attach"))
            attach = intent.getStringExtra("attach");
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_comcert_teacher_detail);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        pagedData = new PagedList<>();
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("订单详情", "");
        header.setListener(this);
        listContainer = (LinearLayout) findViewById(R.id.ll_list);
        // The list view is built in code and added to the ll_list container rather than inflated
        // from the layout.
        listView = new SrlListView(context, true);
        listContainer.addView(listView);
        adapter = new SupportUsersAdapter();
        listView.setAdapter(adapter);
        // The header is inflated here but attached in initEvents; loadHeader fills it only if the
        // intent carried a concert bean.
        headerView = getLayoutInflater().inflate(R.layout.header_concert_teacher_detail, null);
        loadHeader();
    }

    @Override
    protected void initEvents() {

        // With this header added, every list position is one higher than its index in
        // pagedData.items, and the click handler corrects for that.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list header occupies position 0
                -- position;
                // A negative position means the header was tapped; that opens the concert's web
                // detail page using concertId.
                if (position >= 0) {
                    // Example: tapping the third trade row gives position 3, which becomes 2 after
                    // the decrement, the third item.
                    Trades trades = pagedData.items.get(position);
                    // Rows held by a gift recipient with no user record open nothing.
                    if (trades.user != null) {
                        startActivity(PersonalInfoActivity.buildIntent(PFConcertTeacherDetailActivity.this,
                                Integer.valueOf(trades.user_id),
                                trades.user.nickname));
                    }
                } else {
                    startActivity(PFConcertDetailWebActivity.createIntent(PFConcertTeacherDetailActivity.this,
                            concertId));
                }
            }
        });
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting sets pageIndex back to 0, so requestData asks for page 1 and the reply
                // replaces the list instead of appending to it.
                pagedData.reset();
                requestData();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                requestData();
            }
        });
        listView.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String string, String targetUrl) {

        try {
            JSONObject jsonObject = new JSONObject(string);
            if (jsonObject.optInt("errorCode") == 0) {
                Gson gson = new Gson();
                if (!jsonObject.isNull("trades")) {
                    ArrayList<Trades> trades =  gson.fromJson(jsonObject.optJSONArray("trades").toString(),
                            new TypeToken<List<Trades>>() {}.getType());
                    // A pre-cached reply fills the list only when nothing is shown yet. It returns
                    // early without changing the page index, so it never advances paging.
                    if (instance.isPreCache()) {
                        if (pagedData.isEmpty()) {
                            pagedData.items = trades;
                            adapter.notifyDataSetChanged();
                        }
                        listView.stopRefreshing();
                        listView.finishLoadMore();
                        return;
                    }
                    // pageIndex 0 means the first page, so the items are replaced; otherwise they
                    // are appended. For example, with two pages loaded, the third page's trades
                    // are added after them.
                    if (pagedData.pageIndex == 0) {
                        pagedData.items = trades;
                    }
                    else {
                        pagedData.items.addAll(trades);
                    }
                    // Only a non-empty page moves the cursor on, using the server's "time". An
                    // empty page leaves pageIndex unchanged, so the next load-more asks for the
                    // same page again.
                    if (trades.size() > 0) {
                        pagedData.onPageLoaded(jsonObject.optLong("time"));
                    }

                }
                // Runs whenever errorCode is 0, even when the reply has no "trades".
                pagedData.onResult("PFConcertTeacherDetailActivity");
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The indicators are stopped on every path that reaches here, including bad JSON and a
        // non-zero errorCode.
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String targetUrl) {
        listView.stopRefreshing();
        listView.finishLoadMore();
    }

    /**
     * Fills the header from the concert and does nothing while the concert is null. It runs once
     * from initViews and again after each concert reply.
     */
    private void loadHeader() {
        if (concert != null) {
            InstrumentedDraweeView photo = (InstrumentedDraweeView)headerView.findViewById(R.id.photo);
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            // The icon string is parsed as an attachment id, and a square image is requested at
            // the photo_vactor_size_normal size.
            int photoId = Integer.valueOf(concert.icon);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(photoId, new PFInterface.Size(size, size)))).build();
            // Passing the old controller lets Fresco reuse it, so a reload replaces the image in
            // place.
            photo.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build());

            TextView name = (TextView)headerView.findViewById(R.id.name);
            name.setText(concert.title);
            TextView time = (TextView)headerView.findViewById(R.id.time);
            time.setText(concert.show_time);
            TextView place = (TextView)headerView.findViewById(R.id.place);
            place.setText(concert.location);
            // In the layout this view is a Button, but it is used only through its TextView
            // methods.
            TextView status = (Button)headerView.findViewById(R.id.status);
            updateStatus(status, concert);
        }
    }

    /**
     * Picks the badge by comparing the current time with begin_time, end_time and show_time. A
     * time that fails to parse stays 0, so every current time counts as past it.
     */
    private void updateStatus(TextView statusView, PFConcertDetailActivity.Bean concert) {
        long beginTime = 0, endTime = 0, showTime = 0;
        try {
            beginTime = DateFormats.format.parse(concert.begin_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            endTime = DateFormats.format.parse(concert.end_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            showTime = DateFormats.format.parse(concert.show_time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Example: begin 10:00, end 12:00, show 20:00. At 11:00 the badge shows "报名中" or "筹资中"; at
        // 15:00 it is hidden; at 21:00 it shows "已结束" only when status is FINISHED or FAILED.
        long current = System.currentTimeMillis();
        if (current < beginTime) {
        /* 未开始 */
            statusView.setVisibility(View.GONE);
        }
        else if (current >= beginTime && current < endTime) {
        /* 报名中 */
            statusView.setVisibility(View.VISIBLE);
            // Only a financing concert whose status is FINANCING gets "筹资中"; every other case in
            // this window shows "报名中" on the same blue background.
            if ("1".equals(concert.is_financing)) {
                if ("FINANCING".equals(concert.status)) {
            /* 筹资中 */
                    statusView.setText("筹资中");
                    statusView.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
                else {
                    statusView.setText("报名中");
                    statusView.setBackgroundResource(R.drawable.shape_status_blue_bg);
                }
            }
            else {
                statusView.setText("报名中");
                statusView.setBackgroundResource(R.drawable.shape_status_blue_bg);
            }
        }
        else if (current >= endTime && current < showTime) {
        /* 已截止 */
            statusView.setVisibility(View.GONE);
        }
        else if ("FINISHED".equals(concert.status) || "FAILED".equals(concert.status)) {
            // Reached once the current time is past both end_time and show_time; the gray finished
            // badge is shown only for these two statuses.
            statusView.setVisibility(View.VISIBLE);
            statusView.setText("已结束");
            statusView.setBackgroundResource(R.drawable.shape_status_gray_bg);
        }
        else {
            // Any other status past show time hides the badge.
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends both requests for each refresh or load-more. The URL page number is 1-based while
     * pageIndex counts loaded pages, so with 2 pages loaded it asks for page 3, using pageSize and
     * firstLoadTime.
     */
    private void requestData() {

        String url = PFInterface.concertTrades2Url(concertId, pagedData.pageIndex + 1, pagedData.pageSize, pagedData.firstLoadTime);
        if (!TextUtils.isEmpty(attach))
            url = String.format("%s&%s", url, attach);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));

        //update header
        url = PFInterface.concertUrl(concertId);
        if (!TextUtils.isEmpty(attach))
            url = String.format("%s&%s", url, attach);
        // The concert reply goes to this separate callback, so it never reaches the activity's
        // onRequestSuccess, and its failures are ignored.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(final RoboSpiceInstance instance, final String string, final String targetUrl) {
                // Moves to the UI thread before touching the header views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            if (jsonObject.optInt("errorCode") == 0) {
                                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                                    Gson gson = new Gson();
                                    if (!jsonObject.isNull("concert")) {
                                        // Replacing the concert lets loadHeader redraw from fresh
                                        // data. support_num is set separately because loadHeader
                                        // does not touch it.
                                        concert = gson.fromJson(jsonObject.optJSONObject("concert").toString(), PFConcertDetailActivity.Bean.class);
                                        loadHeader();
                                        TextView supportNum = (TextView) headerView.findViewById(R.id.support_num);
                                        supportNum.setText("报名的人(" + concert.support_num + ")");

                                    }
                                }
                            } else {
                                // Inside this anonymous callback, this calls its own empty
                                // onRequestFailed, not the activity's.
                                onRequestFailed(instance, targetUrl);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String targetUrl) {

            }
        }));
    }

    /**
     * Gson target for the trade's buyer; every field stays a string as it comes in the JSON.
     */
    class User {
        public String birthday;
        public String gender;
        public String id;
        public String is_teacher;
        public String nickname;
        public String portrait;
    }

    /**
     * One trade from the "trades" array. The holder is taken from user when it is present,
     * otherwise from giftUser.
     */
    class Trades {
        public String checkin;
        public String id;
        public PFConcertTradeDetailsActivity.GiftUser giftUser;
        public User user;
        public String quantity;
        public String quantity_child;
        public String user_id;

        /**
         * Example: "2" gives true, while "0" or an empty string gives false. An empty value is
         * caught before parsing.
         */
        public  boolean isChildEnable() {
            return !TextUtils.isEmpty(quantity_child) && Integer.valueOf(quantity_child) > 0;
        }
    }

    /**
     * Shows pagedData.items directly. The count excludes the list header, which the list view adds
     * on its own.
     */
    private class SupportUsersAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public SupportUsersAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return pagedData.items.size();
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
            SupportUserHolder holder;
            // A recycled view without a holder tag is inflated anew, just like a missing one.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.layout_support_user_item, null);
                holder = new SupportUserHolder();
                convertView.setTag(holder);
            }
            else {
                holder = (SupportUserHolder) convertView.getTag();
            }
            // The views are looked up on every bind, even when the holder came from a recycled
            // row.
            holder.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.photo);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.num = (TextView)convertView.findViewById(R.id.num);
            holder.numChild = (TextView)convertView.findViewById(R.id.num_child);
            holder.status = (TextView)convertView.findViewById(R.id.checkin);

            Trades trades = pagedData.items.get(position);
            // The user's nickname comes first; the gift recipient's name is used only when user is
            // null.
            if (trades.user != null)
                holder.name.setText(trades.user.nickname);
            else holder.name.setText(trades.giftUser.getName());
            holder.num.setText("门票: " + trades.quantity);
            if (trades.isChildEnable())
                holder.numChild.setText("儿童票: " + trades.quantity_child);
            else
                holder.numChild.setText("");
            // Any checkin value other than "0" counts as checked in.
            if (trades.checkin.equalsIgnoreCase("0")) {
                holder.status.setText("未签到");
                holder.status.setBackgroundResource(R.drawable.shape_status_gray_bg);
            }
            else {
                holder.status.setText("已签到");
                holder.status.setBackgroundResource(R.drawable.shape_status_green_bg);
            }

            InstrumentedDraweeView photo = holder.photo;
            int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
            // The portrait source follows the same user-then-gift-recipient choice as the name.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(trades.user != null ? PFInterface.imageAttachmentUrl(trades.user.portrait, new PFInterface.Size(size, size)) :
                    PFInterface.imageAttachmentUrl(trades.giftUser.getPortrait(), new PFInterface.Size(size, size)))).build();
            photo.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(photo.getController())
                    .setControllerListener(photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build());

            return convertView;
        }
    }

    /**
     * Stored as the row view's tag so getView can tell whether a view is reusable.
     */
    class SupportUserHolder {
        InstrumentedDraweeView photo;
        TextView status;
        TextView name;
        TextView numChild;
        TextView num;
    }
}
