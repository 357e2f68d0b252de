/*
 * Shows the comments for one talk, identified by the talkId extra, loads them from the server page
 * by page, and lets a logged-in user post a comment or a reply. Pull-to-refresh and load-more both
 * go through loadComments. Their responses land in onRequestSuccess, which replaces the list on
 * the first page and appends on later pages. Tapping another user's comment stores its id in
 * parentId and shows a reply hint; the text watcher clears that reply state when the input becomes
 * empty. sendComment posts JSON, puts the returned comment at the top and broadcasts
 * NOTIFICATION_TALK_COMMENT_ADD. Comment and Parent are Parcelable so comments can arrive through
 * the COMMENTS intent extra.
 */
package com.jalritec.ychmusic.activity2.topic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.DateUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PagedList;
import com.jalritec.common.SoftKeyboardHelper;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFTalkCommentsActivity extends BaseActivity implements RoboSpiceInterface, PFHeader.PFHeaderListener {

	private PFHeader header = null;
	/**
	 * Shared by the adapter, the loaders and sendComment: items is the displayed list, and
	 * pageIndex, pageSize and firstLoadTime drive the next page request.
	 */
	private PagedList<Comment> commentData = null;
	private SrlListView listView = null;
	private CommentAdapter adapter = null;
	private EmojiEditText commentInput = null;
	private Button sendButton = null;
	private LinearLayout emptyView = null;
	private int talkId = 0;
	private int clickIndex = -1;
	/**
	 * Id of the comment being replied to; 0 means a top-level comment, and sendComment only sends
	 * it when it is greater than 0.
	 */
	private int parentId = 0;
	private int replyPrefixLength = 0;
	private String replyPrefix = "";

	/**
	 * Recorded before every edit so afterTextChanged can tell "the user just deleted the last
	 * character" from "the text was already empty".
	 */
	private boolean inputWasEmpty = false;

	/**
	 * Assigned in initEvents, which onCreate runs after initViews; hideSoftInput relies on it
	 * being set.
	 */
	private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentData = new PagedList<>();

		Intent intent = getIntent();
		talkId = intent.getIntExtra("talkId", 0);
		clickIndex = intent.getIntExtra("clickIndex", -1);
		// Pre-filled items are shown until the first response arrives; a cached response only
		// replaces them if the list is empty, but a network first page always does.
		if (intent.hasExtra("COMMENTS")) {
			commentData.items = intent.getParcelableArrayListExtra("COMMENTS");
		}
		setContentView(R.layout.activity_comments);

		initViews();
		initEvents();
		SoftKeyboardHelper.initKeyboardHelper(this);
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.work_comment_header);
		header.setDefaultTitle("话题评论", "");
		header.setListener(this);
		listView = (SrlListView) findViewById(R.id.lv_content);
		adapter = new CommentAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is used directly as the index into items, the same list the
				// adapter draws from.
				Comment comment = commentData.items.get(position);
				String replyNickname = "";
				if (comment.user != null && comment.user.getNickname() != null) {
					replyNickname = comment.user.getNickname();
				}
				// When the user taps their own comment, the reply state is left as it was, but the
				// keyboard still opens. user_id is a string parsed to an Integer and unboxed for
				// the comparison.
				if (AccountInfoManager.sharedManager().loginUserId() != Integer.valueOf(comment.user_id)) {
					parentId = Integer.valueOf(comment.id);
					// For example, with the nickname "Ann" the prefix is "回复 Ann: ", which gives
					// replyPrefixLength 8.
					replyPrefix = "回复 " + replyNickname + ": ";
					replyPrefixLength = replyPrefix.length();
					commentInput.setHint(replyPrefix);
				}
				commentInput.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(commentInput, 0);
			}
		});
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh restarts paging through reset() before loading. onRequestSuccess then
				// replaces items rather than appending when pageIndex is 0.
				commentData.reset();
				loadComments(talkId);
			}
		});

		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadComments(talkId);
			}
		});

		listView.autoRefresh();

		commentInput = (EmojiEditText) findViewById(R.id.comment_message);
		commentInput.setHint("评论");
		commentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// s is the text before the change, so this is true only if the field was empty
				// before this edit.
				inputWasEmpty = (s.length() <= 0);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Resets the reply state only when the text has just gone from non-empty to empty.
				// The setText("") in sendComment also triggers this, which is why sendComment
				// copies parentId first.
				if (commentInput.getText().toString().length() <= 0 && !inputWasEmpty) {
					replyPrefixLength = 0;
					parentId = 0;
					commentInput.setHint("评论");
				}
			}
		});

		sendButton = (Button) findViewById(R.id.comment_send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput();
				sendComment();
			}
		});

		emptyView = (LinearLayout) findViewById(R.id.comment_emptyview);
		commentInput.requestFocusFromTouch();
	}

	private void showEmptyView() {
		emptyView.setVisibility(View.VISIBLE);
	}

	private void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * 隐藏输入法
	 */
	private boolean hideSoftInput() {
		// The && chain short-circuits, so getCurrentFocus() is never dereferenced when it returns
		// null. The result is true only if the input method reports that it actually hid the
		// keyboard.
		return (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null && inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS));
	}

	private void sendComment() {
		// A user who is not logged in is sent to the login screen, and the typed text stays in the
		// field.
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			Intent intent = new Intent(this, PFPhoneLoginActivity.class);
			startActivity(intent);
		} else {
			final String comment = commentInput.getText().toString();
			// Accepts 1 to 200 characters inclusive: 200 is sent, 201 is rejected with the same
			// warning as empty input.
			if (comment.isEmpty() || comment.length() > 200) {
				showCustomToast(getString(R.string.comment_empty_warn));
				return;
			}
			// Copied before clearing the input, because the clear fires afterTextChanged, which
			// resets parentId to 0.
			int parentCid = parentId;
			commentInput.setText("");

			String putUrl = PFInterface.topicCommentUrl();
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("talkId", talkId);
				jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
				if (parentCid > 0) {
					jsonObject.put("parentId", parentCid);
				}
				jsonObject.put("content", comment);
			} catch (JSONException e) {
				e.printStackTrace();
				showCustomToast(getString(R.string.comment_failed));
				return;
			}
			String jsonString = jsonObject.toString();
			// The result goes to its own anonymous callback, so the activity's onRequestSuccess
			// and onRequestFailed only ever handle list loads.
			RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this, putUrl, jsonString, "", new RoboSpiceInterface() {
				@Override
				public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
					try {
						JSONObject response = new JSONObject(content);
						// optInt returns 0 when errorCode is missing, so a response without it
						// counts as success.
						if (response.optInt("errorCode") == 0) {
							Gson gson = new Gson();
							Comment comment;
							if (!response.isNull("comment")) {
								JSONObject commentJson = response.optJSONObject("comment");
								comment = gson.fromJson(commentJson.toString(),
										new TypeToken<Comment>() {
										}.getType());
								// The new comment goes in at index 0 so it appears first. The
								// broadcast's num is the count of loaded items, not a server
								// total.
								commentData.items.add(0, comment);
								Intent intent = new Intent("NOTIFICATION_TALK_COMMENT_ADD");
								intent.putExtra("id", "" + talkId);
								intent.putExtra("num", "" + commentData.items.size());
								intent.putExtra("comment", comment);
								sendBroadcast(intent);
							}
							// Runs even when the response had no comment object, so a successful
							// post always hides the empty view and shows the success toast.
							adapter.notifyDataSetChanged();
							hideEmptyView();
							showCustomToast(getString(R.string.comment_success));
						} else {
							showCustomToast(getString(R.string.comment_failed));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showCustomToast(getString(R.string.comment_failed));
					}
				}

				@Override
				public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
					showCustomToast(getString(R.string.comment_failed));
				}
			});
			putNetworkTask(request);
		}
	}

	@Override
	protected void initEvents() {
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	private void loadComments(int talkId) {
		// A missing talkId extra defaults to 0, so no request is made.
		if (talkId <= 0) {
			return;
		}
		// Asks for the page after pageIndex: with pageIndex 2, page 3 is requested, using the
		// stored page size and firstLoadTime.
		String requestUrl = PFInterface.topicCommentListUrl(talkId, commentData.pageIndex + 1, commentData.pageSize, commentData.firstLoadTime);
		RoboSpiceInstance request = RoboSpiceManager.getInstance().startGetRequest(this, requestUrl, 74, "freshRequestTag", 0, this);
		putNetworkTask(request);
	}


	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {

	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String content, String urlStr) {
		try {
			JSONObject response = new JSONObject(content);
			// Only responses tagged freshRequestTag, the tag loadComments uses, can change the
			// list.
			if (response.optInt("errorCode") == 0 && instance.getTag().equalsIgnoreCase("freshRequestTag")) {
				JSONArray dataArray;
				Gson gson = new Gson();
				if (!response.isNull("comments")) {
					dataArray = response.optJSONArray("comments");
					ArrayList<Comment> newData = gson.fromJson(dataArray.toString(),
							new TypeToken<List<Comment>>() {
							}.getType());
					// 这部分主要用于缓存读取数据时的处理
					if (instance.isPreCache()) {
						// Cached data only fills an empty list, never overwrites loaded data, and
						// does not advance paging.
						if (commentData.isEmpty()) {
							commentData.items = newData;
						}
					} else {
						// Page index 0 means the first page after a reset, so items are replaced;
						// later pages are appended.
						if (commentData.pageIndex == 0) {
							commentData.items = newData;
						} else {
							commentData.items.addAll(newData);
						}
						// Paging advances only on a non-empty page, so an empty page leaves
						// pageIndex unchanged and the next load-more asks for the same page again.
						if (newData.size() > 0) {
							commentData.onPageLoaded(response.optLong("time"));
						}
					}
				}
				adapter.notifyDataSetChanged();
				if (commentData.items.size() == 0) {
					showEmptyView();
				} else {
					hideEmptyView();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Placed after the try/catch so the refresh and load-more indicators stop even when
		// parsing fails.
		listView.stopRefreshing();
		listView.finishLoadMore();
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		// A failed load keeps the current items; the empty view depends only on what is already
		// shown.
		if (commentData.items.size() == 0) {
			showEmptyView();
		} else {
			hideEmptyView();
		}
		listView.stopRefreshing();
		listView.finishLoadMore();
	}

	private class CommentAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;

		public CommentAdapter() {
			mInflater = LayoutInflater.from(PFTalkCommentsActivity.this.getApplicationContext());
		}

		@Override
		public int getCount() {
			return commentData.items.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentHolder holder = null;

			// A recycled view without a holder tag is inflated again, so the cast below always
			// receives a CommentHolder.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_comment_item, null);
				holder = new CommentHolder();
				holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.work_comment_portrait);
				holder.nickname = (TextView) convertView.findViewById(R.id.work_comment_nickname);
				holder.comment = (EmojiTextView) convertView.findViewById(R.id.work_comment_content);
				holder.date = (TextView) convertView.findViewById(R.id.work_comment_date);
				convertView.setTag(holder);
			} else {
				holder = (CommentHolder) convertView.getTag();
			}
			Comment comment = commentData.items.get(position);

			InstrumentedDraweeView portraitView = holder.photo;
			if (comment.user != null) {
				int portraitSize = (int) getResources().getDimension(R.dimen.photo_vactor_size_small);
				ImageRequest portraitRequest = ImageRequestBuilder
						.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(comment.user.getPortrait(), new PFInterface.Size(portraitSize, portraitSize))))
						.build();
				DraweeController portraitController = Fresco.newDraweeControllerBuilder()
						.setImageRequest(portraitRequest)
						.setOldController(portraitView.getController())
						.setControllerListener(portraitView.getListener())
						.setAutoPlayAnimations(true).build();
				portraitView.setController(portraitController);
				// The position is stored under the view's id as the key, and iconClickListener
				// reads it back. A null tag, set when there is no user, makes the click a no-op.
				portraitView.setTag(portraitView.getId(), position);
			} else {
				portraitView.setController(null);
				portraitView.setTag(portraitView.getId(), null);
			}
			portraitView.setOnClickListener(iconClickListener);

			if (comment.user != null && comment.user.getNickname() != null) {
				holder.nickname.setText(comment.user.getNickname());
			} else {
				holder.nickname.setText("");
			}

			if (comment.content != null) {
				// The reply format is used only when parent_id, parent and the parent's nickname
				// are all present. The nickname and content are HTML-escaped, so the font tag is
				// the only markup Html.fromHtml sees.
				if (comment.parent_id != null && comment.parent != null && comment.parent.nickname != null) {
					String sourceString = "回复 <font color='"
							+ getResources().getColor(R.color.black_deep)
							+ "' >"
							+ TextUtils.htmlEncode(comment.parent.nickname) + "</font> : " + TextUtils.htmlEncode(comment.content);
					holder.comment.setText(Html.fromHtml(sourceString));
				} else {
					String content = comment.content;
					holder.comment.setText(content);
				}
			}
			// The date text is only set when create_time is non-null.
			if (comment.create_time != null) {
				holder.date.setText(DateUtil.friendlyTime(comment.create_time));
			}
			return convertView;
		}

		View.OnClickListener iconClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int id = view.getId();
				if (id == R.id.work_comment_portrait) {
					Object tag = view.getTag(view.getId());
					if (tag == null) {
						return;
					}
					// The tag holds the adapter position from the last bind, used to look up the
					// comment's author.
					Comment comment = commentData.items.get((Integer) tag);
					if (comment.user == null) {
						return;
					}
					startActivity(PersonalInfoActivity.buildIntent(PFTalkCommentsActivity.this, Integer.valueOf(comment.user_id), comment.user.getNickname()));
				}
			}
		};
	}

	class CommentHolder {
		InstrumentedDraweeView photo;
		EmojiTextView comment;
		TextView nickname;
		TextView date;
	}

	/**
	 * Filled by Gson from the server's JSON using the field names as keys, and passed between
	 * screens as a Parcelable. writeToParcel and the Parcel constructor must read and write fields
	 * in the same order.
	 */
	public static class Comment implements Parcelable {
		public String id = "";
		public String user_id = "";
		public String content = "";
		public String create_time = "";
		public CommentUser user = null;
		public String parent_id;
		public Parent parent;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int i) {
			parcel.writeString(id);
			parcel.writeString(user_id);
			parcel.writeString(content);
			parcel.writeString(create_time);
			// The user is written with writeSerializable because CommentUser implements
			// Serializable rather than Parcelable.
			parcel.writeSerializable(user);
			parcel.writeString(parent_id);
			parcel.writeParcelable(parent, i);
		}

		public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
			@Override
			public Comment createFromParcel(Parcel parcel) {
				return new Comment(parcel);
			}

			@Override
			public Comment[] newArray(int i) {
				return new Comment[i];
			}
		};

		protected Comment(Parcel parcel) {
			id = parcel.readString();
			user_id = parcel.readString();
			content = parcel.readString();
			create_time = parcel.readString();
			user = (CommentUser) parcel.readSerializable();
			parent_id = parcel.readString();
			// Parent's class loader is passed so the nested Parcelable can be rebuilt.
			parent = parcel.readParcelable(Parent.class.getClassLoader());
		}

		public Comment() {
		}
	}

	/**
	 * The comment being replied to. getView uses only its nickname, to build the reply label.
	 */
	public static class Parent implements Parcelable {
		public String id;
		public String user_id;
		public String content;
		public String create_time;
		public String nickname;
		public String gender;
		public String portrait;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.user_id);
			dest.writeString(this.content);
			dest.writeString(this.create_time);
			dest.writeString(this.nickname);
			dest.writeString(this.gender);
			dest.writeString(this.portrait);
		}

		public Parent() {
		}

		protected Parent(Parcel in) {
			this.id = in.readString();
			this.user_id = in.readString();
			this.content = in.readString();
			this.create_time = in.readString();
			this.nickname = in.readString();
			this.gender = in.readString();
			this.portrait = in.readString();
		}

		public static final Parcelable.Creator<Parent> CREATOR = new Parcelable.Creator<Parent>() {
			public Parent createFromParcel(Parcel source) {
				return new Parent(source);
			}

			public Parent[] newArray(int size) {
				return new Parent[size];
			}
		};
	}

	/**
	 * Author details of a comment, read through getters by the adapter. It is Serializable so
	 * Comment can write it with writeSerializable.
	 */
	public class CommentUser implements Serializable {
		String nickname = "";
		String gender = "";
		String portrait = "";

		public String getNickname() {
			return nickname;
		}

		public String getGender() {
			return gender;
		}

		public String getPortrait() {
			return portrait;
		}
	}
}
