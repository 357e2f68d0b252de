/*
 * Shows the logged-in user's cash withdrawal records as a paged, pull-to-refresh list. onCreate
 * reads the optional extra query text and creates the pager, then initEvents starts an automatic
 * refresh. A refresh resets the pager and a load-more just asks for the next page, and both go
 * through requestRecords. Responses come back through the RoboSpiceInterface callbacks, which
 * switch to the UI thread, merge the parsed records into the pager's item list and show or hide
 * the empty view. HistoryAdapter reads that same shared list directly, so every change to it is
 * followed by notifyDataSetChanged.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFEncashStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFEnchashmentHistoryActivity extends BaseActivity implements PFHeader.PFHeaderListener , RoboSpiceInterface {

    /**
     * Builds the launch intent; the extra string is later added to the request URL after an
     * ampersand as extra query text.
     */
    public static Intent createIntent(Context context, String extra) {
        Intent intent = new Intent(context, PFEnchashmentHistoryActivity.class);
        intent.putExtra("attach", extra);
        return intent;
    }

    private PFHeader header;
    private SrlListView listView;
    private View emptyView;
    /**
     * Extra query text from the launching intent, or null when none was passed.
     */
    private String attach = null;
    /**
     * Holds the loaded records and the paging state; the adapter and the network callbacks both
     * read and write its items list.
     */
    private PagedList<Bean> pageHelper;
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfenchashmenthistory);

        attach = getIntent().getStringExtra("attach");

        pageHelper = new PagedList<Bean>();

        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the visible rows on every resume without reloading any data.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("提现记录","");
        header.setListener(this);

        listView = (SrlListView) findViewById(R.id.lv_content);
        emptyView = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {

        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh starts over from the first page; reset runs before the request
                // so the URL is built from the reset paging state.
                pageHelper.reset();
                requestRecords();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more keeps the current paging state, so the next page number is requested.
                requestRecords();
            }
        });
        listView.autoRefresh();
    }

    private void requestRecords() {
        AccountInfoManager am = AccountInfoManager.sharedManager();
        // Page numbers sent to the server are one-based, so a pageIndex of 0 requests page 1.
        // firstLoadTime goes along with every page request.
        String url = PFInterface.cashRecordsUrl(am.loginUserId(), pageHelper.pageIndex + 1, pageHelper.pageSize, pageHelper.firstLoadTime);
        if (attach != null) {
            // Example: a base URL ending in "?a=1" with attach "b=2" becomes a URL ending in
            // "?a=1&b=2".
            url = String.format("%s&%s", url, attach);
        }

        // Every list request uses the tag "freshRequestTag", and the callbacks check that tag
        // before they touch the list.
        RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this);
        putNetworkTask(request);
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String url, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The second argument holds the response body text and is parsed here as JSON;
                    // a malformed body goes to the catch below and leaves the list unchanged.
                    JSONObject jsonObject = new JSONObject(url);
                    int errorCode = jsonObject.optInt("errorCode");
                    // A missing errorCode reads as 0 and counts as success.
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                            java.lang.reflect.Type listType = new TypeToken<List<Bean>>() {
                            }.getType();
                            Gson gson = new Gson();

                            // A null or absent cashRecords leaves the items untouched, but the
                            // list is still redrawn.
                            if (!jsonObject.isNull("cashRecords")) {
                                JSONArray jsonArray = jsonObject.optJSONArray("cashRecords");
                                ArrayList<Bean> records = gson.fromJson(jsonArray.toString(), listType);
                                // A pre-cached response only fills a list that is still empty and
                                // never overwrites loaded pages. It returns early without moving
                                // the paging state forward.
                                if (request.isPreCache()) {
                                    if (pageHelper.isEmpty()) {
                                        pageHelper.items = records;
                                        adapter.notifyDataSetChanged();
                                        boolean isEmpty = adapter.getCount() == 0;
                                        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                                    }
                                    listView.stopRefreshing();
                                    listView.finishLoadMore();
                                    return;
                                }

                                // The first page replaces the list and later pages are appended,
                                // so a refresh after reset drops the old rows.
                                if (pageHelper.pageIndex == 0) {
                                    pageHelper.items = records;
                                } else {
                                    pageHelper.items.addAll(records);
                                }

                                // Paging moves forward only when the page had records, using the
                                // response's time value. An empty page leaves pageIndex as it is,
                                // so the next load-more asks for the same page again.
                                if (records.size() > 0) {
                                    pageHelper.onPageLoaded(jsonObject.optLong("time"));
                                }
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after success, an error code and a parse failure alike: it stops both
                // spinners and shows the empty view when no rows remain.
                listView.stopRefreshing();
                listView.finishLoadMore();
                boolean isEmpty = adapter.getCount() == 0;
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure never changes the list; it only stops the spinners and checks the
                // empty view again.
                listView.stopRefreshing();
                listView.finishLoadMore();
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    boolean isEmpty = adapter.getCount() == 0;
                    emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                }
                boolean isEmpty = adapter.getCount() == 0;
                emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Reads pageHelper.items directly. getItem and getItemId carry no data, so rows are looked up
     * in that list by position.
     */
    class HistoryAdapter extends BaseAdapter {
        public HistoryAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return pageHelper.items.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            Bean item = pageHelper.items.get(i);

            SettingItemHolder holder;
            // A recycled view without a holder tag is inflated again, the same as a null view.
            if (view == null || view.getTag() == null) {
                view = mInflater.inflate(R.layout.list_item_enchashment, null);

                holder = new SettingItemHolder();
                view.setTag(holder);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.time = (TextView) view.findViewById(R.id.apply_time);
                holder.content= (TextView) view.findViewById(R.id.content);
                holder.tips = (TextView) view.findViewById(R.id.tips);
                holder.nickname = (TextView) view.findViewById(R.id.nickname);
            }
            else {
                holder = (SettingItemHolder) view.getTag();
            }

            holder.title.setText("支付宝 " + getCompleteAccount(item.alipay_account));
            // amount with two decimals, shown in fake bold
            DecimalFormat df = new DecimalFormat("#,###,###,###,###.##");
            df.setMinimumFractionDigits(2);
            String rmb = df.format(Double.valueOf(item.rmb));
            rmb =  rmb + "元";
            holder.content.setText(rmb);
            holder.content.getPaint().setFakeBoldText(true);
            // A status whose isRemarkable is true shows the review remark in red, or blank text
            // when the remark is empty. Any other status shows its own string in green. Both
            // branches set the text, so a recycled row does not keep old values.
            if(PFEncashStatus.valueOf(item.status).isRemarkable()) {
                if(!TextUtils.isEmpty(item.review_remark)) {
                    holder.tips.setText(item.review_remark);
                } else {
                    holder.tips.setText("");
                }
                holder.tips.setTextColor(getResources().getColor(R.color.state_red));
            } else{
                holder.tips.setText(PFEncashStatus.valueOf(item.status).toString());
                holder.tips.setTextColor(getResources().getColor(R.color.state_green));
            }

            holder.time.setText(DateUtil.friendlyTime(item.create_time));
            holder.nickname.setText(item.alipay_name);

            return view;
        }

        LayoutInflater mInflater;

        /**
         * Masks an account by keeping its first six and last two characters. For example,
         * "abcdefghij" (10 characters) gives "abcdef***ij". An account of 8 characters or fewer
         * comes back unchanged, and null or empty gives "".
         */
        public String getHideAccount(String account) {
            String ret = account;

            if (TextUtils.isEmpty(ret)) {
                ret = "";
                return ret;
            } else {
                int start1 = 6;
                int start2 = ret.length() - 2;
                int step2 = 2;

                if (ret.length() - start1 - step2 > 0) {
                    ret = String.format("%s***%s", ret.substring(0, start1), ret.substring(start2, ret.length()));
                }
            }

            return ret;
        }

        /**
         * Turns a null or empty account into "" so the title never shows "null".
         */
        public String getCompleteAccount(String account) {
            if (TextUtils.isEmpty(account)) return "";
            else return account;
        }
    }

    /**
     * Keeps a row's text views in the view tag, so recycled rows skip the findViewById lookups.
     */
    class SettingItemHolder {
        TextView time;
        TextView title;
        TextView content;
        TextView tips;
        TextView nickname;
    }

    /**
     * Gson fills these fields by matching their names against each cashRecords entry. Every value,
     * the amount included, arrives as a string.
     */
    static class Bean {
        String id;
        String user_id;
        String alipay_account;
        String alipay_name;
        String rmb;
        String create_time;
        String review_remark;
        String status;
    }
}
