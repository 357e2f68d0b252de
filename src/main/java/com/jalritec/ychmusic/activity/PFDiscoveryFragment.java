/*
 * Hosts two fragments, a hot list and a music list, in one container and switches between them
 * with a segmented radio group in the header. Fragments are reused by tag when the fragment
 * manager already holds them. Only the hot one is added at start, and the music one is added on
 * its first selection. A tools button opens a dialog that starts a recording or a piano activity.
 * It also hides a hint text for good, through a boolean stored in shared preferences that
 * initViews reads.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicFragment;
import com.jalritec.ychmusic.activity3.music.MusicHotFragment;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

//作品界面
public class PFDiscoveryFragment extends BaseActivity implements RadioGroup.OnCheckedChangeListener, PFHeader.PFHeaderListener {

    private PFHeader header;
    private Fragment[] fragments;
    private int currentIndex = 0;

    private String attachValue;
    private MusicHotFragment hotFragment;
    private MusicFragment musicFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pfdiscover);
        // The "attach" extra is passed unchanged to both fragments and may be null when the intent
        // lacks it.
        attachValue = getIntent().getStringExtra("attach");
        initViews();
        initEvents();
        // Looks up by tag first, so after the activity is recreated the restored fragments are
        // reused instead of being created and added again.
        hotFragment = (MusicHotFragment) getSupportFragmentManager().findFragmentByTag("hot");
        if (hotFragment == null) {
            hotFragment = MusicHotFragment.newInstance(1, attachValue);
        }
        musicFragment = (MusicFragment) getSupportFragmentManager().findFragmentByTag("music");
        if (musicFragment == null) {
            musicFragment = (MusicFragment) MusicFragment.newInstance(attachValue);
        }

        // Index 0 is hot and index 1 is music, matching the mapping in onCheckedChanged.
        fragments = new Fragment[]{hotFragment, musicFragment};
        if (!hotFragment.isAdded()) {
            // Only the hot fragment is attached here; the music fragment is added the first time
            // its segment is checked.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, hotFragment, "hot").show(hotFragment).commit();
        }
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("作品", "");
        // The header shows the segment control in place of the title text.
        header.findViewById(R.id.segment_text).setVisibility(View.VISIBLE);
        header.findViewById(R.id.header_stv_title).setVisibility(View.GONE);
        // The tools button starts hidden, but its click listener is still attached just below.
        header.findViewById(R.id.head_button_tools).setVisibility(View.GONE);
        header.findViewById(R.id.head_button_tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWorkHint();
                int[] drawableRes = {R.drawable.selector_zuopin_luyin, R.drawable.selector_zuopin_piano};
                String[] drawableText = {"真实乐器", "虚拟钢琴"};
                // Dialog positions follow the array order: 0 starts PFRecordStaveActivity and 1
                // starts PFPianoActivity.
                showDialog(drawableRes, drawableText, 2, android.view.Gravity.TOP, R.layout.header_publish, 0, new OnItemClickListener() {
                    @Override
                    public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                        switch (position) {
                            case 0:
                                startActivity(new Intent(PFDiscoveryFragment.this, PFRecordStaveActivity.class));
                                break;
                            case 1:
                                startActivity(new Intent(PFDiscoveryFragment.this, PFPianoActivity.class));
                                break;
                        }
                        dialog.dismiss();
                    }
                });
            }
        });

        // The preference defaults to true, so the hint stays visible until hideWorkHint has stored
        // false.
        if (!getSharedPreferences("work_hint", MODE_PRIVATE).getBoolean("show_hint", true)) {
            findViewById(R.id.work_hint_text).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the hint and persists the choice. commit writes synchronously, so the hint stays
     * hidden on the next launch. Package-private so WorkHintClickListener can call it.
     */
    final void hideWorkHint() {
        ((TextView) findViewById(R.id.work_hint_text)).setVisibility(View.GONE);
        SharedPreferences.Editor workHintPref = getSharedPreferences("work_hint", MODE_PRIVATE).edit();
        workHintPref.putBoolean("show_hint", false);
        workHintPref.commit();
    }

    @Override
    protected void initEvents() {
        header.segmentGroup.setOnCheckedChangeListener(this);
        header.setListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int resid) {
        // Any checked id other than button_one maps to index 1 (music).
        int index = resid == R.id.button_one ? 0 : 1;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        header.getmRightBtn().setVisibility(View.GONE);
        // (index + 1) % 2 picks the other fragment: 0 hides 1, and 1 hides 0.
        transaction.hide(fragments[(index + 1) % 2]);
        if (!fragments[index].isAdded()) {
            // The tag matches the one looked up in onCreate, so the added fragment can be found
            // again after recreation.
            transaction.add(R.id.fragment_container, fragments[index], index == 0 ? "hot" : "music");
        }
        transaction.show(fragments[index]).commit();
        currentIndex = index;
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
    }
}
