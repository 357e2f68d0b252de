/*
 * Plays one media item and shows a strip of images, both taken from the starting intent.
 * "mediaData" is bound to a player sized to a 16:9 box across the screen width. The "images" list
 * fills a non-looping banner, and a tapped page opens a picture popup at that index. The player's
 * left control and the back key both go through onBackPressed, and all JCVideoPlayer videos are
 * released when the activity pauses.
 */
package com.jalritec.ychmusic.activity3.question;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.banner.ScanModeBannerHolder;
import com.jalritec.widget.AppMediaPlayer;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;

public class QuestionScanModeActivity extends BaseActivity {
    /*控件*/
    protected AppMediaPlayer mediaPlayer;
    private LinearLayout bannerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter animation; finish() plays the matching exit pair.
        this.overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        setContentView(R.layout.activity_question_scan_mode);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mediaPlayer = (AppMediaPlayer) findViewById(R.id.mp_content);
        bannerContainer = (LinearLayout) findViewById(R.id.ll_banner);
        //高度动态自动为16：9
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.getScreenWidth(context) * 9 / 16);
        mediaPlayer.setLayoutParams(params);


        Intent intent = getIntent();
        // The extras are cast without checks, so a value of another type throws ClassCastException
        // here.
        MediaDataEntity data = (MediaDataEntity) intent.getSerializableExtra("mediaData");
        mediaPlayer.bindMedia(data);
        final ArrayList<String> images = (ArrayList<String>) intent.getSerializableExtra("images");
        ConvenientBanner convenientBanner = new ConvenientBanner<String>(context);
        convenientBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        // Looping is off, so swiping past the last image does not wrap to the first.
        convenientBanner.setCanLoop(false);
        convenientBanner.setPageIndicator(new int[]{R.drawable.btn_common_notclick1_hd, R.drawable.btn_common_normal_hd});
        convenientBanner.setcurrentitem(0);
        convenientBanner.setPages(new CBViewHolderCreator<ScanModeBannerHolder>() {
            @Override
            public ScanModeBannerHolder createHolder() {
                return new ScanModeBannerHolder();
            }
        }, images);
        convenientBanner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The popup gets the same list, so the tapped banner index is a valid page for it.
                PictureDetailPopupWindow dialog = new PictureDetailPopupWindow(QuestionScanModeActivity.this, images);
                dialog.showPage(position);
                dialog.show();

            }
        });
        //重置图片轮播容器
        bannerContainer.removeAllViews();
        // The container is emptied first so only this banner is shown.
        bannerContainer.addView(convenientBanner);
    }

    @Override
    protected void initEvents() {
        // Of these callbacks, only onLeft does anything.
        mediaPlayer.setAppMediaPlayerListener(new AppMediaPlayer.AppMediaPlayerListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onUnlockDescription() {
            }

            @Override
            public void onUnlockWork() {

            }

            @Override
            public void onUnlockAlbum() {

            }

            @Override
            public void onLeft() {
                // Goes through onBackPressed, so the JCVideoPlayer check and the pause also apply
                // to the on-screen control.
                onBackPressed();
            }

            @Override
            public void onRight() {

            }

        });
    }

    @Override
    public void onBackPressed() {
        // When JCVideoPlayer.backPress() returns true, the press is not passed on and the activity stays
        // open. Otherwise the player is paused before leaving.
        if (!JCVideoPlayer.backPress()) {
            mediaPlayer.pause();
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set after super.finish() and mirrors the pair used in onCreate.
        this.overridePendingTransition(R.anim.still_center, R.anim.push_bottom_out);
    }

    @Override
    protected void onPause() {
        // JCVideoPlayer.releaseAllVideos() is called before super.onPause().
        JCVideoPlayer.releaseAllVideos();
        super.onPause();
    }
}
