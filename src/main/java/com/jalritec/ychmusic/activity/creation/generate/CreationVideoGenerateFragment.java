/*
 * Records a video in segments from the camera preview, then hands the finished recording to a
 * preview screen. Button clicks start and stop segments through startRecord and stopRecord. While
 * a segment records, a Handler tick redraws the progress bar and timer once a second, and stops
 * recording and encodes when the maximum length is reached. mediaRecorder and mediaObject are
 * shared by every step: initRecorder creates them from onResume, and onPause releases the recorder
 * but keeps both references. The host activity's stave images switch the screen between a full
 * camera view and a reduced camera beside a score banner.
 */
package com.jalritec.ychmusic.activity.creation.generate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.model.WorkEntity;
import com.jalritec.util.banner.ScanModeBannerHolder;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.yixia.camera.MediaRecorderBase;
import com.yixia.camera.MediaRecorderNative;
import com.yixia.camera.VCamera;
import com.yixia.camera.demo.ui.record.ImportVideoActivity;
import com.yixia.camera.demo.ui.record.MediaPreviewActivity;
import com.yixia.camera.demo.ui.record.views.ProgressView;
import com.yixia.camera.model.MediaObject;
import com.yixia.camera.util.DeviceUtils;
import com.yixia.camera.util.FileUtils;
import com.yixia.camera.util.Log;
import com.yixia.camera.util.StringUtils;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import java.io.File;
import java.util.List;

@Deprecated
public class CreationVideoGenerateFragment extends BaseFragment {
	/**
	 * Creates the fragment with an empty argument bundle; nothing is read from it here.
	 */
	public static CreationVideoGenerateFragment newInstance() {
		Bundle args = new Bundle();

		CreationVideoGenerateFragment fragment = new CreationVideoGenerateFragment();
		fragment.setArguments(args);
		return fragment;
	}

	// top bar
	private RelativeLayout topBarLayout;
	private ImageView closeButton;
	private TextView titleView;
	private CheckBox cameraCheckBox;
	private CheckBox flashCheckBox;

	// camera
	private RelativeLayout cameraLayout;
	private SurfaceView previewSurface;
	private ImageView focusingView;

	// controls
	private RelativeLayout controlsLayout;
	private LinearLayout controlsContainer;
	private ImageView controlButton;
	private ImageView deleteButton;
	private ImageView importButton;
	private ImageView confirmButton;

	// progress
	private RelativeLayout progressLayout;
	private ProgressView progressView;
	private TextView timeTipsView;

	// stave images
	private TextView viewStaveButton;
	private RelativeLayout staveLayout;
	private LinearLayout bannerContainer;
	private ImageView closeStaveButton;

	/**
	 * Host activity, cast in initViews; supplies topic, album, recipient and stave data for the
	 * extras passed to later screens.
	 */
	private CreationContentGenerateActivity activity;

	private ProgressDialog progressDialog;
	private AccountInfoManager accountInfoManager;

	/**
	 * Created by initRecorder; onPause releases it but leaves it non-null so onResume can prepare
	 * it again, while changeLayout and the settings button null it so a new recorder and
	 * mediaObject are built.
	 */
	private MediaRecorderBase mediaRecorder;
	/**
	 * Holds the recorded segments, so its duration (ms) drives the timer, the button states and
	 * the auto-stop; it outlives pause/resume unless initRecorder runs again.
	 */
	private MediaObject mediaObject;

	/**
	 * Maximum length as "MM:00", e.g. "05:00" for 300000 ms, reused as the right half of every
	 * timer text.
	 */
	private String maxTimeText;
	/**
	 * Maximum recording length in milliseconds, set once in initProgressViews from the account
	 * role.
	 */
	private int maxDuration;

	private boolean flashSupported;
	private boolean frontCameraSupported;

	/**
	 * Tick loop driven by message 233: startRecord posts the first tick, each tick reposts itself
	 * after 1000 ms while the control button is selected, and stopRecord removes pending ticks to
	 * end it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 233:
				// Stops the loop if the recorder was released or the host is closing, so no view
				// is touched after teardown.
				if (mediaRecorder == null || activity.isFinishing()) {
					return;
				}
				if (progressView != null) {
					progressView.invalidate();
				}
				// Confirm becomes usable once more than 3 s are recorded, matching the 3000 ms
				// band in updateButtonsState.
				if (mediaObject.getDuration() > 3000) {
					confirmButton.setEnabled(true);
				}
				// At the limit, recording stops and encoding starts automatically without waiting
				// for the user.
				if (mediaObject.getDuration() >= maxDuration) {
					stopRecord();
					onConfirm();
					return;
				}
				if (controlButton.isSelected()) {
					sendEmptyMessageDelayed(233, 1000);
					updateTimeTips();
				}
			default:
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_creation_video_generate, container, false);
	}

	@Override
	protected void initViews() {
		// All setup below needs the host activity, so nothing is initialised when the fragment is
		// detached.
		activity = (CreationContentGenerateActivity)getActivity();
		if (activity != null) {
			accountInfoManager = AccountInfoManager.sharedManager();
			// When no WorkEntity rows are stored, the video cache directory is cleared before
			// recording starts.
			List<WorkEntity> workEntities = DaoManager.getDaoSession(mActivity).getWorkEntityDao().loadAll();
			if (workEntities == null || workEntities.size() <= 0) {
				FileUtils2.deleteFiles(new File(VCamera.getVideoCachePath()), false);
			}

			initTopBar();
			initCameraViews();
			initControlViews();
			initProgressViews();
			initStaveViews();
		}

	}

	@Override
	protected void initEvents() {

	}

	@Override
	protected void init() {

	}

	/**
	 * 初始化顶部
	 */
	private void initTopBar() {
		topBarLayout = (RelativeLayout)findViewById(R.id.rl_top_bar);

		closeButton = (ImageView)findViewById(R.id.iv_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClose();
			}
		});

		titleView = (TextView)findViewById(R.id.tv_title);
		cameraCheckBox = (CheckBox)findViewById(R.id.cb_camera);
		cameraCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCamera();
			}
		});
		flashCheckBox = (CheckBox)findViewById(R.id.cb_flash);
		// The flash checkbox is usable only on devices whose package manager reports an LED flash;
		// initRecorder and onCamera narrow this further by camera.
		flashSupported = DeviceUtils.isSupportCameraLedFlash(mActivity.getPackageManager());
		flashCheckBox.setEnabled(flashSupported);
		flashCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFlash();
			}
		});
	}

	/**
	 * 初始化相机视图
	 */
	private void initCameraViews() {
		cameraLayout = (RelativeLayout)findViewById(R.id.rl_camera);
		// Gives the preview a 3:4 portrait frame, e.g. a 1080 px wide screen gives a 1440 px tall
		// camera area.
		cameraLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity) * 4 / 3;
		previewSurface = (SurfaceView)findViewById(R.id.sv_preview);
		focusingView = (ImageView)findViewById(R.id.iv_focusing);
	}

	/**
	 * 初始化记录控制视图
	 */
	private void initControlViews() {
		controlsLayout = (RelativeLayout)findViewById(R.id.rl_controls);
		// The controls take the height left below a square of screen width, minus 120 dp;
		// updateStaveLayout restores this same value.
		controlsLayout.getLayoutParams().height =
			DensityUtils.getScreenHeight(mActivity) - DensityUtils.getScreenWidth(mActivity) - DensityUtils.dip2px(mActivity, 120);

		controlsContainer = (LinearLayout)findViewById(R.id.ll_controls);
		controlButton = (ImageView)findViewById(R.id.iv_control);
		controlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onControl();
			}
		});
		deleteButton = (ImageView)findViewById(R.id.iv_delete);
		// Disabled until a segment exists; stopRecord and updateButtonsState enable it.
		deleteButton.setEnabled(false);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDelete();
			}
		});
		importButton = (ImageView)findViewById(R.id.iv_import);
		importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onImport();
			}
		});
		confirmButton = (ImageView)findViewById(R.id.iv_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
	}

	/**
	 * 初始化进度视图
	 */
	private void initProgressViews() {
		progressLayout = (RelativeLayout)findViewById(R.id.rl_progress);
		progressView = (ProgressView)findViewById(R.id.pv_progress);
		// 600000 ms (10 minutes) for teachers and 300000 ms (5 minutes) for other accounts.
		maxDuration = accountInfoManager.isTeacher() ? 600000 : 300000;
		progressView.setMaxDuration(maxDuration);

		timeTipsView = (TextView)findViewById(R.id.tv_time_tips);
		int minuteNumber = maxDuration / (60 * 1000);
		// Pads single-digit minutes, e.g. 300000 gives 5 → "05:00" and 600000 gives 10 → "10:00".
		maxTimeText = minuteNumber < 10 ? String.format("0%s:00", minuteNumber) : String.format("%s:00", minuteNumber);
		timeTipsView.setText(String.format("00:00/%s", maxTimeText));
	}

	/**
	 * 初始化乐谱视图
	 */
	private void initStaveViews() {
		// The banner is built only when the host supplies at least one image; otherwise the
		// container stays as inflated.
		boolean hasStaveImages = activity.getStaveImages() != null && activity.getStaveImages().size() > 0;

		viewStaveButton = (TextView)findViewById(R.id.tv_view_stave);
		viewStaveButton.setVisibility(hasStaveImages ? View.VISIBLE : View.GONE);
		viewStaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the host flag before updateStaveLayout makes it choose the
				// reduced-camera branch.
				activity.setHasStaveImages(true);
				updateStaveLayout();
			}
		});
		staveLayout = (RelativeLayout)findViewById(R.id.rl_stave);
		viewStaveButton.setVisibility(View.GONE);
		bannerContainer = (LinearLayout)findViewById(R.id.ll_banner);

		if (hasStaveImages) {
			ConvenientBanner<String> convenientBanner = new ConvenientBanner<String>(mActivity);
			convenientBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
			// Looping is off, so the pager stops at the first and last image; it starts on page 0.
			convenientBanner.setCanLoop(false);
			convenientBanner.setPageIndicator(new int[] {
				R.drawable.btn_common_notclick1_hd,
				R.drawable.btn_common_normal_hd
			});
			convenientBanner.setcurrentitem(0);
			convenientBanner.setPages(new CBViewHolderCreator<ScanModeBannerHolder>() {
				@Override
				public ScanModeBannerHolder createHolder() {
					return new ScanModeBannerHolder();
				}
			}, activity.getStaveImages());

			// One popup is shared by every page, and a click opens it at the tapped page.
			final PictureDetailPopupWindow pictureDetailPopupWindow
				= new PictureDetailPopupWindow(mActivity, activity.getStaveImages());
			convenientBanner.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(int pos) {
					pictureDetailPopupWindow.showPage(pos);
					pictureDetailPopupWindow.show();
				}
			});

			// The container is cleared first so repeated setup leaves a single banner.
			bannerContainer.removeAllViews();
			bannerContainer.addView(convenientBanner);
		}

		closeStaveButton = (ImageView)findViewById(R.id.iv_close_stave);
		closeStaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setHasStaveImages(false);
				updateStaveLayout();
			}
		});
	}

	/**
	 * Formats elapsed time as "MM:SS/MM:00", clamped to maxDuration, e.g. 125400 ms → 2 min →
	 * "02", (125400 − 120000) / 1000 = 5 → "05", giving "02:05/05:00" for a 5-minute limit.
	 */
	private void updateTimeTips() {
		int duration = mediaObject.getDuration();
		if (duration > maxDuration) {
			duration = maxDuration;
		}
		int minuteValue = duration / (1000 * 60);
		String minutePart = minuteValue < 10 ? String.format("0%s", minuteValue) : String.format("%s", minuteValue);
		int secondValue = (duration - minuteValue * 60 * 1000) / 1000;
		String secondPart = secondValue < 10 ? String.format("0%s", secondValue) : String.format("%s", secondValue);
		timeTipsView.setText(String.format("%s:%s/%s", minutePart, secondPart, maxTimeText));
	}

	//初始化摄像头
	private void initRecorder() {
		//初始化视频录制
		File outputDirectory = new File(VCamera.getVideoCachePath());
		// The cache directory must exist before the recorder writes segment files into it.
		if (!FileUtils.checkFile(outputDirectory)) {
			outputDirectory.mkdirs();
		}
		mediaRecorder = new MediaRecorderNative();

		// The current time in milliseconds names both the media object and its subdirectory, so
		// every recorder built here writes to a fresh folder.
		String key = String.valueOf(System.currentTimeMillis());
		mediaObject = mediaRecorder.setOutputDirectory(key, VCamera.getVideoCachePath() + key);
		mediaRecorder.setSurfaceHolder(previewSurface.getHolder());

		frontCameraSupported = MediaRecorderBase.isSupportFrontCamera();
		// Devices with a front camera start on it: flash is switched off first and the flash
		// checkbox is disabled; devices without one keep the hardware flash setting.
		if (frontCameraSupported) {
			if (flashCheckBox.isChecked()) {
				if (mediaRecorder != null) {
					mediaRecorder.toggleFlashMode();
				}
				flashCheckBox.setChecked(false);
			}
			if (mediaRecorder != null) {
				if (!mediaRecorder.isFrontCamera()) {
					mediaRecorder.switchCamera();
				}
			}
			flashCheckBox.setEnabled(false);
		} else {
			flashCheckBox.setEnabled(flashSupported);
		}
		cameraCheckBox.setEnabled(frontCameraSupported);

		// Encoding starts through onConfirm; the callbacks show a spinner, then either open the
		// preview screen with request code 235 or report a transcoding error.
		mediaRecorder.setOnEncodeListener(new MediaRecorderBase.OnEncodeListener() {
			@Override
			public void onEncodeStart() {
				showProgressDialog("", getString(R.string.record_camera_progress_message));
			}

			@Override
			public void onEncodeProgress(int progress) {
			}

			@Override
			public void onEncodeComplete() {
				dismissProgressDialog();

				Intent intent = new Intent(mActivity, MediaPreviewActivity.class);
				// Passes the encoded temp file and its duration together with the host's topic,
				// album and recipient values, so the preview screen can publish without asking
				// again.
				intent.putExtra("videoPath", mediaObject.getOutputTempVideoPath());
				intent.putExtra("duration", mediaObject.getDuration());
				intent.putExtra("topicId", activity.getTopicId());
				intent.putExtra("topicName", activity.getTopicName());
				intent.putExtra("mode", MediaPreviewActivity.Mode.RECORD);
				intent.putExtra("toUserId", activity.getToUserId());
				intent.putExtra("albumId", activity.getAlbumId());
				intent.putExtra("toUserName", activity.getToUserName());
				startActivityForResult(intent, 235);
			}

			@Override
			public void onEncodeError() {
				dismissProgressDialog();
				Toast.makeText(mActivity, R.string.record_video_transcoding_faild, Toast.LENGTH_SHORT).show();
			}
		});

		// prepare opens the camera on the surface set above; onResume calls it again after a
		// pause.
		mediaRecorder.prepare();
	}

	private ProgressDialog showProgressDialog(String title, String message) {
		return showProgressDialog(title, message, -1);
	}

	/**
	 * The dialog is created once and reused; a theme above zero selects a themed dialog, and the
	 * default of −1 uses the plain constructor.
	 */
	private ProgressDialog showProgressDialog(String title, String message, int theme) {
		if (progressDialog == null) {
			if (theme > 0) {
				progressDialog = new ProgressDialog(mActivity, theme);
			} else {
				progressDialog = new ProgressDialog(mActivity);
			}
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setIndeterminate(true);
		}
		// A title is applied only when non-empty, while the message is replaced on every call.
		if (!StringUtils.isEmpty(title)) {
			progressDialog.setTitle(title);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
		return progressDialog;
	}

	//关闭进度框
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		dismissProgressDialog();
		super.onDestroy();
	}

	/**
	 * 切换摄像头
	 */
	private void onCamera() {
		if (flashCheckBox.isChecked()) {//防止前置摄像头开启闪关灯
			if (mediaRecorder != null) {
				mediaRecorder.toggleFlashMode();
			}
			flashCheckBox.setChecked(false);
		}
		if (mediaRecorder != null) {
			mediaRecorder.switchCamera();
		}

		// After switching, flash is offered only on the back camera and only if the device has a
		// flash.
		if (mediaRecorder != null) {
			if (mediaRecorder.isFrontCamera()) {
				flashCheckBox.setEnabled(false);
			} else {
				flashCheckBox.setEnabled(flashSupported);
			}
		} else {
			flashCheckBox.setEnabled(flashSupported);
		}
	}

	/**
	 * 开关闪光灯
	 */
	private void onFlash() {
		if (mediaRecorder != null) {
			mediaRecorder.toggleFlashMode();
		}
	}

	/**
	 * 录制控制
	 */
	private void onControl() {
		// The selected state of the control button is the only record of whether a segment is
		// being captured.
		if (controlButton.isSelected()) {
			stopRecord();
		} else {
			startRecord();
		}
	}

	/**
	 * 删除视频片段
	 */
	private void onDelete() {
		// Removes the most recent segment, then redraws the progress bar, buttons and timer from
		// the shortened duration.
		if (mediaObject != null) {
			MediaObject.MediaPart part = mediaObject.getLastPart();
			if (part != null) {
				part.remove = false;
				mediaObject.removePart(part, true);
			}
			if (progressView != null) {
				progressView.invalidate();
			}
			updateButtonsState();
			updateTimeTips();
		}
	}

	/**
	 * 导入视频
	 */
	private void onImport() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		// Request code 233 returns the picked video to onActivityResult, which forwards it to the
		// import screen.
		startActivityForResult(intent, 233);
	}

	/**
	 * 确认
	 */
	private void onConfirm() {
		// The current segment must be closed before startEncoding joins the parts.
		stopRecord();
		mediaRecorder.startEncoding();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so the user stays on the recording screen.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 233:
				if (data != null) {
					// The picker's returned intent is reused because it carries the chosen video
					// URI; only its target and extras change before it is sent on as request 234.
					data.setClass(mActivity, ImportVideoActivity.class);
					data.putExtra("topicId", activity.getTopicId());
					data.putExtra("topicName", activity.getTopicName());
					data.putExtra("toUserId", activity.getToUserId());
					data.putExtra("albumId", activity.getAlbumId());
					data.putExtra("toUserName", activity.getToUserName());
					startActivityForResult(data, 234);

				}
				break;
			case 234:
			case 235:
				// Import (234) and preview (235) both end the flow by closing the host activity
				// with RESULT_OK.
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onPause() {
		Log.d("YinYueBaTag", "onPauseVideo");
		// 隐藏的时候，停止录制
		stopRecord();

		// The filter parser is freed while hidden; onResume frees and reinitialises it.
		UtilityAdapter.freeFilterParser();
		if (mediaRecorder != null) {
			// The recorder is released but not nulled, so onResume takes the prepare branch and
			// keeps the recorded segments.
			mediaRecorder.release();
		}

		super.onPause();
	}

	/**
	 * Entering the stave layout only stops recording; leaving it releases and nulls the recorder,
	 * so the next onResume builds a new recorder and media object.
	 */
	public void changeLayout(boolean isStaveLayout) {
		Log.d("YinYueBaTag", "changeLayoutVideo");
		if (isStaveLayout) {
			stopRecord();
		} else {
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.d("YinYueBaTag", "onResumeVideo");

		UtilityAdapter.freeFilterParser();
		UtilityAdapter.initFilterParser();

		if (mediaRecorder == null) {
			initRecorder();
		} else {
			flashCheckBox.setChecked(false);
			mediaRecorder.prepare();
			progressView.setData(mediaObject);
		}

		// Reapplies whichever layout the host's stave flag selects, because the layout params
		// reset to their inflated values with the views.
		if (activity.getStaveImages() != null && activity.getStaveImages().size() > 0) {
			updateStaveLayout();
		}
	}

	// 开始录制
	private void startRecord() {
		if (mediaRecorder != null) {
			// A segment is started before the permission check, which reads the recorder's result
			// afterwards; without permission the dialog opens and the UI stays idle.
			MediaObject.MediaPart part = mediaRecorder.startRecord();
			if (!mediaRecorder.isPermessioned()) {
				showPermissionDialog();
				return;
			}

			if (part == null) {
				return;
			}
			progressView.setData(mediaObject);
		}

		controlButton.setSelected(true);

		// While recording, import is hidden, confirm waits for the 3 s tick, and camera and flash
		// switching are locked.
		importButton.setVisibility(View.GONE);
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setEnabled(false);
		deleteButton.setEnabled(false);

		cameraCheckBox.setEnabled(false);
		flashCheckBox.setEnabled(false);

		// Posts the first tick at once so the timer and progress bar update without a one-second
		// delay.
		handler.sendEmptyMessage(233);
	}

	private void showPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(R.string.help);
		builder.setMessage(R.string.string_help_text2);
		builder.setNegativeButton(
			R.string.quit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mediaObject != null) {
						mediaObject.delete();
					}
					mActivity.finish();
				}
			});
		builder.setPositiveButton(
			R.string.settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The recorder is released and nulled before leaving for settings, so
					// returning runs initRecorder with the new permission state.
					if (mediaRecorder != null) {
						mediaRecorder.release();
					}
					mediaRecorder = null;
					openAppSettings();
				}
			});
		builder.setCancelable(false);
		builder.show();
	}

	private void openAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
		startActivity(intent);
	}

	private void confirmClose() {
		// Any recorded content (over 1 ms) asks for confirmation before the media is deleted and
		// the activity closes; an empty recording closes at once.
		if (mediaObject != null && mediaObject.getDuration() > 1) {
			new AlertDialog.Builder(mActivity)
				.setTitle("提示")
				.setMessage("确认放弃这段视频？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mediaObject.delete();
						mActivity.finish();
					}
				})
				.setCancelable(false)
				.show();
		} else {
			if (mediaObject != null) {
				mediaObject.delete();
			}
			mActivity.finish();
		}
	}

	// 结束录制
	private void stopRecord() {
		// Removing pending ticks ends the handler loop, so the timer stops at the last shown
		// value.
		if (handler.hasMessages(233)) {
			handler.removeMessages(233);
		}

		if (mediaRecorder != null) {
			mediaRecorder.stopRecord();
		}

		controlButton.setSelected(false);

		deleteButton.setEnabled(true);
		// Camera switching is offered again only on devices with a front camera, and flash only on
		// the back camera of a device with a flash.
		cameraCheckBox.setEnabled(frontCameraSupported);

		if (mediaRecorder != null) {
			if (mediaRecorder.isFrontCamera()) {
				flashCheckBox.setEnabled(false);
			} else {
				flashCheckBox.setEnabled(flashSupported);
			}
		} else {
			flashCheckBox.setEnabled(flashSupported);
		}
		updateButtonsState();
	}

	private void updateButtonsState() {
		// Three duration bands: 0 shows import; 1–2999 ms shows confirm but disabled; 3000 ms and
		// above enables confirm. Delete is enabled whenever something is recorded.
		int duration = mediaObject == null ? 0 : mediaObject.getDuration();
		if (duration <= 0) {
			importButton.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.GONE);
			confirmButton.setEnabled(false);

			deleteButton.setEnabled(false);
		} else if (duration < 3000) {
			importButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setEnabled(false);

			deleteButton.setEnabled(true);
		} else {
			importButton.setVisibility(View.GONE);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setEnabled(true);

			deleteButton.setEnabled(true);
		}
	}

	/**
	 * 更新乐谱视图布局
	 */
	private void updateStaveLayout() {
		// The stave layout shrinks the camera to a third of the screen width, e.g. 1080 px → 360 ×
		// 480, and places the controls (720 × 360) to its right below the top bar, with progress
		// under them.
		if (activity.hasStaveImages()) {
			cameraLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity) / 3;
			cameraLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity) * 4 / 3 / 3;
			controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity) / 3 * 2;
			controlsLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity) / 3;
			RelativeLayout.LayoutParams controlsLayoutParams = (RelativeLayout.LayoutParams)controlsLayout.getLayoutParams();
			controlsLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_top_bar);
			controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Rules from the other branch are removed first, or RelativeLayout would apply
			// conflicting constraints.
			controlsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			controlsLayout.setLayoutParams(controlsLayoutParams);
			controlsContainer.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
			progressLayoutParams.removeRule(RelativeLayout.ABOVE);
			progressLayoutParams.addRule(RelativeLayout.BELOW, R.id.rl_controls);
			viewStaveButton.setVisibility(View.GONE);
			staveLayout.setVisibility(View.VISIBLE);
		} else {
			// Restores the sizes computed in initCameraViews and initControlViews and puts
			// progress back above bottom-aligned controls.
			cameraLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity);
			cameraLayout.getLayoutParams().height = DensityUtils.getScreenWidth(mActivity) * 4 / 3;
			controlsLayout.getLayoutParams().width = DensityUtils.getScreenWidth(mActivity);
			controlsLayout.getLayoutParams().height =
				DensityUtils.getScreenHeight(mActivity) - DensityUtils.getScreenWidth(mActivity) - DensityUtils.dip2px(mActivity, 120);
			RelativeLayout.LayoutParams controlsLayoutParams = (RelativeLayout.LayoutParams)controlsLayout.getLayoutParams();
			controlsLayoutParams.removeRule(RelativeLayout.BELOW);
			controlsLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			controlsLayout.setLayoutParams(controlsLayoutParams);
			controlsContainer.setPadding(0, DensityUtils.dip2px(mActivity, 50), 0, 0);
			RelativeLayout.LayoutParams progressLayoutParams = (RelativeLayout.LayoutParams)progressLayout.getLayoutParams();
			progressLayoutParams.removeRule(RelativeLayout.BELOW);
			progressLayoutParams.addRule(RelativeLayout.ABOVE, R.id.rl_controls);
			viewStaveButton.setVisibility(View.VISIBLE);
			staveLayout.setVisibility(View.GONE);
		}
	}

}
