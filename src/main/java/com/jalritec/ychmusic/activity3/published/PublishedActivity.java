/*
 * Shows the current user's published content in two swipeable tabs, lessons first and works
 * second, with a header whose left button goes back. The radio tabs and the ViewPager are kept in
 * step in both directions: checking a tab moves the pager, and settling on a page checks the
 * matching tab. initViews must run before initEvents, because initEvents attaches listeners to the
 * views that initViews looks up.
 */
package com.jalritec.ychmusic.activity3.published;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicPersonalFragment;

public class PublishedActivity extends BaseActivity implements View.OnClickListener {

	private static String TAG = "PublishedActivity";

	private ViewPager viewPager;
	private RadioGroup tabGroup;
	private RadioButton lessonButton;
	private RadioButton workButton;
	private GoogleMusicAdapter adapter;
	private PFHeader header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_published);
		this.initViews();
		this.initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.top_bar);
		tabGroup = (RadioGroup) findViewById(R.id.rg_published);
		lessonButton = (RadioButton) findViewById(R.id.rb_lesson);
		workButton = (RadioButton) findViewById(R.id.rb_work);
		viewPager = (ViewPager) findViewById(R.id.vp_content);

		// Only the back button is shown; the right button is hidden, and its callback below does
		// nothing.
		header.getmLeftBtn().setVisibility(View.VISIBLE);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("发布内容", "");

		adapter = new GoogleMusicAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
	}

	@Override
	protected void initEvents() {
		lessonButton.setOnClickListener(this);
		workButton.setOnClickListener(this);

		header.setListener(new PFHeader.PFHeaderListener() {
			@Override
			public void onLeftClicked() {
				PublishedActivity.this.onBackPressed();
			}

			@Override
			public void onRightClicked() {
			}
		});

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Page 1 maps to the works tab and every other page to the lessons tab, mirroring the
			// mapping in getItem and onCheckedChanged.
			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case 1:
						tabGroup.check(R.id.rb_work);
						break;
					default:
						tabGroup.check(R.id.rb_lesson);
						break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Any checked id other than the works button, including the lessons button, sends the
		// pager to page 0.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rb_work) {
					viewPager.setCurrentItem(1);
				} else {
					viewPager.setCurrentItem(0);
				}
			}
		});
	}

	/**
	 * Both buttons are routed through tabGroup.check, so the tab-change listener above is what
	 * actually moves the pager.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rb_lesson:
				tabGroup.check(R.id.rb_lesson);
				break;
			case R.id.rb_work:
				tabGroup.check(R.id.rb_work);
				break;
		}
	}

	/**
	 * Serves exactly two pages and creates each fragment lazily on first request, then keeps it in
	 * a field so later calls get the same instance.
	 */
	private class GoogleMusicAdapter extends FragmentPagerAdapter {
		private Fragment lessonFragment;
		private Fragment workFragment;

		private GoogleMusicAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case 1:
					if (workFragment == null) {
						// Both pages are built for the logged-in user's id, read when the page is
						// first requested.
						workFragment = MusicPersonalFragment.newInstance(AccountInfoManager.sharedManager().loginUserId());
					}
					fragment = workFragment;
					break;
				default:
					if (lessonFragment == null) {
						lessonFragment = PublishedAlbumsFragment.newInstance(AccountInfoManager.sharedManager().loginUserId());
					}
					fragment = lessonFragment;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

}
