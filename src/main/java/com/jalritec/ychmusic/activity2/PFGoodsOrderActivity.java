/*
 * Lists the signed-in user's goods orders in three swipeable tabs, each a StudentFragment that
 * pages its records from the server. The pager adapter builds each tab's fragment once, caches it
 * in the activity's array, and gives it an endpoint, a tab position and an extra query string
 * taken from the launching intent. Each fragment fetches pages over RoboSpice, merges the JSON
 * reply into a PagedList and binds rows through OrderAdapter. The static needRefresh flags are
 * shared by all tabs. An order-change broadcast or an OK result from the detail or payment screen
 * raises them, and the next initEvents consumes them by forcing a reload.
 */
package com.jalritec.ychmusic.activity2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.common.ServerTimeSync;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity loads no data itself; it only sets up the header, the pager and the tab indicator,
 * and the fragments do all network work.
 */
public class PFGoodsOrderActivity extends BaseActivity implements PFHeader.PFHeaderListener{

    private PFHeader header;

    /**
     * Endpoint prefixes indexed by tab position, each ending in ? or & so that loadContacts can
     * append userId directly. The length sets the tab count, the fragments array size and
     * getCount, so it must agree with the three needRefresh flags and the title array.
     */
    final String[] apiUrls = new String[] {
            "/item_trade/records?",
            "/item_trade/records?status=ORDER&",
            "/item_trade/records?status=FINISHED&",
    };
    /**
     * Filled lazily by GoodsAdapter.getItem, so each tab reuses one fragment instance for as long
     * as this activity lives.
     */
    private StudentFragment[] fragments = new StudentFragment[apiUrls.length];
    /**
     * Pager adapter mapping tab position i to apiUrls[i], to the fragment for that position and to
     * the i-th title string.
     */
    class GoodsAdapter extends FragmentPagerAdapter {
        String[] titles;

        private String urlAttach = null;

        public GoodsAdapter (FragmentManager fm, String urlAttach) {
            super(fm);
            // The goodsordertitle array needs at least as many entries as apiUrls, or getPageTitle
            // throws for the last tabs.
            this.titles = PFGoodsOrderActivity.this.getResources().getStringArray(R.array.goodsordertitle);
            this.urlAttach = urlAttach;
        }

        @Override
        public Fragment getItem(int i) {
            String apiUrl = PFGoodsOrderActivity.this.apiUrls[i];
            // The fragment is created only on the first request for a position; later calls return
            // the cached instance with its loaded list.
            if (PFGoodsOrderActivity.this.fragments[i] == null) {
                PFGoodsOrderActivity.this.fragments[i] = (StudentFragment) StudentFragment.getInstance(apiUrl, i, urlAttach);
            }
            return PFGoodsOrderActivity.this.fragments[i];
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return titles[i];
        }

        @Override
        public int getCount() {
            return PFGoodsOrderActivity.this.apiUrls.length;
        }
    }

    /**
     * One tab's order list: it reads its endpoint from its arguments, loads pages on refresh or
     * load-more, and reloads when the shared needRefresh flag for its position is set.
     */
    public static class StudentFragment extends BaseFragment implements RoboSpiceInterface {
        private static final String TAG = "StudentFragment";
        private SrlListView mListView;
        private OrderAdapter mAdapter;
        private boolean inited = false;
        private PagedList<OrderBean> mPage = new PagedList<OrderBean>();
        private View mEmpty;
        private OrderReceiver mOrderReceiver;
        private String apiUrl;
        private String urlAttach = null;
        private int position;

        /**
         * Arguments travel in a Bundle so they survive fragment recreation; initViews reads them
         * back under the same keys.
         */
        public static Fragment getInstance(String url, int i, String attach) {
            Bundle args = new Bundle();
            args.putInt("position", i);
            args.putString("apiUrl", url);
            args.putString("attach", attach);
            Fragment fragment = new StudentFragment();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_trade,
                    container, false);
            return v;
        }

        @Override
        protected void initViews() {
            // Missing arguments fall back to position 0 and empty strings.
            Bundle args = getArguments();
            position = args.getInt("position", 0);
            apiUrl = args.getString("apiUrl", "");
            urlAttach = args.getString("attach", "");
            llList = (LinearLayout)findViewById(R.id.ll_list);
            // The refreshable list is built in code and added into the ll_list container rather
            // than inflated from the layout.
            mListView = new SrlListView(mContext, true);
            llList.addView(mListView);
            mEmpty = findViewById(R.id.chatlist_emptyview);
        }

        @Override
        protected void initEvents() {
            mAdapter = new OrderAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // The tapped index reads mPage.items directly. Orders whose item is null
                    // ignore taps and open no detail screen.
                    final OrderBean order = mPage.items.get(i);
                    if (order.item != null) {
                        getActivity().startActivityFromFragment(StudentFragment.this,
                                PFGoodsOrderDetailActivity.createIntent(getActivity(), order.id), requestCodeDetail);
                    }
                }
            });
            mListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh resets the page state before loading. Load-more keeps that
                    // state so the next page is requested.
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

            // The list refreshes on the first call or when this tab is flagged. The flag is
            // cleared afterwards (true becomes false), so one raised flag yields one reload.
            if (inited == false || PFGoodsOrderActivity.needRefresh[position]) {
                mListView.autoRefresh();
                if (PFGoodsOrderActivity.needRefresh[position]) {
                    PFGoodsOrderActivity.needRefresh[position] = !PFGoodsOrderActivity.needRefresh[position];
                }
                inited = true;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // When flagged on resume, initEvents runs again: it binds a fresh adapter and
            // listeners, and its flag check then triggers the refresh.
            if (PFGoodsOrderActivity.needRefresh[position] == true) {
                initEvents();
            }
        }

        private void loadContacts() {
            // Worked example, with a pageSize of 20: tab 1, user 42, pageIndex 0 and firstLoadTime
            // T give base + "/item_trade/records?status=ORDER&userId=42&page=1&size=20&time=T".
            // The requested page is always pageIndex + 1.
            String url = String.format("%s%suserId=%d&page=%d&size=%d&time=%d", AppSettings.serviceBaseUrl, apiUrl, AccountInfoManager.sharedManager().loginUserId(),
                    mPage.pageIndex + 1, mPage.pageSize, mPage.firstLoadTime);
            if (urlAttach != null) {
                url = String.format("%s&%s", url, urlAttach);
            }
            // The "freshRequestTag" tag is matched in both callbacks. The returned instance is
            // handed to putNetworkTask.
            RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(getActivity(), url, 74,
                    "freshRequestTag", 0, this);
            putNetworkTask(instance);
        }

        /**
         * Raises the flags for all three tabs without reloading anything at once. Each tab reloads
         * the next time it runs initEvents, for example on resume.
         */
        class OrderReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                PFGoodsOrderActivity.needRefresh[0] = true;
                PFGoodsOrderActivity.needRefresh[1] = true;
                PFGoodsOrderActivity.needRefresh[2] = true;
            }
        }

        @Override
        protected void init() {
            // Registered on the hosting activity here and unregistered in onDestroy, so the two
            // calls must stay paired on the same activity.
            mOrderReceiver = new OrderReceiver();
            getActivity().registerReceiver(mOrderReceiver, new IntentFilter("NOTIFICATION_ORDER_CHANGED"));
        }

        @Override
        public void onDestroy() {
            getActivity().unregisterReceiver(mOrderReceiver);
            super.onDestroy();
        }

        @Override
        public void onRequestSuccess(RoboSpiceInstance instance, String responseString, String cache) {
            JSONObject json = null;
            try {
                json = new JSONObject(responseString);
                // The list changes only when errorCode is 0 and the tag matches; optInt also
                // yields 0 when the key is missing. Any other reply falls through to the spinner
                // and empty-view updates at the end.
                if (json.optInt("errorCode") == 0
                        && instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!json.isNull("itemTrades")) {
                        List<OrderBean> events = gson.fromJson(json.optJSONArray("itemTrades").toString(), new TypeToken<List<OrderBean>>() {
                        }.getType());
                        // A pre-cached reply fills only an empty list and returns before the
                        // paging state changes. A later network reply for page 0 therefore still
                        // replaces it.
                        if (instance.isPreCache()) {
                            if (mPage.isEmpty()) {
                                mPage.items = (ArrayList) events;
                                mAdapter.notifyDataSetChanged();
                                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
                                        : View.GONE);
                            }
                            mListView.stopRefreshing();
                            mListView.finishLoadMore();
                            return;
                        }
                        // Page 0 replaces the whole list and later pages append. For example, 20
                        // loaded rows plus a second page of 5 give 25 rows.
                        if (mPage.pageIndex == 0) {
                            mPage.items = (ArrayList) events;
                        } else {
                            mPage.items.addAll((List)events);
                        }
                        // onPageLoaded runs only for non-empty pages and receives the server's
                        // time field, which is 0 when absent.
                        if (events.size() > 0) {
                            mPage.onPageLoaded(json.optLong("time"));
                        }
                    } else {
                        // A reply without itemTrades empties the list only when on the first page.
                        // On later pages the rows already shown stay.
                        if (mPage.pageIndex == 0)
                            mPage.items.clear();
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This point is reached after success, a rejected reply or a JSON parse error, so the
            // spinners stop and the empty view follows the row count in every case.
            mListView.stopRefreshing();
            mListView.finishLoadMore();
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
                    : View.GONE);
        }

        @Override
        public void onRequestFailed(RoboSpiceInstance instance, String errorMessage) {
            // A failed request leaves the current rows untouched and only stops the spinners and
            // updates the empty view.
            mListView.stopRefreshing();
            mListView.finishLoadMore();
            if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
                        : View.GONE);
            }
            mEmpty.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE
                    : View.GONE);
        }

        /**
         * Row view cache stored as the convertView tag. statusColors keeps the status text's
         * original colors so they can be restored.
         */
        private static class OrderItemHolder {
            public InstrumentedDraweeView photo;
            public TextView name;
            public TextView num;
            public TextView price;
            public TextView status;
            public Button button;
            public ColorStateList statusColors;
        }

        /**
         * Row count and row data come straight from mPage.items, so any change to mPage needs
         * notifyDataSetChanged before the list shows it.
         */
        private class OrderAdapter extends BaseAdapter {


            LayoutInflater mInflater;

            public OrderAdapter() {
                mInflater = LayoutInflater.from(getActivity().getApplicationContext());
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
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                    OrderItemHolder holder;
                    // A new row is inflated when none is recycled or the recycled view carries no
                    // holder tag.
                    if (convertView == null || convertView.getTag() == null) {
                        convertView = mInflater.inflate(R.layout.list_item_goods_order, null);
                        holder = new OrderItemHolder();
                        convertView.setTag(holder);
                    } else {
                        holder = (OrderItemHolder) convertView.getTag();
                    }
                    holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.photo);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.num = (TextView) convertView.findViewById(R.id.num);
                    holder.price = (TextView) convertView.findViewById(R.id.price);
                    holder.status = (TextView) convertView.findViewById(R.id.status);
                    holder.button = (Button) convertView.findViewById(R.id.button);
                    // The colors are captured once from a freshly inflated row. Later binds
                    // restore them after an expired order set gray text on this recycled view.
                    if (holder.statusColors == null) {
                        holder.statusColors = holder.status.getTextColors();
                    }

                    final OrderBean data = mPage.items.get(i);

                    // A fixed placeholder title is shown when the order has no item or the item
                    // has no title.
                    if (data.item == null || data.item.title == null) {
                        holder.name.setText("商品已下架");
                    } else {
                        holder.name.setText(data.item.title);
                    }
                    holder.num.setText("购买数量: "+data.quantity);
                    holder.price.setText("总价: "+data.total_fee);

                    holder.status.setText(PFGoodsOrderStatus.ValueOf(data.status).toString());
                    holder.status.setTextColor(holder.statusColors);
                    // The action button appears only for ORDER and SENT statuses; every other
                    // status hides it.
                    if (data.status.equals("ORDER")) {
                        holder.button.setVisibility(View.VISIBLE);
                        holder.button.setText("付款");
                    } else if (data.status.equals("SENT")) {
                        holder.button.setVisibility(View.VISIBLE);
                        holder.button.setText("确认收货");
                    } else {
                        holder.button.setVisibility(View.GONE);
                    }

                    // Unpaid orders past their expiry get expired text in gray with no button. For
                    // example, expire "1000" against a server time of 2000 counts as expired. A
                    // non-numeric expire throws NumberFormatException.
                    if (data.status.equals("ORDER")) {
                        long t = ServerTimeSync.currentServerTime();
                        boolean isExpire = Long.valueOf(data.expire) < t;
                        if (isExpire) {
                            holder.status.setText("已过期");
                            holder.status.setTextColor(getResources().getColor(R.color.black_light));
                            holder.button.setVisibility(View.GONE);
                        }
                    }

                    // SENT orders open the detail screen; any other status, which in practice is
                    // the visible ORDER case, opens the payment screen. Both use
                    // requestCodeDetail, so an OK result triggers a reload.
                    holder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (data.status.equals("SENT")) {
                                getActivity().startActivityFromFragment(StudentFragment.this,
                                        PFGoodsOrderDetailActivity.createIntent(getActivity(), data.id), requestCodeDetail);
                            } else {
                                getActivity().startActivityFromFragment(StudentFragment.this,
                                        PFGoodsOrderPayActivity.createIntent(getActivity(), data.id, false), requestCodeDetail);
                            }
                        }
                    });

                    InstrumentedDraweeView photo = holder.photo;

                    // The dimension is converted to whole pixels and used for both the width and
                    // the height of the requested image.
                    int size = (int) getResources().getDimension(R.dimen.photo_vactor_size_normal);
                    Uri uri = null;
                    if (data.item != null && data.item.icon != null) {
                        // The icon string is parsed as an integer attachment id, so a non-numeric
                        // icon throws NumberFormatException.
                        uri = Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(data.item.icon),
                                new PFInterface.Size(size, size)));
                        ImageRequest req = ImageRequestBuilder.newBuilderWithSource(uri).build();
                        // Passing the view's old controller lets Fresco reuse it when a recycled
                        // row is rebound.
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(req)
                                .setOldController(photo.getController())
                                .setControllerListener(photo.getListener())
                                .setAutoPlayAnimations(true)
                                .build();
                        photo.setController(controller);
                    } else {
                        // Clearing the controller stops a recycled row from keeping the previous
                        // order's image.
                        photo.setController(null);
                    }

                    return convertView;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only OK results matter, and both request codes act the same way: they flag all three
            // tabs and reload this tab at once through initEvents.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == requestCodeDetail) {
                    PFGoodsOrderActivity.needRefresh[0] = true;
                    PFGoodsOrderActivity.needRefresh[1] = true;
                    PFGoodsOrderActivity.needRefresh[2] = true;
                    initEvents();
                } else if (requestCode == requestCodeRefresh) {
                    PFGoodsOrderActivity.needRefresh[0] = true;
                    PFGoodsOrderActivity.needRefresh[1] = true;
                    PFGoodsOrderActivity.needRefresh[2] = true;
                    initEvents();
                }

            }
        }

        private LinearLayout llList;
    }


    public PFGoodsOrderActivity() {
    }

    // One flag per tab: set when that tab's order list must be reloaded
    public static boolean[] needRefresh = new boolean[3];
    /**
     * Request codes compared in StudentFragment.onActivityResult. Both detail and payment launches
     * use requestCodeDetail.
     */
    private static int requestCodeRefresh = 2;
    private static int requestCodeDetail = 1;

    /**
     * The attach string reaches every tab's fragment and is appended to each request URL after an
     * &.
     */
    public static Intent newIntent(Context context, String attach) {
        Intent i = new Intent(context, PFGoodsOrderActivity.class);
        i.putExtra("attach", attach);
        return i;
    }

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy. It is null
     * whenever no instance is alive.
     */
    public static PFGoodsOrderActivity instance = null;
    private String attach = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_goodsorder);
        // attach must be read before initViews, because the pager adapter captures it when it is
        // constructed.
        attach = getIntent().getStringExtra("attach");
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        // The right button is hidden to match onRightClicked, which does nothing.
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("商品订单", "");
        header.setListener(this);

        // The indicator is bound after the adapter is set so that it can build its tabs from
        // getPageTitle.
        GoodsAdapter adapter = new GoodsAdapter(getSupportFragmentManager(), attach);
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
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
     * Holds the goods item nested in each order record; title and icon are filled by Gson from the
     * reply's JSON.
     */
    public static class Item implements Parcelable{
        String title;
        String icon;

        public Item() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the order read in the Parcel constructor.
            dest.writeString(title);
            dest.writeString(icon);
        }

        protected Item(Parcel in) {
            this.title = in.readString();
            this.icon = in.readString();
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            public Item createFromParcel(Parcel source) {return new Item(source);}

            public Item[] newArray(int size) {return new Item[size];}
        };

    };

    /**
     * Field names match the JSON keys of itemTrades, so Gson fills them by name. Every value is
     * kept as a string, and quantity and total_fee are shown as received.
     */
    public static class OrderBean implements Parcelable{
        String status;
        String create_time;
        String express_company;
        String total_fee;
        String id;
        String express_number;
        String item_id;
        String expire;
        String received_date;
        String user_id;
        String quantity;
        Item item;

        public OrderBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are read back in exactly this order by the Parcel constructor, so adding a
            // field means changing both places in step.
            dest.writeString(id);
            dest.writeString(item_id);
            dest.writeString(user_id);
            dest.writeString(status);
            dest.writeString(quantity);
            dest.writeString(total_fee);
            dest.writeString(expire);
            dest.writeString(express_company);
            dest.writeString(express_number);
            dest.writeString(received_date);
            dest.writeString(create_time);
            dest.writeParcelable(item, 0);
        }

        protected OrderBean(Parcel in) {
            this.id = in.readString();
            this.item_id = in.readString();
            this.user_id = in.readString();
            this.status = in.readString();
            this.quantity = in.readString();
            this.total_fee = in.readString();
            this.expire = in.readString();
            this.express_company = in.readString();
            this.express_number = in.readString();
            this.received_date = in.readString();
            this.create_time = in.readString();
            // The nested item is read with Item's class loader; a null item written by
            // writeParcelable reads back as null.
            this.item = in.readParcelable(Item.class.getClassLoader());
        }

        public static final Creator<OrderBean> CREATOR = new Creator<OrderBean>() {
            public OrderBean createFromParcel(Parcel source) {return new OrderBean(source);}

            public OrderBean[] newArray(int size) {return new OrderBean[size];}
        };

    };
}
