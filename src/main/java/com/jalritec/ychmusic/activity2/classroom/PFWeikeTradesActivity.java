/*
 * Shows the signed-in user's micro-lesson orders as paged, pull-to-refresh lists. Teachers get a
 * ViewPager with a TabPageIndicator holding two StudentFragment pages, one per entry in apiUrls.
 * Other users get a single fragment for the second URL, added straight into the container view.
 * Each fragment builds a paged GET URL, sends it through RoboSpiceManager, parses the JSON reply
 * with Gson into one of two PagedLists and draws rows through OrderAdapter. The fragment's
 * position decides which list, row layout and detail screen are used, and an order broadcast
 * resets the lists and reloads.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.zennerel.appconfig.AppSettings;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFWeikeTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener{

    /**
     * Request code passed to startActivityFromFragment when either detail screen is opened from a
     * list row.
     */
    private static int REQUEST_CODE_DETAIL              = 1;
    private static int REQUEST_CODE_TEACHER_DETAIL      = 2;

    private PFHeader header;

    /**
     * Each entry's index is also the fragment position that GoodsAdapter passes on. The trailing
     * "?" lets loadContacts append query parameters directly after the path.
     */
    final String[] apiUrls = new String[] {"/weike/records?","/weike_trade/records?"};//第一个是课程老师的,第二个是其他
    /**
     * Per-page fragment cache, one slot per apiUrls entry, filled lazily by GoodsAdapter.getItem;
     * it stays empty for non-teachers.
     */
    private StudentFragment[] fragments = new StudentFragment[apiUrls.length];

    public static Intent createIntent(Context context) {
        return new Intent(context, PFWeikeTradesActivity.class);
    }
    /**
     * Taken from the launching intent's "attach" extra and handed to every fragment; when
     * non-empty it is appended to each request URL after an extra "&".
     */
    private String attachValue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfweike_trades);
        attachValue = getIntent().getStringExtra("attach");

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader)findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("微课订单","");
        header.setListener(this);
        // Teachers see both tabs; everyone else sees only the list for apiUrls[1].
        if (AccountInfoManager.sharedManager().isTeacher()) {
            GoodsAdapter goodsAdapter = new GoodsAdapter(getSupportFragmentManager());
            ViewPager viewPager = (ViewPager)findViewById(R.id.pager);
            viewPager.setAdapter(goodsAdapter);
            TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
            indicator.setViewPager(viewPager);
        }else {
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            // Position 1 with apiUrls[1] makes this fragment read "weikeTrades", fill mPage and
            // open PFWeikeTradeDetailsActivity on a click.
            getSupportFragmentManager().beginTransaction().add(R.id.container, StudentFragment.newInstance(apiUrls[1], 1, attachValue)).commit();
        }
    }
    @Override
    protected void initEvents() {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Position 1 uses mPage with PFWeikeTradeDetailsActivity beans, and other positions use mPage2
     * with PFClassDetailActivity beans. initEvents depends on mListView, which initViews creates,
     * so initViews has to run first.
     */
    public static class StudentFragment extends BaseFragment implements RoboSpiceInterface {

        private static final String TAG = "StudentFragment";
        private boolean inited = false;
        private OrderAdapter mAdapter;
        private SrlListView mListView;

        private View mEmpty;
        private String apiUrl;

        /**
         * List of purchased trades, used only when position is 1.
         */
        private PagedList<PFWeikeTradeDetailsActivity.Bean> mPage = new PagedList<PFWeikeTradeDetailsActivity.Bean>();
        /**
         * List of the teacher's own courses, used when position is not 1.
         */
        private PagedList<PFClassDetailActivity.Bean> mPage2 = new PagedList<PFClassDetailActivity.Bean>();

        private OrderReceiver mOrderReceiver;
        /**
         * Callers in this file pass only 0 or 1. loadContacts tests for 0, while the click
         * handler, refresh handler and adapter test for 1, so both values keep each branch on one
         * list.
         */
        private int position;

        private LinearLayout llList;
        private String mUrlAttach;


        /**
         * Values go into the argument Bundle so that they survive the fragment being re-created;
         * init reads them back.
         */
        public static StudentFragment newInstance(String apiUrl,int position,String urlAttach) {
            StudentFragment fragment = new StudentFragment();
            Bundle b = new Bundle();
            b.putInt("position", position);
            b.putString("attach",urlAttach);
            b.putString("apiUrl",apiUrl);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_trade, container, false);
        }

        @Override
        protected void initViews() {

            llList = (LinearLayout)findViewById(R.id.ll_list);
            // The list view is built in code and added to ll_list rather than declared in the
            // layout.
            mListView = new SrlListView(mContext,true);
            llList.addView(mListView);
            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener's own position parameter shadows the field, so the outer
                    // instance has to be named to pick the list.
                    if (StudentFragment.this.position ==1) {
                        PFWeikeTradeDetailsActivity.Bean bean = mPage.items.get(position);
                        // startActivityFromFragment sends the result back to this fragment rather
                        // than to the activity.
                        getActivity().startActivityFromFragment(StudentFragment.this, PFWeikeTradeDetailsActivity.openByBean(getActivity(), bean), REQUEST_CODE_DETAIL);
                    }else {
                        PFClassDetailActivity.Bean bean = mPage2.items.get(position);
                        // Rows in the course list open the teacher detail screen with the course
                        // bean.
                        getActivity().startActivityFromFragment(StudentFragment.this, PFWeikeTeacherDetailActivity.createIntent(getActivity(),bean), REQUEST_CODE_DETAIL);
                    }

                }
            });

            mListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Only the active list is reset. onRequestSuccess replaces, rather than
                    // appends, the items when that list's pageIndex is 0.
                    if (StudentFragment.this.position ==1) {
                        mPage.reset();
                    }else
                       mPage2.reset();

                    loadContacts();
                }
            });
            mListView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    // Load-more keeps the current paging state, so the request asks for page
                    // pageIndex + 1.
                    loadContacts();
                }
            });

            // Starts the first load after all the listeners are attached.
            mListView.autoRefresh();

            inited = true;
        }


        /**
         * Example: with pageIndex 2, pageSize 20 and user 42, the URL is serviceBaseUrl + apiUrl +
         * "userId=42&page=3&size=20&time=" + firstLoadTime. An attach value "a=b" then adds
         * "&a=b". The page fields come from mPage2 when position is 0 and from mPage otherwise.
         */
        private void loadContacts() {
            String url1 = null;
            if (position ==0) {
                url1 = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                        AppSettings.serviceBaseUrl,apiUrl, AccountInfoManager.sharedManager().loginUserId(),
                        mPage2.pageIndex + 1, mPage2.pageSize, mPage2.firstLoadTime);
                if (!TextUtils.isEmpty(mUrlAttach))
                    url1 = String.format("%s&%s",url1,mUrlAttach);
                // Both branches use the tag "freshRequestTag", and onRequestSuccess only parses
                // replies that carry that tag.
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url1, 0x4a, "freshRequestTag", 0, this));
            }else{//别的
                url1 = String.format("%s%suserId=%d&page=%d&size=%d&time=%d",
                        AppSettings.serviceBaseUrl,apiUrl, AccountInfoManager.sharedManager().loginUserId(),
                        mPage.pageIndex + 1, mPage.pageSize, mPage.firstLoadTime);
                if (!TextUtils.isEmpty(mUrlAttach))
                    url1 = String.format("%s&%s",url1,mUrlAttach);
                putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(getActivity(), url1, 0x4a, "freshRequestTag", 0, this));
            }
        }



        @Override
        protected void init() {
            // Without arguments the fields keep their defaults: position 0, and a null apiUrl and
            // attach value.
            if (getArguments() != null) {
                apiUrl = getArguments().getString("apiUrl");
                position = getArguments().getInt("position");
                mUrlAttach = getArguments().getString("attach");
            }

            mOrderReceiver = new OrderReceiver();
            // The receiver is registered on the host activity. onDestroy has to unregister it
            // there to keep the activity from leaking it and to stop reloads after the fragment is
            // gone.
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_WEIKE_ORDER_ADD"));
        }

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mOrderReceiver);
            super.onDestroy();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance request, String result, String errMsg) {
            try {
                // A reply that is not valid JSON goes to the catch below, and the loading
                // indicators are still stopped after it.
                JSONObject json = new JSONObject(result);
                // optInt gives 0 when "errorCode" is missing, so such a reply is handled as a
                // success.
                int errNo = json.optInt("errorCode");
                if (errNo == 0) {
                    if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                        Gson gson = new Gson();
                        if (position ==1) {// 买来课
                            // isNull is true for both a missing key and a JSON null, and in either
                            // case the current items are left as they are.
                            if (!json.isNull("weikeTrades")) {
                                JSONArray userItemArr = json.optJSONArray("weikeTrades");
                                String userItemArrStr = userItemArr.toString();
                                ArrayList<PFWeikeTradeDetailsActivity.Bean> users = gson.fromJson(userItemArrStr, new TypeToken<List<PFWeikeTradeDetailsActivity.Bean>>() {
                                }.getType());

                                // A pre-cache reply fills the list only if it is still empty and
                                // never moves the paging state. The early return skips the shared
                                // cleanup, so the indicators are stopped here.
                                if (request.isPreCache()) {
                                    if (mPage.isEmpty()) {
                                        mPage.items = users;
                                        mAdapter.notifyDataSetChanged();
                                        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                    mListView.stopRefreshing();
                                    mListView.finishLoadMore();
                                    return;
                                }

                                // After a refresh (pageIndex 0) the new items replace the list;
                                // later pages append. For example, 20 items on the first page,
                                // then 20 more with pageIndex 1, give 40 rows.
                                if (mPage.pageIndex == 0) {
                                    mPage.items = users;
                                } else {
                                    mPage.items.addAll(users);
                                }
                                // onPageLoaded gets the server's "time" value only when the page
                                // had items, so an empty reply leaves the paging state as it was.
                                if (users.size() > 0) {
                                    mPage.onPageLoaded(json.optLong("time"));
                                }
                            }
                        }else if(position ==0) {//待授
                            // Same flow as above for the course list, reading the "weikes" array
                            // into mPage2.
                            if (!json.isNull("weikes")) {
                                JSONArray userItemArr = json.optJSONArray("weikes");
                                String userItemArrStr = userItemArr.toString();
                                ArrayList<PFClassDetailActivity.Bean> users = gson.fromJson(userItemArrStr, new TypeToken<List<PFClassDetailActivity.Bean>>() {
                                }.getType());

                                if (request.isPreCache()) {
                                    if (mPage2.isEmpty()) {
                                        mPage2.items = users;
                                        mAdapter.notifyDataSetChanged();
                                        mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                    }
                                    mListView.stopRefreshing();
                                    mListView.finishLoadMore();
                                    return;
                                }

                                if (mPage2.pageIndex == 0) {
                                    mPage2.items = users;
                                } else {
                                    mPage2.items.addAll(users);
                                }
                                if (users.size() > 0) {
                                    mPage2.onPageLoaded(json.optLong("time"));
                                }
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs after parsing, after a JSON error and after a non-zero errorCode alike, so
            // pull-to-refresh and load-more never stay spinning.
            mListView.stopRefreshing();
            mListView.finishLoadMore();
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance request, String errMsg) {
            mListView.stopRefreshing();
            mListView.finishLoadMore();
            if (request.getTag().equalsIgnoreCase("freshRequestTag"))
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Handles the "NOTIFICATION_WEIKE_ORDER_ADD" broadcast by resetting both lists and
         * reloading the one that matches this fragment's position from its first page.
         */
        class OrderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPage.reset();
                mPage2.reset();
                loadContacts();
            }
        }

        private class OrderAdapter extends BaseAdapter {
            /**
             * Built from the application context, not from the activity.
             */
            LayoutInflater mInflater = LayoutInflater.from(getActivity().getApplicationContext());
            public OrderAdapter() {
            }

            @Override
            public int getCount() {
                // Must choose the same list as getView and the click handler, or a row index could
                // run past the end of the other list.
                if (position ==1)
                    return mPage.items.size();
                else
                    return mPage2.items.size();
            }

            @Override
            public Object getItem(int position) {
                // Rows are never looked up through getItem or getItemId; the click handler reads
                // mPage or mPage2 directly.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view;
                OrderItemHolder holder;

                OrderItemHolder2 holder2;

                if (StudentFragment.this.position ==1) {

                    // A recycled view without a holder tag is treated like no view at all, and a
                    // new row is inflated.
                    if (convertView == null || convertView.getTag() == null) {
                        view = mInflater.inflate(R.layout.list_item_concert_order, null);

                        holder = new OrderItemHolder();
                        // The status text's default colors are saved once at inflation, so that a
                        // recycled row painted red for PAID can be set back.
                        holder.defaultStatusColor = ((TextView) view.findViewById(R.id.status)).getTextColors();
                        view.setTag(holder);
                    } else {
                        view = convertView;
                        holder = (OrderItemHolder) view.getTag();
                    }

                    // The child views are looked up again on every bind, including for recycled
                    // rows.
                    holder.photo = (InstrumentedDraweeView) view.findViewById(R.id.photo);
                    holder.name = (TextView) view.findViewById(R.id.name);
                    holder.num = (TextView) view.findViewById(R.id.num);
                    holder.price = (TextView) view.findViewById(R.id.price);
                    holder.status = (TextView) view.findViewById(R.id.status);
                    holder.button = (Button) view.findViewById(R.id.button);

                    Gson gson = new Gson();
                    PFWeikeTradeDetailsActivity.Bean bean = mPage.items.get(position);

                    holder.name.setText(bean.weike.title);
                    holder.num.setText("开课时间: " + DateUtil.formatToMinute(bean.weike.show_time));
                    holder.price.setText("总价: " + bean.total_fee + "元");
                    holder.status.setText(PFGoodsOrderStatus.ValueOf(bean.status).toString());
                    // Paid orders replace the enum text with a fixed label in red. Every other
                    // status restores the saved colors, so a reused row does not stay red.
                    if (PFGoodsOrderStatus.ValueOf(bean.status) ==PFGoodsOrderStatus.PAID){
                        holder.status.setText("已付款");
                        holder.status.setTextColor(getResources().getColor(R.color.state_red));
                    } else {
                        holder.status.setTextColor(holder.defaultStatusColor);
                    }
                    holder.button.setVisibility(View.GONE);

                    InstrumentedDraweeView photoView = holder.photo;
                    int photoSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    ImageRequest request;
                    PFInterface.Size size = new PFInterface.Size(photoSize, photoSize);
                    // The icon string goes through Integer.valueOf, which throws
                    // NumberFormatException for non-numeric text. The image URL asks for a square
                    // of photoSize pixels.
                    request = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(bean.weike.icon), size)))
                            .build();

                    // Passing the old controller lets Fresco reuse it on recycled rows instead of
                    // starting over.
                    photoView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
                            .setOldController(photoView.getController())
                            .setControllerListener(photoView.getListener())
                            .setAutoPlayAnimations(true)
                            .build());
                }else {

                    if (convertView == null || convertView.getTag() == null) {
                        // Course rows use their own layout. Their holder keeps no default colors
                        // because the status button is hidden.
                        view = mInflater.inflate(R.layout.list_item_concert_order_teacher, null);

                        holder2 = new OrderItemHolder2();
                        view.setTag(holder2);
                    } else {
                        view = convertView;
                        holder2 = (OrderItemHolder2) view.getTag();
                    }

                    holder2.photo = (InstrumentedDraweeView) view.findViewById(R.id.photo);
                    holder2.name = (TextView) view.findViewById(R.id.name);
                    holder2.time = (TextView) view.findViewById(R.id.time);
                    holder2.place = (TextView) view.findViewById(R.id.place);
                    holder2.status = (Button) view.findViewById(R.id.status);


                    Gson gson = new Gson();
                    PFClassDetailActivity.Bean bean = mPage2.items.get(position);

                    holder2.name.setText(bean.title);
                    holder2.time.setText("开课时间: " + DateUtil.formatToMinute(bean.show_time));
                    // The view with the place id shows the course price followed by "元".
                    holder2.place.setText( bean.price + "元");
                    holder2.status.setVisibility(View.GONE);

                    InstrumentedDraweeView photoView = holder2.photo;
                    int photoSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    ImageRequest request;
                    PFInterface.Size size = new PFInterface.Size(photoSize, photoSize);
                    request = ImageRequestBuilder.newBuilderWithSource(
                            Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(bean.icon), size)))
                            .build();

                    photoView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
                            .setOldController(photoView.getController())
                            .setControllerListener(photoView.getListener())
                            .setAutoPlayAnimations(true)
                            .build());
                }

                return view;
            }
        }


        private boolean isTeacher() {
            return apiUrl.equalsIgnoreCase("/course_trade/records?teacherId=");
        }


        /**
         * Views of one purchased-trade row, plus the status text's original colors.
         */
        public static class OrderItemHolder {

            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView num;
            public TextView price;
            public TextView status;
            public Button button;
            public ColorStateList defaultStatusColor;
        }

        /**
         * Views of one course row; here the status view is a Button.
         */
        public static class OrderItemHolder2 {

            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView time;
            public TextView place;
            public Button status;
        }
    }
    /**
     * Pager adapter used only for teachers. One tab per apiUrls entry, titled from
     * R.array.ordertitle by index, so that array needs at least apiUrls.length entries.
     */
    class GoodsAdapter extends FragmentPagerAdapter {

            String[] titles = getResources().getStringArray(R.array.ordertitle);

            public GoodsAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                String apiUrl = apiUrls[position];
                // Creates each page's fragment once and keeps it in the activity's fragments
                // array, so later calls for the same index return that instance.
                if (fragments[position] == null) {
                    fragments[position] = StudentFragment.newInstance(apiUrl, position, attachValue);
                }
                return fragments[position];
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public int getCount() {
                return apiUrls.length;
            }
        }

}
