/*
 * Records a creation in one of three modes: a segmented camera video, an audio take that a
 * recognition SDK turns into a music score, or a photo taken or picked from the gallery. One
 * Handler drives the timed loops with message codes 233 to 236: a one-second video tick, a
 * half-second audio tick, and a 3-2-1 countdown for each of video and audio. The countdown fields
 * also hold the session state: 4 means idle, 1 to 3 means counting, and -1 means a recording
 * session has begun. Switching tabs or pausing stops whatever the other mode has running, and
 * updateLayoutForMode then rebuilds the layout for the mode and stave panel. Finished results go
 * to the video, audio, import or publish screens, and an OK reply from those screens finishes this
 * activity.
 */
package com.jalritec.ychmusic.activity.creation.generate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.banner.ScanModeBannerHolder;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.AudioPreviewActivity;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.belsalor.sdk.MusicRecognizeSDK;
import com.belsalor.sdk.NoteEstimator;
import com.belsalor.sdk.RecognizedNote;
import com.belsalor.sdk.WaveListener;
import com.yixia.camera.MediaRecorderBase;
import com.yixia.camera.MediaRecorderNative;
import com.yixia.camera.VCamera;
import com.yixia.camera.demo.ui.record.ImportVideoActivity;
import com.yixia.camera.demo.ui.record.MediaPreviewActivity;
import com.yixia.camera.demo.ui.record.views.ProgressView;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.FileUtils;
import com.yixia.camera.util.StringUtils;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CreationGenerateActivity extends BaseActivity {

    /**
     * Builds the launch intent. The extra keys must match the ones onCreate reads back. The stave
     * list is stored as a serializable ArrayList and read back as a string array list.
     */
    public static Intent createIntent(Context context, int topicId, String topicName, int toUserId, String toUserName, int albumId, ArrayList<String> staveImages) {
        Intent intent = new Intent(context, CreationGenerateActivity.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("topicName", topicName);
        intent.putExtra("toUserId", toUserId);
        intent.putExtra("toUserName", toUserName);
        intent.putExtra("albumId", albumId);
        intent.putExtra("staveImages", staveImages);
        return intent;
    }

    /**
     * The topic id is -1 when the launching intent carries none; toUserId and albumId default to
     * 0.
     */
    private int topicId;//创作ID
    private String topicName;//创作名字
    private ArrayList<String> staveImages;//曲谱图片集合
    /**
     * The recipient id and name and the album id are read once in onCreate and copied unchanged
     * into the preview, import and publish intents and the WorkEntity built for publishing.
     */
    private int toUserId;
    private String toUserName;
    private int albumId;

    private AccountInfoManager accountManager;

    /**
     * A single handler on the thread that builds the activity. Message 233 is the video tick every
     * 1000 ms, 234 the audio tick every 500 ms, 235 the video countdown and 236 the audio
     * countdown. Each loop keeps running only by sending itself the next delayed message, so
     * removing a pending code stops that loop.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Video tick: repaints the segment bar and enables confirm once more than 3 s is
                // recorded. At the mode's limit it stops and encodes through onConfirm. Otherwise
                // it reschedules only while the control button is selected, so stopVideoRecord,
                // which deselects the button, ends the loop.
                case 233:
                    if (isFinishing()) {
                        break;
                    }
                    progressView.invalidate();
                    if (mediaObject.getDuration() > 3000) {
                        confirmButton.setEnabled(true);
                    }
                    if (mediaObject.getDuration() >= maxVideoDuration) {
                        stopVideoRecord();
                        onConfirm();
                    } else if (controlButton.isSelected()) {
                        sendEmptyMessageDelayed(233, 1000);
                        updateVideoTime();
                    }
                    break;
                // Audio tick: the duration is counted here in 500 ms steps, not read from the SDK,
                // and only while the SDK is not paused. A paused tick does nothing and does not
                // reschedule. The progress is computed in long because 600000 * 10000 would
                // overflow an int. Example: 300000 of 600000 ms gives 5000.
                case 234:
                    if (!recognizeSdk.isPaused()) {
                        confirmButton.setEnabled(audioDuration < 3000 ? false : true);
                        audioProgressBar.setProgress((int) ((long) audioDuration * 10000 / maxAudioDuration));
                        updateAudioTime();
                        // At 600000 ms the tick still adds 500. The next tick sees 600500 > max
                        // and generates the score, which is why generateScore clamps the duration
                        // it passes on.
                        if (audioDuration <= maxAudioDuration) {
                            audioDuration += 500;
                            handler.sendEmptyMessageDelayed(234, 500);
                        } else {
                            generateScore();
                        }
                    }
                    break;
                // The countdown starts from 4 and the first message is sent at once, so the user
                // sees 3, 2 and 1 one second apart before recording starts. Setting the count to
                // -1 marks the session as recording for onControl, onPause and the tab switch.
                case 235:
                    videoCountdown--;
                    if (videoCountdown <= 0) {
                        if (isFinishing()) {
                            break;
                        }
                        countdownText.setText("");
                        videoCountdown = -1;
                        startVideoRecord();
                    } else {
                        countdownText.setText(String.format("%s", videoCountdown));
                        handler.sendEmptyMessageDelayed(235, 1000);
                    }
                    break;
                // The audio countdown mirrors the video one. At zero it re-enables the button,
                // which onControl disabled during the count, and shows it as recording.
                case 236:
                    audioCountdown--;
                    if (audioCountdown <= 0) {
                        if (isFinishing()) {
                            break;
                        }
                        countdownText.setText("");
                        audioCountdown = -1;
                        controlButton.setEnabled(true);
                        controlButton.setSelected(true);
                        // One timestamp names both the audio file and the score XML, so each
                        // recording and its score share a suffix inside audioTempDir.
                        long timeStamp = System.currentTimeMillis();
                        audioFilePath = String.format("%s/MyRecordFile%s", audioTempDir, timeStamp);
                        scoreFilePath = String.format("%s/MyRecognizeXML%s", audioTempDir, timeStamp);
                        recognizeSdk.startRecord(audioFilePath, sampleRate);
                        // Starts the audio tick immediately, so the first 234 shows 00:00 before
                        // any time is added.
                        sendEmptyMessage(234);
                    } else {
                        countdownText.setText(String.format("%s", audioCountdown));
                        handler.sendEmptyMessageDelayed(236, 1000);
                    }
                    break;
            }
        }
    };
    /**
     * Set in initRecorder from the recorder library. The camera checkbox is enabled only when this
     * is true.
     */
    private boolean frontCameraSupported;
    private boolean flashSupported;
    private ProgressDialog progressDialog;

    /**
     * Audio limit and elapsed time in milliseconds. audioDuration is advanced only by the 234 tick
     * and reset to 0 by onDelete.
     */
    private int maxAudioDuration;
    private int audioDuration;
    private String maxAudioTimeText;
    /**
     * Uses the same scheme as videoCountdown: 4 idle, 3 to 1 counting, -1 for a started session,
     * which may currently be paused in the SDK.
     */
    private int audioCountdown;
    private String audioFilePath;
    private String scoreFilePath;
    private MusicRecognizeSDK recognizeSdk;
    private int sampleRate;
    private int tempo;
    private String audioTempDir;

    /**
     * Counts finished compress results, including failed ones, for the gallery import in
     * onActivityResult. pictureList holds only the successful paths.
     */
    private int pictureCount;
    private List<String> pictureList;

    /**
     * Stays 0 if the system status_bar_height dimen is not found. It is subtracted when sizing the
     * controls area.
     */
    private int statusBarHeight;
    private int videoCountdown;
    /**
     * Video limit in milliseconds and its "mm:00" text. Both are set in initProgressViews from the
     * account role.
     */
    private String maxDurationText;
    private int maxVideoDuration;
    private MediaRecorderBase recorder;
    private MediaObject mediaObject;
    private Animation focusAnimation;
    /**
     * Degrees that savePictureToFile rotates a captured JPEG by, chosen by camera facing. The
     * orientation listener keeps them up to date, and they start at the portrait values 270 and
     * 90.
     */
    private int frontRotation;
    private int backRotation;
    private OrientationEventListener orientationListener;

    private enum Mode {
        VIDEO, AUDIO, PICTURE
    }

    private TextView titleText;
    private RadioGroup modeTabGroup;
    private RadioButton videoRadio, audioRadio, pictureRadio;
    private View videoLine, audioLine, pictureLine;
    private CheckBox cameraCheckBox;
    private CheckBox flashCheckBox;
    private RelativeLayout cameraLayout;
    private SurfaceView previewSurface;
    private ImageView focusImage;
    private VisualizerView visualizerView;
    private FrameLayout waveLayout;
    private RelativeLayout controlsLayout;
    private LinearLayout controlsContainer;
    private ImageView controlButton;
    private TextView countdownText;
    private ImageView deleteButton;
    private ImageView importButton;
    private ImageView confirmButton;
    private RelativeLayout progressLayout;
    private ProgressView progressView;
    private ProgressBar audioProgressBar;
    private TextView timeText;
    private boolean hasStave;
    private TextView staveViewText;
    private RelativeLayout staveLayout;
    private LinearLayout bannerContainer;
    private ImageView closeStaveButton;

    private Mode mode;
    /**
     * When true, the stave image panel is shown, and the camera or controls shrink to share the
     * screen with it.
     */
    private boolean staveVisible;

    private ImageView closeButton;
    private RelativeLayout topBar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole capture session, since recordings can run up to 10
        // minutes.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_creation_generate);
        
        Intent intent = getIntent();

        toUserId = intent.getIntExtra("toUserId", 0);
        albumId = intent.getIntExtra("albumId", 0);
        toUserName = intent.getStringExtra("toUserName");

        topicId = intent.getIntExtra("topicId", -1);
        topicName = intent.getStringExtra("topicName");
        // The field is still null at this point, so a fresh list is made. From here on staveImages
        // is never null, and it is empty when the intent has no stave images.
        if (null == staveImages) {
            staveImages = new ArrayList<String>();
        }
        if (intent.getStringArrayListExtra("staveImages") != null) {
            staveImages.addAll(intent.getStringArrayListExtra("staveImages"));
        }

        accountManager = AccountInfoManager.sharedManager();

        mode = Mode.VIDEO;

        // 没有保存的作品时清空临时目录
        List<WorkEntity> videoWork = DaoManager.getDaoSession(context).getWorkEntityDao().loadAll();
        if (null == videoWork || videoWork.size() <= 0) {
            FileUtils2.clearDirectory(new File(VCamera.getVideoCachePath()), false);
        }

        // Audio takes and their score files live in a private audioTemp folder under the app files
        // dir. It is created before any clearing so that later paths inside it can be written.
        audioTempDir = String.format("%s/audioTemp", getFilesDir().getAbsoluteFile().getAbsolutePath());
        File dir = new File(audioTempDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Loads the same table a second time to decide the audio folder the same way as the video
        // cache.
        List<WorkEntity> audioWork = DaoManager.getDaoSession(context).getWorkEntityDao().loadAll();
        if (null == audioWork || audioWork.size() <= 0) {
            FileUtils2.clearDirectory(new File(audioTempDir), false);
        }

        pictureList = new ArrayList<String>();

        // Both countdowns start idle at 4. The rotations start at the portrait values for front
        // (270) and back (90) cameras.
        audioCountdown = 4;
        videoCountdown = 4;
        frontRotation = 270;
        backRotation = 90;

        // Maps the sensor angle into four 90-degree bands centred on 0, 90, 180 and 270. Example:
        // holding the phone at 100 degrees falls in 45 to 135 and gives 180 for both cameras.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Normalises into 0 to 359. ORIENTATION_UNKNOWN (-1) becomes 359, which lands in
                // the final branch and keeps the portrait rotations.
                orientation = orientation % 360;
                if (orientation < 0) {
                    orientation += 360;
                }

                if (orientation > 45f && orientation <= 135f) {
                    frontRotation = 180;
                    backRotation = 180;
                } else if (orientation > 135f && orientation <= 225f) {
                    frontRotation = 90;
                    backRotation = 270;
                } else if (orientation > 225f && orientation <= 315f) {
                    frontRotation = 0;
                    backRotation = 0;
                } else {
                    frontRotation = 270;
                    backRotation = 90;
                }
            }
        };
        orientationListener.enable();

        // Looks up the platform's status bar height dimen by name. The result is 0 when the id is
        // missing.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        initViews();
        initEvents();
    }
    
    @Override
    protected void initViews() {
        initTopBarViews();
        initModeTabViews();
        initPreviewViews();
        initWaveViews();
        initControlViews();
        initProgressViews();
        initStaveViews();

        // Runs before initRecorder, so mediaObject is still null here. updateConfirmState treats
        // null as 0 ms and shows the import button.
        updateLayoutForMode();

        // Must follow initPreviewViews and initTopBarViews, because it binds the preview surface
        // holder and sets the flash and camera checkboxes.
        initRecorder();

        initRecognizer();
    }

    private void initTopBarViews() {
        topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);

        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            // The close icon goes through onBackPressed, so a recorded video still asks for
            // confirmation before it is discarded.
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        titleText = (TextView) findViewById(R.id.tv_title);

        cameraCheckBox = (CheckBox) findViewById(R.id.cb_camera);
        cameraCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCamera();
            }
        });

        flashCheckBox = (CheckBox) findViewById(R.id.cb_flash);
        // The flash checkbox is enabled here from device support, but initRecorder may disable it
        // again when it selects the front camera.
        flashSupported = DeviceUtils.isSupportCameraLedFlash(getPackageManager());
        flashCheckBox.setEnabled(flashSupported);
        flashCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFlash();
            }
        });
    }

    private void initModeTabViews() {
        modeTabGroup = (RadioGroup) findViewById(R.id.rg_tab);
        // Each branch first stops the other modes' sessions: it stops a running recording when the
        // count is -1, or cancels a pending countdown and resets it to 4. Then it sets the title,
        // tab lines and mode, rebuilds the layout and idles the control button. The mode guard
        // makes a click on the current tab a no-op.
        modeTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                if (id == R.id.rb_audio) {
                    if (mode != Mode.AUDIO) {
                        // Leaving video stops a video session or cancels its countdown. The audio
                        // branch leaves audio state alone, so a paused audio take stays paused and
                        // resumable.
                        if (videoCountdown == -1) {
                            stopVideoRecord();
                        } else if (handler.hasMessages(235)) {
                            handler.removeMessages(235);
                            videoCountdown = 4;
                        }

                        titleText.setText("音频录制");

                        videoRadio.setChecked(false);
                        videoLine.setVisibility(View.GONE);
                        audioRadio.setChecked(true);
                        audioLine.setVisibility(View.VISIBLE);
                        pictureRadio.setChecked(false);
                        pictureLine.setVisibility(View.GONE);

                        mode = Mode.AUDIO;
                        updateLayoutForMode();

                        countdownText.setText("");
                        controlButton.setSelected(false);
                        controlButton.setEnabled(true);

                        updateAudioTime();
                    }
                } else if (id == R.id.rb_picture) {
                    if (mode != Mode.PICTURE) {
                        if (audioCountdown == -1) {
                            stopAudioRecord();
                        } else if (handler.hasMessages(236)) {
                            handler.removeMessages(236);
                            audioCountdown = 4;
                        }
                        if (videoCountdown == -1) {
                            stopVideoRecord();
                        } else if (handler.hasMessages(235)) {
                            handler.removeMessages(235);
                            videoCountdown = 4;
                        }

                        titleText.setText("照片拍摄");

                        videoRadio.setChecked(false);
                        videoLine.setVisibility(View.GONE);
                        audioRadio.setChecked(false);
                        audioLine.setVisibility(View.GONE);
                        pictureRadio.setChecked(true);
                        pictureLine.setVisibility(View.VISIBLE);

                        mode = Mode.PICTURE;
                        updateLayoutForMode();

                        countdownText.setText("");
                        controlButton.setSelected(false);
                        controlButton.setEnabled(true);

                        // The import button serves both photo import and video import, so its icon
                        // is swapped to match the mode.
                        importButton.setImageResource(R.drawable.selector_photo_import);
                    }
                } else {
                    if (mode != Mode.VIDEO) {
                        if (audioCountdown == -1) {
                            stopAudioRecord();
                        } else if (handler.hasMessages(236)) {
                            handler.removeMessages(236);
                            audioCountdown = 4;
                        }

                        titleText.setText("视频录制");

                        videoRadio.setChecked(true);
                        videoLine.setVisibility(View.VISIBLE);
                        audioRadio.setChecked(false);
                        audioLine.setVisibility(View.GONE);
                        pictureRadio.setChecked(false);
                        pictureLine.setVisibility(View.GONE);

                        mode = Mode.VIDEO;
                        updateLayoutForMode();

                        countdownText.setText("");
                        controlButton.setSelected(false);
                        controlButton.setEnabled(true);

                        importButton.setImageResource(R.drawable.selector_record_import);

                        // Refreshes the time label, which audio mode had been using for its own
                        // elapsed time, from the video's current duration.
                        updateVideoTime();
                    }
                }
            }
        });

        // Radio clicks are routed through RadioGroup.check, so all mode switching happens in the
        // checked-change listener above.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modeTabGroup.check(view.getId());
            }
        };

        videoRadio = (RadioButton) findViewById(R.id.rb_video);
        videoRadio.setOnClickListener(listener);
        videoLine = findViewById(R.id.v_line_video);
        audioRadio = (RadioButton) findViewById(R.id.rb_audio);
        audioRadio.setOnClickListener(listener);
        audioLine = findViewById(R.id.v_line_audio);
        pictureRadio = (RadioButton) findViewById(R.id.rb_picture);
        pictureRadio.setOnClickListener(listener);
        pictureLine = findViewById(R.id.v_line_picture);
    }

    private void initPreviewViews() {
        cameraLayout = (RelativeLayout) findViewById(R.id.rl_camera);
        // The preview is given a 4:3 portrait height from the screen width. For example, 1080 px
        // wide gives 1440 px tall.
        cameraLayout.getLayoutParams().height = 4 * DensityUtils.getScreenWidth(context) / 3;
        previewSurface = (SurfaceView) findViewById(R.id.sv_preview);
        if (DeviceUtils.hasICS()) {
            // Tap-to-focus is attached only on ICS and later, since it uses Camera.Area. Returning
            // true consumes every gesture on the preview. It returns false once the recorder has
            // been released and nulled by the settings dialog.
            previewSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (null == recorder) {
                        return false;
                    }
                    boolean result = true;
                    switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        focusAt(motionEvent);
                        break;
                    }
                    return result;
                }
            });
        }
        focusImage = (ImageView) findViewById(R.id.iv_focusing);
    }

    private void initWaveViews() {
        waveLayout = (FrameLayout) findViewById(R.id.fl_wave);
        // The audio waveform area is a square, one screen width on each side.
        waveLayout.getLayoutParams().height = DensityUtils.getScreenWidth(context);
        visualizerView = (VisualizerView) findViewById(R.id.vv_wave);
        visualizerView.setStyle(CommonUtils2.createVisualizerStyle(context));
    }

    private void initControlViews() {
        controlsLayout = (RelativeLayout) findViewById(R.id.rl_controls);
        // The controls get the height left after the square area, 93 dp of bars and the status
        // bar. For example, 1920 - 1080 - 279 (93 dp at 3x) - 72 gives 489 px. updateLayoutForMode
        // recomputes the same value for the non-stave layouts.
        controlsLayout.getLayoutParams().height = DensityUtils.getScreenHeight(context) - DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 93f) - statusBarHeight;
        controlsContainer = (LinearLayout) findViewById(R.id.ll_controls);
        controlButton = (ImageView) findViewById(R.id.iv_control);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onControl();
            }
        });
        countdownText = (TextView) findViewById(R.id.tv_count_down);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        // Nothing has been recorded yet, so there is nothing to delete. updateConfirmState and the
        // audio paths enable it later.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDelete();
            }
        });
        importButton = (ImageView) findViewById(R.id.iv_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onImport();
            }
        });
        confirmButton = (ImageView) findViewById(R.id.iv_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirm();
            }
        });
    }

    private void initProgressViews() {
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressView = (ProgressView) findViewById(R.id.pv_progress);
        // Teachers may record 10 minutes of video, everyone else 5. The minute text is zero-padded
        // below 10, giving "05:00" or "10:00".
        maxVideoDuration = accountManager.isTeacher() ? 10 * 60 * 1000 : 5 * 60 * 1000;
        progressView.setMaxDuration(maxVideoDuration);
        int minutes = maxVideoDuration / 60 / 1000;
        maxDurationText = minutes < 10 ? String.format("0%s:00", minutes) : String.format("%s:00", minutes);

        audioProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        // The audio limit is a fixed 10 minutes whatever the role, producing "10:00".
        maxAudioDuration = 10 * 60 * 1000;
        minutes = maxAudioDuration / 60 / 1000;
        maxAudioTimeText = minutes < 10 ? String.format("0%s:00", minutes) : String.format("%s:00", minutes);

        timeText = (TextView) findViewById(R.id.tv_time_tips);
        // The label starts with the video limit because the activity opens in video mode.
        timeText.setText(String.format("00:00/%s", maxDurationText));
    }

    private void initStaveViews() {
        // The "view stave" link and the banner exist only when at least one stave image was passed
        // in.
        hasStave = null != staveImages && staveImages.size() > 0;
        staveViewText = (TextView) findViewById(R.id.tv_view_stave);
        staveViewText.setVisibility(hasStave ? View.VISIBLE : View.GONE);
        staveViewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                staveVisible = true;
                updateLayoutForMode();
            }
        });
        staveLayout = (RelativeLayout) findViewById(R.id.rl_stave);
        bannerContainer = (LinearLayout) findViewById(R.id.ll_banner);
        if (hasStave) {
            // Builds a non-looping ConvenientBanner of the stave images, with a centred page
            // indicator. Tapping a page opens a full-screen popup at that same index.
            ConvenientBanner banner = new ConvenientBanner(context);
            banner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            banner.setCanLoop(false);
            banner.setPageIndicator(new int[]{R.drawable.btn_common_notclick1_hd, R.drawable.btn_common_normal_hd});
            banner.setcurrentitem(0);
            banner.setPages(new CBViewHolderCreator<ScanModeBannerHolder>() {

                @Override
                public ScanModeBannerHolder createHolder() {
                    return new ScanModeBannerHolder();
                }
            }, staveImages);
            final PictureDetailPopupWindow pictureDetailPopupWindow = new PictureDetailPopupWindow(this, staveImages);
            banner.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(int position) {
                    pictureDetailPopupWindow.showPage(position);
                    pictureDetailPopupWindow.show();
                }
            });
            // Clears the container before adding the banner, so only this one banner is shown.
            bannerContainer.removeAllViews();
            bannerContainer.addView(banner);
        }
        closeStaveButton = (ImageView) findViewById(R.id.iv_close_stave);
        closeStaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                staveVisible = false;
                updateLayoutForMode();
            }
        });
    }

    /**
     * Tap-to-focus: builds a rectangle the size of the touch contact around the touch point and
     * clamps its right and bottom to 1000 and its left and right to at least 0. It asks the
     * recorder to focus there with the maximum weight of 1000, then animates the focus ring near
     * the spot. It returns true only when the clamped rectangle is non-empty and focus was
     * requested.
     */
    private boolean focusAt(MotionEvent motionEvent) {
        boolean result = false;
        focusImage.setVisibility(View.GONE);
        
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        float touchMajor = motionEvent.getTouchMajor();
        float touchMinor = motionEvent.getTouchMinor();

        // Example: a touch at (300, 400) with a 40 by 30 contact gives left 280, top 385, right
        // 320, bottom 415.
        Rect touchRect = new Rect((int) (x - touchMajor / 2), (int) (y - touchMinor / 2), (int) (x + touchMajor / 2), (int) (y + touchMinor / 2));
        if (touchRect.right > 1000) {
            touchRect.right = 1000;
        }
        if (touchRect.bottom > 1000) {
            touchRect.bottom = 1000;
        }
        if (touchRect.left < 0) {
            touchRect.left = 0;
        }
        if (touchRect.right < 0) {
            touchRect.right = 0;
        }
        if (touchRect.left < touchRect.right && touchRect.top < touchRect.bottom) {
            ArrayList<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(touchRect, 1000);
            focusList.add(focusArea);

            boolean isSuccess = recorder.manualFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {
                    focusImage.setVisibility(View.GONE);
                }
            }, focusList);
            // The ring is hidden when the focus callback fires or when the request is refused at
            // once.
            if (!isSuccess) {
                focusImage.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focusImage.getLayoutParams();
            int width = DensityUtils.getScreenWidth(context);
            int imageWidth = DensityUtils.dp2px(context, 64f);
            // The ring's top-left is offset by half its 64 dp size. Horizontally it is held inside
            // the screen width; vertically only its bottom is held within one screen width.
            // Example: at 3x a left of 10 gives 10 - 96 = -86, which becomes 0.
            int left = touchRect.left - imageWidth / 2;
            int top = touchRect.top - imageWidth / 2;
            
            if (left < 0) {
                left = 0;
            } else if ((left + imageWidth) > width) {
                left = width - imageWidth;
            }
            if ((top + imageWidth) > width) {
                top = width - imageWidth;
            }

            lp.leftMargin = left;
            lp.topMargin = top;

            focusImage.setLayoutParams(lp);
            focusImage.setVisibility(View.VISIBLE);
            // The animation is loaded once and reused for later taps.
            if (null == focusAnimation) {
                focusAnimation = AnimationUtils.loadAnimation(context, R.anim.record_focus);
            }
            focusImage.startAnimation(focusAnimation);
            
            result = true;
        }

        return result;
    }

    /**
     * Removes the pending tick before stopping, so the 233 loop cannot reschedule itself. It
     * unlocks camera switching, and unlocks flash only on the back camera. It needs a non-null
     * recorder, which onPause checks before calling it.
     */
    private void stopVideoRecord() {
        if (handler.hasMessages(233)) {
            handler.removeMessages(233);
        }
        recorder.stopRecord();
        controlButton.setSelected(false);
        deleteButton.setEnabled(true);
        cameraCheckBox.setEnabled(frontCameraSupported);
        if (recorder.isFrontCamera()) {
            flashCheckBox.setEnabled(false);
        } else {
            flashCheckBox.setEnabled(flashSupported);
        }

        updateConfirmState();
    }

    /**
     * 根据当前录制时长更新按钮状态
     */
    private void updateConfirmState() {
        // Three bands by recorded length. With nothing recorded, import is shown. Under 3000 ms,
        // confirm is shown but disabled. At 3000 ms or more, it is enabled. Example: 2500 ms hides
        // import and shows a disabled confirm, with delete enabled.
        int duration = mediaObject == null ? 0 : mediaObject.getDuration();
        if (duration <= 0) {
            importButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else if (duration < 3000) {
            importButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
            deleteButton.setEnabled(true);
        } else {
            importButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Rebuilds the layout for the current mode and stave flag by editing layout params in place.
     * With the stave shown, a camera or controls block takes the top third, right-aligned, and the
     * progress view moves below it. Otherwise the camera fills the width and the controls anchor
     * to the bottom.
     */
    private void updateLayoutForMode() {
        switch (mode) {
        case AUDIO:
            cameraCheckBox.setVisibility(View.GONE);
            flashCheckBox.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);
            importButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            // Audio buttons follow the same 3 s minimum as video, but are based on the
            // handler-counted audioDuration.
            if (audioDuration >= 3000) {
                deleteButton.setEnabled(true);
                confirmButton.setEnabled(true);
            } else {
                deleteButton.setEnabled(false);
                confirmButton.setEnabled(false);
            }

            if (staveVisible) {
                cameraLayout.setVisibility(View.GONE);
                waveLayout.setVisibility(View.GONE);

                // In audio mode with the stave shown there is no camera, so the controls take the
                // full width at one third of the width tall. For example, 1080 px wide gives
                // controls 360 px tall.
                controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context);
                controlsLayout.getLayoutParams().height = DensityUtils.getScreenWidth(context) / 3;
                RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayout.setLayoutParams(controlsParams);
                controlsContainer.setPadding(0, 0, 0, 0);

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                progressParams.removeRule(RelativeLayout.ABOVE);
                progressParams.addRule(RelativeLayout.BELOW, R.id.rl_controls);
                progressView.setVisibility(View.GONE);
                audioProgressBar.setVisibility(View.VISIBLE);

                staveViewText.setVisibility(View.GONE);
                staveLayout.setVisibility(View.VISIBLE);
            } else {
                cameraLayout.setVisibility(View.GONE);
                waveLayout.setVisibility(View.VISIBLE);

                controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context);
                controlsLayout.getLayoutParams().height = DensityUtils.getScreenHeight(context) - DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 93f) - statusBarHeight;
                RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayout.setLayoutParams(controlsParams);
                // Adds 50 dp of top padding to the controls whenever stave images exist. The same
                // test appears in the picture and video branches.
                if (staveImages != null && staveImages.size() > 0) {
                    controlsContainer.setPadding(0, DensityUtils.dp2px(context, 50f), 0, 0);
                } else {
                    controlsContainer.setPadding(0, 0, 0, 0);
                }

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                progressParams.addRule(RelativeLayout.ABOVE, R.id.rl_controls);
                progressParams.removeRule(RelativeLayout.BELOW);
                progressView.setVisibility(View.GONE);
                audioProgressBar.setVisibility(View.VISIBLE);

                staveViewText.setVisibility(hasStave ? View.VISIBLE : View.GONE);
                staveLayout.setVisibility(View.GONE);
            }
            break;
        case PICTURE:
            cameraCheckBox.setVisibility(View.VISIBLE);
            flashCheckBox.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);
            importButton.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            timeText.setVisibility(View.GONE);

            if (staveVisible) {
                cameraLayout.setVisibility(View.VISIBLE);

                // The camera preview shrinks to a third of the width while keeping 4:3. For
                // example, 1080 px wide gives 360 by 480, and the controls get the remaining 720
                // px beside it.
                cameraLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context) / 3;
                cameraLayout.getLayoutParams().height = 4 * DensityUtils.getScreenWidth(context) / 3 / 3;
                waveLayout.setVisibility(View.GONE);

                controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context) / 3 * 2;
                controlsLayout.getLayoutParams().height = DensityUtils.getScreenWidth(context) / 3;
                RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayout.setLayoutParams(controlsParams);
                controlsContainer.setPadding(0, 0, 0, 0);

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                progressParams.removeRule(RelativeLayout.ABOVE);
                progressParams.addRule(RelativeLayout.BELOW, R.id.rl_controls);
                progressView.setVisibility(View.GONE);
                // Picture mode has no duration, so both the segment bar and the audio bar are
                // hidden.
                audioProgressBar.setVisibility(View.GONE);

                staveViewText.setVisibility(View.GONE);
                staveLayout.setVisibility(View.VISIBLE);
            } else {
                cameraLayout.setVisibility(View.VISIBLE);

                cameraLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context);
                cameraLayout.getLayoutParams().height = 4 * DensityUtils.getScreenWidth(context) / 3;
                waveLayout.setVisibility(View.GONE);

                controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context);
                controlsLayout.getLayoutParams().height = DensityUtils.getScreenHeight(context) - DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 93f) - statusBarHeight;
                RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayout.setLayoutParams(controlsParams);
                if (staveImages != null && staveImages.size() > 0) {
                    controlsContainer.setPadding(0, DensityUtils.dp2px(context, 50f), 0, 0);
                } else {
                    controlsContainer.setPadding(0, 0, 0, 0);
                }

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                progressParams.removeRule(RelativeLayout.BELOW);
                progressParams.addRule(RelativeLayout.ABOVE, R.id.rl_controls);
                progressView.setVisibility(View.GONE);
                audioProgressBar.setVisibility(View.GONE);

                staveViewText.setVisibility(hasStave ? View.VISIBLE : View.GONE);
                staveLayout.setVisibility(View.GONE);
            }
            break;
        default:
            cameraCheckBox.setVisibility(View.VISIBLE);
            flashCheckBox.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.VISIBLE);
            // Video button states come from updateConfirmState, which also copes with mediaObject
            // being null on the first call from initViews.
            updateConfirmState();
            timeText.setVisibility(View.VISIBLE);

            if (staveVisible) {
                cameraLayout.setVisibility(View.VISIBLE);

                cameraLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context) / 3;
                cameraLayout.getLayoutParams().height = 4 * DensityUtils.getScreenWidth(context) / 3 / 3;
                waveLayout.setVisibility(View.GONE);

                controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context) / 3 * 2;
                controlsLayout.getLayoutParams().height = DensityUtils.getScreenWidth(context) / 3;
                RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayout.setLayoutParams(controlsParams);
                controlsContainer.setPadding(0, 0, 0, 0);

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                progressParams.removeRule(RelativeLayout.ABOVE);
                progressParams.addRule(RelativeLayout.BELOW, R.id.rl_controls);
                progressView.setVisibility(View.VISIBLE);
                audioProgressBar.setVisibility(View.GONE);

                staveViewText.setVisibility(View.GONE);
                staveLayout.setVisibility(View.VISIBLE);
            } else {
                cameraLayout.setVisibility(View.VISIBLE);

                cameraLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context);
                cameraLayout.getLayoutParams().height = 4 * DensityUtils.getScreenWidth(context) / 3;
                waveLayout.setVisibility(View.GONE);

                controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(context);
                controlsLayout.getLayoutParams().height = DensityUtils.getScreenHeight(context) - DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 93f) - statusBarHeight;
                RelativeLayout.LayoutParams controlsParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
                controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayout.setLayoutParams(controlsParams);
                if (staveImages != null && staveImages.size() > 0) {
                    controlsContainer.setPadding(0, DensityUtils.dp2px(context, 50f), 0, 0);
                } else {
                    controlsContainer.setPadding(0, 0, 0, 0);
                }

                RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
                progressParams.removeRule(RelativeLayout.BELOW);
                progressParams.addRule(RelativeLayout.ABOVE, R.id.rl_controls);
                progressView.setVisibility(View.VISIBLE);
                audioProgressBar.setVisibility(View.GONE);

                staveViewText.setVisibility(hasStave ? View.VISIBLE : View.GONE);
                staveLayout.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * Uses the platform default theme, because -1 fails the theme > 0 test.
     */
    private ProgressDialog showProgressDialog(String title, String message) {
        return showProgressDialog(title, message, -1);
    }

    /**
     * Reuses one lazily created dialog. The theme applies only on the first creation, and a
     * non-empty title stays set for later calls that pass an empty one.
     */
    private ProgressDialog showProgressDialog(String title, String message, int theme) {
        if (progressDialog == null) {
            if (theme > 0) {
                progressDialog = new ProgressDialog(context, theme);
            } else {
                progressDialog = new ProgressDialog(context);
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
        }
        if (!StringUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Pauses the SDK rather than stopping it, so onControl can resume into the same files. Buttons
     * follow the 3 s rule. Any pending 234 tick is dropped, and a tick already queued would do
     * nothing anyway because it checks isPaused.
     */
    private void stopAudioRecord() {
        recognizeSdk.setPaused(true);
        controlButton.setSelected(false);
        if (audioDuration >= 3000) {
            deleteButton.setEnabled(true);
            confirmButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
            confirmButton.setEnabled(false);
        }
        if (handler.hasMessages(234)) {
            handler.removeMessages(234);
        }
    }

    /**
     * Pauses and then stops the SDK and takes the recognised notes. It estimates tempo and major
     * key and opens a score with them, gives each note a tick length, and then writes
     * rest-plus-note pairs. After a 2 s delay it saves the score and opens the audio preview, or
     * shows a failure toast.
     */
    private void generateScore() {
        showLoadingDialog("音频处理中...");

        stopAudioRecord();
        recognizeSdk.stopRecord();

        ArrayList<RecognizedNote> notes = recognizeSdk.getNotes();

        int estimatedTempo = NoteEstimator.estimateTempo(notes);
        // The estimated major key arrives as a semitone and is converted to a fifths count, which
        // createScore takes as its key argument.
        int semitone = NoteEstimator.estimateMajorKey(notes);
        int fifth = NoteEstimator.semitoneToFifths(semitone);

        // 根据估算的速度和调号创建曲谱
        recognizeSdk.createScore(estimatedTempo, tempo, fifth);

        notes = NoteEstimator.assignDurations(notes, estimatedTempo, tempo);

        int lastTimeVALUE = 0;
        for (int i = 0; i < notes.size(); i++) {
            RecognizedNote note = notes.get(i);
            // The rest before each note runs from the end of the last note actually added. A
            // correction note adds neither rest nor note, and leaves the end mark where it was.
            // E.g. last note ends at 480 and the next starts at 960: rest 480.
            int restDuration = note.position - lastTimeVALUE;
            if (!note.isCorrection) {
                recognizeSdk.addRest(restDuration);
                recognizeSdk.addNote(note.midiNote, note.ticks);
                lastTimeVALUE = note.position + note.ticks;
            }
        }

        // The save and launch run 2000 ms later on a new Handler bound to the calling thread's
        // looper, which is the main thread from both the tick and the click paths.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                int result = recognizeSdk.saveScore(scoreFilePath);
                // saveScore returning 0 is treated as success. Any other value keeps the user here
                // with an error toast.
                if (0 == result) {
                    Intent intent = new Intent(context, AudioPreviewActivity.class);
                    intent.putExtra("audioPath", audioFilePath);
                    intent.putExtra("scorePath", scoreFilePath);
                    // Clamps the duration to the limit because the tick loop overshoots by 500 ms.
                    // For example, 600500 is passed on as 600000.
                    intent.putExtra("duration", audioDuration > maxAudioDuration ? maxAudioDuration : audioDuration);
                    intent.putExtra("topicId", topicId);
                    intent.putExtra("topicName", topicName);
                    intent.putExtra("instrument", "");
                    intent.putExtra("staveType", "analog");
                    // from=233 and request code 236 identify this audio flow. The preview replying
                    // with result 233 discards the take through onDelete in onActivityResult.
                    intent.putExtra("from", 233);
                    intent.putExtra("toUserId", toUserId);
                    intent.putExtra("albumId", albumId);
                    intent.putExtra("toUserName", toUserName);
                    startActivityForResult(intent, 236);
                } else {
                    showCustomToast("曲谱保存失败");
                }
            }
        }, 2000);
    }

    /**
     * Formats audioDuration as zero-padded mm:ss against the audio limit. Example: 125000 ms gives
     * 2 minutes and 5 seconds, "02:05/10:00".
     */
    private void updateAudioTime() {
        int minutes = audioDuration / 60 / 1000;
        String minuteText = minutes < 10 ? String.format("0%s", minutes) : String.format("%s", minutes);
        int seconds = (audioDuration - minutes * 60 * 1000) / 1000;
        String secondText = seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds);
        timeText.setText(String.format("%s:%s/%s", minuteText, secondText, maxAudioTimeText));
    }

    /**
     * Same format for video, but the duration is first clamped to the limit. It needs mediaObject
     * to be non-null.
     */
    private void updateVideoTime() {
        int duration = mediaObject.getDuration();
        duration = duration > maxVideoDuration ? maxVideoDuration : duration;
        int minutes = duration / 60 / 1000;
        String minuteText = minutes < 10 ? String.format("0%s", minutes) : String.format("%s", minutes);
        int seconds = (duration - minutes * 60 * 1000) / 1000;
        String secondText = seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds);
        timeText.setText(String.format("%s:%s/%s", minuteText, secondText, maxDurationText));
    }

    /**
     * Takes the SDK singleton and feeds raw wave bytes to the visualizer. FFT data is ignored.
     */
    private void initRecognizer() {
        recognizeSdk = MusicRecognizeSDK.getInstance();
        recognizeSdk.setWaveListener(new WaveListener() {

            public void onFFt(byte[] bytes) {

            }

            @Override
            public void onWave(byte[] bytes) {
                if (visualizerView != null) {
                    // The visibility change is posted with runOnUiThread, while updateWave is
                    // called directly on whatever thread delivers the wave. onDelete hides the
                    // view, and the next wave callback shows it again.
                    if (visualizerView.getVisibility() == View.GONE) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                visualizerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    visualizerView.updateWave(bytes);
                }
            }
        });
    }

    /**
     * Makes the cache folder and a recorder whose output sits in a folder named by the current
     * time in milliseconds. It binds the preview surface and prefers the front camera when one
     * exists. The encode listener shows a spinner and, when encoding completes, hands the temp
     * video to MediaPreviewActivity under request 235.
     */
    private void initRecorder() {
        File outputDirectory = new File(VCamera.getVideoCachePath());
        if (!FileUtils.checkFile(outputDirectory)) {
            outputDirectory.mkdirs();
        }

        recorder = new MediaRecorderNative();
        String key = String.valueOf(System.currentTimeMillis());
        mediaObject = recorder.setOutputDirectory(key, VCamera.getVideoCachePath() + key);
        recorder.setSurfaceHolder(previewSurface.getHolder());

        frontCameraSupported = MediaRecorderBase.isSupportFrontCamera();
        // Turns the flash off before switching to the front camera, then locks the flash checkbox
        // while the front camera is active.
        if (frontCameraSupported) {
            if (flashCheckBox.isChecked()) {
                recorder.toggleFlashMode();
                flashCheckBox.setChecked(false);
            }
            if (!recorder.isFrontCamera()) {
                recorder.switchCamera();
            }
            flashCheckBox.setEnabled(false);
        } else {
            flashCheckBox.setEnabled(flashSupported);
        }
        cameraCheckBox.setEnabled(frontCameraSupported);

        recorder.setOnEncodeListener(new MediaRecorderBase.OnEncodeListener() {
            @Override
            public void onEncodeStart() {
                showProgressDialog("", getString(R.string.record_camera_progress_message));
            }

            @Override
            public void onEncodeProgress(int i) {

            }

            @Override
            public void onEncodeComplete() {
                dismissProgressDialog();
                Intent intent = new Intent(context, MediaPreviewActivity.class);
                // The preview receives the encoded temp file and the recorded duration in
                // milliseconds. A RESULT_OK reply finishes this activity with OK.
                intent.putExtra("videoPath", mediaObject.getOutputTempVideoPath());
                intent.putExtra("duration", mediaObject.getDuration());
                intent.putExtra("topicId", topicId);
                intent.putExtra("topicName", topicName);
                intent.putExtra("mode", MediaPreviewActivity.Mode.RECORD);
                intent.putExtra("toUserId", toUserId);
                intent.putExtra("albumId", albumId);
                intent.putExtra("toUserName", toUserName);
                startActivityForResult(intent, 235);
            }

            @Override
            public void onEncodeError() {
                dismissProgressDialog();
                showCustomToast(R.string.record_video_transcoding_faild);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Frees any existing filter parser before initialising it, so every resume starts with a
        // fresh one. onPause frees it again.
        UtilityAdapter.freeFilterParser();
        UtilityAdapter.initFilterParser();
        // The flash checkbox is reset on resume without toggling the recorder's own flash state.
        flashCheckBox.setChecked(false);
        if (recorder != null) {
            // Reopens the camera released in onPause. It is skipped once the settings dialog has
            // nulled the recorder.
            recorder.prepare();
        }
        progressView.setData(mediaObject);
    }

    @Override
    public void onPause() {
        // A started audio session is only paused here, so the take can be resumed later. A pending
        // countdown is cancelled and reset to idle.
        if (audioCountdown == -1) {
            stopAudioRecord();
        } else if (handler.hasMessages(236)) {
            handler.removeMessages(236);
            audioCountdown = 4;
        }
        // Video is stopped only while a recorder still exists. The countdown stays at -1, so the
        // next press records at once into the same media object.
        if (videoCountdown == -1 && recorder != null) {
            stopVideoRecord();
        } else if (handler.hasMessages(235)) {
            handler.removeMessages(235);
            videoCountdown = 4;
        }
        UtilityAdapter.freeFilterParser();
        if (recorder != null) {
            // Releases the camera every time the activity pauses. onResume prepares it again.
            recorder.release();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unlike onPause, a started audio session is fully stopped in the SDK before the activity
        // goes away.
        if (audioCountdown == -1) {
            stopAudioRecord();
            recognizeSdk.stopRecord();
        } else if (handler.hasMessages(236)) {
            handler.removeMessages(236);
            audioCountdown = 4;
        }
        // Stops orientation callbacks and closes any open spinner before the window is torn down.
        orientationListener.disable();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 233:
            if (resultCode == Activity.RESULT_OK && null != data) {
                // Reuses the picker's result intent, which holds the chosen video data, and
                // retargets it at ImportVideoActivity with the topic and recipient extras.
                data.setClass(context, ImportVideoActivity.class);
                data.putExtra("topicId", topicId);
                data.putExtra("topicName", topicName);
                data.putExtra("toUserId", toUserId);
                data.putExtra("albumId", albumId);
                data.putExtra("toUserName", toUserName);
                startActivityForResult(data, 234);
            }
            break;
        case 234:
        // An OK reply from import or video preview passes OK up to this activity's caller and
        // finishes.
        case 235:
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
            break;
        case 236:
            switch (resultCode) {
            case Activity.RESULT_OK:
                finish();
                break;
            // The audio preview's custom result 233 means discard. onDelete resets whatever mode
            // is current, which is the audio mode that launched the preview.
            case 233:
                onDelete();
                break;
            }
            break;
        case 237:
            if (resultCode == Activity.RESULT_OK && null != data && data.hasExtra("paths")) {
                // Each picked image is compressed on the shared app executor. pictureCount counts
                // every result, including failures. When it reaches the number picked, the
                // successful paths are joined with commas and published. Example: 3 picks with 1
                // failure publish "a,b" in the order the results arrived.
                ArrayList<String> paths = data.getStringArrayListExtra("paths");
                if (paths != null && paths.size() > 0) {
                    pictureCount = 0;
                    pictureList.clear();
                    for (int i = 0; i < paths.size(); i++) {
                        Uri originalUri = Uri.fromFile(new File(paths.get(i)));
                        BitmapCompressTask compressTask = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                            @Override
                            public void onResult(BitmapCompressTask.CompressBean compressBean) {
                                if (compressBean.path != null) {
                                    pictureList.add(compressBean.path);
                                }
                                pictureCount++;
                                if (pictureCount == paths.size()) {
                                    dismissLoadingDialog();
                                    if (pictureList.isEmpty()) {
                                        showCustomToast("图片处理失败");
                                        return;
                                    }
                                    WorkEntity workEntity = new WorkEntity();
                                    StringBuilder builder = new StringBuilder();
                                    for (String url : pictureList) {
                                        builder.append(url).append(",");
                                    }
                                    // Trims the trailing comma. The builder cannot be empty here
                                    // because an empty pictureList returned earlier.
                                    workEntity.setPictureArray(builder.substring(0, builder.length() - 1));
                                    workEntity.setTopicName(topicName);
                                    workEntity.setTopicId(topicId);
                                    workEntity.setToUserId(toUserId);
                                    workEntity.setToUserName(toUserName);
                                    workEntity.setAlbumId(albumId);
                                    Intent intent = new Intent(context, PublishActivity.class);
                                    intent.putExtra("data", workEntity);
                                    startActivity(intent);
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }
                        });
                        putAsyncTask(compressTask.executeOnExecutor(MusicApplication.executor, originalUri));
                        // Shows the loading dialog once for each picked image. It is dismissed
                        // only when the last result arrives.
                        showLoadingDialog("图片处理中");
                    }
                }
            }
            break;
        }
    }

    /**
     * Switches camera with the flash turned off first, so the torch does not stay on. Flash is
     * then locked on the front camera and allowed on the back camera when supported.
     */
    private void onCamera() {
        if (flashCheckBox.isChecked()) {
            recorder.toggleFlashMode();
            flashCheckBox.setChecked(false);
        }
        recorder.switchCamera();
        if (recorder.isFrontCamera()) {
            flashCheckBox.setEnabled(false);
        } else {
            flashCheckBox.setEnabled(flashSupported);
        }
    }

    private void onFlash() {
        recorder.toggleFlashMode();
    }

    /**
     * The control button's meaning depends on mode and countdown state. In audio, -1 toggles pause
     * and resume, 4 starts the countdown, and 1 to 3 does nothing. In video, -1 toggles recording
     * a segment, and 4 starts the countdown. In picture mode it takes a photo.
     */
    private void onControl() {
        switch (mode) {
        case AUDIO:
            if (audioCountdown == -1) {
                if (recognizeSdk.isPaused()) {
                    recognizeSdk.setPaused(false);
                    controlButton.setSelected(true);
                    deleteButton.setEnabled(false);
                    // Resuming restarts the 234 tick. Deleting is disabled while the take is
                    // running.
                    handler.sendEmptyMessage(234);
                } else {
                    stopAudioRecord();
                }
            } else if (audioCountdown == 4) {
                controlButton.setEnabled(false);
                handler.sendEmptyMessage(236);
            }
            break;
        case VIDEO:
            if (videoCountdown == -1) {
                if (controlButton.isSelected()) {
                    stopVideoRecord();
                } else {
                    // Starting again appends another segment to the same media object, so video
                    // builds up in parts.
                    startVideoRecord();
                }
            } else if (videoCountdown == 4) {
                controlButton.setEnabled(false);
                handler.sendEmptyMessage(235);
            }
            break;
        case PICTURE:
            // Only JPEG frames are saved. A non-JPEG format or a failed save leaves the user on
            // this screen with no message.
            recorder.takePicture(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] bytes, Camera camera) {
                    Camera.Parameters parameters = camera.getParameters();
                    if (parameters.getPictureFormat() == ImageFormat.JPEG) {
                        String path = savePictureToFile(bytes);
                        if (!TextUtils.isEmpty(path)) {
                            WorkEntity workEntity = new WorkEntity();
                            workEntity.setPictureArray(path);
                            workEntity.setTopicName(topicName);
                            workEntity.setTopicId(topicId);
                            workEntity.setToUserId(toUserId);
                            workEntity.setToUserName(toUserName);
                            workEntity.setAlbumId(albumId);
                            Intent intent = new Intent(context, PublishActivity.class);
                            intent.putExtra("data", workEntity);
                            startActivity(intent);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }
            });
            break;
        }
    }

    /**
     * In audio mode, discards the whole take: it stops the SDK, zeroes the time and progress, and
     * sets the countdown back to 4, so the next press makes new files. In video mode, it removes
     * only the last segment, and returns the countdown to idle only when no recorded time is left.
     */
    private void onDelete() {
        switch (mode) {
        case AUDIO:
            recognizeSdk.stopRecord();
            controlButton.setEnabled(true);
            controlButton.setSelected(false);
            deleteButton.setEnabled(false);
            confirmButton.setEnabled(false);
            visualizerView.setVisibility(View.GONE);
            audioDuration = 0;
            updateAudioTime();
            audioProgressBar.setProgress(0);
            audioCountdown = 4;
            break;
        case VIDEO:
            MediaObject.MediaPart part = mediaObject.getLastPart();
            if (part != null) {
                part.remove = false;
                mediaObject.removePart(part, true);
            }
            if (progressView != null) {
                progressView.invalidate();
            }

            // While segments remain, videoCountdown stays -1, so the next press records straight
            // away without counting down.
            if (mediaObject.getDuration() <= 0) {
                videoCountdown = 4;
            }
            updateConfirmState();
            updateVideoTime();
            break;
        case PICTURE:

            break;
        }
    }

    private void onImport() {
        Intent intent;
        switch (mode) {
        case AUDIO:
            break;
        case VIDEO:
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            startActivityForResult(intent, 233);
            break;
        case PICTURE:
            intent = PhotoWallActivity.createIntent(context, false, 0, 9);
            startActivityForResult(intent, 237);
            break;
        }
    }

    /**
     * Confirm in audio mode builds the score. In video mode it stops recording and starts
     * asynchronous encoding, whose listener in initRecorder continues the flow. The video tick
     * also calls this when the limit is hit.
     */
    private void onConfirm() {
        switch (mode) {
        case AUDIO:
            generateScore();
            break;
        case VIDEO:
            stopVideoRecord();
            recorder.startEncoding();
            break;
        case PICTURE:

            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Bypasses the default back handling. Audio stops any started take fully and leaves at
        // once. Video asks for confirmation when more than 1 ms is recorded, and deletes the media
        // on exit.
        switch (mode) {
        case AUDIO:
            if (audioCountdown == -1) {
                stopAudioRecord();
                recognizeSdk.stopRecord();
            }
            finish();
            break;
        case VIDEO:
            if (mediaObject != null && mediaObject.getDuration() > 1) {
                new AlertDialog.Builder(context).setTitle("提示").setMessage("确认放弃这段视频？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mediaObject.delete();
                        finish();
                    }
                }).setCancelable(false).show();
            } else {
                if (mediaObject != null) {
                    mediaObject.delete();
                }
                finish();
            }
            break;
        case PICTURE:
            finish();
            break;
        }
    }

    /**
     * Decodes the JPEG at reduced size, rotates it for the current camera and orientation, and
     * re-encodes it as quality 100 JPEG. The result goes to files/PictureTemp under a
     * millisecond-timestamp name with no extension. Any exception makes it return null.
     */
    private String savePictureToFile(byte[] bytes) {
        String path;
        String tempFolderPath = String.format("%s/PictureTemp", getFilesDir().getAbsoluteFile().getAbsolutePath());
        try {
            long timeStamp = System.currentTimeMillis();
            path = String.format("%s/%s", tempFolderPath, timeStamp);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int imgWidth = options.outWidth;
            int imgHeight = options.outHeight;
            int scaleX, scaleY, scale;
            // Chooses an integer shrink factor against a 720 by 1280 frame oriented like the
            // image. Example: 3264 by 2448 landscape gives 3264/1280 = 2 and 2448/720 = 3, so
            // scale is 3. A 640 by 480 image gives 0 and 0, so scale is 1.
            if (imgWidth < imgHeight) {
                scaleX = imgWidth / 720;
                scaleY = imgHeight / 1280;
            } else {
                scaleX = imgWidth / 1280;
                scaleY = imgHeight / 720;
            }
            if (scaleX >= scaleY && scaleX >= 1) {
                scale = scaleX;
            } else if (scaleY >= scaleX && scaleY >= 1) {
                scale = scaleY;
            } else {
                scale = 1;
            }
            options.inJustDecodeBounds = false;
            // BitmapFactory rounds a sample size that is not a power of two down to one, so a
            // scale of 3 decodes at half size.
            options.inSampleSize = scale;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            Bitmap srcBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

            int width = srcBitmap.getWidth();
            int height = srcBitmap.getHeight();

            Matrix matrix = new Matrix();
            // Uses the rotation chosen by the orientation listener for the active camera.
            // Filtering is on, set by the createBitmap flag.
            matrix.setRotate(recorder.isFrontCamera() ? frontRotation : backRotation);

            Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dstBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            File tempFolder = new File(tempFolderPath);
            if (!tempFolder.exists()) {
                tempFolder.mkdirs();
            }
            File file = new File(path);
            // Replaces any file that already has the same timestamp name before writing.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(baos.toByteArray());
            } finally {
                fileOutputStream.close();
            }
            baos.close();
            dstBitmap.recycle();
            srcBitmap.recycle();
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    /**
     * Asks the recorder for a new segment, then checks the camera or audio permission it reports.
     * If permission is missing, the permission dialog is shown. Otherwise the UI is locked into
     * recording state and the 233 tick loop starts. A null segment with permission granted changes
     * nothing.
     */
    private void startVideoRecord() {
        MediaObject.MediaPart part = recorder.startRecord();
        if (!recorder.isPermessioned()) {
            showPermissionDialog();
        } else if (part != null) {
            progressView.setData(mediaObject);
            controlButton.setEnabled(true);
            controlButton.setSelected(true);
            importButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            // Confirm stays disabled until the tick sees more than 3 s. Camera and flash changes
            // are locked while recording.
            confirmButton.setEnabled(false);
            deleteButton.setEnabled(false);
            cameraCheckBox.setEnabled(false);
            flashCheckBox.setEnabled(false);
            handler.sendEmptyMessage(233);
        }
    }

    /**
     * Non-cancelable dialog. Quit deletes the recorded media and leaves. Settings releases the
     * recorder and nulls it, so the touch handler, onResume and onPause skip it, and then opens
     * the app's settings page.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.help);
        builder.setMessage(R.string.string_help_text2);
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mediaObject != null) {
                    mediaObject.delete();
                }
                finish();
            }
        });
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (recorder != null) {
                    recorder.release();
                }
                recorder = null;
                openAppSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings() {
        // Opens the system app-details screen for this package through a "package:" URI.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
        startActivity(intent);
    }

    /**
     * Listeners are attached in the init*Views methods, so nothing further is wired here.
     */
    @Override
    protected void initEvents() {

    }
}
