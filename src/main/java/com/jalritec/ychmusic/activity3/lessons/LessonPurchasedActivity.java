/*
 * Shows purchased lessons in a one-page ViewPager holding one LessonInfoFragment, with a back
 * button, a hidden right header button and a share image that opens the share page or the phone
 * login screen depending on login state. It follows the same pattern as LessonActivity: onCreate
 * runs initViews and then initEvents, and the subscribe/buy RadioGroup is wired but hidden. Any
 * page selection checks the buy tab, which through the checked-change listener shows the buy
 * underline.
 */
package com.jalritec.ychmusic.activity3.lessons;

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
import com.jalritec.ychmusic.fragment.LessonInfoFragment;
import com.zennerel.appconfig.AppSettings;

public class LessonPurchasedActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup tabGroup;
    private RadioButton subscribeRadio;
    private View subscribeLine;
    private RadioButton buyRadio;
    private View buyLine;
    private ImageView shareImage;
    private PFHeader header;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_purchased);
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
        // The label is set here, but the next line hides the button and its click handler in
        // initEvents is empty.
        header.getmRightBtn().setText("已购买");
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("已购买", "");
        // This check runs before initEvents attaches the listener, so it causes no change, and
        // that listener reacts only to the buy tab anyway.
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

            }
        });
        subscribeRadio.setOnClickListener(this);
        buyRadio.setOnClickListener(this);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the buy tab is handled: it keeps page 0, the sole page, and shows only the
                // buy underline. Checking the subscribe tab changes nothing.
                if (checkedId == R.id.rb_buy) {
                    viewPager.setCurrentItem(0);
                    subscribeLine.setVisibility(View.GONE);
                    buyLine.setVisibility(View.VISIBLE);
                }
            }
        });
        // Hidden after wiring, so the tabs cannot be tapped even though their listeners remain
        // attached.
        tabGroup.setVisibility(View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page selection checks the buy tab, which fires the listener above when the
                // tab actually changes.
                tabGroup.check(R.id.rb_buy);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Uses the same login gate as LessonActivity: the share page in WebViewActivity when logged
     * in, PFPhoneLoginActivity otherwise.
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
     * getCount is 1, and getItem creates one LessonInfoFragment with the argument 234 on its first
     * call and returns that instance for every position.
     */
    private class LessonPagerAdapter extends FragmentPagerAdapter{
        private LessonInfoFragment buyRecordFragment;

        private LessonPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if(buyRecordFragment == null){
                buyRecordFragment = LessonInfoFragment.newInstance(234);
            }
            return buyRecordFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }
}
