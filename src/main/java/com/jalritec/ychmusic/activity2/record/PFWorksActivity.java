/*
 * Shows the works of the user named in the intent, picking one of three layouts. When the viewer
 * owns the works and is logged in, it shows a ViewPager fed by GoodsAdapter; another logged-in
 * user's works go into the container as a MusicPersonalFragment, and a logged-out viewer gets
 * PFLocalWorksFragment. A login broadcast re-runs initViews for the owner, so the screen switches
 * layout without being recreated. The header's left button closes the screen.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.music.MusicPersonalFragment;
import com.viewpagerindicator.TabPageIndicator;

public class PFWorksActivity extends BaseActivity implements PFHeader.PFHeaderListener {

	private PFHeader header;
	private int userId;
	private String nickname;
	boolean isOwner = false;
	private LoginReceiver loginReceiver;
	private boolean onlyLocal = false;
	/**
	 * Its length, 2, sizes the fragments cache; the URLs are otherwise only read into a local in
	 * getItem.
	 */
	final String[] tabUrls = { "/item_trade/records?",
			"/item_trade/records?status=ORDER&" };
	/**
	 * Caches one fragment per page so getItem returns the same instance on later calls.
	 */
	private Fragment[] fragments = new Fragment[tabUrls.length];
	public static boolean[] loadedTabs = new boolean[3];

	public static Intent createIntent(Context context, int userId,
			String nickname) {

		Intent intent = new Intent();
		intent.setClass(context, PFWorksActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("nickname", nickname);
		// createLocalIntent sets the same extras and adds "only_local".
		intent.putExtra("share_work", false);

		return intent;
	}

	public static Intent createLocalIntent(Context context, int userId,
			String nickname, boolean onlyLocal) {

		Intent intent = new Intent();
		intent.setClass(context, PFWorksActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("nickname", nickname);
		intent.putExtra("share_work", false);
		intent.putExtra("only_local", onlyLocal);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Without a "userId" extra userId stays 0, so isOwner then holds only when the login id is
		// also 0.
		if (intent.hasExtra("userId"))
		{
			userId = intent.getIntExtra("userId", 0);
			nickname = intent.getStringExtra("nickname");
		}

		if (intent.hasExtra("only_local"))
			onlyLocal = intent.getBooleanExtra("only_local", false);

		// Computed here and again in initViews, which also runs on login broadcasts.
		isOwner = userId == AccountInfoManager.sharedManager().loginUserId();
		setContentView(R.layout.activity_pfworks2);

		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(loginReceiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		Intent intent = getIntent();
		if (intent.hasExtra("userId")) {
			userId = intent.getIntExtra("userId", 0);
			nickname = intent.getStringExtra("nickname");
		}
		isOwner = userId == AccountInfoManager.sharedManager().loginUserId();
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle(isOwner ? "我的作品" : "作品", "");
		// In only-local mode the title becomes the drafts box, replacing the owner title.
		if (onlyLocal)
			header.setDefaultTitle("草稿箱", "");
		header.setListener(this);
		boolean login = AccountInfoManager.sharedManager().isUserLogined();
		// The owner's view needs a login; a logged-in viewer of someone else's works gets their
		// personal music list, and a logged-out viewer sees local works.
		if (isOwner && login) {
			findViewById(R.id.pager).setVisibility(View.VISIBLE);
			findViewById(R.id.indicator).setVisibility(View.GONE);
			findViewById(R.id.container).setVisibility(View.GONE);
			GoodsAdapter adapter = new GoodsAdapter(getSupportFragmentManager());
			ViewPager pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(adapter);
			TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(pager);
			indicator.setCurrentItem(1);
		} else if (login) {
			findViewById(R.id.pager).setVisibility(View.GONE);
			findViewById(R.id.indicator).setVisibility(View.GONE);
			findViewById(R.id.container).setVisibility(View.VISIBLE);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container,
							MusicPersonalFragment.newInstance(userId)).commit();
		} else {
			findViewById(R.id.pager).setVisibility(View.GONE);
			findViewById(R.id.indicator).setVisibility(View.GONE);
			findViewById(R.id.container).setVisibility(View.VISIBLE);
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.container,
							new PFLocalWorksFragment()).commit();
		}
	}

	@Override
	protected void initEvents() {
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter("NOTIFICATION_USER_LOG_IN");
		// The action must match the login broadcast's action exactly; onDestroy unregisters it.
		registerReceiver(loginReceiver, filter);
	}

	// header's listener

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// does nothing
	}

	class GoodsAdapter extends FragmentPagerAdapter {

		/**
		 * Page titles come from the worktitle string array, indexed by position.
		 */
		String[] titles = getResources().getStringArray(R.array.worktitle);

		public GoodsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			String url = tabUrls[position];
			if (fragments[position] == null) {
				// Page 0 holds local drafts in only-local mode and the user's music otherwise;
				// page 1 always holds local drafts.
				if (position == 0) {
					if (onlyLocal) {
						fragments[position] = new PFLocalWorksFragment();
					} else {
						fragments[position] = MusicPersonalFragment
								.newInstance(userId);
					}
				} else if (position == 1) {
					fragments[position] = new PFLocalWorksFragment();
				} 
			}
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return titles[position];
		}

		@Override
		public int getCount() {
			// Only one page is exposed, so getItem is asked only for position 0.
			return 1;
		}
	}

	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs only if isOwner held at the last computation; initViews then recomputes it and
			// picks the layout for the new login state.
			if (isOwner)
				initViews();
		}
	}
}
