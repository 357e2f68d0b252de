/*
 * Composes and publishes a short post ("talk") made of text, up to nine photos, an optional topic
 * and an optional location. Picked photos are compressed in background tasks, and their result
 * paths are collected in photoPaths. The grid adapter draws photoPaths plus an add tile, and a
 * broadcast receiver removes photos deleted in the detail viewer. Publishing from the header's
 * right button requires a logged-in user. It uploads each entry that is not a numeric id to Qiniu
 * storage, swaps in the returned id, and then posts JSON to the talk endpoint. Two shared counters
 * track pending compressions and uploads, which decides when the loading dialog closes and when
 * the post is sent.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.StaticGridView;
import com.jalritec.model.TalkBean;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFChoseLocationActivity;
import com.jalritec.ychmusic.activity.PFLocalPhotoDetailsActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.lessons.PublishSuccessActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFTalkPublishActivity extends BaseActivity implements RoboSpiceInterface {

	private PFHeader header;
	private LinearLayout topicLayout;
	private TextView topicText;
	private EditText contentInput;
	private StaticGridView photoGrid;
	private ImageView topicImage;
	private TextView locationText;
	private PhotoAdapter photoAdapter;

	/**
	 * Local file paths of compressed images shown in the grid; the photo wall request and the
	 * adapter both keep it at nine or fewer.
	 */
	private ArrayList<String> photoPaths;
	/**
	 * Copy of photoPaths made when publishing starts; each path slot is overwritten in place with
	 * the server image id, so positions stay aligned with photoPaths.
	 */
	private ArrayList<String> uploadedImages;
	private String topicName;
	/**
	 * -1 means no topic; postTalk only sends values above zero.
	 */
	private int topicId;
	private String location;
	private double longitude, latitude;

	private long albumId;
	private float totalTime;

	private TalkPublishReceiver photoReceiver;
	/**
	 * Uploads started but not yet successful; reaching zero triggers postTalk.
	 */
	private int pendingUploadCount;
	/**
	 * Compression tasks still running; the loading dialog is dismissed when this reaches zero.
	 */
	private int pendingCompressCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pftalk_publish);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.top_bar);
		topicLayout = (LinearLayout) findViewById(R.id.ll_topic);
		topicText = (TextView) findViewById(R.id.tv_topic);
		contentInput = (EditText) findViewById(R.id.et_content);
		photoGrid = (StaticGridView) findViewById(R.id.gv_image);
		topicImage = (ImageView) findViewById(R.id.iv_topic);
		locationText = (TextView) findViewById(R.id.tv_location);

		Intent intent = getIntent();
		// Falls back to the field's current value (0) when the extra is absent.
		topicId = intent.getIntExtra("TOPIC_ID", topicId);
		topicName = intent.getStringExtra("TOPIC_NAME");
		albumId = intent.getLongExtra("albumId", 0);
		totalTime = intent.getFloatExtra("totalTime", 0);
		photoPaths = new ArrayList<String>();

		header.setDefaultTitle("新动态", "");
		header.getmRightBtn().setVisibility(View.VISIBLE);
		header.getmRightBtn().setTextColor(getResources().getColor(R.color.state_red));
		header.getmRightBtn().setText("发布");

		// Without a topic name, any passed id is discarded so postTalk omits topicId.
		if (TextUtils.isEmpty(topicName))
			topicId = -1;
		else {
			topicLayout.setVisibility(View.VISIBLE);
			topicText.setText(String.format("#%s#", topicName));
			topicImage.setSelected(true);
		}

		photoAdapter = new PhotoAdapter();
		photoGrid.setAdapter(photoAdapter);
		photoReceiver = new TalkPublishReceiver();
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(photoReceiver, new IntentFilter("NOTIFICATION_PHOTO_DELETE"));
	}

	@Override
	protected void initEvents() {
		header.setListener(new PFHeader.PFHeaderListener() {
			@Override
			public void onLeftClicked() {
				onBackPressed();
			}

			@Override
			public void onRightClicked() {
				// Ignored while a loading dialog is up, so a second tap cannot start a parallel
				// upload.
				if (!isDialogShowing()) {
					if (!AccountInfoManager.sharedManager().isUserLogined()) {
						startActivity(new Intent(PFTalkPublishActivity.this, PFPhoneLoginActivity.class));
					} else {
						showLoadingDialog("正在上传,请稍后...");
						uploadImages();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// uploadedImages is only filled once publishing begins, so this checks the typed text and
		// any earlier publish attempt, not photoPaths.
		if (TextUtils.isEmpty(contentInput.getText().toString())
				&& (uploadedImages == null || uploadedImages.size() <= 0)) {
			super.onBackPressed();
		} else {
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("动态尚未发布，是否放弃？")
					.setNegativeButton("取消", null)
					.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(photoReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 2 comes from openPhotoWall, 4 from onLocation, 5 from onTopicIV.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 2:
				case 3:
					if (data != null) {
						addPhotos(data);
					}
					break;
				case 4:
					// Both extras are needed to set a location; otherwise the location and
					// coordinates reset and the default label returns.
					if (data != null && data.hasExtra("city") && data.hasExtra("location")) {
						location = String.format("%s，%s", data.getStringExtra("city"), data.getStringExtra("location"));
						// Coordinates arrive as float extras and are widened to double.
						longitude = data.getFloatExtra("lon", 0.0f);
						latitude = data.getFloatExtra("lat", 0.0f);
						locationText.setSelected(true);
						locationText.setText(location);
					} else {
						location = null;
						longitude = 0.0;
						latitude = 0.0;
						locationText.setSelected(false);
						locationText.setText("显示位置");
					}
					break;
				case 5:
					// The topic id arrives as a string; an empty one becomes 0, so postTalk sends
					// topicName but no topicId.
					if (data != null && data.hasExtra("TOPIC_NAME") && data.hasExtra("TOPIC_ID")) {
						topicName = data.getStringExtra("TOPIC_NAME");
						String tpId = data.getStringExtra("TOPIC_ID");
						if (TextUtils.isEmpty(tpId))
							topicId = 0;
						else
							topicId = Integer.parseInt(tpId);
						topicLayout.setVisibility(View.VISIBLE);
						topicText.setText(String.format("#%s#", topicName));
						topicImage.setSelected(true);
					}
					break;

			}
		}
	}

	/**
	 * Each selected path gets its own BitmapCompressTask on the shared executor, and its result
	 * path is appended when its callback runs. A null result path is skipped but still counts
	 * down. For example, three picks raise the counter to 3, and the dialog closes after the third
	 * result.
	 */
	private void addPhotos(Intent data) {
		ArrayList<String> imagePaths = data.getStringArrayListExtra("paths");
		if (imagePaths != null && imagePaths.size() > 0) {
			for (int i = 0; i < imagePaths.size(); i++) {
				Uri uri = Uri.fromFile(new File(imagePaths.get(i)));

				BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
					@Override
					public void onResult(BitmapCompressTask.CompressBean bean) {
						pendingCompressCount--;
						if (pendingCompressCount <= 0)
							dismissLoadingDialog();
						if (bean.path != null) {
							photoPaths.add(bean.path);
							photoAdapter.notifyDataSetChanged();
						}
					}
				});
				// Incremented before the task starts, so its callback can never see a count that
				// omits it.
				pendingCompressCount++;
				putAsyncTask(task.executeOnExecutor(MusicApplication.executor, uri));
				// The dialog is shown once per image and dismissed when the last result arrives.
				showLoadingDialog("图片处理中");
			}
		}
	}

	/**
	 * Click handler; the chosen location comes back under request code 4.
	 */
	public void onLocation(View v) {
		startActivityForResult(new Intent(context, PFChoseLocationActivity.class), 4);
	}

	/**
	 * Click handler that clears the topic, returning to the same state as having no topic name.
	 */
	public void onTopicTV(View v) {
		topicName = null;
		topicId = -1;
		topicLayout.setVisibility(View.GONE);
		topicText.setText("");
		topicImage.setSelected(false);
	}

	/**
	 * Click handler; the chosen topic comes back under request code 5.
	 */
	public void onTopicIV(View v) {
		startActivityForResult(new Intent(context, PFTopicSearchActivity.class), 5);
	}

	/**
	 * Entries that parse as integers are kept as is, and every other entry is uploaded. The
	 * captured index lets each callback replace its own slot. Example: [a, b] sets the counter to
	 * 2; if b finishes first the list becomes [a, idB] with 1 pending, then [idA, idB] with 0, and
	 * postTalk runs.
	 */
	private void uploadImages() {
		uploadedImages = new ArrayList<String>(photoPaths);
		pendingUploadCount = 0;
		UploadManager uploadManager = CommonUtils2.createUploadManager(context);
		// Uploads are sent with the image/jpeg MIME type and CRC checking on.
		UploadOptions opt = new UploadOptions(null, "image/jpeg", true, null, null);
		final int size = uploadedImages.size();
		for (int i = 0; i < size; i++) {
			final int index = i;
			final String resource = uploadedImages.get(index);
			// entries that are already numeric ids need no upload
			try {
				Integer.valueOf(resource.toString());
			} catch (Exception e) {
				pendingUploadCount++;
				// A null key leaves naming to the storage service; the token is fetched for each
				// upload.
				uploadManager.put(resource, null, QiniuTokenProvider.getImageUploadToken(),
						new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info, JSONObject res) {
								Log.i("qiniu", info.toString());
								if (info.isOK()) {
									Log.i("qiniu", res.toString());
									// Remove then add at the same index keeps the list size, so
									// indexes captured by other pending callbacks stay valid.
									uploadedImages.remove(index);
									uploadedImages.add(index, res.optString("id"));
									pendingUploadCount--;
									if (pendingUploadCount <= 0) {
										postTalk();
									}
								} else {
									// A failed upload does not decrement the counter, so postTalk
									// is never reached. The alert is tied to the dialog still
									// showing, so later failures after the dismissal show no
									// further alert.
									if (isDialogShowing()) {
										showAlertDialog("提示", "图片上传失败");
										dismissLoadingDialog();
									}
								}
							}
						}, opt);
			}
		}
		// No photos, or only numeric ids, means nothing was queued, so the post is sent at once.
		if (pendingUploadCount == 0) {
			postTalk();
		}
	}

	/**
	 * Keeps uploadedImages order, so images appear in the order they were picked into photoPaths.
	 */
	public JSONArray buildImageArray() {
		JSONArray imgArr = new JSONArray();
		for (int i = 0; i < uploadedImages.size(); i++) {
			imgArr.put(uploadedImages.get(i));
		}
		return imgArr;
	}

	/**
	 * Builds the request body and sends it. topicId is included only when it is above zero.
	 * location, lat and lon go together only when a location is set. An "event" object is added
	 * when albumId is nonzero. For example, albumId 12 with totalTime 0 gives {type:
	 * album_training, albumId: 12} with no duration.
	 */
	private void postTalk() {
		String url = PFInterface.topicTalkUrl();
		JSONObject jsonData = null;
		String data = "";
		try {
			jsonData = new JSONObject();
			jsonData.put("userId", AccountInfoManager.sharedManager().loginUserId());
			jsonData.put("topicName", topicName);
			jsonData.put("imgs", buildImageArray());
			jsonData.put("content", contentInput.getText().toString());

			if (topicId > 0)
				jsonData.put("topicId", topicId);
			if (!TextUtils.isEmpty(location)) {
				jsonData.put("location", location);
				jsonData.put("lat", latitude);
				jsonData.put("lon", longitude);
			}
			if (albumId != 0) {
				JSONObject albumData = new JSONObject();
				albumData.put("type", "album_training");
				albumData.put("albumId", albumId);
				if (totalTime != 0)
					albumData.put("duration", totalTime);
				jsonData.put("event", albumData);
			}

			data = jsonData.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If building the JSON threw, data is still empty and no request is sent.
		if (!data.equals("")) {
			showLoadingDialog("保存中");
			RoboSpiceInstance inst = RoboSpiceManager.getInstance()
					.startPostRequest(this, url, data, "loadRequestTag", this);
			putNetworkTask(inst);
		}
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance inst, String result, String urlStr) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			// Success needs errorCode 0 and a non-null "talk" object; every other outcome shows
			// the same failure toast.
			if (jsonObj.optInt("errorCode") == 0) {
				Gson gson = new Gson();
				if (!jsonObj.isNull("talk")) {

					TalkBean bean = gson.fromJson(jsonObj.optJSONObject("talk").toString(),
							new TypeToken<TalkBean>() {
							}.getType());
					dismissLoadingDialog();
					// Broadcasts the new talk with its topic id so other screens can add it, then
					// opens the success screen with the share link and id before closing.
					Intent intent = new Intent("NOTIFICATION_TALK_ADD");
					intent.putExtra("topicId", Integer.valueOf(bean.topic_id));
					intent.putExtra("topic", bean);
					sendBroadcast(intent);
					Intent intent2 = new Intent(context, PublishSuccessActivity.class);
					intent2.putExtra("shareUrl", bean.link);
					intent2.putExtra("id", bean.id);
					intent2.putExtra("type", PublishSuccessActivity.Type.TALK);
					startActivity(intent2);
					finish();
				} else {
					dismissLoadingDialog();
					showCustomToast("发布失败");
				}
			} else {
				dismissLoadingDialog();
				showCustomToast("发布失败");
			}

		} catch (JSONException e) {
			e.printStackTrace();
			dismissLoadingDialog();
			showCustomToast("发布失败");
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance inst, String urlStr) {
		dismissLoadingDialog();
		showCustomToast("发布失败");
	}

	private void openPhotoWall() {
		// Asks the picker for only the remaining slots; for example, 4 photos already picked
		// allows 5 more.
		startActivityForResult(PhotoWallActivity.createIntent(this, false, 0, 9 - photoPaths.size()), 2);
	}

	static class PhotoHolder {
		InstrumentedDraweeView imageView;
	}

	static class AddHolder {
		ImageButton addButton;
	}

	/**
	 * Shows each photo path, followed by a trailing add tile while fewer than nine photos are
	 * picked. Type 1 is the add tile and type 0 a photo.
	 */
	class PhotoAdapter extends BaseAdapter {

		boolean isFull() {
			return photoPaths.size() >= 9;
		}

		@Override
		public int getItemViewType(int position) {
			if (!isFull() && position == getCount() - 1) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			// Example: 3 photos give 4 cells, and position 3 is the add tile; 9 photos give
			// exactly 9 photo cells and no tile.
			return isFull() ? 9 : photoPaths.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PhotoHolder photoHolder = null;
			AddHolder addHolder = null;
			int itemViewType = getItemViewType(position);
			// Views with no tag are inflated fresh. Recycled views match the requested type
			// because getViewTypeCount reports 2.
			if (convertView == null || convertView.getTag() == null) {
				switch (itemViewType) {
					case 0:
						convertView = LayoutInflater.from(PFTalkPublishActivity.this)
								.inflate(R.layout.talk_photo_item, null);
						photoHolder = new PhotoHolder();
						photoHolder.imageView = (InstrumentedDraweeView) convertView.findViewById(R.id.photo_talk);
						convertView.setTag(photoHolder);
						break;
					case 1:
						convertView = LayoutInflater.from(PFTalkPublishActivity.this)
								.inflate(R.layout.talk_photo_add, null);
						addHolder = new AddHolder();
						addHolder.addButton = (ImageButton) convertView.findViewById(R.id.btn_add);
						convertView.setTag(addHolder);
						break;
				}
			} else {
				switch (itemViewType) {
					case 0:
						photoHolder = (PhotoHolder) convertView.getTag();
						break;
					case 1:
						addHolder = (AddHolder) convertView.getTag();
						break;
				}
			}

			// Cell side length for four columns after taking 30 dp off the screen width; for
			// example, 1080 px with 90 px removed gives (1080 - 90) / 4 = 247.
			int w = (getWindowManager().getDefaultDisplay().getWidth() - DensityUtils.dip2px(
					PFTalkPublishActivity.this,
					30)) / 4;
			switch (itemViewType) {
				case 0:
					photoHolder.imageView.getLayoutParams().height = w;
					photoHolder.imageView.getLayoutParams().width = w;
					// position indexes photoPaths directly, which is valid because the add tile
					// only ever follows the last photo.
					photoHolder.imageView.setImageURI(Uri.fromFile(new File(photoPaths.get(position))));
					photoHolder.imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The viewer gets all paths and the tapped position; a deletion there
							// comes back as NOTIFICATION_PHOTO_DELETE carrying the index.
							String[] datas = new String[photoPaths.size()];
							startActivity(PFLocalPhotoDetailsActivity.createIntent(PFTalkPublishActivity.this,
									photoPaths.toArray(datas), position));
						}
					});
					break;
				case 1:
					addHolder.addButton.getLayoutParams().height = w;
					addHolder.addButton.getLayoutParams().width = w;
					addHolder.addButton.setFocusable(false);
					addHolder.addButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openPhotoWall();
						}
					});
					break;
			}

			return convertView;
		}

	}

	private class TalkPublishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing index (-1) or an out-of-range index is ignored, so a stale broadcast
			// cannot remove the wrong photo or throw.
			int index = intent.getIntExtra("index", -1);
			if (index >= 0 && index < photoPaths.size()) {
				photoPaths.remove(index);
				photoAdapter.notifyDataSetChanged();
			}
		}
	}
}
