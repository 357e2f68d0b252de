package com.jalritec.ychmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: the shared executors, the audio player, the city lists loaded from the server,
 * and the image libraries' setup. init(handler, activity) runs the start-up work off the main
 * thread and sends one message to the handler when it is done.
 */
public class MusicApplication extends Application {

	private static MusicApplication instance;

	/** General background work (image compression, uploads, message lists). */
	public static final ExecutorService executor = Executors.newFixedThreadPool(5);
	/** Chat list loads, one at a time so pages arrive in order. */
	public static final ExecutorService listExecutor = Executors.newSingleThreadExecutor();
	/** Chat image loads. */
	public static final ExecutorService imageExecutor = Executors.newFixedThreadPool(3);
	/** Photo processing before an upload. */
	public static final ExecutorService imageTaskExecutor = Executors.newFixedThreadPool(2);
	/** File downloads. */
	public static final ExecutorService downloadExecutor = Executors.newFixedThreadPool(2);
	/** Page fetches for sharing. */
	public static final ExecutorService threadPool = Executors.newFixedThreadPool(3);
	/** Picture tasks of the group notice editor. */
	public static final ExecutorService TASK_PLUS_EXECUTE = Executors.newFixedThreadPool(2);

	/** The shared audio player; created in onCreate, or by ensurePlayer. */
	public static Player player;

	/** All city groups, the open city groups and lists of the location screens. */
	public static List<PFCityActivity.Cities> cityGroups = new ArrayList<PFCityActivity.Cities>();
	public static List<PFCityActivity.Cities> openCityGroups = new ArrayList<PFCityActivity.Cities>();
	public static List<PFCityActivity.Cities> cityList = new ArrayList<PFCityActivity.Cities>();
	public static ArrayList<PFCityActivity.Cities> openCities = new ArrayList<PFCityActivity.Cities>();

	/** Image options for covers shown with Universal Image Loader. */
	public static DisplayImageOptions imageOptions;

	/** The same player as {@link #player}, for the play buttons. */
	public Player mp;

	private WeakReference<Activity> attachedActivity;
	private Handler attachedHandler;
	private int callState = 0;

	public static MusicApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance == null ? null : instance.getApplicationContext();
	}

	public static Context getContext() {
		return instance;
	}

	/**
	 * Creates the shared player if there is none yet.
	 */
	public static void ensurePlayer() {
		if (player == null) {
			player = new Player();
		}
		if (instance != null) {
			instance.mp = player;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Images are decoded in Java memory, so the pipeline needs none of Fresco's native libraries.
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		imageOptions = CommonUtils2.createImageOptions();
		ensurePlayer();
		// The shared request manager; MainActivity starts it.
		RoboSpiceManager.getInstance();
	}

	/**
	 * Start-up work of the splash screen: opens the local database and prepares the folders, off
	 * the main thread, then sends an empty message to handler.
	 */
	public void init(final Handler handler, Activity activity) {
		attachActivity(handler, activity);
		final Context context = getApplicationContext();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				DaoManager.getDaoSession(context);
				getVoiceDir();
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	/**
	 * Remembers the screen in front and its handler (either may be null).
	 */
	public void attachActivity(Handler handler, Activity activity) {
		attachedHandler = handler;
		attachedActivity = activity == null ? null : new WeakReference<Activity>(activity);
	}

	/** 0 when no call is going on. */
	public void setCallState(int state) {
		callState = state;
	}

	/**
	 * The folder of recorded and received voice messages, created when missing.
	 */
	public File getVoiceDir() {
		File base = getExternalFilesDir(null);
		if (base == null) {
			base = getFilesDir();
		}
		File dir = new File(base, "voice");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getAppVersion() {
		return getVersionName();
	}

	/**
	 * The distribution channel from the manifest's UMENG_CHANNEL meta-data, "official" without it.
	 */
	public String getChannelName() {
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			if (metaData != null && metaData.get("UMENG_CHANNEL") != null) {
				return String.valueOf(metaData.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "official";
	}

	public String getDeviceType() {
		return "android";
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
}
