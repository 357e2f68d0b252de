/*
 * Records audio through the recognizer SDK after a count-down, with a live waveform, elapsed time
 * and progress, then turns the recognized notes into a score file and opens a preview. Two handler
 * messages drive it. Message 234 counts 3, 2, 1 once per second and then starts recording, and
 * message 233 ticks every 500 ms while not paused. countDown equal to -1 marks that recording has
 * started, and the lifecycle methods use it to decide whether to pause or stop the recorder. The
 * preview is started for result 233, and its result either closes this screen or resets it for a
 * new take.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalritec.model.WorkEntity;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.belsalor.sdk.MusicRecognizeSDK;
import com.belsalor.sdk.NoteEstimator;
import com.belsalor.sdk.RecognizedNote;
import com.belsalor.sdk.WaveListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音生成简谱Activity
 */
public class PFRecordStaveActivity extends BaseActivity {

	private FrameLayout waveContainer;
	private VisualizerView waveView;
	private ProgressBar progressBar;
	private TextView timeTipsText;
	private ImageView controlButton;
	private TextView countDownText;
	private ImageView deleteButton;
	private ImageView confirmButton;

	private String tempDir;
	private MusicRecognizeSDK recognizer;
	private int sampleRate;
	private int scoreTempo;
	private int maxDuration;
	private String maxTimeText;
	/**
	 * Counted in 500 ms steps by message 233 rather than read from a clock, so time spent paused
	 * is not counted.
	 */
	private int elapsedMs;
	/**
	 * Set to 4 before each count-down, decremented to 0, then -1 while a recording exists.
	 */
	private int countDown;
	private String recordPath;
	private String scorePath;

	private int topicId;
	private String topicName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.still_center);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_record_stave);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		waveContainer = (FrameLayout) findViewById(R.id.fl_wave);
		waveView = (VisualizerView) findViewById(R.id.vv_wave);
		progressBar = (ProgressBar) findViewById(R.id.pb_progress);
		timeTipsText = (TextView) findViewById(R.id.tv_time_tips);
		controlButton = (ImageView) findViewById(R.id.iv_control);
		countDownText = (TextView) findViewById(R.id.tv_count_down);
		deleteButton = (ImageView) findViewById(R.id.iv_delete);
		confirmButton = (ImageView) findViewById(R.id.iv_confirm);

		recognizer = MusicRecognizeSDK.getInstance();
		Intent intent = getIntent();
		topicId = intent.getIntExtra("topicId", -1);
		topicName = intent.getStringExtra("topicName");

		// Recordings and scores go in an audioTemp folder under the app's private files directory.
		tempDir = String.format("%s/audioTemp", this.getFilesDir().getAbsoluteFile().getAbsolutePath());
		File file = new File(tempDir);

		if (!file.exists()) {
			file.mkdirs();
		}
		List<WorkEntity> notRecordedList = DaoManager.getDaoSession(this).getWorkEntityDao().loadAll();
		if (notRecordedList == null || notRecordedList.size() <= 0) {
			// 没有作品记录时清空临时目录
			FileUtils2.deleteDirectory(new File(tempDir), false);
		}
		// The wave area is 17/15 of the screen width tall. For example, a 1080 px wide screen
		// gives 1224 px.
		waveContainer.getLayoutParams().height = DensityUtils.getScreenWidth(context) * 17 / 15;
		waveView.setStyle(CommonUtils2.createVisualizerStyle(context));

		// 600000 ms is 10 minutes, so minutes is 10 and the unpadded branch yields "10:00". The
		// leading "0" is only added below 10.
		maxDuration = 600000;
		int minutes = maxDuration / 60000;
		if (minutes < 10) {
			maxTimeText = String.format("0%s:00", minutes);
		} else {
			maxTimeText = String.format("%s:00", minutes);
		}
		timeTipsText.setText(String.format("00:00/%s",maxTimeText));

		// All controls stay disabled until the count-down starts recording.
		controlButton.setEnabled(false);
		deleteButton.setEnabled(false);
		confirmButton.setEnabled(false);
		countDown = 4;
		// Sent at once, so the first message drops countDown from 4 to 3 and shows "3". Recording
		// starts about 3 s later.
		messageHandler.sendEmptyMessage(234);
	}

	@Override
	protected void initEvents() {
		recognizer.setWaveListener(new WaveListener() {
			@Override
			public void onFFt(byte[] data) {
			}

			@Override
			public void onWave(byte[] data) {
				// onDelete hides the waveform, and the first wave data afterward shows it again
				// through runOnUiThread. updateWave runs on the callback's own thread.
				if (waveView != null) {
					if (waveView.getVisibility() == View.GONE) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								waveView.setVisibility(View.VISIBLE);
							}
						});
					}
					waveView.updateWave(data);
				}
			}
		});
	}

	/**
	 * An OK result from the preview closes this screen. Result code 233 discards the take through
	 * onDelete and starts a new count-down.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 233:
				switch (resultCode) {
					case RESULT_OK:
						finish();
						break;
					case 233:
						onDelete(null);
						break;
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The recorder is paused and stopped only once recording has begun. During the count-down,
		// finishing is enough.
		if (countDown == -1) {
			pauseRecording();
			recognizer.stopRecord();
		}
		finish();
	}

	@Override
	protected void onPause() {
		if (countDown == -1) {
			pauseRecording();
		}
		// a count-down in progress is stopped, and onResume lets it go on
		messageHandler.removeMessages(234);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes an interrupted count-down from its current number, but only while counting
		// (countDown > 0) and if no tick is queued.
		if (countDown > 0 && !messageHandler.hasMessages(234)) {
			messageHandler.sendEmptyMessageDelayed(234, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		if (countDown == -1) {
			pauseRecording();
			recognizer.stopRecord();
		}
		super.onDestroy();
	}

	/**
	 * Every close, including the one posted after the preview result, plays the slide-down exit
	 * animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.still_center, R.anim.push_bottom_out);
	}

	public void onBack(View view) {
		onBackPressed();
	}

	/**
	 * Resuming clears the pause, disables delete while recording and restarts the 233 tick loop.
	 */
	public void onControl(View view) {
		if (recognizer.isPaused()) {
			recognizer.setPaused(false);
			controlButton.setSelected(true);
			deleteButton.setEnabled(false);
			messageHandler.sendEmptyMessage(233);
		} else {
			pauseRecording();
		}
	}

	private void pauseRecording() {
		recognizer.setPaused(true);
		controlButton.setSelected(false);
		// Takes shorter than 3000 ms can be neither deleted nor confirmed.
		if (elapsedMs >= 3000) {
			deleteButton.setEnabled(true);
			confirmButton.setEnabled(true);
		} else {
			deleteButton.setEnabled(false);
			confirmButton.setEnabled(false);
		}
		if (messageHandler.hasMessages(233)) {
			messageHandler.removeMessages(233);
		}
	}

	/**
	 * Stops the recorder, resets time and progress, and restarts the count-down from 4. When it
	 * ends, a fresh timestamp gives new record and score paths.
	 */
	public void onDelete(View view) {
		recognizer.stopRecord();
		controlButton.setEnabled(false);
		controlButton.setSelected(false);
		deleteButton.setEnabled(false);
		confirmButton.setEnabled(false);
		waveView.setVisibility(View.GONE);
		elapsedMs = 0;
		updateTimeText();
		progressBar.setProgress(0);
		countDown = 4;
		messageHandler.sendEmptyMessage(234);
	}

	public void onConfirm(View view) {
		generateScore();
	}

	private void generateScore() {
		showLoadingDialog("音频处理中...");
		pauseRecording();
		recognizer.stopRecord();
		ArrayList<RecognizedNote> noteList = recognizer.getNotes();
		// The tempo and key are estimated from the notes. estimateMajorKey's result is converted
		// by semitoneToFifths before it goes to createScore.
		int tempo = NoteEstimator.estimateTempo(noteList);
		int fifths = NoteEstimator.estimateMajorKey(noteList);
		int fifthsX = NoteEstimator.semitoneToFifths(fifths);
		recognizer.createScore(tempo, scoreTempo, fifthsX);
		ArrayList<RecognizedNote> recognizedNotes = NoteEstimator.assignDurations(noteList, tempo, scoreTempo);
		// position is the tick at which the last written note ended, and each gap is written as a
		// rest before the next note. For example, a note ending at 480 followed by one at 600 adds
		// a 120-tick rest, and position becomes 600 plus that note's ticks.
		int position = 0;
		for (int i = 0; i < recognizedNotes.size(); i++) {
			RecognizedNote n = recognizedNotes.get(i);
			int gap = n.position - position; // 当前音符和上一个音符间的空白
			// Notes flagged isCorrection are skipped and do not move position, so their span
			// becomes part of the next rest.
			if (!n.isCorrection) {
				recognizer.addRest(gap);
				recognizer.addNote(n.midiNote, n.ticks);
				position = n.position + n.ticks; // 上一个音符结束位置
			}
		}
		// Saving and launching the preview wait 2 s on a new handler while the loading dialog is
		// shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				// A return of 0 from saveScore is treated as success. Any other value shows the
				// save-failed toast.
				if (0 == recognizer.saveScore(scorePath)) {
					Intent intent = new Intent(context, AudioPreviewActivity.class);
					intent.putExtra("audioPath", recordPath);
					intent.putExtra("scorePath", scorePath);
					// elapsedMs can overshoot to 600500, because the last tick still adds 500, so
					// the duration is capped at maxDuration.
					intent.putExtra("duration", elapsedMs > maxDuration ? maxDuration : elapsedMs);
					intent.putExtra("topicId", topicId);
					intent.putExtra("topicName", topicName);
					intent.putExtra("instrument", "");
					intent.putExtra("staveType", "analog");
					intent.putExtra("from", 233);
					startActivityForResult(intent, 233);
				} else {
					showCustomToast("曲谱保存失败");
				}
			}
		}, 2000);
	}

	/**
	 * Example: elapsedMs 75500 gives minutes 1 ("01") and seconds (75500 - 60000) / 1000 = 15, so
	 * the text reads "01:15/10:00".
	 */
	private void updateTimeText() {
		int minutes = elapsedMs / 60000;
		String mText = minutes < 10 ? String.format("0%s", minutes) : String.format("%s", minutes);
		int seconds = (elapsedMs - minutes * 60 * 1000) / 1000;
		String sText = seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds);
		timeTipsText.setText(String.format("%s:%s/%s", mText, sText, maxTimeText));
	}

	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 233: // 录音
					if (!recognizer.isPaused()) {
						confirmButton.setEnabled(elapsedMs >= 3000);
						// The progress value is elapsedMs scaled to 0..10000 of maxDuration, so
						// 300000 gives 5000. The long cast matters because 600500 * 10000 would
						// overflow an int.
						progressBar.setProgress((int) ((long) elapsedMs * 10000 / maxDuration));
						updateTimeText();

						// At 600000 the step still runs and reaches 600500. The next tick then
						// generates the score automatically.
						if (elapsedMs <= maxDuration) {
							// 循环执行更新ui
							elapsedMs = elapsedMs + 500;
							messageHandler.sendEmptyMessageDelayed(233, 500);
						} else {
							// 生成简谱
							generateScore();
						}
					}
					break;
				case 234: // 倒计时预备
					countDown--;
					if (countDown <= 0) {
						// Recording is not started if the screen is already closing.
						if (!isFinishing()) {
							countDownText.setText("");
							countDown = -1;
							controlButton.setEnabled(true);
							controlButton.setSelected(true);
							long millis = System.currentTimeMillis();
							// One timestamp names both files, so each recording is paired with its
							// score.
							recordPath = String.format("%s/MyRecordFile%s", tempDir, millis);
							scorePath = String.format("%s/MyRecognizeXML%s", tempDir, millis);
							recognizer.startRecord(recordPath, sampleRate);
							this.sendEmptyMessage(233);
						}
					} else {
						countDownText.setText(String.format("%s", countDown));
						messageHandler.sendEmptyMessageDelayed(234, 1000);
					}
					break;
			}
		};
	};
}
