/*
 * Shows the concert orders screen. Teachers get a tabbed pager in which each tab index maps to one
 * record URL prefix in urls; other users get only the joined-orders fragment, placed in a plain
 * container while the pager and indicator are hidden. The optional "attach" extra is passed
 * unchanged to whichever fragments are created. The file also declares a Parcelable wrapper around
 * a list of concert beans.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.BaseActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class PFConcertTradesActivity extends BaseActivity implements PFHeader.PFHeaderListener {
    private PFHeader header;
    // 0: launched, 1: joined
    final String[] urls = new String[]{"/concert/records?", "/concert_trade/records?"};

    /**
     * The intent has no extras; "attach" is present only if the caller adds it.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PFConcertTradesActivity.class);
        return intent;
    }

    private String attach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfconcert_trades);
        if (getIntent().hasExtra("attach"))
            attach = getIntent().getStringExtra("attach");
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("活动订单", "");
        header.setListener(this);

        // The user's role, read once here, decides between the tabbed and single-fragment layouts.
        if (AccountInfoManager.sharedManager().isTeacher()) {
            GoodsAdapter goodsAdapter = new GoodsAdapter(getSupportFragmentManager());
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setAdapter(goodsAdapter);

            TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(pager);
        }
        else {
            findViewById(R.id.pager).setVisibility(View.GONE);
            findViewById(R.id.indicator).setVisibility(View.GONE);
            findViewById(R.id.container).setVisibility(View.VISIBLE);
            // This check keeps a restored activity from adding a second joined-orders fragment on
            // top of the one the fragment manager restored.
            if (getSupportFragmentManager().findFragmentById(R.id.container) == null)
                getSupportFragmentManager().beginTransaction().add(R.id.container, OrderJoinedFragment.newInstance(PFConcertTradesActivity.this.urls[1], attach)).commit();

        }
    }

    @Override
    protected void initEvents() {
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Creates each tab's fragment on first request and then returns the cached instance. Any index
     * other than 0 yields the joined-orders fragment.
     */
    private class GoodsAdapter extends FragmentPagerAdapter {
        private OrderLaunchedFragment orderLaunchedFragment;
        private OrderJoinedFragment orderJoinedFragment;
        private String[] titles;

        private GoodsAdapter(FragmentManager fm) {
            super(fm);
            // Tab titles come from the ordertitle array by position, so it needs at least as many
            // entries as urls.
            titles = getResources().getStringArray(R.array.ordertitle);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;
            switch (i) {
                case 0:
                    if (orderLaunchedFragment == null) orderLaunchedFragment = OrderLaunchedFragment.newInstance(urls[i], attach);
                    fragment = orderLaunchedFragment;
                    break;
                default:
                    if (orderJoinedFragment == null) orderJoinedFragment = OrderJoinedFragment.newInstance(urls[i], attach);
                    fragment = orderJoinedFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // The length of urls sets the tab count, so the pager has two tabs.
            return urls.length;
        }
    }

    /**
     * Writes the concert list with writeTypedList and reads it back in the same order through the
     * concert bean's CREATOR.
     */
    public static class Bean implements Parcelable {
        public ArrayList<PFConcertDetailActivity.Bean> concerts;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(concerts);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            // The list is rebuilt as an ArrayList with the same element type that writeToParcel
            // wrote.
            this.concerts = in.createTypedArrayList(PFConcertDetailActivity.Bean.CREATOR);
        }

        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }
}
