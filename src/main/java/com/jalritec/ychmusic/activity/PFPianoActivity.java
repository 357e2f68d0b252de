/*
 * Runs an on-screen piano whose keys play through a MIDI synthesizer, with a Bluetooth piano able
 * to press the same keys and report its key count. Key events reach keyPressed, which turns a key
 * id and the current octave into a MIDI note and sounds it. While recording, keyPressed also pairs
 * each press with its release and hands the timed note to the score manager, while an audio
 * recording runs alongside. A horizontal strip above the keys selects the octave: scroll
 * callbacks, touch release and a 100 ms polling task snap its position to a multiple of keyWidth
 * and derive octave from that position. A recording starts from the rhythm dialog and ends at the
 * record button, the ten-minute limit or exit, and a successful score save opens the playback
 * screen.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalritec.api.PFInterface;
import com.jalritec.blepiano.BluetoothDeviceDialog;
import com.jalritec.blepiano.PianoConnector;
import com.jalritec.common.CourseScrollView;
import com.jalritec.common.SimpleAdapter;
import com.jalritec.common.VerticalScrollView;
import com.jalritec.common.OnScrollListener;
import com.jalritec.musicscore.MusicScoreManager;
import com.jalritec.record.RecordManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.util.PermissionUtil;
import com.jalritec.ychmusic.activity2.record.PFRecordDisplayActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.twobard.pianoview.Piano;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.billthefarmer.mididriver.MidiDriver;

/**
 * Serves as its own touch, scroll, Bluetooth-connector, piano-key and MIDI-start listener, so the
 * octave, scroll and recording fields below are shared by all of those callbacks.
 */
public class PFPianoActivity extends BaseActivity implements View.OnTouchListener, BluetoothDeviceDialog.ConnectorListener,
        OnScrollListener, Piano.PianoKeyListener, MidiDriver.OnMidiStartListener {
    
    private ArrayList<ImageView> cellImages = new ArrayList<ImageView>();
    private ArrayList<ImageView> cellImagesBackup = new ArrayList<ImageView>();

    /**
     * Application data directory read from PackageInfo in onCreate; the SoundFont, the audio file
     * and the saved score are all placed under its files folder.
     */
    private String appDataDir;

    private RelativeLayout relativeLayout = null;
    private Piano piano = null;
    private ImageButton exitButton = null;

    private MidiDriver midiDriver;

    private View recordLayout = null;
    private TextView recordText = null;
    private TextView endText = null;

    private String recordFileName = "MyPianoRecordFile";
    /**
     * Full audio path built in onCreate; because the name is fixed, every recording is given this
     * same path.
     */
    private String recordFilePath = "";
    /**
     * True from startRecording until a stop; it gates the timer's label updates and note capture
     * in keyPressed.
     */
    private boolean recording = false;

    private Timer timer = null;

    private int rhythmType = 0;
    /**
     * Press time in seconds, keyed by MIDI note number and held until that note's release arrives.
     */
    private HashMap<Integer, Float> noteStartTimes = new HashMap<Integer, Float>();
    /**
     * Milliseconds since recordStartTime, refreshed on each display tick and once more at stop; it
     * becomes the duration extra.
     */
    private long elapsedMillis;
    private long recordStartTime;

    private CourseScrollView keysScroll = null;
    private LinearLayout keysLayout = null;
    /**
     * Octave currently mapped onto the keys. With octaveSpan 2 it runs from 5 at strip offset 0
     * down to 0 at offset 5 keyWidths, and it starts at 2.
     */
    private int octave = 2;
    /**
     * One seventh of the screen width, set in onCreate; the strip moves one keyWidth per octave.
     */
    private float keyWidth = 0;
    private float oldScrollX;
    /**
     * Last x reported by onScrollChanged, read by endTouch and snapToNearestOctave to find the
     * nearest octave.
     */
    private float scrollX;
    /**
     * True while a finger is down, which stops onScrollChanged from snapping under the user's
     * finger.
     */
    private boolean touching = false;

    private int[] rhythmIcons = new int[]{
            R.drawable.btn_free_42_hd,
            R.drawable.btn_free_43_hd,
            R.drawable.btn_free_44_hd,
            R.drawable.btn_free_86_hd
    };

    private String[] rhythmLabels = new String[]{
            "",
            "",
            "",
            ""
    };

    private int keyCount;
    /**
     * Whole octaves on the connected piano, keyCount / 12. It sets the strip cell widths and the
     * number of snap positions, 8 - octaveSpan.
     */
    private int octaveSpan = 2; //跨八度音

    private PianoConnector pianoConnector;

    /**
     * Set by the first key command, so the total key count is requested only once.
     */
    private boolean totalKeysFetched = false;
    /**
     * When true, a key-count report no longer resizes the Piano view, and presses are dropped
     * while octave is above octaveSpan.
     */
    private boolean keyCountFixed = false;      //check whether key start note is fixed


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only tracks whether a finger is down and snaps on release; returning false leaves the
        // scrolling itself to the scroll view.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                beginTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                endTouch(event);
                break;
            default:
                break;
        }
        return false;
    }

    private void beginTouch(MotionEvent event) {
        touching = true;
    }

    private void trackTouchMove(MotionEvent event) {
        float dx = oldScrollX - event.getX();
    }

    private void endTouch(MotionEvent event) {
        touching = false;

        Log.i("PFPianoActivity", "onTouchEnd");

        // Rounds scrollX to the nearest multiple of keyWidth. For example, with keyWidth 100 and
        // scrollX 140, i = 1 matches (40 < 50), so the strip jumps to 100 and octave = 7 - 2 - 1 =
        // 4 with octaveSpan 2.
        for (int i = 0; i < 6 - (octaveSpan - 2); i++) {
            float distance = i * keyWidth;
            if (Math.abs(scrollX - distance) < keyWidth / 2) {
                keysScroll.setScrollX((int)(i * keyWidth));
                octave = 7 - octaveSpan - i;
                piano.setOctaveNum(octave);
                piano.invalidate();
                break;
            }
        }
    }

    @Override
    public void onScrollChanged(CourseScrollView scrollView, int x, int y, int oldx, int oldy) {
        Log.i("PFPianoActivity", "x = " + x + ", y = " + y + ", oldx = " + oldx + ", oldy = " + oldy);
        oldScrollX = oldx;
        scrollX = x;

        // A step under 2 px means the scroll has nearly stopped; the strip is snapped only then,
        // and only when no finger is down.
        if (Math.abs(oldx - x) < 2) {
            scrollView.clearAnimation();

            if (!touching) {
                for (int i = 0; i < 6 - (octaveSpan - 2); i++) {
                    // Tests against the centre of each cell. With keyWidth 100, x = 130 is 20 from
                    // 150, so the strip glides to 100 and octave becomes 4; x = 40 glides to 0 and
                    // gives octave 5.
                    float distance = i * keyWidth + keyWidth / 2;
                    if (Math.abs(x - distance) < keyWidth / 2) {
                        scrollView.smoothScrollTo((int)(i * keyWidth), y);
                        octave = 7 - octaveSpan - i;
                        piano.setOctaveNum(octave);
                        piano.invalidate();
                    }
                }
            }
        }
    }

    @Override
    public void onScrollChanged(VerticalScrollView scrollView, int x, int y, int oldx, int oldy) {
    }

    @Override
    public void onJConnected() {
        // Swaps the connect button image to show the link state.
        findViewById(R.id.btn_piano_connect).setBackgroundResource(R.drawable.btn_yilianjie);
    }

    @Override
    public void onJDisconnected(int i) {
        findViewById(R.id.btn_piano_connect).setBackgroundResource(R.drawable.btn_weilianjie);
    }

    @Override
    public void onJCommand(int cmd, int velocity, int press) {
        // Commands 1..132 are key events for notes 0..131 (cmd - 1); a non-zero press means key
        // down.
        if (cmd <= 132 && cmd >= 1)
        {
            float velocityRate = 0.5f;
            int note = cmd - 1;

            boolean pressed = (press != 0);

            // The first key event, pressed or not, sends the key-count request; the answer arrives
            // later as command 150.
            if (!totalKeysFetched) {
                totalKeysFetched = true;
                pianoConnector.getTotalKeyNum();
            } else if (keyCountFixed && octave > octaveSpan &&
                    octaveSpan > 0 && pressed) {
                //exceed available range.
                return;
            }

            velocityRate = (float) (0.5 + (float) velocity / 255 * 0.5);

            // The note goes to the Piano view rather than straight to the synthesizer.
            if (pressed) {
                piano.handleLePianoKeyDown(note);
            } else {
                piano.handleLePianoKeyUp(note);
            }
        }
        else if (cmd == 150) {
            // Command 150 carries the key count in velocity; for example, 61 gives octaveSpan 5
            // and 49 gives 4, and the strip is rebuilt to match.
            if (!keyCountFixed) {
                piano.setKey_count(velocity);
                piano.setPianoKeyListener(this);
            }

            keyCount = velocity;
            octaveSpan = keyCount / 12;
            piano.invalidate();

            refreshKeyLayout();
        }
        else if (cmd == 133) {
            // Command 133 sends twice the received value as pitch, so 64 becomes 128; command 134
            // passes modulation through unchanged.
            midiDriver.pitch(velocity * 2);
        }
        else if (cmd == 134) {
            midiDriver.mod(velocity);
        }
    }

    /**
     * Rebuilds the three strip cells: two outer cells of (7 - octaveSpan) sevenths of the screen
     * width around a middle cell of octaveSpan sevenths. With octaveSpan 2 that is 5, 2 and 5
     * sevenths, the same layout initViews builds. The widths use integer division, so a 1080 px
     * screen gives sevenths of 154 px.
     */
    private void refreshKeyLayout() {
        keysLayout.removeAllViews();

        View firstPart = LayoutInflater.from(this).inflate(R.layout.layout_piano_scroll, null, false);
        firstPart.setLayoutParams(new RelativeLayout.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth() / 7 * (7 - octaveSpan), RelativeLayout.LayoutParams.MATCH_PARENT));
        ImageView image = (ImageView) firstPart.findViewById(R.id.scroll_cell);
        image.setBackgroundResource(R.drawable.pic_zhezao);
        keysLayout.addView(firstPart);

        View secondPart = LayoutInflater.from(this).inflate(R.layout.layout_piano_scroll, null, false);
        secondPart.setLayoutParams(new RelativeLayout.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth() / 7 * octaveSpan, RelativeLayout.LayoutParams.MATCH_PARENT));
        image = (ImageView) secondPart.findViewById(R.id.scroll_cell);
        image.setBackgroundResource(R.drawable.pic_zhezao0);
        keysLayout.addView(secondPart);

        View thirdPart = LayoutInflater.from(this).inflate(R.layout.layout_piano_scroll, null, false);
        thirdPart.setLayoutParams(new RelativeLayout.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth() / 7 * (7 - octaveSpan), RelativeLayout.LayoutParams.MATCH_PARENT));
        image = (ImageView) thirdPart.findViewById(R.id.scroll_cell);
        image.setBackgroundResource(R.drawable.pic_zhezao);
        keysLayout.addView(thirdPart);
    }

    /**
     * Uses the same rounding as endTouch but does not move the strip; it only derives octave from
     * where the strip currently sits, so polling keeps octave in step with the strip.
     */
    private void snapToNearestOctave() {
        for (int i = 0; i < 6 - (octaveSpan - 2); i++) {
            float distance = i * keyWidth;
            if (Math.abs(scrollX - distance) < keyWidth / 2) {
                octave = 7 - octaveSpan - i;
                piano.setOctaveNum(octave);
                piano.invalidate();
                break;
            }
        }
    }

    /**
     * Created with the activity on the main thread, so the what = 1 ticks sent from the Timer
     * thread update the time label on the UI thread; ticks that arrive after a stop are ignored
     * through recording.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (recording) {
                        updateRecordTime();
                    }
                    break;
            }
        }
    };

    @Override
    public void onMidiStart() {
        // Loads the SoundFont only after the driver reports it has started, which is why the
        // listener is set before start() in onCreate.
        midiDriver.sfload(appDataDir + "/files/merlin_gold.sf2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;

        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // dataDir from the installed package is the root for every file this screen writes or
        // loads.
        appDataDir = info.applicationInfo.dataDir;
        recordFilePath = appDataDir + "/files/" + recordFileName;

        midiDriver = new MidiDriver();

        midiDriver.setOnMidiStartListener(this);

        setContentView(R.layout.activity_piano);

        // Computed before initViews because the delayed initial scroll and all the snapping depend
        // on it.
        keyWidth = (getWindowManager().getDefaultDisplay().getWidth() / 7);

        initViews();
        // The connector is created here, after the views; onStart then calls autoConnect on it.
        initEvents();

        midiDriver.start();
    }

    @Override
    protected void initViews() {
        piano = (Piano) findViewById(R.id.piano_keys);

        // Starts as a 24-key view at octave 2 until a Bluetooth piano reports its own key count.
        piano.setOctaveNum(octave);
        piano.setKey_count(24);
        piano.setPianoKeyListener(this);
        piano.invalidate();

        exitButton = (ImageButton) findViewById(R.id.exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("PFPianoActivity", "exit");

                // Leaving mid-recording stops the audio and the timer but does not call
                // saveRecording, so nothing is passed on.
                if (recording) {
                    RecordManager.getInstance().stopRecord();
                    recording = false;

                    recordText.setText("创作成谱");
                    timer.cancel();
                    endText.setVisibility(View.INVISIBLE);
                    timer.cancel();
                }
                finish();
            }
        });

        // 帮助
        findViewById(R.id.btn_piano_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // 蓝牙连接
        findViewById(R.id.btn_piano_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a device scan; connection results come back through onJConnected and
                // onJDisconnected.
                pianoConnector.scan();
            }
        });

        findViewById(R.id.btn_piano_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WebViewActivity.buildIntent(PFPianoActivity.this, PFInterface.devicePianoUrl());
                startActivity(intent);
            }
        });

        recordLayout = findViewById(R.id.record_layout);
        recordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });
        recordText = (TextView) findViewById(R.id.record_text);

        endText = (TextView) findViewById(R.id.end_text);
        endText.setVisibility(View.INVISIBLE);

        keysScroll = (CourseScrollView) findViewById(R.id.keys_scroll);
        keysScroll.setSmoothScrollingEnabled(false);
        keysScroll.setScrollViewListener(this);
        keysScroll.setOnTouchListener(this);
        keysLayout = (LinearLayout)keysScroll.findViewById(R.id.keys_layout);

        // Initial strip for octaveSpan 2: cells of 5, 2 and 5 sevenths of the screen width,
        // matching what refreshKeyLayout builds for that span.
        View firstPart = LayoutInflater.from(this).inflate(R.layout.layout_piano_scroll, null, false);
        firstPart.setLayoutParams(new RelativeLayout.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth() / 7 * 5, RelativeLayout.LayoutParams.MATCH_PARENT));
        ImageView image = (ImageView) firstPart.findViewById(R.id.scroll_cell);
        image.setBackgroundResource(R.drawable.pic_zhezao);
        keysLayout.addView(firstPart);

        View secondPart = LayoutInflater.from(this).inflate(R.layout.layout_piano_scroll, null, false);
        secondPart.setLayoutParams(new RelativeLayout.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth() / 7 * 2, RelativeLayout.LayoutParams.MATCH_PARENT));
        image = (ImageView) secondPart.findViewById(R.id.scroll_cell);
        image.setBackgroundResource(R.drawable.pic_zhezao0);
        keysLayout.addView(secondPart);

        View thirdPart = LayoutInflater.from(this).inflate(R.layout.layout_piano_scroll, null, false);
        thirdPart.setLayoutParams(new RelativeLayout.LayoutParams(this.getWindowManager().getDefaultDisplay().getWidth() / 7 * 5, RelativeLayout.LayoutParams.MATCH_PARENT));
        image = (ImageView) thirdPart.findViewById(R.id.scroll_cell);
        image.setBackgroundResource(R.drawable.pic_zhezao);
        keysLayout.addView(thirdPart);

        keysScroll.invalidate();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 10 ms later on the main looper and places the strip at (5 - octave)
                // keyWidths, which is 3 for octave 2; the snap rule maps that back to octave 7 - 2
                // - 3 = 2.
                keysScroll.scrollTo((int)((5 - octave) * keyWidth), 0);
            }
        }, 10);

        // Polling begins one second after setup and repeats every 100 ms until onDestroy clears
        // animating.
        animationHandler.postDelayed(animationTask, 1000);
    }

    private boolean animating = true;
    private Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            if (animating) {
                snapToNearestOctave();

                Log.i("PFPianoActivity", "activiting");
                animationHandler.postDelayed(this, 100);
            }
        }
    };
    private Handler animationHandler = new Handler();

    @Override
    protected void initEvents() {
        pianoConnector = new PianoConnector(this);
        pianoConnector.setListener(this);
    }

    /**
     * Stops and saves a running recording, or otherwise asks for a rhythm before starting one.
     */
    private void toggleRecording() {
        Log.i("PFPianoActivity", "onRecordButton");

        // Only shows a toast when the RECORD_AUDIO permission is not granted.
        if (!PermissionUtil.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            showCustomToast("获取录音权限失败，请允许授权");
        }

        if (recording) {
            RecordManager.getInstance().stopRecord();
            recording = false;

            recordText.setText("创作成谱");
            timer.cancel();
            endText.setVisibility(View.INVISIBLE);
            timer.cancel();

            // Elapsed time is measured at the moment of stopping, so the saved duration is exact
            // rather than the last display tick.
            elapsedMillis = SystemClock.elapsedRealtime() - recordStartTime;
            saveRecording();
        } else {
            showRhythmDialog();
        }
    }

    private void showRhythmDialog() {
        // One grid column for each rhythm icon, so the dialog shows four choices.
        final SimpleAdapter recordAdapter = new SimpleAdapter(this, true, rhythmIcons, rhythmLabels);
        GridHolder holder = new GridHolder(rhythmIcons.length);
        DialogPlus.newDialog(this)
                .setContentHolder(holder)
                .setCancelable(true)
                .setGravity(android.view.Gravity.CENTER)
                .setAdapter(recordAdapter)
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        int rhythm = 0;
                        Log.i("PFPianoActivity", "onItemClick -> " + position);
                        // Maps positions 0..3 to rhythm codes 0, 1, 2 and 4; any other position
                        // keeps 0.
                        switch (position) {
                            case 0:
                                break;
                            case 1:
                                rhythm = 1;
                                break;
                            case 2:
                                rhythm = 2;
                                break;
                            case 3:
                                rhythm = 4;
                                break;
                        }
                        startRecording(rhythm);
                        dialog.dismiss();
                    }
                })
                .setHeader(R.layout.layout_rhythm_header).create().show();
    }

    /**
     * Fires on the Timer's own thread, so it only posts what = 1 to uiHandler instead of touching
     * views.
     */
    private class myTimerTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * elapsedMillis is the real time in milliseconds since recording started: 1500 shows 00:01.
     * Recording stops itself on reaching minute 10, which is 600000 ms.
     */
    private void updateRecordTime() {
        elapsedMillis = SystemClock.elapsedRealtime() - recordStartTime;
        int minute, second;
        second = (int) (elapsedMillis / 1000);
        // Minutes wrap at 60 and both fields are zero-padded; for example, 65000 ms shows 01:05,
        // and 600000 ms reaches minute 10.
        minute = (second / 60) % 60;
        second %= 60;
        String timeStr = String.format("%s:%s",
                minute < 10 ? ("0" + minute) : ("" + minute),
                second < 10 ? ("0" + second) : ("" + second));
        recordText.setText(timeStr);

        // Because recording is true here, toggleRecording stops the recording and saves it.
        if (minute >= 10) {
            toggleRecording();
        }
    }

    private void startRecording(int rhythm) {
        // Elapsed time is measured from this moment; timer ticks only refresh the display.
        recordStartTime = SystemClock.elapsedRealtime();
        elapsedMillis = 0;
        // Ticks every 100 ms, with the first tick immediate, so the label switches to 00:00 at
        // once.
        timer = new Timer();
        timer.schedule(new myTimerTask(), 0, 100);

        recording = true;

        endText.setVisibility(View.VISIBLE);

        // The chosen rhythm waits here for saveRecording, while resetScore is called with 120.
        rhythmType = rhythm;
        RecordManager.getInstance().startRecord(recordFilePath);

        resetScore(120);
    }

    private void resetScore(int rhythm) {
        MusicScoreManager.getInstance().resetRecord(rhythm);
    }

    private void recordNote(float startTime , float endTime, int note) {
        MusicScoreManager.getInstance().recordNote(startTime , endTime, note);
    }

    /**
     * Writes the score to a fixed path under files, so every save uses the same file; rhythmType
     * is passed to the writer.
     */
    private void saveRecording() {
        String scorePath = appDataDir + "/files/" + "MyRecognizeXML";

        Log.i("PFPianoActivity", "saveXMLFile -> " + rhythmType);

        int retVal = MusicScoreManager.getInstance().saveNotesTo(scorePath, rhythmType);

        // 0 from saveNotesTo means success. Only then does this screen hand over the audio, score
        // and duration in milliseconds and finish; otherwise it stays open.
        if (retVal == 0) {
            Intent intent = new Intent(PFPianoActivity.this, PFRecordDisplayActivity.class);
            intent.putExtra("audioPath", recordFilePath);
            intent.putExtra("scorePath", scorePath);
            // Durations up to the ten-minute stop, about 600000 ms, fit easily in an int.
            intent.putExtra("duration", (int)elapsedMillis);
            intent.putExtra("from", 1);

            startActivity(intent);
            finish();
        } else {
            showCustomToast("曲谱存储错误");
        }
    }

    @Override
    public void keyPressed(int id, int action) {

        Log.i("PFPianoActivity", "id = " + id + ", action = " + action);

        int notenumber = octave * 12 + id + 24;
        if(action == 0) {
            midiDriver.noteOn(notenumber,127);
        } else {
            midiDriver.noteOff(notenumber);
        }

        if (recording) {
            // Seconds since recording started: 1500 ms -> 1.5.
            float realTime = (SystemClock.elapsedRealtime() - recordStartTime) / 1000.f;
            if (action == 0) {
                // A second press before release overwrites the stored start. A release with no
                // stored start, such as a key held before recording began, is dropped.
                noteStartTimes.put(notenumber, realTime);
            } else if (action == 1){
                if (noteStartTimes.get(notenumber) != null) {
                    float startTime = noteStartTimes.get(notenumber);

                    Log.i("PFPianoActivity", "startTime = " + startTime + ", endTime = " + realTime);

                    recordNote(startTime, realTime, notenumber);
                    noteStartTimes.remove(notenumber);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting in onStart and disconnecting in onStop ties the Bluetooth link to the screen
        // being visible.
        pianoConnector.autoConnect();
    }

    @Override
    protected void onStop() {
        pianoConnector.autoDisconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Clearing this ends the 100 ms polling loop, because animationTask reposts itself only
        // while the flag is true.
        animating = false;

        if (midiDriver != null) {
            midiDriver.stop();
            midiDriver = null;
        }

        // Stops the recorder even when no recording is running; timer stays null if recording
        // never started, hence the check.
        RecordManager.getInstance().stopRecord();
        recording = false;
        if (timer != null) {
            timer.cancel();
        }

        pianoConnector.disconnecte();
        super.onDestroy();
    }
}
