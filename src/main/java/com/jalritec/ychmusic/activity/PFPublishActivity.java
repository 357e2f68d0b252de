/*
 * Builds the screen for publishing a recorded piece: the starting intent supplies a recording
 * path, a score XML path, a duration and an optional instrument and stave type. The screen plays
 * the recording back and asks for a cover image as soon as it opens. The chosen image is
 * compressed off the main thread, and its path and size are kept in fields. The header's right
 * button runs three Qiniu uploads in a fixed order (image, then recording, then XML), each started
 * from the previous one's success callback and each storing a returned id. publishWork then posts
 * those ids, and onRequestSuccess opens the detail screen.
 */
package com.jalritec.ychmusic.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.SoftKeyboardHelper;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.player.Player;
import com.jalritec.player.Player.OnPlayListener;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.BitmapCompressTask.CompressBean;
import com.jalritec.util.BitmapCompressTask.CompressListener;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPublishActivity extends BaseActivity implements OnItemClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {

	private PFHeader	header				= null;
	private EmojiEditText workEdit			= null;
	private InstrumentedDraweeView	workImageView = null;
	/**
	 * Empty until a compression callback stores a file path. onRightClicked refuses to publish
	 * while it is still empty.
	 */
	private String		workImagePath		= "";
	private String		recordPath			= "";
	private String		xmlPath				= "";
	
    /**
     * A fixed file named image.jpg on external storage. The camera writes its photo here, and
     * compressCapturedImage reads this URI, not the returned intent.
     */
    Uri					captureUri;
    /**
     * The four request codes are distinct so that onActivityResult can tell which picker returned.
     */
    int					captureRequestCode	= 0;
    int					pickRequestCode		= 1;
    private int openWallRequestCode = 2;
    private int selectRequestCode = 3;
    
    private int spareCounter = 0;
    
    /**
     * These three ids start at 0. They are filled in upload order (image, recording, XML) from the
     * server's "id" field, and publishWork sends whatever values they hold when it runs.
     */
    private int audioId = 0;
    private int digitalAudioId = 0;
    private int duration = 0;
    private int imageId = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private String instrument = "";
    /**
     * Sent as-is in the publish payload unless the intent carries a "staveType" extra.
     */
    private String staveType = "analog";
    
    private UploadManager uploadManager;
    
    private ProgressBar progressBar = null;

    private boolean isPlaying = false;
    private ImageView playButton = null;
    private TextView totalTimeView = null;
    private TextView playTimeView  = null;
    private Player player;
    
    private Button publishButton = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		captureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
		
		setContentView(R.layout.activity_publish_work);
        
        Intent intent = getIntent();
        // The extra carries the recording path without its extension, and ".wav" is appended here.
        // Both playback and the audio upload use the result.
        recordPath = intent.getStringExtra("record_path") + ".wav";
        xmlPath = intent.getStringExtra("xml_path");
        duration = intent.getIntExtra("duration", 0);
        if(intent.hasExtra("instrument"))
        {
        	instrument = intent.getStringExtra("instrument");
        }
        if(intent.hasExtra("staveType"))
        {
        	staveType = intent.getStringExtra("staveType");
        }
        
        // The same upload manager is reused by all three uploads in the chain.
        uploadManager = CommonUtils2.createUploadManager(context);
		
		SoftKeyboardHelper.initKeyboardHelper(this);
		initViews();
		initEvents();
		
		// The image picker opens right away. Cancelling this first pick leaves the screen through
		// onActivityResult.
		openPhotoWall();
	}

    private void openPhotoWall() {
    	startActivityForResult(PhotoWallActivity.createIntent(PFPublishActivity.this, true, 1, 1), openWallRequestCode);
    }
    
    private void openPhotoWallAlt() {
    	startActivityForResult(PhotoWallActivity.createIntent(PFPublishActivity.this, true, 1, 1), selectRequestCode);
    }
    
    /**
     * Action sheet offering two image sources. Each one starts an activity under the request
     * code that onActivityResult routes to a compression step.
     */
    private void showPickImageSheet() {
    	// The theme is set before the sheet is built so that the sheet takes the iOS7-style look.
    	setTheme(R.style.ActionSheetStyleIOS7);
    	ActionSheet.createBuilder(this, getSupportFragmentManager())
    			.setCancelButtonTitle("取消")
    			.setOtherButtonTitles("拍照", "相册")
    			.setCancelableOnTouchOutside(true)
    			.setListener(new ActionSheet.ActionSheetListener() {

    				@Override
    				public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
    				}

    				@Override
    				public void onOtherButtonClick(ActionSheet actionSheet, int index) {
    					// Index 0 is the first extra button (camera) and index 1 is the second
    					// (gallery). The cancel button does not come through this callback.
    					switch (index) {
    					case 0:
    						Intent takeInt1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    						// The camera writes its result to captureUri instead of returning it
    						// in the intent data.
    						takeInt1.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
    						startActivityForResult(takeInt1, captureRequestCode);
    						break;

    					case 1:
    						Intent takeInt2 = new Intent(Intent.ACTION_PICK,
    								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    						takeInt2.setType("image/*");
    						startActivityForResult(
    								Intent.createChooser(takeInt2, "相册"), pickRequestCode);
    						break;
    					default:
    						break;
    					}
    				}
    			}).show();
    }
    
	@Override
	protected void initViews() {
		header = (PFHeader)findViewById(R.id.publish_work_header);
		header.setDefaultTitle("发布作品", "");
		// The header's right button publishes; the header routes its taps to onRightClicked.
		header.getmRightBtn().setText("发布");
		header.getmRightBtn().setVisibility(View.VISIBLE);
		header.setListener(this);
		
		workEdit = (EmojiEditText)findViewById(R.id.work_edit);
		workEdit.addTextChangedListener(textWatcher);
		
		workImageView = (InstrumentedDraweeView)findViewById(R.id.work_image);
		workImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showPickImageSheet();
            }
        });
		
		// The keyboard starts hidden and the window pans instead of resizing when the keyboard
		// does appear.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		progressBar = (ProgressBar)findViewById(R.id.record_progress);
		// This maximum is a placeholder. onPrepared replaces it with the recording's duration, so
		// progress is then measured in the same units as the player's positions.
		progressBar.setMax(100);
		progressBar.setProgress(0);
		
		playButton = (ImageView)findViewById(R.id.record_play_button);
		playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	togglePlayback();
            }
        });
		
		publishButton = (Button)findViewById(R.id.publish_work_button);
		// Despite its name, this button only opens the stave viewer on the local XML file ("isNet"
		// false). It uploads nothing.
		publishButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(PFPublishActivity.this, PFViewRecordStaveActivity.class);
				intent.putExtra("filePath", xmlPath);
				intent.putExtra("isNet", false);
				startActivity(intent);
            }
        });
		
		totalTimeView = (TextView)findViewById(R.id.total_time);
		playTimeView = (TextView)findViewById(R.id.play_time);
	}

	/**
	 * isPlaying mirrors the player's state and picks the action. When it is true the player pauses
	 * and the icon shows "play"; when it is false the player starts and the icon shows "stop".
	 * Each branch then flips the flag. onEnded resets the flag to false when playback reaches the
	 * end.
	 */
	private void togglePlayback() {	
		if(isPlaying)
		{
			playButton.setImageResource(R.drawable.btn_pesonal_play_hd);
			player.pausePlayback();
			isPlaying = isPlaying ? false : true;
		}
		else
		{
			playButton.setImageResource(R.drawable.btn_pesonal_stop_hd);
			player.startPlayback();
			isPlaying = isPlaying ? false : true;
		}
	}
	
	@Override
	protected void initEvents() {
		// The player is created here, during onCreate. onRightClicked and onBackPressed call
		// player.isPlaying() and rely on this having run first.
		preparePlayer(recordPath);
	}
	
    /**
     * The url argument is what gets played; recordPath is read only for the existence log.
     */
    private void preparePlayer(String url) {
    	
    	Log.i("recordPath", "recordPath = " + recordPath);
    	
    	if(new File(recordPath).exists()){
    		Log.i("Test", "wave exists");
    	}
    	else{
    		Log.i("Test", "wave not exists");
    	}
    	
    	player = new Player();
    	
    	player.setOnPlayListener(new OnPlayListener() {
			
			@Override
			public void onPrepared(int duration) {
				// Progress bar units follow the player's duration. formatDuration divides by 1000,
				// so both are treated as milliseconds.
				progressBar.setMax(duration);
				String playTime = formatDuration(duration);
				totalTimeView.setText(playTime);
			}
			
			@Override
			public void onEnded() {
            	playButton.setImageResource(R.drawable.btn_pesonal_play_hd);
            	progressBar.setProgress(0);
            	
            	playTimeView.setText("00:00");
            	isPlaying = false;
			}

			@Override
			public void onUpdate(int position) {
				// The value is one past the reported position, so the bar moves off empty at the
				// first update, when the position is 0.
				progressBar.setProgress(position + 1);
				String playTime = formatDuration(position);
				playTimeView.setText(playTime);
			}
		});
    	
    	player.playLocalFile(url);
    }
    
    @SuppressLint("DefaultLocale")
	private String formatDuration(int duration)
    {
    	// Converts milliseconds to zero-padded "MM:SS". For example, 125000 ms is 125 s, giving 5
    	// seconds and 2 minutes, or "02:05". Minutes are taken modulo 60, so 3725000 ms (62 min 5
    	// s) also yields "02:05".
    	int playSeconds = (duration / 1000) % 60;
		int playMinutes = ((duration / 1000) / 60) % 60;
		
		String minuteStr = playMinutes < 10 ? ("0" + playMinutes) : ("" + playMinutes);
		String secondStr = playSeconds < 10 ? ("0" + playSeconds) : ("" + playSeconds);
		
		return String.format("%s:%s", minuteStr, secondStr);
    }
    
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {		
	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onRightClicked() {
		// Playback is stopped before anything else so the recording is not playing while the login
		// screen or the uploads run.
		if(player.isPlaying()) {
			player.stopPlayback();
		}
		// A user who is not logged in is sent to phone login, and nothing is uploaded. Publishing
		// must be started again after login.
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			Intent intent = new Intent(PFPublishActivity.this, PFPhoneLoginActivity.class);
			startActivity(intent);
		}
		else{
			if(workImagePath.length() == 0 || workImagePath.isEmpty()) {
				showCustomToast("请选择照片");
			}
			else {
				// The loading dialog stays up across all three uploads. It is dismissed on the
				// first failure, or in publishWork and onRequestSuccess.
				showLoadingDialog("正在上传,请稍后...");
				uploadWorkImage();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops playback before the activity finishes. onRequestSuccess also calls this method to
		// close the screen after publishing.
		if(player.isPlaying()) {
			player.stopPlayback();
		}
		super.onBackPressed();
	}
	
	private void uploadWorkImage() {
		
		HashMap<String, String> params = new HashMap<String, String>();
		// Uploaded as image/jpeg with CRC checking enabled and no progress or cancellation
		// handlers.
		UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
		
		String path = this.workImagePath;
		Log.i("qiniu", "workImagePath = " + this.workImagePath);
		// Only a non-numeric path is uploaded as a file
		try
		{
			// If the path parses as an integer, the catch block is skipped, nothing is uploaded
			// and the chain ends here with the loading dialog still showing.
			int intimage = Integer.valueOf(path);
		}
		catch(Exception e)
		{
			String token = QiniuTokenProvider.getImageUploadToken();
			
			File testFile = new File(this.workImagePath);
			if(testFile.exists()){
				Log.i("qiniu", "record File Exists");
			}
			
			// Reads the whole file into memory. readFileBytes returns null if the file cannot be
			// opened or read.
			byte[] inputData = readFileBytes(testFile);
			
			// No key is passed. The callback reads the image's id from the response body's "id"
			// field, and success starts uploadRecord.
			uploadManager.put(inputData, null, token, new UpCompletionHandler() {
	            @Override
	            public void complete(String key, ResponseInfo info, JSONObject res) {
	            	Log.i("qiniu", info.toString());
	            	if(info.isOK()) {
	            		Log.i("qiniu", res.toString());
	            		// Integer.valueOf throws if "id" is missing or not numeric, and in that
	            		// case the chain stops inside the callback.
	            		imageId = Integer.valueOf(res.optString("id"));
	            		uploadRecord();
	            	}
	            	else {
	            		showAlertDialog("提示", "图片上传失败");
	            		dismissLoadingDialog();
	            	}
	            }
	        }, options);
		}
	}
	
	private void uploadRecord()
	{
		UploadOptions options = new UploadOptions(null, "audio/wav", true, null, null);
		
		String path = this.recordPath;
		Log.i("qiniu", "recordPath = " + this.recordPath);
		try
		{
			// The same integer-parse test as the image upload: a numeric recordPath skips the
			// upload and stops the chain.
			int intimage = Integer.valueOf(path);
		}
		catch(Exception e)
		{
			// The audio upload uses its own token, separate from the image and generic XML tokens.
			String token = QiniuTokenProvider.getAudioUploadToken();
			
			File testFile = new File(this.recordPath);
			if(testFile.exists()){
				Log.i("qiniu", "record File Exists");
			}
			
			byte[] inputData = readFileBytes(testFile);
			
			uploadManager.put(inputData, null, token, new UpCompletionHandler() {
	            @Override
	            public void complete(String key, ResponseInfo info, JSONObject res) {	            	
	            	Log.i("qiniu", info.toString());
	            	// Only a successful response continues the chain to the XML upload. Any other
	            	// response ends the chain with an alert.
	            	if(info.isOK()) {
	            		Log.i("qiniu", res.toString());
	            		// Storing audioId before calling uploadXml means it is already set when
	            		// publishWork builds the payload.
	            		audioId = Integer.valueOf(res.optString("id"));
	            		uploadXml();
	            	}
	            	else {
	            		showAlertDialog("提示", "录音上传失败");
	            		dismissLoadingDialog();
	            	}
	            }
	        }, options);
		}
	}
	
	private void uploadXml()
	{		
		HashMap<String, String> params = new HashMap<String, String>();
		// The XML is uploaded with the generic token from QiniuTokenProvider.getUploadToken, and
		// its id becomes digitalAudioId.
		UploadOptions options = new UploadOptions(null, "application/xml", true, null, null);
		
		String path = this.xmlPath;
		try
		{
			// A numeric xmlPath skips this last upload, so publishWork is never reached.
			int intimage = Integer.valueOf(path);
		}
		catch(Exception e)
		{
			String token = QiniuTokenProvider.getUploadToken();
			Log.i("qiniu", "xmlPath = " + this.xmlPath);
			
			File testFile = new File(this.xmlPath);
			if(testFile.exists()){
				Log.i("qiniu", "record File Exists");
			}
			
			byte[] inputData = readFileBytes(testFile);
			
			uploadManager.put(inputData, null, token, new UpCompletionHandler() {
	            @Override
	            public void complete(String key, ResponseInfo info, JSONObject res) {
	            	Log.i("qiniu", info.toString());
	            	if(info.isOK()) {
	            		Log.i("qiniu", res.toString());
	            		digitalAudioId = Integer.valueOf(res.optString("id"));
	            		publishWork();
	            	}
	            	else {
	            		showAlertDialog("提示", "文件上传失败");
	            		dismissLoadingDialog();
	            	}
	            }
	        }, options);
		}
	}
	
	private void publishWork() {
		// The upload dialog is swapped for a publishing dialog with new text; onRequestSuccess or
		// onRequestFailed dismisses it.
		dismissLoadingDialog();
		showLoadingDialog("正在发布...");
		String url = PFInterface.musicSaveUrl();
		JSONObject mJsonData = new JSONObject();	
		try {
			mJsonData.put("userId", AccountInfoManager.sharedManager().loginUserId());
			// The title is whatever is in the edit box at this moment, possibly empty. The text
			// watcher has already removed any newlines.
			mJsonData.put("title", workEdit.getText().toString());
			mJsonData.put("appId", "3");
			mJsonData.put("audio", audioId);
			mJsonData.put("digitalAudio", digitalAudioId);
			mJsonData.put("duration", duration);
			mJsonData.put("img", imageId);
			mJsonData.put("imgWidth", imageWidth);
			mJsonData.put("imgHeight", imageHeight);
			// The image width and height come from the compression result, not from the uploaded
			// file.
			mJsonData.put("staveType", staveType);
			mJsonData.put("instrument", instrument);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = mJsonData.toString();
		Log.i("Publish", "data = " + data);
		// The request is registered with putNetworkTask. The server's reply comes back to
		// onRequestSuccess or onRequestFailed on this activity under the tag "publish".
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PFPublishActivity.this, url, data, "publish", this));
	}
	
    /**
     * Copies a file into a byte array 1000 bytes at a time. It returns null for a null file, a
     * missing file or any read error, because each exception is caught and readbytes stays null.
     */
    public static byte[] readFileBytes(File f)
    {  
        FileInputStream fis;  
        byte[] readbytes = null;  
        if(f !=null){  
            try {  
                fis =new FileInputStream(f);  
              ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);  
              byte[] buf =new byte[1000];  
              int len =-1;  
              try {  
                while((len=fis.read(buf))!=-1){  
                	baos.write(buf, 0, len);  
                }  
                // The streams are closed here and again in finally. The second fis.close() is
                // wrapped in its own try, so a repeated close cannot escape.
                fis.close();  
                baos.close();  
                readbytes = baos.toByteArray();                 
              } catch (IOException e) {  
              } finally {
                try {
                  fis.close();
                } catch (IOException e) {
                }
              }
            } catch (FileNotFoundException e) {  
            }   
        }  
        return readbytes;  
    }  
    
	@Override
	public void onRequestSuccess(RoboSpiceInstance curInstance, String response, String urlStr) {
		Log.i("onRequestSuccess", "onRequestSuccess : " + response);
		
		try {
			JSONObject jobject = new JSONObject(response);
			// optInt returns 0 when "errorCode" is missing, so a reply without that key is treated
			// as success.
			int errorCode = jobject.optInt("errorCode");
			if(errorCode == 0) {
				Gson gson = new Gson();
				// The detail screen opens only for errorCode 0 with a "music" object. Any other
				// successful reply dismisses the loading dialog and reports the failure.
				if (!jobject.isNull("music")) {
					// Gson fills Music by matching JSON keys to field names, so the server's keys
					// must match those names exactly (e.g. "img", "id").
					Music music = gson.fromJson(jobject.optJSONObject("music").toString(), new TypeToken<Music>() {
					}.getType());
					dismissLoadingDialog();
					// The id arrives as a string and is parsed to an int for the detail screen. A
					// non-numeric id throws here.
					Intent intent = PFWorkDetailActivity.createIntent(PFPublishActivity.this, music.img, Integer.valueOf(music.id));
					startActivity(intent);
					// The detail screen is started first, then this screen is closed, so the user
					// lands on the published work.
					onBackPressed();
				}
				else {
					dismissLoadingDialog();
					showCustomToast("发布失败");
				}
			}
			else {
				dismissLoadingDialog();
				showCustomToast("发布失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance curInstance, String urlStr) {
		// A transport failure gets the same "publish failed" toast as an error reply.
		dismissLoadingDialog();
		showCustomToast("发布失败");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results reach the compression steps; each request code goes to the step
		// that knows its result format.
		if (resultCode == RESULT_OK) {
			if (requestCode == pickRequestCode) {
				compressPickedImage(data);
			} else if (requestCode == captureRequestCode) {
				compressCapturedImage(data);
			} else if (requestCode == openWallRequestCode) {
				// The photo wall opened at startup and the one for re-selecting return the same
				// format, so both use compressSelectedImages.
				compressSelectedImages(data);
			} else if (requestCode == selectRequestCode) {
				compressSelectedImages(data);
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Cancelling the photo wall opened at startup leaves the screen, because there is
			// nothing to publish without an image. A cancelled re-select keeps the current image.
			if (requestCode == openWallRequestCode) {
				onBackPressed();
			}
			if (requestCode == selectRequestCode) {
			}
		}
	}
	
	private void compressCapturedImage(Intent data) {
		// Compression runs on the shared executor. The listener updates the preview and stores the
		// path and size only when a compressed file path is returned; otherwise the previous image
		// stays.
		BitmapCompressTask task = new BitmapCompressTask(new CompressListener() {
			@Override
			public void onResult(CompressBean result) {
				dismissLoadingDialog();
				if (result.path != null) {
					workImageView.setImageURI(Uri.fromFile(new File(result.path)));
					workImagePath = result.path;
					imageHeight = result.height;
					imageWidth = result.width;
				}
			}
		});
		putAsyncTask(task.executeOnExecutor(MusicApplication.executor, captureUri));
		// The dialog is shown after the task is queued; onResult dismisses it whether or not
		// compression produced a path.
		showLoadingDialog("图片处理中");
	}

	private void compressPickedImage(Intent data) {
		Uri uri = data.getData();
		// Resolves the picked content URI to a file path. If the query returns no cursor, no row
		// or no path, the original URI goes to the compressor unchanged.
		Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// managedQuery ties the cursor's lifecycle to this activity, so it is not closed here.
		if (cursor != null && cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String path = column_index < 0 ? null : cursor.getString(column_index);
			if (path != null) {
				uri = Uri.fromFile(new File(path));
			}
		}

		BitmapCompressTask task = new BitmapCompressTask(new CompressListener() {
			@Override
			public void onResult(CompressBean result) {
				dismissLoadingDialog();
				if (result.path != null) {
					workImageView.setImageURI(Uri.fromFile(new File(result.path)));
					workImagePath = result.path;
					imageHeight = result.height;
					imageWidth = result.width;
				}
			}
		});
		putAsyncTask(task.executeOnExecutor(MusicApplication.executor, uri));
		showLoadingDialog("图片处理中");
	}
	
	private void compressSelectedImages(Intent data) {
		// The photo wall signals a completed selection with code 100 and a "paths" list. Any other
		// code leaves the image unchanged.
		int selectedCode = data.getIntExtra("code", -1);
		if (selectedCode == 100) {
			ArrayList<String> paths = data.getStringArrayListExtra("paths");
			// The wall is opened with a limit of one image, so only the first path is used.
			Uri uri = Uri.fromFile(new File(paths.get(0)));
			BitmapCompressTask task = new BitmapCompressTask(new CompressListener() {
				@Override
				public void onResult(CompressBean result) {
					dismissLoadingDialog();
					if (result.path != null) {
						workImageView.setImageURI(Uri.fromFile(new File(result.path)));
						workImagePath = result.path;
						imageHeight = result.height;
						imageWidth = result.width;
					}
				}
			});
			putAsyncTask(task.executeOnExecutor(MusicApplication.executor, uri));
			showLoadingDialog("图片处理中");
		}
	}
	
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d("sunbwin", "onTextChanged is: s is " + s + ",start is " + start + ",before is " + before + ",count is " + count);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Log.d("sunbwin", "beforeTextChanged is: s is " + s + ",start is " + start + ",count is " + count + ",after is " + after);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Keep the title on a single line
			String sString = s.toString();
			// Setting the text again fires afterTextChanged a second time. That pass finds no
			// newline, so the replacement does not repeat. For example, "ab\ncd" becomes "abcd"
			// and the view scrolls to its end.
			if (sString.contains("\n")) {
				String newText = sString.replaceAll("\n", "");
				workEdit.setText(newText);
				workEdit.bringPointIntoView(newText.length());
			}
		}
	};
	
	/**
	 * The shape of the "music" object in the publish reply. Every field is a String, whatever its
	 * JSON type, and this screen reads only id and img.
	 */
	class Music {
		String id;
		String title;
		String img;
		String img_width;
		String img_height;
		String visitor;
		String visitor_like;
		String user_Id;
		String app_id;
		String analog;
		String digital_audio;
		String like_num;
		String comment_num;
		String stave_type;
		String tags;
		String duration;
		String create_time;
		String audio;
	}
}
