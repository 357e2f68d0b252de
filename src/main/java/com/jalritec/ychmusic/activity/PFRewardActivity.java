/*
 * Shows a list of reward coin amounts for one music work and posts a reward request when the user
 * taps an amount. The coin list and music id reach the activity through static fields set by
 * createIntent, not through intent extras, so createIntent must run before the activity starts.
 * RewardAdapter lays the list out as a balance row at position 0, a title at position 1, and one
 * row per coin from position 2 onward. Login and logout broadcasts and a successful reward all
 * redraw the list, so the top row shows the balance currently stored in AccountInfoManager.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRewardActivity extends BaseActivity implements AdapterView.OnItemClickListener,PFHeader.PFHeaderListener, RoboSpiceInterface {

	private PFHeader header = null;
	private ListView listView = null;
	private RewardAdapter adapter = null;
	/**
	 * Coin value of the reward being sent, kept so onRequestSuccess can subtract it from the
	 * stored balance.
	 */
	private int rewardAmount = 0;
	/**
	 * Set when a reward request starts and cleared by either callback. While it is set, further
	 * coin taps send nothing, so only one reward request runs at a time.
	 */
	private boolean rewardInProgress = false;
	
	private LoginReceiver loginReceiver;
	private LogoutReceiver logoutReceiver;

	/**
	 * These statics are shared by every instance and are written by createIntent.
	 */
	private static int musicId = 0;
	private static ArrayList<PFWorkDetailActivity.RewardCoin> rewardCoins = null;
	private static int userCoins = 0;
	public static Intent createIntent(Context context, ArrayList<PFWorkDetailActivity.RewardCoin> rewardCoins_, int musicId_) {
		Intent intent = new Intent();
		intent.setClass(context, PFRewardActivity.class);
		rewardCoins = rewardCoins_;
		musicId = musicId_;
		return intent;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reward);
		userCoins = AccountInfoManager.sharedManager().userPropertyCoin();
		Intent intent = getIntent();
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter("NOTIFICATION_USER_LOG_IN");
		// Both receivers are registered here and unregistered in onDestroy, so the two places must
		// stay paired.
		registerReceiver(loginReceiver, filter);
		logoutReceiver = new LogoutReceiver();
		filter = new IntentFilter("NOTIFICATION_USER_LOG_OUT");
		registerReceiver(logoutReceiver, filter);
		initViews();
		initEvents();		
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(loginReceiver);
		unregisterReceiver(logoutReceiver);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) this.findViewById(R.id.work_detail_header);
		header.setDefaultTitle("作品打赏", "");
		header.setListener(this);
		listView = (ListView) this.findViewById(R.id.reward_list);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void initEvents() {
		adapter = new RewardAdapter();
		listView.setAdapter(adapter);
	}

	class RewardAdapter extends BaseAdapter {
		final int TypeHeader = 0;
		final int TypeRewardTitle = 1;
		final int TypeItem = 2;
		private LayoutInflater mInflater;
		
		
		public RewardAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getItemViewType(int position) {
			int type = -1;
			switch (position) {
			case 0:
				type = TypeHeader;
				break;
			case 1:
				type = TypeRewardTitle;
				break;
			default:
				type = TypeItem;
				break;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			// Two fixed rows plus one row per coin. A null or empty list gives a count of 2, so
			// only the balance and title rows show.
			return (rewardCoins == null ? 0 : rewardCoins.size()) + 2;
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When there are no coins, a coin position returns the view passed in instead of
			// indexing the list.
			if (position > 1 && (rewardCoins == null || rewardCoins.size() == 0))
				return convertView;
			
			RewardHolder holder = null;
			int type = getItemViewType(position);
			Log.i("RewardAdapter", "position = "+position+" type = "+type);
			// A recycled view without a holder tag is inflated again. getViewTypeCount of 3 lets
			// the list recycle views by type, so a tagged view's holder fits this position's
			// layout.
			if (convertView == null || convertView.getTag() == null) {
				switch (type) {
				case TypeHeader:
					convertView = mInflater.inflate(R.layout.list_reward_top_button, null);
					holder = new RewardHolder();
					holder.text = (TextView) convertView.findViewById(R.id.current_coin);
					convertView.setTag(holder);
					break;
				case TypeRewardTitle:
					convertView = mInflater.inflate(R.layout.list_reward_title, null);
					holder = new RewardHolder();
					holder.text = (TextView) convertView.findViewById(R.id.work_detail_title);
					convertView.setTag(holder);
					break;
				case TypeItem:
					convertView = mInflater.inflate(R.layout.list_reward_coin_item, null);
					holder = new RewardHolder();
					holder.text = (TextView) convertView.findViewById(R.id.coin_num);
					// Keeps the layout's original text colors so the first coin row can restore
					// them after reusing a view that was set to black.
					holder.layoutColor = holder.text.getTextColors();
					convertView.setTag(holder);
					break;
				}
			} else {
				holder = (RewardHolder) convertView.getTag();
			}
			
			switch (type) {
			case TypeHeader:
				holder.text.setText(""+AccountInfoManager.sharedManager().userPropertyCoin());
				break;
			case TypeRewardTitle:
				holder.text.setText("打赏金额");
				break;
			case TypeItem:
				// Position 2 is the first coin; for example, position 4 shows rewardCoins.get(2).
				PFWorkDetailActivity.RewardCoin item = rewardCoins.get(position-2);
				holder.text.setText(""+item.value+"约豆");
				// the first coin item keeps its layout color
				if (position-2 != 0) {
					holder.text.setTextColor(Color.BLACK);
				} else {
					holder.text.setTextColor(holder.layoutColor);
				}
				break;
			}
			
			return convertView;
		}
	}
	
	class RewardHolder {
		TextView text;
		ColorStateList layoutColor;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		Log.i("PFRewardActivity", "position = "+position);
		// Tapping the balance row opens PFInsertCoinActivity. Position 1, the title row, falls
		// through both checks and does nothing.
		if (position == 0) {
			Intent intent = new Intent(this, PFInsertCoinActivity.class);
			startActivity(intent);
		}
		if (position > 1) {
			// A logged-out user is sent to PFPhoneLoginActivity; a later login broadcast redraws
			// the list through LoginReceiver.
			if (!AccountInfoManager.sharedManager().isUserLogined()) {
				Intent intent = new Intent(this, PFPhoneLoginActivity.class);
				startActivity(intent);
			} else if (!rewardInProgress) {
				// The flag is raised before the request is sent, so a second tap during the
				// request is ignored.
				rewardInProgress = true;
				PFWorkDetailActivity.RewardCoin item = rewardCoins.get(position-2);
				rewardAmount = item.value;
				String url = PFInterface.musicRewardUrl();
				JSONObject params = new JSONObject();
				try {
					params.put("userId", AccountInfoManager.sharedManager().loginUserId());
					params.put("musicId", musicId);
					params.put("coin", item.value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String jsonString = params.toString();
				String TAG_REQUEST_REWORD = "reward";
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonString, TAG_REQUEST_REWORD, this));
				showLoadingDialog(getString(R.string.loading_wait));
			}
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		
	}

	class LoginReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			adapter.notifyDataSetChanged();
		}
	}
	
	class LogoutReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String requestData,
			String url) {
		boolean isSuccess = true;
		Log.i("onRequestSuccess", "msg = "+requestData);
		dismissLoadingDialog();
		try {
			JSONObject obj = new JSONObject(requestData);
			// getInt throws when errorCode is missing or not numeric, which shows the failure
			// toast. A non-zero code leaves the balance unchanged and shows no toast.
			int errorCode = obj.getInt("errorCode");
			if (errorCode == 0) {
				// The stored balance drops by the reward amount; for example, a balance of 50 with
				// a reward of 10 leaves 40. The list is then redrawn so the top row shows the new
				// balance.
				AccountInfoManager.sharedManager().saveUserPropertyCoin(AccountInfoManager.sharedManager().userPropertyCoin()-rewardAmount);
				showCustomToast(getString(R.string.reward_success));
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			isSuccess = false;
			e.printStackTrace();
		}
		if (!isSuccess) {
			showCustomToast(getString(R.string.reward_failed));
		}
		// Cleared on every path through this callback, so the next coin tap can start a new
		// request.
		rewardInProgress = false;
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String url) {
		dismissLoadingDialog();
		showCustomToast(getString(R.string.reward_failed));
		rewardInProgress = false;
	}

}
