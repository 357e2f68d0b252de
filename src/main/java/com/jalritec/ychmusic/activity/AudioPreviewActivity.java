/*
 * Previews a recorded audio clip before it is published. It reads the clip, score and topic
 * details from the launching intent and plays the clip through the application-wide player. When a
 * score path is given, it shows the score in a web view. The player's listener drives the
 * elapsed/total time label and a progress bar on a 0 to 10000 scale. The audio path is kept
 * without its .wav suffix, and the suffix is added back whenever the file is played or handed on.
 * Confirming packs the details into a WorkEntity and opens PublishActivity; backing out either
 * finishes at once or first asks in a dialog, depending on the launch source.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.model.WorkEntity;
import com.jalritec.player.Player;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.tencent.smtt.sdk.WebView;

/**
 * 音频预览界面
 *
 */
public class AudioPreviewActivity extends BaseActivity {

    private TextView titleView;
    private ImageView confirmView;
    private RelativeLayout staveLayout;
    private ImageView emptyView;
    private LinearLayout staveContainer;
    private WebView staveWebView;
    private ProgressBar progressBar;
    private TextView timeTipsView;
    private ImageView controlView;

    /**
     * Shared player taken from MusicApplication. It stays null when initViews finishes early for a
     * missing audio path, which initEvents, onPause and onDestroy check for.
     */
    private Player player;
    private int topicId;
    /**
     * Launch source from the "from" extra, defaulting to 233. Only the value 234 changes behaviour
     * here: it hides the confirm button and lets back finish without the dialog.
     */
    private int fromSource;
    private int toUserId;

    /**
     * Total time formatted as mm:ss, such as "02:05". It is rebuilt when the player reports its
     * own duration.
     */
    private String totalTimeText;
    /**
     * Clip length in milliseconds. It starts as the intent value and is replaced in onPrepared.
     */
    private int duration;
    private String topicName;
    /**
     * Audio file path held without its .wav extension.
     */
    private String audioPath;
    private String scorePath;
    private String instrument;
    private String staveType;
    private String toUserName;

    private int albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the clip plays and the score is read.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_audio_preview);
        initViews();
        initEvents();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        confirmView = (ImageView) findViewById(R.id.iv_confirm);
        staveLayout = (RelativeLayout) findViewById(R.id.rl_stave);
        emptyView = (ImageView) findViewById(R.id.iv_empty);
        staveContainer = (LinearLayout) findViewById(R.id.ll_stave);
        staveWebView = (WebView) findViewById(R.id.wv_stave);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        timeTipsView = (TextView) findViewById(R.id.tv_time_tips);
        controlView = (ImageView) findViewById(R.id.iv_control);
        // The score area is 17/15 of the screen width tall; for example, a 1080 px wide screen
        // gives 1224 px.
        staveLayout.getLayoutParams().height = DensityUtils.getScreenWidth(context) * 17 / 15;

        Intent intent = getIntent();
        topicId = intent.getIntExtra("topicId", -1);
        topicName = intent.getStringExtra("topicName");
        audioPath = intent.getStringExtra("audioPath");
        scorePath = intent.getStringExtra("scorePath");
        instrument = intent.getStringExtra("instrument");
        staveType = intent.getStringExtra("staveType");
        duration = intent.getIntExtra("duration", 0);
        fromSource = intent.getIntExtra("from", 233);
        toUserId = intent.getIntExtra("toUserId", 0);
        albumId = intent.getIntExtra("albumId", 0);
        toUserName = intent.getStringExtra("toUserName");

        // Strips a trailing .wav, so "/x/take.wav" is stored as "/x/take". The extension is
        // appended again at playback and in onConfirm, so a path that lacked it still gets .wav
        // appended.
        if (!TextUtils.isEmpty(audioPath) && audioPath.endsWith(".wav")) {
            audioPath = audioPath.substring(0, audioPath.length() - 4);
        }

        switch (fromSource) {
            case 234:
                confirmView.setVisibility(View.GONE);
                break;

            default:
                confirmView.setVisibility(View.VISIBLE);
                break;
        }

        // Without an audio path the activity finishes before the player is fetched, so player
        // stays null for the later lifecycle methods.
        if (TextUtils.isEmpty(audioPath)) {
            Toast.makeText(context, "音频信息有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else {
            // With no score, the empty image and the audio-playback title are shown; otherwise the
            // score container and the view-score title are shown.
            if (TextUtils.isEmpty(scorePath)) {
                emptyView.setVisibility(View.VISIBLE);
                staveContainer.setVisibility(View.GONE);
                titleView.setText("音频播放");
            } else {
                emptyView.setVisibility(View.GONE);
                staveContainer.setVisibility(View.VISIBLE);
                titleView.setText("查看曲谱");
            }

            if (TextUtils.isEmpty(instrument)) {
                instrument = "";
            }

            if (TextUtils.isEmpty(staveType)) {
                staveType = "analog";
            }

            // Formats milliseconds as zero-padded mm:ss. For example, 125000 gives min 2 and sec
            // (125000 - 120000) / 1000 = 5, so "02:05". Minutes are not wrapped at 60.
            int min = duration / (1000 * 60);
            String minStr = min < 10 ? String.format("0%s", min) : String.format("%s", min);
            int sec = (duration - min * 60 * 1000) / 1000;
            String secStr = sec < 10 ? String.format("0%s", sec) : String.format("%s", sec);
            totalTimeText = String.format("%s:%s", minStr, secStr);

            player = MusicApplication.player;
            // Shows 00:00 against the total before the player reports back. The listener set in
            // initEvents starts playback from onPrepared.
            updateTimeText(0);
            player.playLocalFile(String.format("%s.wav", audioPath));

            // Software rendering plus file and content access settings let the score page, which
            // is opened from a file URL, read local files.
            staveWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            staveWebView.getSettings().setJavaScriptEnabled(true);
            staveWebView.getSettings().setAllowFileAccess(true);
            staveWebView.getSettings().setAllowContentAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                staveWebView.getSettings().setAllowFileAccessFromFileURLs(true);
                staveWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
            // Runs before the page under getFilesDir() is requested.
            CommonUtils2.copyWebAssets(context);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The score path is passed as the filename query parameter of the local
                    // octave.html page.
                    staveWebView.loadUrl(String.format("file://%s/octave.html?filename=%s",
                            getFilesDir(), scorePath));
                }
            });
        }
    }

    @Override
    protected void initEvents() {
        // no player when the activity was closed for a missing audio path
        if (player == null) {
            return;
        }
        // Listener on the shared player. onDestroy clears it so the player stops calling into this
        // activity after it is gone.
        player.setOnPlayListener(new Player.OnPlayListener() {

            @Override
            public void onPrepared(int duration) {
                // Replaces the intent duration with the player's value and rebuilds the total-time
                // text with the same mm:ss arithmetic as initViews.
                AudioPreviewActivity.this.duration = duration;
                int min = AudioPreviewActivity.this.duration / (1000 * 60);
                String minStr = min < 10 ? String.format("0%s", min) : String.format("%s", min);
                int sec = (AudioPreviewActivity.this.duration - min * 60 * 1000) / 1000;
                String secStr = sec < 10 ? String.format("0%s", sec) : String.format("%s", sec);
                totalTimeText = String.format("%s:%s", minStr, secStr);

                updateTimeText(0);
                progressBar.setProgress(0);
                // Playback starts only here, once the clip is prepared. The control's selected
                // state is set to match that it is playing.
                dismissLoadingDialog();
                player.startPlayback();
                controlView.setSelected(true);
            }

            @Override
            public void onEnded() {
                controlView.setSelected(false);
                // At the end the label shows total/total, such as "02:05/02:05", and the bar is
                // full at 10000.
                timeTipsView.setText(String.format("%s/%s", totalTimeText, totalTimeText));
                progressBar.setProgress(10000);
            }

            @Override
            public void onUpdate(int progress) {
                updateTimeText(progress);

                if (AudioPreviewActivity.this.duration == 0) {
                    progressBar.setProgress(0);
                } else {
                    // Scales elapsed milliseconds to 0 to 10000; for example, 62500 of 125000
                    // gives 5000. The long cast keeps progress * 10000 from overflowing int once
                    // progress passes about 214 seconds. The zero-duration branch above avoids
                    // dividing by zero.
                    progressBar.setProgress((int) ((long) progress * 10000 / AudioPreviewActivity.this.duration));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        switch (fromSource) {
            case 234:
                finish();
                break;

            default:
                // Non-cancelable dialog: only the positive button finishes the activity, with
                // result code 233. The negative button just closes the dialog.
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("确认放弃这段音频？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(233);
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();

                break;
        }
    }

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Hands the clip to PublishActivity with the .wav suffix restored, an empty cover path and the
     * current duration. It then returns RESULT_OK to the caller and finishes.
     */
    public void onConfirm(View view) {
        WorkEntity entity = new WorkEntity();
        entity.setAudioPath(String.format("%s.wav", audioPath));
        entity.setXmlPath(scorePath);
        entity.setCoverPath("");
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

    /**
     * Toggles between play and pause. The control's selected state mirrors whether audio is
     * playing.
     */
    public void onControl(View view) {
        if (player.isPlaying()) {
            player.pausePlayback();
            controlView.setSelected(false);
        } else{
            player.startPlayback();
            controlView.setSelected(true);
        }
    }

    @Override
    protected void onPause() {
        // Pauses the shared player when the screen loses focus, so audio does not continue behind
        // other screens.
        if (null != player && player.isPlaying()) {
            player.pausePlayback();
            controlView.setSelected(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (null != player) {
            player.setOnPlayListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A RESULT_OK for request code 233 is passed on to this activity's caller and closes this
        // screen as well.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 233:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * Clamps progress to duration so the elapsed part never exceeds the total, then formats both
     * as mm:ss. For example, 65000 ms of 125000 gives "01:05/02:05".
     */
    private void updateTimeText(int progress) {
        if (progress > duration) {
            progress = duration;
        }

        int min = progress / (1000 * 60);
        String minStr = min < 10 ? String.format("0%s", min) : String.format("%s", min);
        int sec = (progress - min * 60 * 1000) / 1000;
        String secStr = sec < 10 ? String.format("0%s", sec) : String.format("%s", sec);
        timeTipsView.setText(String.format("%s:%s/%s", minStr, secStr, totalTimeText));
    }
}
