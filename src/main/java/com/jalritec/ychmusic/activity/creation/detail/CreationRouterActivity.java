/*
 * Loads one creation's detail from the server and shows it in a fragment that is chosen by the
 * response's "struct" field. albumId, musicId and the optional attach text come from the launching
 * intent and are read once in onCreate. The swipe-refresh layout is both the loading view and the
 * retry view: each refresh calls loadCreationData, a success hides it and shows the fragment
 * container, and a failure shows it again with a toast. "v1" adds a MusicActivity fragment built
 * from the parsed music and commend objects, and "v3" adds a LessonCreationV2Fragment built from
 * the raw response. "v2", any other value and any parse problem go to the failure path.
 */
package com.jalritec.ychmusic.activity.creation.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.CommendBean;
import com.jalritec.model.MusicBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicActivity;
import com.jalritec.yinyueba.main.lesson.LessonCreationV2Fragment;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import org.json.JSONObject;

public class CreationRouterActivity extends BaseActivity{

    private AutoSwipeRefreshLayout refreshLayout;
    private ImageView closeButton;
    private RelativeLayout blackBanner;
    private FrameLayout fragmentContainer;

    /**
     * Extra query text from the intent. It is joined onto the request URL and also passed to
     * whichever fragment is created. When it is null or empty, nothing is appended.
     */
    private String attach;
    /**
     * Both ids default to 0 when the intent lacks the extra, and both go unchanged into
     * PFInterface.albumVX.
     */
    private int musicId;
    private int albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_creation_router);
        Intent intent=getIntent();
        albumId=intent.getIntExtra("albumId",0);
        musicId=intent.getIntExtra("musicId",0);
        attach=intent.getStringExtra("attach");

        fragmentContainer=(FrameLayout)findViewById(R.id.fl_creation_router);
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        // Every refresh, whether pulled by the user or started by autoRefresh below, re-runs the
        // whole request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCreationData();
            }
        });
        // Called after the listener is attached. Nothing else in onCreate starts the first load.
        refreshLayout.autoRefresh();

        blackBanner=(RelativeLayout)findViewById(R.id.rl_black);
        // The banner height is 9/16 of the screen width in integer math. For example, 1080 px wide
        // gives 1080*9/16 = 607 px.
        blackBanner.getLayoutParams().height=DensityUtils.getScreenWidth(context)*9/16;
        closeButton=(ImageView)findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button goes through onBackPressed, so it follows the same
                // JCVideoPlayer.backPress() check as the back key.
                onBackPressed();
            }
        });
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the close button come through here. The activity is left only when
        // JCVideoPlayer.backPress() returns false; otherwise this back press ends here.
        if (!JCVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }


    /**
     * Builds the URL from the ids and attach, then starts a GET whose callbacks swap between the
     * refresh layout and the fragment container. For example, an attach value of "a=1" turns url
     * into url + "&a=1".
     */
    private void loadCreationData(){
        String url=PFInterface.albumVX(albumId,musicId);
        if(!TextUtils.isEmpty(attach)){
            url=String.format("%s&%s",url,attach);
        }
        final String creationUrl=url;
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, creationUrl, false, "freshRequestTag", 0, new RoboSpiceInterface() {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String result, String url) {
                JSONObject obj= null;
                try {
                    obj = new JSONObject(result);
                    // optInt returns 0 when "errorCode" is absent, so a response without that key
                    // is handled as a success.
                    if (obj.optInt("errorCode") ==0) {
                        String struct=obj.optString("struct","");
                        if(TextUtils.isEmpty(struct)){
                            onRequestFailed(instance,url);
                        }else{
                            // isSuccess stays false for "v2", for unknown structs and when the
                            // bean parses to null. Any of these ends in onRequestFailed.
                            boolean isSuccess=false;
                            Gson mGson = new Gson();
                            switch (struct){
                                case "v1":
                                    // A missing "music" key gives "", which Gson parses to null,
                                    // and that skips the branch. commend may be null and is still
                                    // put into the bundle.
                                    MusicBean musicBean=mGson.fromJson(obj.optString("music",""), MusicBean.class);
                                    CommendBean commendBean=mGson.fromJson(obj.optString("commend",""), CommendBean.class);
                                    if(musicBean!=null){
                                        isSuccess=true;
                                        // When the activity is finishing, no view or fragment is
                                        // touched. isSuccess is already true, so no failure toast
                                        // is shown either.
                                        if (!isFinishing()) {
                                            refreshLayout.setRefreshing(false);
                                            refreshLayout.setVisibility(View.GONE);
                                            fragmentContainer.setVisibility(View.VISIBLE);

                                            FragmentManager fm = getSupportFragmentManager();
                                            FragmentTransaction transaction = fm.beginTransaction();
                                            // The tag lookup means a later successful refresh only
                                            // shows the fragment that is already there. That
                                            // fragment keeps the arguments from its first
                                            // creation, and the newly parsed beans are dropped.
                                            Fragment fragment = fm.findFragmentByTag("FRAGMENT_NORMAL_CREATION");
                                            if (fragment == null) {
                                                Bundle bundle=new Bundle();
                                                bundle.putString("attach",attach);
                                                bundle.putSerializable("music", musicBean);
                                                bundle.putSerializable("commend", commendBean);
                                                fragment = new MusicActivity();
                                                fragment.setArguments(bundle);
                                                transaction.add(R.id.fl_creation_router, fragment, "FRAGMENT_NORMAL_CREATION");
                                            }
                                            transaction.show(fragment);
                                            transaction.commit();
                                        }
                                    }
                                    break;
                                case "v2":
                                    break;
                                case "v3":
                                    AlbumBean albumBean=mGson.fromJson(obj.optString("album",""), AlbumBean.class);
                                    if(albumBean!=null){
                                        isSuccess=true;
                                        if (!isFinishing()) {
                                            refreshLayout.setRefreshing(false);
                                            refreshLayout.setVisibility(View.GONE);
                                            fragmentContainer.setVisibility(View.VISIBLE);

                                            FragmentManager fm =  getSupportFragmentManager();
                                            FragmentTransaction transaction = fm.beginTransaction();
                                            Fragment fragment = fm.findFragmentByTag("FRAGMENT_LESSON_CREATION");
                                            if (fragment == null) {
                                                // This fragment gets the entire raw response string,
                                                // not the parsed album.
                                                fragment = LessonCreationV2Fragment.newInstance(result,attach);
                                                transaction.add(R.id.fl_creation_router, fragment, "FRAGMENT_LESSON_CREATION");
                                            }
                                            transaction.show(fragment);
                                            transaction.commit();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if(!isSuccess){
                                onRequestFailed(instance,url);
                            }
                        }
                    } else {
                        onRequestFailed(instance,url);
                    }
                } catch (Exception e) {
                    // Any exception in parsing or in the fragment transaction ends in the same
                    // failure handling as a server error.
                    e.printStackTrace();
                    onRequestFailed(instance,url);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                // Brings back the refresh layout so the user can pull to retry, and hides the
                // fragment container. The finishing check keeps views untouched while the activity
                // closes.
                if(!isFinishing()) {
                    fragmentContainer.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                    showCustomToast("请求失败，请稍后再试");
                }
            }
        }));
    }

}
