/*
 * Plays a list of scheduled lessons one at a time inside an embedded media player, with either a
 * carousel of stave images or an explain web page shown beside it. onCreate reads the lesson list,
 * start position and record id from the launching intent, then builds the header, player, stave
 * and explain views. The player setup starts an auto refresh whose listener calls loadMusic, and a
 * successful fetch calls playCreation, which moves position, refreshes the header and binds the
 * media. The fields position, lessonCompleted, playedSeconds and viewedMaxPosition are shared by
 * the player callbacks, header buttons and lifecycle methods. They feed both the result intent
 * returned to the caller and the END/BREAK progress reports sent by reportAction.
 */
package com.jalritec.yinyueba.common.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.model.MusicBean;
import com.jalritec.model.StaveEntity;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.JsBridge;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.util.banner.StaveBannerHolder;
import com.jalritec.widget.AppMediaPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.yinyueba.common.entity.ScheduleCreationEntity;
import com.jalritec.yinyueba.common.utils.DialogUtils;
import com.jalritec.yinyueba.common.utils.JsonUtils;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ScheduleStudyActivity extends BaseActivity
{
    private RelativeLayout playerContainer;
    private AppMediaPlayer mediaPlayer;

    private RelativeLayout stavePanel;
    private ImageView closeStaveButton;
    private LinearLayout staveContainer;

    private RelativeLayout explainPanel;
    private ImageView closeExplainButton;
    private ProgressBar explainProgress;
    private WebView explainWebView;

    private AutoSwipeRefreshLayout refreshLayout;
    private PFHeader header;

    private ArrayList<ScheduleCreationEntity> creations;

    private int position;

    private MusicBean music;

    /**
     * Builds the launch intent; the three extra keys must match the ones onCreate reads back. The
     * list travels as a Serializable extra, so every ScheduleCreationEntity in it must be
     * serializable at runtime.
     */
    public static Intent newIntent(Context context, ArrayList<ScheduleCreationEntity> creations, int position, long recordId)
    {
        Intent intent = new Intent(context, ScheduleStudyActivity.class);
        intent.putExtra("creations", creations);
        intent.putExtra("position", position);
        intent.putExtra("recordId", recordId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_study);

        Intent intent = getIntent();

        //noinspection unchecked
        creations = (ArrayList<ScheduleCreationEntity>) intent.getSerializableExtra("creations");

        // A missing record id reads as 0; the value is only used in progress reports and when
        // opening the completion screen.
        recordId = intent.getLongExtra("recordId", 0);

        position = intent.getIntExtra("position", 0);

        // With a null or empty list none of the init methods run, so the header, player and panels
        // stay unset and the screen shows only its bare layout.
        if (creations != null && creations.size() > 0)
        {
            // Clamps an out-of-range start to the last lesson; for example, 5 lessons and position
            // 7 gives 4. A negative position is not clamped.
            position = position >= creations.size() ? (creations.size() - 1) : position;

            initHeader();

            initPlayer();

            initStaveViews();

            initExplainViews();
        }
    }

    @Override
    protected void initViews()
    {

    }

    @Override
    protected void initEvents()
    {

    }

    private long recordId = 0;
    /**
     * -1 means no lesson has been reported as viewed yet; the value only ever grows, through
     * onPrepared and onComplete.
     */
    private int viewedMaxPosition = -1;

    /**
     * True only after the current lesson reached onComplete since its last prepare; it decides
     * whether leaving or skipping sends a BREAK report.
     */
    private boolean lessonCompleted = false;

    private void initPlayer()
    {
        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
        // Pull-to-refresh stays off during normal use and is switched on only by a failed request,
        // so the user can pull to retry the current lesson.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadMusic(position);
            }
        });
        // Shows the spinner and fires the refresh listener, which loads the lesson at the clamped
        // start position.
        refreshLayout.autoRefresh();

        playerContainer = (RelativeLayout) findViewById(R.id.rl_player);

        mediaPlayer = (AppMediaPlayer) findViewById(R.id.mp_content);

        ViewGroup.LayoutParams lp = mediaPlayer.getLayoutParams();
        // Sets the player to a 16:9 box across the screen width; for example, a 1080 px wide
        // screen gives 1080 * 9 / 16 = 607 px with integer division.
        lp.height = DensityUtils.getScreenWidth(context) * 9 / 16;
        mediaPlayer.setAppMediaPlayerListener(new AppMediaPlayer.AppMediaPlayerListener()
        {
            @Override
            public void onPrepared()
            {
                lessonCompleted = false;

                playedSeconds = 0;
                // Removing pending ticks before sending a new one keeps a single tick chain alive.
                // Without it, each prepare would add another chain and playedSeconds would grow
                // faster than real time.
                timerHandler.removeMessages(TIMER_MESSAGE);
                timerHandler.sendEmptyMessage(TIMER_MESSAGE);

                Intent intent = new Intent();

                // Takes the larger of the stored value and the position before the current one,
                // because the current lesson is not finished yet. For example, a first
                // prepare at position 3 reports 2.
                viewedMaxPosition = viewedMaxPosition < position - 1 ? position - 1 : viewedMaxPosition;

                intent.putExtra("creationViewedMaxPosition", viewedMaxPosition);

                // Each call replaces the previous result, so the caller receives the values from
                // the most recent prepare or completion.
                setResult(RESULT_OK, intent);
            }

            @Override
            public void onUnlockDescription()
            {

            }

            @Override
            public void onUnlockWork()
            {

            }

            @Override
            public void onUnlockAlbum()
            {

            }

            @Override
            public void onLeft()
            {
                onBackPressed();
            }

            @Override
            public void onRight()
            {

            }

            @Override
            public void onComplete()
            {
                // A completed lesson counts as viewed; for example, a stored 2 with position 3
                // becomes 3, while a stored 5 stays 5 when an earlier lesson is replayed.
                viewedMaxPosition = viewedMaxPosition < position ? position : viewedMaxPosition;

                Intent intent = new Intent();

                intent.putExtra("creationViewedMaxPosition", viewedMaxPosition);

                setResult(RESULT_OK, intent);

                // Reported before lessonCompleted is set, with playedSeconds holding the seconds
                // counted since the last prepare.
                reportAction("END");

                lessonCompleted = true;

                // Marking the entity viewed is what lets refreshHeader enable the right header
                // button.
                creations.get(position).setViewed(true);

                refreshHeader();

                // The first button uses the finish label on the last lesson and the next-lesson
                // label otherwise. It clicks the header's right button, so it follows the same
                // path as a manual tap. Because lessonCompleted is already true, that path sends
                // no BREAK report. The second button replays the lesson through the player.
                DialogUtils.show(ScheduleStudyActivity.this,
                        "提示", "当前课程学习完成",
                        position == creations.size() - 1 ? "结束学习" : "下一课", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        header.getmRightBtn().performClick();
                    }
                }, "再看一遍", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        mediaPlayer.restart();
                    }
                }, null, null);
            }
        });
    }

    private int playedSeconds;
    private final int TIMER_MESSAGE = 0xE9;
    // Ticks once per second and counts the seconds during which the player is actually playing
    private Handler timerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case TIMER_MESSAGE:
                    if(mediaPlayer != null && mediaPlayer.isPlaying())
                    {
                        playedSeconds += 1;
                    }

                    // The tick reschedules itself every second whether or not media is playing;
                    // only onPrepared and onDestroy remove it.
                    timerHandler.sendEmptyMessageDelayed(TIMER_MESSAGE, 1000);
                    break;
            }
        }
    };

    private void initHeader()
    {
        header = (PFHeader) findViewById(R.id.bar_top);
        header.setDefaultTitle(creations.get(position).getTitle(), "");
        header.setListener(new PFHeader.PFHeaderListener()
        {
            @Override
            public void onLeftClicked()
            {
                finish();
            }

            // On the last lesson this opens the completion screen with the record id and that
            // lesson's day, then closes this screen. Otherwise it reports BREAK for an unfinished
            // lesson and then requests the next one. position changes only after that request
            // succeeds, so a failed load leaves the user on the current lesson.
            @Override
            public void onRightClicked()
            {
                if (position == creations.size() - 1)
                {
                    startActivity(ScheduleStudyCompleteActivity.newIntent(context, recordId, creations.get(position).getDay()));
                    finish();
                }
                else
                {
                    if(!lessonCompleted)
                    {
                        reportAction("BREAK");
                    }

                    showLoadingDialog("请稍后");
                    loadMusic(position + 1);
                }
            }
        });
    }

    /**
     * Wires the player's stave and explain selection callbacks to the two panels and fills them
     * for the new media. With force true, the callback shows one panel and hides the other.
     * Without force, it only asks the player to mark that tab as selected.
     */
    private void applyMediaData(MediaDataEntity currentMediaDataEntity)
    {
        mediaPlayer.setOnMediaStaveSelectedListener(new AppMediaPlayer.OnMediaStaveSelectedListener()
        {
            @Override
            public void onMediaStaveSelected(boolean force)
            {
                if (force)
                {
                    explainPanel.setVisibility(View.GONE);

                    stavePanel.setVisibility(View.VISIBLE);
                }
                else
                {
                    mediaPlayer.setStaveSelected(true);
                }
            }
        });

        mediaPlayer.setOnMediaExplainSelectedListener(new AppMediaPlayer.OnMediaExplainSelectedListener()
        {
            @Override
            public void onMediaExplainSelected(boolean force)
            {
                if (force)
                {
                    explainPanel.setVisibility(View.VISIBLE);
                    stavePanel.setVisibility(View.GONE);
                }
                else
                {
                    mediaPlayer.setExplainSelected(true);
                }
            }
        });

        // The carousel is rebuilt only when there are stave images; otherwise the previous
        // lesson's banner stays in the container, hidden along with its panel.
        if (currentMediaDataEntity.getStaveImages() != null && currentMediaDataEntity.getStaveImages().size() > 0)
        {
            ConvenientBanner imageBanner = new ConvenientBanner(this);

            imageBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);

            //noinspection unchecked

            final ArrayList<String> imageUrlList = new ArrayList<>((List<String>) currentMediaDataEntity.getStaveImages());

            if (imageUrlList.size() <= 0)
            {
                imageBanner.setCanLoop(false);
                imageBanner.setPageIndicator(new int[]{R.drawable.shape_indicator_transparent, R.drawable.shape_indicator_transparent});
            }
            else
            {
                imageBanner.setCanLoop(true);
                imageBanner.setPageIndicator(new int[]{R.drawable.shape_indicator_normal, R.drawable.shape_indicator_focus});
            }

            imageBanner.setPages(new CBViewHolderCreator<StaveBannerHolder>()
            {
                @Override
                public StaveBannerHolder createHolder()
                {
                    return new StaveBannerHolder();
                }
            }, imageUrlList);

            // The popup is built with the same URL list as the banner, so a tapped index opens the
            // matching full-size page.
            final PictureDetailPopupWindow pictureDetailPopupWindow = new PictureDetailPopupWindow(this, imageUrlList);
            imageBanner.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(int index)
                {
                    pictureDetailPopupWindow.showPage(index);
                    pictureDetailPopupWindow.show();
                }
            });

            imageBanner.setcurrentitem(0);

            // Clearing first keeps exactly one banner in the container when lessons change.
            staveContainer.removeAllViews();
            staveContainer.addView(imageBanner);
        }

        // The explain page is reloaded only when its URL differs from the one already loaded, so
        // replaying or reselecting the same lesson keeps the page and its scroll state.
        if (!TextUtils.isEmpty(currentMediaDataEntity.getExplainUrl()) && !currentMediaDataEntity.getExplainUrl().equals(explainWebView.getUrl()))
        {
            Map<String, String> headerMap = WebViewActivity.buildRequestHeaders(this, currentMediaDataEntity.getExplainUrl());
            explainWebView.loadUrl(currentMediaDataEntity.getExplainUrl(), headerMap);
        }
    }

    private void initStaveViews()
    {
        stavePanel = (RelativeLayout) findViewById(R.id.rl_stave);
        staveContainer = (LinearLayout) findViewById(R.id.ll_stave);

        closeStaveButton = (ImageView) findViewById(R.id.iv_close_stave);
        // Closing clears both selection flags on the player, not just the stave one, so neither
        // tab stays marked while no panel is open.
        closeStaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mediaPlayer.setStaveSelected(false);
                mediaPlayer.setExplainSelected(false);

                stavePanel.setVisibility(View.GONE);
            }
        });

        closeStaveButton.setVisibility(View.GONE);
    }

    private void initExplainViews()
    {
        explainPanel = (RelativeLayout) findViewById(R.id.rl_explain);

        explainProgress = (ProgressBar) findViewById(R.id.pb_explain);
        explainWebView = (WebView) findViewById(R.id.wv_explain);
        // The three bridge objects are created here and kept by nobody in this class; they are
        // constructed with the web view, which is what links each of them to the explain page.
        CommonUtils2.configureWebView(explainWebView, -1);
        new PianoJsBridge(this, explainWebView);
        new WebJsBridge(this, explainWebView);
        new JsBridge(this, explainWebView);
        explainWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView webView, int newProgress)
            {
                super.onProgressChanged(webView, newProgress);
                // The progress bar hides at 100 and reappears when a later load reports a lower
                // value, so each new explain page shows its own progress.
                if (newProgress == 100)
                {
                    explainProgress.setVisibility(View.GONE);
                }
                else
                {
                    if (View.GONE == explainProgress.getVisibility())
                    {
                        explainProgress.setVisibility(View.VISIBLE);
                    }
                    explainProgress.setProgress(newProgress);
                }
            }
        });
        explainWebView.setWebViewClient(new WebResourceViewClient(this, explainWebView));

        closeExplainButton = (ImageView) findViewById(R.id.iv_close_explain);
        // Like the stave close button, this clears both selection flags and hides only its own
        // panel.
        closeExplainButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mediaPlayer.setStaveSelected(false);
                mediaPlayer.setExplainSelected(false);

                explainPanel.setVisibility(View.GONE);
            }
        });

        closeExplainButton.setVisibility(View.GONE);
    }

    /**
     * Sends one progress event for the lesson at the current position, with the current time in
     * milliseconds and playedSeconds as duration. It must run before position moves;
     * onRightClicked relies on this by reporting before loadMusic. A failing put is only printed,
     * and whatever fields were added are still sent.
     */
    private void reportAction(String actionType) {
        JSONObject object = new JSONObject();
        try {
            object.put("recordId", recordId);
            object.put("musicId", creations.get(position).getMusic_id());
            object.put("day", creations.get(position).getDay());
            object.put("action", actionType);
            object.put("action_time", System.currentTimeMillis());
            object.put("duration", playedSeconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonUtils2.reportScheduleProgress(object.toString());
    }

    /**
     * Hides both panels before requesting the music record for tempPos. On success it parses the
     * record and plays it, while a non-zero errorCode or a parse exception goes through the same
     * failure handler. The request is handed to putNetworkTask.
     */
    private void loadMusic(final int tempPos)
    {
        stavePanel.setVisibility(View.GONE);
        explainPanel.setVisibility(View.GONE);

        RoboSpiceInstance instance = RoboSpiceManager.getInstance().startGetRequest(context, PFInterface.apiScheduleMusic(creations.get(tempPos).getMusic_id()), 72, "freshRequestTag", 0, new RoboSpiceInterface()
        {
            @Override
            public void onRequestSuccess(RoboSpiceInstance instance, String content, String url)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(content);
                    // optInt returns 0 when errorCode is absent, so a response without that field
                    // is treated as success.
                    if (jsonObject.optInt("errorCode") == 0)
                    {
                        music = JsonUtils.fromJson(jsonObject.optString("music"), MusicBean.class);

                        playCreation(tempPos);

                        refreshLayout.setRefreshing(false);

                        dismissLoadingDialog();
                    }
                    else
                    {
                        onRequestFailed(instance, url);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    onRequestFailed(instance, url);
                }
            }

            @Override
            public void onRequestFailed(RoboSpiceInstance instance, String url)
            {
                // Enabling refresh here means a later pull reloads the lesson at position, not
                // tempPos. For example, if loading lesson 3 fails while on lesson 2, the pull
                // reloads lesson 2.
                refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(false);

                dismissLoadingDialog();

                showCustomToast("请求失败，请稍后再试");
            }
        });

        putNetworkTask(instance);
    }

    /**
     * The right button shows the finish label on the last lesson and the next-lesson label
     * otherwise. It is enabled only once the lesson is viewed, and its text turns transparent
     * while disabled.
     */
    private void refreshHeader()
    {
        header.setDefaultTitle(creations.get(position).getTitle(), "");

        header.getmRightBtn().setText(position == creations.size() - 1 ? "结束学习" : "下一课");
        header.getmRightBtn().setEnabled(creations.get(position).isViewed());
        header.getmRightBtn().setTextColor(context.getResources().getColor(header.getmRightBtn().isEnabled() ? R.color.black_deep : R.color.transparent));
    }

    /**
     * The parameter shadows the field; assigning it first makes the header, later reports and the
     * result intent all refer to the newly loaded lesson. If music is null, only the header is
     * refreshed.
     */
    private void playCreation(final int position)
    {
        this.position = position;

        refreshHeader();

        if (music != null)
        {
            MediaDataEntity mediaData = new MediaDataEntity();
            mediaData.setMode(MediaDataEntity.Mode.SCHEDULE);
            mediaData.setUnLocked(true);

            mediaData.setShareLink(music.share_link);

            mediaData.setTitle(music.title);

            mediaData.setCoverUrl(TextUtils.isEmpty(music.img_url) ? PFInterface.imageAttachmentUrl(String.format("%s", music.img)) : music.img_url);

            // The source is chosen in order: m3u8 video, then normal video, then audio, else none.
            // The unused kind is set to null, so a URL left over from the previous lesson cannot
            // leak through.
            if (!TextUtils.isEmpty(music.v_m3u8))
            {
                mediaData.setVideoUrl(music.v_m3u8);
                mediaData.setAudioUrl(null);
            }
            else if (!TextUtils.isEmpty(music.v_normal))
            {
                mediaData.setVideoUrl(music.v_normal);
                mediaData.setAudioUrl(null);
            }
            else if (!TextUtils.isEmpty(music.a_normal))
            {
                mediaData.setVideoUrl(null);
                mediaData.setAudioUrl(music.a_normal);
            }
            else
            {
                mediaData.setVideoUrl(null);
                mediaData.setAudioUrl(null);
            }

            mediaData.setExplainUrl(music.content_url);
            mediaData.setStaveImages(collectStaveImages(music.pus));

            // applyMediaData runs before bindMedia, so the panels and selection callbacks are
            // ready before the player receives the new media.
            applyMediaData(mediaData);

            mediaPlayer.bindMedia(mediaData);

            // Opens the stave panel when there are images and the explain panel only when there
            // are none and an explain URL exists, so at most one panel opens.
            if (mediaData.getStaveImages() != null && mediaData.getStaveImages().size() > 0)
            {
                stavePanel.setVisibility(View.VISIBLE);
                mediaPlayer.setStaveSelected(true);
            }
            else if (!TextUtils.isEmpty(mediaData.getExplainUrl()))
            {
                explainPanel.setVisibility(View.VISIBLE);
                mediaPlayer.setExplainSelected(true);
            }
        }
    }

    /**
     * Reads images only from the first stave entry. A null or empty list, or an entry with no
     * images, gives an empty list, never null.
     */
    private ArrayList<String> collectStaveImages(List<StaveEntity> stavesList)
    {
        ArrayList<String> urlList = new ArrayList<>();

        if (stavesList != null && stavesList.size() > 0)
        {
            StaveEntity staveEntity = stavesList.get(0);

            if (staveEntity != null && staveEntity.getImgs() != null && staveEntity.getImgs().size() > 0)
            {
                urlList.addAll(staveEntity.getImgs());
            }
        }

        return urlList;
    }

    @Override
    public void onBackPressed()
    {
        // The default back behaviour, and the pause before it, run only when
        // JCVideoPlayer.backPress() returns false.
        if (!JCVideoPlayer.backPress())
        {
            mediaPlayer.pause();

            super.onBackPressed();
        }
    }

    @Override
    protected void onPause()
    {
        JCVideoPlayer.releaseAllVideos();

        // onPause also fires when the screen merely goes to the background or opens another
        // activity, so an unfinished lesson can be reported as BREAK more than once.
        if(!lessonCompleted)
        {
            reportAction("BREAK");
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the self-rescheduling tick; without this the handler would keep posting messages
        // and hold this activity after it is destroyed.
        timerHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
}
