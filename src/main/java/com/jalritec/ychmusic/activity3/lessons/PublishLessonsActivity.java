/*
 * Builds the form for publishing a new lesson album or editing an existing one, with a cover
 * image, an ordered music list, a title, a description, a price and a difficulty. The mode comes
 * from the album id extra: a positive id loads the album and its musics from the server to prefill
 * the form, and commitAlbum then posts to the modify URL. The music list lives in the static
 * orderedMusics, which newIntentForMusics, loadAlbum and the ordering screen all share. A picked
 * or captured cover is compressed in the background and its path is stored. On submit, a new cover
 * is uploaded to Qiniu first and its returned id is sent with the form; otherwise the form is
 * posted directly. On success, onRequestSuccess closes the earlier lesson screens and opens the
 * resulting album.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.model.AlbumBean;
import com.jalritec.model.MusicBean;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.MainActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.hybridsquad.android.library.CropParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishLessonsActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

	/**
	 * Fills the shared static list with the given musics instead of putting them in the intent, so
	 * the new activity reads them from orderedMusics; earlier contents are dropped first.
	 */
	public static Intent newIntentForMusics(Context context, ArrayList<MusicBean> musics)
	{
		Intent intent = new Intent(context, PublishLessonsActivity.class);

		orderedMusics.clear();
		orderedMusics.addAll(musics);

		return intent;
	}

	/**
	 * Edit-mode entry: only the album id travels as an extra, and onCreate reads it back with -1
	 * as the default for a new album.
	 */
	public static Intent newIntentForAlbum(Context context, int albumId)
	{
		Intent intent = new Intent(context, PublishLessonsActivity.class);

		intent.putExtra("MODIFY_ALBUM_ID", albumId);

		return intent;
	}

	//////////////////////////////////////////////
	// Data

	private int albumId = -1;
	/**
	 * Static, so it outlives this activity and is shared with OrderLessonsActivity; both
	 * newIntentForMusics and loadAlbum replace its contents.
	 */
	public static ArrayList<MusicBean> orderedMusics = new ArrayList<>();

	private PFHeader header;

	private RelativeLayout coverLayout;
	private InstrumentedDraweeView coverImage;

	private View orderLayout;

	private View difficultyLayout;

	private EditText titleInput;
	private EditText descriptionInput;
	private EditText priceInput;

	/**
	 * Chosen difficulty tag; it stays empty until the action sheet or a loaded album sets it, and
	 * validateInput rejects it while empty.
	 */
	private String difficulty = "";
	private TextView orderCountText;

	private CropParams cropParams = new CropParams(MusicApplication.getContext());

	/**
	 * Request codes matched in onActivityResult; the two multi-select codes share one handler but
	 * behave differently on cancel.
	 */
	private int cameraRequestCode = 0;
	private int albumRequestCode = 1;
	private int multiSelectRequestCode = 2;
	private int multiSelectRequestCodeAlt = 3;

	private Uri cameraImageUri;
	/**
	 * Path of the compressed cover file; it is set only by the compression callbacks and is the
	 * upload source in submit.
	 */
	private String coverPath = "";
	/**
	 * Server id sent as "cover" in commitAlbum: the upload response id for a new image, or the
	 * loaded album's cover when editing.
	 */
	private String coverId;
	private int reserved = 0;
	private int coverWidth = 0;
	private int coverHeight = 0;
	/**
	 * Set as soon as an image result arrives, before compression finishes; submit uses it to
	 * decide whether an upload comes before the post.
	 */
	private boolean hasNewCover = false;

	/**
	 * Static and replaced in each onCreate; its messages carry a Bitmap that is shown through
	 * showBitmap.
	 */
	private static Handler handler;

	private AlbumBean album;

	private String musicIds;
	private String title;
	private String description;
	private String price;
	private String difficultyTag;

	private UploadManager uploadManager;
	private PFShare shareHelper;


	///////////////////////////////////////////////
	// Interface


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A positive id means edit mode; it drives the header label, the load in initEvents and
		// the modify URL in commitAlbum.
		albumId = getIntent().getIntExtra("MODIFY_ALBUM_ID",-1);

		setContentView(R.layout.activity_publish_lessons);

		// The camera writes to this fixed file through EXTRA_OUTPUT, and handleCameraResult
		// compresses the same file, so both places depend on this one URI.
		cameraImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));

		uploadManager = CommonUtils2.createUploadManager(context);

		shareHelper = new PFShare(this);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bitmap bitmap = (Bitmap) msg.obj;
				showBitmap(bitmap);
			}
		};

		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	protected void initViews()
	{
		header = (PFHeader) findViewById(R.id.layout_header);
		header.setListener(this);;
		header.setDefaultTitle("内容填写", "");
		header.getmRightBtn().setVisibility(View.VISIBLE);
		header.getmRightBtn().setText("发布");
		// Only the right button label changes for editing; its action is still onRightClicked.
		if(albumId > 0 ) {
			header.getmRightBtn().setText("保存");
		}
		header.getmRightBtn().setTextColor(getResources().getColor(R.color.white));
		header.getmRightBtn().setBackgroundResource(R.drawable.btn_common_normal_hd);
		header.getmRightBtn().setGravity(Gravity.CENTER);
		header.getmRightBtn().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int) getResources().getDimension(R.dimen.dp_32)));



		////////////////////////////////////////////////
		// CoverLayout

		coverLayout = (RelativeLayout)findViewById(R.id.cover_layout);
		// The cover area height is 0.48 of the screen width: a 1080 px wide screen gives
		// (int)518.4 = 518 px.
		LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(mScreenWidth,(int)(mScreenWidth*0.48f));
		coverLayout.setLayoutParams(coverLayoutParams);

		coverImage = (InstrumentedDraweeView)coverLayout.findViewById(R.id.cover_image);
		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChoseCover(v);
			}
		});

		/////////////////////////////////////
		// Order / Difficulty

		orderLayout = (View)findViewById(R.id.order_layout);
		orderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOrderMusic(v);
			}
		});
		orderCountText = (TextView)orderLayout.findViewById(R.id.order_num);
		// Initial count from the shared list; onResume refreshes it after the ordering screen may
		// have changed the list.
		orderCountText.setText(String.format("课程作品(%d)", orderedMusics.size()));

		difficultyLayout = (View)findViewById(R.id.difficulty_layout);
		difficultyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onChoseDifficulty(v);
			}
		});

		////////////////////////////////
		// Input

		titleInput = (EditText)findViewById(R.id.album_title);
		descriptionInput = (EditText)findViewById(R.id.album_des);
		priceInput = (EditText)findViewById(R.id.album_price);
		// The hint shows the allowed price range when the config is loaded; validateInput checks
		// only that a price was typed.
		if(MainActivity.albumConfig != null)
				priceInput.setHint(MainActivity.albumConfig.priceMin + "~" + MainActivity.albumConfig.priceMax );
	}

	@Override
	protected void initEvents()
	{
		if(albumId>0) {
			loadAlbum();
		}
	}

	@Override
	public void onLeftClicked()
	{
		finish();
	}

	@Override
	public void onRightClicked()
	{
		// submit runs only when every field check passes; validateInput shows a toast for the
		// first field that fails.
		if(validateInput()) {
			submit();
		}
	}

	public void onChoseCover(View v)
	{
		showCoverPicker();
	}

	public void onOrderMusic(View v)
	{
		// Passes the shared list and the album id to the ordering screen; changes made there show
		// up here through onResume.
		startActivity(OrderLessonsActivity.newIntent(this, orderedMusics,albumId, true));
	}

	public void onChoseDifficulty(View v)
	{
		// The theme is set before building so that the action sheet takes its style from the
		// activity theme.
		this.setTheme(R.style.ActionSheetStyleIOS7);

		ActionSheet.Builder builder = ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {

						// The sheet's buttons come from the same difficultyTags array, so the
						// clicked index maps straight to its tag.
						difficulty = MainActivity.albumConfig.difficultyTags[index];

						TextView difficultyText = (TextView) difficultyLayout.findViewById(R.id.difficulty);
						difficultyText.setText(difficulty);
					}
				});

		builder.setOtherButtonTitles(MainActivity.albumConfig.difficultyTags);

		builder.show();
	}

	private boolean validateInput()
	{
		// Check cover
		boolean isInputValidate = true;
		// An empty cover path blocks submission only when a new image was picked and its
		// compression has produced no path; with no new image, as when editing or when nothing was
		// chosen, this check passes.
		if(coverPath==null || coverPath.length()<=0 ) {
			if (hasNewCover == true) {
				isInputValidate = false;
				showCustomToast("请选择封面");
			}
		}

		// Check title
		if(isInputValidate==true && titleInput.getText().toString().length()<=0 ) {
			isInputValidate = false;
			showCustomToast("请输入标题");
		}

		// Check description
		if(isInputValidate==true && descriptionInput.getText().toString().length()<=0 ) {
			isInputValidate = false;
			showCustomToast("请填写描述");
		}

		// Check price
		if(isInputValidate==true && priceInput.getText().toString().length()<=0 ) {
			isInputValidate = false;
			showCustomToast("请输入价格");
		}

		// Check difficulty
		if(isInputValidate==true && difficulty.length()<=0 ) {
			isInputValidate = false;
			showCustomToast("请选择难度");
		}

		return isInputValidate;
	}

	private void commitAlbum()
	{
		Log.i("commitAlbum", "commitAlbum");
		Log.i("commitAlbum", coverPath);
		Log.i("commitAlbum", String.valueOf(coverId));

		showLoadingDialog("课程发布中...");

		JSONObject jsonObject = new JSONObject();
		try {

			// Music ids are sent in the list's current order, which is the order set on the
			// ordering screen.
			JSONArray musicIds = new JSONArray();
			for(int i=0; i<orderedMusics.size(); ++i) {
				musicIds.put(orderedMusics.get(i).id);
			}

			jsonObject.put("musics",musicIds);
			jsonObject.put("title",titleInput.getText().toString());
			jsonObject.put("description",descriptionInput.getText().toString());
			jsonObject.put("cover", coverId);
			jsonObject.put("price", priceInput.getText().toString());
			jsonObject.put("difficultyTag", difficulty);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("commitAlbum", "jsonObject = " + jsonObject.toString());

		String urlStr = PFInterface.albumPublishUrl();
		// Editing adds albumId to the body and switches to the modify URL; a new album goes to the
		// publish URL without an id.
		if (albumId >0) {
			try {
				jsonObject.put("albumId",albumId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			urlStr = PFInterface.albumModifyUrl();
		}

		// The reply arrives in this activity's onRequestSuccess or onRequestFailed, and both close
		// the loading dialog opened above.
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, urlStr, jsonObject.toString(), "questionPublishTag", PublishLessonsActivity.this));
	}

	private void showCoverPicker()
	{
		this.setTheme(R.style.ActionSheetStyleIOS7);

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
						// Index 0 takes a photo into cameraImageUri and index 1 opens the gallery
						// through a chooser; each result returns through onActivityResult with its
						// request code.
						switch (index) {
							case 0:
								Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);
								startActivityForResult(cameraIntent,cameraRequestCode);
								break;
							case 1:
								Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, "相册"), albumRequestCode);
								break;
						}
					}
				}).show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(orderCountText != null) {
			orderCountText.setText(String.format("课程作品(%d)", orderedMusics.size()));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);


		// User picked image
		if(resultCode==RESULT_OK) {

			if (requestCode == albumRequestCode ) {
				handleGalleryResult(data);
			}
			else if(requestCode ==  cameraRequestCode ) {
				handleCameraResult(data);
			}
			else if(requestCode == multiSelectRequestCode ) {
				handleMultiSelectResult(data);
			}
			else if(requestCode == multiSelectRequestCodeAlt ) {
				handleMultiSelectResult(data);
			}
		}
		else if(resultCode == RESULT_CANCELED) {
			if(requestCode == multiSelectRequestCode ) {
				onBackPressed();
			}
			if(requestCode == multiSelectRequestCodeAlt ) {

			}
		}
	}

	/**
	 * The result intent is not read, because the photo was already written to cameraImageUri.
	 */
	private void handleCameraResult(Intent data)
	{
		hasNewCover = true;

		BitmapCompressTask compressTask = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean compressBean) {
				dismissLoadingDialog();

				// A null path leaves the previous cover, path and size unchanged; the loading
				// dialog is closed either way.
				if(compressBean.path != null) {
					coverImage.setImageURI(Uri.fromFile(new File(compressBean.path)));
					coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);

					coverPath = compressBean.path;
					coverHeight = compressBean.height;
					coverWidth = compressBean.width;
				}

			}
		});
		putAsyncTask(compressTask.executeOnExecutor(MusicApplication.executor, cameraImageUri));
		showLoadingDialog("图片处理中");
	}

	private void handleGalleryResult(Intent data)
	{
		hasNewCover = true;

		Uri selectUri = data.getData();

		// Resolves the picked content URI to a file path through the DATA column. If no path is
		// found, the original URI is compressed instead.
		Cursor cursor = managedQuery(selectUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if(cursor!=null && cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			String url = column_index < 0 ? null : cursor.getString(column_index);
			if(url != null) {
				selectUri = Uri.fromFile(new File(url));
			}
		}

		BitmapCompressTask compressTask = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean compressBean) {
				dismissLoadingDialog();

				if(compressBean.path != null) {
					coverImage.setImageURI(Uri.fromFile(new File(compressBean.path)));
					coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);

					coverPath = compressBean.path;
					coverHeight = compressBean.height;
					coverWidth = compressBean.width;
				}
			}
		});
		putAsyncTask(compressTask.executeOnExecutor(MusicApplication.executor, selectUri));
		showLoadingDialog("图片处理中");

	}

	private void handleMultiSelectResult(Intent data)
	{
		// Only a result with code 100 is used; its first path becomes the cover and any other
		// paths are ignored.
		int code = data.getIntExtra("code", -1);
		if(code == 100) {
			hasNewCover = true;
			ArrayList<String> paths = data.getStringArrayListExtra("paths");

			Uri resultUri = Uri.fromFile(new File(paths.get(0)));

			BitmapCompressTask compressTask = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
				@Override
				public void onResult(BitmapCompressTask.CompressBean compressBean) {
					dismissLoadingDialog();

					if(compressBean.path != null) {
						coverImage.setImageURI(Uri.fromFile(new File(compressBean.path)));
						coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);

						coverPath = compressBean.path;
						coverHeight = compressBean.height;
						coverWidth = compressBean.width;
					}
				}
			});
			putAsyncTask(compressTask.executeOnExecutor(MusicApplication.executor, resultUri));
			showLoadingDialog("图片处理中");
		}
	}

	private void submit()
	{
		validateInput();

		// Without a new image the form is posted at once with the current coverId, which editing
		// sets from the loaded album.
		if(!hasNewCover) {
			commitAlbum();
		}
		else {
			showLoadingDialog("上传图片");

			UploadManager um = CommonUtils2.createUploadManager(context);
			HashMap params = new HashMap();
			// Uploads as image/jpeg with CRC checking and with no extra params, progress handler
			// or cancellation signal.
			UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);

			String key = coverPath;

			// The upload is started from the catch branch, so it runs only when coverPath does not
			// parse as an integer.
			try {
				int id = Integer.valueOf(key).intValue();
			} catch (Exception ex) {
				// A null key leaves the stored name to the upload service; the token comes from
				// QiniuTokenProvider.
				um.put(key, null, QiniuTokenProvider.getImageUploadToken(),
						new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo rinfo, JSONObject response) {
								android.util.Log.i("qiniu", rinfo.toString());
								if (rinfo.isOK()) {
									android.util.Log.i("qiniu", response.toString());
									// The response "id" becomes coverId before commitAlbum, so the
									// post carries the uploaded image's id; a missing field gives
									// an empty string through optString.
									String fid = response.optString("id");
									coverId = fid;
									dismissLoadingDialog();
									commitAlbum();
								} else {
									dismissLoadingDialog();
									showCustomToast("上传失败，请重试");
								}
							}
						},
						options);
			}
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr)
	{
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(responseStr);
			// optInt returns 0 when errorCode is missing, so a reply without that field counts as
			// success.
			int errorCode = jsonObj.optInt("errorCode");
			if(errorCode == 0) {
				dismissLoadingDialog();

				Gson gson = new Gson();

				// If errorCode is 0 but the reply has no album, the dialog closes and the screen
				// stays open with no toast.
				if(jsonObj.isNull("album") == false) {
					showCustomToast("发布成功");

					JSONObject albumJsonObj = jsonObj.optJSONObject("album");

					AlbumBean album = gson.fromJson(albumJsonObj.toString(),
							new TypeToken<AlbumBean>() {
							}.getType());

					// Finishes the earlier screens of this flow that are still open, so going back
					// from the album view skips them.
					if(MakeLessonsActivity.instance != null) {
						MakeLessonsActivity.instance.finish();
					}

					if(OrderLessonsActivity.instance != null) {
						OrderLessonsActivity.instance.finish();
					}

					// Opens the published or saved album by the id in the reply, then finishes
					// this screen.
					Intent intent = new Intent(context,CreationRouterActivity.class);
					intent.putExtra("albumId",album.id);
					startActivity(intent);

					finish();
				}
			}
			else {
				Log.i("PublishLessonsActivity","errorDetail");
				onRequestFailed(instance, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(instance, urlStr);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr)
	{
		dismissLoadingDialog();
		showCustomToast("课程发布失败");
	}


	private void loadAlbum()
	{
		showLoadingDialog("请稍后...");
		String url = PFInterface.albumUrl(albumId);
		// Uses its own listener rather than this activity, so load replies never reach the publish
		// handlers.
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, url,74,"freshRequestTag",0,
				new RoboSpiceInterface() {
					@Override
					public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
						dismissLoadingDialog();
						JSONObject jsonObj = null;

						try {
							jsonObj = new JSONObject(responseStr);
							int errorCode = jsonObj.optInt("errorCode");
							if(errorCode == 0) {

								if(instance.getTag().equalsIgnoreCase("freshRequestTag")) {
									Gson gson = new Gson();

									if(jsonObj.isNull("album") == false) {
										JSONObject albumObj = jsonObj.optJSONObject("album");

										AlbumBean album = gson.fromJson(albumObj.toString(),
												new TypeToken<AlbumBean>(){}.getType());

										// The parsed album is stored in the field; the showAlbum
										// call below reads this field, because the local variable
										// is out of scope there.
										PublishLessonsActivity.this.album = album;

									}

									// A musics array replaces the shared list, so the loaded
									// album's order overrides any list set earlier.
									if(jsonObj.isNull("musics") == false) {
										JSONArray musicArrayJson = jsonObj.optJSONArray("musics");

										ArrayList<MusicBean> musics = gson.fromJson(musicArrayJson.toString(),
												new TypeToken<List<MusicBean>>(){}.getType());

										orderedMusics.clear();
										orderedMusics.addAll(musics);

									}

									// If the reply had no album, the field may still be null, and
									// showAlbum then does nothing.
									showAlbum(album);
								}
							}
							else {
								// This call goes to the anonymous listener's own onRequestFailed,
								// so a server error shows the load-failure toast and closes the
								// screen.
								onRequestFailed(instance,urlStr);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onRequestFailed(instance,urlStr);
						}
						dismissLoadingDialog();
					}

					@Override
					public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
						dismissLoadingDialog();
						showCustomToast("读取失败,请检查网络...");
						finish();

					}
				}
				));
	}

	public void showAlbum(AlbumBean album) {

		if (album != null) {
			int width = mScreenWidth;
			// The image is sized from width * 1.778: 1080 gives (int)1920.24 = 1920, so the URL
			// gets "&size=1080x1920".
			int height = (int) (width * 1.778f);

			String coverImageUrl;

			if (album.cover_url != null) {
				coverImageUrl = album.cover_url + String.format("&size=%dx%d", width, height);
				// The sized URL is written back into the bean.
				album.cover_url = coverImageUrl;
			} else {
				// Without cover_url, the image is fetched as an attachment by the numeric cover id
				// at the same size.
				coverImageUrl = PFInterface.imageAttachmentUrl("" + album.cover, new PFInterface.Size(width, height));
			}

			PFFrescoUtils.loadImageFromUrl(coverImageUrl, coverImage);

			coverLayout.findViewById(R.id.cover_tips).setVisibility(View.VISIBLE);

			// These fields come from this.album, which loadAlbum set to the same object passed in.
			if(this.album.title != null) {
				titleInput.setText(this.album.title);
			}
			if(this.album.description != null) {
				descriptionInput.setText(this.album.description);
			}
			orderCountText.setText(String.format("课程作品(%d)",orderedMusics.size()));

			priceInput.setText(this.album.price);

			if(this.album.difficulty_tag != null) {
				difficulty = this.album.difficulty_tag;
				TextView difficultyText  =(TextView)difficultyLayout.findViewById(R.id.difficulty);
				difficultyText.setText(difficulty);
			}

			// The existing cover id is kept, so a save without a new image sends the same cover
			// back.
			coverId = String.valueOf(this.album.cover);
			StringBuilder strIds = new StringBuilder();

			// Ids are appended with no separator, so ids 12 and 5 give "125".
			for (int i = 0; i < orderedMusics.size(); ++i) {
						strIds.append(orderedMusics.get(i).id);
			}

			musicIds = strIds.toString();

			title = album.title;
			description = album.description;
			price = album.price;
			difficultyTag = album.difficulty_tag;

		}
	}


	/**
	 * Posts to the UI thread, so the bitmap can be shown when this is called from the handler or
	 * from any other thread.
	 */
	private void showBitmap(final Bitmap bitmap)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				coverImage.setImageBitmap(bitmap);
			}
		});
	}
}
