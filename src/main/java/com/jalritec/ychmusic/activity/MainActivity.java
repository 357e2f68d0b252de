/*
 * Hosts the app's main tabbed screen, which switches four fragments from a bottom bar and shows a
 * publish overlay. onCreate binds the views, starts the request manager and fires the config,
 * city, album, badge and IM loads. A BroadcastReceiver reacts to login, logout, IM, location,
 * home-key, red-dot and download-complete events, and red-dot broadcasts end in refreshBadge. The
 * system-config response stores server settings and drives the update flow: auto-download an APK
 * on WiFi, check its signature against the installed app and offer to install it, or show an
 * update dialog for non-APK links. Unread counts from BadgeManager and the local IM conversation
 * list are combined into one badge on the mine button.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.auth.AppUtils;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.MusicPlatformManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.menu.DialogCreator;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.message.BadgeDatabase;
import com.jalritec.message.BadgeManager;
import com.jalritec.model.AlbumConfigBean;
import com.jalritec.model.BadgeBean;
import com.jalritec.model.QiniuConf;
import com.jalritec.push.PushHelper;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.PackageUtils;
import com.jalritec.util.ScreenAdsManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.auth.PFAuthActivity;
import com.jalritec.ychmusic.activity2.link.PFLinkActivity;
import com.jalritec.ychmusic.activity3.dynamics.DynamicsFragment;
import com.jalritec.ychmusic.activity3.lessons.MakeLessonsActivity;
import com.jalritec.ychmusic.dialog.ConfirmDialog;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.jalritec.ychmusic.fragment.LessonFragment;
import com.jalritec.ychmusic.fragment.MineFragment;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.readystatesoftware.viewbadger.BadgeView;
import com.sina.weibo.sdk.utils.MD5;
import com.tencent.smtt.sdk.WebView;
import com.umeng.analytics.MobclickAgent;
import com.almefen.demo.message.SessionInfo;
import com.almefen.demo.sqlite.IMDatabaseManager;
import com.almefen.demo.tools.DownloadStatusHelper;
import com.almefen.demo.ui.CCPHelper;
import org.kobjects.htmlview.HtmlViewHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own RoboSpice listener for the requests it starts with `this`. onRequestSuccess
 * tells them apart by request tag, and the IM registration result comes back through
 * onRegistResult.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
		RoboSpiceInterface, CCPHelper.RegistCallBack {
	/**
	 * Keyed by request tag. onRequestSuccess stores the yuekeRequestTag response here. Any
	 * response with a non-zero errorCode, or a failed yueke request, clears the whole map.
	 */
	public static HashMap<String, String> preloadCache = new HashMap<>();

	private LinearLayout bottomBar;
	private ImageView studyButton;
	private ImageView discoveryButton;
	private ImageView publishButton;
	private ImageView dynamicButton;
	private ImageView mineButton;

	private FrameLayout mainFrame;
	private LinearLayout optionsLayout;
	private TextView videoText;
	private TextView lessonText;
	private RelativeLayout guideLayout;

	/**
	 * localLink is opened at the end of onCreate. attach and appId are handed to
	 * LessonFragment.newInstance when tab 0 is first created.
	 */
	private String localLink;
	private String attach;
	private int appId;

	/**
	 * Assigned the newest instance in onCreate.
	 */
	public static MainActivity activeInstance;
	private RoboSpiceInstance sysConfigRequest;
	private RoboSpiceInstance imConfigRequest;
	private BadgeView imBadgeView;
	private MainReceiver receiver;
	private AccountInfoManager accountManager;
	public static boolean appFlag = false;
	/**
	 * Stays null until loadAlbumConfig gets a response with a non-null "conf" object.
	 */
	public static AlbumConfigBean albumConfig = null;
	/** 重启时绘制fragment的时候保存上次打开的fragment */
	private static final String FRAGMENT_STUDY = "FRAGMENT_STUDY";
	private static final String FRAGMENT_DISCOVERY = "FRAGMENT_DISCOVERY";
	private static final String FRAGMENT_DYNAMIC = "FRAGMENT_DYNAMIC";
	private static final String FRAGMENT_MINE = "FRAGMENT_MINE";

	// 更新相关
	private UpdateConfigBean updateConfig;
	/**
	 * apkFile and apkFileName are set by onRequestSuccess before downloadApkOnWifi or
	 * promptInstallApk use them. downloadId is matched against DOWNLOAD_COMPLETE broadcasts.
	 */
	private File apkFile;
	private String apkFileName;
	private long downloadId;

	public static HashMap<String, String> cacheMap = new HashMap<String, String>();
	/**
	 * Static, so it outlives this instance. It makes onResume call reportForeground once, until a
	 * back-press exit prompt or the home key resets it to false.
	 */
	private static boolean badgeRequested = false;
	private final String yuekeRequestTag = "request_yueke";

	/**
	 * Margin and colour are defaults only; refreshBadge resets the margin in dp each time it shows
	 * the badge.
	 */
	public static BadgeView createBadge(View view, String labelString, Context context) {
		BadgeView badge = new BadgeView(context, view);
		badge.setTextStr(labelString);
		badge.setBadgeMargin(30, 0);
		badge.setBadgeBackgroundColor(Color.parseColor("#ff757f"));
		return badge;
	}

	/**
	 * Sends a report only when BadgeDatabase has a bean for the position, and nobody is notified
	 * of the result. For position "t_im" with sum 3 the body is
	 * {"userId":id,"positions":[{"position":"t_im","sum":3}]}. If put throws, the partly built
	 * params are still posted.
	 */
	public static void markBadgeRead(String position) {
		BadgeBean unreadBean = BadgeDatabase.getInstance().getRead(position);
		if (unreadBean != null) {
			String url = PFInterface.badgeReadUrl();
			JSONObject params = new JSONObject();
			try {
				params.put("userId", AccountInfoManager.sharedManager().loginUserId());

				JSONArray positionArray = new JSONArray();
				JSONObject object = new JSONObject();
				object.put("position", position);
				object.put("sum", unreadBean.sum);
				positionArray.put(object);
				params.put("positions", positionArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			RoboSpiceManager.getInstance().startPostRequest(null, url, params.toString(), "", null);
		}
	}

	/**
	 * The order matters: the layout is set before bindViews looks up views, and the receiver is
	 * registered before the loads whose callbacks broadcast NOTIFICATION_REDDOT and
	 * NOTIFICATION_DEVICE_LOCATION_LOADED.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MusicApplication.getInstance().attachActivity(null, this);

		SystemBarTintManager manager = new SystemBarTintManager(this);
		manager.setStatusBarTintEnabled(true);
		manager.setTintColor(Color.TRANSPARENT);

		setContentView(R.layout.activity_main);
		Intent intent = getIntent();
		localLink = intent.getStringExtra("localLink");
		attach = getIntent().getStringExtra("attach");
		appId = getIntent().getIntExtra("appId", 0);
		int index = 0;
		// A saved index from onSaveInstanceState wins over the "fragment" extra. An index outside
		// 0–3 makes selectTab commit a transaction that only hides fragments.
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt("index", 0);
		} else if (intent != null) {
			if (intent.hasExtra("fragment")) {
				index = intent.getIntExtra("fragment", 0);
			}
		}
		bindViews(index);

		accountManager = AccountInfoManager.sharedManager();
		activeInstance = this;
		try {
			// The shared spice manager is started only once; onDestroy asks it to stop. Start
			// failures are printed and otherwise ignored.
			if (!RoboSpiceManager.spiceManager.isStarted()) {
				RoboSpiceManager.spiceManager.start(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 初始化UA值
		WebView webView = new WebView(this);
		// The X5 WebView exists only to read its default user-agent string into
		// AppUtils.userAgent.
		com.tencent.smtt.sdk.WebSettings webSettings = webView.getSettings();
		AppUtils.userAgent = webSettings.getUserAgentString();

		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.almefen.demo.INTENT_IM_RECIVE");
		filter.addAction("NOTIFICATION_USER_LOG_IN");
		filter.addAction("NOTIFICATION_USER_LOG_OUT");
		filter.addAction("NOTIFICATION_LOCATION_CHANGE_AD");
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction("NOTIFICATION_REDDOT");
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Every action added here has a matching case in MainReceiver.onReceive; onDestroy
		// unregisters the receiver.
		registerReceiver(receiver, filter);

		loadSysConfig();
		loadImConfig();
		initPush();
		startLocation();
		loadCities();
		registerIm();
		loadAlbumConfig();
		ScreenAdsManager.showAds(this);
		openAuthIfNeeded();
		openLinkIfNeeded();

		// Property, profile and badge reloads need a logged-in user. After a later login,
		// MainReceiver repeats the badge load.
		if (accountManager.isUserLogined()) {
			accountManager.reloadUserProperty();
			accountManager.reloadUserProfile();
			loadUnreadBadges();
		}

		// The link is opened only when it is non-empty and HtmlViewHelper.checkLink accepts it.
		if (!TextUtils.isEmpty(localLink) && HtmlViewHelper.checkLink(localLink, context, false)) {
			HtmlViewHelper.openLink(localLink, context, false);
		}
	}

	/**
	 * Starts PFAuthActivity only when PackageUtils.isActivityRunning reports it; otherwise nothing
	 * happens. openLinkIfNeeded follows the same pattern for PFLinkActivity.
	 */
	private void openAuthIfNeeded() {
		if (PackageUtils.isActivityRunning(MainActivity.this, PFAuthActivity.class)) {
			Intent intent = new Intent(MainActivity.this, PFAuthActivity.class);
			startActivity(intent);
		}
	}

	private void openLinkIfNeeded() {
		if (PackageUtils.isActivityRunning(MainActivity.this, PFLinkActivity.class)) {
			Intent intent = new Intent(MainActivity.this, PFLinkActivity.class);
			startActivity(intent);
		}
	}

	private void initPush() {
		PushHelper.startPush(context);
	}

	/** The nearby map went back to the device's position: locate the device again. */
	public void onReturnToLocation() {
		startLocation();
	}

	/**
	 * Passes this activity to init twice, then asks for a location; also called again from
	 * onReturnToLocation.
	 */
	private void startLocation() {
		BaiduLBSManager.getInstance().init(this, this);
		BaiduLBSManager.getInstance().requestLocation();
	}

	// 开通定位功能的城市
	private void loadCities() {
		String applicationId = MusicApplication.getInstance().getPackageName();
		String channelName = MusicApplication.getInstance().getChannelName();
		String cityUrl = PFInterface.locationCitiesUrl(applicationId, channelName, "Android");
		RoboSpiceManager.getInstance().startGetRequest(this, cityUrl, 74, "", 0,
				new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(RoboSpiceInstance request, String result, String urlStr) {
						Log.i("MainActivity", "openCity = " + result);
						try {
							JSONObject jObject = new JSONObject(result);
							if (jObject.optInt("errorCode") == 0) {
								Gson gson = new Gson();
								if (!jObject.isNull("cities")) {
									MusicApplication.openCities = (ArrayList<PFCityActivity.Cities>) gson.fromJson(jObject
											.optJSONArray("cities").toString(),
											new TypeToken<List<PFCityActivity.Cities>>() {
											}.getType());
									Intent intent = new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED");
									sendBroadcast(intent);
								}

								if (!jObject.isNull("var_city")) {
									String cityVarCode = jObject.optString("var_city");
									accountManager.saveCityVarCode(cityVarCode);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request, String urlStr) {

					}
				});
	}

	/**
	 * Logged-in users get the userId overload of the URL and a userId in the body. The tag
	 * "freshRequestTag" sends the response to the matching branch of onRequestSuccess, and the
	 * handle is kept so onDestroy can cancel it.
	 */
	private void loadSysConfig() {
		String applicationId = MusicApplication.getInstance().getPackageName();
		String channelName = MusicApplication.getInstance().getChannelName();
		String configUrl = PFInterface.sysConfigUrl(applicationId, channelName, "Android");
		if (accountManager.isUserLogined()) {
			configUrl = PFInterface.sysConfigUrl(accountManager.loginUserId(), applicationId, channelName, "Android",
					1.1f);
		}
		JSONObject params = new JSONObject();
		try {
			if (accountManager.isUserLogined()) {
				params.put("userId", accountManager.loginUserId());
			}
			params.put("imVersion", 1.1f);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int cityCode = accountManager.getUserSelectedCityCode();
		// The query parameter is added only when a city is selected (code above -1) and a var code
		// was saved. With var code "city" and code 21, "&city=21" is appended.
		if (cityCode > -1 && accountManager.getCityVarCode().length() > 0) {
			configUrl += "&" + accountManager.getCityVarCode() + "=" + cityCode;
		}
		sysConfigRequest = RoboSpiceManager.getInstance().startPostRequest(this, configUrl, params.toString(),
				"freshRequestTag", this);
	}

	/**
	 * Does nothing when logged out. With a null listener no result is handled here; the handle is
	 * kept only for cancellation in onDestroy.
	 */
	private void loadImConfig() {
		if (accountManager.isUserLogined()) {
			String configUrl = PFInterface.imConfigUrl(accountManager.loginUserId());
			JSONObject params = new JSONObject();
			try {
				params.put("imVersion", 1.1f);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			imConfigRequest = RoboSpiceManager.getInstance().startPostRequest(this, configUrl, params.toString(),
					"otherRequestTag", null);
		}
	}

	private void loadAlbumConfig() {
		String ablumConfig = PFInterface.albumConfigUrl();
		RoboSpiceManager.getInstance().startGetRequest(this, ablumConfig, 74, "", 0,
				new RoboSpiceInterface() {

					@Override
					public void onRequestSuccess(RoboSpiceInstance request, String result, String urlStr) {
						Log.i("MainActivity", "openCity = " + result);
						try {
							JSONObject jObject = new JSONObject(result);
							if (jObject.optInt("errorCode") == 0) {
								Gson gson = new Gson();
								if (!jObject.isNull("conf")) {
									albumConfig = (AlbumConfigBean) gson.fromJson(
											jObject.optJSONObject("conf").toString(),
											new TypeToken<AlbumConfigBean>() {
											}.getType());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance request, String urlStr) {

					}
				});
	}

	// 启动后上报
	private void reportForeground() {
		String reportUrl = PFInterface.traceForegroundUrl();
		JSONObject params = new JSONObject();
		try {
			params.put("userId", accountManager.loginUserId());
			params.put("bid", MusicApplication.getInstance().getPackageName());
			params.put("bvrs", AppUtils.getAppVersion());
			params.put("os", Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RoboSpiceManager.getInstance().startPostRequest(this, reportUrl, params.toString(), "", new RoboSpiceInterface() {
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String json, String urlStr) {
				try {
					JSONObject jObject = new JSONObject(json);
					if (jObject.optInt("errorCode") == 0) {
						Gson gson = new Gson();
						if (!jObject.isNull("_badge")) {
							BadgeManager.getInstance().updateBadges(json);

							// 发送小红点变化消息
							Intent intent = new Intent("NOTIFICATION_REDDOT");
							sendBroadcast(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(RoboSpiceInstance request, String urlStr) {

			}
		});
	}

	/**
	 * fragmentManager must be assigned before selectTab, which opens a transaction with it. Click
	 * listeners are attached after the first tab is shown.
	 */
	private void bindViews(int tab) {
		bottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
		studyButton = (ImageView) findViewById(R.id.iv_study);
		discoveryButton = (ImageView) findViewById(R.id.iv_discovery);
		publishButton = (ImageView) findViewById(R.id.iv_publish);
		dynamicButton = (ImageView) findViewById(R.id.iv_dynamic);
		mineButton = (ImageView) findViewById(R.id.iv_mine);
		mainFrame = (FrameLayout) findViewById(R.id.fl_main);
		optionsLayout = (LinearLayout) findViewById(R.id.ll_options);
		videoText = (TextView) findViewById(R.id.tv_video);
		lessonText = (TextView) findViewById(R.id.tv_lesson);
		guideLayout = (RelativeLayout) findViewById(R.id.rl_guide);
		fragmentManager = getSupportFragmentManager();
		selectTab(tab);
		studyButton.setOnClickListener(this);
		discoveryButton.setOnClickListener(this);
		publishButton.setOnClickListener(this);
		dynamicButton.setOnClickListener(this);
		mineButton.setOnClickListener(this);
		optionsLayout.setOnClickListener(this);
		videoText.setOnClickListener(this);
		lessonText.setOnClickListener(this);
	}

	/**
	 * Left empty; views and listeners are set up in bindViews, called from onCreate.
	 */
	@Override
	protected void initViews() {

	}

	@Override
	protected void initEvents() {

	}

	/**
	 * Starts at -1, so the first selectTab never takes the reselect branch. Indexes: 0 lessons, 1
	 * nearby, 2 dynamics, 3 mine.
	 */
	public int currentIndex = -1;
	private LessonFragment lessonFragment;
	private PFNearbyFragment nearbyFragment;
	private DynamicsFragment dynamicsFragment;
	private MineFragment mineFragment;
	private FragmentManager fragmentManager;

	/**
	 * Tapping the current tab scrolls tabs 0–2 to the top; tab 3 has no action. Otherwise
	 * everything is hidden and the target fragment is reused from its field, found by tag, or
	 * created. It is added if not yet added, or shown if it is. Example: from tab 0, selectTab(1)
	 * hides the lesson fragment, adds PFNearbyFragment under FRAGMENT_DISCOVERY and sets
	 * currentIndex to 1.
	 */
	public void selectTab(int index) {
		if (currentIndex == index) {
			switch (currentIndex) {
			case 0:
				if (lessonFragment != null) {
					lessonFragment.scrollToTop();
				}
				break;
			case 1:
				if (nearbyFragment != null) {
					nearbyFragment.scrollToTop();
				}
				break;
			case 2:
				if (dynamicsFragment != null) {
					dynamicsFragment.scrollToTop();
				}
				break;
			}
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		hideAllFragments(transaction);
		switch (index) {
		case 0:
			studyButton.setSelected(true);
			if (lessonFragment == null) {
				// Looking up by tag reuses a fragment the FragmentManager already holds under that
				// tag instead of creating and adding a second one.
				if (fragmentManager.findFragmentByTag(FRAGMENT_STUDY) == null) {
					lessonFragment = LessonFragment.newInstance(attach, appId);
				} else {
					lessonFragment = (LessonFragment) fragmentManager.findFragmentByTag(FRAGMENT_STUDY);
				}
				if (!lessonFragment.isAdded()) {
					transaction.add(R.id.fl_main, lessonFragment, FRAGMENT_STUDY);
				} else {
					transaction.show(lessonFragment);
				}
			} else {
				transaction.show(lessonFragment);
			}
			currentIndex = 0;
			break;
		case 1:
			discoveryButton.setSelected(true);
			if (nearbyFragment == null) {
				if (fragmentManager.findFragmentByTag(FRAGMENT_DISCOVERY) == null) {
					nearbyFragment = new PFNearbyFragment();
				} else {
					nearbyFragment = (PFNearbyFragment) fragmentManager.findFragmentByTag(FRAGMENT_DISCOVERY);
				}
				if (!nearbyFragment.isAdded()) {
					transaction.add(R.id.fl_main, nearbyFragment, FRAGMENT_DISCOVERY);
				} else {
					transaction.show(nearbyFragment);
				}
			} else {
				transaction.show(nearbyFragment);
			}
			currentIndex = 1;
			break;
		case 2:
			dynamicButton.setSelected(true);
			if (dynamicsFragment == null) {
				if (fragmentManager.findFragmentByTag(FRAGMENT_DYNAMIC) == null) {
					dynamicsFragment = new DynamicsFragment();
				} else {
					dynamicsFragment = (DynamicsFragment) fragmentManager.findFragmentByTag(FRAGMENT_DYNAMIC);
				}
				if (!dynamicsFragment.isAdded()) {
					transaction.add(R.id.fl_main, dynamicsFragment, FRAGMENT_DYNAMIC);
				} else {
					transaction.show(dynamicsFragment);
				}
			} else {
				transaction.show(dynamicsFragment);
			}
			currentIndex = 2;
			break;
		case 3:
			mineButton.setSelected(true);
			if (mineFragment == null) {
				if (fragmentManager.findFragmentByTag(FRAGMENT_MINE) == null) {
					mineFragment = new MineFragment();
				} else {
					mineFragment = (MineFragment) fragmentManager.findFragmentByTag(FRAGMENT_MINE);
				}
				if (!mineFragment.isAdded()) {
					transaction.add(R.id.fl_main, mineFragment, FRAGMENT_MINE);
				} else {
					transaction.show(mineFragment);
				}
			} else {
				transaction.show(mineFragment);
			}
			currentIndex = 3;
			break;
		default:
			break;
		}
		transaction.commit();
	}

	public void showGuide() {
		guideLayout.setVisibility(View.VISIBLE);
	}

	public void onGuide(View view) {
		guideLayout.setVisibility(View.GONE);
	}

	/**
	 * 隐藏fragment
	 *
	 * @param transaction
	 */
	private void hideAllFragments(FragmentTransaction transaction) {
		// Also clears all four buttons' selected state, so each selectTab case only has to select
		// its own button.
		if (lessonFragment != null) {
			transaction.hide(lessonFragment);
		}
		if (nearbyFragment != null) {
			transaction.hide(nearbyFragment);
		}
		if (dynamicsFragment != null) {
			transaction.hide(dynamicsFragment);
		}
		if (mineFragment != null) {
			transaction.hide(mineFragment);
		}
		studyButton.setSelected(false);
		discoveryButton.setSelected(false);
		dynamicButton.setSelected(false);
		mineButton.setSelected(false);
	}

	/**
	 * Uses loginUserId() > 0 rather than isUserLogined. The outcome arrives in onRegistResult,
	 * which only logs it.
	 */
	private void registerIm() {
		if (accountManager.loginUserId() > 0) {
			CCPHelper.getInstance().register(this);
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (accountManager.isUserLogined()) {
			MusicPlatformManager.pullMessage();
		}
		loadImMessages();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
		// pendingIndex is set from outside. A value of 3 switches to the mine tab and is then
		// reset to -1, so later resumes keep whatever tab the user chose.
		if (pendingIndex >= 0 && pendingIndex < 4) {
			selectTab(pendingIndex);
			pendingIndex = -1;
		}

		if (!badgeRequested) {
			badgeRequested = true;
			reportForeground();
		}

		refreshBadge();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.d("MainActivity", "MainActivity Destroy onStop");
		super.onStop();
	}

	private long lastFinishTime = 0;

	@Override
	public void onBackPressed() {
		// Back first closes the publish overlay, then pops the fragment back stack. Only when
		// nothing was popped does the double-press rule apply. With lastFinishTime 0, a press at
		// 10000 ms shows the toast and records 10000. A press at 11500 (1500 ms later) finishes;
		// one at 12500 (2500 ms later) shows the toast again.
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
		} else {
			FragmentManager manager = getSupportFragmentManager();
			if (!manager.popBackStackImmediate()) {
				// Resetting the flag makes the next onResume report the foreground again.
				badgeRequested = false;
				long backTime = System.currentTimeMillis();
				if (backTime - lastFinishTime > 2000) {
					showCustomToast("再按一次退出");
					lastFinishTime = backTime;
				} else {
					finish();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate as the tab to restore.
		outState.putInt("index", currentIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate. The system-config request has its listener
		// detached before it is cancelled. The IM config request was started without a listener,
		// so it is only cancelled.
		unregisterReceiver(receiver);
		if (sysConfigRequest != null) {
			sysConfigRequest.setNullListener();
			sysConfigRequest.cancel();
			sysConfigRequest = null;
		}

		if (imConfigRequest != null) {
			imConfigRequest.cancel();
			imConfigRequest = null;
		}

		if (RoboSpiceManager.spiceManager.isStarted()) {
			RoboSpiceManager.spiceManager.shouldStop();
		}
		super.onDestroy();
	}

	/**
	 * Sum computed by IMMsgAsyncTask, zeroed on logout and added to the BadgeManager count in
	 * refreshBadge.
	 */
	public int unreadImCount = 0;

	private class MainReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			// A new login repeats the setup onCreate does for logged-in users: config, push, IM
			// registration, IM database and badges.
			case "NOTIFICATION_USER_LOG_IN":
				loadSysConfig();
				loadImConfig();
				initPush();
				registerIm();
				IMDatabaseManager.getInstance().init();
				loadUnreadBadges();
				break;
			// Clears download state and the IM count, but does not refresh the badge itself.
			case "NOTIFICATION_USER_LOG_OUT":
				DownloadStatusHelper.clear();
				unreadImCount = 0;
				break;
			case "com.almefen.demo.INTENT_IM_RECIVE":
				loadImMessages();
				break;
			case "NOTIFICATION_LOCATION_CHANGE_AD":
				loadSysConfig();
				break;
			// The system sends this with reason "homekey" when Home is pressed; that resets the
			// flag so the next resume reports the foreground.
			case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
				String reason = intent.getStringExtra("reason");
				if (TextUtils.equals(reason, "homekey")) {
					badgeRequested = false;
					// 拦截到home键
				}
				break;
			case "NOTIFICATION_REDDOT":
				refreshBadge();
				break;
			case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
				// Defaults to -1 when the extra is missing. Only the download enqueued by
				// downloadApkOnWifi leads to the install prompt.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId == id) {
					promptInstallApk();
				}
				break;
			}
		}
	}

	@Override
	public void onRegistResult(int reason, String msg) {
		Log.i("MainActivity", "reason:" + reason + "\tmsg:" + msg);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance request, String result, String tag) {
		try {
			JSONObject jObject = new JSONObject(result);
			if (jObject.optInt("errorCode") == 0) {
				if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
					Gson gson = new Gson();
					SystemConfigBean systemConfig = gson.fromJson(jObject.toString(), SystemConfigBean.class);

					if (systemConfig.qiniuConf != null) {
						accountManager.saveQiniuConf(systemConfig.qiniuConf);
					}
					if (!TextUtils.isEmpty(systemConfig.time)) {
						ServerTimeSync.setServerTime(Long.valueOf(systemConfig.time));
					}
					if (systemConfig.appConf != null && !TextUtils.isEmpty(systemConfig.appConf.pay_model)) {
						accountManager.savePayMode(Integer.valueOf(systemConfig.appConf.pay_model));
					}
					if (systemConfig.musicPricing != null) {
						accountManager.saveMusicPublishPrices(systemConfig.musicPricing);
					}
					if (systemConfig.questionPricing != null) {
						accountManager.saveQuestionPrices(systemConfig.questionPricing);
					}
					if (systemConfig.lbs_cities != null) {
						accountManager.saveOpenLocationWithCities(systemConfig.lbs_cities);
					}
					if (systemConfig.lbs_provinces != null) {
						accountManager.saveOpenLocationWithProvinces(systemConfig.lbs_provinces);
					}
					// The update flow runs once per activity, because each taken path clears
					// updateCheckEnabled. While a screen ad is showing, or when a download is
					// needed but the network is not WiFi, the flag stays true and a later config
					// response can try again.
					if (updateCheckEnabled) {
						updateConfig = systemConfig.update;
						if (updateConfig != null && !TextUtils.isEmpty(updateConfig.link) && !ScreenAdsManager.isShowing()) {
							if (updateConfig.link.endsWith(".apk")) {
								// The file name is the MD5 hex of the link plus ".apk", so a new
								// link means a new file. Any APK of more than 5 * 1024 * 1024 =
								// 5242880 bytes already present counts as complete.
								apkFileName = String.format("%s.apk", MD5.hexdigest(systemConfig.update.link));
								File dir = getExternalFilesDir("apk");
								if (dir != null) {
									apkFile = new File(String.format("%s/%s", dir.getAbsolutePath(), apkFileName));
									if (apkFile.exists() && apkFile.length() > 5 * 1024 * 1024) {
										// 文件存在并且大于5M，弹出安装提示
										updateCheckEnabled = false;
										promptInstallApk();
									} else if ("WiFi".equals(CommonUtils.getNetworkType(context))) {
										// wifi下并且文件不存在或不完整则下载最新版
										updateCheckEnabled = false;
										// The apk directory is emptied before a new download,
										// which also removes older or partial files.
										FileUtils2.deleteFiles(dir, false);
										downloadApkOnWifi();
									}
								}
							} else {
								updateCheckEnabled = false;
								showUpdateDialog(systemConfig.update);
							}
						}
					}

					// Saving an empty string when the field is missing clears any earlier value.
					if (!TextUtils.isEmpty(systemConfig.vipStore)) {
						AccountInfoManager.sharedManager().saveVipStore(systemConfig.vipStore);
					} else {
						AccountInfoManager.sharedManager().saveVipStore("");
					}
				} else if (request.getTag().equalsIgnoreCase(yuekeRequestTag)) {
					Log.i("Preload", "Yueke " + result);
					preloadCache.remove(yuekeRequestTag);
					preloadCache.put(yuekeRequestTag, result);
				}
			} else {
				preloadCache.clear();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent("NOTIFICATION_SYS_CONFIG_LOADED"));
	}

	private boolean updateCheckEnabled = true;
	/**
	 * Gson fills fields by matching JSON key names, so these names must equal the server keys
	 * (lbs_cities, update and so on). Missing keys stay null, which is what the null checks in
	 * onRequestSuccess handle.
	 */
	private static class SystemConfigBean {
		AppConfigBean appConf;
		QiniuConf qiniuConf;
		String time;
		UpdateConfigBean update;
		String[] lbs_provinces;
		String[] lbs_cities;
		String[] musicPricing;
		String[] questionPricing;
		String vipStore;
	}

	private static class AppConfigBean {
		/** 审核状态 */
		String is_review;
		/** 支付模式 */
		String pay_model;
		/** 是否开启手机号注册 */
		String is_phone_register;
	}

	/**
	 * showUpdateDialog treats required parsing to 1 as forced, and compares bvrs with the version
	 * last saved through saveUpdateBrs.
	 */
	private static class UpdateConfigBean {
		String link;
		String title;
		String details;
		String bvrs;
		/** 1:强更 */
		String required;
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance request, String urlStr) {
		if (request.getTag().equalsIgnoreCase(yuekeRequestTag))
			preloadCache.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_study:
			selectTab(0);
			break;
		case R.id.iv_discovery:
			selectTab(1);
			break;
		case R.id.iv_publish:
			toggleOptions();
			break;
		case R.id.iv_dynamic:
			selectTab(2);
			break;
		case R.id.iv_mine:
			selectTab(3);
			break;
		case R.id.ll_options:
			optionsLayout.setVisibility(View.GONE);
			break;
		case R.id.tv_video:
			startActivity(CreationGenerateActivity.createIntent(context, 0, "", 0, "", 0, new ArrayList<String>()));
			optionsLayout.setVisibility(View.GONE);
			break;
		case R.id.tv_lesson:
			if (!accountManager.isTeacher()) {
				showLoadingDialog("只有老师才能发布课程");
			} else {
				Intent intent = new Intent(context, MakeLessonsActivity.class);
				intent.putExtra("isEdit", false);
				startActivity(intent);
				optionsLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	public void toggleOptions() {
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
		} else {
			optionsLayout.setVisibility(View.VISIBLE);
		}
	}

	public int pendingIndex = -1;

	/**
	 * Example: a BadgeManager count of -1 with unreadImCount 2 becomes 0, then 2, and the badge
	 * shows "2". With -1 and 0 unread the count stays -1 and the badge is hidden. A count of 0
	 * shows an empty badge. Logged-out users always get the hidden branch.
	 */
	private void refreshBadge() {
		int count = BadgeManager.getInstance().getBadgeCount("t_im");
		if (count == -1 && unreadImCount > 0) {
			count = 0;
		}
		count += unreadImCount;
		if (accountManager.isUserLogined() && count > -1) {
			if (imBadgeView != null) {
				imBadgeView.setTextStr(count > 0 ? String.valueOf(count) : "");
			} else {
				// The badge is created lazily on the mine button and reused afterwards.
				imBadgeView = createBadge(mineButton, count > 0 ? String.valueOf(count) : "", MainActivity.this);
			}
			imBadgeView.setBadgeMargin(DensityUtils.dip2px(this, 23), DensityUtils.dip2px(this, 2));
			imBadgeView.show();
		} else {
			if (imBadgeView != null) {
				imBadgeView.hide();
			}
		}
	}

	/**
	 * Each call starts a new task on MusicApplication.executor, so the database read stays off the
	 * main thread.
	 */
	private void loadImMessages() {
		new IMMsgAsyncTask().executeOnExecutor(MusicApplication.executor);
	}

	private class IMMsgAsyncTask extends AsyncTask<Void, Void, ArrayList<SessionInfo>> {

		@Override
		protected ArrayList<SessionInfo> doInBackground(Void... params) {
			ArrayList<SessionInfo> imMsgList = null;
			try {
				imMsgList = IMDatabaseManager.getInstance().getConversationList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imMsgList;
		}

		@Override
		protected void onPostExecute(ArrayList<SessionInfo> result) {
			super.onPostExecute(result);
			// A null or empty list leaves unreadImCount unchanged. Otherwise the integer in each
			// session's getAvatarUrl() is summed: sessions holding "2" and "3" give 5, which is
			// then broadcast as a red-dot change.
			if (result != null && !result.isEmpty()) {
				int msgCount = 0;
				for (SessionInfo session : result) {
					int sum = Integer.valueOf(session.getAvatarUrl());
					msgCount += sum;
				}
				unreadImCount = msgCount;

				// 发送小红点变化消息
				Intent intent = new Intent("NOTIFICATION_REDDOT");
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * A forced update (required == 1) is always shown. An optional one is shown only when bvrs is
	 * non-null and differs, ignoring case, from the saved version.
	 */
	private void showUpdateDialog(final UpdateConfigBean update) {
		if (update != null) {
			String lastBvrs = accountManager.getUpdateBvrs();
			boolean force = !TextUtils.isEmpty(update.required) && Integer.valueOf(update.required) == 1;
			if (force || (update.bvrs != null && !lastBvrs.equalsIgnoreCase(update.bvrs))) {
				if (force) {
					ConfirmDialog.Builder builder = new ConfirmDialog.Builder(this);
					builder.setTitle(update.title);
					builder.setContent(update.details);
					builder.setCancelAble(false);
					builder.setSingleButton("更新", new CustomDialogInterface() {
						@Override
						public void onClick(View v) {
							accountManager.saveUpdateBrs(update.bvrs);
							openUpdateLink(update.link);
							// The forced dialog cannot be cancelled and reopens itself after
							// opening the link, so it keeps coming back.
							showUpdateDialog(update);
						}
					});
					builder.create().show();
				} else {
					DialogCreator dialog = new DialogCreator(MainActivity.this, update.title, update.details);
					dialog.setOnEnsureListener(new OnEnsureListener() {
						@Override
						public void ensure(boolean isOk) {
							// Either button saves the version, so the same optional update is not
							// offered again; only OK opens the link.
							accountManager.saveUpdateBrs(update.bvrs);
							if (isOk) {
								openUpdateLink(update.link);
							}
						}
					});
					dialog.setEnsureButtonText("更新");
					dialog.setCanelButtonText("忽略");
					dialog.showDialog();
				}
			}
		}
	}

	/**
	 * An empty link is logged and ignored; otherwise the link goes to whatever app handles
	 * ACTION_VIEW for that URI.
	 */
	private void openUpdateLink(String link) {
		if (TextUtils.isEmpty(link)) {
			Log.d("MainActivity", "无更新连接");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		startActivity(intent);
	}

	public void refreshPlaceholderUnused() {
	}

	/**
	 * Relies on updateConfig and apkFileName set by onRequestSuccess. The target external-files
	 * path "apk"/apkFileName is the same as apkFile. The second setNotificationVisibility call
	 * replaces the first. The returned id lets MainReceiver recognise completion.
	 */
	private void downloadApkOnWifi() {
		showCustomToast("WiFi下自动下载新版");
		DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateConfig.link))
				.setDestinationInExternalFilesDir(context, "apk", apkFileName).setTitle("音约吧")
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
				.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
				.setMimeType("application/vnd.android.package-archive");
		downloadId = manager.enqueue(request);
	}

	/**
	 * Returns false when the archive cannot be parsed, has no signatures or declares another
	 * package name. Otherwise it is true only when the installed app has signatures and
	 * Arrays.equals finds both arrays equal element by element, in order.
	 */
	private boolean isApkSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && installed.signatures.length > 0
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * A missing APK, or one that fails the signature check, is deleted and no prompt is shown.
	 * Called both after a finished download and when onRequestSuccess finds a complete file
	 * already present.
	 */
	private void promptInstallApk() {
		if (apkFile == null || !isApkSignedLikeThisApp(apkFile)) {
			if (apkFile != null && apkFile.exists()) {
				apkFile.delete();
			}
			return;
		}
		DialogCreator dialog = new DialogCreator(MainActivity.this, "新版本已在WiFi下下载好", updateConfig.details);
		dialog.setOnEnsureListener(new OnEnsureListener() {
			@Override
			public void ensure(boolean isOk) {
				if (isOk) {
					installApk();
				}
			}
		});
		dialog.setEnsureButtonText("立即安装");
		dialog.setCanelButtonText("取消");
		dialog.showDialog();
	}

	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(String.format("file://%s", apkFile.getAbsolutePath())),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Handles a "_badge" payload the same way as reportForeground: it updates BadgeManager and
	 * broadcasts NOTIFICATION_REDDOT so MainReceiver refreshes the badge. Failures are ignored.
	 */
	public void loadUnreadBadges() {
		String url = PFInterface.badgeUnreadUrl();
		RoboSpiceManager.getInstance().startGetRequest(this, url, 72, "", 0, new RoboSpiceInterface() {
			@Override
			public void onRequestSuccess(RoboSpiceInstance request, String result, String urlStr) {
				try {
					JSONObject jObject = new JSONObject(result);
					if (jObject.optInt("errorCode") == 0) {
						Gson gson = new Gson();
						if (!jObject.isNull("_badge")) {
							BadgeManager.getInstance().updateBadges(result);

							// 发送小红点变化消息
							Intent intent = new Intent("NOTIFICATION_REDDOT");
							sendBroadcast(intent);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestFailed(RoboSpiceInstance request, String urlStr) {

			}
		});
	}
}
