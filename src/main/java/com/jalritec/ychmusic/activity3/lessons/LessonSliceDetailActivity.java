/*
 * Shows one lesson slice from a list passed in the launching intent, with a media player bound to
 * the slice's video or audio and a web view loading its content page. initViews reads the extras
 * and calls loadSlice, which pull-to-refresh and the onLeft/onRight handlers call again after they
 * move position. The web client records load failures in hasError, which loadSlice uses to decide
 * whether to reload and onPageFinished uses to allow pull-to-refresh only after a failure. The
 * bottom start text depends on Type: it is a disabled counter while browsing, and in training
 * modes it opens practice or returns the position to the caller.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.JsBridge;
import com.jalritec.util.PianoJsBridge;
import com.jalritec.util.WebJsBridge;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.widget.AppMediaPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LessonSliceDetailActivity extends BaseActivity {
	private TextView startText;
	private ImageView leftButton, rightButton;
	private ArrayList<LessonSliceEntity> lessonSlices;
	private LessonSliceEntity currentSlice;
	private Long albumId;
	private String albumTitle;
	/**
	 * SCAN enables the neighbour buttons only for purchased slices, TRAIN_INIT opens
	 * PracticeWebActivity from onStart, and TRAIN_ONGOING hands the current position back as the
	 * activity result.
	 */
	public enum Type {
		SCAN,
		TRAIN_INIT,
		TRAIN_ONGOING
	}
	private Type type;
	/**
	 * Index into lessonSlices; onLeft and onRight change it before calling loadSlice, which checks
	 * it against the list size.
	 */
	private int position;
	private AppMediaPlayer mediaPlayer;
	private AutoSwipeRefreshLayout refreshLayout;
	private WebView webView;
	private LinearLayout downloadLayout;
	private ProgressBar downloadProgressBar;
	private TextView downloadProgressText;
	private String htmlPath;
	/**
	 * Set false in onPageStarted and true in onReceivedError, so it describes the most recent
	 * load.
	 */
	private boolean hasError;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the reverse animation in finish, so the screen slides up on open and down on
		// close.
		overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_lesson_slice_detail);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		mediaPlayer = (AppMediaPlayer) findViewById(R.id.mp_content);
		leftButton = (ImageView) findViewById(R.id.iv_left);
		downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
		downloadProgressText = (TextView) findViewById(R.id.tv_download_progress);
		downloadProgressBar = (ProgressBar) findViewById(R.id.pb_download);
		startText = (TextView) findViewById(R.id.tv_start);
		rightButton = (ImageView) findViewById(R.id.iv_right);
		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
		webView = (WebView) findViewById(R.id.wv_content);

		Intent intent = getIntent();
		// If "datas" is absent the list is null, and the first loadSlice shows a toast and
		// finishes; albumId defaults to 0, which the player listener treats as no album.
		lessonSlices = (ArrayList<LessonSliceEntity>) intent.getSerializableExtra("datas");
		position = intent.getIntExtra("position", 0);
		type = (Type) intent.getSerializableExtra("type");
		albumId = intent.getLongExtra("albumId", 0);
		albumTitle = intent.getStringExtra("albumTitle");
		htmlPath = intent.getStringExtra("htmlPath");

		// Keeps the player at 16:9, e.g. a 1080 px wide screen gives 1080 * 9 / 16 = 607 px of
		// height after integer division.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.getScreenWidth(context) * 9 / 16);
		mediaPlayer.setLayoutParams(params);

		// The web view and its bridges are set up before loadSlice so the first page load already
		// has them attached.
		CommonUtils2.configureWebView(webView, -1);
		new PianoJsBridge(this, webView);
		new WebJsBridge(this, webView);
        webHelper = new JsBridge(this, webView);
		loadSlice();
	}

    private JsBridge webHelper;

	@Override
	protected void initEvents() {
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadSlice();
			}
		});

		webView.setWebViewClient(new WebResourceViewClient(this, webView) {
			@Override
			public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
				super.onPageStarted(webView, url, bitmap);
				hasError = false;
			}

			@Override
			public void onReceivedError(WebView webView, WebResourceRequest resourceRequest, WebResourceError resourceError) {
				super.onReceivedError(webView, resourceRequest, resourceError);
				hasError = true;
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				refreshLayout.setRefreshing(false);
				// After a failed load the user can pull to retry, while after a successful load
				// pull-to-refresh is turned off.
				refreshLayout.setEnabled(hasError);
			}
		});

		mediaPlayer.setAppMediaPlayerListener(new AppMediaPlayer.AppMediaPlayerListener() {
			@Override
			public void onPrepared() {
				if (albumId != 0 && currentSlice != null) {
					if (currentSlice.getMusic_id() != 0) {
					}
				}
			}

			@Override
			public void onComplete() {
				if (albumId != 0 && currentSlice != null) {
					if (currentSlice.getMusic_id() != 0) {
					}
				}
			}

			@Override
			public void onUnlockDescription() {

			}

			@Override
			public void onUnlockWork() {

			}

			@Override
			public void onUnlockAlbum() {

			}

			@Override
			public void onLeft() {
				// The player's own left control follows the same path as the hardware back key.
				onBackPressed();
			}

			@Override
			public void onRight() {

			}
		});
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops any playing video so audio does not continue after the screen leaves the
		// foreground.
		JCVideoPlayer.releaseAllVideos();
		webView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the exit animation replaces the default one.
		overridePendingTransition(R.anim.still_center, R.anim.push_bottom_out);
	}

	@Override
	public void onBackPressed() {
		// While JCVideoPlayer.backPress() returns true, back is consumed and the screen stays open.
		if (!JCVideoPlayer.backPress()) {
			// Pauses playback before the activity closes.
			mediaPlayer.pause();
			super.onBackPressed();
		}
	}

	// 上一节
	public void onLeft(View v) {
		// The list is re-bound at the new index, which also refreshes the button states and the
		// web page.
		--position;
		loadSlice();
	}

	// 开始练习
	public void onStart(View v) {
		switch (type) {
		case TRAIN_INIT:
			// 进入练习界面
			ArrayList<LessonSliceEntity> filteredLessonSlices = new ArrayList<>();
			for (LessonSliceEntity lessonSlice : lessonSlices) {
				if (lessonSlice.getTraining() != null) {
					filteredLessonSlices.add(lessonSlice);
				}
			}
			Gson gson = new Gson();
			// The TypeToken gives Gson the generic List type so each element is written with
			// LessonSliceEntity's fields.
			String serializedArray = gson.toJson(filteredLessonSlices, new TypeToken<List<LessonSliceEntity>>() {
			}.getType());
			startActivity(PracticeWebActivity.createIntent(context, albumId, albumTitle, filteredLessonSlices, htmlPath, serializedArray, filteredLessonSlices.indexOf(currentSlice)));
			break;
		case TRAIN_ONGOING:
			// Returns the slice the user moved to, so the calling practice screen can continue
			// from it.
			Intent intent = new Intent();
			intent.putExtra("position", position);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	// 下一节
	public void onRight(View v) {
		++position;
		loadSlice();
	}

	/////////////////////////////
	//////// Private Api ////////
	/////////////////////////////

	private void loadSlice() {
		// The spinner shows first, so it is visible even when the page is not reloaded.
		mediaPlayer.showLoading(true);

		// 数据有错
		if (lessonSlices == null || lessonSlices.size() <= position) {
			showCustomToast("数据有误，请稍后再试");
			finish();
			return;
		}

		currentSlice = lessonSlices.get(position);

		// Set button availability
		int preIndex = position - 1;
		int nextIndex = position + 1;
		if (preIndex < 0) {
			leftButton.setEnabled(false);
		} else {
			LessonSliceEntity preSlice = lessonSlices.get(preIndex);
			if (type == Type.SCAN) {
				leftButton.setEnabled(!TextUtils.isEmpty(preSlice.getPurchased()) && Integer.parseInt(preSlice.getPurchased()) > 0);
			} else {
				leftButton.setEnabled(true);
			}
		}
		if (nextIndex >= lessonSlices.size()) {
			rightButton.setEnabled(false);
		} else {
			LessonSliceEntity nextSlice = lessonSlices.get(nextIndex);
			if (type == Type.SCAN) {
				rightButton.setEnabled(!TextUtils.isEmpty(nextSlice.getPurchased()) && Integer.parseInt(nextSlice.getPurchased()) > 0);
			} else {
				rightButton.setEnabled(true);
			}
		}

		switch (type) {
		case SCAN:
			// 浏览模式
			startText.setBackgroundResource(R.color.white);
			// The counter is one-based, e.g. position 2 in a list of 10 shows "3/10节".
			startText.setText(String.format("%s/%s节", position + 1, lessonSlices.size()));
			startText.setTextColor(context.getResources().getColor(R.color.black_deep));
			startText.setEnabled(false);
			break;
		case TRAIN_INIT:
		case TRAIN_ONGOING:
			if (currentSlice.getTraining() != null) {
				startText.setBackgroundResource(R.color.state_red);
				startText.setText(String.format("%s/%s节  开始练习", position + 1, lessonSlices.size()));
				startText.setTextColor(context.getResources().getColor(R.color.white));
				startText.setEnabled(true);
			} else {
				startText.setBackgroundResource(R.color.white);
				startText.setText(String.format("%s/%s节", position + 1, lessonSlices.size()));
				startText.setTextColor(context.getResources().getColor(R.color.black_deep));
				startText.setEnabled(false);
			}
			break;
		default:
			startText.setBackgroundResource(R.color.white);
			startText.setText(String.format("%s/%s节", position + 1, lessonSlices.size()));
			startText.setTextColor(context.getResources().getColor(R.color.black_deep));
			startText.setEnabled(false);
			break;
		}

		// Bind the media
		MediaDataEntity mediaData = new MediaDataEntity();
		mediaData.setMode(MediaDataEntity.Mode.SCAN);
		mediaData.setUnLocked(true);
		mediaData.setCoverUrl(currentSlice.getImg_url());
		mediaData.setTitle(currentSlice.getTitle());
		// Picks the first available source in the order m3u8 video, normal video, then audio; with
		// none, both URLs are null.
		if (!TextUtils.isEmpty(currentSlice.getV_m3u8())) {
			mediaData.setVideoUrl(currentSlice.getV_m3u8());
			mediaData.setAudioUrl(null);
		} else if(!TextUtils.isEmpty(currentSlice.getV_normal())) {
			mediaData.setVideoUrl(currentSlice.getV_normal());
			mediaData.setAudioUrl(null);
		} else if(!TextUtils.isEmpty(currentSlice.getA_normal())) {
			mediaData.setVideoUrl(null);
			mediaData.setAudioUrl(currentSlice.getA_normal());
		} else {
			mediaData.setVideoUrl(null);
			mediaData.setAudioUrl(null);
		}
		mediaPlayer.bindMedia(mediaData);

		// A missing content URL becomes an empty string, so the equals check below has a value to
		// compare.
		String url = currentSlice.getContent_url() == null ? "" : currentSlice.getContent_url();
		// Avoid refresh
		if (url.equals(webView.getUrl()) && !hasError) {
			refreshLayout.setRefreshing(false);
		} else {
			// Headers are built for the specific URL and sent with the load.
			Map<String, String> requestHeaders = WebViewActivity.buildRequestHeaders(context, url);
			webView.loadUrl(url, requestHeaders);
		}
	}

}
