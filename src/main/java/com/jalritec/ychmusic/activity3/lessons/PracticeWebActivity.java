/*
 * Hosts a practice lesson page in a Tencent X5 WebView and feeds it live microphone analysis. An
 * AudioDetector reports detected notes, which become volume and note-onset calls into the page's
 * JavaScript. It also reports FFT spectra, which are kept in a shared static buffer. The page
 * calls back through the "training" bridge to read lesson data, check whether requested notes
 * sound in the latest spectrum, report practice time, and open the tuner, slice detail or
 * end-of-training screens. Those screens return through onActivityResult, which either finishes
 * the activity or tells the page where to resume.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import be.tarsos.dsp.util.fft.FFT;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.dsp.AudioDetector;
import com.jalritec.dsp.FrequencyNoteMapper;
import com.jalritec.dsp.MAudioProcess;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.WebResourceViewClient;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.zennerel.tuner.MainActivity;
import com.tencent.smtt.sdk.WebSettings;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PracticeWebActivity extends BaseActivity implements AudioDetector.FFTDataListener, AudioDetector.OnNoteDetectedListener{
	private com.tencent.smtt.sdk.WebView webView = null;
	private String jsonData;
	private String htmlPath;
	private String writablePath = "";	
	private int index;
	private Long albumId;
	private String albumTitle;
	private ArrayList<LessonSliceEntity> lessonSlices;
	private boolean destroyed = false;
	/**
	 * Guards fftData, which detector callbacks write and page bridge calls read; both are static,
	 * so every instance shares them.
	 */
	private static final Object dataLock = new Object();
	private static float[] fftData;
    private AudioDetector audioDetector;
    /**
     * Width of one FFT bin in Hz: 22050 spread over BIN_COUNT bins, used to map a note frequency
     * to a bin index.
     */
    private static float hzPerBin = 22050.0F / MAudioProcess.BIN_COUNT;
    private LinearLayout baseLayout;
	/**
	 * Previous level seen by onNoteDetected; starting at -200 makes the first reading at or above
	 * -70 count as a rise.
	 */
	private double lastLevel = -200;

	/**
	 * Packs extras under the keys onCreate reads back: lessonSlices goes in as "datas" and
	 * trainvideoindex as "index".
	 */
	public static Intent createIntent(Context context, Long albumId, String albumTitle, ArrayList<LessonSliceEntity> lessonSlices,
			String htmlPath, String jsonData, int trainvideoindex) {
		Intent intent = new Intent(context, PracticeWebActivity.class);
		intent.putExtra("htmlPath", htmlPath);
		intent.putExtra("jsonData", jsonData);
		intent.putExtra("index", trainvideoindex);
		intent.putExtra("albumId", albumId);
		intent.putExtra("albumTitle", albumTitle);
		intent.putExtra("datas", lessonSlices);
		return intent;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 233 is the end-of-training screen and 234 the slice detail screen, both started
        // from the bridge. End-screen result 233 closes practice and 234 restarts the page at 0. A
        // RESULT_OK from the detail screen resumes at its "position", falling back to the current
        // index.
        switch(requestCode) {
		case 233:
	        switch(resultCode) {
			case 233:
				this.finish();
				break;
			case 234:
				this.resumeWithIndex(0);
				break;
			}
			break;
		case 234:
	        switch(resultCode) {
			case RESULT_OK:
				this.resumeWithIndex(data.getIntExtra("position", index));
				break;
			}
			break;
		default:
			break;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CommonUtils2.enableFullscreenMode(getWindow().getDecorView());
				
		Intent intent = getIntent();
		lessonSlices = (ArrayList<LessonSliceEntity>) intent.getSerializableExtra("datas");
		albumId = intent.getLongExtra("albumId",0);
		albumTitle = intent.getStringExtra("albumTitle");
		htmlPath = intent.getStringExtra("htmlPath");
		jsonData = intent.getStringExtra("jsonData");
		index = intent.getIntExtra("index", 0);
		setContentView(R.layout.activity_practice);
		// Static handle to the live activity, cleared again in onDestroy.
		PracticeWebActivity.instance = this;
		
		// 声音监听
		audioDetector = new AudioDetector(this);
		audioDetector.setOnNoteDetectedListener(this);
		audioDetector.setFFTDataListener(this);

		// 可写入内容的目录
		PackageInfo packinfo = null;
		PackageManager packageManager = this.getPackageManager();  
		String packageName = this.getPackageName();
		try {
			packinfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		writablePath = packinfo.applicationInfo.dataDir + "/files";
		// Views come before events so the WebView exists before the detector starts calling back.
		initViews();
		initEvents();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(null != webView)
			webView.onPause();
		// Only turnToTune and turnToDetail set stop, so the detector is stopped on pause only when
		// leaving for those screens; other pauses leave it running.
		if(stop && audioDetector != null){
			audioDetector.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(null != webView)
			webView.onResume();
		// Restarts detection after returning from the tuner or detail screen and clears the flag,
		// so the next ordinary pause leaves the detector alone.
		if(stop){
			stop = false;			
			audioDetector.start();
		}
	}
	
	private boolean stop;
	
	@Override
	protected void onDestroy() {
		// Set first so detector callbacks arriving during teardown return early in onNoteDetected.
		destroyed = true;
		if(null != webView) {
            // Detached from baseLayout before its cache is cleared and it is destroyed.
            baseLayout.removeView(webView);
            webView.clearCache(true);
			webView.destroy();
			webView = null;
		}
		audioDetector.stop();
		
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		baseLayout = (LinearLayout) findViewById(R.id.base_layout);
		setupWebView();
	}

	@Override
	protected void initEvents() {
		audioDetector.start();
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void setupWebView() {
		webView = null;
		
		createWebView();
		
		// Each page start injects training.js again, so every load, including reloads, gets the
		// script.
		webView.setWebViewClient(new WebResourceViewClient(this, webView){
			@Override
			public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String arg1, Bitmap arg2) {
				try {
					/* WebView中使用JS */
					InputStream inputStream = PracticeWebActivity.this.getAssets().open("training.js");
					String jsCode = WebViewActivity.readStreamToString(inputStream);
					CommonUtils2.runJs(PracticeWebActivity.this, PracticeWebActivity.this.webView, jsCode);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		/* WebView中使用JS */
		webView.addJavascriptInterface(new JavaScriptObject(this), "training");

        // Move events are consumed so dragging does not reach the page; taps and other actions
        // pass through.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
		
		// htmlPath keeps this prefix afterwards, so turnToDetail passes the prefixed path on.
		htmlPath = "file://" + htmlPath;
		
		try {
			/* WebView中使用JS */
			InputStream inputStream = this.getAssets().open("training.js");
			String jsCode = WebViewActivity.readStreamToString(inputStream); 
			CommonUtils2.runJs(this, webView, jsCode);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//加载页面,在主线程更新UI
		Handler mHandler = new Handler();
		
		// Loading waits 300 ms after the immediate script injection and is posted back onto the UI
		// thread.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl(htmlPath);
					}
				});
			}
		}, 300);
	}
	
	private void createWebView() {
		webView = (com.tencent.smtt.sdk.WebView) findViewById(R.id.practice_webview);
	}

	@Override
	public void onNoteDetected(final float timeStamp, final String noteName,
			final int midiNoteNumber, double level) {
		if(webView == null)
			return;

		if(destroyed)
			return;

		// Maps level linearly from -100..-60 onto 0..100, e.g. -80 gives (20/40)*100 = 50. Values
		// outside that range are clamped.
		double volume = (level - (-100d)) / ((-60d) - (-100d)) * 100;
		if(volume < 0)
			volume = 0;
		if(volume > 100)
			volume = 100;
		CommonUtils2.runJs(this, webView, String.format("onVolumeUpdate(%s)", volume));

		// An onset is reported only when the level rose since the previous call and is at least
		// -70; e.g. -75 to -65 counts, -65 to -68 does not.
		boolean isRingIn = level > lastLevel;
		if(level < -70)
			isRingIn = false;
		lastLevel = level;
		// The last argument is always 1 here, since the call is made only when isRingIn is true.
		if(isRingIn)
			CommonUtils2.runJs(this, webView, String.format("onNoteDetected(%s,'%s',%s,%s)", timeStamp, noteName, midiNoteNumber, isRingIn ? 1 : 0));
 	}

	@Override
	public void onFFTData(float f, float[] array, FFT fftResult) {
		synchronized (dataLock) {
			// Keeps a reference to the detector's array; checkNotesInput reads it under the same
			// lock.
			fftData = array;
		}
	}
	
	/**
	 * Builds one progress record with actionTime in epoch seconds and musicId fixed at 0. If a put
	 * fails, the error is printed and whatever was added is still sent.
	 */
	public void reportAction(String albumStr, int duration) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("albumId", albumId);
			jsonObject.put("userId",AccountInfoManager.sharedManager().loginUserId());
			jsonObject.put("musicId", 0);
			jsonObject.put("action",albumStr);
			jsonObject.put("actionTime", System.currentTimeMillis() / 1000);
			jsonObject.put("duration", duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 上报
		CommonUtils2.reportAlbumProgress(jsonObject.toString());
	}
	
	public void resumeWithIndex(int position) {
		CommonUtils2.runJs(this, webView, String.format("resumeWithIndex(%s)", position));
	}
	
	@Override
	public void onBackPressed() {
		// Back does not call super, so the activity stays open; the page is asked to pause, and
		// closing goes through the bridge's onClose dialogs.
		CommonUtils2.runJs(this, webView, "pausePlay()");
	}

	/* WebView中使用JS */
	public class JavaScriptObject {
		/**
		 * Activity used to show dialogs and start screens from bridge calls.
		 */
		BaseActivity mActivity;
		public JavaScriptObject(BaseActivity activity) {
			mActivity = activity;
		}
		
		@JavascriptInterface
		public String getJsonData() {
			return jsonData;
		}
		
		@JavascriptInterface
		public int getIndex() {
			return index;
		}
		
		@JavascriptInterface
		public String getWritablePath() {
			return "file://" + writablePath;
		}
		
		@JavascriptInterface
		public void onClose() {
			final BaseActivity activity = mActivity;
			// The dialog callback finishes the activity with a slide-out-to-bottom exit animation.
			showDoubleButtonDialog(mActivity, "提示", "确定要退出练习吗？", "结束练习", "再练一会", new CustomDialogInterface() {
				@Override
				public void onClick(View v) {
					activity.finish();
					overridePendingTransition(0, R.anim.slide_out_to_bottom_short);
				}
			});
		}
		
		@JavascriptInterface
		public void onCloseWithTime(final float totalTime) {
			final BaseActivity activity = mActivity;
			showDoubleButtonDialog(mActivity, "提示", "确定要退出练习吗？", "结束练习", "再练一会", new CustomDialogInterface() {
				@Override
				public void onClick(View v) {
					// Practice time is reported before finishing, truncated to an int, e.g. 12.9
					// becomes 12.
					reportAction(String.format("%s",albumId), (int) totalTime);
					
					activity.finish();
					overridePendingTransition(0, R.anim.slide_out_to_bottom_short);
				}
			});
		}
		
		// 进入调音器
		@JavascriptInterface
		public void turnToTune() {
			// Flags onPause to stop the detector while the tuner screen is in front.
			stop = true;
			Intent intent = new Intent(mActivity, MainActivity.class);
			mActivity.startActivity(intent);
		}
		
		@JavascriptInterface
		public void turnToDetail(final int index) {
			stop = true;
			Intent intent = new Intent(context, LessonSliceDetailActivity.class);
			intent.putExtra("datas", lessonSlices);
			intent.putExtra("position", index);
			intent.putExtra("htmlPath", htmlPath);
			intent.putExtra("albumId", albumId);
			intent.putExtra("albumTitle", albumTitle);
			intent.putExtra("type", LessonSliceDetailActivity.Type.TRAIN_ONGOING);
			// The result comes back under request 234 in onActivityResult.
			startActivityForResult(intent, 234);
		}

		@JavascriptInterface
		public void turnToResultPublish(final float totalTime) {
			// Time is reported here because the end screen may close practice directly through
			// result 233.
			reportAction(String.format("%s",albumId), (int) totalTime);

			Intent intent = new Intent(context, OnTrainEndActivity.class);
			intent.putExtra("albumId", albumId);
			intent.putExtra("totalTime", totalTime);
			startActivityForResult(intent, 233);
		}
		
		@JavascriptInterface
		public void turnToResultPublishWithComment(final float totalTime, final String comment) {
			reportAction(String.format("%s",albumId), (int) totalTime);

			Intent intent = new Intent(context, OnTrainEndActivity.class);
			intent.putExtra("albumId", albumId);
			intent.putExtra("totalTime", totalTime);
			intent.putExtra("albumTitle", albumTitle);
			intent.putExtra("commentStr", comment);
			startActivityForResult(intent, 233);
		}
		
		/* 读取本地文件内容 */
		@JavascriptInterface
		public String getDataFromNative(String filePath) {
			// Reads the whole file in a single read sized by available() and decodes it as UTF-8.
			// A missing or unreadable file yields "".
			File file = new File(filePath);
			InputStream fis;
			String result = "";
			try {
				fis = new FileInputStream(file);
				byte[] buffer = new byte[fis.available()];
				fis.read(buffer);
				result = EncodingUtils.getString(buffer, "UTF-8");
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@JavascriptInterface
		public float getVersion() {
			return 3.0f;
		}

		@JavascriptInterface
		public String checkNotesInput(String notesJson) {
			// Input is {"notes":[ids...]}; output is {"reslut":[0|1 per note]} in the same order.
			// It returns "" if the JSON is invalid, there are no notes, or no FFT data has arrived
			// yet.
			String ret = "";

			JSONObject json;
			try {
				json = new JSONObject(notesJson);
				if (json.has("notes")) {
					final JSONArray notes = json.getJSONArray("notes");
					if (notes != null && notes.length() > 0) {
						// 获取FFT数据
						synchronized (dataLock) {
							// FFT数据不为空
							if (fftData != null && fftData.length > 0) {
								JSONArray resultJsonArray = new JSONArray(); // 结果
								// Each note id becomes a frequency and then a truncated bin index,
								// e.g. 440 Hz with hzPerBin 10 gives bin 44. Bins below 1 or at
								// the last index are out of range, because the bin before must
								// exist.
								for (int p = 0; p < notes.length(); p++) {
									// note的ID
									int noteId = notes.getInt(p);
									// note的频率
									float frequency = FrequencyNoteMapper.noteToFrequency(noteId);
									// 通过频率获取ID在FFT中的位置
									int fftIndex = (int) (frequency/hzPerBin);

									// fftIndex范围错误, 都认为没有声音
									if(fftIndex < 1 || fftIndex >= fftData.length - 1) {
										resultJsonArray.put(0); // note未弹奏
										continue;
									}

									// fftIndex位置 或 前一个, 声音都小于0.1 , 认为没有声音
									if(fftData[fftIndex] > 0.1f) {
										// Do nothing
									} else {
										// If neither the bin nor the one below exceeds 0.1, the
										// note counts as silent.
										if(fftData[fftIndex-1] > 0.1f){
											// Do nothing
										} else {
											resultJsonArray.put(0); // note未弹奏
											continue;
										}
									}

									// 判断fftIndex位置的声音是否 > 0.8f
									if (fftData[fftIndex] > 0.8f) {
										// A note counts as played only when its own bin exceeds
										// 0.8; energy only in the lower neighbour still yields 0.
										resultJsonArray.put(1);
									} else {
										resultJsonArray.put(0); // note未弹奏
									}
								}

								// 返回结果
								final JSONObject jsonObject = new JSONObject();
								try {
									// The result array is stored under the key "reslut".
									jsonObject.put("reslut", resultJsonArray);
									ret = jsonObject.toString();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return ret;
		}
	}
	
	/**
	 * Set in onCreate and cleared in onDestroy; null whenever no practice activity is alive.
	 */
	public static PracticeWebActivity instance = null;
}
