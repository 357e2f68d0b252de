/*
 * Plays back a recorded video, lets the user pause or resume it by tapping, scrub it with a seek
 * bar scaled 0..10000, and take the frame at the current position as the cover image. Intent
 * extras are read in initDataSet and listeners are wired in initEvent; the prepared callback
 * computes the total time, picks the initial cover and starts playback. While playing, a Handler
 * polls the position every 20 ms to move the seek bar and time label. The fields current, duration
 * and isComplete are shared by the listeners, the handler, handleTime and onSelect, with current
 * holding the position in milliseconds. onConfirm either returns the cover to the caller (PREVIEW)
 * or forwards video and cover to an answering or publishing screen.
 */
package com.yixia.camera.demo.ui.record;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.BitmapUtils;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.ychmusic.activity3.question.QuestionAnswerActivity;
import com.yixia.camera.demo.ui.BaseActivity;
import com.yixia.camera.demo.ui.record.views.TextureVideoView;
import com.yixia.camera.demo.ui.record.views.VideoViewTouch;

import java.io.File;

public class MediaPreviewActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult treats alike: an OK result for either one closes this
     * screen with OK as well.
     */
    private static final int REQ_WORK_PUBLISH = 233;

    private static final int REQ_QUESTION_ANSWER = 234;

    /**
     * Handler message code; it shares the value 233 with REQ_WORK_PUBLISH, but message codes and
     * request codes are matched separately.
     */
    private static final int MSG_UPDATE_PROGRESS = 233;

    private SimpleDraweeView dvCover;

    private RelativeLayout rlPreview;

    private VideoViewTouch vvPreview;

    private ImageView ivPlay;

    private AppCompatSeekBar sbProgress;

    private TextView tvTimeTips;

    private ProgressBar pbLoading;

    /**
     * Falls back to RECORD when the launching intent carries no mode.
     */
    private Mode mode;

    /**
     * coverPath is the frame file made by onSelect; previewCoverPath is a cover supplied by the
     * caller and is only shown in PREVIEW mode.
     */
    private String videoPath, previewCoverPath, coverPath, totalTime;

    /**
     * duration and current are in milliseconds; the duration read from the intent is replaced by
     * the player's value once the video is prepared.
     */
    private int topicId, duration, current;

    private int toUserId = 0, albumId = 0;

    private String topicName, toUserName = "";

    /**
     * Set by the completion listener and cleared when playback resumes, so that the next play
     * restarts progress from zero and onSelect takes the last frame.
     */
    private boolean isComplete;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_media_preview);

        // initView must run first because initDataSet resizes rlPreview and hands the path to
        // vvPreview.
        initView();
        initDataSet();
        initEvent();
    }

    private void initView() {
        rlPreview = (RelativeLayout) findViewById(R.id.rl_preview);
        vvPreview = (VideoViewTouch) findViewById(R.id.vv_preview);
        ivPlay = (ImageView) findViewById(R.id.iv_play);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
        sbProgress = (AppCompatSeekBar) findViewById(R.id.sb_progress);
        tvTimeTips = (TextView) findViewById(R.id.tv_time_tips);
        dvCover = (SimpleDraweeView) findViewById(R.id.dv_cover);
    }

    private void initDataSet() {
        context = this;
        // Sets the preview container's height to the screen width in pixels.
        rlPreview.getLayoutParams().height = DensityUtils.getScreenWidth(context);
        Intent intent = getIntent();
        topicId = intent.getIntExtra("topicId", -1);
        topicName = intent.getStringExtra("topicName");
        videoPath = intent.getStringExtra("videoPath");
        previewCoverPath = intent.getStringExtra("previewCoverPath");
        mode = (Mode) intent.getSerializableExtra("mode");
        mode = mode == null ? Mode.RECORD : mode;
        duration = intent.getIntExtra("duration", 0);

        toUserId = intent.getIntExtra("toUserId", 0);
        albumId = intent.getIntExtra("albumId", 0);
        toUserName = intent.getStringExtra("toUserName");
        // Without a path the screen shows an error toast and closes; initEvent still runs
        // afterwards because finish only schedules the close.
        if (TextUtils.isEmpty(videoPath)) {
            Toast.makeText(context, "视频信息有误", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            vvPreview.setVideoPath(videoPath);
        }
    }

    private void initEvent() {
        vvPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                pbLoading.setVisibility(View.GONE);
                sbProgress.setProgress(0);
                setVideoMode();
                // Outside PREVIEW a cover is extracted right away; on the first preparation
                // current is still 0, so the default cover is the first frame.
                switch (mode) {
                    case PREVIEW:
                        DraweeLoader.loadImage(String.format("file://%s", previewCoverPath), dvCover, new ResizeOptions(400, 400));
                        break;
                    default:
                        onSelect(null);
                        break;
                }

                duration = vvPreview.getDuration();
                // Example: duration 75500 gives minute 1 and second 15, so totalTime is "01:15";
                // values below 10 get a leading zero.
                int minute = duration / 60000;
                String minuteTip = minute < 10 ? String.format("0%s", minute) : String.format("%s", minute);
                int second = (duration - minute * 60 * 1000) / 1000;
                String secondTip = second < 10 ? String.format("0%s", second) : String.format("%s", second);
                totalTime = String.format("%s:%s", minuteTip, secondTip);

                // Resets the label to "00:00/" plus the total before playback begins.
                current = 0;
                handleTime();

                vvPreview.start();
            }
        });
        vvPreview.setOnPlayStateListener(new TextureVideoView.OnPlayStateListener() {
            @Override
            public void onStateChanged(boolean isPlaying) {
                // Playing starts the polling loop and hides the play icon; pausing cancels any
                // queued poll and stores the position so that onSelect and seeking start from it.
                if (isPlaying) {
                    if (isComplete) {
                        isComplete = false;
                        sbProgress.setProgress(0);
                        current = 0;
                    }
                    handlerPreview.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                    ivPlay.setVisibility(View.GONE);
                } else {
                    if (handlerPreview.hasMessages(MSG_UPDATE_PROGRESS)) {
                        handlerPreview.removeMessages(MSG_UPDATE_PROGRESS);
                    }
                    current = vvPreview.getCurrentPosition();
                    ivPlay.setVisibility(View.VISIBLE);
                }
            }
        });
        vvPreview.setOnTouchEventListener(new VideoViewTouch.OnTouchEventListener() {
            @Override
            public void onVideoViewDown() {

            }

            @Override
            public void onVideoViewUp() {

            }

            @Override
            public boolean onClick() {
                if (vvPreview.isPlaying()) {
                    vvPreview.pauseClearDelayed();
                } else {
                    vvPreview.start();
                }
                return true;
            }
        });
        vvPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ivPlay.setVisibility(View.VISIBLE);
                // 10000 is the seek bar's full scale; the label is forced to total/total because
                // polling stops before the very end is reached.
                sbProgress.setProgress(10000);
                tvTimeTips.setText(String.format("%s/%s", totalTime, totalTime));
                isComplete = true;
            }
        });
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // the seek bar spans 0..10000 over the whole video
                current = (int) ((long) duration * seekBar.getProgress() / 10000f);
                // Example: duration 60000 and progress 2500 give current 15000, a seek to 0:15.
                vvPreview.seekTo(current);
                handleTime();
            }
        });
    }

    /**
     * Polling loop: each message refreshes the position and then queues the next one 20 ms later,
     * but only while the video is playing, so the loop stops by itself once playback stops.
     */
    private Handler handlerPreview = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (vvPreview.isPlaying()) {
                        current = vvPreview.getCurrentPosition();
                        // The long cast keeps position * 10000 from overflowing int for positions
                        // longer than about 214 seconds.
                        sbProgress.setProgress((int) ((long) vvPreview.getCurrentPosition() * 10000 / duration));
                        handleTime();
                        sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 20);
                    }
                    break;
            }
        }
    };

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * The outcome depends on mode. In PREVIEW the screen just closes. Otherwise it opens the
     * answer screen or the publish screen and then closes with OK.
     */
    public void onConfirm(View view) {
        switch (mode) {
            case PREVIEW:
                // A cover is returned only if one was extracted; otherwise the screen closes
                // without setting a result.
                if (!TextUtils.isEmpty(coverPath)) {
                    Intent intent = new Intent();
                    intent.putExtra("coverPath", coverPath);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
            default:
                // A static flag on QuestionAnswerActivity decides whether the video goes to the
                // answer flow or to publishing.
                if (QuestionAnswerActivity.recording) {
                    startActivity(QuestionAnswerActivity.createIntent(context, videoPath, coverPath, duration));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Bundles everything needed to publish, including the recipient and album ids,
                    // which default to 0 when absent from the intent.
                    WorkEntity entity = new WorkEntity();
                    entity.setVideoPath(videoPath);
                    entity.setCoverPath(coverPath);
                    entity.setDuration(duration);
                    entity.setTopicId(topicId);
                    entity.setTopicName(topicName);
                    entity.setToUserId(toUserId);
                    entity.setToUserName(toUserName);
                    entity.setAlbumId(albumId);

                    Intent intent = new Intent(context, PublishActivity.class);
                    intent.putExtra("data", entity);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Deletes the previous extracted cover before making a new one, so only the latest frame file
     * is kept.
     */
    public void onSelect(View view) {
        if (!TextUtils.isEmpty(coverPath)) {
            File file = new File(coverPath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Position source: the live position while playing, the full duration after completion,
        // and otherwise the position stored by the last pause or seek.
        if (vvPreview.isPlaying()) {
            current = vvPreview.getCurrentPosition();
        }
        if (isComplete) {
            current = duration;
        }
        coverPath = BitmapUtils.extractFrame(context, videoPath, current);
        DraweeLoader.loadImage(String.format("file://%s", coverPath), dvCover, new ResizeOptions(400, 400));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK are ignored, and the user stays on this screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_WORK_PUBLISH:
                case REQ_QUESTION_ANSWER:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    private void setVideoMode() {
        vvPreview.resize();
        vvPreview.fitCenter();
    }

    /**
     * Clamps current to duration before formatting; for example, 125000 ms shows as "02:05/" plus
     * totalTime.
     */
    private void handleTime() {
        current = current <= duration ? current : duration;
        int minute = current / 60000;
        String minuteTip = minute < 10 ? String.format("0%s", minute) : String.format("%s", minute);
        int second = (current - minute * 60 * 1000) / 1000;
        String secondTip = second < 10 ? String.format("0%s", second) : String.format("%s", second);

        tvTimeTips.setText(String.format("%s:%s/%s", minuteTip, secondTip, totalTime));
    }

    /**
     * RECORD covers a fresh recording and publishes it; PREVIEW returns a chosen cover to the
     * caller.
     */
    public static enum Mode {
        RECORD, PREVIEW;
    }
}
