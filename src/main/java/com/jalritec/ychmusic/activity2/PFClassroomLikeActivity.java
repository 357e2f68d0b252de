/*
 * Shows the paged list of users who liked a classroom post and opens a user's profile on tap.
 * Refresh and load-more both call loadLikes. onRequestSuccess merges each page into the PagedList,
 * then copies pager.items into the users list handed to UserListAdapter. The postId extra, which
 * createIntent sets, must be positive or no request is made.
 */
package com.jalritec.ychmusic.activity2;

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
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.adapter.UserListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFClassroomLikeActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    private int postId = 0;

    private PFHeader header = null;

    private PagedList<UserBean> pager = null;

    private Context context;
    /**
     * List given to the adapter. After each load it is cleared and refilled in place from
     * pager.items; it is never reassigned.
     */
    private List<UserBean> users;
    private SrlRecyclerView<UserBean> recyclerView;
    private LinearLayout listContainer;
    private UserListAdapter adapter;


    public static Intent createIntent(Context context, int postId) {
        Intent intent = new Intent();
        intent.setClass(context, PFClassroomLikeActivity.class);
        intent.putExtra("postId", postId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        this.postId = intent.getIntExtra("postId", 0);

        setContentView(R.layout.activity_classroom_like);
        context = this;
        initViews();
        // initViews must run first, because initEvents uses the recyclerView and pager it creates.
        initEvents();
    }

    @Override
    protected void initViews() {
        pager = new PagedList<>();

        header = (PFHeader) findViewById(R.id.activity_header);
        header.setDefaultTitle("赞过的用户", "");
        header.setListener(this);

        listContainer = (LinearLayout) findViewById(R.id.ll_list);
        // The list view is built in code and added to the layout's container.
        recyclerView = new SrlRecyclerView<>(context, true);
        listContainer.addView(recyclerView);
    }

    @Override
    protected void initEvents() {
        users = new ArrayList<>();
        adapter = new UserListAdapter(context, users, false);
        adapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View view, int position) {
                // Bounds check against users, the same list the adapter shows.
                if (users != null && users.size() > position) {
                    UserBean bean = users.get(position);
                    // A like carries the user's id in user_id or, when that is empty, in id. The
                    // chosen value must be numeric or Integer.valueOf throws.
                    int userId = (!TextUtils.isEmpty(bean.user_id)) ? Integer.valueOf(bean.user_id) : Integer.valueOf(bean.id);//接口直接返回下来的不同字段
                    String nickname = bean.nickname;

                    startActivity(PersonalInfoActivity.buildIntent(PFClassroomLikeActivity.this, userId, nickname));
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.reset();
                loadLikes(postId);
            }
        });
        recyclerView.setOnLoadMoreListener(new SrlRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadLikes(postId);
            }
        });
        recyclerView.autoRefresh();
    }


    /**
     * Requests the page after pager.pageIndex with the pager's page size and firstLoadTime;
     * nothing happens when postId is 0 or negative.
     */
    private void loadLikes(int postId) {
        if (postId > 0) {
            String url = PFInterface.classroomLikesUrl(postId, pager.pageIndex + 1, pager.pageSize, pager.firstLoadTime);
            putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0, this));
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String response, String urlStr) {
        try {
            JSONObject json = new JSONObject(response);
            int errorcode = json.optInt("errorCode");
            // Unlike the comment screen, the request tag is not checked; every errorCode-0
            // response is treated as a likes page.
            if (errorcode == 0) {
                Gson gson = new Gson();
                // This local list shadows the users field; this.users is the adapter's list.
                ArrayList<UserBean> users;

                if (!json.isNull("likeUsers")) {
                    users = gson.fromJson(json.optJSONArray("likeUsers").toString(),
                            new TypeToken<List<UserBean>>() {
                            }.getType());

                    // Cached data fills the list only when it is empty, and returns before the
                    // indicator calls at the end.
                    if (instance.isPreCache()) {
                        if (pager.isEmpty()) {
                            pager.items = users;
                            this.users.clear();
                            if (!pager.isEmpty()) {
                                this.users.addAll(pager.items);
                            }
                            adapter.notifyDataSetChanged();
                        }

                        return;
                    }

                    // When pageIndex is 0 the page replaces the list; any later page is appended.
                    if (pager.pageIndex == 0) {
                        pager.items = users;
                    } else {
                        pager.items.addAll(users);
                    }

                    // onPageLoaded runs only for non-empty pages, so an empty page leaves the
                    // pager unchanged and load-more asks for the same page again.
                    if (users.size() > 0) {
                        pager.onPageLoaded(json.optLong("time"));
                    }
                }

                // Runs for every errorCode-0 response, even when likeUsers is null; afterwards the
                // adapter's list is rebuilt from pager.items.
                pager.onResult("PFClassroomCommentActivity");
                this.users.clear();
                if (!pager.isEmpty()) {
                    this.users.addAll(pager.items);
                }

                adapter.notifyDataSetChanged();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
    }

    /**
     * Failure only stops the indicators; the displayed list is unchanged and no empty view is
     * shown here.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        recyclerView.stopRefreshing();
        recyclerView.finishLoadMore();
    }
}
