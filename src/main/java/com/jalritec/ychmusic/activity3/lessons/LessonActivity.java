/*
 * Shows the user's subscribed lessons in a one-page ViewPager under a header whose back button
 * leaves and whose right button opens LessonPurchasedActivity. A share image leads to the share
 * web page for a logged-in user or to the phone login screen otherwise. onCreate runs initViews
 * before initEvents, so the views and the pager adapter exist before any listener is attached. The
 * subscribe/buy RadioGroup is wired to its underline views but hidden, and any page selection
 * checks the subscribe tab again.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.fragment.LessonSubscribedFragment;
import com.zennerel.appconfig.AppSettings;

public class LessonActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup tabGroup;
    private RadioButton subscribeRadio;
    private View subscribeLine;
    private RadioButton buyRadio;
    private View buyLine;
    private ImageView shareImage;
    private PFHeader header;
    private ViewPager viewPager;

    /**
     * Builds the launch Intent with no extras, since this screen reads nothing from its Intent.
     */
    public static Intent newIntent(Context context){
        return new Intent(context, LessonActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews(){
        header = (PFHeader) findViewById(R.id.top_bar);
        tabGroup = (RadioGroup) findViewById(R.id.rg_title);
        subscribeRadio = (RadioButton) findViewById(R.id.rb_subscribe);
        subscribeLine = findViewById(R.id.v_subscribe_line);
        buyRadio = (RadioButton) findViewById(R.id.rb_buy);
        buyLine = findViewById(R.id.v_buy_line);
        shareImage = (ImageView) findViewById(R.id.iv_share_make_money);
        shareImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openShare();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.vp_content);
        // The right button is relabelled here, and initEvents makes it start
        // LessonPurchasedActivity.
        header.getmRightBtn().setText("已购买");
        header.setDefaultTitle("我的课程", "");
        // This check runs before initEvents attaches the OnCheckedChangeListener, so it changes no
        // page and leaves the underline views as the layout sets them.
        tabGroup.check(R.id.rb_subscribe);
        viewPager.setAdapter(new LessonPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void initEvents(){
        header.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {
                startActivity(new Intent(context, LessonPurchasedActivity.class));
            }
        });
        subscribeRadio.setOnClickListener(this);
        buyRadio.setOnClickListener(this);
        // Keeps the underlines in step with the checked tab: the buy tab shows only the buy
        // underline, and any other id shows only the subscribe underline.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_buy) {
                    viewPager.setCurrentItem(1);
                    subscribeLine.setVisibility(View.GONE);
                    buyLine.setVisibility(View.VISIBLE);
                } else {
                    viewPager.setCurrentItem(0);
                    subscribeLine.setVisibility(View.VISIBLE);
                    buyLine.setVisibility(View.GONE);
                }
            }
        });
        // The group is hidden only after it is wired, so its listeners stay attached, but its tabs
        // take no taps while the group is gone.
        tabGroup.setVisibility(View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page selection forces the subscribe tab, which through the listener above
                // shows the subscribe underline.
                tabGroup.check(R.id.rb_subscribe);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A logged-in user gets AppSettings.mobileBaseUrl plus "/share" in WebViewActivity; anyone
     * else gets PFPhoneLoginActivity, and this code does not reopen the share page after login.
     */
    private void openShare(){
        if(AccountInfoManager.sharedManager().isUserLogined()) {
            String url = AppSettings.mobileBaseUrl + "/share";
            startActivity(WebViewActivity.buildIntent(context, url));
        } else{
            startActivity(new Intent(context, PFPhoneLoginActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rb_subscribe:
                tabGroup.check(R.id.rb_subscribe);
                break;
            case R.id.rb_buy:
                tabGroup.check(R.id.rb_buy);
                break;
            default:
                break;
        }
    }
    
    /**
     * getCount is 1, and getItem creates one LessonSubscribedFragment on its first call and
     * returns that same instance for every position.
     */
    private class LessonPagerAdapter extends FragmentPagerAdapter{
        private Fragment lessonSubscribedFragment;

        private LessonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(lessonSubscribedFragment == null){
                lessonSubscribedFragment = LessonSubscribedFragment.newInstance();
            }
            return lessonSubscribedFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
