/*
 * Shows the logged-in user's cash transaction history as a paged, pull-to-refresh list. A refresh
 * resets the pager and sends a summary request with its own callback plus the first trades
 * request; load-more sends only the next trades request. Trade responses, tagged
 * "freshRequestTag", arrive in onRequestSuccess, where each page is decoded with Gson into Bean
 * objects and merged into pager.items. The adapter reads pager.items directly, so each merge is
 * followed by notifyDataSetChanged. Both activity callbacks end by stopping the list indicators
 * and showing the empty view when no rows remain.
 */
package com.jalritec.ychmusic.activity2;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PagedList;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 现金账单记录
 */
public class PFChashTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
    private PFHeader header;
    private LinearLayout container;
    private SrlListView listView;
    private HistoryAdapter adapter;
    /**
     * Single source of rows: the adapter's count and getView both read pager.items.
     */
    private PagedList<Bean> pager;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfchash_trades);
        pager = new PagedList<>();
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows from pager.items whenever the screen returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("余额账单", "");
        header.setListener(this);
        container = (LinearLayout) findViewById(R.id.ll_list);
        // The list is built in code and added to the container; it uses the context field
        // inherited from the base activity.
        listView = new SrlListView(context, true);
        container.addView(listView);
        emptyView = findViewById(R.id.chatlist_emptyview);
    }

    @Override
    protected void initEvents() {
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Refresh resets the pager before requesting, while load-more keeps the pager and asks for
        // the following page.
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.reset();
                loadSummary();
                loadTrades();
            }
        });
        listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadTrades();
            }
        });
        listView.autoRefresh();
    }

    private void loadSummary() {
        String url = PFInterface.teacherSummary(AccountInfoManager.sharedManager().loginUserId());
        // The summary request reports to its own anonymous callback, so its response does not
        // reach onRequestSuccess below.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "loadRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance request, String msg, String url) {
                try {
                    JSONObject jb = new JSONObject(msg);
                    int errorCode = jb.optInt("errorCode");
                    if (errorCode == 0) {
                        jb.isNull("teacher");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance request, String error) {

            }
        }));
    }

    private void loadTrades() {
        // Asks for page pageIndex + 1, so a pager at pageIndex 2 requests page 3, along with the
        // page size and first load time.
        String url = PFInterface.cashTradeUrl(AccountInfoManager.sharedManager().loginUserId(), pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
    }

    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jb = new JSONObject(msg);
                    // optInt yields 0 when errorCode is absent, so such a response is handled as a
                    // success.
                    int errorCode = jb.optInt("errorCode");
                    if (errorCode == 0) {
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {//刷新请求
                            Gson gson = new Gson();
                            if (!jb.isNull("cashTrades")) {
                                ArrayList<Bean> fresh = gson.fromJson(jb.optJSONArray("cashTrades").toString(), new TypeToken<List<Bean>>() {
                                }.getType());

                                // Cached data is used only while the list is empty, and it does
                                // not advance paging through onPageLoaded.
                                if (request.isPreCache()) {
                                    if (pager.isEmpty()) {
                                        pager.items = fresh;
                                    }
                                } else {
                                    // At pageIndex 0 the decoded page replaces the list; at any
                                    // later index it is appended.
                                    if (pager.pageIndex == 0) {
                                        pager.items = fresh;
                                    } else {
                                        pager.items.addAll(fresh);
                                    }
                                    // Only a non-empty page calls onPageLoaded, passing the
                                    // server's time value; an empty page leaves paging untouched.
                                    if (fresh.size() > 0) {
                                        pager.onPageLoaded(jb.optLong("time"));//从服务器获取时间
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                // Reached after success, error codes and parse failures alike, so the indicators
                // stop and the empty view follows the current row count.
                listView.stopRefreshing();
                listView.finishLoadMore();
                emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onRequestFailed(final RoboSpiceInstance request, String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Failures stop both indicators and re-evaluate the empty view against whatever
                // rows are already loaded.
                listView.stopRefreshing();
                listView.finishLoadMore();
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }else {
                    emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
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
    static class Bean{
        /**
         * Gson fills these by matching field names to the JSON keys of each cashTrades entry, so
         * renaming a field stops that value from being decoded.
         */
        String id,title,user_id,rmb,create_time,detail;
    }

    class HistoryAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public HistoryAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return pager.items.size();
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
            // The row is fetched by position from pager.items before any view work, matching
            // getCount.
            Bean item=pager.items.get(position);
            SettingItemHolder holder = null;
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.list_item_trade, null);
                holder = new SettingItemHolder();
                convertView.setTag(holder);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.time=(TextView)convertView.findViewById(R.id.apply_time);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                holder.tips=(TextView)convertView.findViewById(R.id.tips);
                holder.nickname=(TextView)convertView.findViewById(R.id.nickname);
            } else {
                holder = (SettingItemHolder) convertView.getTag();
            }
            holder.title.setText(item.title);
            // rmb is a numeric string parsed to double for formatting, e.g. "-12.5" becomes -12.5;
            // a non-numeric value throws NumberFormatException here.
            String string = NumberFormatUtil.formatAmount(Double.valueOf(item.rmb));
            holder.content.setText(string);
            // Bold is set on every bind, so recycled views stay consistent.
            holder.content.getPaint().setFakeBoldText(true);
            // Colour follows the raw string's sign: "-12.5" gets black_deep, "30" gets the price
            // colour.
            if (item.rmb.startsWith("-")) {
                holder.content.setTextColor(getResources().getColor(R.color.black_deep));
            } else {
                holder.content.setTextColor(getResources().getColor(R.color.price));
            }
            holder.tips.setText(item.create_time);
            // An empty detail clears the text, so a recycled row does not keep the previous row's
            // detail.
            if(!TextUtils.isEmpty(item.detail)){
                holder.nickname.setText(item.detail);
            } else {
                holder.nickname.setText("");
            }

            return convertView;
        }

        /**
         * Masks an account longer than 8 characters as its first 6 characters, "***" and its last
         * 2: "1234567890" gives index 8 and length 2, so "123456***90". Accounts of 8 characters
         * or fewer give length ≤ 0 and come back unchanged, and null or empty input gives "".
         */
        public String getHideAccount(String account) {
            if (TextUtils.isEmpty(account)) {
                account = "";
            } else {
                int index = account.length() - 2;
                int length = account.length() - 6 - 2;
                if (length > 0) {
                    account = String.format("%s***%s", account.substring(0, 6), account.substring(index, account.length()));
                }
            }
            return account;
        }

        /**
         * Returns "" for null or empty input, otherwise the account itself.
         */
        public String getCompleteAccount(String account) {
            if (TextUtils.isEmpty(account)) {
                return "";
            }
            return account;
        }
    }

    class SettingItemHolder {
        TextView title,time,content,tips,nickname;

    }
}
