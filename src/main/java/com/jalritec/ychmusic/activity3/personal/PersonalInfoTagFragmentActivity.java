/*
 * Hosts one personal section of a user under a PFHeader, chosen by the "type" intent extra: 1
 * questions, 2 courses, 3 works, and any other value profile info. onCreate reads every extra
 * before calling initViews, which uses them for the header title, the right button and a one-page
 * MusicAdapter whose single fragment is built from the same type. The header's segment buttons
 * move the pager, and the right button opens the profile editor when type is 0.
 */
package com.jalritec.ychmusic.activity3.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.model.UserBean;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFEditInfoActivity;
import com.jalritec.ychmusic.activity3.music.MusicPersonalFragment;
import com.viewpagerindicator.TabPageIndicator;

@Deprecated
public class PersonalInfoTagFragmentActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    /**
     * Request code for launching the edit screen; onActivityResult matches no request codes.
     */
    private final int REQUEST_EDIT = 20;

    private ViewPager viewPager;

    private MusicAdapter musicAdapter;

    private PFHeader header;

    /**
     * Defaults to courses, the same default used when reading the intent.
     */
    private int type = 2;
    private UserBean.Teacher teacher;

    private UserBean user;
    private boolean isTeacher;
    private int userId;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getIntExtra("type", 2);
        isTeacher = intent.getBooleanExtra("isTeacher", false);
        user = intent.getParcelableExtra("data");
        userId = intent.getIntExtra("userId", 0);
        userName = intent.getStringExtra("userName");
        teacher = intent.getParcelableExtra("teacher");
        // The content view must be set before initViews, which looks up the header, pager and
        // indicator in this layout.
        setContentView(R.layout.activity_new_talks);
        initViews();
        initEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        }
    }


    @Override
    protected void initViews() {

        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmLeftBtn().setVisibility(View.VISIBLE);
        header.setVisibility(View.VISIBLE);
        header.getmRightBtn().setVisibility(View.GONE);

        String title = "";
        switch (type) {
            case 1:
                title = "求教";
                break;
            case 2:
                title = "课程";
                break;
            case 3:
                title = "作品";
                break;
            default:
                title = "资料";
                // The edit button appears only in the profile case, and only when the shown userId
                // equals the logged-in user.
                if (userId == AccountInfoManager.sharedManager().loginUserId()) {
                    header.getmRightBtn().setVisibility(View.VISIBLE);
                    header.getmRightBtn().setText("编辑");
                }
                break;
        }
        header.setDefaultTitle(title, "");
        header.setListener(this);
        // The adapter receives the values read from the intent, so it must be built after onCreate
        // has read them.
        musicAdapter = new MusicAdapter(getSupportFragmentManager(), type, isTeacher, user, userId, teacher);
        viewPager = (ViewPager) findViewById(R.id.pager_talks);
        viewPager.setAdapter(musicAdapter);

        TabPageIndicator mPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
        mPageIndicator.setViewPager(viewPager);
        // The tab indicator is bound to the pager but hidden; sections are switched through the
        // header's segment group instead.
        mPageIndicator.setVisibility(View.GONE);

        header.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The buttons map to pages 0, 1 and 2, but the adapter has a single page, so
                // ViewPager clamps 1 and 2 to page 0.
                int currentItem = 0;
                if (checkedId == R.id.button_one) {
                    currentItem = 0;
                } else if (checkedId == R.id.button_two) {
                    currentItem = 1;
                } else {
                    currentItem = 2;
                }
                viewPager.setCurrentItem(currentItem);
            }
        });

    }

    @Override
    protected void initEvents() {
    }


    class MusicAdapter extends FragmentPagerAdapter {
        /**
         * Page titles come from a resource array indexed by position; with one page, only the
         * first entry is used.
         */
        String[] titles = getResources().getStringArray(R.array.musictitle);
        private int mType = 0;
        private boolean isTeacher = false;
        private UserBean data;
        private UserBean.Teacher teacher;
        private int userId;

        public MusicAdapter(FragmentManager fm, int type, boolean isTeacher, UserBean data, int userId, UserBean.Teacher teacher) {
            super(fm);
            this.mType = type;
            this.isTeacher = isTeacher;
            this.data = data;
            this.userId = userId;
            this.teacher = teacher;
        }

        @Override
        public int getCount() {
            // There is only one page: the section is chosen by type, not by position.
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // Type 0 and unknown types build InfoFragment from data.teacher, not from the teacher
            // extra, so data must be non-null. Type 1 needs the teacher extra for its service
            // field, and types 2 and 3 need only userId.
            return mType == 0 ? InfoFragment.newInstance(data, data.teacher, isTeacher) : (mType == 1 ? QuestionPersonalFragment.newInstance(teacher.service, userId)
                    : (mType == 2 ? KechengPersonalFragment.newInstance(userId) : (mType == 3 ? MusicPersonalFragment.newInstance(userId) : InfoFragment.newInstance(data, data.teacher, isTeacher))));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        /**
         * Does not call the superclass, so a page's fragment is left in place when the pager
         * removes that page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // Only type 0 acts, opening the profile editor for a result under REQUEST_EDIT; every
        // other type does nothing.
        switch (type) {
            case 0:
                startActivityForResult(PFEditInfoActivity.newLocalUserProfileIntent(this, userId, userName, user), REQUEST_EDIT);
                break;
            case 1:

                break;
            case 2:

                break;
            default:
                break;
        }
    }

}
