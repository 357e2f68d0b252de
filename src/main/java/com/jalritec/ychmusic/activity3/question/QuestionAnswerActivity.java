/*
 * Shows one paid question with its video answer and runs each side of it: the asked user can
 * reject it, or record and publish an answer with up to ten images; the asker waits and rates;
 * other users buy access and comment. A refresh asks QuestionAnswerPresenter to load the question,
 * and the presenter calls back showPurchaseOptions, which derives status from the server status
 * and role from the logged-in user before updateViewState and bindQuestion toggle the header
 * sections. Apart from the title bar and the comment list, every section lives in one inflated
 * header shown above the comment RecyclerView, so those lookups go through findHeaderView. Payment
 * runs through a dialog of pay channels and ends in showLoading. Image uploads to Qiniu run one at
 * a time before the answer video is handed to the presenter.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.chinark.apppickimagev3.utils.ScreenUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.AutoLoadMoreRecyclerView;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.DateUtil;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.model.CommendBean;
import com.jalritec.model.ImageEntity;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.model.question.CommentBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.jcplayer.JCMediaPlayerSimple;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFLocalPhotoDetailsActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity2.topic.TopicActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.BaseViewHolder;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.SelectedImageAdapter;
import com.jalritec.ychmusic.presenter.QuestionAnswerPresenter;
import com.jalritec.yinyueba.common.widget.dialog.PictureDetailPopupWindow;
import com.niceapp.lib.tagview.widget.Tag;
import com.niceapp.lib.tagview.widget.TagListView;
import com.niceapp.lib.tagview.widget.TagView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.yixia.camera.demo.ui.record.MediaRecorderActivity;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class QuestionAnswerActivity extends BaseActivity<QuestionAnswerPresenter> implements RadioGroup.OnCheckedChangeListener, PFHeader.PFHeaderListener, QuestionAnswerView, TagListView.OnTagCheckedChangedListener, TagListView.OnTagClickListener {

	/**
	 * Static, so it outlives this instance; onCreate overwrites it only when QUESTION_ID is
	 * present, so an intent built by the video-path createIntent reuses the id of the question
	 * already open. Every presenter call in this class reads this value.
	 */
	public static int questionId;
	/**
	 * Static flag set true by startRecord and set back to false in onDestroy.
	 */
	public static boolean recording = false;
	private AutoSwipeRefreshLayout refreshLayout;
	private AutoLoadMoreRecyclerView commentList;
	private RecyclerHeaderFooterAdapter<CommentBean> commentAdapter;
	/**
	 * Options from the last showPurchaseOptions call; they supply the reject reasons, the pay tips
	 * and the pay channels, so showMessage and PayAdapter need it set.
	 */
	private PFGoodsBuyActivity.Options purchaseOptions;
	private AccountInfoManager accountManager;
	private JCMediaPlayerSimple recordedPlayer;
	private JCMediaPlayerSimple uploadedPlayer;
	private QuestionBean question;
	private PFShare share;
	private EditText answerComment;
	private RatingBar answerRating;
	/**
	 * Values 0, 3, 4 and 5 come from parseStatus, and 1 is set by onNewIntent once a recorded
	 * video arrives; updateViewState turns the value into the set of visible header sections.
	 */
	private int status;
	// 1: the user being asked, 2: the asker, 0: anyone else
	private int role;
	/**
	 * Local file of the recorded answer video, received in onNewIntent and handed to the presenter
	 * when publishing.
	 */
	private String videoPath;
	/**
	 * The single checked reject-reason tag; onTagClick keeps it unique and submitCancel reads its
	 * text.
	 */
	private TagView selectedTag;
	private TextView priceText;
	private TextView imageTipsView;
	private SelectedImageAdapter imageAdapter;
	/**
	 * Grid cell that opens the image picker; it stays the last entry of imageEntities while fewer
	 * than ten images are chosen.
	 */
	private ImageEntity addImageEntity;
	/**
	 * Chosen images at the same indexes as in imagePaths, followed by the placeholder, so a grid
	 * position also indexes imagePaths.
	 */
	private List<ImageEntity> imageEntities;
	/**
	 * Kept so showLoading can close it once payment succeeds.
	 */
	private AlertDialog payDialog;
	private QuestionAnswerReceiver receiver;
	/**
	 * Compressed local files chosen for the answer, newest insertions first, at most ten.
	 */
	private List<String> imagePaths;
	/**
	 * Server ids of the images uploaded during the current publish; startPublish clears it and
	 * uploadImage appends in upload order.
	 */
	private List<String> uploadedIds;
	/**
	 * Optional "attach" extra, passed to the presenter as extraParams.
	 */
	private String attach;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private View commentLayout;
	private View recordLayout;
	private View waitRecordLayout;
	private View recordedLayout;
	private RelativeLayout uploadedContainer;
	private View uploadedLayout;
	private RelativeLayout imagesLayout;
	private SimpleDraweeView answerImageCover;
	private View purchaseLayout;
	private TagListView cancelTags;
	private View cancelLayout;
	private View canceledLayout;
	/**
	 * Inflated without a parent and handed to the comment adapter as its header, so it scrolls
	 * with the comments.
	 */
	private View commentHeader;
	private InstrumentedDraweeView questionImage;
	/**
	 * Kept so onAnswerComment can close it after the server accepts the comment.
	 */
	private AlertDialog commentDialog;
	private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;
	private View recommendDivide;
	private RecyclerView recommendRecycler;
	private GridView imageGrid;
	private TextView imageNumView;
	private Button userCommentButton;

	/**
	 * Opens a question by id; onCreate copies the id into the static questionId.
	 */
	public static Intent createIntent (Context context, int questionId) {
		Intent intent = new Intent(context, QuestionAnswerActivity.class);
		intent.putExtra("QUESTION_ID", questionId);
		return intent;
	}

	/**
	 * Carries a recorded video and no QUESTION_ID, so the screen keeps the questionId already set;
	 * onNewIntent reads videoPath when the intent arrives at a running instance.
	 */
	public static Intent createIntent (Context context, String videoPath, String coverPath, int duration) {
		Intent intent = new Intent(context, QuestionAnswerActivity.class);
		intent.putExtra("videoPath", videoPath);
		intent.putExtra("duration", duration);
		intent.putExtra("coverPath", coverPath);
		return intent;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_answer_list);
		Intent intent = getIntent();
		if (intent.hasExtra("QUESTION_ID")) {
			questionId = intent.getIntExtra("QUESTION_ID", 0);
		}
		attach = intent.getStringExtra("attach");
		accountManager = AccountInfoManager.sharedManager();
		receiver = new QuestionAnswerReceiver();

		//注册广播
		IntentFilter intentFoFilter = new IntentFilter();
		// The receiver stays registered from here until onDestroy, so pay, photo-delete and login
		// broadcasts still reach the screen while it is in the background.
		intentFoFilter.addAction("wechat_pay_success");
		intentFoFilter.addAction("NOTIFICATION_PHOTO_DELETE");
		intentFoFilter.addAction("NOTIFICATION_USER_LOG_IN");
		intentFoFilter.addAction("NOTIFICATION_USER_LOG_OUT");
		registerReceiver(receiver, intentFoFilter);

		// initViews must run first: initEvents installs commentHeader into the adapter and starts
		// the first load, whose callbacks write into the header views.
		initViews();
		initEvents();
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	@Override
	protected void onStart () {
		super.onStart();

	}

	@Override
	protected void onStop () {
		super.onStop();
	}

	@Override
	public void onBackPressed () {
		// The video player library gets the back press first and consumes it when it handles it
		// itself; only otherwise does the activity close.
		if (JCVideoPlayer.backPress()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onPause () {
		super.onPause();
		// Stops every player so neither the answer video nor the local preview keeps playing after
		// the screen leaves the foreground.
		JCVideoPlayer.releaseAllVideos();
	}

	@Override
	protected void onDestroy () {
		// Paired with the registerReceiver call in onCreate; the flag reset below clears the state
		// left by startRecord.
		unregisterReceiver(receiver);
		super.onDestroy();
		recording = false;
	}

	@Override
	protected void onNewIntent (Intent intent) {

		super.onNewIntent(intent);
		// Storing the new intent makes later getIntent calls see the new extras instead of the
		// launch ones.
		setIntent(intent);
		if (intent.hasExtra("videoPath")) {
			videoPath = intent.getStringExtra("videoPath");
			// Status 1 shows the recorded section and hides the record button; playRecorded then
			// previews the file.
			status = 1;
			updateViewState();
			playRecorded();
		}
	}

	/**
	 * Searches the activity layout, as opposed to findHeaderView, which searches the separately
	 * inflated header tree.
	 */
	private View findActivityView (int id) {
		return super.findViewById(id);
	}

	private View findHeaderView (int id) {
		return commentHeader.findViewById(id);
	}

	@Override
	protected void initViews () {
		refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.swipRefresh);
		commentList = (AutoLoadMoreRecyclerView) findActivityView(R.id.question_comment_recycler);
		// Null parent because the comment adapter attaches this view later as its header row.
		commentHeader = getLayoutInflater().inflate(R.layout.activity_question_answer, null);
		imageTipsView = (TextView) commentHeader.findViewById(R.id.tv_image_tips);
		imageGrid = (GridView) commentHeader.findViewById(R.id.gv_image);
		recommendDivide = commentHeader.findViewById(R.id.v_recommend_divide);
		recommendRecycler = (RecyclerView) commentHeader.findViewById(R.id.rv_recommend_content);

		PFHeader header = (PFHeader) findActivityView(R.id.question_header);
		header.setListener(this);
		header.setDefaultTitle("求教", "");
		uploadedPlayer = (JCMediaPlayerSimple) findHeaderView(R.id.mp_uploaded);
		uploadedPlayer.setType(233);
		recordedPlayer = (JCMediaPlayerSimple) findHeaderView(R.id.mp_recorded);
		recordedPlayer.setType(233);
		recordLayout = findHeaderView(R.id.question_record_layout);
		waitRecordLayout = findHeaderView(R.id.question_wait_record_layout);
		recordedLayout = findHeaderView(R.id.question_recorded_layout);
		uploadedLayout = findHeaderView(R.id.question_uploaded_layout);
		imagesLayout = (RelativeLayout) findHeaderView(R.id.rl_images);
		answerImageCover = (SimpleDraweeView) findHeaderView(R.id.dv_answer_image_cover);
		imageNumView = (TextView) findHeaderView(R.id.tv_image_num);
		cancelLayout = findHeaderView(R.id.question_cancel_layout);
		canceledLayout = findHeaderView(R.id.question_canceled_layout);
		cancelTags = (TagListView) findHeaderView(R.id.question_cancel_tags);
		cancelTags.setOnTagCheckedChangedListener(this);
		cancelTags.setOnTagClickListener(this);
		cancelTags.setTagViewLayoutRes(R.layout.cencel_tab_layout);
		questionImage = (InstrumentedDraweeView) findHeaderView(R.id.question_image);
		uploadedContainer = (RelativeLayout) findHeaderView(R.id.rl_uploaded);

		purchaseLayout = findHeaderView(R.id.purchase_layout);
		purchaseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// swallows clicks so they don't reach the views beneath
			}
		});
		priceText = (TextView) findHeaderView(R.id.price_text);
		commentLayout = findHeaderView(R.id.question_comment_layout);
		answerRating = (RatingBar) commentLayout.findViewById(R.id.room_ratingbar);
		answerComment = (EditText) commentLayout.findViewById(R.id.answer_comment);
		userCommentButton = (Button) findHeaderView(R.id.user_comment_btn);

		// Recommended items appear in a section grid built by SectionListHelper, and showCommend
		// fills it later.
		recommendAdapter = SectionListHelper.createSectionAdapter(context);
		recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(context, recommendAdapter));
		recommendRecycler.setLayoutManager(SectionListHelper.createGridLayoutManager(context, recommendAdapter));
		recommendRecycler.setHasFixedSize(true);
		recommendRecycler.setAdapter(recommendAdapter);

		uploadedIds = new ArrayList<>();
		imagePaths = new ArrayList<>();
		addImageEntity = new ImageEntity();
		addImageEntity.setCanDelete(false);
		addImageEntity.setUrl(String.format("res://%s/%s", context.getPackageName(), R.drawable.btn_jiazhaopian_hd));
		imageEntities = new ArrayList<>();
		imageEntities.add(addImageEntity);
		// Four cells per row: on a 1080 px wide screen where 45 dp converts to 135 px, each cell
		// is (1080 - 135) / 4 = 236 px after integer division.
		int imageWidth = (DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 45F)) / 4;
		imageAdapter = new SelectedImageAdapter(context, imageEntities, imageWidth, imageWidth);
		imageGrid.setAdapter(imageAdapter);

		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				if (position >= 0 && position < imageEntities.size()) {
					ImageEntity entity = imageEntities.get(position);
					// The placeholder opens the picker limited to the free slots, 10 -
					// imagePaths.size(); with 3 images chosen it allows 7, and the result returns
					// to onActivityResult under request code 233.
					if (addImageEntity.equals(entity)) {
						startActivityForResult(PhotoWallActivity.createIntent(context, false, 0, 10 - imagePaths.size()), 233);
					} else {
						// Any other cell previews the chosen files starting at the tapped one; the
						// indexes match because the placeholder always sits after the images.
						String[] images = new String[imagePaths.size()];
						startActivity(PFLocalPhotoDetailsActivity.createIntent(context, imagePaths.toArray(images), position));
					}

				}

			}
		});

	}

	/**
	 * Needs question set. Role 1 gets question_layout with the asker's name, avatar and the reward
	 * for answering; roles 0 and 2 get question_user_layout with the asked user's avatar, name and
	 * help count. Both layouts link to a related creation or topic and show the first question
	 * image.
	 */
	private void bindQuestion () {
		if (role == 1) {
			findHeaderView(R.id.question_layout).setVisibility(View.VISIBLE);
			TextView nameView = (TextView) findHeaderView(R.id.teacher_name);
			TextView timeView = (TextView) findHeaderView(R.id.question_time);
			InstrumentedDraweeView avatarView = (InstrumentedDraweeView) findHeaderView(R.id.teacher_avatar);

			LinearLayout layout_dynamic = (LinearLayout) findViewById(R.id.ll_dynamic);
			RelativeLayout rl_dynamic = (RelativeLayout) findViewById(R.id.rl_dynamic);
			TextView tv_tips = (TextView) findViewById(R.id.tv_dynamic_tips);
			// The nickname is HTML-encoded before going into the markup, so characters such as <
			// or & in it cannot break the Html.fromHtml parsing.
			tv_tips.setText(Html.fromHtml(String.format("<font color=\"#3b3b3b\" >%s</font>发起求教", TextUtils.htmlEncode(question.user.nickname))));

			// A music link wins over a topic link; when neither id is positive the row is hidden.
			if (question.music_id > 0) {
				layout_dynamic.setVisibility(View.VISIBLE);
				rl_dynamic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						Intent intent = new Intent(context, CreationRouterActivity.class);
						intent.putExtra("musicId", (int) question.music_id);
						startActivity(intent);
					}
				});
			} else if (question.talk_id > 0) {
				layout_dynamic.setVisibility(View.VISIBLE);
				rl_dynamic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						context.startActivity(TopicActivity.createIntentById(context, (int) question.talk_id));
					}
				});
			} else {
				layout_dynamic.setVisibility(View.GONE);
			}

			TextView contentView = (TextView) findHeaderView(R.id.question_title);
			nameView.setText(question.user.nickname);
			PFFrescoUtils.loadVectorFromAttachment(""+question.user.portrait, avatarView, this);
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					startActivity(PersonalInfoActivity.buildIntent(QuestionAnswerActivity.this, question.user_id, question.user.nickname));
				}
			});
			timeView.setText(DateUtil.friendlyTime(question.create_time));
			contentView.setText(question.title);

			TextView recordTipsView = (TextView) findHeaderView(R.id.question_recorded_layout_tip);
			// Status 3 or 4 means the answer is already published, so the tip uses the earned
			// wording instead of the prospective one.
			recordTipsView.setText(status == 3 || status == 4 ? "您获得了" : "回答这个问题您将获得");

			TextView recordPriceView = (TextView) findHeaderView(R.id.question_recorded_layout_price);
			recordPriceView.setText("￥" + NumberFormatUtil.formatAmountFixed(question.price));

			questionImage = (InstrumentedDraweeView) findHeaderView(R.id.question_image);
			// imgs is a comma-separated id list: only the first id becomes the thumbnail, and the
			// popup gets the whole list. For "12,34,56" the thumbnail loads 12 and the counter
			// reads 3.
			if (question.imgs != null && question.imgs.length() > 0) {
				final String[] imgs = question.imgs.split(",");
				questionImage.setVisibility(View.VISIBLE);
				PFFrescoUtils.loadVectorFromAttachment(imgs[0], questionImage, this);
				questionImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						PictureDetailPopupWindow pictureWindow = new PictureDetailPopupWindow
								(QuestionAnswerActivity.this, CommonUtils2.buildImageUrls(imgs));
						pictureWindow.showPage(0);
						pictureWindow.show();
					}
				});

				if (imgs.length > 1) {
					TextView numView = (TextView) findHeaderView(R.id.num);
					numView.setVisibility(View.VISIBLE);
					numView.setText("" + imgs.length);
				}

			} else {
				questionImage.setVisibility(View.GONE);
				TextView numView = (TextView) findHeaderView(R.id.num2);
				numView.setVisibility(View.GONE);
			}

		} else {
			findHeaderView(R.id.question_user_layout).setVisibility(View.VISIBLE);
			LinearLayout layout_dynamic = (LinearLayout) findViewById(R.id.ll_dynamic_user);
			RelativeLayout rl_dynamic = (RelativeLayout) findViewById(R.id.rl_dynamic_user);
			TextView tv_tips = (TextView) findViewById(R.id.tv_dynamic_tips_user);
			tv_tips.setText(Html.fromHtml(String.format("<font color=\"#3b3b3b\" >%s</font>发起求教", TextUtils.htmlEncode(question.user.nickname))));
			if (question.music_id > 0) {
				layout_dynamic.setVisibility(View.VISIBLE);
				rl_dynamic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						Intent intent = new Intent(context, CreationRouterActivity.class);
						intent.putExtra("musicId", (int) question.music_id);
						startActivity(intent);
					}
				});
			} else if (question.talk_id > 0) {
				layout_dynamic.setVisibility(View.VISIBLE);
				rl_dynamic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						context.startActivity(TopicActivity.createIntentById(context, (int) question.talk_id));
					}
				});
			} else {
				layout_dynamic.setVisibility(View.GONE);
			}


			// For the asker and other users the title is shown large, and the avatar opens the
			// asked user's profile instead of the asker's.
			TextView titleBigView = (TextView) findHeaderView(R.id.question_big_title);
			titleBigView.setText(question.title);

			InstrumentedDraweeView avatarView = (InstrumentedDraweeView) findHeaderView(R.id.answer_avatar);
			TextView titleView = (TextView) findHeaderView(R.id.answer_name);
			TextView numView = (TextView) findHeaderView(R.id.answer_help_num);
			TextView timeView = (TextView) findHeaderView(R.id.question_time2);
			PFFrescoUtils.loadVectorFromAttachment(""+question.to_user.portrait, avatarView, this);
			timeView.setText(DateUtil.friendlyTime(question.create_time));
			avatarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					startActivity(PersonalInfoActivity.buildIntent(QuestionAnswerActivity.this, question.to_user_id, question.to_user.nickname));
				}
			});
			// The help count appears only once somebody has bought the answer.
			if (question.purchased > 0) {
				numView.setVisibility(View.VISIBLE);
				numView.setText(String.format("帮助了%s个人", question.purchased));
			} else {
				numView.setVisibility(View.GONE);
			}


			// Once the question is answered, setAnswerTitle follows the name with a colored
			// suffix.
			if (status == 3 || status == 4) {
				setAnswerTitle(titleView, question.to_user.nickname);
			} else {
				titleView.setText(question.to_user.nickname);
			}

			questionImage = (InstrumentedDraweeView) findHeaderView(R.id.question_image2);
			if (question.imgs != null && question.imgs.length() > 0) {
				final String[] imgs = question.imgs.split(",");
				questionImage.setVisibility(View.VISIBLE);
				PFFrescoUtils.loadVectorFromAttachment(imgs[0], questionImage, this);
				questionImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						PictureDetailPopupWindow pictureWindow = new PictureDetailPopupWindow
								(QuestionAnswerActivity.this, CommonUtils2.buildImageUrls(imgs));
						pictureWindow.showPage(0);
						pictureWindow.show();
					}
				});
				if (imgs.length > 1) {
					TextView numView2 = (TextView) findHeaderView(R.id.num2);
					numView2.setVisibility(View.VISIBLE);
					numView2.setText("" + imgs.length);
				}

			} else {
				questionImage.setVisibility(View.GONE);
				TextView numView2 = (TextView) findHeaderView(R.id.num2);
				numView2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the plain nickname, then appends a fixed phrase wrapped in a ForegroundColorSpan, so
	 * only the suffix takes the black_light color.
	 */
	private void setAnswerTitle(TextView titleView, String nickname) {
		titleView.setText(nickname);
		String title = "回答了求教";
		SpannableString ss = new SpannableString(title);
		ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.black_light));
		ss.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleView.append(ss);
	}

	private void updateViewState () {
		// Visibility follows status and role. For example, status 0 with role 1 shows the record
		// and cancel sections, status 0 with role 2 shows the waiting section, and role 0 sees
		// neither. Status 1 or 2 shows the recorded section, 3 or 4 the uploaded one, and 5 or 6
		// the canceled one.
		recordLayout.setVisibility(status == 0 && role == 1 ? View.VISIBLE : View.GONE);
		waitRecordLayout.setVisibility(status == 0 && role == 2 ? View.VISIBLE : View.GONE);
		recordedLayout.setVisibility(status == 1 || status == 2 ? View.VISIBLE : View.GONE);
		uploadedLayout.setVisibility(status == 3 || status == 4 ? View.VISIBLE : View.GONE);

		// Only the asked user may cancel, and only before the answer is published (status 0 or 1).
		cancelLayout.setVisibility((status == 0 || status == 1) && role == 1 ? View.VISIBLE : View.GONE);
		if (cancelLayout.getVisibility() == View.VISIBLE) {
			// Uses the server's reject reasons when the options hold at least one; otherwise falls
			// back to three built-in reasons.
			if (purchaseOptions != null && purchaseOptions.rejectReasons != null && purchaseOptions.rejectReasons.size() > 0) {
				cancelTags.setString(purchaseOptions.rejectReasons.toArray(new String[]{}), true);
			} else {
				cancelTags.setString(new String[]{"问题不清晰", "问题太简单", "没有时间回答"}, true);
			}
		}
		canceledLayout.setVisibility(status == 5 || status == 6 ? View.VISIBLE : View.GONE);
		if (canceledLayout.getVisibility() == View.VISIBLE) {
			TextView titleView = (TextView) findHeaderView(R.id.question_canceled_title);
			TextView reasonView = (TextView) findHeaderView(R.id.question_canceled_reason);
			TextView feedbackView = (TextView) findHeaderView(R.id.question_canceled_feedback);

			// Status 6 gets a generic title; status 5 names who canceled according to role, and
			// role 0 keeps the layout's own text.
			if (status == 6) {
				titleView.setText("订单已取消");
			} else {
				if (role == 1) {
					titleView.setText("你取消了订单");
				} else if (role == 2) {
					titleView.setText("老师取消了订单");
				}
			}
			// Reason and feedback are filled in only when present; submitCancel stores them on
			// question so they show right after rejecting.
			if (!TextUtils.isEmpty(question.reason)) {
				reasonView.setText(question.reason);
			}
			if (!TextUtils.isEmpty(question.feedback)) {
				feedbackView.setText(question.feedback);
			}
		}
	}

	private void playRecorded () {
		// The preview is square, its height set to the screen width, and clicking the start button
		// programmatically begins playback without a user tap.
		int height = DensityUtils.getScreenWidth(context);
		recordedPlayer.getLayoutParams().height = height;
		recordedPlayer.setUp(videoPath, 1, "");
		recordedPlayer.startButton.performClick();
	}

	/**
	 * Sets up and autoplays the published answer video, doing nothing when there is no answer. On
	 * a 1080 px screen a 720x1280 answer gives a container height of 1080 * 1280 / 720 = 1920;
	 * without a size it falls back to 16:9, 1080 * 9 / 16 = 607.
	 */
	private void bindAnswer () {
		if (question.answer != null) {
			ViewGroup.LayoutParams lp = uploadedContainer.getLayoutParams();
			if (question.answer.height > 0 && question.answer.width > 0) {
				// Multiplying by 1F makes the ratio float arithmetic; integer division would
				// truncate 1280 / 720 to 1.
				lp.height = (int) (mScreenWidth * question.answer.height * 1F / question.answer.width);
			} else {
				lp.height = DensityUtils.getScreenWidth(context) * 9 / 16;
			}
			// The HLS playlist (m3u8) is preferred, and the plain file URL is the fallback.
			String videoUrl = TextUtils.isEmpty(question.answer.v_m3u8) ? question.answer.v_normal : question.answer.v_m3u8;
			uploadedPlayer.setUp(videoUrl, 1, question.title);
			uploadedPlayer.startButton.performClick();
		}
	}

	/**
	 * Checks the asker before the asked user, so a user who is both gets role 2; without a
	 * question or without a match the result is 0.
	 */
	private int resolveRole () {
		if (question != null) {
			if (question.user_id == accountManager.loginUserId()) {
				return 2;
			} else if (question.to_user_id == accountManager.loginUserId()) {
				return 1;
			}
		}
		return 0;
	}

	@Override
	protected void initEvents () {

		// Comment rows start with no data and are filled through showComments.
		commentAdapter = new RecyclerHeaderFooterAdapter<CommentBean>(getActivity(), null) {
			@Override
			public int getItemLayoutId (int viewType) {
				return R.layout.question_comment;
			}

			@Override
			public void bindData (BaseViewHolder holder, final int position, final CommentBean data) {
				InstrumentedDraweeView avatarView = (InstrumentedDraweeView) holder.findView(R.id.user_avatar);
				TextView nameView = (TextView) holder.findView(R.id.user_name);
				RatingBar rateBar = (RatingBar) holder.findView(R.id.user_rate);
				TextView timeView = (TextView) holder.findView(R.id.user_time);
				TextView descView = (TextView) holder.findView(R.id.user_desc);
				descView.setText(data.content);
				timeView.setText(DateUtil.friendlyTime(data.create_time));
				rateBar.setRating(data.star);
				nameView.setText(data.user.nickname);
				PFFrescoUtils.loadVectorFromAttachment(data.user.portrait, avatarView, getActivity());

				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						startActivity(PersonalInfoActivity.buildIntent(QuestionAnswerActivity.this, data.user_id, data.user.nickname));
					}
				});
			}
		};
		commentAdapter.showHeader(commentHeader);

		LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		commentList.setAutoLayoutManager(lm).setAutoHasFixedSize(true).setAutoAdapter(commentAdapter);

		// Paging runs only for finished questions (status 4); the footer shows while a page loads
		// and hideLoading removes it.
		commentList.setOnLoadMoreListener(new AutoLoadMoreRecyclerView.OnLoadMoreListener() {
			@Override
			public void loadMore () {
				if (status == 4) {
					commentAdapter.showFooter();
					presenter.loadComments(questionId);
				}
			}
		});
		// Created after the adapter exists because the presenter's callbacks write into it.
		presenter = new QuestionAnswerPresenter(this);
		presenter.extraParams = attach;
		// Each pull reloads the question by the static questionId.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh () {
				presenter.loadQuestion(questionId);
			}
		});
		refreshLayout.autoRefresh();
	}

	/**
	 * Main callback after loadQuestion. Status and role must be derived before updateViewState and
	 * bindQuestion, which read them. Refresh is then disabled, so a swipe no longer reloads the
	 * header.
	 */
	@Override
	public void showPurchaseOptions (QuestionBean question, PFGoodsBuyActivity.Options options) {
		refreshLayout.setRefreshing(false);
		refreshLayout.setEnabled(false);
		this.question = question;
		purchaseOptions = options;
		status = parseStatus(question.status);
		role = resolveRole();
		updateViewState();
		bindQuestion();
		// The share button appears only when the question has a share link; onRightClicked uses
		// the same link.
		if (question.share_link != null && question.share_link.length() > 0) {
			PFHeader header = (PFHeader) findActivityView(R.id.question_header);
			header.getmRightBtn().setVisibility(View.VISIBLE);
			header.getmRightBtn().setText("");
			header.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_dynamic_share, 0);
		}

		if (status == 4 || status == 3) {
			if (this.question.answer != null) {
				// For an answered question the purchase overlay is sized to the video's aspect
				// ratio at full screen width (width 1080 with a 720x1280 answer gives 1920), and
				// the cover loads at half that size.
				ScreenUtils.init(this);
				int width = ScreenUtils.getScreenWidth();
				int height = (int) (width * ((float) this.question.answer.height / (float) this.question.answer.width));
				purchaseLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
				showAnswerImage(question, width, height);
			}
		}

		// Both optional sections start hidden; the branches below show what applies.
		imagesLayout.setVisibility(View.GONE);
		purchaseLayout.setVisibility(View.GONE);

		if (status == 4 || status == 3) {
			// visitor_purchased is numeric text, and an empty or non-positive value means this
			// user has not bought the answer; Integer.valueOf throws NumberFormatException on
			// non-numeric text.
			if (TextUtils.isEmpty(this.question.visitor_purchased) || Integer.valueOf(this.question.visitor_purchased) <= 0) {
				presenter.reloadComments(questionId);
				purchaseLayout.setVisibility(View.VISIBLE);
				String text = "支付 <font color='" + getResources().getColor(R.color.orange_price) + "' > ¥" + this.question.price + "</font> 即可观看视频哦!";
				priceText.setText(Html.fromHtml(text));
				TextView button = (TextView) findViewById(R.id.purchase_button);
				String priceValue = String.valueOf(this.question.price);
				String priceString = "<font color='" + getResources().getColor(R.color.orange_price) + "' >" + "￥" + priceValue + "</font>";

				// vip_free "1" adds member-free wording to the price. Otherwise a discount
				// strictly between 0 and 1 multiplies the price: 10 at 0.8 shows "8.00". Both
				// cases turn priceText into a link to the membership info.
				if (this.question.vip_free != null && this.question.vip_free.equalsIgnoreCase("1")) {
					priceString = "<font color='" + getResources().getColor(R.color.orange_price) + "' >" + "￥" + priceValue + "/会员免费" + "</font>";
					priceText.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员</font>"));
					priceText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick (View v) {
							CommonUtils2.openVipInfo(context);
						}
					});
					priceText.setVisibility(View.VISIBLE);
				} else if (this.question.vip_discount != null && Double.valueOf(this.question.vip_discount) > 0 && Double.valueOf(this.question.vip_discount) < 1) {
					float afterDiscount = Double.valueOf(priceValue).floatValue() * Double.valueOf(this.question.vip_discount).floatValue();
					if (afterDiscount > 0) {
						priceString = "<font color='" + getResources().getColor(R.color.orange_price) + "' >" + "￥" + priceValue + "/会员￥" + String.format("%.2f", afterDiscount) + "</font>";
					}
					priceText.setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员</font>"));
					priceText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick (View v) {
							CommonUtils2.openVipInfo(context);
						}
					});
					priceText.setVisibility(View.VISIBLE);
				}
				// The button shows its label on the first line and the colored price below. The
				// return skips bindAnswer and the comment-button logic, so an unpaid viewer gets
				// no playable video until showLoading runs after payment.
				button.setText(Html.fromHtml(String.format("%s%s", "购买本视频<br>", priceString)));
				return;
			} else {

				// A buyer sees the first answer image as a cover, with a count when there are
				// several.
				if (question.answer != null && !TextUtils.isEmpty(question.answer.imgs)) {
					imagesLayout.setVisibility(View.VISIBLE);
					String[] imgs = question.answer.imgs.split(",");
					DraweeLoader.loadImage(PFInterface.imageAttachmentUrl(imgs[0]), answerImageCover);
					if (imgs.length > 1) {
						imageNumView.setVisibility(View.VISIBLE);
						imageNumView.setText(String.format("%s", imgs.length));
					} else {
						imageNumView.setVisibility(View.GONE);
					}

				} else {
					imagesLayout.setVisibility(View.GONE);
				}
			}
		}
		// Reached for unanswered questions and for answered ones this user has bought, so the
		// answer video is set up only here or in showLoading.
		bindAnswer();
		presenter.reloadComments(questionId);
		// The rate button goes to buyers who did not ask the question; showComment hides it again
		// once they have commented.
		if (!TextUtils.isEmpty(this.question.visitor_purchased) && Integer.valueOf(this.question.visitor_purchased) > 0 && this.question.user_id != accountManager.loginUserId()) {
			userCommentButton.setVisibility(View.VISIBLE);
		} else {
			userCommentButton.setVisibility(View.GONE);
		}
	}

	// 0: paid or unknown, 3: accepted, 4: finished, 5: rejected or canceled
	private int parseStatus (String status) {
		// Comparisons ignore case; a null, empty or unrecognized status falls through to 0, the
		// same as PAID.
		if (!TextUtils.isEmpty(status)) {
			if (status.equalsIgnoreCase("PAID")) {
				return 0;
			}
			if (status.equalsIgnoreCase("ACCEPTED")) {
				return 3;
			}
			if (status.equalsIgnoreCase("REJECTED") || status.equalsIgnoreCase("CANCELED")) {
				return 5;
			}

			if (status.equalsIgnoreCase("FINISHED")) {
				return 4;
			}
		}
		return 0;
	}

	@Override
	public void showAllLoaded () {
		// Marks the answer as published, closes the progress dialog and reloads the question, so
		// the header reflects the server state.
		status = 3;
		updateViewState();
		dismissLoadingDialog();
		presenter.loadQuestion(questionId);
	}

	@Override
	public void showPrice (double persent) {
		Log.i("persent", "p:" + persent);
		// Progress from 0 to 1 is shown as a percentage capped at 99: 0.4567 shows "45.67%", and
		// 1.0 shows "99.00%".
		double p = Math.min(persent * 100, 99.0d);
		String persentS = String.format("%.2f", p) + "%";
		showLoadingDialog(persentS);
	}

	@Override
	public void finishLoadMore () {
		dismissLoadingDialog();
		// Status 5 shows the canceled section, filled from the reason and feedback stored by
		// submitCancel.
		status = 5;
		updateViewState();
	}

	@Override
	public Activity getActivity () {
		return this;
	}

	@Override
	public void onUserComment (CommentBean userComment) {
		// The rating section stays hidden while the question is pending for the asked user (status
		// 0 or 1) or for the asker (status 0). Otherwise it shows the teacher's stars, price and
		// buyer count, plus the asker's own comment when one exists.
		if ((this.status == 0 || this.status == 1) && this.role == 1 || (this.status == 0 && this.role == 2)) {
			findHeaderView(R.id.question_comments_layout).setVisibility(View.GONE);
		} else {
			commentLayout.setVisibility(View.GONE);
			findHeaderView(R.id.question_comments_layout).setVisibility(View.VISIBLE);
			findHeaderView(R.id.ll_owner_comment).setVisibility(View.GONE);
			RatingBar teacherRate = (RatingBar) findHeaderView(R.id.teacher_rate);
			TextView helpNum = (TextView) findHeaderView(R.id.teacher_help_num);
			TextView rateNum = (TextView) findHeaderView(R.id.teacher_rate_num);
			TextView price = (TextView) findHeaderView(R.id.question_usercomment_layout_price);
			teacherRate.setRating(question.star);
			rateNum.setText("" + question.star);
			price.setText("￥" + NumberFormatUtil.formatAmountFixed(question.price));
			helpNum.setText(question.purchased + "人购买");
			if (userComment != null) {
				findHeaderView(R.id.ll_owner_comment).setVisibility(View.VISIBLE);
				InstrumentedDraweeView avatarView = (InstrumentedDraweeView) findHeaderView(R.id.user_avatar);
				TextView nameView = (TextView) findHeaderView(R.id.user_name);
				TagListView tagListView = (TagListView) findHeaderView(R.id.user_tag);
				RatingBar rateBar = (RatingBar) findHeaderView(R.id.user_rate);
				TextView timeView = (TextView) findHeaderView(R.id.user_time);
				TextView descView = (TextView) findHeaderView(R.id.user_desc);
				descView.setText(userComment.content);
				timeView.setText(DateUtil.friendlyTime(userComment.create_time));
				rateBar.setRating(userComment.star);
				// The asker's comment is marked with a badge tag so it stands apart from buyer
				// comments in the list.
				tagListView.setTagViewBackgroundRes(R.drawable.token_vip);
				tagListView.setString(new String[]{"发起者"});
				nameView.setText(userComment.user.nickname);
				PFFrescoUtils.loadVectorFromAttachment(userComment.user.portrait, avatarView, this);
				avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick (View v) {
						startActivity(PersonalInfoActivity.buildIntent(QuestionAnswerActivity.this, userComment.user_id, userComment.user.nickname));
					}
				});
			} else {
				// Without an existing comment, the inline rating form appears only to the
				// logged-in asker.
				if (accountManager.isUserLogined() && role == 2 && question.user_id == accountManager.loginUserId()) {
					commentLayout.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	@Override
	public void showComments (ArrayList<CommentBean> data) {
		commentAdapter.setData(data);
		commentList.notifyMoreLoaded();
	}

	public void checkImageDetail (View view) {
		// Opens a popup of every answer image from the first; nothing happens without answer
		// images.
		if (question.answer != null && !TextUtils.isEmpty(question.answer.imgs)) {
			String[] imgs = question.answer.imgs.split(",");
			PictureDetailPopupWindow pictureWindow = new PictureDetailPopupWindow
					(QuestionAnswerActivity.this, CommonUtils2.buildImageUrls(imgs));
			pictureWindow.showPage(0);
			pictureWindow.show();
		}

	}

	public void scanModeOn (View view) {
		// Opens scan mode with the answer images and one media source, in this order of
		// preference: HLS video, then plain video, then audio, then none. At most one of the video
		// and audio URLs is set.
		if (question.answer != null && !TextUtils.isEmpty(question.answer.imgs)) {
			Intent intent = new Intent(context, QuestionScanModeActivity.class);
			MediaDataEntity entity = new MediaDataEntity();
			entity.setMode(MediaDataEntity.Mode.SCAN);
			entity.setUnLocked(true);
			entity.setCoverUrl(question.answer.img_url);
			entity.setTitle(question.title);
			if (!TextUtils.isEmpty(question.answer.v_m3u8)) {
				entity.setVideoUrl(question.answer.v_m3u8);
				entity.setAudioUrl(null);
			} else if (!TextUtils.isEmpty(question.answer.v_normal)) {
				entity.setVideoUrl(question.answer.v_normal);
				entity.setAudioUrl(null);
			} else if (!TextUtils.isEmpty(question.answer.a_normal)) {
				entity.setVideoUrl(null);
				entity.setAudioUrl(question.answer.a_normal);
			} else {
				entity.setVideoUrl(null);
				entity.setAudioUrl(null);
			}
			intent.putExtra("mediaData", entity);
			intent.putExtra("images", CommonUtils2.buildImageUrls(question.answer.imgs.split(",")));
			startActivity(intent);
		}
	}

	@Override
	public void showCommend (CommendBean data) {

		// A null or empty recommendation list hides both the grid and its divider.
		if (data.datas == null || data.datas.size() <= 0) {
			recommendRecycler.setVisibility(View.GONE);
			recommendDivide.setVisibility(View.GONE);
			return;
		}

		recommendDivide.setVisibility(View.VISIBLE);
		recommendRecycler.setVisibility(View.VISIBLE);
		ArrayList<SectionBean> list = new ArrayList<>();
		list.addAll(data.datas);
		recommendAdapter.setData(SectionListHelper.buildSections(context, list, true));

	}

	@Override
	public void hideLoading () {
		// Removes the footer shown by loadMore before the list is told that loading is over.
		if (commentAdapter.isShowFooter()) {
			commentAdapter.hideFooter();
		}
		commentList.notifyAllLoaded();
	}

	public void showCancel (View view) {
		// Reveals the reason picker below the cancel button.
		View answer = findHeaderView(R.id.question_cancel_layout_animation);
		answer.setVisibility(View.VISIBLE);
	}

	/**
	 * Requires a reason tag to have been clicked, because selectedTag is read without a null
	 * check. Reason and feedback are copied into question before the request so the canceled
	 * section can show them afterwards.
	 */
	public void submitCancel (View view) {
		showLoadingDialog("加载中");
		EditText edit = (EditText) findHeaderView(R.id.question_cancel_edit);
		String reason = selectedTag.getText().toString();
		question.reason = reason;
		question.feedback = edit.getText().toString();
		presenter.rejectQuestion(questionId, reason, edit.getText().toString());
	}

	public void startRecord (View view) {
		// Set before opening the recorder, and reset only in onDestroy.
		recording = true;
		startActivity(MediaRecorderActivity.class);
	}

	/**
	 * Previous ids are cleared first. With images chosen, the uploads run in a chain and the video
	 * request starts from the last image's callback; without images the video goes up at once with
	 * an empty id list.
	 */
	public void startPublish (View view) {
		showLoadingDialog("上传中...");
		uploadedIds.clear();
		if (imagePaths != null && imagePaths.size() > 0) {
			uploadImage(0);
		} else {
			presenter.uploadVideoAnswer(questionId, videoPath, uploadedIds);
		}
	}

	/**
	 * Uploads imagePaths[index] with a fresh token and the JPEG type, then chains to the next
	 * index from the completion handler, so uploads run strictly one after another. A failed
	 * upload adds no id but does not stop the chain: with 3 images where the second fails,
	 * uploadVideoAnswer receives 2 ids.
	 */
	private void uploadImage (final int index) {
		final String path = imagePaths.get(index);
		UploadManager uploadManager = CommonUtils2.createUploadManager(context);
		UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
		uploadManager.put(path, null, QiniuTokenProvider.getImageUploadToken(), new UpCompletionHandler() {
			@Override
			public void complete (String key, ResponseInfo r, JSONObject response) {
				if (r.isOK()) {
					uploadedIds.add(response.optString("id"));
				}
				if (index < imagePaths.size() - 1) {
					uploadImage(index + 1);
				} else {
					presenter.uploadVideoAnswer(questionId, videoPath, uploadedIds);
				}
			}
		}, options);
	}

	public void onAnswerComment (View view) {
		// Submits the inline form with the current user id; the reply comes back through
		// onAnswerComment(CommentBean).
		presenter.submitComment(question.id, accountManager.loginUserId(), answerComment.getText().toString(), answerRating.getRating());
	}

	@Override
	public void onAnswerComment (CommentBean userComment) {
		// Closes the dialog if one was shown. For the asker the returned comment goes straight
		// into the header; for other users the comment list is reloaded.
		if (commentDialog != null) {
			commentDialog.dismiss();
		}
		if (role == 2) {
			onUserComment(userComment);
		} else {
			presenter.reloadComments(questionId);
		}
	}

	@Override
	public void onLeftClicked () {
		onBackPressed();
	}

	@Override
	public void onRightClicked () {
		// Created on first use; nothing is shared without a share link.
		if (share == null) {
			share = new PFShare(this);
		}
		if (question != null && !TextUtils.isEmpty(question.share_link)) {
			share.share(question.share_link);
		}
	}

	public void onPurchase (View view) {
		// Logged-out users are sent to phone login with request code 10 and stop here; otherwise
		// the presenter orders the question and answers with showMessage and the order id.
		if (!accountManager.isUserLogined()) {
			Intent i = new Intent(getActivity(), PFPhoneLoginActivity.class);
			((Activity) getActivity()).startActivityForResult(i, 10);
			return;
		}
		presenter.orderQuestion(question.id);
	}

	/**
	 * Runs after a successful payment, from the presenter or the WeChat broadcast, and needs
	 * question loaded. It closes the pay dialog, removes the overlay, shows the rate button to
	 * non-askers and starts the answer video.
	 */
	@Override
	public void showLoading () {
		if (payDialog != null) {
			payDialog.dismiss();
		}
		purchaseLayout.setVisibility(View.GONE);
		if (question.user_id != accountManager.loginUserId()) {
			userCommentButton.setVisibility(View.VISIBLE);
		} else {
			userCommentButton.setVisibility(View.GONE);
		}

		bindAnswer();
	}

	/**
	 * Builds the pay dialog for the given order id. A tap dispatches on pay_channel: alipay and
	 * wxpay start an external payer that reports to the presenter, CASH_RMB pays from the balance
	 * through the presenter, and any other channel does nothing.
	 */
	@Override
	public void showMessage (final String id) {
		payDialog = new AlertDialog.Builder(getActivity()).create();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_question_pay, null);
		payDialog.setView(view);
		HtmlView tipsView = (HtmlView) view.findViewById(R.id.pay_tips);
		if (!TextUtils.isEmpty(purchaseOptions.payTips)) {
			// payTips arrives HTML-escaped, so unescaping turns "&lt;b&gt;" back into <b> before
			// HtmlView renders it.
			String tips = StringEscapeUtils.unescapeHtml4(purchaseOptions.payTips);
			tipsView.loadHtml("<div>" + tips + "</div>");
			tipsView.setVisibility(View.VISIBLE);
		} else {
			tipsView.setVisibility(View.GONE);
		}
		PayAdapter adapter = new PayAdapter();
		ListView list = (ListView) view.findViewById(R.id.pay_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long rowId) {
				PFGoodsBuyActivity.PayOptions option = purchaseOptions.payOptions.get(position);
				Log.i("onItemClick", "onItemClick -> " + position + " " + option.title);
				PFInsertCoinActivity.Bean bean = new PFInsertCoinActivity.Bean();
				bean.id = id;
				if (option.pay_channel.equals("alipay")) {
					String url = PFInterface.questionAlipayPayUrl();
					PFPayer payer = new PFPayer.PFPayerTradeAlipay(QuestionAnswerActivity.this, bean, url);
					payer.setListener(presenter);
					payer.startPay();
				} else if (option.pay_channel.equals("wxpay")) {
					String url = PFInterface.questionWXPayUrl();
					PFPayer payer = new PFPayer.PFPayerTradeWeichat(QuestionAnswerActivity.this, bean, url);
					payer.setListener(presenter);
					payer.startPay();
				} else if (option.pay_channel.equals("CASH_RMB")) {
					presenter.payQuestion(bean.id);
				}
			}
		});
		payDialog.show();
		// Called after show so the list is measured to fit all its rows inside the dialog.
		CommonUtils2.fitListViewHeight(list);
	}

	@Override
	public void onCheckedChanged (RadioGroup group, int checkedId) {
		// Choosing a reason reveals the feedback field and the submit button, both for radio
		// buttons and for tags below.
		findHeaderView(R.id.question_cancel_edit).setVisibility(View.VISIBLE);
		findHeaderView(R.id.question_cancel_submit).setVisibility(View.VISIBLE);
	}

	@Override
	public void onTagCheckedChanged (TagView tag, Tag origin) {
		findHeaderView(R.id.question_cancel_edit).setVisibility(View.VISIBLE);
		findHeaderView(R.id.question_cancel_submit).setVisibility(View.VISIBLE);
	}

	@Override
	public void onTagClick (TagView tag, Tag origin) {
		// Single choice: the previous tag is unchecked before the new one is checked and stored
		// for submitCancel.
		if (selectedTag != null) {
			selectedTag.setChecked(false);
		}
		selectedTag = tag;
		selectedTag.setChecked(true);
	}

	public void onUserComment (View view) {
		showCommentDialog();
	}

	public void showCommentDialog () {
		// A new dialog is built on each call; its button hands the rating and text to
		// submitRatingComment, and onAnswerComment closes it.
		commentDialog = new AlertDialog.Builder(getActivity()).create();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_question_comment_dialog, null);
		commentDialog.setView(view);
		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingbar);
		final EditText commentEdit = (EditText) view.findViewById(R.id.answer_comment);
		Button commentButton = (Button) view.findViewById(R.id.comment_button);
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				float ratingValue = ratingBar.getRating();
				String commentValue = commentEdit.getText().toString();
				submitRatingComment(ratingValue, commentValue);
			}
		});
		commentDialog.show();
	}

	public void submitRatingComment (float ratingValue, String commentValue) {
		// Same login gate as onPurchase, with request code 10; the reply arrives through
		// onAnswerComment(CommentBean).
		if (!accountManager.isUserLogined()) {
			Intent i = new Intent(getActivity(), PFPhoneLoginActivity.class);
			getActivity().startActivityForResult(i, 10);
			return;
		}
		presenter.submitComment(question.id, accountManager.loginUserId(), commentValue, ratingValue);
	}

	@Override
	public void showComment (CommentBean userComment) {
		//如果未评论、已购买，且不是当前用户的提问，显示评论按钮
		if (userComment == null && question != null && !TextUtils.isEmpty(question.visitor_purchased) && Integer.valueOf(question.visitor_purchased) > 0 && question.user_id != accountManager.loginUserId()) {
			userCommentButton.setVisibility(View.VISIBLE);
		} else {
			userCommentButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the four actions registered in onCreate.
	 */
	private class QuestionAnswerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			switch (intent.getAction()) {
				case "NOTIFICATION_PHOTO_DELETE":
					// Removes the same index from both lists. When the count falls from 10 to 9
					// the placeholder returns at the end, since it was dropped at ten. A missing
					// index, which defaults to -1, or an out-of-range one is ignored.
					int position = intent.getIntExtra("index", -1);
					if (position != -1 && position < imagePaths.size()) {
						imagePaths.remove(position);
						imageEntities.remove(position);
						if (imagePaths.size() == 9) {
							imageEntities.add(addImageEntity);
						}
						imageAdapter.notifyDataSetChanged();
						imageTipsView.setText(String.format("可选：添加图片（%s/10）", imagePaths.size()));
					}
					break;
				case "wechat_pay_success":
					// A WeChat payment reported by broadcast takes the same path as a payment
					// confirmed by the presenter.
					showLoading();
					break;
				case "NOTIFICATION_USER_LOG_IN":
					// Logging in or out changes the role and the purchase state, so the whole
					// question is reloaded.
					presenter.loadQuestion(questionId);
					break;
				case "NOTIFICATION_USER_LOG_OUT":
					presenter.loadQuestion(questionId);
					break;
			}
		}
	}

	/**
	 * Loads the answer cover into the uploaded player's thumbnail with a size parameter at half
	 * the given dimensions, appended with '&': 1080x1920 adds "&size=540x960". Without an answer
	 * or image URL the thumbnail is left as is.
	 */
	public void showAnswerImage (final QuestionBean question, int screenWidth, int screenHeight) {
		if (question.answer != null && question.answer.img_url != null) {
			String answerImage = question.answer.img_url + String.format("&size=%dx%d", screenWidth / 2, screenHeight / 2);
			imageLoader.displayImage(answerImage, uploadedPlayer.thumbImageView, MusicApplication.imageOptions);
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful picker results are handled; each chosen file is compressed on the shared
		// executor.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 233: {
					ArrayList<String> paths = data.getStringArrayListExtra("paths");
					if (paths != null && paths.size() > 0) {
						for (int index = 0; index < paths.size(); index++) {
							Uri uri = Uri.fromFile(new File(paths.get(index)));
							putAsyncTask(new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
								@Override
								public void onResult (BitmapCompressTask.CompressBean bean) {
									if (!TextUtils.isEmpty(bean.path)) {
										String path = bean.path;
										// Each finished compression inserts at the front of both
										// lists, so they stay aligned and the placeholder stays
										// last; the order follows task completion. Results with an
										// empty path are skipped.
										imagePaths.add(0, path);
										ImageEntity entity = new ImageEntity();
										entity.setCanDelete(true);
										entity.setUrl(path);
										imageEntities.add(0, entity);
										// At ten images the placeholder is removed so the grid
										// offers no further picks.
										if (imagePaths.size() >= 10) {
											imageEntities.remove(addImageEntity);
										}
										imageAdapter.notifyDataSetChanged();
										imageTipsView.setText(String.format("可选：添加图片（%s/10）", imagePaths.size()));
									}
								}
							}).executeOnExecutor(MusicApplication.executor, uri));
						}
					}
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Lists the pay options read straight from purchaseOptions.payOptions. getItem returns null
	 * and getItemId returns 0, and the dialog's click handler looks options up by position
	 * instead.
	 */
	class PayAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public PayAdapter () {
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount () {
			return purchaseOptions.payOptions.size();
		}

		@Override
		public Object getItem (int position) {
			return null;
		}

		@Override
		public long getItemId (int position) {
			return 0;
		}

		@Override
		public View getView (int position, View view, ViewGroup parent) {

			// A row view passed back by the list is reused, and only its contents are rebound.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item_question_pay, null);
			}

			InstrumentedDraweeView icon = (InstrumentedDraweeView) view.findViewById(R.id.pay_icon);
			TextView text = (TextView) view.findViewById(R.id.pay_name);

			PFGoodsBuyActivity.PayOptions data = purchaseOptions.payOptions.get(position);
			// The icon field must hold a numeric attachment id as text, or Integer.valueOf throws
			// NumberFormatException; the image is requested as a dp_20 square.
			int resId = Integer.valueOf(data.icon);
			int w = (int) getActivity().getResources().getDimension(R.dimen.dp_20);
			Uri uri = Uri.parse(PFInterface.imageAttachmentUrl(resId, new PFInterface.Size(w, w)));

			ImageRequest request = ImageRequestBuilder
					.newBuilderWithSource(uri)
					.build();

			// Passing the old controller lets Fresco reuse it when the row is rebound, and the
			// icon's own listener keeps receiving load events.
			DraweeController controller = Fresco.newDraweeControllerBuilder()
					.setImageRequest(request)
					.setOldController(icon.getController())
					.setControllerListener(icon.getListener())
					.setAutoPlayAnimations(true)
					.build();

			icon.setController(controller);

			text.setText(data.title);

			// A balance row without a title shows the user's RMB balance in its place.
			if (data.pay_channel.equals("CASH_RMB") && data.title.length() <= 0) {
				text.setText("余额: " + accountManager.userPropertyRMB());
			}
			return view;
		}

	}

}
