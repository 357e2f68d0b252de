/*
 * Shows a profile-editing screen as a five-row list: photo album, gender, birthday,
 * self-description and tags. Row taps open an action sheet, a date picker or a child activity, and
 * each result is written into the shared `user` object and sets `modified`. Photos from the camera
 * or gallery are compressed and added to the PhotoCell as local paths. The header's right button
 * uploads every non-numeric attachment to Qiniu, swaps each one for the returned id, and only then
 * posts the profile JSON. A successful save sets `resultCode` to RESULT_OK, and leaving the screen
 * hands `resultCode` back to the caller.
 */
package com.jalritec.ychmusic.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PhotoCell;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.UserBean;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.niceapp.lib.tagview.widget.TagListView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFEditInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
	private static final String logTag = PFEditInfoActivity.class.getSimpleName();
	private UserBean user;
	/**
	 * Stays 0 when the intent has no "userId" extra; onCreate compares it with the logged-in id to
	 * set isOwnProfile.
	 */
	private int userId;
	private String nickname;
	private PFHeader header;
	private AutoSwipeRefreshLayout refreshLayout;
	LinearLayout photoContainer;
	PhotoCell photoCell;
	/**
	 * Fixed capture target on external storage: every camera shot overwrites the same image.jpg,
	 * and compressCameraImage reads from this URI instead of from the returned intent.
	 */
	Uri imageUri;
	/**
	 * Only decides whether the header's save button is shown; the editing rows stay active either
	 * way.
	 */
	boolean isOwnProfile = true;
	/**
	 * Request codes 0 and 1 separate camera and gallery results in onActivityResult; the
	 * description and tags editors use the literal codes 200 and 300.
	 */
	int cameraRequestCode = 0;
	int albumRequestCode = 1;
	/**
	 * Result handed back through setResult when leaving. It starts at 0, the value of
	 * RESULT_CANCELED, and becomes RESULT_OK after a save succeeds. onActivityResult's parameter
	 * of the same name shadows it there.
	 */
	int resultCode = 0;
	private boolean modified;
	private InfoAdapter adapter;
	private ListView listView;

	/**
	 * Number of Qiniu uploads still running. The last completion handler to bring it to zero
	 * triggers submitProfile.
	 */
	int pendingUploads = 0;

	class FlowerBean {
		String gift_num;
		String gift_id;
	}

	/**
	 * The extra keys set here are the ones onCreate reads back, so a caller must use this builder
	 * or the same keys.
	 */
	public static Intent newLocalUserProfileIntent(Context context, int userId,
	                                               String userName, UserBean data) {
		Intent intent = new Intent();
		intent.setClass(context, PFEditInfoActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("nickname", userName);
		intent.putExtra("data", data);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		imageUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "image.jpg"));

		// Without a "userId" extra, user stays null and userId stays 0.
		if (intent.hasExtra("userId")) {
			userId = intent.getIntExtra("userId", 0);
			nickname = intent.getStringExtra("nickname");
			user = (UserBean) intent.getParcelableExtra("data");
		}
		isOwnProfile = userId == AccountInfoManager.sharedManager().loginUserId();
		// The layout must be set before initViews, because initViews finds the header, refresh
		// layout and list by id.
		setContentView(R.layout.layout_srl_list);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);

		if (isOwnProfile) {
			header.getmRightBtn().setText("保存");
		} else {
			header.getmRightBtn().setVisibility(View.GONE);
		}
		header.setDefaultTitle("修改资料", "");
		header.setListener(this);
		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);
		listView = (ListView) findViewById(R.id.lv_content);
		// The photo row is built once and then handed out by getView for position 0 instead of
		// being inflated. It starts at half the display width in height.
		photoContainer = new LinearLayout(PFEditInfoActivity.this);
		photoContainer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (getWindowManager()
				.getDefaultDisplay().getWidth() / 2)));
		photoContainer.setPadding((int) getResources().getDimension(R.dimen.dp_8), 0,
				(int) getResources().getDimension(R.dimen.dp_8), 0);
		PhotoCell photoCell = new PhotoCell(this);
		photoContainer.addView(photoCell);
		photoCell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// A non-null tag makes getView take its reuse branch when this container comes back as
		// convertView.
		PhotoItemHolder holder = new PhotoItemHolder();
		photoContainer.setTag(holder);
		photoCell.setMode(PhotoCell.Mode.Edit);
		this.photoCell = photoCell;
		// Tapping a photo asks whether to delete it, and tapping the cell itself opens the camera
		// or gallery sheet. Both listeners live on the holder.
		photoCell.setOnItemClickListener(holder.itemClickListener);
		photoCell.setOnClickListener(holder.clickListener);
	}

	@Override
	protected void initEvents() {
		adapter = new InfoAdapter();
		// The refresh layout serves only as a container; pull-to-refresh is switched off.
		refreshLayout.setEnabled(false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match InfoAdapter's rows: 1 gender, 2 birthday, 3 description, 4 tags.
				// Position 0 is the photo row, which handles its own clicks.
				switch (position) {
					case 0:
						break;
					case 1:
						showGenderSheet();
						break;
					case 2:
						showBirthdayPicker();
						break;
					case 3:
						Intent intent = new Intent(context, TextInputActivity.class);
						intent.putExtra("value", user.description);
						// The edited text comes back under request code 200 and is applied by
						// applyDescriptionResult.
						startActivityForResult(intent, 200);
						break;
					case 4:
						Intent tagsIntent = new Intent(context, InputTagsActivity.class);
						tagsIntent.putExtra("value", user.tags);
						// Request code 300 routes the returned tag string to applyTagsResult.
						startActivityForResult(tagsIntent, 300);
						break;
					default:
						break;
				}
			}
		});
	}

	@Override
	public void onLeftClicked() {
		// Once a save has succeeded and nothing has changed since, the page closes directly with
		// RESULT_OK. Changes that have not been saved ask for confirmation first.
		if (modified || resultCode == RESULT_OK) {
			if (!modified) {
				setResult(resultCode);
				supportFinishAfterTransition();
			} else {
				showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {
					@Override
					public void ensure(boolean ensure) {
						if (ensure) {
							setResult(resultCode);
							supportFinishAfterTransition();
						}
					}
				});
			}
		} else {
			// With no edits and no successful save, this returns the initial resultCode of 0.
			setResult(resultCode);
			supportFinishAfterTransition();
		}
	}

	@Override
	public void onBackPressed() {
		// If a fragment is on the back stack, Back pops it instead of leaving the screen.
		if (getSupportFragmentManager().popBackStackImmediate()) {
			return;
		}
		onLeftClicked();
	}

	@Override
	public void onRightClicked() {
		// Saving is two-stage: uploadPhotos resolves local images to ids first, then calls
		// submitProfile itself.
		uploadPhotos();
	}

	/**
	 * Fixed five-row adapter with four view types. Row 0 is the photo, rows 1 and 2 are personal
	 * entries, row 3 is the description and row 4 is the tags.
	 */
	class InfoAdapter extends BaseAdapter {

		final int TYPE_PHOTO = 0;
		final int TYPE_ABOUT = 1;
		final int TYPE_PERSONAL = 2;
		final int TYPE_TAGS = 3;

		final int typeCount = 4;
		final int rowCount = 5;

		LayoutInflater mInflater;

		public InfoAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return rowCount;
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
		public int getItemViewType(int position) {
			// Anything not listed below, in practice rows 1 and 2, uses the shared personal-entry
			// layout.
			int type = TYPE_PERSONAL;
			switch (position) {
				case 0:
					type = TYPE_PHOTO;
					break;
				case 3:
					type = TYPE_ABOUT;
					break;
				case 4:
					type = TYPE_TAGS;
					break;
				default:
					break;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			return typeCount;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View converView = null;
			PhotoItemHolder photoHolder = null;
			PersonItemHolder personnHolder = null;
			AboutItemHolder aboutHolder = null;
			TagsItemHolder tagsHolder = null;

			int type = getItemViewType(position);
			// A recycled view is reused only if it carries a holder tag; otherwise a fresh one is
			// built for the row's type.
			if (convertView == null || convertView.getTag() == null) {
				switch (type) {
					case TYPE_PHOTO:
						converView = photoContainer;
						break;
					case TYPE_ABOUT:
						converView = mInflater.inflate(
								R.layout.profile_about_cell, null);
						converView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
						aboutHolder = new AboutItemHolder();
						converView.setTag(aboutHolder);
						aboutHolder.content = (EmojiTextView) converView
								.findViewById(R.id.content);
						aboutHolder.title = (TextView) converView
								.findViewById(R.id.title);
						break;
					case TYPE_PERSONAL:
						converView = mInflater.inflate(R.layout.item_entrance,
								null);
						personnHolder = new PersonItemHolder();
						converView.setTag(personnHolder);
						personnHolder.title = (TextView) converView
								.findViewById(R.id.tv_title);
						personnHolder.subTitle = (TextView) converView
								.findViewById(R.id.tv_subtitle);
						personnHolder.title
								.setText("作品");
						personnHolder.subTitle.setText("");
						personnHolder.subTitle.setTextColor(getResources().getColor(R.color.black_light));
						break;
					case TYPE_TAGS:
						converView = mInflater.inflate(
								R.layout.profile_tags_cell, null);
						converView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
						tagsHolder = new TagsItemHolder();
						converView.setTag(tagsHolder);
						tagsHolder.completionView = (TagListView) converView.findViewById(R.id.searchView);
						tagsHolder.completionView.setFocusableInTouchMode(false);
						tagsHolder.completionView.setEnabled(false);
						tagsHolder.completionView.setFocusable(false);
						tagsHolder.completionView.setOnClickListener(null);
						tagsHolder.completionView.setClickable(false);
						break;
				}
			} else {
				switch (type) {
					case TYPE_PHOTO:
						photoHolder = (PhotoItemHolder) convertView.getTag();

						break;
					case TYPE_ABOUT:
						aboutHolder = (AboutItemHolder) convertView.getTag();
						break;
					case TYPE_PERSONAL:
						personnHolder = (PersonItemHolder) convertView.getTag();

						break;
					case TYPE_TAGS:
						tagsHolder = (TagsItemHolder) convertView.getTag();
						break;
				}
				converView = convertView;
			}

			switch (type) {
				case TYPE_PHOTO:
					if (user != null) {
						// The album is a comma-separated string. The cell is seeded from it only
						// while it has no attachments yet, so later binds keep additions and
						// deletions made in the cell.
						String[] array = user.album.split(",");
						((AbsListView.LayoutParams) converView.getLayoutParams()).height = getWindowManager()
								.getDefaultDisplay().getWidth() / 2;
						if (photoCell.getAttachments() == null) {
							photoCell.setAttachmentsWithStrngs(array);
						}
						int height = getWindowManager().getDefaultDisplay().getWidth() / 2;
						// Four or more photos use half the display width, fewer use a quarter. A
						// 1080-pixel-wide display gives 540 or 270. updatePhotoCellHeight applies
						// the same rule.
						if (photoCell.getAttachments().size() >= 4) {
							height = getWindowManager().getDefaultDisplay().getWidth() / 2;
						} else {
							height = getWindowManager().getDefaultDisplay().getWidth() / 4;
						}
						photoContainer.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, height));

					}
					break;
				case TYPE_ABOUT:
					String description = user.description;
					if (description != null)
						aboutHolder.content.setText(description);
					// For accounts where isTeacher() is true, the row title is replaced.
					if (AccountInfoManager.sharedManager().isTeacher()) {
						aboutHolder.title.setText("个人简介");
					}
					break;
				case TYPE_PERSONAL:
					if (position == 1) {
						personnHolder.title.setText("性别");
						personnHolder.subTitle
								.setText(!TextUtils.isEmpty(user.gender) && user.gender.equals("0") ? "女" : "男");
					} else if (position == 2) {
						personnHolder.title.setText("生日");
						personnHolder.subTitle
								.setText(user.birthday);
					}
					break;
				case TYPE_TAGS:
					if (user != null) {
						// Tags are held as one space-separated string, the same separator
						// submitProfile splits on.
						tagsHolder.completionView.setString(user.tags, " ");
						Log.i(logTag, user.tags);
						// Re-applied on every bind so the tag view takes no focus or clicks. The
						// tap then reaches the list, whose row 4 handler opens the tags editor.
						tagsHolder.completionView.setFocusableInTouchMode(false);
						tagsHolder.completionView.setEnabled(false);
						tagsHolder.completionView.setFocusable(false);
						tagsHolder.completionView.setOnClickListener(null);
						tagsHolder.completionView.setClickable(false);
					}
					break;
				default:
					break;
			}
			return converView;
		}

	}

	class PersonItemHolder {
		ImageView photo;
		TextView title;
		TextView subTitle;
	}

	/**
	 * Holds the photo cell's two listeners; initViews attaches both and also sets this holder as
	 * the container's tag.
	 */
	class PhotoItemHolder {
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Log.i(logTag, "click at : " + position);
				Log.i(logTag, "size:" + photoCell.getAttachments().size());
				// Deletion is offered only while more than one photo remains. submitProfile reads
				// attachment 0 as the portrait.
				if (photoCell.getAttachments().size() > 1) {
					showAlertDialog("提示", "删除照片", new OnEnsureListener() {
						@Override
						public void ensure(boolean ensure) {
							if (ensure) {
								photoCell.removeViewAt(position);
								updatePhotoCellHeight();
								// The album is rebuilt as a comma-joined string with a trailing
								// comma, for example "12,34,". String.split drops the trailing
								// empty entry when it is read back.
								String imageString = "";
								for (Object str : photoCell.getAttachments()) {
									imageString += (str + ",");
								}
								user.album = imageString;
							}
						}
					});
				}

			}
		};
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The photo count is capped at 8; once full, tapping the cell does nothing.
				if (photoCell.getAttachments().size() < 8) {
					showImageSourceSheet();
				}

			}
		};
	}

	class TagsItemHolder {
		TagListView completionView;
	}

	class AboutItemHolder {
		EmojiTextView content;
		TextView title;
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
		Log.i(logTag, responseStr);

		// Only responses tagged "loadRequestTag", the profile post, change state here. optInt
		// gives 0 for a missing errorCode, so such a response counts as success.
		try {
			JSONObject response = new JSONObject(responseStr);
			int errorCode = response.optInt("errorCode");
			if (errorCode == 0) {
				if (instance.getTag().equalsIgnoreCase(
						"loadRequestTag")) {
					dismissLoadingDialog();
					// RESULT_OK with modified cleared lets onLeftClicked close without asking and
					// tells the caller a save happened.
					resultCode = RESULT_OK;
					modified = false;
					showCustomToast("保存成功");
					// The account manager reloads the user's property and profile data after the
					// save.
					AccountInfoManager.sharedManager().reloadUserProperty();
					AccountInfoManager.sharedManager().reloadUserProfile();
				}
			} else {
				String errorDetail = "errorDetail";
				Log.i(logTag, errorDetail);
				if (instance.getTag().equalsIgnoreCase(
						"loadRequestTag")) {
					dismissLoadingDialog();
					showCustomToast("保存失败\n错误代码:" + errorCode);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		// Failures of "freshRequestTag" requests are ignored; only a failed save dismisses the
		// dialog and shows a toast.
		if (instance.getTag().equalsIgnoreCase("freshRequestTag")) {

		} else if (instance.getTag().equalsIgnoreCase("loadRequestTag")) {
			dismissLoadingDialog();
			showCustomToast("保存失败");
		}
	}

	private void showImageSourceSheet() {

		// The theme is switched before the sheet is built so the sheet picks up its style.
		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("拍照", "相册").setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
					                               int index) {

						switch (index) {
							case 0: {
								Intent imageintent = new Intent(
										"android.media.action.IMAGE_CAPTURE");
								// The camera writes into imageUri, so the returned intent carries
								// no image and is not needed.
								imageintent.putExtra(MediaStore.EXTRA_OUTPUT,
										imageUri);
								startActivityForResult(imageintent,
										cameraRequestCode);
								break;
							}
							case 1: {
								// The gallery pick returns a content URI, which
								// compressGalleryImage resolves to a file path.
								Intent intent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setType("image/*");
								startActivityForResult(
										Intent.createChooser(intent, "相册"),
										albumRequestCode);
								break;
							}
						}

					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
					                      boolean isCancle) {

					}
				}).show();
	}

	private void showBirthdayPicker() {

		Calendar calendar = Calendar.getInstance();
		// The picker opens on today's date in the Asia/Shanghai zone, not on the stored birthday.
		calendar.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, hence +1. 5 March 1990 becomes "1990-3-5",
				// without zero padding.
				user.birthday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
				// The album string is synced from the cell on each field edit, so a redrawn list
				// reflects the current photos.
				user.album = photoCell.getAttachmentsString();
				adapter.notifyDataSetChanged();
				modified = true;
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.setTitle("生日");
		dialog.show();
	}

	private void showGenderSheet() {

		setTheme(R.style.ActionSheetStyleIOS7);
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("男", "女")
				.setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
					                               int index) {

						switch (index) {
							case 0: {
								// Index 0 is the first button, stored as "1"; index 1 is stored as
								// "0", matching the adapter's display rule.
								setGender(1);
								modified = true;
								break;
							}
							case 1: {
								setGender(0);
								modified = true;
								break;
							}
						}

					}

					@Override
					public void onDismiss(ActionSheet actionSheet,
					                      boolean isCancle) {

					}
				}).show();
	}

	private void setGender(int gender) {
		user.gender = "" + gender;
		user.album = photoCell.getAttachmentsString();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Runs from the save button. Numeric attachments are ids that are already uploaded, and every
	 * other attachment is treated as a local path and uploaded first.
	 */
	private void uploadPhotos() {
		showLoadingDialog("上传头像");
		pendingUploads = 0;
		UploadManager uploadManager = CommonUtils2.createUploadManager(context);
		HashMap<String, String> params = new HashMap<String, String>();
		// Uploads are tagged with the image/jpeg MIME type.
		UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
		final int size = photoCell.getAttachments().size();
		for (int i = 0; i < size; i++) {
			final String attachment = (String) photoCell.getAttachments().get(i);
			try {
				// numeric attachments are already uploaded ids; anything else is a local file
				Integer integer = Integer.valueOf(attachment);
			} catch (Exception e) {
				// Each non-numeric path triggers one upload; for example, ["123", "/sdcard/a.jpg"]
				// starts exactly one.
				pendingUploads++;
				// The loop index is captured so the returned id replaces the local path in the
				// same slot and the photo order is kept.
				final int count = i;
				uploadManager.put(attachment, null,
						QiniuTokenProvider.getImageUploadToken(),
						new UpCompletionHandler() {
							@Override
							public void complete(String key,
							                     ResponseInfo info,
							                     JSONObject response) {
								Log.i("qiniu", info.toString());
								if (info.isOK()) {
									Log.i("qiniu", response.toString());
									photoCell.getAttachments().remove(count);
									photoCell.getAttachments().add(count,
											response.optString("id"));
									pendingUploads--;
									if (pendingUploads <= 0) {
										dismissLoadingDialog();
										submitProfile();
									}
								} else {
									// A failed upload stops the save; submitProfile is not called,
									// and the counter is not reset until the next save.
									showAlertDialog("提示", "图片上传失败");
									dismissLoadingDialog();
								}
							}
						}, options);
			}
		}
		// If every attachment is already numeric, nothing is uploaded and the profile is posted
		// right away.
		if (pendingUploads == 0) {
			submitProfile();
		}
	}

	private void submitProfile() {
		String url = PFInterface.userModifyProfileUrl();
		String jsonString = "";
		try {
			JSONObject paraJson = new JSONObject();
			// Alias of the shared user object, so the edits written by the row handlers are what
			// gets sent.
			UserBean profile = user;
			paraJson.put("userId", AccountInfoManager.sharedManager()
					.loginUserId());
			// Gender is sent as a number and left out entirely when empty.
			if (!TextUtils.isEmpty(profile.gender)) {
				paraJson.put("gender", Integer.valueOf(profile.gender));
			}
			paraJson.put("birthday", profile.birthday);
			// The first attachment becomes the portrait; after uploadPhotos it must be a numeric
			// id.
			paraJson.put("portrait", Integer.valueOf((String) photoCell.getAttachments().get(0)));
			paraJson.put("album", photoCell.getAttachmentsIntsArray());
			JSONArray tagsJs = new JSONArray();
			// The space-separated tag string is turned into a JSON array, one element per tag.
			String[] tagArray = user.tags.split(" ");
			for (int i = 0; i < tagArray.length; i++) {
				tagsJs.put(tagArray[i]);
			}
			paraJson.put("tags", tagsJs);
			paraJson.put("description", user.description);

			jsonString = paraJson.toString();
		} catch (JSONException e) {
		}
		// An empty string means building the JSON failed, and in that case no request is sent.
		if (!jsonString.equals("")) {
			showLoadingDialog("保存中");
			RoboSpiceManager spiceManager = RoboSpiceManager.getInstance();
			RoboSpiceInstance instance = spiceManager.startPostRequest(
					PFEditInfoActivity.this, url, jsonString,
					"loadRequestTag", this);
			putNetworkTask(instance);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and editors return without a RESULT_OK result, and nothing is changed.
		if (resultCode == RESULT_OK) {
			if (requestCode == albumRequestCode) {
				compressGalleryImage(data);
			} else if (requestCode == cameraRequestCode) {
				compressCameraImage(data);
			} else if (requestCode == 200) {
				applyDescriptionResult(data);
			} else if (requestCode == 300) {
				applyTagsResult(data);
			}
		}
	}

	private void compressCameraImage(Intent data) {
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean cb) {
				dismissLoadingDialog();
				if (cb.path != null) {
					photoCell.addLocalAttachment(cb.path);
				}
				updatePhotoCellHeight();
			}
		});
		// The compress task reads the fixed capture file. Its result path is added as a local
		// attachment and uploaded on the next save.
		task.executeOnExecutor(MusicApplication.executor,
				imageUri);
		putAsyncTask(task);
		// The dialog is shown after the task starts, and the task's onResult dismisses it.
		showLoadingDialog("图片处理中");
	}

	private void compressGalleryImage(Intent data) {
		// The DATA column of the picked content URI gives a file path. If there is no row or no
		// path, the method returns without adding anything.
		Cursor cursor = managedQuery(data.getData(),
				new String[]{MediaStore.Images.Media.DATA}, null, null,
				null);
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		String path = column_index < 0 ? null : cursor.getString(column_index);
		if (path == null) {
			return;
		}
		// The path is wrapped as a file URI for the same compress step the camera uses.
		Uri uri = Uri.fromFile(new File(path));
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
			@Override
			public void onResult(BitmapCompressTask.CompressBean cb) {
				dismissLoadingDialog();
				if (cb.path != null) {
					photoCell.addLocalAttachment(cb.path);
				}
				updatePhotoCellHeight();
			}
		});
		task.executeOnExecutor(MusicApplication.executor, uri);
		putAsyncTask(task);
		showLoadingDialog("图片处理中");
	}

	/**
	 * Replaces the description with the editor's "value" extra and marks the screen as having
	 * unsaved edits.
	 */
	private void applyDescriptionResult(Intent data) {
		user.description = data
				.getStringExtra("value");
		adapter.notifyDataSetChanged();
		modified = true;
	}

	/**
	 * Replaces the tag string with the editor's "value" extra and marks the screen as having
	 * unsaved edits.
	 */
	private void applyTagsResult(Intent data) {
		user.tags = data
				.getStringExtra("value");
		adapter.notifyDataSetChanged();
		modified = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(logTag, "attachments: " + photoCell.getAttachmentsString());
	}

	/**
	 * Resizes the photo row with the same half or quarter width rule as getView. It also sets
	 * modified, so adding or deleting a photo counts as an unsaved change.
	 */
	private void updatePhotoCellHeight() {
		int height = getWindowManager().getDefaultDisplay().getWidth() / 2;
		if (photoCell.getAttachments().size() >= 4) {
			height = getWindowManager().getDefaultDisplay().getWidth() / 2;
		} else {
			height = getWindowManager().getDefaultDisplay().getWidth() / 4;
		}
		photoContainer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, height));
		modified = true;
	}

}
