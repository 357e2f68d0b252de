/*
 * Shows a paged list of the users who liked a topic or a work, with the Mode in the launching
 * intent choosing which one. createIntent packs the mode, id, title and attach extras, and
 * initViews reads them back. initViews then builds the header, an adapter over pageData.items and
 * a swipe-refresh recycler, and asks that recycler for an automatic refresh. Pull-to-refresh
 * resets the pager and calls loadUsers, while load-more calls it as is. loadUsers builds a URL
 * from pageData's cursor and issues a GET request, and its callback appends the parsed users to
 * the list the adapter shows. Tapping a row opens that user's personal page.
 */
package com.jalritec.ychmusic.activity3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.UserListAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;

import java.util.List;

import org.json.JSONObject;

/**
 * 点赞用户列表（话题和作品）
 */
public class UserListActivity extends BaseActivity {
    /**
     * Chooses which like-list URL loadUsers builds.
     */
    public enum Mode {
        PRAISE_TALK,
        PRAISE_WORK
    }

    private Mode mode;
    /**
     * Id of the topic or work whose likers are listed; 0, which is also the default when the extra
     * is missing, makes loadUsers toast an error and finish.
     */
    private int id;
    /**
     * Extra query text; when non-empty, loadUsers appends it to the request URL after an "&".
     */
    private String attach;
    private PFHeader header;
    private LinearLayout contentLayout;
    /**
     * Holds the paging cursor (pageIndex, pageSize, firstLoadTime) and the items list. The adapter
     * is built over pageData.items, so changing that list and then notifying the adapter is how
     * rows change.
     */
    private PagedList<UserBean> pageData;
    private UserListAdapter adapter;
    private SrlRecyclerView<UserBean> recyclerView;

    /**
     * The mode travels as a Serializable extra (Java enums are Serializable) and is read back with
     * getSerializableExtra in initViews.
     */
    public static Intent createIntent(Context context, Mode mode, String title, int id, String attach) {
        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();

        mode = (Mode) intent.getSerializableExtra("mode");
        id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        attach = intent.getStringExtra("attach");

        header = (PFHeader) findViewById(R.id.bar_top);
        header.setDefaultTitle(title, "");
        header.getmRightBtn().setVisibility(View.GONE);
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {

            }
        });

        contentLayout = (LinearLayout) findViewById(R.id.ll_content);

        pageData = new PagedList<>();
        adapter = new UserListAdapter(context, pageData.items, false);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes pageData.items directly because the adapter shows that same
                // list. user_id is a string and is turned into the int the personal page takes.
                UserBean userBean = pageData.items.get(position);
                startActivity(PersonalInfoActivity.buildIntent(context, Integer.valueOf(userBean.user_id), userBean.nickname));
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        recyclerView = new SrlRecyclerView<>(context, true);
        contentLayout.addView(recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting first makes the request use the first-page cursor; without it, a
                // pull-to-refresh would fetch the next page instead of reloading.
                pageData.reset();
                loadUsers();
            }
        });
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // No reset here, so the request uses the pageIndex that onPageLoaded advanced
                // after the last full page.
                loadUsers();
            }
        });

        recyclerView.autoRefresh();
    }

    @Override
    protected void initEvents() {

    }

    private void loadUsers() {
        if (id == 0) {
            showCustomToast("数据有误，请稍后再试");
            finish();
            return;
        }

        // url stays null if mode matches neither case, and the empty check below then finishes the
        // activity.
        String url = null;
        switch (mode) {
            case PRAISE_TALK:
                url = PFInterface.topicLikeUserListUrl(id, pageData.pageIndex, pageData.pageSize, pageData.firstLoadTime);
                break;
            case PRAISE_WORK:
                url = PFInterface.musicLikeusers(id, pageData.pageIndex, pageData.pageSize, pageData.firstLoadTime);
                break;
        }

        if (TextUtils.isEmpty(url)) {
            showCustomToast("数据有误，请稍后再试");
            finish();
            return;
        }

        if (!TextUtils.isEmpty(attach)) {
            // For example, url "...?a=1" with attach "k=v" becomes "...?a=1&k=v".
            url = String.format("%s&%s", url, attach);
        }

        putNetworkTask(
                RoboSpiceManager.getInstance().startGetRequest(
                        this,
                        url,
                        false,
                        "freshRequestTag",
                        0,
                        new RoboSpiceInterface() {
                            @Override
                            public void onRequestSuccess(RoboSpiceInstance instance,
                                                         String responseStr, String url) {

                                try {
                                    JSONObject json = new JSONObject(responseStr);
                                    // A nonzero errorCode takes the same path as a transport
                                    // failure: the indicators stop and the list is left unchanged.
                                    if (json.optInt("errorCode") != 0) {
                                        onRequestFailed(instance, url);
                                        return;
                                    }

                                    Gson gson = new Gson();
                                    // A live first-page response replaces the list. A precached
                                    // response never clears it, so cached data cannot wipe out
                                    // rows that are already shown.
                                    if (pageData.pageIndex == 0 && !instance.isPreCache()) {
                                        pageData.items.clear();
                                    }

                                    // getString throws if "likeUsers" is absent. The catch below
                                    // treats that as a failed request.
                                    List<UserBean> items = gson.fromJson(json.getString("likeUsers"), (new TypeToken<List<UserBean>>() {
                                    }).getType());
                                    if (items != null && items.size() > 0) {
                                        if (instance.isPreCache()) {
                                            //如果是预缓存数据，只在没有获取到数据的情况下作为数据源填充
                                            if (pageData.isEmpty()) {
                                                pageData.items.addAll(items);
                                                recyclerView.stopRefreshing();
                                                recyclerView.finishLoadMore();
                                            }
                                        } else {
                                            pageData.items.addAll(items);
                                            // The pager advances only when the response holds exactly
                                            // pageSize items, passing the server "time" (0 if
                                            // absent) to onPageLoaded; any other count ends paging
                                            // through finishAllLoaded.
                                            if (items.size() == pageData.pageSize) {
                                                pageData.onPageLoaded(json.optLong("time", 0L));
                                                recyclerView.stopRefreshing();
                                                //让SwipeRefreshLayout加载完毕，并关闭加载框
                                                recyclerView.finishLoadMore();
                                            } else {
                                                recyclerView.stopRefreshing();
                                                //结束加载，不再加载更多
                                                recyclerView.finishAllLoaded();
                                            }
                                        }

                                        // Reached only when the response held at least one user.
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page stops both indicators but does not call
                                        // finishAllLoaded, so load-more can fire again.
                                        recyclerView.stopRefreshing();
                                        recyclerView.finishLoadMore();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    onRequestFailed(instance, url);
                                }
                            }

                            @Override
                            public void onRequestFailed(RoboSpiceInstance instance, String url) {
                                // pageData is not touched on failure, so the next load-more asks
                                // for the same page again.
                                recyclerView.stopRefreshing();
                                recyclerView.finishLoadMore();
                            }
                        }));
    }
}
