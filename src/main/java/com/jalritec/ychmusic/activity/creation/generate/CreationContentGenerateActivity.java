/*
 * Hosts a three-page creation screen for video, audio and picture, keeping a tab row and a
 * ViewPager in step in both directions and holding state that its fragments read through public
 * accessors. onCreate copies the intent extras into fields first, so the accessors hold values
 * before initViews builds the pager that creates those fragments. Checking a tab moves the pager,
 * and selecting a page checks the matching tab and calls changeLayout on the two other cached
 * fragments. The nested adapter caches one instance of each fragment, so the activity can reach
 * them directly.
 */
package com.jalritec.ychmusic.activity.creation.generate;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.yixia.camera.util.Log;

import java.util.ArrayList;

@Deprecated
public class CreationContentGenerateActivity extends BaseActivity {

    private int topicId;
    private String topicName;
    private int toUserId;
    private String toUserName;
    private int albumId;
    /**
     * Holds the stave image paths; onCreate always allocates it, so getStaveImages does not return
     * null once onCreate has run.
     */
    private ArrayList<String> staveImages;
    /**
     * Set from the extras in onCreate, and changeable later through setHasStaveImages.
     */
    private boolean hasStaveImages;
    /**
     * The next two flags are only stored here and never read by this class; fragments share them
     * through the getters and setters.
     */
    private boolean stavePreviewOpened;
    private boolean staveLayoutMode;
    private RadioGroup radioGroupTab;
    private RadioButton videoRadioButton;
    private View videoLine;
    private RadioButton audioRadioButton;
    private View audioLine;
    private RadioButton pictureRadioButton;
    private View pictureLine;
    private ViewPager contentPager;
    private CreationContentGeneratePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in-from-bottom entry animation; finish plays the reverse.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_creation_content_generate);
        Intent intent = getIntent();
        toUserId = intent.getIntExtra("toUserId", 0);
        albumId = intent.getIntExtra("albumId", 0);
        toUserName = intent.getStringExtra("toUserName");
        // Missing topicId defaults to -1, while missing user and album ids default to 0.
        topicId = intent.getIntExtra("topicId", -1);
        topicName = intent.getStringExtra("topicName");
        if (staveImages == null) {
            staveImages = new ArrayList<>();
        }
        // Extras are appended, not assigned, so the list object handed out by getStaveImages stays
        // the same one.
        if (intent.getStringArrayListExtra("staveImages") != null)
            staveImages.addAll(intent.getStringArrayListExtra("staveImages"));
        // Example: an extra list of two paths gives size 2, so hasStaveImages becomes true; a
        // missing or empty extra leaves it false.
        if (staveImages != null && staveImages.size() > 0) {
            hasStaveImages = true;
        }
        initViews();
        initEvents();

    }

    public int getTopicId() {
        return topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public int getToUserId() {
        return toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public ArrayList<String> getStaveImages() {
        return staveImages;
    }

    public int getAlbumId() {
        return albumId;
    }

    public boolean hasStaveImages() {
        return hasStaveImages;
    }

    public void setHasStaveImages(boolean hasStaveImages) {
        this.hasStaveImages = hasStaveImages;
    }

    public boolean isStavePreviewOpened() {
        return stavePreviewOpened;
    }

    public void setStavePreviewOpened(boolean stavePreviewOpened) {
        this.stavePreviewOpened = stavePreviewOpened;
    }

    public boolean isStaveLayoutMode() {
        return staveLayoutMode;
    }

    public void setStaveLayoutMode(boolean staveLayoutMode) {
        this.staveLayoutMode = staveLayoutMode;
    }


    @Override
    protected void initViews() {
        radioGroupTab = (RadioGroup) findViewById(R.id.rg_tab);
        // Reacts to tab changes by moving the pager and showing only the chosen tab's checked
        // state and underline.
        radioGroupTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_audio) {
                    Log.d("YinYueBaTag", String.format("onCheckedChanged: %s", CreationContentGeneratePagerAdapter.FRAGMENT_AUDIO));
                    // The tab listener and the page listener call each other, and the exchange
                    // stops after one round: RadioGroup.check on the id that is already checked
                    // and setCurrentItem on the current page do not fire their listeners again.
                    contentPager.setCurrentItem(CreationContentGeneratePagerAdapter.FRAGMENT_AUDIO);
                    videoRadioButton.setChecked(false);
                    videoLine.setVisibility(View.GONE);
                    audioRadioButton.setChecked(true);
                    audioLine.setVisibility(View.VISIBLE);
                    pictureRadioButton.setChecked(false);
                    pictureLine.setVisibility(View.GONE);
                } else if (checkedId == R.id.rb_picture) {
                    Log.d("YinYueBaTag", String.format("onCheckedChanged: %s", CreationContentGeneratePagerAdapter.FRAGMENT_PICTURE));
                    contentPager.setCurrentItem(CreationContentGeneratePagerAdapter.FRAGMENT_PICTURE);
                    videoRadioButton.setChecked(false);
                    videoLine.setVisibility(View.GONE);
                    audioRadioButton.setChecked(false);
                    audioLine.setVisibility(View.GONE);
                    pictureRadioButton.setChecked(true);
                    pictureLine.setVisibility(View.VISIBLE);
                } else {
                    Log.d("YinYueBaTag", String.format("onCheckedChanged: %s", CreationContentGeneratePagerAdapter.FRAGMENT_VIDEO));
                    contentPager.setCurrentItem(CreationContentGeneratePagerAdapter.FRAGMENT_VIDEO);
                    videoRadioButton.setChecked(true);
                    videoLine.setVisibility(View.VISIBLE);
                    audioRadioButton.setChecked(false);
                    audioLine.setVisibility(View.GONE);
                    pictureRadioButton.setChecked(false);
                    pictureLine.setVisibility(View.GONE);
                }
            }
        });
        // One shared click handler checks the tapped button's id in the group, so it only works
        // when the buttons' ids are the group's own ids such as rb_video.
        View.OnClickListener modeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGroupTab.check(v.getId());
            }
        };
        videoRadioButton = (RadioButton) findViewById(R.id.rb_video);
        videoRadioButton.setOnClickListener(modeClickListener);
        videoLine = findViewById(R.id.v_line_video);
        audioRadioButton = (RadioButton) findViewById(R.id.rb_audio);
        audioRadioButton.setOnClickListener(modeClickListener);
        audioLine = findViewById(R.id.v_line_audio);
        pictureRadioButton = (RadioButton) findViewById(R.id.rb_picture);
        pictureRadioButton.setOnClickListener(modeClickListener);
        pictureLine = findViewById(R.id.v_line_picture);
        contentPager = (ViewPager) findViewById(R.id.vp_content);
        pagerAdapter = new CreationContentGeneratePagerAdapter(getSupportFragmentManager());
        contentPager.setAdapter(pagerAdapter);
        // Keeps the tabs in step when the user swipes between pages rather than tapping.
        contentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("YinYueBaTag", String.format("onPageSelected: %s", position));
                // The picture fragment's changeLayout releases its camera only when passed false,
                // so selecting the video page drops the picture camera and selecting the audio
                // page does not. These calls use the cached adapter fields, so those fragments
                // must already have been created.
                switch (position) {
                    case CreationContentGeneratePagerAdapter.FRAGMENT_AUDIO:
                        pagerAdapter.creationPictureGenerateFragment.changeLayout(true);
                        pagerAdapter.creationVideoGenerateFragment.changeLayout(true);
                        radioGroupTab.check(R.id.rb_audio);
                        break;
                    case CreationContentGeneratePagerAdapter.FRAGMENT_PICTURE:
                        pagerAdapter.creationAudioGenerateFragment.changeLayout(true);
                        pagerAdapter.creationVideoGenerateFragment.changeLayout(false);
                        radioGroupTab.check(R.id.rb_picture);
                        break;
                    // Position 0, the video page, and any other position take this branch.
                    default:
                        pagerAdapter.creationPictureGenerateFragment.changeLayout(false);
                        pagerAdapter.creationAudioGenerateFragment.changeLayout(true);
                        radioGroupTab.check(R.id.rb_video);
                        break;
                }
            }
        });
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.still_center, R.anim.push_bottom_out);
    }

    /**
     * Maps pager positions to fragments using the three FRAGMENT_ constants, and caches each
     * fragment so the activity can call it directly.
     */
    private class CreationContentGeneratePagerAdapter extends FragmentPagerAdapter {
        public static final int FRAGMENT_VIDEO = 0;
        public static final int FRAGMENT_AUDIO = 1;
        public static final int FRAGMENT_PICTURE = 2;

        private CreationVideoGenerateFragment creationVideoGenerateFragment;
        private CreationAudioGenerateFragment creationAudioGenerateFragment;
        private CreationPictureGenerateFragment creationPictureGenerateFragment;

        private CreationContentGeneratePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case FRAGMENT_VIDEO:
                // Positions outside 0 to 2 fall through to the video fragment.
                default:
                    if (creationVideoGenerateFragment == null) {
                        creationVideoGenerateFragment = CreationVideoGenerateFragment.newInstance();
                    }
                    return creationVideoGenerateFragment;
                case FRAGMENT_AUDIO:
                    if (creationAudioGenerateFragment == null) {
                        creationAudioGenerateFragment = CreationAudioGenerateFragment.newInstance();
                    }
                    return creationAudioGenerateFragment;
                case FRAGMENT_PICTURE:
                    if (creationPictureGenerateFragment == null) {
                        creationPictureGenerateFragment = CreationPictureGenerateFragment.newInstance();
                    }
                    return creationPictureGenerateFragment;
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages restored by the fragment manager skip getItem, so the cache is refilled here.
            Object item = super.instantiateItem(container, position);
            if (item instanceof CreationVideoGenerateFragment) {
                creationVideoGenerateFragment = (CreationVideoGenerateFragment) item;
            } else if (item instanceof CreationAudioGenerateFragment) {
                creationAudioGenerateFragment = (CreationAudioGenerateFragment) item;
            } else if (item instanceof CreationPictureGenerateFragment) {
                creationPictureGenerateFragment = (CreationPictureGenerateFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Matches the three FRAGMENT_ positions, 0 to 2.
            return 3;
        }
    }
}
