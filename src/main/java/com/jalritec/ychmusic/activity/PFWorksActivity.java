/*
 * Lists a user's musical works in a grid with pull-to-refresh and returns the tapped work's id to
 * the caller as share_music_id. onCreate reads the target user from the extras. initEvents wires
 * the adapter and calls autoRefresh, whose listener resets the PagedList and sends a RoboSpice
 * request through loadMusicList. onRequestSuccess parses the JSON, merges it into the pager,
 * pushes the items to MusicGridAdapter and stops the refresh indicator. onRequestFailed only stops
 * the indicator.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.MusicGridAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFWorksActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        RoboSpiceInterface {

    private int userId;

    private String nickname;

    private PFHeader header;
    private GridView gridView;
    private MusicGridAdapter worksAdapter;
    private AutoSwipeRefreshLayout refreshLayout;
    private PagedList<MusicBean> pager;
    /**
     * True when the listed user is the logged-in user.
     */
    boolean isSelf = false;
    boolean fromShare = false;
    /**
     * Read only when the share_work extra is true; otherwise it stays 0.
     */
    private int toUserId = 0;

    /**
     * Always marks the launch as a share flow, so onCreate also reads toUserId from superUserId.
     */
    static Intent newIntent(Context packageContext, int userId, String nickname, int superUserId) {
        Intent intent = new Intent();
        intent.setClass(packageContext, PFWorksActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("nickname", nickname);
        intent.putExtra("share_work", true);
        intent.putExtra("toUserId", superUserId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a userId extra, every field keeps its default and the list is requested for user
        // id 0.
        if (intent.hasExtra("userId")) {
            userId = intent.getIntExtra("userId", 0);
            nickname = intent.getStringExtra("nickname");
            fromShare = intent.getBooleanExtra("share_work", false);
            if (fromShare) {
                toUserId = intent.getIntExtra("toUserId", 0);
            }
        }

        isSelf = userId == AccountInfoManager.sharedManager().loginUserId() ? true : false;
        setContentView(R.layout.activity_personal_works);
        pager = new PagedList<>();
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("作品列表", "");
        header.setListener(this);


        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        gridView = (GridView) findViewById(R.id.gv_content);
    }

    @Override
    protected void initEvents() {
        worksAdapter = new MusicGridAdapter(this, null);
        gridView.setAdapter(worksAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicBean bean = (MusicBean) parent.getItemAtPosition(position);
                // Any tap ends the screen at once, returning the work's id converted to a string.
                finishWithShare("" + bean.id);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting before the load makes both the request and the merge in
                // onRequestSuccess start from the pager's initial state.
                pager.reset();
                loadMusicList();
            }
        });
        refreshLayout.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    private void loadMusicList() {
        // Asks for page pageIndex + 1 with 50 items per page, anchored to the pager's
        // firstLoadTime so later pages line up with the first.
        String url = PFInterface.personalMusicListUrl(userId,
                AccountInfoManager.sharedManager().loginUserId(),
                pager.pageIndex + 1, 50, pager.firstLoadTime);

        // onRequestSuccess uses the "freshRequestTag" tag to pick out this request.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url, 74, "freshRequestTag", 0,
                this));

    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
        try {
            JSONObject json = new JSONObject(result);
            // optInt returns 0 when errorCode is absent, so a response without it is treated as a
            // success.
            if (json.optInt("errorCode") == 0) {
                if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!json.isNull("musics")) {
                        ArrayList<MusicBean> list = gson.fromJson(
                                json.optJSONArray("musics").toString(), new TypeToken<List<MusicBean>>() {
                                }.getType());
                        // Pre-cached data only fills an empty pager, so it never overwrites items
                        // that have already loaded. A live response replaces the items on the
                        // first page and appends on later ones.
                        if (instance.isPreCache()) {
                            if (pager.isEmpty()) {
                                pager.items = list;
                            }
                        } else {
                            if (pager.pageIndex == 0) {
                                pager.items = list;
                            } else {
                                pager.items.addAll(list);
                            }
                            // The pager advances, using the server's time value, only when the
                            // page had items, so an empty page leaves the page index unchanged.
                            if (list.size() > 0) {
                                long timeRevise = json.optLong("time");
                                pager.onPageLoaded(timeRevise);
                            }
                        }
                    }
                    // Runs even when "musics" is null, so the grid shows whatever the pager
                    // currently holds.
                    worksAdapter.setData(pager.items);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stops the indicator after a parse error as well as after a success.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {

        refreshLayout.setRefreshing(false);
    }


    private void finishWithShare(String musicId) {
        Intent intent = new Intent();
        intent.putExtra("share_music_id", musicId);
        setResult(RESULT_OK, intent);
        finish();
    }

}
