package com.jalritec.ychmusic.activity3.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

/**
 * 我的问答
 * The logged-in user's questions, and for a teacher also the questions asked to them, one
 * QuestionFragment per tab. QuestionFragment position 1 lists the questions the user asked (each
 * row shows the teacher asked), position 0 the questions asked to the user (each row shows the
 * asker).
 */
public class QuestionActivity extends BaseActivity implements PFHeader.PFHeaderListener {

    private PFHeader header;
    private RadioGroup tabGroup;
    private View askedLine;
    private View answeredLine;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.top_bar);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("我的问答", "");
        tabGroup = (RadioGroup) findViewById(R.id.rg_title);
        askedLine = findViewById(R.id.v_asked_line);
        answeredLine = findViewById(R.id.v_answered_line);
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        viewPager.setAdapter(new QuestionPagerAdapter(getSupportFragmentManager(), AccountInfoManager.sharedManager().isTeacher()));
        // Only a teacher is asked questions, so only a teacher gets the tabs.
        tabGroup.setVisibility(AccountInfoManager.sharedManager().isTeacher() ? View.VISIBLE : View.GONE);
        tabGroup.check(R.id.rb_asked);
    }

    @Override
    protected void initEvents() {
        header.setListener(this);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                viewPager.setCurrentItem(checkedId == R.id.rb_answered ? 1 : 0);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabGroup.check(position == 1 ? R.id.rb_answered : R.id.rb_asked);
                askedLine.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
                answeredLine.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
    }

    /**
     * Page 0: the questions the user asked; page 1 (teachers only): the questions asked to them.
     * The urls end with "&" because QuestionFragment appends "userId=..." directly.
     */
    private class QuestionPagerAdapter extends FragmentPagerAdapter {
        private final boolean teacher;

        private QuestionPagerAdapter(FragmentManager fm, boolean teacher) {
            super(fm);
            this.teacher = teacher;
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 1) {
                return QuestionFragment.newInstance("/question/records?type=a&", 0);
            }
            return QuestionFragment.newInstance("/question/records?type=q&", 1);
        }

        @Override
        public int getCount() {
            return teacher ? 2 : 1;
        }
    }
}
