/*
 * Shows the account settings list and routes each tapped row to a screen or an action. onCreate
 * builds the header and list, then initEvents registers a login receiver and attaches
 * SettingAdapter. The adapter redraws rows from AccountInfoManager on resume, on a login
 * broadcast, and after a call price change. Most rows send a logged-out user to
 * PFPhoneLoginActivity instead of their target. The call price row opens an action sheet, and
 * modifyCallPrice posts the choice to the server, storing it locally only after a success reply.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFBlackListActivity;
import com.jalritec.ychmusic.activity2.PFInviteActivity;
import com.jalritec.ychmusic.activity2.PFModifyPasswordActivity;
import com.jalritec.ychmusic.activity2.PFOfficialApplyActivity;
import com.yuntongxun.ecsdk.ECDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class PFSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener{

	//view
	private PFHeader header;
	private AutoSwipeRefreshLayout refreshLayout;
	private ListView listView;
	
	/**
	 * Row content is read live from accountInfoManager inside getView, so notifyDataSetChanged is
	 * enough to show a changed login state or profile.
	 */
	private SettingAdapter adapter;
	private AccountInfoManager accountInfoManager;
	/**
	 * Registered in initEvents and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private SettingReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_srl_list);
		// initViews must run first, because initEvents sets the adapter on the listView that
		// initViews looks up.
		initViews();
		initEvents();
	}
	
	protected void onResume() {
		super.onResume();
		// Redraws the rows on return from other screens, such as bind, unbind or login, where the
		// login state or phone number may have changed.
		adapter.notifyDataSetChanged();
	};
	
	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	};

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("设置","");
		header.setListener(this);
		
		refreshLayout = (AutoSwipeRefreshLayout)findViewById(R.id.srl_content);
        listView = (ListView)findViewById(R.id.lv_content);
        
        // The swipe gesture is disabled; this list is refreshed only through notifyDataSetChanged.
        refreshLayout.setEnabled(false);
	}

	@Override
	protected void initEvents() {
		accountInfoManager = AccountInfoManager.sharedManager();
		
		registerSettingReceiver();
		
		adapter = new SettingAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	private void registerSettingReceiver(){
		receiver = new SettingReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("NOTIFICATION_USER_LOG_IN");
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		switch (position) {
		case 0:
		{
			if (accountInfoManager.isUserLogined()) {
				String phoneNumber = accountInfoManager.loginUserPhoneNum();
				// A null or empty phone number means none is bound, so the bind screen opens;
				// otherwise the unbind screen opens.
				Intent intent = TextUtils.isEmpty(phoneNumber) ? new Intent(PFSettingActivity.this, PFBindPhoneActivity.class) : new Intent(PFSettingActivity.this, PFUnbindPhoneActivity.class);
				startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(context,PFPhoneLoginActivity.class);
				startActivity(intent);
			}
		}
			break;
		case 1:
		{
			if (accountInfoManager.isUserLogined()) {
				Intent intent = new Intent(context, PFModifyPasswordActivity.class);
				startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(context,PFPhoneLoginActivity.class);
				startActivity(intent);
			}
		}
			break;
		case 2:
		{
			Intent intent = new Intent(context, PFOfficialApplyActivity.class);
			startActivity(intent);
		}
			break;
		case 3:
		{
			if (accountInfoManager.isUserLogined()) {
				Intent intent = new Intent(context, PFInviteActivity.class);
				startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(context,PFPhoneLoginActivity.class);
				startActivity(intent);
			}
		}
			break;
		case 4:
		{
			if (accountInfoManager.isUserLogined()) {
				showCallPriceSheet();
			}
			else 
			{
				Intent intent = new Intent(context,PFPhoneLoginActivity.class);
				startActivity(intent);
			}
		}
			break;
		case 5:
		{
			if (accountInfoManager.isUserLogined()) {
				Intent intent = new Intent(context, PFBlackListActivity.class);
				startActivity(intent);
			}
			else 
			{
				Intent intent = new Intent(context,PFPhoneLoginActivity.class);
				startActivity(intent);
			}
		}
			break;
		case 6:
		{
			// The HTML body starts with two empty lines for the user's own text, followed by a
			// separator and diagnostics: the nickname (a generic label when logged out), package
			// name, version name and device model. The message/rfc822 type targets mail apps in
			// the chooser.
			Intent data=new Intent(Intent.ACTION_SEND);
			String[] tos={"support@feedback.example"};
			String text = "<div><br></div><div><br></div><div><div>------------------</div><div><div></div><div>"
					+String.format("昵称:%s", accountInfoManager.isUserLogined()?accountInfoManager.loginUserNickname():"Android用户")+"</div><div>"
					+String.format("客户端:%s", getPackageName())+"</div><div>"
					+String.format("客户端版本号:%s", MusicApplication.getInstance().getVersionName())+"</div><div>"
					+String.format("设备型号:%s", MusicApplication.getInstance().getDeviceModel())+"</div>";
			data.putExtra(Intent.EXTRA_EMAIL, tos);
			data.putExtra(Intent.EXTRA_SUBJECT, "示例科技");
			data.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
			data.setType( "message/rfc822");
			startActivity(Intent.createChooser( data, "请选择邮件发送软件"));
		}
			break;
		case 7:
		{
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, "安装应用"));
		}
			break;
		case 9:
		{
			if (accountInfoManager.isUserLogined()) {
				// Logs out of ECDevice with an empty callback, clears the stored account,
				// broadcasts the logout and ends the session. It then starts MainActivity with
				// FLAG_ACTIVITY_CLEAR_TOP, which finishes any activities above an existing
				// MainActivity in the task, and passes the "logout" action and extra along.
				ECDevice.logout(new ECDevice.OnLogoutListener() {
					@Override
					public void onLogout() {
					}
				});
				accountInfoManager.clearAccountInfoWithLogout();	
				sendBroadcast(new Intent("NOTIFICATION_USER_LOG_OUT"));
				CommonUtils2.logoutSession();
			
				Intent intent = new Intent(PFSettingActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction("logout");
				intent.putExtra("userAction", "logout");
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(context,PFPhoneLoginActivity.class);
				startActivity(intent);
			}
		}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onLeftClicked() {
		finish();	
	}
	@Override
	public void onRightClicked() {
		
	}
	
	/**
	 * Redraws the list after a login broadcast, so rows switch from login prompts to account
	 * details while this screen is open.
	 */
	private class SettingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case "NOTIFICATION_USER_LOG_IN":
			{
				PFSettingActivity.this.adapter.notifyDataSetChanged();
			}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Row count and titles come from setting_item_string, and getView overrides some subtitles and
	 * titles by login state. The last two rows are found from getCount, not fixed numbers. getItem
	 * and getItemId return placeholders because click handling uses positions only.
	 */
	class SettingAdapter extends BaseAdapter {

		String[] itemsString = PFSettingActivity.this.getResources().getStringArray(R.array.setting_item_string);
		LayoutInflater mInflater;

		public SettingAdapter() {
			mInflater =  LayoutInflater.from(PFSettingActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {
			return itemsString.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// The second-to-last row only shows the version, so it is not clickable; with 10 rows,
			// position 8 is disabled.
			return position == getCount() - 2 ? false : true;
		}

		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			SettingItemHolder holder = null;
			// A recycled view without a holder tag is treated like a missing one and inflated
			// fresh.
			if (null == convertView || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.item_setting, null);
				holder = new SettingItemHolder();
				convertView.setTag(holder);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
			} else {
				holder = (SettingItemHolder) convertView.getTag();
			}
			// Title colour, arrow and subtitle are reset before branching. A recycled view may
			// come from the last row (red title, no arrow) or from a subtitle row, and without the
			// reset that look would carry over to other rows.
			holder.title.setText(itemsString[position]);
			holder.title.setTextColor(getResources().getColor(R.color.black_deep));
			holder.arrow.setVisibility(View.VISIBLE);
			holder.subTitle.setVisibility(View.GONE);
			if (accountInfoManager.isUserLogined()) {
				if (position == 0) 
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					String phoneNum = accountInfoManager.loginUserPhoneNum();
					if (TextUtils.isEmpty(phoneNum)) 
					{
						holder.subTitle.setText("未绑定");
						holder.subTitle.setTextColor(getResources().getColor(R.color.state_red));
					}
					else
					{
						// The mask keeps a prefix and the last two digits, so 13812345678 shows as
						// 13*******78.
						holder.subTitle.setText(String.format("已绑定 %s", PFUnbindPhoneActivity.maskPhoneNumber(phoneNum)));
						holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
					}
				}
				else if (position == 2) 
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
					String subTitle = "活动、老师认证";
					holder.subTitle.setText(subTitle);
				}
				else if (position == 4) 
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
					float callPrice = accountInfoManager.userPropertyCallPrice();
					// %.0f rounds to a whole number, so 1.0 gives 1 and 1.6 gives 2. A price of
					// zero or below shows the free label instead.
					String subTitle = String.format("%.0f约豆/分钟", callPrice);
					holder.subTitle.setText(callPrice <= 0 ? "免费" : subTitle);
				}
				else if (position == getCount() - 1) 
				{
					holder.title.setTextColor(getResources().getColor(R.color.state_red));
					holder.title.setText("退出账号");
					holder.arrow.setVisibility(View.GONE);
				}
				else if (position == getCount() - 2)
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					String subTitle = String.format("v%s", MusicApplication.getInstance().getVersionName());
					holder.subTitle.setText(subTitle);
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
					holder.arrow.setVisibility(View.GONE);
				}
			} 
			else {
				if (position == 0)
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					String subTitle = "请登录";
					holder.subTitle.setText(subTitle);
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
				}
				else if (position == 4) 
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
					holder.subTitle.setText("请登录");
				}
				else if (position == getCount() - 1) 
				{
					holder.title.setTextColor(getResources().getColor(R.color.state_red));
					String subTitle = "登录";
					holder.title.setText(subTitle);
					holder.arrow.setVisibility(View.GONE);
				}
				else if (position == getCount() - 2) 
				{
					holder.subTitle.setVisibility(View.VISIBLE);
					String subTitle = String.format("v%s", MusicApplication.getInstance().getVersionName());
					holder.subTitle.setText(subTitle);
					holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
					holder.arrow.setVisibility(View.GONE);
				}
			}
			
			// Rows 0, 2, 6 and the last row get 10 dp of top padding and no side padding; all
			// other rows get 16 dp left and right. Padding is set on every call because views are
			// recycled.
			if (position == 0 || position == 2 || position == 6 || position == getCount() - 1) {
				convertView.setPadding(0, DensityUtils.dip2px(context, 10), 0, 0);
			} else {
				convertView.setPadding(DensityUtils.dip2px(context, 16), 0, DensityUtils.dip2px(context, 16), 0);
			}
			return convertView;
		}
	}

	class SettingItemHolder {
		TextView  title;
		TextView  subTitle;
		ImageView arrow;
	}
	
	/**
	 * setTheme runs before the builder so the sheet uses ActionSheetStyleIOS7. Button 0 sets a
	 * price of 1 and button 1 sets 0 (free). Cancel and outside taps reach only the empty
	 * onDismiss, so the price stays as it was.
	 */
	private void showCallPriceSheet()
	{
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(PFSettingActivity.this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("1约豆/分钟","免费")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						switch (index) {
						case 0:
							PFSettingActivity.this.modifyCallPrice(1);
							break;
						case 1:
							PFSettingActivity.this.modifyCallPrice(0);
							break;
						default:
							break;
						}
					}
				}).show();
	}
	
	/**
	 * The int choice is compared with the stored float, so picking the current value sends nothing
	 * (for example, free while 0.0 is stored). The body is JSON holding userId and callPrice; if
	 * building it throws, requestBody stays empty and no request is made. The price is saved and
	 * the list redrawn only when the reply parses and errorCode is 0. Any other reply, a parse
	 * error or a failed request only shows a failure toast.
	 */
	private void modifyCallPrice(final int price)
	{
		float currentPrice = accountInfoManager.userPropertyCallPrice();
		if (price != currentPrice)
		{
			String url = PFInterface.userModifyPropertyUrl();
			if (!accountInfoManager.isUserLogined()) {
				startActivity(PFPhoneLoginActivity.class);
			}
			else
			{
				String requestBody = "";
				try {
					JSONObject json = new JSONObject();
					json.put("userId", accountInfoManager.loginUserId());
					json.put("callPrice", price);
					requestBody = json.toString();
				} catch (Exception e) {}
				
				if (!requestBody.equals("")) 
				{
					putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFSettingActivity.this, url, requestBody, "like", new RoboSpiceInterface() {
						@Override
						public void onRequestSuccess(RoboSpiceInstance instance, String resultString, String requestString) {
							try {
								JSONObject json = new JSONObject(resultString);
								int errorCode = json.optInt("errorCode");
								if (errorCode == 0) {
									showCustomToast("成功");
									accountInfoManager.saveUserPropertyCallPrice(price);
									adapter.notifyDataSetChanged();
								}
								else
								{
									showCustomToast("失败");
								}
							} catch (JSONException e) {
								showCustomToast("失败");
							}
						}
						
						@Override
						public void onRequestFailed(RoboSpiceInstance instance, String requestString) {
							showCustomToast("失败");
						}
					}));
				}
			}
		}
	}
}
