/*
 * Drives a string-instrument tuner screen. It keeps eight instrument fragments in one container
 * and shows one at a time, plays a reference sample for a chosen string through a SoundPool, and
 * moves an on-screen pointer by the number of cents a detected pitch lies from the target. Pitch
 * readings reach onFreqChanged from an AudioProcess that is started in onCreate or onResume and
 * stopped in onPause. Each reading is filtered by level and by a per-instrument band, matched to a
 * string in auto mode, then converted to cents against fGoalFreq. Manual string choice arrives
 * through onDialogAction, and instrument choice through onYueqiSelect, which calls showInstrument
 * to rebuild the SoundPool and swap fragments. The state these paths share is currentInstrument,
 * xianIndexPerInstrument and fGoalFreq; currentInstrument must be set before showInstrument or
 * updateNoteDisplay reads it.
 */
package com.zennerel.tuner;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennerel.tuner.audio.AudioProcess;
import com.zennerel.tuner.buffer.SampleBuffer;
import com.zennerel.tuner.yueqifragments.BaseFragment;
import com.zennerel.tuner.yueqifragments.GuitarFragment;
import com.zennerel.tuner.yueqifragments.GuqinFragment;
import com.zennerel.tuner.yueqifragments.GuzhengFragment;
import com.zennerel.tuner.yueqifragments.Lyre15Fragment;
import com.zennerel.tuner.yueqifragments.Lyre7Fragment;
import com.zennerel.tuner.yueqifragments.PipaFragment;
import com.zennerel.tuner.yueqifragments.ShouboqinFragment;
import com.zennerel.tuner.yueqifragments.YoukeliliFragment;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        DialogListener, AudioProcess.OnFreqChangedListener {
    /**
     * Six equal-tempered semitones, 2^(1/12) to the 6th, about 1.414. Each freqBound row divides
     * its lowest target by it and multiplies its highest by it, so the guitar's accepted band runs
     * from about 58.3 Hz to about 466 Hz.
     */
    private static final float FREEQ_WIDTH = (float) Math.pow(1.05946309436, 6.0);
    private TextView xianNumText;//现在弦的编号
    private TextView instrumentTitle;//乐器名称
    private ImageButton changeButton;//换乐器按钮
    private TextView noteBigText;//音调字母大字
    private TextView noteSmallText;//音调字母小字

    private ImageView kuangView;
    private ImageView pointerImage;  //校音指针
    private TextView pointerText;//校音指针上方显示的检测音位偏差数量
    /**
     * Kept in a field so stopAudioProcess can cancel it; each movePointer call replaces it.
     */
    private TranslateAnimation aMove;


    private RelativeLayout pointerLayout;

    /**
     * Last translation in pixels given to pointerLayout. The next animation starts from it, so the
     * pointer moves on from where it stopped instead of jumping back to the centre.
     */
    private float lastPointerX;


    private ShuomingDialog shuomingDialog;
    private SelectDialog selectDialog;

    private CheckBox autoCheckBox;//自动的多选框

    private FragmentManager fragmentManager;

    /**
     * Each instrument fragment is added once with its tag from instrumentTags and is afterwards
     * only hidden or shown, so it stays in the container while other instruments are in use.
     */
    private BaseFragment guitarFragment;
    private BaseFragment pipaFragment;
    private BaseFragment guzhengFragment;
    private BaseFragment shouboqinFragment;
    private BaseFragment guqinFragment;
    private BaseFragment lyre7Fragment;
    private BaseFragment lyre15Fragment;
    private BaseFragment youkeliliFragment;

    // 频率
    private float fGoalFreq = 329.62756f;
    /**
     * Pitch of A in Hz. updateNoteDisplay resets it to 440, raises it to 442 for instruments 2 and
     * 3, and then derives fGoalFreq from it.
     */
    private double referenceFreq = 440;

    /**
     * Whether the last reading fell within the cent threshold; movePointer receives it as isRight
     * and uses it to pick the success image.
     */
    private boolean check;

    private float[] recentFreqs = {-1f, -1f};
    private int recentFreqIndex = 0;

    /**
     * Recreated by showInstrument on every instrument switch and released in onDestroy. Its sample
     * ids are valid only for this pool, which is why soundIds is reloaded together with it.
     */
    private SoundPool soundPool;

    private SampleBuffer tuningStats;
    private AudioProcess audioProcess;

    /**
     * Half the pointer's layout height plus 52 dp in pixels. For example, a 96 px tall pointer on
     * a 3x density screen gives 48 + 156 = 204.
     */
    private int pointerCenterOffset;


    // 弦索引
    private int currentXianIndex, pendingXianIndex;//这里的xian是弦，不是线
    /**
     * Last selected or detected string for each instrument, in instrumentTags order.
     * showInstrument restores currentXianIndex from it, and updateNoteDisplay reads the current
     * instrument's entry, so that entry must be written before the call.
     */
    private int[] xianIndexPerInstrument = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Bundle key under which onSaveInstanceState stores currentTag and onCreate reads it back.
     */
    private final String LAST_KEY = "last";
    /**
     * Tags passed along with fragmentManager when the help and selection dialogs are shown.
     */
    private final String SHUOMING_TAG = "shuoming";
    private final String SELECT_TAG = "select";
    private final String TIP_TAG = "tip";


    /**
     * Instrument order used by currentInstrument and by every per-instrument table: 0 guitar, 1
     * shouboqin, 2 lyre7, 3 lyre15, 4 guzheng, 5 guqin, 6 pipa, 7 youkelili. The same strings
     * serve as the fragment tags.
     */
    private final String[] instrumentTags = {"guitar", "shouboqin", "lyre7", "lyre15", "guzheng", "guqin", "pipa", "youkelili", };
    /**
     * Twelve pitch classes starting at C, so noteIndex % 12 picks the letter. Index 9 is A, which
     * updateNoteDisplay uses as its zero point.
     */
    private final String[] noteNames = new String[] {"C", "♯C", "D", "♯D", "E", "F", "♯F", "G",
            "♯G", "A", "♯A", "B"};

    /**
     * Indexed [instrument][string / 5]: the pitch-class offset added to pitchOffsets for each
     * group of five strings. Each row covers the instrument's highest string index divided by 5;
     * for example, guzheng's 21 strings give groups 0 to 4, and its row has 5 entries.
     */
    private final int[][] noteOffsets = new int[][] {
            {9, 4},
            {7, 4, 0},
            {7, 2},
            {0, 4, 7},
            {4, 4, 4, 4, 2},
            {5, 0},
            {9},
            {0},
    };

    /**
     * Same [instrument][string / 5] indexing as noteOffsets; added to noteIndex / 12 to give the
     * octave number shown in noteSmallText.
     */
    private final int[][] octaveOffsets = new int[][] {
            {2, 2},
            {4, 5, 6},
            {4, 4},
            {5, 4, 3},
            {5, 4, 3, 2, 2},
            {2, 2},
            {3},
            {4},
    };




    /**
     * Raw sample resources per instrument, one per string, in the same string order as
     * pitchOffsets and aGoal; onCreate and showInstrument load from here.
     */
    private final int[][] rawResIds = new int[][]{
            new int[]{//吉他
                    R.raw.e4_329,
                    R.raw.b3_246,
                    R.raw.g3_195,
                    R.raw.d3_146,
                    R.raw.a2_110,
                    R.raw.e2_82
            },

            new int[]{//shouboqin
                    R.raw.g4_391,
                    R.raw.a4_440,
                    R.raw.b4_493,
                    R.raw.c5_523,
                    R.raw.d5_587,
                    R.raw.e5_659,
                    R.raw.f5_698,
                    R.raw.g5_783,
                    R.raw.a5_880,
                    R.raw.b5_987,
                    R.raw.c6_1046,
                    R.raw.d6_1174,
                    R.raw.e6_1318,
                    R.raw.f6_1396,
                    R.raw.g6_1567
            },

            new int[]{//7线琴
                    R.raw.e5_659,
                    R.raw.d5_587,
                    R.raw.b4_493,
                    R.raw.a4_440,
                    R.raw.g4_391,
                    R.raw.e4_329,
                    R.raw.d4_293
            },

            new int[]{//15线琴
                    R.raw.g5_783,
                    R.raw.f5_698,
                    R.raw.e5_659,
                    R.raw.d5_587,
                    R.raw.c5_523,
                    R.raw.b4_493,
                    R.raw.a4_440,
                    R.raw.g4_391,
                    R.raw.f4_349,
                    R.raw.e4_329,
                    R.raw.d4_293,
                    R.raw.c4_261,
                    R.raw.b3_246,
                    R.raw.a3_220,
                    R.raw.g3_195
            },

            new int[]{//古筝
                    R.raw.d6_1174,
                    R.raw.b5_987,
                    R.raw.a5_880,
                    R.raw.f5sheng_739,
                    R.raw.e5_659,
                    R.raw.d5_587,
                    R.raw.b4_493,
                    R.raw.a4_440,
                    R.raw.f4sheng_349,
                    R.raw.e4_329,
                    R.raw.d4_293,
                    R.raw.b3_246,
                    R.raw.a3_220,
                    R.raw.f3sheng_184,
                    R.raw.e3_164,
                    R.raw.d3_146,
                    R.raw.b2_123,
                    R.raw.a2_110,
                    R.raw.f2sheng_92,
                    R.raw.e2_82,
                    R.raw.d2_73
            },
            new int[] {//古琴
                    R.raw.d3_146,
                    R.raw.c3_130,
                    R.raw.a2_110,
                    R.raw.g2_97,
                    R.raw.f2_87,
                    R.raw.d2_73,
                    R.raw.c2_65,
            },

            new int[]{//pipa
                    R.raw.a4_440,
                    R.raw.e4_329,
                    R.raw.d4_293,
                    R.raw.a3_220
            },

            new int[] {//youkelili
                    R.raw.a4_440,
                    R.raw.e4_329,
                    R.raw.c4_261,
                    R.raw.g4_391,
            }
    };

    /**
     * Starts as a copy of the resource ids, but each loaded row is overwritten with the sample ids
     * that soundPool.load returns, and those are what playString passes to play. Rows for
     * instruments not yet loaded still hold resource ids.
     */
    private int[][] soundIds = {//各乐器的各条弦的实际音频id
            {
                    R.raw.e4_329,
                    R.raw.b3_246,
                    R.raw.g3_195,
                    R.raw.d3_146,
                    R.raw.a2_110,
                    R.raw.e2_82
            },

            {
                    R.raw.g4_391,
                    R.raw.a4_440,
                    R.raw.b4_493,
                    R.raw.c5_523,
                    R.raw.d5_587,
                    R.raw.e5_659,
                    R.raw.f5_698,
                    R.raw.g5_783,
                    R.raw.a5_880,
                    R.raw.b5_987,
                    R.raw.c6_1046,
                    R.raw.d6_1174,
                    R.raw.e6_1318,
                    R.raw.f6_1396,
                    R.raw.g6_1567
            },

            {
                    R.raw.e5_659,
                    R.raw.d5_587,
                    R.raw.b4_493,
                    R.raw.a4_440,
                    R.raw.g4_391,
                    R.raw.e4_329,
                    R.raw.d4_293
            },

            {
                    R.raw.g5_783,
                    R.raw.f5_698,
                    R.raw.e5_659,
                    R.raw.d5_587,
                    R.raw.c5_523,
                    R.raw.b4_493,
                    R.raw.a4_440,
                    R.raw.g4_391,
                    R.raw.f4_349,
                    R.raw.e4_329,
                    R.raw.d4_293,
                    R.raw.c4_261,
                    R.raw.b3_246,
                    R.raw.a3_220,
                    R.raw.g3_195
            },

            {
                    R.raw.d6_1174,
                    R.raw.b5_987,
                    R.raw.a5_880,
                    R.raw.f5sheng_739,
                    R.raw.e5_659,
                    R.raw.d5_587,
                    R.raw.b4_493,
                    R.raw.a4_440,
                    R.raw.f4sheng_349,
                    R.raw.e4_329,
                    R.raw.d4_293,
                    R.raw.b3_246,
                    R.raw.a3_220,
                    R.raw.f3sheng_184,
                    R.raw.e3_164,
                    R.raw.d3_146,
                    R.raw.b2_123,
                    R.raw.a2_110,
                    R.raw.f2sheng_92,
                    R.raw.e2_82,
                    R.raw.d2_73
            },
            new int[] {
                    R.raw.d3_146,
                    R.raw.c3_130,
                    R.raw.a2_110,
                    R.raw.g2_97,
                    R.raw.f2_87,
                    R.raw.d2_73,
                    R.raw.c2_65,
            },
            {
                    R.raw.a4_440,
                    R.raw.e4_329,
                    R.raw.d4_293,
                    R.raw.a3_220

            },

            {
                    R.raw.a4_440,
                    R.raw.e4_329,
                    R.raw.c4_261,
                    R.raw.g4_391,
            }
    };

    /**
     * Same [instrument][string / 5] shape as noteOffsets and octaveOffsets.
     */
    private final int[][] fretOffsets = new int[][] {
            {0, 0},
            {2, 1, 4},
            {2, 2},
            {2, 4, 0},
            {1, 4, 2, 0, 3},
            {1, 1},
            {2},
            {0},
    };

    // [乐器][弦].弦上相对于该乐器基准音的音阶偏移值。音阶偏移值，比如大二度就是2，小二度就是1，小三度就是3
    private final int[][] pitchOffsets = new int[][] {
            {19, 14, 10, 5, 0, 0},
            {0, 2, 4, 5, 7, 0, 1, 3, 5, 7, 0, 2, 4, 5, 7},
            {9, 7, 4, 2, 0, 2, 0},
            {7, 5, 4, 2, 0, 7, 5, 3, 1, 0, 7, 5, 4, 2, 0},
            {10, 7, 5, 2, 0, 10, 7, 5, 2, 0, 10, 7, 5, 2, 0, 10, 7, 5, 2, 0, 0},
            {9, 7, 4, 2, 0, 2, 0},
            {12, 7, 5, 0},
            {9, 4, 0, 7}
    };

    // 正确的频率
    private final float[][] aGoal = new float[][] {
            {329.6276f, 246.9417f, 195.9977f, 146.8324f, 110.0000f, 82.4069f},
            {391.995f, 440.000f, 493.883f, 523.251f, 587.330f, 659.255f, 698.456f, 783.991f,
                    880.000f, 987.767f, 1046.502f, 1174.659f, 1318.520f, 1396.913f, 1567.982f
            },
            {659.225f, 587.330f, 493.883f, 440.000f, 391.995f, 329.629f, 293.665f},
            {783.991f, 698.456f, 659.255f, 587.330f, 523.251f, 493.883f, 440.000f, 391.995f,
                    349.228f, 329.629f, 293.665f, 261.626f, 246.942f, 220.000f, 195.998f
            },
            {1174.659f, 987.76660f, 880f, 739.98883f, 659.25510f, 587.32949f, 493.88330f, 440.000f,
                    369.99442f, 329.62756f, 293.66476f, 246.94165f, 220f, 184.99721f, 164.81378f,
                    146.83238f, 123.470825f, 110, 92.498604f, 82.40689f, 73.41619f
            },
            {146.83238f, 130.81279f, 110.000f, 97.998856f, 87.30706f, 73.41619f, 65.406395f},
            {440f, 329.62756f, 293.66476f, 220f},
            {440f, 329.62756f, 261.62558f, 391.99542f}
    };

    // 监听到指定频率段时才认为是有效的
    private final float[][] freqBound = new float[][] {
            {82.4096f/FREEQ_WIDTH, 329.6276f*FREEQ_WIDTH},
            {391.955f/FREEQ_WIDTH, 1567.982f*FREEQ_WIDTH},
            {293.665f/FREEQ_WIDTH, 659.225f*FREEQ_WIDTH},
            {195.998f/FREEQ_WIDTH, 783.991f*FREEQ_WIDTH},
            {73.41619f/FREEQ_WIDTH, 1174.659f*FREEQ_WIDTH},
            {65.406395f/FREEQ_WIDTH, 146.83238f*FREEQ_WIDTH},
            {220f/FREEQ_WIDTH, 440f*FREEQ_WIDTH},
            {261.62558f/FREEQ_WIDTH, 440f*FREEQ_WIDTH},
    };

    // 频率匹配范围。当发现当前频率与指定频率接近程度小于此值时，认定检测到了该频率。值越大越容易匹配
    private final float[] freqMatchRange = new float[] {
            3f,//吉他
            1f,
            2f,
            1f,
            1f,
            1f,
            3f,
            1.5f
    };

    // 音分阈值。当音分值小于此值时，认定到了预定频率
    private final float[] semitoneThreshold = new float[] {
            10f,
            10f,
            10f,
            10f,
            10f,
            10f,
            10f,
            10f
    };

    /**
     * Mirrors autoCheckBox through onCheckedChanged; while true, onFreqChanged picks the string
     * from the detected pitch.
     */
    private boolean autoMode = true;

    /**
     * Index into instrumentTags and into every per-instrument table; set by onCreate from
     * currentTag and by onYueqiSelect.
     */
    private int currentInstrument;





    /**
     * Builds the screen in this order: fragments, views, dialogs, the SoundPool for the current
     * instrument, the note display, then the audio process. updateNoteDisplay needs
     * currentInstrument, which is derived from currentTag, so the fragment step must come first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_string);
        // Keeps the display on while the activity is visible, so a screen timeout does not
        // interrupt tuning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //申请录音权限
        requestRecordPermission();

        fragmentManager = getSupportFragmentManager();
        // After the process was killed, the fragment manager has already recreated the fragments,
        // so they are found by tag rather than built again; new instances would not be the ones in
        // the container. The saved tag decides which one is shown.
        if (savedInstanceState != null) {//已被杀时的情况下
            guitarFragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[0]);
            pipaFragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[6]);
            guzhengFragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[4]);
            shouboqinFragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[1]);
            guqinFragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[5]);
            lyre7Fragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[2]);
            lyre15Fragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[3]);
            youkeliliFragment = (BaseFragment) fragmentManager.findFragmentByTag(instrumentTags[7]);
            currentTag = savedInstanceState.getString(LAST_KEY);

            // Hides all eight and shows only the one with the saved tag, so exactly one instrument
            // is visible.
            fragmentManager.beginTransaction()
                    .hide(guitarFragment)
                    .hide(pipaFragment)
                    .hide(guzhengFragment)
                    .hide(shouboqinFragment)
                    .hide(lyre7Fragment)
                    .hide(lyre15Fragment)
                    .hide(guqinFragment)
                    .hide(youkeliliFragment)
                    .show(fragmentManager.findFragmentByTag(currentTag))
                    .commit();
        } else {//第一次创建时
            guitarFragment = new GuitarFragment();
            pipaFragment = new PipaFragment();
            guzhengFragment = new GuzhengFragment();
            shouboqinFragment = new ShouboqinFragment();
            guqinFragment = new GuqinFragment();
            lyre7Fragment = new Lyre7Fragment();
            lyre15Fragment = new Lyre15Fragment();
            youkeliliFragment = new YoukeliliFragment();

            // Adds the fragments only while the container is empty, then hides every one except
            // the guitar, which becomes the starting instrument.
            if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
                fragmentManager.beginTransaction()
                        .add(R.id.fragment_container, guitarFragment, instrumentTags[0])
                        .add(R.id.fragment_container, pipaFragment, instrumentTags[6])
                        .add(R.id.fragment_container, guzhengFragment, instrumentTags[4])
                        .add(R.id.fragment_container, shouboqinFragment, instrumentTags[1])
                        .add(R.id.fragment_container, guqinFragment, instrumentTags[5])
                        .add(R.id.fragment_container, lyre7Fragment, instrumentTags[2])
                        .add(R.id.fragment_container, lyre15Fragment, instrumentTags[3])
                        .add(R.id.fragment_container, youkeliliFragment, instrumentTags[7])
                        .hide(lyre15Fragment)
                        .hide(lyre7Fragment)
                        .hide(guzhengFragment)
                        .hide(pipaFragment)
                        .hide(shouboqinFragment)
                        .hide(guqinFragment)
                        .hide(youkeliliFragment)
                        .commit();

            }

            currentTag = instrumentTags[0];
        }


        // Back and help share this activity as their click listener; onClick tells them apart by
        // view id.
        int[] btnIds = new int[]{ R.id.activity_btn_back, R.id.activity_btn_help};
        for (int btnId : btnIds) {
            ImageButton btn = (ImageButton) findViewById(btnId);
            btn.setOnClickListener(this);
        }

        kuangView = (ImageView) findViewById(R.id.kuang);

        changeButton = (ImageButton) findViewById(R.id.activity_btn_change);

        autoCheckBox = (CheckBox) findViewById(R.id.string_auto);

        xianNumText = (TextView) findViewById(R.id.xian_num);
        instrumentTitle = (TextView) findViewById(R.id.activity_textView);
        instrumentTitle.setOnClickListener(this);

        noteBigText = (TextView) findViewById(R.id.activity_textView_big);
        noteSmallText = (TextView) findViewById(R.id.activity_textView_small);

        pointerImage = (ImageView) findViewById(R.id.pointer);
        pointerText = (TextView) findViewById(R.id.pointer_text);

        pointerLayout = (RelativeLayout) findViewById(R.id.pointer_layout);


        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) pointerImage.getLayoutParams();
        pointerCenterOffset = lp.height / 2 + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());


        // Private preferences file holding the isFirst flag, which limits the automatic help
        // dialog to the first launch.
        final SharedPreferences settings = getSharedPreferences("tiaoyinqi", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        shuomingDialog = new ShuomingDialog();
        selectDialog = new SelectDialog();

        // autoMode starts from the checkbox's initial state. The listener is attached afterwards,
        // so later toggles reach onCheckedChanged.
        if (autoCheckBox.isChecked()) {
            autoMode = true;
        } else {
            autoMode = false;
        }

        autoCheckBox.setOnCheckedChangeListener(this);

        changeButton.setOnClickListener(this);

        // 0 means the app was never opened before: show help once, then store 1 so it does not
        // open on its own again.
        if (settings.getInt("isFirst", 0) == 0) {//第一次打开时
            shuomingDialog.show(fragmentManager, SHUOMING_TAG);
            editor.putInt("isFirst", 1).apply();
        }



        // Recovers the instrument index from currentTag, keeping 0 (guitar) if no tag matches.
        currentInstrument = 0;
        for (int i = 0; i < instrumentTags.length; i++) {
            if (instrumentTags[i].equals(currentTag)) {
                currentInstrument = i;
            }
        }
        // Allows three simultaneous streams here, while showInstrument later builds pools with
        // five.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        // Only the current instrument's samples are loaded; the others load when showInstrument
        // switches to them.
        int length = rawResIds[currentInstrument].length;
        for (int i = 0; i < length; i++) {
            soundIds[currentInstrument][i] = soundPool.load(this, rawResIds[currentInstrument][i], 1);

        }
        // Group 0 is the first five strings. xianIndexPerInstrument is still all zero at this
        // point, so this shows the first string's note and sets fGoalFreq for it.
        updateNoteDisplay(0);


        // An IllegalStateException from starting is caught and logged, so the screen still comes
        // up.
        try {
            startAudioProcess();
        } catch (IllegalStateException e) {
            Log.e("startShiyin", e.toString());
        }

        // The instrument selection dialog opens on every creation, including after a restore.
        selectDialog.show(fragmentManager, SELECT_TAG);

        tuningStats = new SampleBuffer();


    }

    /**
     * Saves the visible fragment's tag so that onCreate can show that instrument again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LAST_KEY, currentTag);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Starts only when no processor exists. onCreate has already started one before the
            // first onResume, and onPause clears the field, so coming back to the screen starts a
            // fresh one.
            if (audioProcess == null) {
                startAudioProcess();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops microphone processing whenever the screen leaves the foreground.
        stopAudioProcess();
    }

    @Override
    protected void onDestroy() {
        // The null check prevents a second release, since showInstrument also releases this field
        // and replaces it.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDialogClosed(int requestCode) {
        // Request code 0 is the help dialog; other codes are ignored.
        if (requestCode == 0) {
            // 说明
            shuomingDialog.dismiss();
        }
    }


    //点击左上文字选择
    @Override
    public void onYueqiSelect(View view) {
        // Maps each instrument button to its index in instrumentTags. currentInstrument must be
        // set before showInstrument, because that method reads it. Any other view id only closes
        // the dialog.
        int id = view.getId();

        // 选择乐器
        if (id == R.id.btn_guitar) {
            instrumentTitle.setText(getString(R.string.guitar));
            currentInstrument = 0;
            showInstrument(guitarFragment);
        }else if (id == R.id.btn_shouboqin) {
            instrumentTitle.setText(getString(R.string.shouboqin));
            currentInstrument = 1;
            showInstrument(shouboqinFragment);
        } else if (id == R.id.btn_lyre7) {
            instrumentTitle.setText(getString(R.string.lyre7));
            currentInstrument = 2;
            showInstrument(lyre7Fragment);
        } else if (id == R.id.btn_lyre15) {
            instrumentTitle.setText(getString(R.string.lyre15));
            currentInstrument = 3;
            showInstrument(lyre15Fragment);
        } else if (id == R.id.btn_guzheng) {
            instrumentTitle.setText(getString(R.string.guzheng));
            currentInstrument = 4;
            showInstrument(guzhengFragment);
        } else if (id == R.id.btn_guqin) {
            instrumentTitle.setText(getString(R.string.guqin));
            currentInstrument = 5;
            showInstrument(guqinFragment);
        } else if (id == R.id.btn_pipa) {
            instrumentTitle.setText(getString(R.string.pipa));
            currentInstrument = 6;
            showInstrument(pipaFragment);
        } else if (id == R.id.btn_youkelili) {
            instrumentTitle.setText(getString(R.string.youkelili));
            currentInstrument = 7;
            showInstrument(youkeliliFragment);
        } else {
            selectDialog.dismiss();
        }

    }

    /**
     * Tag of the fragment now shown. It is restored from the bundle, updated by showInstrument,
     * and used to find the fragment to hide or to update in auto mode.
     */
    private String currentTag;
    /**
     * Applies a manual, 0-based string choice. It is stored before updateNoteDisplay, which reads
     * it, and displayed 1-based.
     */
    @Override
    public void onDialogAction(int xian) { //选择线以后的效果
        xianIndexPerInstrument[currentInstrument] = xian;
        xianNumText.setText(String.valueOf(xian + 1));


        // Five strings per group; for example, guzheng string 13 falls in group 2.
        int index = xian / 5;

        // Unchecking fires onCheckedChanged and turns autoMode off, so the next detected pitch
        // keeps the manually chosen target instead of switching to another string.
        if (autoCheckBox.isChecked()) {
            autoCheckBox.setChecked(false);
        }

        updateNoteDisplay(index);
        // Plays the chosen string's reference sample; the pointer is then reset to the centre with
        // the success image.
        playString(index, xian);

        // 指针重置
        movePointer(0, true);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.activity_btn_back) {
            finish();
        } else if (id == R.id.activity_btn_help) {
            shuomingDialog.show(fragmentManager, SHUOMING_TAG);
        } else if (id == R.id.activity_btn_change) {
            selectDialog.show(fragmentManager, SELECT_TAG);
        }
    }




    /**
     * Sound levels of the last two accepted readings, the older one in previousSpl. Both start
     * below any real level, so the first reading can never count as a pluck because lastSpl >
     * previousSpl fails.
     */
    private double lastSpl = -99999;
    private double previousSpl = -99999;

    /**
     * Keeps autoMode in step with the checkbox, including the uncheck done by onDialogAction.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        autoMode = isChecked;
    }
    /**
     * Switches to instrument f; currentInstrument must already hold its index. It rebuilds the
     * SoundPool, restores the string last used on that instrument, updates the note and target,
     * swaps the visible fragment and loads the new samples.
     */
    private void showInstrument(Fragment f) {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }

        // 切换乐器时指针回到正中间
        check = true;
        // Centres the pointer with the success image on every switch.
        movePointer(0, true);



        // A new pool is built on each switch, because sample ids from the released pool are no
        // longer valid.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);


        currentXianIndex = xianIndexPerInstrument[currentInstrument];
        int index = xianIndexPerInstrument[currentInstrument] / 5;
        xianNumText.setText(String.valueOf(xianIndexPerInstrument[currentInstrument] + 1));
        updateNoteDisplay(index);

        // Skips the transaction when f is already visible, for example when the current instrument
        // is chosen again, so currentTag keeps pointing at it.
        if (!f.isVisible()) {//如果现在显示上一个乐器(原始为显示吉他)
            fragmentManager.beginTransaction()
                    .hide(fragmentManager.findFragmentByTag(currentTag))
                    .show(f)
                    .commit();

            currentTag = f.getTag();   //当前显示的乐器的tag

        }


        selectDialog.dismiss();

        // Fills this instrument's row of soundIds with the ids that load returns; SoundPool loads
        // samples in the background.
        int length = rawResIds[currentInstrument].length;
        for (int i = 0; i < length; i++) {
            soundIds[currentInstrument][i] = soundPool.load(this, rawResIds[currentInstrument][i], 1);       //加载各条弦的音频id
        }
    }

    /**
     * Stream id from the last play call, or -1 before the first call.
     */
    private int previousStreamId = -1;

    /**
     * Stops the previous reference tone first so tones do not overlap, then plays the string's
     * sample once at full volume and normal rate.
     */
    private void playString(int pos, int xian) {  //播放弦音
        if (previousStreamId > -1) {
            soundPool.stop(previousStreamId);
        }

        previousStreamId =  soundPool.play(soundIds[currentInstrument][xian], 1f, 1f, 0, 0, 1);
    }

    /**
     * Shows the note name and octave for the current instrument's stored string and sets fGoalFreq
     * to its equal-tempered frequency. For guitar string 0: 9 + 19 = 28, shown as E (28 % 12 = 4)
     * in octave 28 / 12 + 2 = 4.
     */
    private void updateNoteDisplay(int index) {
        int noteIndex = noteOffsets[currentInstrument][index]
                + pitchOffsets[currentInstrument][xianIndexPerInstrument[currentInstrument]];
        noteBigText.setText(noteNames[noteIndex % 12]);
        noteSmallText.setText(String.valueOf(noteIndex / 12 + octaveOffsets[currentInstrument][index]));

        // 设置频率
        int centerTone = 0;

        // Semitones from octave 4 to the note's octave, since centerTone is 0. For example, guitar
        // string 5 (E2) gives (2 - 4) * 12 = -24.
        int tone = ((noteIndex / 12 + octaveOffsets[currentInstrument][index]) - (centerTone / 12 + 4)) * 12;

        // The pitch class is counted from A; E gives 4 - 9 = -5, so E2 totals -29 semitones, about
        // 82.41 Hz, and E4 totals -5, about 329.63 Hz.
        int noteDistance = noteIndex % 12 - 9; // 相对A的半音数

        int semitoneDistance = noteDistance + tone - 12 * 0;

        // Reset on every call, so the 442 Hz used for instruments 2 and 3 does not carry over
        // after switching away.
        referenceFreq = 440;
        switch (currentInstrument) {
            case 2: // lyre7、lyre15以442Hz为基准
            case 3:
                referenceFreq = 442;
                break;
        }


        // 1.05946309436 is the equal-tempered semitone ratio 2^(1/12).
        fGoalFreq = (float) (referenceFreq * Math.pow(1.05946309436, semitoneDistance));

    }

    /**
     * Shows the cent offset above the pointer and animates the pointer 10 px per cent away from
     * the centre of kuangView, stopping 40 px inside either edge. With isRight true, the text is
     * cleared, the pointer goes to offset 2 and the success image is used, whatever yinfenNum is.
     * View changes are posted to the UI thread.
     */
    private void movePointer(float yinfenNum, boolean isRight) {
        int x0 = kuangView.getLeft();
        int x1 = kuangView.getRight();
        // Centre of the frame in its parent's coordinates; the translation is measured from here.
        final int xOri = ( x0 + x1 ) / 2 ;


        float yinfenWeight = 10;
        int translate;

        if (isRight) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pointerText.setText("");
                }
            });
        } else {
            //1.显示检测音位偏差数量
            final float n = yinfenNum;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rounded to whole cents; for example, 12.4 shows as 12.
                    pointerText.setText(String.format("%.0f", (n)));
                }
            });
        }

        //2.改变校音指针位置，左右两侧各留40的边距
        int newLeft = - (xOri - x0 - 40);
        // With a frame spanning 0 to 600 px, the centre is 300 and the limits are -260 and +260.
        // 12.4 cents gives 124 px, while -40 cents gives -400, which is clamped to -260.
        translate = (int)( yinfenWeight * yinfenNum );
        translate = translate >= newLeft ? translate : newLeft;
        // newLeft is reused to hold the right limit.
        newLeft = x1 - xOri - 40;

        translate = translate <= newLeft ? translate : newLeft;

        if (isRight) {

            translate = 2;
        }

        // Animates from the previous position; fillAfter keeps the layout at the end position,
        // which lastPointerX then records.
        aMove = new TranslateAnimation(lastPointerX, translate, 0, 0);  //平移动画
        aMove.setDuration(150);
        aMove.setFillAfter(true);
        aMove.setInterpolator(new AccelerateDecelerateInterpolator());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pointerLayout.startAnimation(aMove);

                if (!isRight) {
                    pointerImage.setBackgroundResource(R.drawable.pic_tiaoyinqi_moren);
                } else {
                    pointerImage.setBackgroundResource(R.drawable.pic_tiaoyinqi_chenggong);

                }

            }
        });


        lastPointerX = translate;

        // Blocks the calling thread for 100 ms after each move; an interrupt only prints the stack
        // trace.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    /**
     * Registers this activity as the listener before starting, so readings arrive at
     * onFreqChanged.
     */
    private void startAudioProcess() {
        audioProcess = new AudioProcess();
        audioProcess.setFreqChangedListener(this);
        audioProcess.start();

    }

    /**
     * Nulls the field so that onResume knows to start a new processor; also cancels any running
     * pointer animation.
     */
    private void stopAudioProcess() {
        if (audioProcess != null) {
            audioProcess.stop();
            audioProcess = null;
        }

        if (aMove != null) {
            aMove.cancel();
        }
    }




    /**
     * On API 23 and later, asks for RECORD_AUDIO with request code 0 if it is not granted and
     * returns false. Earlier versions use the install-time grant and return true.
     */
    private boolean requestRecordPermission() {
        boolean hasPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                hasPermission = false;
            }
        }

        return hasPermission;
    }


    private float lastFreq = -1;

    /**
     * Handles each pitch reading. It rejects unknown, quiet or out-of-band values and updates
     * pluck detection. In auto mode it matches the pitch to a string and switches the target, then
     * it measures cents against fGoalFreq and moves the pointer.
     */
    @Override
    public void onFreqChanged(float f) {//频率改变时


        // A value of -1 or below marks that no pitch was found.
        if (f <= -1) { // unknown
            return;
        }
        // Readings with a level under -85 are treated as too quiet to measure.
        if (audioProcess.getLevel() < -85.0) { // 音量过小
            return;
        }

        if (f < freqBound[currentInstrument][0] || f > freqBound[currentInstrument][1]) { // 不在范围内      freqBound是每个乐器的频率范围
            return;
        }

        if (!autoMode) {
        }
        // The level is read again for pluck detection: a pluck is a rise across three successive
        // accepted readings.
        double spl = audioProcess.getLevel();
        if (spl < lastSpl && lastSpl < previousSpl) {
            // 下跌的过程
        }

        boolean plucked = spl > lastSpl && lastSpl > previousSpl;//上升过程说明振弦了

        // Shifts the history so that the next call compares against this reading.
        previousSpl = lastSpl;
        lastSpl = spl;


        // 自动模式
        if (autoMode) {
            // Semitone ratio 2^(1/12); dividing the log of a frequency ratio by its log gives
            // semitones.
            double TimesPerx = Math.pow(2, 1/12.0);  //定义半音相邻频率倍数
            // 尝试寻找出匹配的频率
            int length = aGoal[currentInstrument].length;
            // Strings are tried in table order, and the first one within freqMatchRange semitones
            // wins, not the closest. For the guitar (range 3) at 200 Hz, E4 gives -8.65 and B3
            // gives -3.65, both rejected; G3 (196 Hz) gives +0.35 and matches as string 2.
            for (int i = 0; i < length; i++) {
                double relativeFreq = aGoal[currentInstrument][i];
                double semitoneDistance = (Math.log(f) - Math.log(relativeFreq)) / Math.log(TimesPerx);// f离relativeFreq的半音数
                // 认定了频率
                if (Math.abs(semitoneDistance) < freqMatchRange[currentInstrument]) {
                    Log.i("Freq Detect", "目标频率:" + aGoal[currentInstrument][i] + ", 识别频率为:" + f + ", " + spl);
                    // The matched frequency becomes the target even when the string index below is
                    // kept, so the pointer measures against it at once.
                    fGoalFreq = (float) relativeFreq;

                    // Looked up now so that the UI runnable updates the fragment that was visible
                    // at match time.
                    final BaseFragment currentFragment = (BaseFragment) fragmentManager.findFragmentByTag(currentTag);

                    int currentXian = i;

                    // In every row except instruments 1 and 7, the last entry is the lowest pitch,
                    // so a pitch under it is taken as the last string. Those two rows end on a
                    // higher note and are excluded.
                    int columCount = aGoal[currentInstrument].length;
                    // 低于最后一条弦的频率时认定为最后一条弦
                    if (currentInstrument != 1 && currentInstrument != 7 && f < aGoal[currentInstrument][columCount - 1]) {
                        currentXian = columCount - 1;
                    }
                    // Only a rising level changes the string, so a decaying note does not switch
                    // the selection.
                    if (plucked) { // 振弦时才更新弦索引
                        currentXianIndex = currentXian;

                    }

                    // 保存各个乐器的index，下次切换回时可直接回弹

                    xianIndexPerInstrument[currentInstrument] = currentXianIndex;

                    Log.i("Freq Detect", "currentXianIndex = " + currentXianIndex);


                    // The runnable reads currentXianIndex when it runs, not when it is posted. It
                    // repeats updateNoteDisplay's note arithmetic without touching fGoalFreq.
                    runOnUiThread(new Runnable() {// 在UI线程中更新
                        @Override
                        public void run() {
                            currentFragment.selectXian(currentXianIndex);
                            // 同步更新音符、弦编号
                            int noteIndex = noteOffsets[currentInstrument][currentXianIndex / 5] + pitchOffsets[currentInstrument][xianIndexPerInstrument[currentInstrument]];
                            noteBigText.setText(noteNames[noteIndex % 12]);
                            noteSmallText.setText(String.valueOf(noteIndex / 12 + octaveOffsets[currentInstrument][currentXianIndex / 5]));

                            xianNumText.setText(String.valueOf(currentXianIndex + 1));
                        }
                    });

                    break;  //找到音后即可结束for循环
                }
            }
        }


        // 判断音分阈值
        float threashold = semitoneThreshold[currentInstrument];
        // semitoneThreshold is in cents and is 10 for every instrument; above 1000 Hz the
        // tolerance widens to 15.
        if (f > 1000) {
            threashold = 15;
        }
        // 音分
        double yinfen = Math.log(f/fGoalFreq)/Math.log(1.00057779);
        // 1.00057779 is 2^(1/1200), so the log ratio above counts cents. For example, 332 Hz
        // against 329.63 Hz is about 12.4 cents, which is over 10, so check is false and the
        // pointer shows 12 at 124 px.
        if (Math.abs(yinfen) < threashold) {
            check = true;
        } else {
            check = false;
        }
        Log.i("Freq Detect", "yinfenNum = " + yinfen + ", currentSPL = " + spl);

        // Runs on every accepted reading, in auto and manual mode alike, so the pointer always
        // tracks the current target.
        movePointer((float) yinfen, check);
    }
}
