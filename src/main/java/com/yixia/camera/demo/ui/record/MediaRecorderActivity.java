/*
 * Records a video in segments from a camera preview, shows progress and elapsed time, then encodes
 * the segments and opens a preview screen. It can also hand a local video to an import screen, and
 * can show a carousel of reference images beside a shrunken preview. onCreate reads the intent
 * extras and builds the views, and onResume creates the recorder or prepares it again. onControl
 * toggles recording, and while recording a handler tick updates the UI once per second. The
 * recorder and the mediaObject it returns are shared by every step, and ivControl's selected state
 * acts as the recording flag. A RESULT_OK from the preview or import screen closes this screen
 * with RESULT_OK as well.
 */
package com.yixia.camera.demo.ui.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.cycleviewpager.model.CycleImageItem;
import com.jalritec.cycleviewpager.util.CycleImageFactory;
import com.jalritec.cycleviewpager.lib.CycleViewPager;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.yixia.camera.MediaRecorderBase;
import com.yixia.camera.MediaRecorderNative;
import com.yixia.camera.VCamera;
import com.yixia.camera.demo.ui.BaseActivity;
import com.yixia.camera.demo.ui.record.views.ProgressView;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.FileUtils;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频录制界面
 */
public class MediaRecorderActivity extends BaseActivity implements  ImageLoadingListener{
	/**
	 * Message code for the progress tick: startRecord posts it once, and the handler posts it
	 * again every 1000 ms while recording continues.
	 */
	private static final int MSG_UPDATE_PROGRESS = 233;
	/**
	 * Request codes for the import and preview screens; a RESULT_OK from either one ends this
	 * activity with RESULT_OK.
	 */
	private static final int REQ_IMPORT_VIDEO = 234;
	private static final int REQ_PREVIEW_VIDEO = 235;
	/** 选择本地视频 */
	private static final int REQ_CHOOSE_VIDEO = 233;

	/**
	 * Holds this activity, used for dialogs, intents and the screen-size lookups in DensityUtils.
	 */
	private Context context;

	/** 显示视频预览SurfaceView */
	private SurfaceView svPreview;
	/** 视频录制核心类 */
	private MediaRecorderBase mediaRecorder;
	/**
	 * Returned by setOutputDirectory and holds the recorded parts; its duration drives the
	 * progress view, the timer text, handleNext and the auto-stop. It stays null until
	 * initMediaRecorder runs.
	 */
	private MediaObject mediaObject;
	/** 所属的ID */
	private int topicId, toUserId = 0, albumId = 0;
	/**
	 * Passed unchanged to the preview and import screens; toUserName becomes null when the intent
	 * has no "toUserName" extra, which replaces the "" initial value.
	 */
	private String topicName, toUserName = "";
	/** 录制进度控件 */
	private ProgressView pvProgress;
	private CheckBox cbCamera, cbFlash;
	/**
	 * Its selected state means "recording": onControl reads it to choose start or stop, and the
	 * handler keeps ticking only while it is set.
	 */
	private ImageView ivControl;
	private ImageView ivFocusing;
	private ImageView ivDelete;
	private ImageView ivImport;
	/**
	 * The "next" button; it is enabled only once the recorded duration passes the 3000 ms
	 * threshold.
	 */
	private ImageView ivConfirm;
	/** 相机事件的View */
	private RelativeLayout rlOptions;
	/** focus动画 */
	private Animation animFocusing;
	/** 是否支持前置摄像头 */
	private boolean isSupportFrontCamera;
	/** 是否支持闪光灯 */
	private boolean isSupportFlash;

	private TextView tvTimeTips;
	private RelativeLayout rlControls;

	/**
	 * Maximum recording length in milliseconds: 600000 for a teacher account and 300000 otherwise.
	 */
	private int recordTimeMax;

	/**
	 * The maximum length as "mm:00", for example "05:00", shown after the slash in the timer text.
	 */
	private String totalStr;

	private AccountInfoManager accountInfo;

	// 配图相关
	private ImageButton showStaveButton;
	/**
	 * False means the full-size preview layout; onShowStave flips it at the end of every call.
	 */
	private boolean isShowingStave = false;
	private RelativeLayout rlStaveImgs;
	/**
	 * Image URLs from the "staveImages" extra; a non-empty list together with toUserId > 0 turns
	 * on the carousel.
	 */
	private ArrayList<String> staveImgsArray = null;

	private RelativeLayout rlCamera;
	
	/**
	 * Carousel pages, padded at both ends so the pager can wrap around.
	 */
	private List<ImageView> views = new ArrayList<ImageView>();
	private CycleViewPager cycleViewPager;
	private List<CycleImageItem> infos = new ArrayList<CycleImageItem>();
	
	/**
	 * The order of steps matters here: the image list must be filled before the views are set up,
	 * and initView must run before initDataSet and initEvent because both use the views it finds.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
		// Keeps the screen on so it does not lock during a long recording.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 不锁屏
		setContentView(R.layout.activity_media_recorder);

		context = this;

		Intent intent = getIntent();
		toUserId = intent.getIntExtra("toUserId", 0);
		albumId = intent.getIntExtra("albumId", 0);
		toUserName = intent.getStringExtra("toUserName");

		if (staveImgsArray == null)
			staveImgsArray = new ArrayList<String>();

		// An absent extra leaves the list empty, which hides the stave button below.
		if (intent.getStringArrayListExtra("staveImages") != null) {
			staveImgsArray.addAll(intent.getStringArrayListExtra("staveImages"));
		}

		initView();
		initDataSet();
		initEvent();
		// 配图相关
		if (staveImgsArray != null && staveImgsArray.size() > 0 && toUserId > 0) {
			initCycleViewPager();
			showStaveButton.setVisibility(View.VISIBLE);
			onShowStave(null);
		} else {
			showStaveButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up every view used later; the other init methods and the click handlers depend on
	 * these fields.
	 */
	private void initView() {
		rlCamera = (RelativeLayout) findViewById(R.id.rl_camera);
		svPreview = (SurfaceView) findViewById(R.id.sv_preview);
		ivFocusing = (ImageView) findViewById(R.id.iv_focusing);
		rlOptions = (RelativeLayout) findViewById(R.id.rl_options);
		rlControls = (RelativeLayout) findViewById(R.id.rl_controls);
		pvProgress = (ProgressView) findViewById(R.id.pv_progress);
		tvTimeTips = (TextView) findViewById(R.id.tv_time_tips);
		cbCamera = (CheckBox) findViewById(R.id.cb_camera);
		cbFlash = (CheckBox) findViewById(R.id.cb_flash);
		ivControl = (ImageView) findViewById(R.id.iv_control);
		ivDelete = (ImageView) findViewById(R.id.iv_delete);
		ivImport = (ImageView) findViewById(R.id.iv_import);
		ivConfirm = (ImageView) findViewById(R.id.iv_confirm);

		// 配图相关
		showStaveButton = (ImageButton) findViewById(R.id.bt_show_stave);
		rlStaveImgs = (RelativeLayout) findViewById(R.id.rl_stave);
		
	}
	
	
		/**
		 * Builds one item per URL, then the page list with the last image first and the first
		 * image last. For URLs A, B and C the pages are C, A, B, C, A. Needs a non-empty list
		 * because of infos.get(0), and onCreate calls it only when the list has entries.
		 */
		public void initCycleViewPager() {
			cycleViewPager = (CycleViewPager) getFragmentManager().findFragmentById(R.id.fragment_cycle_viewpager_content);
			for (int i = 0; i < staveImgsArray.size(); i ++) {
				CycleImageItem item = new CycleImageItem();
				item.setUrl(staveImgsArray.get(i));
				// Titles count from zero: "配图0", "配图1" and so on.
				item.setTitle("配图" + i);	
				infos.add(item);	
			}
		
			ImageView.ScaleType type = ImageView.ScaleType.FIT_CENTER;
			// 将最后一个ImageView添加进来
			views.add(CycleImageFactory.getImageView(this,
					infos.get(infos.size() - 1).getUrl(), this,type));
			for (int i = 0; i < infos.size(); i++) {
				views.add(CycleImageFactory.getImageView(this, infos.get(i).getUrl(), this,type));
			}
			// 将第一个ImageView添加进来
			views.add(CycleImageFactory.getImageView(this, infos.get(0).getUrl(), this,type));

			// Cycling is turned on only for more than one image, and swiping is turned off.
			cycleViewPager.setCycle(infos.size() > 1);
			cycleViewPager.setScrollable(false);
			cycleViewPager.setData(views, infos, null);
			cycleViewPager.setWheel(infos.size() > 1);
			cycleViewPager.setWheel(false);
			cycleViewPager.setIndicatorCenter();
			cycleViewPager.setIndicatorVisible(true);
			// Selects the pager's current position again so the first page is displayed.
			cycleViewPager.setCurrentItem(cycleViewPager.getCurrentPosition());
		}

	/**
	 * Reads the topic extras, decides whether to clear the video cache, and sets the time limit
	 * and the layout sizes.
	 */
	private void initDataSet() {
		Intent intent = getIntent();
		topicId = intent.getIntExtra("topicId", -1);
		topicName = intent.getStringExtra("topicName");

		// The video cache directory is emptied only when no WorkEntity records are stored; if even
		// one record exists, the cached files are kept.
		List<WorkEntity> list = DaoManager.getDaoSession(this).getWorkEntityDao()
				.loadAll();
		if (list == null || list.size() <= 0)
			FileUtils2.clearDirectory(new File(VCamera.getVideoCachePath()),
					false);

		accountInfo = AccountInfoManager.sharedManager();
		isSupportFlash = DeviceUtils.isSupportCameraLedFlash(getPackageManager());
		cbFlash.setEnabled(isSupportFlash);

		recordTimeMax = accountInfo.isTeacher() ? 10 * 60 * 1000 : 5 * 60 * 1000;
		// For example 300000 / 60000 = 5, which gives "05:00", while 10 gives "10:00" with no
		// padding.
		int minute = recordTimeMax / (60 * 1000);
		totalStr = minute < 10 ? String.format("0%s:00", minute)
				: String.format("%s:00", minute);
		tvTimeTips.setText(String.format("00:00/%s", totalStr));
		pvProgress.setMaxDuration(recordTimeMax);
		
		//3:4
		rlCamera.getLayoutParams().height = DensityUtils.getScreenWidth(context)*4/3;
		// The preview above is screen width × 4/3 high (3:4); the options area gets the screen
		// height minus the screen width minus 42dp.
		rlOptions.getLayoutParams().height = DensityUtils.getScreenHeight(context)
				- DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 42);
		// The controls area is 17dp shorter than the options area.
		rlControls.getLayoutParams().height = DensityUtils.getScreenHeight(context)
				- DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 42)
				- DensityUtils.dip2px(context, 17);

		// Delete stays disabled until a recorded part exists; handleNext enables it.
		ivDelete.setEnabled(false);
	}

	/**
	 * Touch-to-focus is attached only on Ice Cream Sandwich and later. Touches return false before
	 * the recorder exists; after that every touch is consumed, and only ACTION_DOWN triggers
	 * focusing.
	 */
	private void initEvent() {
		if (DeviceUtils.hasICS()) {
			svPreview.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mediaRecorder == null)
						return false;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						checkCameraFocus(event);
						break;
					}
					return true;
				}
			});
		}
	}
	/**
	 * Plays the exit animation that mirrors the entry animation set in onCreate.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.still_center, R.anim.push_bottom_out);
	}
	/**
	 * On each tick it redraws the progress and enables "next" after 3000 ms. At recordTimeMax it
	 * stops and starts encoding through onConfirm; otherwise it queues the next tick and refreshes
	 * the timer, but only while recording is active.
	 */
	private Handler handlerRecorder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_PROGRESS:
				// Ignores ticks that arrive after the recorder is gone or while the activity is
				// finishing.
				if (mediaRecorder == null || isFinishing())
					break;
				if (pvProgress != null) {
					pvProgress.invalidate();
				}
				if (mediaObject.getDuration() > 3000) {
					// 可以点击下一步
					ivConfirm.setEnabled(true);
				}
				if (mediaObject.getDuration() >= recordTimeMax) {
					stopRecord();
					onConfirm(null);
				} else {
					if (ivControl.isSelected()) {
						sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
						handleTime();
					}
				}
				break;
			}
		}
	};

	/**
	 * Formats the duration, capped at the maximum, as "mm:ss/total". For example 125400 ms gives
	 * minute 2 and second (125400 - 120000) / 1000 = 5, so the text is "02:05/05:00".
	 */
	private void handleTime() {
		int millisecond = mediaObject.getDuration();
		if (millisecond > recordTimeMax)
			millisecond = recordTimeMax;

		int minute = millisecond / (60 * 1000);
		String minuteStr = minute < 10 ? String.format("0%s", minute)
				: String.format("%s", minute);
		int second = (millisecond - minute * 60 * 1000) / 1000;
		String secondStr = second < 10 ? String.format("0%s", second)
				: String.format("%s", second);
		tvTimeTips.setText(String.format("%s:%s/%s", minuteStr, secondStr,
				totalStr));
	}

	/**
	 * 初始化视频录制
	 */
	private void initMediaRecorder() {
		// Makes sure the cache directory exists before the recorder writes into it.
		File fileDir = new File(VCamera.getVideoCachePath());
		if(!FileUtils.checkFile(fileDir))
			fileDir.mkdirs();
		
		mediaRecorder = new MediaRecorderNative();
		// The current time in milliseconds names both the media object and its subdirectory under
		// the cache path, so each new recorder gets its own folder.
		String key = String.valueOf(System.currentTimeMillis());
		mediaObject = mediaRecorder.setOutputDirectory(key, VCamera.getVideoCachePath() + key);
		mediaRecorder.setSurfaceHolder(svPreview.getHolder());
		// When a front camera exists, the flash is switched off, the recorder switches to the
		// front camera, and the flash box is disabled. Otherwise the flash box follows device
		// support.
		isSupportFrontCamera = MediaRecorderBase.isSupportFrontCamera();
		if (isSupportFrontCamera) {
			// 如果支持先关闭闪光灯
			if (cbFlash.isChecked()) {
				if (mediaRecorder != null)
					mediaRecorder.toggleFlashMode();
				cbFlash.setChecked(false);
			}
			// 默认开启前置摄像头
			if (mediaRecorder != null && !mediaRecorder.isFrontCamera()) {
				mediaRecorder.switchCamera();
			}

			cbFlash.setEnabled(false);
		} else { // 如果不支持
			cbFlash.setEnabled(isSupportFlash);
		}
		cbCamera.setEnabled(isSupportFrontCamera);

		// 编码监听
		mediaRecorder.setOnEncodeListener(new MediaRecorderBase.OnEncodeListener() {
			@Override
			public void onEncodeStart() {
				showProgress("",getString(R.string.record_camera_progress_message));
			}

			@Override
			public void onEncodeProgress(int progress) {

			}

			@Override
			public void onEncodeComplete() {
				hideProgress();
				Intent intent = new Intent(context, MediaPreviewActivity.class);
				intent.putExtra("videoPath", mediaObject.getOutputTempVideoPath());
				intent.putExtra("duration", mediaObject.getDuration());
				intent.putExtra("topicId", topicId);
				intent.putExtra("topicName", topicName);
				intent.putExtra("mode", MediaPreviewActivity.Mode.RECORD);
				intent.putExtra("toUserId", toUserId);
				intent.putExtra("albumId", albumId);
				intent.putExtra("toUserName", toUserName);
				// The result comes back in onActivityResult under REQ_PREVIEW_VIDEO.
				startActivityForResult(intent, REQ_PREVIEW_VIDEO);
			}

			@Override
			public void onEncodeError() {
				hideProgress();
				Toast.makeText(context, R.string.record_video_transcoding_faild,Toast.LENGTH_SHORT).show();
			}
		});

		// Runs after the surface holder and the listener are set on the recorder.
		mediaRecorder.prepare();
	}

	/**
	 * Click handler that goes through onBackPressed, so the discard confirmation applies here too.
	 */
	public void onBack(View view) {
		onBackPressed();
	}

	/**
	 * 切换前后摄像头
	 * 
	 * @param view
	 */
	public void onCamera(View view) {
		if (cbFlash.isChecked()) {
			if (mediaRecorder != null)
				mediaRecorder.toggleFlashMode();
			cbFlash.setChecked(false);
		}
		if (mediaRecorder != null)
			mediaRecorder.switchCamera();
		if (mediaRecorder != null && mediaRecorder.isFrontCamera())
			cbFlash.setEnabled(false);
		else
			cbFlash.setEnabled(isSupportFlash);
	}

	/**
	 * 打开或关闭闪光灯
	 * 
	 * @param view
	 */
	public void onFlash(View view) {
		if (mediaRecorder != null)
			mediaRecorder.toggleFlashMode();
	}

	/**
	 * 控制视频录制开启与暂停
	 * 
	 * @param view
	 */
	public void onControl(View view) {
		if (ivControl.isSelected())
			stopRecord();
		else
			startRecord();
	}

	/**
	 * 删除最后一段视频
	 * 
	 * @param view
	 */
	public void onDelete(View view) {
		if (mediaObject != null) {
			MediaObject.MediaPart part = mediaObject.getLastPart();
			if (part != null) {
				part.remove = false;
				mediaObject.removePart(part, true);
			}
			if (pvProgress != null)
				pvProgress.invalidate();

			handleNext();
			handleTime();
		}
	}

	/**
	 * 导入视频
	 * 
	 * @param view
	 */
	public void onImport(final View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		startActivityForResult(intent, REQ_CHOOSE_VIDEO);
	}

	/**
	 * 点击下一步
	 * 
	 * @param view
	 */
	public void onConfirm(View view) {
		stopRecord();
		mediaRecorder.startEncoding();
	}

	@Override
	public void onResume() {
		super.onResume();
		UtilityAdapter.freeFilterParser();
		UtilityAdapter.initFilterParser();
		if (mediaRecorder == null) {
			initMediaRecorder();
		} else {
			cbFlash.setChecked(false);
			mediaRecorder.prepare();
			pvProgress.setData(mediaObject);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_CHOOSE_VIDEO: // 选择视频返回
				if (data != null) {
					data.setClass(context, ImportVideoActivity.class);
					data.putExtra("topicId", topicId);
					data.putExtra("topicName", topicName);
					data.putExtra("toUserId", toUserId);
					data.putExtra("albumId", albumId);
					data.putExtra("toUserName", toUserName);
					startActivityForResult(data, REQ_IMPORT_VIDEO);
				}
				break;
			case REQ_IMPORT_VIDEO:
			case REQ_PREVIEW_VIDEO:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopRecord();
		UtilityAdapter.freeFilterParser();
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
	}

	/**
	 * 根据触摸位置手动对焦
	 * 
	 * @param event
	 * @return 触摸区域无效时返回false
	 */
	private boolean checkCameraFocus(MotionEvent event) {
		ivFocusing.setVisibility(View.GONE);

		float x = event.getX();
		float y = event.getY();
		float touchMajor = event.getTouchMajor();
		float touchMinor = event.getTouchMinor();

		Rect touchRect = new Rect((int) (x - touchMajor / 2),
				(int) (y - touchMinor / 2), (int) (x + touchMajor / 2),
				(int) (y + touchMinor / 2));

		if (touchRect.right > 1000)
			touchRect.right = 1000;
		if (touchRect.bottom > 1000)
			touchRect.bottom = 1000;

		if (touchRect.left < 0)
			touchRect.left = 0;
		if (touchRect.right < 0)
			touchRect.right = 0;

		if (touchRect.left >= touchRect.right
				|| touchRect.top >= touchRect.bottom)
			return false;

		boolean isSupportFocus = true;
		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
		// 1000 is the largest weight Camera.Area accepts.
		focusAreas.add(new Camera.Area(touchRect, 1000));
		if (!mediaRecorder.manualFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				ivFocusing.setVisibility(View.GONE);
			}
		}, focusAreas))
			ivFocusing.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivFocusing
				.getLayoutParams();
		int pw = DensityUtils.getScreenWidth(context); // preview width ,match parent
		int fw = DensityUtils.dip2px(context, 64); // focusing size
		int fh = DensityUtils.dip2px(context, 64); // focusing size

		// the focusing location ensure in preview
		int left = touchRect.left - fw / 2;
		int top = touchRect.top - fh / 2;
		if (left < 0)
			left = 0;
		else if (left + fw > pw)
			left = pw - fw;
		int ph = svPreview.getHeight(); // preview height
		if (top < 0)
			top = 0;
		else if (top + fh > ph)
			top = ph - fh;
		params.leftMargin = left;
		params.topMargin = top;
		ivFocusing.setLayoutParams(params);

		ivFocusing.setVisibility(View.VISIBLE);
		if (animFocusing == null)
			animFocusing = AnimationUtils.loadAnimation(this,
					R.anim.record_focus);
		ivFocusing.startAnimation(animFocusing);
		return isSupportFocus;
	}

	/**
	 * 开始录制
	 */
	private void startRecord() {
		if (mediaRecorder != null) {
			MediaObject.MediaPart part = mediaRecorder.startRecord();
			if (!mediaRecorder.isPermessioned()) {
				/* 权限判断 */
				showMissingPermissionDialog();
				return;
			}
			if (part == null)
				return;

			pvProgress.setData(mediaObject);
		}

		ivControl.setSelected(true);
		ivImport.setVisibility(View.GONE);
		ivConfirm.setVisibility(View.VISIBLE);
		ivConfirm.setEnabled(false);
		ivDelete.setEnabled(false);
		cbCamera.setEnabled(false);
		cbFlash.setEnabled(false);
		handlerRecorder.sendEmptyMessage(MSG_UPDATE_PROGRESS);
	}

	/**
	 * The dialog cannot be dismissed without a choice. "Quit" deletes the media and closes the
	 * screen. "Settings" releases the recorder and sets it to null, so onResume builds a fresh
	 * recorder and media object when the user returns.
	 */
	private void showMissingPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.help);
		builder.setMessage(R.string.string_help_text2);
		// 拒绝(退出应用)
		builder.setNegativeButton(R.string.quit,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 关闭对话框, 关闭应用
						if (mediaObject != null) {
							mediaObject.delete();
						}
						finish();
					}
				});
		// 设置(系统设置页面)
		builder.setPositiveButton(R.string.settings,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 系统设置页面
						if (mediaRecorder != null)
							mediaRecorder.release();
						mediaRecorder = null;
						startAppSettings();
					}
				});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 启动应用的设置
	 *
	 */
	private void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		if (mediaObject != null && mediaObject.getDuration() > 1) {
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("确认放弃这段视频？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mediaObject.delete();
									finish();
								}
							}).setCancelable(false).show();
		} else {
			if (mediaObject != null)
				mediaObject.delete();
			finish();
		}
	}

	/**
	 * 停止录制
	 */
	private void stopRecord() {
		if (handlerRecorder.hasMessages(MSG_UPDATE_PROGRESS)) {
			handlerRecorder.removeMessages(MSG_UPDATE_PROGRESS);
		}
		if (mediaRecorder != null)
			mediaRecorder.stopRecord();

		ivControl.setSelected(false);
		ivDelete.setEnabled(true);
		cbCamera.setEnabled(isSupportFrontCamera);
		if (mediaRecorder != null && mediaRecorder.isFrontCamera())
			cbFlash.setEnabled(false);
		else
			cbFlash.setEnabled(isSupportFlash);
		handleNext();
	}

	/**
	 * 根据视频不同的时长，处理相应的布局
	 */
	private void handleNext() {
		int duration = mediaObject == null ? 0 : mediaObject.getDuration();
		if (duration <= 0) {
			ivImport.setVisibility(View.VISIBLE);
			ivConfirm.setVisibility(View.GONE);
			ivConfirm.setEnabled(false);
			ivDelete.setEnabled(false);
		} else if (duration < 3000) {
			ivImport.setVisibility(View.GONE);
			ivConfirm.setVisibility(View.VISIBLE);
			ivConfirm.setEnabled(false);
			ivDelete.setEnabled(true);
		} else {
			ivImport.setVisibility(View.GONE);
			ivConfirm.setVisibility(View.VISIBLE);
			ivConfirm.setEnabled(true);
			ivDelete.setEnabled(true);
		}
	}

	/**
	 * Showing the images shrinks the preview to a third of the screen width while keeping 3:4; a
	 * 1080 px width gives 360 × 480. The controls then sit to the right, two thirds wide and above
	 * the options, and the image area gets the remaining height. Hiding restores the full-width
	 * layout, sets the image area's height to 0, and shows the button again.
	 */
	public void onShowStave(View v) {
		if (isShowingStave) {
			rlCamera.getLayoutParams().width = DensityUtils.getScreenWidth(context);
			rlCamera.getLayoutParams().height = DensityUtils.getScreenWidth(context)*4/3;
			rlOptions.getLayoutParams().height = DensityUtils.getScreenHeight(context)
					- DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 42);
			rlControls.getLayoutParams().height = DensityUtils.getScreenHeight(context)
					- DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 42)
					- DensityUtils.dip2px(context, 17);
			rlControls.getLayoutParams().width = DensityUtils.getScreenWidth(context);

			RelativeLayout.LayoutParams unShowlp = (RelativeLayout.LayoutParams) rlControls
					.getLayoutParams();
			unShowlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 底部对齐
			unShowlp.removeRule(RelativeLayout.ABOVE);
			rlControls.setLayoutParams(unShowlp);
			rlStaveImgs.getLayoutParams().height = 0;

			if (staveImgsArray != null && staveImgsArray.size() > 0)
				showStaveButton.setVisibility(View.VISIBLE);

		} else {
			rlCamera.getLayoutParams().width = DensityUtils.getScreenWidth(context) / 3;
			rlCamera.getLayoutParams().height = DensityUtils.getScreenWidth(context) *4/3 / 3;
			rlOptions.getLayoutParams().height = DensityUtils.getScreenHeight(context)
					- DensityUtils.getScreenWidth(context) / 3 - DensityUtils.dip2px(context, 42)
					- DensityUtils.dip2px(context, 17);
			rlControls.getLayoutParams().height = DensityUtils.getScreenWidth(context) / 3
					- DensityUtils.dip2px(context, 42);
			rlControls.getLayoutParams().width = DensityUtils.getScreenWidth(context) / 3 * 2;

			RelativeLayout.LayoutParams unShowlp = (RelativeLayout.LayoutParams) rlControls
					.getLayoutParams();
			unShowlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右侧对齐
			unShowlp.addRule(RelativeLayout.ABOVE, R.id.rl_options); // 位于rl_options上方
			unShowlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlControls.setLayoutParams(unShowlp);
			rlStaveImgs.getLayoutParams().height = DensityUtils.getScreenHeight(context)
					- DensityUtils.getScreenWidth(context) / 3 - DensityUtils.dip2px(context, 42)
					- DensityUtils.dip2px(context, 17) - DensityUtils.dip2px(context, 17);
			showStaveButton.setVisibility(View.GONE);
		}

		isShowingStave = !isShowingStave;
	}


	/**
	 * The activity is the loading listener for every carousel image, and none of these callbacks
	 * changes any state.
	 */
	@Override
	public void onLoadingStarted(String arg0, View arg1) {
	}

	@Override
	public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
	}

	@Override
	public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
	}

	@Override
	public void onLoadingCancelled(String arg0, View arg1) {
	}
	
	
}
