/*
 * Plays back a freshly recorded or previewed audio take with a live waveform, then lets the user
 * pick a cover image and either save the take locally or hand it to the publish screen. Launch
 * extras fill the paths, duration, mode and topic in initViews, and the shared player's callbacks
 * keep the time label and progress bar in step with playback. Saving copies the score and the WAV
 * into app storage and records them through the work content provider. When opened from the piano
 * screen, the inner ProgramHolder fetches a tone list and loads the score's notes. It then adds
 * tone buttons that re-render the score through an XML player, rebinding the play button while a
 * tone is active.
 */
package com.jalritec.ychmusic.activity2.record;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFCDStyleButton;
import com.jalritec.common.PFHeader;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.dao.PFWork;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.WorkEntity;
import com.jalritec.player.Player;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.NoteLoader;
import com.jalritec.util.PFMusicXmlPlayer;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPianoActivity;
import com.jalritec.ychmusic.activity.PFViewRecordStaveActivity;
import com.jalritec.ychmusic.activity.PFWorkDetailActivity;
import com.jalritec.ychmusic.activity.PublishActivity;
import com.jalritec.ychmusic.adapter.PhotoPagerAdapter2;
import com.jalritec.ychmusic.visualizer.VisualizerView;
import com.jalritec.ychmusic.visualizer.renderer.GradientColors;
import com.jalritec.ychmusic.visualizer.renderer.WaveformRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PFRecordDisplayActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener {


	/**
	 * PREVIEW is taken only from the "mode" launch extra; when that extra is absent, initViews
	 * falls back to RECORD.
	 */
	public enum Mode {
		RECORD, PREVIEW
	}

	private VisualizerView visualizerView;
	private Visualizer visualizer;
	/**
	 * Set once the shared player reports it is prepared; no code in this class reads it back.
	 */
	private boolean prepared;
	private RelativeLayout contentLayout;
	private PFHeader header;
	private View publishButton;
	private ImageButton saveButton;
	private ImageButton staveButton;
	private ImageButton playButton;
	private ImageButton restartButton;
	private TextView timeTextView;
	private ProgressBar progressBar;
	private String totalTime;
	/**
	 * The application-wide player instance, so it is stopped in onDestroy rather than released.
	 */
	private Player musicPlayer;
	private Mode mode;
	/**
	 * Shared by the recorded-audio toggle and the tone player in ProgramHolder, so either path can
	 * flip the play button's selected state.
	 */
	private boolean isPlaying;

	private String audioPath;
	private String scorePath;
	private int duration;
	/**
	 * Holds at most one cover path, because every code path that adds to it clears it first;
	 * publishing and viewing the score both require it to be non-empty.
	 */
	private ArrayList<String> coverPaths = new ArrayList<>();

	//预览界面专用参数,用来判断封面图是否改变
	private String previewCoverPath;

	private ViewPager viewPager;
	private PhotoPagerAdapter2 pagerAdapter;

	private int from; //从钢琴界面过来的
	/**
	 * Owns the tone button row and the score player; built in onCreate before initViews, which
	 * fills in its container and adds the first button.
	 */
	private ProgramHolder programHolder;
	/**
	 * Created lazily and shared between the tone-list load and the tone button handler, so the
	 * score is parsed only once when possible.
	 */
	private NoteLoader noteLoader;

	//话题id,话题名称
	private int topicId = 0;
	/**
	 * Overwritten in initViews from the launch extras, where a missing topicId becomes -1 rather
	 * than this initial 0.
	 */
	private String topicName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_pfrecord_display);
		// Must exist before initViews, which assigns programHolder.container and adds the first
		// button.
		programHolder = new ProgramHolder();
		musicPlayer = MusicApplication.player;
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		// The player is shared across the app, so playback is stopped here to keep audio from
		// continuing after this screen is gone.
		musicPlayer.stopPlayback();
		if (visualizer != null) {
			visualizer.release();
			visualizer = null;
		}
		if(programHolder != null){
			programHolder.destroy();
			programHolder = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Coming from the piano screen skips the mode check entirely and relaunches the piano
		// screen, stopping any tone playback first.
		if(from == 1){
			programHolder.destroy();
			//来自试听页面直接跳转到钢琴页面即可
			startActivity(new Intent(this, PFPianoActivity.class));
			finish();
		}else{
			switch (mode) {
				case PREVIEW:
					finish();
					break;

				case RECORD:
					// Discarding a recording needs confirmation; the positive button finishes with
					// result code 233 so the caller can tell a discard apart from RESULT_OK.
					new AlertDialog.Builder(context).setTitle("提示").setMessage("确认放弃这段音频？").setNegativeButton("取消", null)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(233);
									finish();
								}
							}).setCancelable(false).show();
					break;
			}
		}
	}

	public void onBack(View v) {
		onBackPressed();
	}

	//////////////////////////////////////////////////////////////////
	// Event Handler
	//////////////////////////////////////////////////////////////////
	public void onViewStave(View v) {
		Intent intent = new Intent(context, PFViewRecordStaveActivity.class);
		intent.putExtra("filePath", scorePath);
		intent.putExtra("isNet", false);
		startActivity(intent);
	}

	//乐谱
	public void onQupu(View v) {
		onRightClicked();
	}

	public void onPublish(View v) {
		// Routes through the publish button's click so the cover check and the mode handling in
		// onClick apply here too.
		publishButton.performClick();
	}

	//////////////////////////////////////////////////////////////////
	// Init Views
	//////////////////////////////////////////////////////////////////

	@Override
	protected void initViews() {
		visualizerView = (VisualizerView) findViewById(R.id.visualizerView);
		header = (PFHeader) findViewById(R.id.record_header);
		publishButton = findViewById(R.id.btn2publish);
		saveButton = (ImageButton) findViewById(R.id.btn2save);
		playButton = (ImageButton) findViewById(R.id.play_button);
		restartButton = (ImageButton) findViewById(R.id.restart_button);
		staveButton = (ImageButton) findViewById(R.id.btn2stave);

		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
		progressBar = (ProgressBar) findViewById(R.id.pb_progress);
		timeTextView = (TextView) findViewById(R.id.tv_time_tips);

		// The stave button is hidden when no score path was passed, since viewing it would have no
		// file to open.
		if (TextUtils.isEmpty(getIntent().getStringExtra("scorePath"))) {
			staveButton.setVisibility(View.GONE);
		}

		programHolder.container = (LinearLayout) findViewById(R.id.container);
		programHolder.addFirstBtn();

		// Reads the extra directly because the from field is not assigned until later in this
		// method.
		if (getIntent().getIntExtra("from", 0) == 0) {
			findViewById(R.id.effect_layout).setVisibility(View.INVISIBLE);
		}

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new PhotoPagerAdapter2(this, null);
		viewPager.setAdapter(pagerAdapter);

		setupVisualizer();

		Intent intent = getIntent();
		//预览界面
		previewCoverPath = intent.getStringExtra("previewCoverPath");
		// Mode travels as a Serializable extra; any other sender that omits it gets RECORD.
		mode = (PFRecordDisplayActivity.Mode) intent.getSerializableExtra("mode");
		if (mode == null) {
			mode = PFRecordDisplayActivity.Mode.RECORD;
		}

		switch (mode) {
			case PREVIEW:

				// In preview the existing cover is shown up front; onClick later compares against
				// previewCoverPath to detect a change.
				if (!TextUtils.isEmpty(previewCoverPath)) {
					coverPaths.clear();
					coverPaths.add(previewCoverPath);
					pagerAdapter.setImages(coverPaths.toArray(new String[0]));
				}

				break;
		}

		audioPath = intent.getStringExtra("audioPath");
		scorePath = intent.getStringExtra("scorePath");
		duration = intent.getIntExtra("duration", 0);
		from = intent.getIntExtra("from", 0);

		topicId = intent.getIntExtra("topicId", -1);
		topicName = intent.getStringExtra("topicName");

		// totalSeconds actually holds whole minutes. For example, duration 125000 ms gives
		// 125000/60/1000 = 2, so minutes are "02". Seconds come out as (125000 - 120000)/1000 = 5,
		// giving "05", and totalTime becomes "02:05". Three-digit minutes print without padding.
		int totalSeconds = duration / 60 / 1000;
		String totalMinuteStr = totalSeconds < 10 ? String.format("0%s", totalSeconds) : String.format("%s", totalSeconds);
		int seconds = (duration - totalSeconds * 60 * 1000) / 1000;
		String secondStr = seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds);
		totalTime = String.format("%s:%s", totalMinuteStr, secondStr);
		updateTimeDisplay(0);

		// Setting the height to the screen width makes the cover and waveform area square.
		contentLayout.getLayoutParams().height = DensityUtils.getScreenWidth(context);

		// Playback is requested before initEvents installs the play listener, and onPrepared later
		// replaces the intent's duration with the real one.
		startPlayback();
	}

	@Override
	protected void initEvents() {
		publishButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		restartButton.setOnClickListener(this);
		staveButton.setOnClickListener(this);

		musicPlayer.setOnPlayListener(new Player.OnPlayListener() {

			@Override
			public void onPrepared(int duration) {
				prepared = true;
				// The player's reported duration replaces the launch extra, so the label and
				// progress bar scale to the actual file length.
				PFRecordDisplayActivity.this.duration = duration;

				int totalSeconds = duration / 60 / 1000;
				String totalMinuteStr = totalSeconds < 10 ? String.format("0%s", totalSeconds) : String.format("%s", totalSeconds);
				int seconds = (duration - totalSeconds * 60 * 1000) / 1000;
				String secondStr = seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds);
				totalTime = String.format("%s:%s", totalMinuteStr, secondStr);
				updateTimeDisplay(0);
				progressBar.setProgress(0);

				musicPlayer.startPlayback();
				isPlaying = true;
				playButton.setSelected(true);

				// onPrepared can run again whenever startPlayback reloads the file, so the
				// previous Visualizer is released to keep only one attached to the session.
				if (visualizer != null) {
					visualizer.release();
				}
				visualizer = new Visualizer(musicPlayer.mediaPlayer.getAudioSessionId());
				// Uses the largest capture size the device allows; index 1 of getCaptureSizeRange
				// is the maximum.
				visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
				visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

					@Override
					public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
						visualizerView.updateWave(bytes);
					}

					@Override
					public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
					}
				}, Visualizer.getMaxCaptureRate(), true, false);
				visualizer.setEnabled(true);
			}

			@Override
			public void onEnded() {
				isPlaying = false;
				playButton.setSelected(false);
				updateTimeDisplay(0);
				progressBar.setProgress(0);
			}

			@Override
			public void onUpdate(int progress) {
				updateTimeDisplay(progress);
				// The bar runs 0..10000. For example, 30000 ms into 120000 ms gives
				// 30000*10000/120000 = 2500. The long cast keeps progress*10000 from overflowing
				// int once progress passes about 214748 ms.
				progressBar.setProgress((int) ((long) progress * 10000 / PFRecordDisplayActivity.this.duration));
			}
		});
		header.setListener(this);
		header.setDefaultTitle("玩音乐", "");

		// The tone list is only fetched for takes from the piano screen; otherwise the effect row
		// holds just the original-sound button.
		if(from == 1){
			programHolder.loadToneInfo();
		}
	}

	//////////////////////////////////////////////////////////////////
	// Audio Player
	//////////////////////////////////////////////////////////////////
	private void startPlayback() {
		// audioPath is passed without its extension; the ".wav" suffix is appended here, in
		// saveWork and when publishing.
		musicPlayer.playLocalFile(String.format("%s.wav", audioPath));
	}

	private void stopPlayback() {
		// Pauses rather than stops; the next play press calls startPlayback, which reloads the
		// file.
		musicPlayer.pausePlayback();
		isPlaying = false;
		playButton.setSelected(false);
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; it does not close either stream, and callers
	 * close both in finally.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buf = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buf)) != -1) {
			output.write(buf, 0, bytesRead);
		}
	}

	/**
	 * The score is copied before the audio. An IOException on either copy shows a toast and
	 * returns false before insertWorkRecord, so no database row is written. A missing source file throws
	 * FileNotFoundException to onClick, which keeps the activity open.
	 */
	private boolean saveWork() throws FileNotFoundException {
		// The destination name uses the server time at the moment of the call; the score name
		// below makes its own call.
		String savedWavPath = getFilesDir() + "/wav" + ServerTimeSync.currentServerTime() + ".wav";
		String savedWavTempPath = this.audioPath + ".wav";
		//保存乐谱
		String savedXmlPath = getFilesDir() + "/xml" + ServerTimeSync.currentServerTime() + ".xml";
		String savedXmlTempPath = this.scorePath;
		File xmlFile = new File(savedXmlPath);
		// Any file already at the destination name is removed before copying.
		if (xmlFile.exists()) {
			xmlFile.delete();
		}

		InputStream inStream = new FileInputStream(savedXmlTempPath);
		OutputStream outStream = new FileOutputStream(xmlFile);
		try {
			copyStream(inStream, outStream);
		} catch (IOException e) {
			e.printStackTrace();
			showCustomToast("保存失败，请重试");
			return false;
		} finally {
			CommonUtils2.closeQuietly(inStream);
			CommonUtils2.closeQuietly(outStream);
		}

		//保存音轨
		File wavFile = new File(savedWavPath);
		if (wavFile.exists()) {
			wavFile.delete();
		}

		InputStream inWavStream = new FileInputStream(savedWavTempPath);
		OutputStream outWavStream = new FileOutputStream(wavFile);

		try {
			copyStream(inWavStream, outWavStream);
		} catch (IOException e) {
			e.printStackTrace();
			showCustomToast("保存失败，请重试");
			return false;
		} finally {
			CommonUtils2.closeQuietly(inWavStream);
			CommonUtils2.closeQuietly(outWavStream);
		}

		// The display name uses the local clock, unlike the file names, which use the
		// server-synced time.
		final String workDatabaseName = "录音" + System.currentTimeMillis();

		String instrument = "";
		String staveType = "analog";
		// Takes from the piano screen are tagged with the piano instrument and a digital stave
		// type; all others keep an empty instrument and analog.
		if(from == 1){
			instrument = "钢琴";
			staveType = "digital";
		}

		insertWorkRecord(workDatabaseName, savedWavPath, savedXmlPath, instrument, staveType);
		return true;
	}

	private void insertWorkRecord(String workDatabaseName, String savedWavPath, String savedXmlPath, String instrument, String staveType) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("NAME", workDatabaseName);
		contentValues.put("WAV_PATH", savedWavPath);
		contentValues.put("XML_PATH", savedXmlPath);

		contentValues.put("USER_ID", AccountInfoManager.sharedManager().loginUserId());
		contentValues.put("DATECREATED", DateUtil.now());
		// Uses the duration reported by onPrepared when playback has started; otherwise it is the
		// value from the launch extra.
		contentValues.put("DURATION", duration);

		contentValues.put("INSTRUMENT", instrument);
		contentValues.put("STAVETYPE", staveType);

		Uri uri = getContentResolver().insert(PFWork.Work.CONTENT_URI, contentValues);
		Log.i("itemPath", "itemPath" + uri.toString());
	}

	//////////////////////////////////////////////////////////////////
	// On Clicked
	//////////////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The restart button goes through the same back flow, so in RECORD mode it asks before
		// discarding.
		if (id == R.id.restart_button) {
			onBackPressed();
		} else if (id == R.id.btn2save) {

			//保存

			try {
				// A false return means a copy failed and the toast was already shown, so the
				// screen stays open.
				if (!saveWork())
					return;

				startActivity(PFWorksActivity.createIntent(PFRecordDisplayActivity.this, AccountInfoManager.sharedManager().loginUserId(), AccountInfoManager.sharedManager().loginUserNickname()));
				setResult(RESULT_OK);
				finish();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				showCustomToast("目录错误，请重试");
			}

		} else if (id == R.id.play_button) {

			// The play button's listener may be swapped by ProgramHolder; this branch runs only
			// while the activity itself is the listener.
			if (!isPlaying) {
				startPlayback();
			} else {
				stopPlayback();
			}

		} else if (id == R.id.btn2publish) {

			if (coverPaths.size() > 0) {
				//跳转到发布界面
				switch (mode) {
					case PREVIEW:
						// Preview returns the new cover path only when it differs from the one
						// passed in; an unchanged cover finishes without setting a result.
						if (!TextUtils.isEmpty(coverPaths.get(0)) && !coverPaths.get(0).equals(previewCoverPath)) {
							Intent data = new Intent();
							data.putExtra("coverPath", coverPaths.get(0));
							setResult(RESULT_OK, data);
						}
						break;

					default:
						WorkEntity entity = new WorkEntity();
						// The publish screen receives the full WAV path, so the extension is added
						// here as in playback.
						entity.setAudioPath(this.audioPath + ".wav");
						entity.setXmlPath(this.scorePath);
						entity.setCoverPath(coverPaths.get(0));
						entity.setDuration(duration);

						entity.setTopicId(topicId);
						entity.setTopicName(topicName);

						Intent intent = new Intent(context, PublishActivity.class);
						intent.putExtra("data", entity);
						startActivity(intent);
						setResult(RESULT_OK);
						break;
				}
				finish();
			} else {
				showCustomToast("请选择您的封面");
			}

		} else if (id == R.id.btn2stave) {

			Intent intent = new Intent(context, PFViewRecordStaveActivity.class);
			intent.putExtra("filePath", scorePath);
			intent.putExtra("isNet", false);
			startActivity(intent);
		}
	}


	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		// The score view is gated on a cover being chosen, unlike the stave button, which opens it
		// directly.
		if (coverPaths.size() == 0) {
			showAlertDialog("提示", "请编辑图片");
		} else {
			Intent intent = new Intent(context, PFViewRecordStaveActivity.class);
			intent.putExtra("filePath", scorePath);
			intent.putExtra("isNet", false);
			startActivity(intent);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Request code 2 matches the one addImg uses for the photo picker.
			if (requestCode == 2) {
				handleImagePicked(data);
			}
		}
	}

	private void handleImagePicked(Intent data) {
		ArrayList<String> pickedPhoto = data.getStringArrayListExtra("paths");
		if ((pickedPhoto != null) && (pickedPhoto.size() > 0)) {
			// Only the first picked path is used, and it is compressed on the app executor before
			// use.
			Uri selectImage = Uri.fromFile(new File(pickedPhoto.get(0)));
			putAsyncTask(new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

				@Override
				public void onResult(BitmapCompressTask.CompressBean result) {
					if (result.path != null) {
						// The compressed file replaces any existing cover, keeping the list to a
						// single entry.
						coverPaths.clear();
						coverPaths.add(result.path);
						pagerAdapter.setImages(coverPaths.toArray(new String[0]));
					}
				}
			}).executeOnExecutor(MusicApplication.executor, selectImage));
		}
	}

	public void addImg(View v) {
		//一张封面
		startActivityForResult(PhotoWallActivity.createIntent(this, false, 0, 1), 2);
	}

	public void deleteImg(View v) {
		if (coverPaths.size() > 0) {
			// Removes the page currently shown, so with one cover the list becomes empty and
			// publishing is blocked again.
			coverPaths.remove(viewPager.getCurrentItem());
			pagerAdapter.setImages(coverPaths.toArray(new String[0]));
		}
	}

	//////////////////////////////////////////////////////////////////
	// Visualizer
	//////////////////////////////////////////////////////////////////
	private void setupVisualizer() {
		Paint linePaint = new Paint();
		linePaint.setStrokeWidth(1f);
		linePaint.setAntiAlias(true);
		// The thin base line is a semi-transparent blue; the flash line below is 3dp wide with a
		// vertical gradient over 100dp, mirrored beyond that height.
		linePaint.setColor(Color.argb(88, 0, 128, 255));

		Paint lineFlashPaint = new Paint();
		lineFlashPaint.setStrokeWidth(DensityUtils.dip2px(this, 3f));
		lineFlashPaint.setAntiAlias(true);
		lineFlashPaint.setShader(new LinearGradient(0, 0, 0, DensityUtils.dip2px(this, 100f), GradientColors.startColor(), GradientColors.endColor(), Shader.TileMode.MIRROR));

		WaveformRenderer mCfRenderer = new WaveformRenderer(linePaint, lineFlashPaint, true);
		visualizerView.addRenderer(mCfRenderer);
	}

	//更新播放进度显示
	private void updateTimeDisplay(int progress) {
		// Clamped so the label never shows more elapsed time than the total, e.g. a late update of
		// 130000 against 125000 still reads "02:05/02:05".
		if (progress > duration)
			progress = duration;
		int time = progress;

		int totalSeconds = time / 60 / 1000;
		String totalMinuteStr = totalSeconds < 10 ? String.format("0%s", totalSeconds) : String.format("%s", totalSeconds);
		int seconds = (time - totalSeconds * 60 * 1000) / 1000;
		String secondStr = seconds < 10 ? String.format("0%s", seconds) : String.format("%s", seconds);
		timeTextView.setText(String.format("%s:%s/%s", totalMinuteStr, secondStr, totalTime));

	}


	/**
	 * Index 0 in buttonArrayList is always the original-sound button added by addFirstBtn, and
	 * later indices are tone buttons. onStateChaged relies on that order, and the index also
	 * serves as the XML player's tone index.
	 */
	class ProgramHolder implements PFCDStyleButton.CDStateLisener, RoboSpiceInterface, PFMusicXmlPlayer.XmlPlayerListener {
		private PFMusicXmlPlayer player = new PFMusicXmlPlayer();
		LinearLayout container;
		ArrayList<PFCDStyleButton> buttonArrayList = new ArrayList<>();
		private ArrayList<PFWorkDetailActivity.ToneBean> toneBeans;

		public ProgramHolder(){

		}

		public void destroy(){
			// Only a running score render is stopped and its play button state reset; the player
			// is destroyed in every case.
			if(player.running){
				player.stop();
				isPlaying = false;
				playButton.setSelected(false);
			}
			player.destroy();
		}

		public void addFirstBtn() {
			PFCDStyleButton cDStyle = new PFCDStyleButton(PFRecordDisplayActivity.this);
			cDStyle.setCDName("原声");
			cDStyle.setRes_play(R.drawable.transparent);
			cDStyle.setRes_stop(R.drawable.icon_select_playmusic);
			// The original sound is marked free so it never triggers the membership prompt.
			cDStyle.setFree(true);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			container.addView(cDStyle, params);
			add(cDStyle);
			cDStyle.findViewById(R.id.bg_img).setBackgroundResource(R.drawable.icon_select_playmusic);

			Resources r = PFRecordDisplayActivity.this.getResources();
			Uri uri = Uri.parse(
					ContentResolver.SCHEME_ANDROID_RESOURCE +
							"://" + r.getResourcePackageName(R.drawable.icon_soundtrackpic_playmusic)
							+ '/' + r.getResourceTypeName(R.drawable.icon_soundtrackpic_playmusic)
							+ '/' + r.getResourceEntryName(R.drawable.icon_soundtrackpic_playmusic)
			 );

			cDStyle.bgDraweeView.setImageURI(uri);

		}

		public void add(PFCDStyleButton pfcdStyleButton) {
			// Duplicates are ignored, so a button registers this holder as its listener only once.
			if (!buttonArrayList.contains(pfcdStyleButton)) {
				pfcdStyleButton.setLisener(this);
				buttonArrayList.add(pfcdStyleButton);
			}
		}

		public void stop() {
			for (int i = 0; i < buttonArrayList.size(); i++) {
				buttonArrayList.get(i).setState(PFCDStyleButton.CDState.STATE_STOP);
			}
		}

		private void loadToneInfo(){
			String url = PFInterface.toneAllUrl();
			putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFRecordDisplayActivity.this, url, false, "fourthRequestTag", 0, this));
		}

		@Override
		public void onStateChaged(final PFCDStyleButton pfcdStyleButton, PFCDStyleButton.CDState state) {
			// Makes playback exclusive: when one button enters PREPARE or PLAYING, every other
			// button is stopped and its highlight cleared.
			for (int index = 0; index < buttonArrayList.size(); index++) {
				if (pfcdStyleButton != buttonArrayList.get(index)) {
					if (state == PFCDStyleButton.CDState.STATE_PLAYING || state == PFCDStyleButton.CDState.STATE_PREPARE) {
						buttonArrayList.get(index).setState(PFCDStyleButton.CDState.STATE_STOP);
						buttonArrayList.get(index).findViewById(R.id.bg_img).setBackgroundResource(R.drawable.transparent);
					}
				} else {
					if (state == PFCDStyleButton.CDState.STATE_PREPARE) {
						// The original-sound button needs no download or score, so it goes
						// straight to PLAYING.
						if (index == 0) {
							pfcdStyleButton.setState(PFCDStyleButton.CDState.STATE_PLAYING);
							return;
						} else {
							MusicApplication.ensurePlayer();
							// Stops the recorded audio before a tone is used, since both would
							// otherwise sound together.
							MusicApplication.player.stopPlayback();
							// Paid tones require a VIP account; otherwise the button is reset to
							// STOP and the user is offered the purchase screen.
							if (!pfcdStyleButton.free && !AccountInfoManager.sharedManager().isVip()) {
								pfcdStyleButton.setState(PFCDStyleButton.CDState.STATE_STOP);
								showAlertDialog("提示", "购买会员才可以收听", "去购买", new OnEnsureListener() {
									@Override
									public void ensure(boolean isOK) {
										if (isOK) {
											startActivity(PFInsertCoinActivity.class);
										}
									}
								});
								return;
							} else {
								//先加载乐谱

								if (noteLoader == null)
									noteLoader = new NoteLoader(PFRecordDisplayActivity.this);
								// The score is parsed once; later tone selections reuse
								// noteLoader.result and go straight to downloading the tone.
								if (noteLoader.result == null) {
									noteLoader.listener = new NoteLoader.NoteLoaderListener() {
										@Override
										public void onNoteLoaded(NoteLoader loader, String result) {
											PFRecordDisplayActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													pfcdStyleButton.downloadAndPlay();
												}
											});
										}
									};

									// The score comes from the local scorePath rather than a
									// network URL, despite the variable name.
									String url = scorePath;
									noteLoader.loadStave(url);
								} else {
									PFRecordDisplayActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pfcdStyleButton.downloadAndPlay();
										}
									});
								}
							}
						}
					} else if (state == PFCDStyleButton.CDState.STATE_PLAYING) {
						final int finalI = index;
						PFRecordDisplayActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pfcdStyleButton.findViewById(R.id.bg_img).setBackgroundResource(R.drawable.icon_select_playmusic);

								// A tone button takes over the play button, so presses render the
								// score with that tone. Index 0 restores the activity as listener,
								// so presses play the recorded WAV again.
								if (finalI > 0) {
									MusicApplication.ensurePlayer();
									MusicApplication.player.stopPlayback();

									playButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (player.running) {
												player.stop();
												isPlaying = false;
												playButton.setSelected(false);
											} else {
												Log.i("notes:", noteLoader.result);
												Log.i("notes: path:", pfcdStyleButton.getFile());

												// Each press sets the tone index, listener and sound
												// source path before play, so switching tones
												// between presses takes effect.
												player.setToneIndex(finalI);
												player.listener = ProgramHolder.this;
												player.resetSoundSourcePathUrl(pfcdStyleButton.getFile());
												player.play(noteLoader.result);
												player.setContext(PFRecordDisplayActivity.this);
												isPlaying = true;
												playButton.setSelected(true);
											}
										}
									});
								} else {
									playButton.setOnClickListener(PFRecordDisplayActivity.this);
								}

							}
						});

					} else if (state == PFCDStyleButton.CDState.STATE_STOP) {
						// Only stops the render when the stopped button is the tone currently
						// loaded in the player, so stopping some other button leaves playback
						// alone.
						if (player.getToneIndex() == index) {
							player.stop();
							isPlaying = false;
							playButton.setSelected(false);
						}
					}
				}
			}
		}

		@Override
		public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, final String result, String extraResult) {
			try {
				final JSONObject finalJsonObject = new JSONObject(result);
				if (finalJsonObject.getInt("errorCode") == 0) {
					// Matches the tag passed in loadToneInfo; other tags are ignored.
					if (roboSpiceInstance.getTag().equalsIgnoreCase("fourthRequestTag")) {
						NoteLoader loader = new NoteLoader(PFRecordDisplayActivity.this);
						loader.listener = new NoteLoader.NoteLoaderListener() {
							@Override
							public void onNoteLoaded(final NoteLoader loader, final String result) {
								PFRecordDisplayActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Notes are loaded into the player first because
										// filltTones reads the player's minimum and maximum MIDI
										// notes.
										player.resetNotes(result);
										// Adopts this loader as the shared one when none exists
										// yet, so the tone button handler can skip reloading the
										// score.
										if (noteLoader == null)
											noteLoader = loader;
										Gson gson = new Gson();


										if (!finalJsonObject.isNull("tones")) {
											ArrayList<PFWorkDetailActivity.ToneBean> tmpList = gson.fromJson(finalJsonObject.optJSONArray("tones").toString(), new TypeToken<List<PFWorkDetailActivity.ToneBean>>() {
											}.getType());
											toneBeans = filltTones(player, tmpList);
											final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

											//获取设置的尺寸
											int margin = (int) getResources().getDimension(R.dimen.dp_4);

											//设置边距
											params.setMargins(margin, margin, margin, margin);

											PFRecordDisplayActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													for (int i = 0; i < toneBeans.size(); i++) {
														PFCDStyleButton cDStyle = new PFCDStyleButton(PFRecordDisplayActivity.this);
														cDStyle.setCDName(toneBeans.get(i).title);
														cDStyle.setRes_play(R.drawable.transparent);
														cDStyle.setRes_stop(R.drawable.transparent);
														// A free value of "0" marks a tone as free; any
														// other value requires VIP.
														cDStyle.setFree(toneBeans.get(i).free.equals("0") ? true : false);
														container.addView(cDStyle, params);
														add(cDStyle);
														// The button keeps the tone file reference and
														// fetches it when downloadAndPlay runs.
														cDStyle.attachmentId = toneBeans.get(i).file;
														cDStyle.setCdDraweeViewUri(toneBeans.get(i).icon);
													}
												}
											});

										}

									}
								});
							}
						};
						loader.loadStave(scorePath);

					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String result) {

		}

		/**
		 * Keeps only tones whose min..max range covers the whole score. For a score spanning MIDI
		 * 48..72, a tone with min 40 and max 80 is kept, but one with min 50 is dropped.
		 */
		private ArrayList<PFWorkDetailActivity.ToneBean> filltTones(PFMusicXmlPlayer tonePlayer, ArrayList<PFWorkDetailActivity.ToneBean> tmp) {
			ArrayList<PFWorkDetailActivity.ToneBean> lastArray = new ArrayList<>();
			for (int index = 0; index < tmp.size(); index++) {
				PFWorkDetailActivity.ToneBean work = tmp.get(index);
				if (tonePlayer.minMidiNote() >= Integer.valueOf(work.min) && tonePlayer.maxMidiNote() <= Integer.valueOf(work.max)) {
					lastArray.add(work);
				}
			}
			return lastArray;
		}

		/**
		 * p is a fraction of the score's length. For example, with duration 120000 ms, p = 0.25
		 * shows 30000 ms and sets the bar to 2500 of 10000.
		 */
		@Override
		public void onProgress(float p) {

			if (player.isPlaying()) {
				updateTimeDisplay((int)(duration*p));
				progressBar.setProgress((int)(10000*p));
			} else {
				// When the render has stopped, all buttons return to STOP and the display resets
				// to zero.
				stop();
				updateTimeDisplay(0);
				progressBar.setProgress(0);
			}


		}
	}
}
