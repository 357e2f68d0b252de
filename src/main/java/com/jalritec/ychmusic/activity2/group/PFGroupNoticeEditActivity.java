/*
 * Lets the user write or edit a group notice with a title, a body and an optional picture, then
 * posts it to the server. The screen is filled from a notice passed in the launching intent. A
 * picture taken with the camera or picked from the gallery is compressed to a local file. On save,
 * the title and body lengths are checked, then the local file is uploaded first (and its returned
 * id used) or the notice is posted straight away. A success broadcasts
 * "NOTIFICATION_GROUP_NOTICE_ADD" and closes the screen.
 */
package com.jalritec.ychmusic.activity2.group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PFGroupNoticeEditActivity extends BaseActivity implements
		PFHeader.PFHeaderListener, RoboSpiceInterface {

	private EmojiEditText titleEdit;
	private EmojiEditText contentEdit;
	private PFHeader header;
	private InstrumentedDraweeView photoView;
	private TextView photoLabel;
	private Button addPhotoButton;
	private TextView titleCount;
	private TextView contentCount;

	private int groupId;

	/**
	 * Null when the intent carries no notice; initViews then leaves every view as the layout
	 * defines it, and onBackPressed asks for confirmation only in this case.
	 */
	PFGroupInfoActivity.NoticeBean notice;
	/**
	 * Path of a compressed picture that has not been uploaded yet; set by the compress callbacks
	 * and cleared by the delete option.
	 */
	private String localImagePath;
	/**
	 * Server id of the picture that submitNotice sends; taken from the existing notice or the
	 * upload response, and reset to null whenever a new local picture is chosen so that
	 * onRightClicked knows to upload.
	 */
	private String uploadedImageId;
	/**
	 * One fixed file in external storage: the camera writes here and compressCapturedPhoto reads
	 * from here, so each capture overwrites the last.
	 */
	Uri captureUri;

	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	int captureRequestCode = 0;
	int albumRequestCode = 1;

	/**
	 * The extra keys must match the ones onCreate reads.
	 */
	public static Intent createIntent(Context context, int groupId,
			PFGroupInfoActivity.NoticeBean notice) {
		Intent intent = new Intent();
		intent.setClass(context, PFGroupNoticeEditActivity.class);
		intent.putExtra("GROUP_ID", groupId);
		intent.putExtra("GROUP_NOTICE", notice);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		captureUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "image.jpg"));

		Intent i = getIntent();
		// Reads the extras without a null check, which relies on the launcher attaching them as
		// createIntent does.
		groupId = getIntent().getExtras().getInt("GROUP_ID");
		notice = (PFGroupInfoActivity.NoticeBean) getIntent().getExtras().getParcelable(
				"GROUP_NOTICE");

		setContentView(R.layout.activity_pfgroup_notice_edit);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);

		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("编辑群公告", "");
		header.getmRightBtn().setText("保存");
		header.getmRightBtn().setVisibility(View.VISIBLE);

		titleEdit = (EmojiEditText) findViewById(R.id.editText);
		contentEdit = (EmojiEditText) findViewById(R.id.editContent);

		photoView = (InstrumentedDraweeView) findViewById(R.id.photo);
		addPhotoButton = (Button) findViewById(R.id.add);

		photoLabel = (TextView) findViewById(R.id.label);

		titleCount = (TextView) findViewById(R.id.count1);
		contentCount = (TextView) findViewById(R.id.count2);

		if (notice != null) {
			if (!TextUtils.isEmpty(notice.content)) {
				contentEdit.setText(notice.content);
				// Counters show the trimmed length against the limits onRightClicked enforces; for
				// example "  hello " shows 5/40 as a title.
				contentCount.setText(notice.content.trim().length() + "/500");
			}
			if (!TextUtils.isEmpty(notice.title)) {
				titleEdit.setText(notice.title);
				titleCount.setText(notice.title.trim().length() + "/40");
			}
			// An image value of "0" is treated the same as no image.
			if (!TextUtils.isEmpty(notice.img)
					&& !notice.img.equalsIgnoreCase("0")) {

				// Keeping the existing id means saving without a new picture resends it and skips
				// the upload.
				uploadedImageId = notice.img;

				addPhotoButton.setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);

				photoLabel.setText("更改图片");

				InstrumentedDraweeView draweeView = photoView;
				// One dimension is used for both the width and height of the requested thumbnail.
				int size = (int) getResources().getDimension(
						R.dimen.photo_vactor_size_normal);
				ImageRequest request = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(notice.img,
								new PFInterface.Size(size, size)))).build();

				// Passing the old controller lets the view reuse it instead of building a fresh
				// one on each load.
				DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setImageRequest(request)
						.setOldController(draweeView.getController())
						.setControllerListener(draweeView.getListener())
						.setAutoPlayAnimations(true)
						.build();
				draweeView.setController(controller);
			} else {
				photoView.setVisibility(View.GONE);
				addPhotoButton.setVisibility(View.VISIBLE);
				photoLabel.setText("添加图片");
			}
		}
	}

	@Override
	protected void initEvents() {
		header.setListener(this);

		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				titleCount.setText(s.toString().trim().length() + "/40");
			}
		});

		contentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				contentCount.setText(s.toString().trim().length() + "/500");
			}
		});
	}

	/**
	 * Tapping the photo view adds "删除" as a third option, while any other view offers only camera
	 * and gallery; the button order matches the switch indexes below.
	 */
	public void pickPhoto(View v) {
		if (v.getId() == R.id.photo) {
			showPhotoSheet("拍照", "相册", "删除");
		} else {
			showPhotoSheet("拍照", "相册");
		}
	}

	private void showPhotoSheet(String... buttons) {

		// The theme is set before the sheet is built so that the sheet takes this style.
		setTheme(R.style.ActionSheetStyleIOS7);

		ActionSheet.ActionSheetListener actionSheetListener = new ActionSheet.ActionSheetListener() {
			@Override
			public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				switch (index) {
				case 0: // photograph
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
					startActivityForResult(intent, captureRequestCode);
					break;
				case 1: // Gallery
					Intent intent2 = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent2.setType("image/*");
					startActivityForResult(
							Intent.createChooser(intent2, "相册"),
							albumRequestCode);
					break;

				// Reachable only when the delete option was offered; clearing both picture fields
				// makes the next save send no image.
				case 2:
					localImagePath = null;
					uploadedImageId = null;
					photoView.setVisibility(View.GONE);
					addPhotoButton.setVisibility(View.VISIBLE);
					photoLabel.setText("添加图片");
					break;
				}
			}
		};

		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles(buttons)
				.setCancelableOnTouchOutside(true)
				.setListener(actionSheetListener).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks are ignored and the current picture stays.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == albumRequestCode) {
				compressAlbumPhoto(data);
			} else if (requestCode == captureRequestCode) {
				compressCapturedPhoto(data);
			}
		}
	}

	/**
	 * The data intent is not used, because EXTRA_OUTPUT made the camera write to captureUri.
	 */
	private void compressCapturedPhoto(Intent data) {
		BitmapCompressTask compressTask = new BitmapCompressTask(
				new BitmapCompressTask.CompressListener() {
					@Override
					public void onResult(BitmapCompressTask.CompressBean bean) {
						dismissLoadingDialog();
						// A null path means compression produced nothing, so the previous picture
						// state is kept.
						if (bean.path != null) {

							localImagePath = bean.path;
							// Clearing the server id forces an upload of the new file on save.
							uploadedImageId = null;

							addPhotoButton.setVisibility(View.GONE);
							photoView.setVisibility(View.VISIBLE);
							photoLabel.setText("更改图片");

							photoView.setImageURI(Uri.fromFile(new File(
									bean.path)));
						}
					}
				});
		putAsyncTask(compressTask.executeOnExecutor(
				MusicApplication.TASK_PLUS_EXECUTE, captureUri));
		// The loading dialog opened here is closed in onResult, whether or not compression
		// succeeded.
		showLoadingDialog("图片处理中");
	}

	private void compressAlbumPhoto(Intent data) {
		// Resolves the picked content URI to a file path through the DATA column, and returns
		// silently when there is no row, no such column or a null path.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(data.getData(), projection, null, null,
				null);
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		String picPath = column_index < 0 ? null : cursor.getString(column_index);
		if (picPath == null) {
			return;
		}

		Uri uri = Uri.fromFile(new File(picPath));

		BitmapCompressTask compressTask = new BitmapCompressTask(
				new BitmapCompressTask.CompressListener() {
					@Override
					public void onResult(BitmapCompressTask.CompressBean bean) {
						dismissLoadingDialog();
						if (bean.path != null) {

							localImagePath = bean.path;
							uploadedImageId = null;

							addPhotoButton.setVisibility(View.GONE);
							photoView.setVisibility(View.VISIBLE);
							photoLabel.setText("更改图片");

							photoView.setImageURI(Uri.fromFile(new File(
									bean.path)));
						}
					}
				});
		putAsyncTask(compressTask.executeOnExecutor(
				MusicApplication.TASK_PLUS_EXECUTE, uri));
		showLoadingDialog("图片处理中");
	}

	/**
	 * Uploads localImagePath with a null key and JPEG type. On success the "id" from the response
	 * becomes uploadedImageId and the notice is submitted. On failure localImagePath stays set, so
	 * the next save tries the upload again.
	 */
	private void uploadImage() {
		showLoadingDialog("上传图片");
		UploadManager uploadManager = CommonUtils2.createUploadManager(context);

		UploadOptions opts = new UploadOptions(null, "image/jpeg", true, null,
				null);
		String upToken = QiniuTokenProvider.getImageUploadToken();
		uploadManager.put(localImagePath, null, upToken,
				new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						Log.i("qiniu", info.toString());
						if (info.isOK()) {
							Log.i("qiniu", response.toString());
							uploadedImageId = response.optString("id");
							dismissLoadingDialog();
							submitNotice();
						} else {
							showAlertDialog("提示", "图片上传失败");
							dismissLoadingDialog();
						}
					}
				}, opts);
	}

	/**
	 * Builds the request body from the current fields. When uploadedImageId is null,
	 * JSONObject.put removes the "img" key, so the body carries no image.
	 */
	private void submitNotice() {
		String url = PFInterface.groupNoticeAddUrl();
		JSONObject json = new JSONObject();
		try {
			json.put("groupId", groupId);
			json.put("title", titleEdit.getText().toString());
			json.put("content", contentEdit.getText().toString());
			json.put("img", uploadedImageId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This activity receives the result through onRequestSuccess or onRequestFailed.
		RoboSpiceManager.getInstance().startPostRequest(this, url,
				json.toString(), "freshRequestTag", this);
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance installation,
			String response, String urlStr) {
		try {
			JSONObject result = new JSONObject(response);
			// Only errorCode 0 counts as saved. Other codes, apart from 5, and unparsable
			// responses are routed to onRequestFailed.
			if (result.getInt("errorCode") == 0) {
				// UI work is posted to the main thread so it runs correctly whatever thread
				// delivers the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						showCustomToast("保存成功");
						Intent in = new Intent("NOTIFICATION_GROUP_NOTICE_ADD");
						sendBroadcast(in);
						finish();
					}
				});
			} else if (result.getInt("errorCode") == 5) {

			} else {
				onRequestFailed(installation, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(installation, urlStr);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance installation,
			String urlStr) {
		// Only closes the dialog and shows a toast; the fields are kept, so the user can save
		// again.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showCustomToast("保存失败，请稍后重试");
			}
		});
	}

	@Override
	public void onLeftClicked() {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// True means an existing notice is being edited; in that case the back action leaves
		// without asking.
		boolean shouldConfirm = notice == null ? false : true;
		if (!shouldConfirm) {
			// When creating a notice, any picture or any typed text triggers a confirm dialog, and
			// the screen closes only if the user confirms.
			if (!TextUtils.isEmpty(localImagePath)
					|| !TextUtils.isEmpty(uploadedImageId)
					|| !TextUtils.isEmpty(contentEdit.getText())
					|| !TextUtils.isEmpty(titleEdit.getText())) {

				showAlertDialog("提示", "更改未保存", "退出", new OnEnsureListener() {
					@Override
					public void ensure(boolean is) {
						if (is) {
							finish();
						}
					}
				});
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onRightClicked() {
		// Checks run in order and use trimmed lengths: the title must be 4 to 40 characters and
		// the body 15 to 500. For example, a title of "abc " trims to 3 and is rejected.
		if (TextUtils.isEmpty(titleEdit.getText().toString())) {
			showAlertDialog("提示", "请添加标题");
		} else if (titleEdit.getText().toString().trim().length() < 4
				|| titleEdit.getText().toString().trim().length() > 40) {
			showAlertDialog(
					"提示",
					String.format("请确认标题字数在范围%d~%d内", 4, 40));
		} else if (TextUtils.isEmpty(contentEdit.getText().toString())) {
			showAlertDialog("提示", "请编辑内容");
		} else if (contentEdit.getText().toString().trim().length() < 15
				|| contentEdit.getText().toString().trim().length() > 500) {
			showAlertDialog("提示", String.format(
					"请确认内容字数在范围%d~%d内", 15, 500));
		} else {
			// submit
			// check image upload
			if (!TextUtils.isEmpty(localImagePath)
					&& TextUtils.isEmpty(uploadedImageId)) {
				uploadImage();
			} else {
				submitNotice();
			}
		}
	}
}
