/*
 * Drives the catalog tab of a lesson album screen hosted inside a LessonCreationFragment. It reads
 * the album, the slice list, the recommendations and the player views from that parent and writes
 * the rendered state back into them. refreshUI is the hub: from the parent's current album it
 * works out pricing, the discount countdown, membership tags, the buy-or-practice button, the
 * media given to the player, the follow state and the topic feed. Practice packages are queued by
 * prepareTrainList and fetched one at a time through the system DownloadManager. Each is unzipped
 * in onDownloadComplete, and the last one opens a web practice screen. Buying goes through an
 * order request, a pay-option dialog and either an external payer or a balance request, and each
 * path ends in a delayed parent refresh.
 */
package com.jalritec.ychmusic.activity.creation.detail;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFPayer;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.model.DynamicTopicBean;
import com.jalritec.model.LessonSliceEntity;
import com.jalritec.model.MediaDataEntity;
import com.jalritec.model.SectionBean;
import com.jalritec.model.TrainEntity;
import com.jalritec.model.UserBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ui.customview.TextViewBorder;
import com.jalritec.util.PrepayUtils;
import com.jalritec.util.DateFormats;
import com.jalritec.util.FileUtils2;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.SectionListHelper;
import com.jalritec.util.CommonUtils2;
import com.jalritec.view.SrlRecyclerView;
import com.jalritec.view.TimeTextView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity3.lessons.LessonDynamicActivity;
import com.jalritec.ychmusic.activity3.lessons.PracticeWebActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.jalritec.ychmusic.adapter.RecyclerHeaderFooterAdapter;
import com.jalritec.ychmusic.adapter.DynamicTopicAdapter;
import com.jalritec.ychmusic.adapter.LessonCreationAdapter;
import com.jalritec.ychmusic.adapter.OnItemClickListener2;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.sina.weibo.sdk.utils.MD5;
import com.yixia.camera.demo.utils.ZipUtils;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Keeps only view references, download bookkeeping and payment state. The album, its slice list,
 * the player and most top-level views belong to the parent fragment, so every method here assumes
 * getParentFragment() returned a LessonCreationFragment that already holds the loaded data.
 */
@Deprecated
public class LessonCatalogFragment extends BaseFragment {
    private AccountInfoManager accountManager;
    /**
     * True when a user is logged in and their id equals the album owner's id parsed as an integer.
     * Every refreshUI recomputes it, and it feeds both the content-access check and the follow
     * button.
     */
    private boolean isOwner;
    private LessonCreationFragment parentFragment;
    /**
     * Backing list of actionAdapter. refreshUI clears and refills this same instance, so the
     * adapter never needs a new list reference.
     */
    private List<DynamicTopicBean> actionList;

    //概述
    private RelativeLayout summaryLayout;
    private ImageView summaryCloseButton;
    private TextView summaryTitleText;
    private TextView summaryDifficultyText;
    private RelativeLayout summaryProgressLayout;
    private ProgressBar summaryProgressBar;
    private TextView summaryDescriptionText;
    //内容
    private LinearLayout contentLayout;
    /**
     * Pull-to-refresh list whose first row is headerView, followed by the topic items from
     * actionList.
     */
    private SrlRecyclerView<DynamicTopicBean> refreshList;
    private DynamicTopicAdapter actionAdapter;

    public LessonCatalogFragment() {

    }

    /**
     * The arguments bundle stays empty, because the fragment takes all of its data from the parent
     * rather than from its arguments.
     */
    public static LessonCatalogFragment newInstance() {
        Bundle args = new Bundle();
        LessonCatalogFragment fragment = new LessonCatalogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_catalog, container, false);
        return view;
    }

    @Override
    protected void initViews() {
        // Nothing is set up when the parent is missing or is not a LessonCreationFragment. In that
        // case every view field stays null, and later calls such as refreshUI from the parent
        // would find no views.
        parentFragment = (LessonCreationFragment) getParentFragment();
        if (null != parentFragment) {
            accountManager = AccountInfoManager.sharedManager();
            // Order matters here. initHeaderViews must run before initContentViews, because the
            // topic adapter attaches headerView as its header. initTrainDirs must run before
            // refreshUI, because refreshUI can call prepareTrainList, which fills trainList and
            // builds paths from both train directories.
            initHeaderViews();
            initContentViews();
            initSummaryViews();
            initTrainDirs();
            refreshUI();
        }
    }

    @Override
    protected void initEvents() {

    }

    @Override
    protected void init() {

    }

    public SrlRecyclerView<DynamicTopicBean> getRefreshList() {
        return refreshList;
    }

    private void initSummaryViews() {
        summaryLayout = (RelativeLayout) findViewById(R.id.rl_summary);
        // The empty listener makes the summary overlay clickable, so taps on it are consumed
        // instead of reaching the views underneath. Only the close button hides it again, and
        // summaryButton in the header shows it.
        summaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        summaryCloseButton = (ImageView) findViewById(R.id.iv_summary_close);
        summaryCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryLayout.setVisibility(View.GONE);
            }
        });
        summaryTitleText = (TextView) findViewById(R.id.tv_summary_title);
        summaryDifficultyText = (TextView) findViewById(R.id.tv_summary_difficulty);
        summaryProgressLayout = (RelativeLayout) findViewById(R.id.rl_summary_progress);
        summaryProgressBar = (ProgressBar) findViewById(R.id.pb_summary_progress);
        summaryDescriptionText = (TextView) findViewById(R.id.tv_summary_description);
    }

    private void initContentViews() {
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        // The list is created in code and added into contentLayout at the end of this method,
        // instead of being inflated from the layout.
        refreshList = new SrlRecyclerView<DynamicTopicBean>(mContext, false);
        refreshList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        actionList = new ArrayList<>();
        actionAdapter = new DynamicTopicAdapter(mActivity, actionList, true);
        // headerView is already inflated by initHeaderViews at this point, so the header and the
        // topic rows scroll together in one list.
        actionAdapter.showHeader(headerView);
        refreshList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        refreshList.getRV().addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext).colorResId(R.color.rgb_240_240_240).build());
        refreshList.setAdapter(actionAdapter);
        refreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only asks the parent to reload. The list itself does not change here; it
                // changes when refreshUI refills actionList.
                parentFragment.refreshData();
            }
        });

        contentLayout.addView(refreshList);
    }

    private LinearLayout middleTipsLayout;
    private TextView middleTipsText;
    private HtmlView middleTipsHtml;
    private ImageView subscribeButton;
    private TextView titleText;
    private TextView currentPriceText;
    private TextView originalPriceText;
    private TextViewBorder tagText;
    private TimeTextView countDownText;
    private RelativeLayout lessonLayout;
    private TextView lessonCountText;
    private TextView summaryButton;
    private RecyclerView lessonRecycler;
    private LessonCreationAdapter lessonAdapter;
    private LinearLayout recommendLayout;
    private RecyclerView recommendRecycler;
    private RecyclerHeaderFooterAdapter<SectionBean.NearbyBean> recommendAdapter;
    private RelativeLayout dynamicTitleLayout;
    private TextView dynamicTitleText;
    private TextView dynamicMoreText;
    private TextView emptyText;
    private View headerView;

    private void initHeaderViews() {
        // The header is inflated without a parent, because the topic adapter, not this layout,
        // decides where the header goes.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.header_lesson_catalog, null);
        middleTipsLayout = (LinearLayout) headerView.findViewById(R.id.ll_middle_tips);
        middleTipsText = (TextView) headerView.findViewById(R.id.tv_middle_tips);
        middleTipsHtml = (HtmlView) headerView.findViewById(R.id.hv_middle_tips);
        subscribeButton = (ImageView) headerView.findViewById(R.id.iv_subscribe);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state mirrors album.subscribed (refreshUI sets it from subscribed >
                // 0), so a selected button means the next tap unsubscribes.
                if (subscribeButton.isSelected()) {
                    unsubscribeAlbum();
                } else {
                    subscribeAlbum();
                }
            }
        });
        titleText = (TextView) headerView.findViewById(R.id.tv_title);
        currentPriceText = (TextView) headerView.findViewById(R.id.tv_current_price);
        originalPriceText = (TextView) headerView.findViewById(R.id.tv_original_price);
        // Adds the strike-through flag on top of the existing paint flags, so the original price
        // shows as crossed out next to the discounted one.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        tagText = (TextViewBorder) headerView.findViewById(R.id.tv_tag);
        countDownText = (TimeTextView) headerView.findViewById(R.id.tv_count_down);
        lessonLayout = (RelativeLayout) headerView.findViewById(R.id.rl_lesson);
        lessonCountText = (TextView) headerView.findViewById(R.id.tv_count);
        summaryButton = (TextView) headerView.findViewById(R.id.tv_summary);
        summaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                summaryLayout.setVisibility(View.VISIBLE);
            }
        });
        lessonRecycler = (RecyclerView) headerView.findViewById(R.id.rv_lesson);
        // Created here, before refreshUI first runs, because refreshUI clears and refills this
        // list on every call.
        trainSlices = new ArrayList<>();
        // The adapter shares the parent's slice list by reference. refreshUI rebuilds that list in
        // place and then notifies the adapter.
        lessonAdapter = new LessonCreationAdapter(mContext, parentFragment.getSlices());
        lessonAdapter.setOnItemClickListener(new OnItemClickListener2() {
            @Override
            public void onItemClick(View v, int pos) {
                // Ignores stale positions. A valid tap pauses playback, stores the new index in
                // album.selected, and lets refreshUI rebuild selection, title, access and player
                // media for that slice. For example, tapping position 2 of 5 slices marks slice 2
                // selected and binds its media.
                if (pos >= 0 && pos < parentFragment.getSlices().size()) {
                    parentFragment.getPlayer().pause();
                    parentFragment.getAlbum().selected = pos;
                    refreshUI();
                }
            }

            @Override
            public void onItemLongClick(View v, int pos) {

            }
        });
        lessonRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        lessonRecycler.setHasFixedSize(true);
        lessonRecycler.setAdapter(lessonAdapter);
        recommendLayout = (LinearLayout) headerView.findViewById(R.id.ll_recommend);
        recommendRecycler = (RecyclerView) headerView.findViewById(R.id.rv_recommend);
        recommendAdapter = SectionListHelper.createSectionAdapter(mContext);
        // set item click listener
        recommendAdapter.setOnItemClickListener(SectionListHelper.createItemClickListener(mContext, recommendAdapter));
        recommendRecycler.setLayoutManager(SectionListHelper.createGridLayoutManager(mContext, recommendAdapter));
        recommendRecycler.setHasFixedSize(true);
        recommendRecycler.setAdapter(recommendAdapter);
        dynamicTitleLayout = (RelativeLayout) headerView.findViewById(R.id.rl_dynamic_title);
        dynamicTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full topic list only for a loaded album with a nonzero id. refreshUI
                // also turns this row's clickability off when there are no topics.
                if (null != parentFragment.getAlbum() && parentFragment.getAlbum().id != 0) {
                    startActivity(LessonDynamicActivity.newIntent(mContext, parentFragment.getAlbum().id));
                }
            }
        });
        dynamicTitleText = (TextView) headerView.findViewById(R.id.tv_dynamic_title);
        dynamicMoreText = (TextView) headerView.findViewById(R.id.tv_dynamic_more);
        emptyText = (TextView) headerView.findViewById(R.id.tv_empty);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The empty placeholder doubles as a shortcut into the parent's creation flow.
                parentFragment.startCreation();
            }
        });
    }

    /**
     * Id of the one DownloadManager request in flight. onDownloadComplete ignores completion
     * broadcasts for any other id, and each new enqueue overwrites this value.
     */
    private long downloadId;
    private File trainExternalDir;
    private File trainInternalDir;
    /**
     * Packages still to fetch, built by prepareTrainList in a fixed order: the album's training
     * app first, then each slice's training. trainIndex walks this list during a download run.
     */
    private List<TrainEntity> trainList;
    private int trainIndex;
    /**
     * Both counters are in bytes. The total covers only the packages queued in trainList, and the
     * downloaded count grows by each package's declared size as it is unzipped.
     */
    private long trainTotalSize;
    private long trainDownloadedSize;
    /**
     * Slices that carry a training package. It is rebuilt by refreshUI and passed to the practice
     * screen both as a list and as JSON.
     */
    private ArrayList<LessonSliceEntity> trainSlices;

    /**
     * Runs when the practice button is tapped. With packages missing, it locks the button and
     * starts the sequential download. With nothing missing, it opens practice at once, provided an
     * album is loaded.
     */
    private void onStartTrain() {
        if (trainList.size() > 0) {
            middleTipsText.setClickable(false);
            // The sizes are shown in megabytes. The long total is first divided by 1024 as an
            // integer, then divided as a float. For example, 5,767,168 bytes becomes 5632 and then
            // 5.50, showing 0M/5.50M.
            middleTipsText.setText(String.format("下载中 0M/%.2fM", trainTotalSize / 1024 / 1024.0F));
            trainIndex = 0;
            trainDownloadedSize = 0;
            downloadNextTrain();
        } else {
            if (null != parentFragment.getAlbum()) {
                startPractice();
            }
        }
    }

    /**
     * Processes trainList from trainIndex onward. When every entry is done, it restores the
     * button, empties the list and opens practice. Otherwise it either unzips a zip that is
     * already on disk and recurses to the next entry, or hands the entry to DownloadManager. In
     * the second case the chain resumes in onDownloadComplete.
     */
    private void downloadNextTrain() {
        if (trainIndex >= trainList.size()) {
            middleTipsText.setClickable(true);
            middleTipsText.setText("开始练习 GO");
            middleTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            trainList.clear();
            startPractice();
        } else {
            TrainEntity train = trainList.get(trainIndex);
            // A zip left over from an earlier download is reused. The old unzip folder is removed
            // first so no stale files mix in, and the zip is deleted once its contents are
            // extracted.
            if (train.getZipFile().exists()) {
                try {
                    FileUtils2.deleteFile(train.getUnzipFile(), true);
                    ZipUtils.UnZipFolder(train.getZipFile().getAbsolutePath(), train.getUnzipFile().getAbsolutePath());
                    FileUtils2.deleteFile(train.getZipFile(), false);
                    ++trainIndex;
                    trainDownloadedSize += train.getRes_size();
                    middleTipsText.setText(String.format("下载中 %.2fM/%.2fM",
                            trainDownloadedSize / 1024 / 1024.0F, trainTotalSize / 1024 / 1024.0F));
                    // This recursion runs once for each consecutive package whose zip is already
                    // present, all within the same call.
                    downloadNextTrain();
                } catch (Exception e) {
                    // If the local zip cannot be extracted, both the zip and any partial folder
                    // are removed and the package is downloaded again under the same file name.
                    e.printStackTrace();
                    FileUtils2.deleteFile(train.getZipFile(), false);
                    FileUtils2.deleteFile(train.getUnzipFile(), true);
                    DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // The download is hidden from the notification shade. Its destination is the
                    // app's external files dir, in a "train" subfolder, named after the MD5 hex of
                    // the URL plus ".zip". That is the same path prepareTrainList assigned as the
                    // zip file, which lets onDownloadComplete find it.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(train.getRes_url())).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN).setDestinationInExternalFilesDir(mContext, "train", String.format("%s.zip", MD5.hexdigest(train.getRes_url()))).setMimeType("application/zip");
                    downloadId = downloadManager.enqueue(request);
                }
            } else {
                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(train.getRes_url())).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN).setDestinationInExternalFilesDir(mContext, "train", String.format("%s.zip", MD5.hexdigest(train.getRes_url()))).setMimeType("application/zip");
                downloadId = downloadManager.enqueue(request);
            }
        }
    }

    /**
     * Needs album.training_app to have its unzip file set, which prepareTrainList does. The
     * practice page is index.html inside that extracted folder. The slices go to the web screen
     * both as objects and as a Gson JSON array typed as a list of LessonSliceEntity.
     */
    public void startPractice() {
        String slicesJson = new Gson().toJson(trainSlices, new TypeToken<List<LessonSliceEntity>>() {
        }.getType());
        // The path points into internal storage, under filesDir/train/<md5 of training app URL>.
        String url = String.format("%s/index.html", parentFragment.getAlbum().training_app.getUnzipFile().getAbsolutePath());
        startActivity(PracticeWebActivity.createIntent(mContext,Long.valueOf(parentFragment.getAlbum().id),parentFragment.getAlbum().title,trainSlices, url, slicesJson, 0));
    }

    private void initTrainDirs() {
        trainList = new ArrayList<>();
        //externalFilesDir
        trainExternalDir = mContext.getExternalFilesDir("train");
        //filesDir
        trainInternalDir = new File(String.format("%s/train", mContext.getFilesDir().getAbsoluteFile()));
    }

    /**
     * Recomputes which training packages still need fetching, and assigns every package its zip
     * and unzip paths from the MD5 hex of its resource URL. A package counts as present only when
     * its unzip folder exists. A leftover zip alone still queues it, and downloadNextTrain then
     * reuses that zip.
     */
    private void prepareTrainList() {
        trainList.clear();
        trainTotalSize = 0;
        if (null != parentFragment.getAlbum().training_app && !TextUtils.isEmpty(parentFragment.getAlbum().training_app.getRes_url())) {
            String key = MD5.hexdigest(parentFragment.getAlbum().training_app.getRes_url());
            parentFragment.getAlbum().training_app.setUnzipFile(new File(String.format("%s/%s", trainInternalDir, key)));
            parentFragment.getAlbum().training_app.setZipFile(new File(String.format("%s/%s.zip", trainExternalDir, key)));
            if (!parentFragment.getAlbum().training_app.getUnzipFile().exists()) {
                trainList.add(parentFragment.getAlbum().training_app);
                trainTotalSize += parentFragment.getAlbum().training_app.getRes_size();
            }
        }
        if (null != parentFragment.getAlbum().slices && parentFragment.getAlbum().slices.size() > 0) {
            for (LessonSliceEntity slice : parentFragment.getAlbum().slices) {
                if (null != slice.getTraining() && !TextUtils.isEmpty(slice.getTraining().getRes_url())) {
                    String key = MD5.hexdigest(slice.getTraining().getRes_url());
                    slice.getTraining().setUnzipFile(new File(String.format("%s/%s", trainInternalDir, key)));
                    // The slice's dir is set even when the package is already extracted, so the
                    // practice page can find every slice's content.
                    slice.setDir(slice.getTraining().getUnzipFile().getAbsolutePath());
                    slice.getTraining().setZipFile(new File(String.format("%s/%s.zip", trainExternalDir, key)));
                    if (!slice.getTraining().getUnzipFile().exists()) {
                        trainList.add(slice.getTraining());
                        trainTotalSize += slice.getTraining().getRes_size();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every album-dependent view from the parent's current album and recommendation data.
     * It must run after each data reload or selection change. When the album is null it only shows
     * an error toast, but the recommendation section below still runs on its own null check.
     */
    public void refreshUI() {
        if (null != parentFragment.getAlbum()) {
            subscribeButton.setSelected(parentFragment.getAlbum().subscribed > 0);
            // Clamps a negative selection to the first slice. Later code indexes the slice list
            // with this value, so it must also be below the slice count whenever slices exist.
            parentFragment.getAlbum().selected = parentFragment.getAlbum().selected < 0 ? 0 : parentFragment.getAlbum().selected;
            summaryTitleText.setText(String.format("名称：%s", parentFragment.getAlbum().title));
            if (TextUtils.isEmpty(parentFragment.getAlbum().difficulty_tag)) {
                summaryDifficultyText.setVisibility(View.GONE);
            } else {
                summaryDifficultyText.setVisibility(View.VISIBLE);
                summaryDifficultyText.setText(String.format("难度：%s", parentFragment.getAlbum().difficulty_tag));
            }
            // The album progress is scaled by 10 into the bar's integer progress. For example, a
            // progress of 7.5 sets 75.
            summaryProgressBar.setProgress((int) (parentFragment.getAlbum().progress * 10));
            if (TextUtils.isEmpty(parentFragment.getAlbum().description)) {
                summaryDescriptionText.setVisibility(View.GONE);
            } else {
                summaryDescriptionText.setVisibility(View.VISIBLE);
                summaryDescriptionText.setText(String.format("描述：%s", parentFragment.getAlbum().description));
            }
            titleText.setText(parentFragment.getAlbum().title);
            boolean purchased;
            float baseMoney = 0;
            if (!TextUtils.isEmpty(parentFragment.getAlbum().price)) {
                baseMoney = Float.parseFloat(parentFragment.getAlbum().price);
            }
            // price keeps the undiscounted album price. It feeds the member price and the
            // content-access check, while baseMoney may be discounted below.
            price = baseMoney;
            boolean vip;
            // Membership-free flags count only when the string is exactly "1", compared
            // case-insensitively. Empty or any other value means not free.
            if (!TextUtils.isEmpty(parentFragment.getAlbum().vip_free) && "1".equalsIgnoreCase(parentFragment.getAlbum().vip_free)) {
                vip = true;
            } else {
                vip = false;
            }
            boolean superVip;
            if (!TextUtils.isEmpty(parentFragment.getAlbum().super_vip_free) && "1".equalsIgnoreCase(parentFragment.getAlbum().super_vip_free)) {
                superVip = true;
            } else {
                superVip = false;
            }
            float vipDiscount = 0;
            if (!TextUtils.isEmpty(parentFragment.getAlbum().vip_discount)) {
                vipDiscount = Float.parseFloat(parentFragment.getAlbum().vip_discount);
            }
            float discount = 0;
            if (!TextUtils.isEmpty(parentFragment.getAlbum().discount)) {
                discount = Float.parseFloat(parentFragment.getAlbum().discount);
            }

            TimeTextView.OnCountDownListener listener = null;
            boolean hasDiscount = false;
            // A discount applies only as a fraction strictly between 0 and 1, for example 0.8. A
            // value of 0, 1 or anything outside that range hides the countdown and leaves the
            // price undiscounted.
            if (discount > 0 && discount < 1) {
                countDownText.setVisibility(View.VISIBLE);
                Date startDate = null;
                Date endDate = null;
                // A date that fails to parse stays null, so it is treated as if no date were
                // given.
                if (!TextUtils.isEmpty(parentFragment.getAlbum().disc_begin)) {
                    try {
                        startDate = DateFormats.DATE_FORMAT.parse(parentFragment.getAlbum().disc_begin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                long millis = 0;
                Date currentDate = new Date();
                String before = null;
                String after = null;
                if (!TextUtils.isEmpty(parentFragment.getAlbum().disc_end)) {
                    try {
                        endDate = DateFormats.DATE_FORMAT.parse(parentFragment.getAlbum().disc_end);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The discount is active with no dates, after the start when only a start is
                // given, before the end when only an end is given, and between the two when both
                // are given. Whenever it is active and the end is within a day, a countdown is
                // started; otherwise millis stays -1.
                if (null == startDate && null == endDate) {
                    millis = -1;
                    hasDiscount = true;
                } else if (null == startDate) {
                    if (currentDate.after(endDate)) {
                        millis = -1;
                    } else {
                        // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day. An end further away than
                        // that applies the discount without a visible countdown.
                        if (endDate.getTime() - currentDate.getTime() > 1000 * 60 * 60 * 24) {
                            millis = -1;
                            hasDiscount = true;
                        } else {
                            hasDiscount = true;
                            listener = new TimeTextView.OnCountDownListener() {
                                @Override
                                public void onComplete() {

                                }
                            };
                            // Counts down the time left. For example, an end three hours from now
                            // gives 10,800,000 ms.
                            millis = endDate.getTime() - currentDate.getTime();
                            // The discount fraction is shown on a ten-point scale, so 0.85 becomes
                            // 8.5. The {time} placeholder is passed to TimeTextView along with
                            // this text.
                            before = String.format("%s折 {time}", NumberFormatUtil.formatOneDecimal(discount * 10));
                            after = "";
                        }
                    }
                } else if (null == endDate) {
                    if (currentDate.before(startDate)) {
                        millis = -1;
                    } else {
                        millis = -1;
                        hasDiscount = true;
                    }
                } else {
                    if (currentDate.before(startDate)) {
                        millis = -1;
                    } else if (currentDate.after(endDate)) {
                        millis = -1;
                    } else {
                        if (endDate.getTime() - currentDate.getTime() > 1000 * 60 * 60 * 24) {
                            millis = -1;
                            hasDiscount = true;
                        } else {
                            hasDiscount = true;
                            listener = new TimeTextView.OnCountDownListener() {
                                @Override
                                public void onComplete() {

                                }
                            };
                            millis = endDate.getTime() - currentDate.getTime();
                            before = String.format("%s折 {time}", NumberFormatUtil.formatOneDecimal(discount * 10));
                            after = "";
                        }
                    }
                }
                // Runs for every discount between 0 and 1, including the -1 cases, with null
                // before and after texts unless a countdown was set up.
                countDownText.startCountDown(millis, before, after);
            } else {
                countDownText.setVisibility(View.GONE);
            }
            // Passing null clears any listener left from an earlier refresh when this one has no
            // countdown.
            countDownText.setOnCountDownListener(listener);
            // Only an active discount changes the shown price. For example, a price of "100" with
            // discount 0.8 shows ￥80.00 plus the struck-out original. A zero price shows the free
            // label.
            if (baseMoney != 0 && hasDiscount) {
                baseMoney *= discount;
                currentPriceText.setText(String.format("￥%s", CommonUtils2.formatPrice(String.format("%.2f", baseMoney))));
                originalPriceText.setVisibility(View.VISIBLE);
                originalPriceText.setText(String.format("￥%s", CommonUtils2.formatPrice(parentFragment.getAlbum().price)));
            } else {
                currentPriceText.setText(baseMoney == 0 ? "免费" : String.format("￥%s", CommonUtils2.formatPrice(parentFragment.getAlbum().price)));
                originalPriceText.setVisibility(View.GONE);
            }
            // The member price starts from the undiscounted price and is reduced only by a member
            // discount in the branch below.
            float vipBaseMoney = price;
            boolean purchasable = false;
            // Decides whether the membership tag and unlock tips are shown: either a member
            // discount between 0 and 1, or a membership-free flag.
            if (vipDiscount > 0 && vipDiscount < 1) {
                purchasable = true;
            } else if (vip || superVip) {
                purchasable = true;
            }
            if (purchasable) {
                tagText.setVisibility(View.VISIBLE);
                parentFragment.getUnlockTips().setVisibility(View.VISIBLE);
                parentFragment.getUnlockTips().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils2.openVipInfo(mContext);
                    }
                });
                // Super-membership-free takes precedence over membership-free, and both take
                // precedence over a member discount.
                if (superVip) {
                    parentFragment.getUnlockTips().setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员></font>"));
                    tagText.setText("尊享会员免费");
                    tagText.setTextColor(mContext.getResources().getColor(R.color.state_red));
                    tagText.setBorderColor(mContext.getResources().getColor(R.color.state_red));
                } else if (vip) {
                    parentFragment.getUnlockTips().setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员></font>"));
                    tagText.setText("会员免费");
                    tagText.setTextColor(mContext.getResources().getColor(R.color.state_red));
                    tagText.setBorderColor(mContext.getResources().getColor(R.color.state_red));
                } else {
                    parentFragment.getUnlockTips().setText(Html.fromHtml("会员享受更多优惠, <font color=\"#ff800f\" >成为会员></font>"));
                    // For example, price 100 with member discount 0.5 gives a member price of 50,
                    // and the tag reads 5折 from the integer part of 0.5 * 10.
                    vipBaseMoney *= vipDiscount;
                    tagText.setText(String.format("会员%s折", (int) (vipDiscount * 10)));
                    tagText.setTextColor(mContext.getResources().getColor(R.color.price_current));
                    tagText.setBorderColor(mContext.getResources().getColor(R.color.price_current));
                }
            } else {
                parentFragment.getUnlockTips().setVisibility(View.GONE);
                tagText.setVisibility(View.GONE);
            }

            // The parent's slice list and trainSlices are rebuilt from scratch each time, so a
            // reload never leaves slices from earlier data behind.
            parentFragment.getSlices().clear();
            trainSlices.clear();

            boolean hasText = false;
            if (null != parentFragment.getAlbum().slices && parentFragment.getAlbum().slices.size() > 0) {
                parentFragment.getSlices().addAll(parentFragment.getAlbum().slices);
                for (LessonSliceEntity slice : parentFragment.getSlices()) {
                    if (null != slice.getTraining()) {
                        trainSlices.add(slice);
                    }
                    // Any slice with a content URL makes the parent's explanation panel visible.
                    if (!TextUtils.isEmpty(slice.getContent_url())) {
                        hasText = true;
                    }
                }
                for (LessonSliceEntity slice : parentFragment.getSlices()) {
                    slice.setSelected(false);
                }
                // Exactly one slice is marked selected, the one at album.selected. The horizontal
                // list scrolls to it, and the adapter redraws from the shared list.
                parentFragment.getSlices().get(parentFragment.getAlbum().selected).setSelected(true);
                lessonRecycler.smoothScrollToPosition(parentFragment.getAlbum().selected);
                lessonAdapter.notifyDataSetChanged();
                lessonCountText.setText(String.format("更新%s课/共%s课", parentFragment.getAlbum().music_num, parentFragment.getAlbum().music_total));
            }

            // The horizontal lesson strip is shown only when there is more than one slice to
            // choose from.
            lessonLayout.setVisibility(parentFragment.getSlices().size() > 1 ? View.VISIBLE : View.GONE);
            parentFragment.getExplainLayout().setVisibility(hasText ? View.VISIBLE : View.GONE);

            isOwner = (accountManager.isUserLogined() && (null != parentFragment.getAlbum().user && !TextUtils.isEmpty(parentFragment.getAlbum().user.id)) && accountManager.loginUserId() == Integer.parseInt(parentFragment.getAlbum().user.id));
            boolean sliceBuyed = false;
            // Title and top-bar background are reset to their defaults first, because only the
            // video branches below hide them. An audio-only or empty slice therefore keeps the
            // title visible.
            parentFragment.getTitleView().setVisibility(View.VISIBLE);
            parentFragment.getTopBar().setBackgroundResource(R.drawable.jc_title_bg);
            if (parentFragment.getAlbum().selected >= 0 && parentFragment.getSlices().size() > parentFragment.getAlbum().selected) {
                LessonSliceEntity slice = parentFragment.getSlices().get(parentFragment.getAlbum().selected);
                // A slice counts as bought when its purchased string parses to a positive integer.
                // This matters only for the slice currently selected.
                sliceBuyed = !TextUtils.isEmpty(slice.getPurchased()) && Integer.valueOf(slice.getPurchased()) > 0;
                parentFragment.getTitleView().setText(slice.getTitle());
            } else {
                parentFragment.getTitleView().setText(parentFragment.getAlbum().title);
            }
            // An empty purchased value counts as not purchased. A non-empty value must parse as an
            // integer.
            purchased = !TextUtils.isEmpty(parentFragment.getAlbum().purchased) && Integer.parseInt(parentFragment.getAlbum().purchased) > 0;
            // A logged-in member pays the lower of the discounted price and the member price. For
            // example, 80 and 50 give 50.
            if (accountManager.isVip()) {
                baseMoney = Math.min(baseMoney, vipBaseMoney);
            }
            if (purchased) {
                // A buyer gets the practice button only when the album has a training app and at
                // least one slice has its own training package. prepareTrainList then works out
                // what must be downloaded first.
                if (null != parentFragment.getAlbum().training_app && trainSlices.size() > 0) {
                    prepareTrainList();
                    middleTipsLayout.setVisibility(View.VISIBLE);
                    middleTipsHtml.setVisibility(View.GONE);
                    // The download icon tells the user that tapping the button will fetch packages
                    // before practice starts.
                    if (trainList.size() > 0) {
                        middleTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_lesson_download, 0);
                    } else {
                        middleTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                    middleTipsText.setText("开始练习 GO");
                    middleTipsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onStartTrain();
                        }
                    });
                } else {
                    middleTipsLayout.setVisibility(View.GONE);
                }
            } else {
                middleTipsLayout.setVisibility(View.VISIBLE);
                middleTipsText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                // Offered only when the recommendation data holds a membership item with a
                // positive id.
                vipPurchasable = (null != parentFragment.getCommend() && null != parentFragment.getCommend().vip
                        && null != parentFragment.getCommend().vip.getItem() && parentFragment.getCommend().vip.getItem().getId() > 0);
                if (vipPurchasable) {
                    if (TextUtils.isEmpty(parentFragment.getCommend().vip.getDescription())) {
                        middleTipsHtml.setVisibility(View.GONE);
                    } else {
                        middleTipsHtml.setVisibility(View.VISIBLE);
                        middleTipsHtml.loadHtml(parentFragment.getCommend().vip.getDescription());
                    }
                    middleTipsText.setText(parentFragment.getCommend().vip.getBtn());
                    middleTipsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the field at tap time, so a later refreshUI that turns the
                            // offer off also disables this older listener.
                            if (vipPurchasable) {
                                CommonUtils2.purchaseLesson((BaseActivity) mActivity, parentFragment.getCommend().vip, new PrepayUtils.PayListener() {
                                    @Override
                                    public void onSuccess(String message) {
                                        // Only success reloads the album. Failure, cancel and
                                        // other outcomes leave the screen unchanged.
                                        parentFragment.refreshData();
                                    }

                                    @Override
                                    public void onFail(String message) {

                                    }

                                    @Override
                                    public void onCancel(String message) {

                                    }

                                    @Override
                                    public void onOther(String message) {

                                    }
                                });
                            }
                        }
                    });
                } else {
                    middleTipsHtml.setVisibility(View.GONE);
                    // Album free for super members and the user not one of them: the button opens
                    // membership info instead of buying.
                    if (superVip && accountManager.userPropertySuperVip() != 1) {
                        middleTipsText.setText("成为尊享会员");
                        middleTipsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    } else if (vip && !accountManager.isVip()) {
                        middleTipsText.setText("成为会员");
                        middleTipsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CommonUtils2.openVipInfo(mContext);
                            }
                        });
                    } else {
                        // The buy label uses baseMoney after any active discount and the member
                        // minimum, for example ￥50.00 in the numbers above.
                        middleTipsText.setText(String.format("购买课程    ￥%s", CommonUtils2.formatPrice(String.format("%.2f", baseMoney))));
                        middleTipsText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                buyAlbum();
                            }
                        });
                    }
                }
            }

            // Access is judged from the undiscounted price together with ownership, the two free
            // flags and the album and slice purchase states.
            playable = CommonUtils2.canAccessContent(price, isOwner, vip, superVip, purchased, sliceBuyed);
            if (playable) {
                parentFragment.getPlayer().setVisibility(View.VISIBLE);
                parentFragment.getCoverView().setVisibility(View.GONE);
                parentFragment.getCoverView().setOnClickListener(null);
                parentFragment.getUnlockLayout().setVisibility(View.GONE);
                // Describes what the player should show. It is always unlocked here and carries
                // the share link, the title, the cover and at most one of video or audio.
                MediaDataEntity entity = new MediaDataEntity();
                entity.setMode(MediaDataEntity.Mode.WORK);
                entity.setUnLocked(true);
                entity.setShareLink(parentFragment.getAlbum().share_link);
                if (parentFragment.getAlbum().selected >= 0 && parentFragment.getSlices().size() > parentFragment.getAlbum().selected) {
                    LessonSliceEntity slice = parentFragment.getSlices().get(parentFragment.getAlbum().selected);
                    entity.setTitle(slice.getTitle());
                    entity.setCoverUrl(slice.getImg_url());
                    // Media is chosen in priority order: m3u8 video, then normal video, then
                    // normal audio, then nothing. Video hides the parent's title and clears the
                    // top-bar background.
                    if (!TextUtils.isEmpty(slice.getV_m3u8())) {
                        entity.setVideoUrl(slice.getV_m3u8());
                        entity.setAudioUrl(null);
                        parentFragment.getTitleView().setVisibility(View.GONE);
                        parentFragment.getTopBar().setBackgroundResource(0);
                    } else if (!TextUtils.isEmpty(slice.getV_normal())) {
                        entity.setVideoUrl(slice.getV_normal());
                        entity.setAudioUrl(null);
                        parentFragment.getTitleView().setVisibility(View.GONE);
                        parentFragment.getTopBar().setBackgroundResource(0);
                    } else if (!TextUtils.isEmpty(slice.getA_normal())) {
                        entity.setVideoUrl(null);
                        entity.setAudioUrl(slice.getA_normal());
                    } else {
                        entity.setVideoUrl(null);
                        entity.setAudioUrl(null);
                    }
                } else {
                    // With no valid slice selected, the album's own media fields are used under
                    // the same priority order, and the cover comes from the attachment URL.
                    entity.setTitle(parentFragment.getAlbum().title);
                    entity.setCoverUrl(PFInterface.attachmentDownloadUrl(parentFragment.getAlbum().cover));
                    if (!TextUtils.isEmpty(parentFragment.getAlbum().v_m3u8)) {
                        entity.setVideoUrl(parentFragment.getAlbum().v_m3u8);
                        entity.setAudioUrl(null);
                        parentFragment.getTitleView().setVisibility(View.GONE);
                        parentFragment.getTopBar().setBackgroundResource(0);
                    } else if (!TextUtils.isEmpty(parentFragment.getAlbum().v_normal)) {
                        entity.setVideoUrl(parentFragment.getAlbum().v_normal);
                        entity.setAudioUrl(null);
                        parentFragment.getTitleView().setVisibility(View.GONE);
                        parentFragment.getTopBar().setBackgroundResource(0);
                    } else if (!TextUtils.isEmpty(parentFragment.getAlbum().a_normal)) {
                        entity.setVideoUrl(null);
                        entity.setAudioUrl(parentFragment.getAlbum().a_normal);
                    } else {
                        entity.setVideoUrl(null);
                        entity.setAudioUrl(null);
                    }
                }
                // The explanation URL and stave images come from the parent, not from the selected
                // slice.
                entity.setExplainUrl(parentFragment.getContentUrl());
                entity.setStaveImages(parentFragment.getImageList());
                parentFragment.getPlayer().bindMedia(entity);
            } else {
                // Locked content hides the player and shows the cover instead. The empty click
                // listener makes the cover consume taps.
                parentFragment.getPlayer().setVisibility(View.GONE);
                parentFragment.getCoverView().setVisibility(View.VISIBLE);
                // "&size=600x" is appended to the attachment URL, and the decode is limited to 600
                // by 600.
                DraweeLoader.loadImage(String.format("%s%s", PFInterface.attachmentDownloadUrl(parentFragment.getAlbum().cover), "&size=600x"), parentFragment.getCoverView(), new ResizeOptions(600, 600));
                parentFragment.getCoverView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                parentFragment.getUnlockLayout().setVisibility(View.VISIBLE);
                // The unlock button shows the same price as the buy button, baseMoney after
                // discount and member minimum.
                parentFragment.getUnlockButton().setText(Html.fromHtml(String.format("购买课程<br /><font color=\"#ff800f\" >￥%s</font>", CommonUtils2.formatPrice(String.format("%.2f", baseMoney)))));
            }

            // Runs after the membership-tag logic, so an activity description replaces the unlock
            // tips text and removes their membership click handler.
            if (null == parentFragment.getActivityEntity()) {
                parentFragment.getActivityButton().setVisibility(View.GONE);
            } else {
                parentFragment.getActivityButton().setVisibility(View.VISIBLE);
                parentFragment.getActivityButton().setText(parentFragment.getActivityEntity().getBtn());
                if (!TextUtils.isEmpty(parentFragment.getActivityEntity().getDescription())) {
                    parentFragment.getUnlockTips().setVisibility(View.VISIBLE);
                    parentFragment.getUnlockTips().setText(Html.fromHtml(parentFragment.getActivityEntity().getDescription()));
                    parentFragment.getUnlockTips().setOnClickListener(null);
                }
            }

            // Avatar and follow button are shown only when the album has an owner id. A missing
            // friendship record counts as state 0 for both follow and block.
            if (null != parentFragment.getAlbum().user && !TextUtils.isEmpty(parentFragment.getAlbum().user.id)) {
                parentFragment.getAvatarView().setVisibility(View.VISIBLE);
                DraweeLoader.loadImage(String.format("%s%s", PFInterface.imageAttachmentUrl(parentFragment.getAlbum().user.portrait), "&size=100x"), parentFragment.getAvatarView(), new ResizeOptions(100, 100));
                parentFragment.getFollowView().setVisibility(View.VISIBLE);
                int follow = 0;
                int black = 0;
                if (null != parentFragment.getAlbum().user.friendship) {
                    follow = parentFragment.getAlbum().user.friendship.getFollowState();
                    black = parentFragment.getAlbum().user.friendship.getBlackState();
                }
                CommonUtils2.setViewVisibility(parentFragment.getFollowView(), black, follow, isOwner);
            } else {
                parentFragment.getFollowView().setVisibility(View.GONE);
                parentFragment.getAvatarView().setVisibility(View.GONE);
            }
        } else {
            showCustomToast("数据出错，请稍后再试");
        }

        if (null != parentFragment.getCommend()) {
            // The topic list is cleared even when there are no actions, so an empty reload removes
            // old topics and shows the placeholder.
            actionList.clear();
            if (null != parentFragment.getCommend().actions && parentFragment.getCommend().actions.size() > 0) {
                emptyText.setVisibility(View.GONE);
                // The title row becomes tappable, with an arrow and a "more" label, only when
                // there is at least one topic.
                dynamicTitleLayout.setClickable(true);
                dynamicTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.pic_arrow_0_hd, 0);
                dynamicMoreText.setVisibility(View.VISIBLE);
                actionList.addAll(parentFragment.getCommend().actions);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                dynamicTitleLayout.setClickable(false);
                dynamicTitleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                dynamicMoreText.setVisibility(View.GONE);
            }
            actionAdapter.notifyDataSetChanged();
            // Recommendations are converted into grid sections by SectionListHelper. The section
            // is hidden when there is no data.
            if (null != parentFragment.getCommend().datas && parentFragment.getCommend().datas.size() > 0) {
                recommendLayout.setVisibility(View.VISIBLE);
                ArrayList<SectionBean> sections = new ArrayList<>();
                sections.addAll(parentFragment.getCommend().datas);
                recommendAdapter.setData(SectionListHelper.buildSections(mContext, sections, true));
            } else {
                recommendLayout.setVisibility(View.GONE);
            }
        } else {
            showCustomToast("数据出错，请稍后再试");
        }
    }

    /**
     * The undiscounted album price from the last refreshUI. It is the base for the member price
     * and the access check.
     */
    private float price;
    /**
     * Whether the last refresh offered a membership purchase. The buy-button listener reads it at
     * tap time.
     */
    private boolean vipPurchasable;
    private boolean playable;
    private AlertDialog payDialog;
    /**
     * Pay-option data from the last order response. PayAdapter and the dialog's click handler both
     * read it, so it must be set before the dialog is shown.
     */
    private PFGoodsBuyActivity.Options buyOptions;
    /**
     * Trade id from the last order response. It is sent as the id to every payer and to the
     * balance payment.
     */
    private String payId;
    private PFInsertCoinActivity.Bean payBean;

    /**
     * 关注用户
     */
    public void followUser() {
        // A logged-out user is sent to phone login and nothing is posted. The same guard opens
        // subscribeAlbum, unsubscribeAlbum and buyAlbum.
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
            return;
        }
        // Without an owner id there is nobody to follow, so the method returns before showing the
        // loading dialog.
        if (null == parentFragment.getAlbum() || null == parentFragment.getAlbum().user || TextUtils.isEmpty(parentFragment.getAlbum().user.id))
            return;
        showLoadingDialog("关注中，请稍后");
        String url = PFInterface.friendshipFollowUrl();
        JSONObject json = new JSONObject();
        try {
            // The login id is posted as a number, while the owner id is posted as the string kept
            // in the album.
            json.put("userId", accountManager.loginUserId());
            json.put("toUserId", parentFragment.getAlbum().user.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
                mActivity, url, json.toString(), "", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String data, String urlStr) {
                        dismissLoadingDialog();
                        try {
                            JSONObject json = new JSONObject(data);
                            // Only errorCode 0 counts as success, and a missing code also reads as
                            // 0. Any other code, or a body that is not JSON, goes through the same
                            // failure path as a network error.
                            if (json.optInt("errorCode") == 0) {
                                showCustomToast("关注成功");
                                Gson gson = new Gson();
                                // The server's friendship record replaces the local one, so the
                                // follow button reflects the server's state rather than a local
                                // guess.
                                parentFragment.getAlbum().user.friendship = gson.fromJson(json.optString("friendship"), UserBean.Friendship.class);
                                int follow = 0;
                                int black = 0;
                                if (null != parentFragment.getAlbum().user.friendship) {
                                    follow = parentFragment.getAlbum().user.friendship.getFollowState();
                                    black = parentFragment.getAlbum().user.friendship.getBlackState();
                                }
                                // Ownership is recomputed here rather than read from isOwner,
                                // using the same rule as refreshUI.
                                boolean owner = (accountManager.isUserLogined() && (null != parentFragment.getAlbum().user && !TextUtils.isEmpty(parentFragment.getAlbum().user.id)) && accountManager.loginUserId() == Integer.parseInt(parentFragment.getAlbum().user.id));
                                CommonUtils2.setViewVisibility(parentFragment.getFollowView(), black, follow, owner);
                            } else {
                                onRequestFailed(instance, urlStr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onRequestFailed(instance, urlStr);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        dismissLoadingDialog();
                        showCustomToast("关注失败，请检查网络");
                    }
                }
        ));
    }

    /**
     * 订阅课程
     */
    public void subscribeAlbum() {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
            return;
        }
        // Albums with an id of zero or less are skipped, the same rule unsubscribeAlbum uses.
        if (null == parentFragment.getAlbum() || parentFragment.getAlbum().id <= 0) return;
        showLoadingDialog("订阅中，请稍后");
        String url = PFInterface.albumSubscribe();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", accountManager.loginUserId());
            json.put("albumId", parentFragment.getAlbum().id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
                mActivity, url, json.toString(), "", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String data, String urlStr) {
                        dismissLoadingDialog();
                        try {
                            JSONObject json = new JSONObject(data);
                            if (json.optInt("errorCode") == 0) {
                                showCustomToast("订阅成功");
                                // Updating both the album flag and the button keeps them in step,
                                // so the next tap unsubscribes, and a later refreshUI shows the
                                // same state.
                                parentFragment.getAlbum().subscribed = 1;
                                subscribeButton.setSelected(true);
                            } else {
                                onRequestFailed(instance, urlStr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onRequestFailed(instance, urlStr);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        dismissLoadingDialog();
                        showCustomToast("订阅失败，请检查网络");
                    }
                }
        ));
    }

    /**
     * 取消订阅课程
     */
    public void unsubscribeAlbum() {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
            return;
        }
        if (null == parentFragment.getAlbum() || parentFragment.getAlbum().id <= 0) return;
        showLoadingDialog("取消中，请稍后");
        String url = PFInterface.albumUnSubscribe();
        JSONObject json = new JSONObject();
        try {
            json.put("userId", accountManager.loginUserId());
            json.put("albumId", parentFragment.getAlbum().id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(
                mActivity, url, json.toString(), "", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String data, String urlStr) {
                        dismissLoadingDialog();
                        try {
                            JSONObject json = new JSONObject(data);
                            if (json.optInt("errorCode") == 0) {
                                showCustomToast("取消成功");
                                // Resetting the flag to 0 matches refreshUI's subscribed > 0 test
                                // for the button's selected state.
                                parentFragment.getAlbum().subscribed = 0;
                                subscribeButton.setSelected(false);
                            } else {
                                onRequestFailed(instance, urlStr);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onRequestFailed(instance, urlStr);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        dismissLoadingDialog();
                        showCustomToast("取消失败，请检查网络");
                    }
                }
        ));
    }

    /**
     * 购买课程
     */
    public void buyAlbum() {
        if (!accountManager.isUserLogined()) {
            startActivity(new Intent(mContext, PFPhoneLoginActivity.class));
            return;
        }
        showLoadingDialog("请稍后...");
        JSONObject requestJson = new JSONObject();
        try {
            // The order request carries the user and album ids; the server replies with pay
            // options and a trade record.
            requestJson.put("userId", AccountInfoManager.sharedManager().loginUserId());
            requestJson.put("albumId", parentFragment.getAlbum().id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String url = PFInterface.albumOrderUrl();
        putNetworkTask(RoboSpiceManager.getInstance()
                .startPostRequest(mActivity, url, requestJson.toString(), "", new RoboSpiceInterface() {

                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, final String data, String tag) {
                        dismissLoadingDialog();
                        JSONObject json = null;
                        try {
                            json = new JSONObject(data);
                            // getInt throws when errorCode is absent. The broad catch below turns
                            // that, and any parse error, into the unlock-failed toast.
                            if (json.getInt("errorCode") == 0) {
                                Gson gson = new Gson();
                                PFGoodsBuyActivity.Options tempOptions = gson.fromJson(json.optString("options", ""), PFGoodsBuyActivity.Options.class);
                                QuestionTradeBean tempBean = gson.fromJson(json.optString("albumTrade", ""), QuestionTradeBean.class);
                                // A dialog needs both the options and the trade. Passing nulls
                                // makes showPayDialog show an error alert instead.
                                if (tempOptions != null && tempBean != null) {
                                    showPayDialog(tempOptions, tempBean.id);
                                } else {
                                    showPayDialog(null, null);
                                }
                                dismissLoadingDialog();
                            } else {
                                onRequestFailed(instance, tag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onRequestFailed(instance, tag);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String tag) {
                        dismissLoadingDialog();
                        showCustomToast("解锁失败");
                    }
                }));
    }

    /**
     * List adapter for the pay dialog, with one row for each entry of buyOptions.payOptions. Only
     * getView carries data; getItem and getItemId return placeholders.
     */
    private class PayAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // buyOptions must be set before the adapter is attached, which showPayDialog does.
            return buyOptions.payOptions.size();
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
            // Recycled rows are reused, and every field is rewritten below, so no value from an
            // earlier position remains.
            if (null == convertView) convertView = mInflater.inflate(R.layout.list_item_question_pay, null);
            InstrumentedDraweeView iconImg = (InstrumentedDraweeView) convertView.findViewById(R.id.pay_icon);
            TextView nameTxt = (TextView) convertView.findViewById(R.id.pay_name);

            PFGoodsBuyActivity.PayOptions payOption = buyOptions.payOptions.get(position);
            int iconSize = (int) getResources().getDimension(R.dimen.dp_20);
            // The option's icon string is parsed as an attachment id and requested at the 20dp
            // size in both dimensions.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(payOption.icon), new PFInterface.Size(iconSize, iconSize)))).build();
            iconImg.setController(Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(iconImg.getController()).setControllerListener(iconImg.getListener()).setAutoPlayAnimations(true).build());

            nameTxt.setText(payOption.title);
            // A balance option without a title shows the user's current balance from the account
            // manager instead.
            if (payOption.pay_channel.equals("CASH_RMB") && payOption.title.length() <= 0) {
                nameTxt.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
            }

            return convertView;
        }

    }

    /**
     * A null options object means the order response lacked pay data, so only an error alert
     * appears. Otherwise it stores the options and trade id for the adapter and the click handler,
     * then builds and shows the dialog.
     */
    private void showPayDialog(PFGoodsBuyActivity.Options options, String id) {
        if (null == options) {
            dismissLoadingDialog();
            showAlertDialog("错误", "支付方式获取失败");
        } else {
            buyOptions = options;
            payId = id;

            payDialog = new AlertDialog.Builder(mActivity).create();
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_question_pay, null);
            payDialog.setView(view);

            HtmlView htmlView = (HtmlView) view.findViewById(R.id.pay_tips);
            if (!TextUtils.isEmpty(buyOptions.payTips)) {
                // The tips arrive HTML-escaped. They are unescaped with HTML4 rules and wrapped in
                // a div before HtmlView renders them.
                htmlView.loadHtml("<div>"+ StringEscapeUtils.unescapeHtml4(buyOptions.payTips)+"</div>");
                htmlView.setVisibility(View.VISIBLE);
            } else {
                htmlView.setVisibility(View.GONE);
            }

            PayAdapter payAdapter = new PayAdapter();
            ListView payList = (ListView) view.findViewById(R.id.pay_list);
            payList.setAdapter(payAdapter);
            payList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    PFGoodsBuyActivity.PayOptions payOption = buyOptions.payOptions.get(position);
                    // Every payment path reads the trade id from a new bean or from payId, so a
                    // second order replaces the trade that is paid.
                    payBean = new PFInsertCoinActivity.Bean();
                    payBean.id = payId;
                    // Alipay and WeChat use their own payer classes and album pay URLs, and both
                    // report to payerListener. The balance channel posts directly, and any other
                    // channel does nothing.
                    if (payOption.pay_channel.equals("alipay")) {
                        String url = PFInterface.albumPayAlipayUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeAlipay((BaseActivity) mActivity, payBean, url);
                        payer.setListener(payerListener);
                        payer.startPay();
                    } else if (payOption.pay_channel.equals("wxpay")) {
                        String url = PFInterface.albumPayWechatUrl();
                        PFPayer payer = new PFPayer.PFPayerTradeWeichat((BaseActivity) mActivity, payBean, url);
                        payer.setListener(payerListener);
                        payer.startPay();
                    } else if (payOption.pay_channel.equals("CASH_RMB")) {
                        try {
                            payWithCash();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            payDialog.show();
            // Runs after show() so the list can be measured, and the dialog fits all options
            // without scrolling.
            CommonUtils2.fitListViewHeight(payList);
        }
    }

    /**
     * Shared by the Alipay and WeChat payers. Failure shows the error's message, or a generic
     * failure text when no error is given.
     */
    private PFPayer.PayerListener payerListener = new PFPayer.PayerListener() {
        @Override
        public void onPayFailed(PFPayer payer, Error error) {
            showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
        }

        @Override
        public void onPaySeccuss(PFPayer payer) {
            // Reloads the user's account data, then closes the pay dialog and confirms success.
            AccountInfoManager.sharedManager().reloadUserProperty();
            if (null != payDialog && payDialog.isShowing()) {
                payDialog.dismiss();
            }
            ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                @Override
                public void onClick(View v) {

                }
            });
            // The album reload is delayed by 1000 ms on the current thread's looper, not started
            // at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    parentFragment.refreshData();
                }
            }, 1000);
        }
    };

    /**
     * Pays the current trade from the user's balance by posting only payId. It throws
     * JSONException only if that id cannot be put into the request.
     */
    private void payWithCash() throws JSONException {
        showLoadingDialog("提交中，请稍后...");
        String url = PFInterface.albumPayUrl();
        JSONObject json = new JSONObject();
        json.put("id", payId);
        putNetworkTask(RoboSpiceManager.getInstance()
                .startPostRequest(mActivity, url, json.toString(), "", new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String data, String tag) {
                        try {
                            JSONObject json = new JSONObject(data);
                            // Success follows the same steps as payerListener.onPaySeccuss: reload
                            // the account, close the dialog, confirm, then refresh one second
                            // later.
                            if (json.getInt("errorCode") == 0) {
                                AccountInfoManager.sharedManager().reloadUserProperty();
                                if (null != payDialog && payDialog.isShowing()) {
                                    payDialog.dismiss();
                                }
                                ((BaseActivity) mActivity).showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        parentFragment.refreshData();
                                    }
                                }, 1000);
                                dismissLoadingDialog();
                            } else {
                                onRequestFailed(instance, tag);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            onRequestFailed(instance, tag);
                        }
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String tag) {
                        // A failed balance payment only closes the loading dialog. The pay dialog
                        // stays open, so another option can be chosen.
                        dismissLoadingDialog();
                    }
                }));
    }

    public void dismissPayDialog() {
        if (null != payDialog && payDialog.isShowing()) {
            payDialog.dismiss();
        }
    }

    public void onDownloadComplete(Intent intent) {
        // Expects a DownloadManager completion broadcast. An intent without an id reads as -1.
        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Other apps' downloads, and stale requests of this fragment, are ignored because only the
        // latest enqueued id matches.
        if (downloadId == reference) {
            // The finished package is the one at trainIndex, because downloadNextTrain enqueues
            // packages strictly in list order.
            TrainEntity train = trainList.get(trainIndex);
            try {
                FileUtils2.deleteFile(train.getUnzipFile(), true);
                ZipUtils.UnZipFolder(train.getZipFile().getAbsolutePath(), train.getUnzipFile().getAbsolutePath());
                FileUtils2.deleteFile(train.getZipFile(), false);
                ++trainIndex;
                trainDownloadedSize += train.getRes_size();
                middleTipsText.setText(String.format("下载中 %.2fM/%.2fM",
                        trainDownloadedSize / 1024 / 1024.0F, trainTotalSize / 1024 / 1024.0F));
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils2.deleteFile(train.getZipFile(), false);
                FileUtils2.deleteFile(train.getUnzipFile(), true);
                middleTipsText.setClickable(true);
                middleTipsText.setText("开始练习 GO");
                showCustomToast("下载失败，请稍后再试");
                return;
            }
            // Continues with the next package, or opens practice when this was the last. The call
            // sits outside the try, so its own errors are not caught here.
            downloadNextTrain();
        }
    }

}
