/*
 * Records audio, shows its live waveform and turns the pitches the recognizer detects into a saved
 * score, then opens a preview of the take. initViews builds the views. Each onResume calls
 * setupRecognizer, which attaches the wave listener and resets the controls. A tap on the control
 * button starts a three-step count-down driven by handler message 234, which then starts recording
 * and a half-second progress tick on message 233. Pausing, deleting, leaving and exporting all
 * branch on countDown, which stays at -1 once recording has started. exportScore builds the score
 * from the recognized notes and saves it after a delay before starting AudioPreviewActivity.
 */
package com.jalritec.ychmusic.activity.creation.generate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.banner.ScanModeBannerHolder;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.AudioPreviewActivity;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.belsalor.sdk.MusicRecognizeSDK;
import com.belsalor.sdk.NoteEstimator;
import com.belsalor.sdk.RecognizedNote;
import com.belsalor.sdk.WaveListener;
import com.yixia.camera.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CreationAudioGenerateFragment extends BaseFragment {

    /**
     * The host activity, cast in initViews. It supplies the stave images, the stave-preview flag
     * and the topic passed to the preview.
     */
    private CreationContentGenerateActivity activity;

    private RelativeLayout topBar;
    private ImageView closeButton;
    private TextView titleView;

    private FrameLayout waveContainer;
    private VisualizerView visualizerView;

    private RelativeLayout controlsLayout;
    private LinearLayout controlsContainer;

    private ImageView controlButton;
    private TextView countDownView;
    private ImageView deleteButton;
    private ImageView confirmButton;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView timeTipView;

    private TextView viewStaveButton;

    private RelativeLayout staveLayout;
    private LinearLayout bannerContainer;
    private ImageView closeStaveButton;

    private MusicRecognizeSDK recognizer;
    private int recordSampleRate;

    /**
     * Milliseconds recorded in the current take. Each progress tick adds 500, and onDelete sets it
     * back to 0.
     */
    private int elapsedMillis;
    /**
     * Recording state: 4 means ready, 3 down to 1 means a count-down is running, and -1 means a
     * take has started, whether it is recording or paused.
     */
    private int countDown;
    private int timeSignature;
    private int maxDuration;
    private String maxTimeText;

    /**
     * A folder named audioTemp under the app's files directory, which holds the recordings and
     * scores.
     */
    private String tempDir;

    /**
     * Both paths get the same timestamp when recording starts, so a score file matches its
     * recording.
     */
    private String scorePath;
    private String recordPath;

    public static CreationAudioGenerateFragment newInstance() {
        Bundle args = new Bundle();
        CreationAudioGenerateFragment fragment = new CreationAudioGenerateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_creation_audio_generate, container, false);
    }

    @Override
    protected void initViews() {
        // Every view setup below runs only when the host activity is present. initStave needs it
        // for the stave images.
        this.activity = (CreationContentGenerateActivity) getActivity();
        if (this.activity != null) {
            tempDir = String.format("%s/audioTemp", mActivity.getFilesDir().getAbsoluteFile().getAbsolutePath());
            File tempDirFile = new File(tempDir);
            if (!tempDirFile.exists()) {
                tempDirFile.mkdirs();
            }

            // clean unused audio temp files when no work is saved
            List<WorkEntity> workEntities = DaoManager.getDaoSession(mActivity).getWorkEntityDao().loadAll();
            // A null list and an empty list both count as "no saved works", and either one clears
            // the temp folder.
            if (workEntities == null || workEntities.size() <= 0)
                FileUtils2.deleteDir(new File(tempDir), false);

            // initProgress sets maxTimeText, which updateTimeText uses during recording.
            initTopBar();
            initWave();
            initControls();
            initProgress();
            initStave();
        }
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {

    }

    /**
     * Sets up the recognizer and resets the recording controls.
     */
    private void setupRecognizer() {

        // The recognizer is a shared instance. Each call replaces its wave listener, so only this
        // fragment's visualizer receives waves.
        recognizer = MusicRecognizeSDK.getInstance();
        recognizer.setWaveListener(new WaveListener() {

            public void onFFt(byte[] raw) {
            }

            @Override
            public void onWave(final byte[] raw) {
                // The visibility change is posted to the UI thread, but updateWave is called
                // directly on the callback's thread. The visualizer appears with the first wave
                // after onDelete hides it.
                if (visualizerView != null) {
                    if (visualizerView.getVisibility() == View.GONE) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                visualizerView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    visualizerView.updateWave(raw);
                }
            }
        });

        // A recording that was paused when the fragment was left stays paused, with its controls.
        if (countDown == -1)
            return;

        // 600000 ms / 60000 = 10 minutes, which is not below 10, so the limit shows as "10:00" and
        // the tip reads "00:00/10:00".
        maxDuration = 600000;

        int mins = maxDuration / 60000;
        maxTimeText = mins < 10 ? String.format("0%s:00", mins) : String.format("%s:00", mins);
        timeTipView.setText(String.format("00:00/%s", maxTimeText));

        controlButton.setEnabled(true);
        controlButton.setSelected(false);

        deleteButton.setEnabled(false);
        confirmButton.setEnabled(false);

        // Runs on every onResume, so outside a recording the controls and countDown return to the
        // ready state each time the fragment is shown.
        countDown = 4;
    }

    private void initTopBar() {
        topBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
    }

    private void initWave() {
        waveContainer = (FrameLayout) findViewById(R.id.fl_wave);
        // The wave area is made square, with its height set to the screen width.
        int heightWidth = DensityUtils.getScreenWidth(mActivity);

        waveContainer.getLayoutParams().height = heightWidth;

        visualizerView = (VisualizerView) findViewById(R.id.vv_wave);
        visualizerView.setStyle(CommonUtils2.createVisualizerStyle(mActivity));
    }

    private void initControls() {
        controlsLayout = (RelativeLayout) findViewById(R.id.rl_controls);
        controlsContainer = (LinearLayout) findViewById(R.id.ll_controls);

        controlButton = (ImageView) findViewById(R.id.iv_control);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onControl();
            }
        });

        countDownView = (TextView) findViewById(R.id.tv_count_down);

        deleteButton = (ImageView) findViewById(R.id.iv_delete);
        // Delete stays disabled until a paused take reaches 3000 ms, as set in pauseRecording.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelete();
            }
        });

        confirmButton = (ImageView) findViewById(R.id.iv_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    private void initProgress() {
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        timeTipView = (TextView) findViewById(R.id.tv_time_tips);

        maxDuration = 600000;

        int mins = maxDuration / 60000;
        maxTimeText = mins < 10 ? String.format("0%s:00", mins) : String.format("%s:00", mins);
        timeTipView.setText(String.format("00:00/%s", maxTimeText));
    }

    private void initStave() {
        // The button and the banner depend on whether the activity holds at least one stave image.
        boolean hasStaves = activity.getStaveImages() != null && activity.getStaveImages().size() > 0;

        viewStaveButton = (TextView) findViewById(R.id.tv_view_stave);
        viewStaveButton.setVisibility(hasStaves ? View.VISIBLE : View.GONE);
        viewStaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setStavePreviewOpened(true);
                updateLayout();
            }
        });

        staveLayout = (RelativeLayout) findViewById(R.id.rl_stave);
        viewStaveButton.setVisibility(View.GONE);
        bannerContainer = (LinearLayout) findViewById(R.id.ll_banner);
        if (hasStaves) {
            // A non-looping banner of the stave images. Tapping a page opens the full-size popup
            // at that same page.
            ConvenientBanner scanBanner = new ConvenientBanner<>(mActivity);
            scanBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            scanBanner.setCanLoop(false);
            scanBanner.setPageIndicator(new int[]{R.drawable.btn_common_notclick1_hd, R.drawable.btn_common_normal_hd});
            scanBanner.setcurrentitem(0);
            scanBanner.setPages(
                    new CBViewHolderCreator<ScanModeBannerHolder>() {
                        @Override
                        public ScanModeBannerHolder createHolder() {
                            return new ScanModeBannerHolder();
                        }
                    }, activity.getStaveImages());

            final PictureDetailPopupWindow pictureDetailPopupWindow = new PictureDetailPopupWindow(mActivity, activity.getStaveImages());
            scanBanner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    pictureDetailPopupWindow.showPage(position);
                    pictureDetailPopupWindow.show();
                }
            });

            bannerContainer.removeAllViews();
            bannerContainer.addView(scanBanner);
        }
        closeStaveButton = (ImageView) findViewById(R.id.iv_close_stave);
        // Both the open and close buttons set the activity's flag and then let updateLayout
        // rebuild the layout from it.
        closeStaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setStavePreviewOpened(false);
                updateLayout();
            }
        });
    }

    /**
     * The handler is created with the fragment, so it uses the looper of that thread. The messages
     * and the posted export all run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 233:// recording progress tick
                    // A paused recognizer ends the chain of ticks here. onControl sends 233 again
                    // when recording resumes.
                    if (!recognizer.isPaused()) {
                        // Confirm becomes available once the take reaches 3 seconds, which is the
                        // same threshold pauseRecording uses.
                        confirmButton.setEnabled(elapsedMillis >= 3000);

                        // The elapsed time is scaled to parts of 10000 of the limit, with the
                        // product taken as a long to avoid overflow. For example, 150000 ms *
                        // 10000 / 600000 = 2500.
                        progressBar.setProgress((int) ((long) elapsedMillis * 10000 / maxDuration));
                        updateTimeText();

                        // Ticks continue while elapsedMillis is at most 600000, so the last
                        // increment reaches 600500 and the next tick exports the score
                        // automatically.
                        if (elapsedMillis <= maxDuration) {
                            elapsedMillis += 500;
                            handler.sendEmptyMessageDelayed(233, 500);
                        } else {
                            exportScore();
                        }
                    }
                    break;
                case 234:// count down before recording
                    // Starting from 4, the first message shows "3", then "2" and "1" at one-second
                    // steps, and the fourth message reaches 0 and starts recording, about 3
                    // seconds after the tap.
                    countDown--;
                    if (countDown <= 0) {

                        // When the activity is finishing, recording does not start and countDown
                        // stays at 0.
                        if (!activity.isFinishing()) {
                            countDownView.setText("");
                            // Setting -1 here marks the take as started for every other method.
                            countDown = -1;

                            controlButton.setEnabled(true);
                            controlButton.setSelected(true);

                            // start recording
                            long timestamp = System.currentTimeMillis();
                            recordPath = String.format("%s/MyRecordFile%s", tempDir, timestamp);
                            scorePath = String.format("%s/MyRecognizeXML%s", tempDir, timestamp);

                            recognizer.startRecord(recordPath, recordSampleRate);
                            // The first tick is sent right away, and later ticks reschedule
                            // themselves every 500 ms.
                            sendEmptyMessage(233);
                        }
                    } else {
                        countDownView.setText(String.format("%s", countDown));
                        handler.sendEmptyMessageDelayed(234, 1000);
                    }
                    break;
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 233 is the preview started by exportScore. RESULT_OK closes the whole activity.
        // A result code of 233 discards the take through onDelete, which resets the controls for a
        // new recording.
        switch (requestCode) {
            case 233:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        mActivity.finish();
                        break;
                    case 233:
                        onDelete();
                        break;
                }
                break;
        }
    }

    public void exit() {
        // An active take is paused and stopped before the activity finishes. A count-down or the
        // ready state needs no recorder cleanup.
        if (countDown == -1) {
            pauseRecording();
            recognizer.stopRecord();
        }

        mActivity.finish();
    }

    @Override
    public void onPause() {
        Log.d("YinYueBaTag", "onPauseAudio");

        // An active take is paused, not stopped, so setupRecognizer's early return keeps it and
        // its controls on resume.
        if (countDown == -1)
            pauseRecording();
        // a count-down in progress is stopped, and onResume starts it again
        handler.removeMessages(234);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("YinYueBaTag", "onResumeAudio");

        boolean hasStaves = activity.getStaveImages() != null && activity.getStaveImages().size() > 0;
        if (hasStaves)
            updateLayout();

        // the control is disabled only while a count-down runs
        boolean countingDown = countDown != -1 && !controlButton.isEnabled();
        // setupRecognizer sets countDown back to 4 and enables the control, so onControl then runs
        // the count-down again from the start.
        setupRecognizer();
        if (countingDown)
            onControl();
    }

    /**
     * Leaving the current layout pauses an active take, or cancels a running count-down and
     * returns to the ready value 4. When the wave is not shown, recording is also stopped.
     */
    public void changeLayout(boolean showWave) {
        Log.d("YinYueBaTag", "changeLayoutAudio");

        if (countDown == -1) {
            pauseRecording();
        } else {
            if (handler.hasMessages(234))
                handler.removeMessages(234);

            countDown = 4;
        }

        if (!showWave)
            recognizer.stopRecord();
    }

    @Override
    public void onDestroy() {
        if (countDown == -1) {
            pauseRecording();
            recognizer.stopRecord();
        }
        // the score export's delayed preview does not outlive the fragment
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * During a take, the button toggles between pause and resume. In the ready state, it starts
     * the count-down and disables itself. Values 3 to 1 fall through with no effect.
     */
    private void onControl() {
        if (countDown == -1) {
            if (recognizer.isPaused()) {
                recognizer.setPaused(false);
                controlButton.setSelected(true);

                // Delete is blocked while recording and becomes available again only on pause.
                deleteButton.setEnabled(false);
                handler.sendEmptyMessage(233);
            } else {
                pauseRecording();
            }
        } else if (countDown == 4) {
            controlButton.setEnabled(false);
            handler.sendEmptyMessage(234);
        }
    }

    /**
     * Pausing leaves the recording file open. Delete and confirm become available only when the
     * take has at least 3000 ms, so shorter takes cannot be exported or discarded from the pause
     * state.
     */
    private void pauseRecording() {
        recognizer.setPaused(true);
        controlButton.setSelected(false);

        if (elapsedMillis >= 3000) {
            deleteButton.setEnabled(true);
            confirmButton.setEnabled(true);
        } else {
            deleteButton.setEnabled(false);
            confirmButton.setEnabled(false);
        }

        // Removing the pending tick keeps the progress from advancing while paused.
        if (handler.hasMessages(233))
            handler.removeMessages(233);
    }

    /**
     * Stops the recorder and returns every control, the timer and the progress bar to the ready
     * state. Setting countDown to 4 lets the next tap start a new count-down.
     */
    private void onDelete() {
        recognizer.stopRecord();

        controlButton.setEnabled(true);
        controlButton.setSelected(false);

        deleteButton.setEnabled(false);
        confirmButton.setEnabled(false);
        visualizerView.setVisibility(View.GONE);

        elapsedMillis = 0;
        updateTimeText();

        progressBar.setProgress(0);
        countDown = 4;
    }

    private void onConfirm() {
        exportScore();
    }

    private void exportScore() {
        // The recording is paused and stopped before the notes are read, so no samples are added
        // while the score is built.
        showLoadingDialog("\u97f3\u9891\u5904\u7406\u4e2d...");

        pauseRecording();
        recognizer.stopRecord();
        ArrayList<RecognizedNote> notes = recognizer.getNotes();
        // Tempo and the major key are estimated from the raw notes. The key's semitone is
        // converted to a count of fifths for createScore.
        int tempo = NoteEstimator.estimateTempo(notes);
        int rhythm = NoteEstimator.semitoneToFifths(NoteEstimator.estimateMajorKey(notes));

        recognizer.createScore(tempo, timeSignature, rhythm);
        // Durations are assigned using the estimated tempo, so note.position and note.ticks are in
        // the score's time units.
        ArrayList<RecognizedNote> rhythmsNotes = NoteEstimator.assignDurations(notes, tempo, timeSignature);
        int previousEndPosition = 0;
        for (int i = 0; i < rhythmsNotes.size(); i++) {
            RecognizedNote note = rhythmsNotes.get(i);
            // The rest is the gap since the previous note ended, in the units of note.position. For
            // example, a note ending at 480 and the next starting at 960 gives 480. addRest is
            // called for every note added, including zero gaps, but not for correction entries.
            int rest = note.position - previousEndPosition;

            if (!note.isCorrection) {
                recognizer.addRest(rest);
                int pitch = note.midiNote;
                int temp = note.ticks;
                recognizer.addNote(pitch, temp);
                // Correction entries leave previousEndPosition unchanged, so the gap before the next
                // real note is counted from the last real note.
                previousEndPosition = note.position + note.ticks;
            }
        }

        // save the score after a short delay, then open the preview
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                int status = recognizer.saveScore(scorePath);
                // A status of 0 opens the preview with request 233, which is handled in
                // onActivityResult. Any other status shows a toast and keeps the take.
                if (status == 0) {
                    Intent itent = new Intent(mActivity, AudioPreviewActivity.class);
                    itent.putExtra("audioPath", recordPath);
                    itent.putExtra("scorePath", scorePath);
                    // The duration is capped at the limit because the last tick can push
                    // elapsedMillis 500 ms past it.
                    itent.putExtra("duration", elapsedMillis > maxDuration ? maxDuration : elapsedMillis);
                    itent.putExtra("topicId", activity.getTopicId());
                    itent.putExtra("topicName", activity.getTopicName());
                    itent.putExtra("instrument", "");
                    itent.putExtra("staveType", "analog");
                    itent.putExtra("from", 233);
                    startActivityForResult(itent, 233);
                } else {
                    showCustomToast("\u66f2\u8c31\u4fdd\u5b58\u5931\u8d25");
                }
            }
        }, 2000);
    }

    /**
     * Formats the elapsed time as minutes and seconds against the limit. For example, 75500 ms
     * gives min 1 and sec (75500 - 60000) / 1000 = 15, so the tip shows "01:15/10:00".
     */
    private void updateTimeText() {
        int min = elapsedMillis / 60000;
        String minText = min < 10 ? String.format("0%s", min) : String.format("%s", min);
        int sec = (elapsedMillis - min * 60 * 1000) / 1000;
        String secText = sec < 10 ? String.format("0%s", sec) : String.format("%s", sec);
        timeTipView.setText(String.format("%s:%s/%s", minText, secText, maxTimeText));
    }

    /**
     * With the stave preview open, the wave is hidden, the controls shrink to a strip one third of
     * the screen width in height below the top bar, and the progress moves below the controls.
     * Otherwise the wave returns, the controls fill the space below the progress bar, and the
     * progress sits under the wave.
     */
    private void updateLayout() {
        if (activity.isStavePreviewOpened()) {  // stave preview shown
            waveContainer.setVisibility(View.GONE);

            controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity);
            controlsLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity) / 3;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.BELOW, R.id.rl_top_bar);
            controlsLayout.setLayoutParams(params);

            controlsContainer.setPadding(0, 0, 0, 0);

            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
            progressParams.addRule(RelativeLayout.BELOW, R.id.rl_controls);

            viewStaveButton.setVisibility(View.GONE);
            staveLayout.setVisibility(View.VISIBLE);
        } else {  // wave shown
            waveContainer.setVisibility(View.VISIBLE);

            controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity);
            controlsLayout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.rl_progress);
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            controlsLayout.setLayoutParams(params);
            controlsContainer.setPadding(0, DensityUtils.dip2px(mActivity, 50), 0, 0);

            RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progressLayout.getLayoutParams();
            progressParams.addRule(RelativeLayout.BELOW, R.id.fl_wave);

            viewStaveButton.setVisibility(View.VISIBLE);
            staveLayout.setVisibility(View.GONE);
        }
    }
}
