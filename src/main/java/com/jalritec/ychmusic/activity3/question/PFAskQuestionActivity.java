/*
 * Lets a user write a question for one teacher, attach up to ten compressed local images, pick one
 * of three prices and pay for it. onCreate reads the price tiers and intent extras and registers a
 * receiver, and initViews loads the teacher, question texts and pay options with a GET request.
 * Pressing commit uploads the images one at a time, then publishes the question, then creates a
 * trade order, then opens a pay dialog. Each network step continues inside onRequestSuccess,
 * chosen by the request tag. imagePaths and imageEntities stay index-aligned, and questionId,
 * tradeId, lastQuestionText and lastPrice let a repeated commit reuse an existing question or
 * order. A payment ends through the PFPayer listener, the cash response or the
 * "wechat_pay_success" broadcast, and each of these opens the answer page for questionId.
 */
package com.jalritec.ychmusic.activity3.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.model.ImageEntity;
import com.jalritec.model.UserBean;
import com.jalritec.model.question.QuestionBean;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFInsertCoinActivity;
import com.jalritec.ychmusic.activity.PFLocalPhotoDetailsActivity;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.adapter.SelectedImageAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.zennerel.appconfig.AppSettings;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFAskQuestionActivity extends BaseActivity implements View.OnClickListener, PFHeader.PFHeaderListener, PFPayer.PayerListener, RoboSpiceInterface {

    /**
     * Stays 0 unless the intent carries INTENT_PARAM_TEACHER_ID, and is sent as the userId query
     * parameter of the teacher request.
     */
    private int teacherId = 0;
    /**
     * 0 means no album; submitQuestion adds "albumId" to the payload only when it is non-zero.
     */
    private long albumId;

    private PFHeader header;

    private SimpleDraweeView avatarView;
    private SimpleDraweeView verifiedView;
    private TextView nameView;
    private TextView helpCountView;
    private RatingBar ratingBar;
    private EmojiTextView descriptionView;

    private EditText questionEdit;
    private TextView commitView;
    private TextView tipsView;
    private TextView imageTipsView;
    private GridView imageGrid;

    private RadioGroup priceGroup;
    private RadioButton lowPriceRadio;
    private RadioButton mediumPriceRadio;
    private RadioButton highPriceRadio;
    /**
     * The three tier strings shown on the radio buttons; selectedPrice always holds one of them
     * and is what gets sent as "price".
     */
    private String lowPrice;
    private String mediumPrice;
    private String highPrice;
    private String selectedPrice;

    private UserBean.Teacher teacher;
    private QuestionBean question;
    /**
     * Holds the pay channels parsed from the teacher response; PayAdapter and the pay dialog index
     * options.payOptions, so that response must have delivered "options" before paying.
     */
    private PFGoodsBuyActivity.Options options;

    private SelectedImageAdapter imageAdapter;
    /**
     * Compressed local file paths, newest first; imageEntities mirrors it for the grid plus the
     * addImageEntity tile kept last while fewer than ten paths exist.
     */
    private List<String> imagePaths;
    private ImageEntity addImageEntity;
    private List<ImageEntity> imageEntities;
    /**
     * Ids returned by successful uploads, filled during one commit and sent as "imgs".
     */
    private List<String> uploadedImageIds;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private AskQuestionReceiver receiver;

    /**
     * Carries only the teacher id, so onCreate reads albumId as 0.
     */
    public static Intent createIntent(Context context, int teacherId) {
        Intent intent = new Intent(context, PFAskQuestionActivity.class);
        intent.putExtra("INTENT_PARAM_TEACHER_ID", teacherId);
        return intent;
    }

    /**
     * The albumId put here is read back with getLongExtra in onCreate.
     */
    public static Intent createIntentWithAlbum(Context context, int teacherId, Long albumId) {
        Intent intent = new Intent(context, PFAskQuestionActivity.class);
        intent.putExtra("INTENT_PARAM_TEACHER_ID", teacherId);
        intent.putExtra("albumId", albumId);
        return intent;
    }

    /**
     * One row per pay option. getItem and getItemId return placeholders, so the dialog's click
     * listener reads options.payOptions by position instead.
     */
    public class PayAdapter extends BaseAdapter {

        LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(PFAskQuestionActivity.this);
        }

        @Override
        public int getCount() {
            return options.payOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Reuses a recycled row when the list offers one and inflates only otherwise.
            if (view == null)
                view = mInflater.inflate(R.layout.list_item_question_pay, null);

            InstrumentedDraweeView icon = (InstrumentedDraweeView) view.findViewById(R.id.pay_icon);
            TextView name = (TextView) view.findViewById(R.id.pay_name);
            PFGoodsBuyActivity.PayOptions item = options.payOptions.get(i);
            // The icon is requested as a square 20dp image. item.icon must be a numeric attachment
            // id, or Integer.valueOf throws NumberFormatException.
            int width = (int) getResources().getDimension(R.dimen.dp_20);
            int height = width;
            int iconId = Integer.valueOf(item.icon);

// 加载
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(iconId, new PFInterface.Size(width, height))))
                    .build();
            // Passing the old controller and the view's own listener lets a recycled row swap its
            // image without building a fresh pipeline.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request) // 加载的图片请求
                    .setOldController(icon.getController()) // 设置旧控制器
                    .setControllerListener(icon.getListener()) // 构建的时候重用同样的监听器
                    .setAutoPlayAnimations(true)
                    .build(); // 构建
            icon.setController(controller);

            name.setText(item.title);

            // A CASH_RMB option with an empty title is labelled with the user's current RMB
            // balance instead.
            if (item.pay_channel.equals("CASH_RMB") && item.title.length() <= 0) {
                name.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
            }

            return view;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or other result code is ignored, leaving the image lists untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 233 is the request code the grid click uses to open the photo picker, which
                // returns its selection in the "paths" extra.
                case 233://从相册选择的图片
                    ArrayList<String> photoList = data.getStringArrayListExtra("paths");

                    if (photoList != null && photoList.size() > 0) {
                        for (int i = 0; i < photoList.size(); i++) {
                            // Each picked file is compressed asynchronously on
                            // MusicApplication.executor, so results arrive in completion order,
                            // not selection order.
                            Uri sourceUri = Uri.fromFile(new File(photoList.get(i)));
                            final BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                                @Override
                                public void onResult(BitmapCompressTask.CompressBean result) {
                                    // An empty result path is dropped silently, and the image
                                    // count stays as it was.
                                    if (!TextUtils.isEmpty(result.path)) {
                                        String imagePath = result.path;
                                        // Both lists get the new image at index 0, which keeps
                                        // them aligned by index and keeps the add tile last.
                                        imagePaths.add(0, imagePath);

                                        // This local shadows the field; the add tile itself is
                                        // reached through PFAskQuestionActivity.this below.
                                        ImageEntity addImageEntity = new ImageEntity();
                                        addImageEntity.setCanDelete(true);
                                        addImageEntity.setUrl(imagePath);
                                        PFAskQuestionActivity.this.imageEntities.add(0, addImageEntity);
                                        // At ten paths the add tile is removed so no more can be
                                        // picked: nine images plus the tile make ten entities, a
                                        // tenth image makes eleven, and removing the tile leaves
                                        // ten and ten.
                                        if (PFAskQuestionActivity.this.imagePaths.size() >= 10)
                                            PFAskQuestionActivity.this.imageEntities.remove(PFAskQuestionActivity.this.addImageEntity);

                                        imageAdapter.notifyDataSetChanged();
                                        // Shows the current count out of the ten-image limit.
                                        imageTipsView.setText(String.format("可选：添加图片（%s/10）", imagePaths.size()));
                                    }
                                }
                            });
                            task.executeOnExecutor(MusicApplication.executor, sourceUri);
                            putAsyncTask(task);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);

        // Tiers come from a comma-separated string and need at least three parts. For example,
        // "10,30,60" gives 10, 30 and 60, while "5,15" keeps the defaults 8, 20 and 50. Parts
        // beyond the third are ignored, and parts are not trimmed.
        String priceStr = AccountInfoManager.sharedManager().getQuestionPrices();
        lowPrice = "8";
        mediumPrice = "20";
        highPrice = "50";
        if (!TextUtils.isEmpty(priceStr)) {
            String[] prices = priceStr.split(",");
            if (prices.length >= 3) {
                lowPrice = prices[0];
                mediumPrice = prices[1];
                highPrice = prices[2];
            }
        }
        // The price defaults to the low tier until a radio button is checked.
        selectedPrice = lowPrice;

        Intent intent = getIntent();
        // Without this extra, teacherId keeps its 0 default.
        if (intent.hasExtra("INTENT_PARAM_TEACHER_ID"))
            teacherId = intent.getIntExtra("INTENT_PARAM_TEACHER_ID", 0);
        albumId = intent.getLongExtra("albumId", 0);

        receiver = new AskQuestionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("wechat_pay_success");
        filter.addAction("NOTIFICATION_PHOTO_DELETE");
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps' broadcasts from reaching
        // this receiver; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // initViews must run first because initEvents attaches listeners to the views it looks up.
        initViews();
        initEvents();
    }

    /**
     * Handles two broadcasts: a completed wxpay payment, and a photo deleted from the preview
     * screen.
     */
    private class AskQuestionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Refreshes the balance, then opens the answer page; this relies on questionId
                // having been set by the publish response.
                case "wechat_pay_success":
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    Intent answerPageIntent = QuestionAnswerActivity.createIntent(PFAskQuestionActivity.this, Integer.valueOf(questionId));
                    startActivity(answerPageIntent);
                    finish();
                    break;
                case "NOTIFICATION_PHOTO_DELETE":
                    // A missing index or one past the end of imagePaths is ignored.
                    int photoIndex = intent.getIntExtra("index", -1);
                    if (photoIndex == -1)
                        return;
                    if (photoIndex >= PFAskQuestionActivity.this.imagePaths.size())
                        return;
                    // Removing the same index from both lists works because the add tile, when
                    // present, sits after every image entity.
                    PFAskQuestionActivity.this.imagePaths.remove(photoIndex);
                    PFAskQuestionActivity.this.imageEntities.remove(photoIndex);

                    // Dropping from ten to nine images puts the add tile back at the end, undoing
                    // its removal at ten.
                    if (PFAskQuestionActivity.this.imagePaths.size() == 9)
                        PFAskQuestionActivity.this.imageEntities.add(PFAskQuestionActivity.this.addImageEntity);
                    imageAdapter.notifyDataSetChanged();
                    imageTipsView.setText(String.format("可选：添加图片（%s/10）", imagePaths.size()));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void initViews() {

        header = (PFHeader) findViewById(R.id.top_bar);
        // The right button is hidden, which is why onRightClicked does nothing.
        header.getmRightBtn().setVisibility(View.GONE);
        header.setDefaultTitle("求教", "");
        header.setListener(this);

        avatarView = (SimpleDraweeView) findViewById(R.id.dv_avatar);
        verifiedView = (SimpleDraweeView) findViewById(R.id.dv_verified);
        nameView = (TextView) findViewById(R.id.tv_name);
        helpCountView = (TextView) findViewById(R.id.tv_help_num);
        ratingBar = (RatingBar) findViewById(R.id.rb_star);
        descriptionView = (EmojiTextView) findViewById(R.id.tv_description);

        questionEdit = (EditText) findViewById(R.id.et_question);
        commitView = (TextView) findViewById(R.id.tv_commit);
        tipsView = (TextView) findViewById(R.id.tv_question_tips);
        imageTipsView = (TextView) findViewById(R.id.tv_image_tips);
        imageGrid = (GridView) findViewById(R.id.gv_image);

        priceGroup = (RadioGroup) findViewById(R.id.rg_price);
        lowPriceRadio = (RadioButton) findViewById(R.id.rb_low);
        mediumPriceRadio = (RadioButton) findViewById(R.id.rb_medium);
        highPriceRadio = (RadioButton) findViewById(R.id.rb_high);

        lowPriceRadio.setText(lowPrice);
        mediumPriceRadio.setText(mediumPrice);
        highPriceRadio.setText(highPrice);

        uploadedImageIds = new ArrayList<>();
        imagePaths = new ArrayList<>();
        addImageEntity = new ImageEntity();
        addImageEntity.setCanDelete(false);
        addImageEntity.setUrl(String.format("res://%s/%s", context.getPackageName(), R.drawable.btn_jiazhaopian_hd));
        imageEntities = new ArrayList<>();
        imageEntities.add(addImageEntity);

        // Splits the screen width minus 65dp into four columns using integer division. For
        // example, 1080px at density 3 leaves 1080 - 195 = 885, and 885 / 4 = 221px square tiles.
        int imageWidth = (DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 65f)) / 4;
        int imageHeight = imageWidth;
        imageAdapter = new SelectedImageAdapter(context, imageEntities, imageWidth, imageHeight);
        imageGrid.setAdapter(imageAdapter);

        // The dialog is dismissed in onRequestSuccess or onRequestFailed once the teacher request
        // returns.
        showLoadingDialog("请稍后...");

        // Builds serviceBaseUrl + "/question/teacher?userId=" + teacherId; the response is
        // recognised later by the "freshRequestTag" tag.
        String url = String.format("%s%s?userId=%s", AppSettings.serviceBaseUrl, "/question/teacher", teacherId);
        String requestTag = "freshRequestTag";
        RoboSpiceInstance response = RoboSpiceManager.getInstance().startGetRequest(this, url, 74, requestTag, 0, this);
        putNetworkTask(response);
    }

    @Override
    protected void initEvents() {

        // Clicking a radio calls priceGroup.check, which fires the checked-change listener below.
        lowPriceRadio.setOnClickListener(this);
        mediumPriceRadio.setOnClickListener(this);
        highPriceRadio.setOnClickListener(this);
        commitView.setOnClickListener(this);

        priceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than medium or high, including -1 when the group is cleared, falls
                // back to the low tier.
                if (i == R.id.rb_medium) {
                    selectedPrice = mediumPrice;
                } else if (i == R.id.rb_high) {
                    selectedPrice = highPrice;
                } else {
                    selectedPrice = lowPrice;
                }
            }
        });

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Ignores positions outside the entity list.
                if (position < 0 || position >= imageEntities.size())
                    return;
                ImageEntity entity = imageEntities.get(position);
                if (addImageEntity.equals(entity)) {
                    // The add tile opens the picker with the remaining slots as its limit. For
                    // example, three chosen images allow 10 - 3 = 7 more, and the result returns
                    // under request code 233.
                    startActivityForResult(PhotoWallActivity.createIntent(context, false, 0, 10 - imagePaths.size()), 233);
                } else {
                    // An image tile's grid position equals its index in imagePaths, because the
                    // add tile is always last.
                    String[] strings = new String[imagePaths.size()];
                    String[] paths = imagePaths.toArray(strings);
                    startActivity(PFLocalPhotoDetailsActivity.createIntent(context, paths, position));
                }
            }
        });

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tv_commit) {
            // A user who is not logged in is sent to login with request code 10, which
            // onActivityResult does not handle, so commit must be tapped again afterwards.
            if (!AccountInfoManager.sharedManager().isUserLogined()) {
                startActivityForResult(new Intent(context, PFPhoneLoginActivity.class), 10);
                return;
            }

            // Only an empty text is rejected; text made only of whitespace passes.
            if (questionEdit.getText().toString().length() <= 0) {
                showCustomToast("请描述求教的问题");
                return;
            }
            showLoadingDialog("请稍后...");

            // Cleared on every commit so a retry does not resend ids from an earlier attempt; the
            // images are uploaded again each time.
            uploadedImageIds.clear();
            if (imagePaths != null && imagePaths.size() > 0) {
                // Starts the upload chain at index 0, and the chain's last completion calls
                // submitQuestion.
                uploadImage(0);
            } else {
                submitQuestion();
            }
        } else if (viewId == R.id.rb_low) {
            priceGroup.check(R.id.rb_low);
        } else if (viewId == R.id.rb_medium) {
            priceGroup.check(R.id.rb_medium);
        } else if (viewId == R.id.rb_high) {
            priceGroup.check(R.id.rb_high);
        }
    }

    /**
     * Empty until the publish response arrives; submitQuestion checks its length to decide whether
     * a question already exists.
     */
    private String questionId = "";
    private QuestionTradeBean questionTrade;
    /**
     * Empty until a trade order is created; non-empty means the pay dialog can be shown again
     * without a new order.
     */
    private String tradeId = "";
    private PFInsertCoinActivity.Bean payBean;

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String response, String response2) {

        try {
            JSONObject jsonObject = new JSONObject(response);
            // optInt yields 0 when "errorCode" is missing, so such a response is treated as
            // success.
            int errorCode = jsonObject.optInt("errorCode");
            if (errorCode == 0) {

                // 老师信息
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    // isNull is true for both a missing key and JSON null, and in either case the
                    // field keeps its previous value.
                    if (!jsonObject.isNull("teacher")) {
                        teacher = gson.fromJson(jsonObject.optJSONObject("teacher").toString(), new TypeToken<UserBean.Teacher>() {
                        }.getType());
                    }
                    if (!jsonObject.isNull("question")) {
                        question = gson.fromJson(jsonObject.optJSONObject("question").toString(), new TypeToken<QuestionBean>() {
                        }.getType());
                    }
                    if (!jsonObject.isNull("options")) {
                        options = gson.fromJson(jsonObject.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                        }.getType());
                    }
                    // bindTeacherInfo dereferences both teacher and question.
                    bindTeacherInfo();
                }
                // 发布问题
                else if (request.getTag().equalsIgnoreCase("questionPublishTag")) {
                    // A published question immediately gets a trade order.
                    if (!jsonObject.isNull("id")) {
                        questionId = jsonObject.optString("id");
                        createTradeOrder(questionId);
                    }
                }
                // 创建订单
                else if (request.getTag().equalsIgnoreCase("questionTradeTag")) {
                    Gson gson = new Gson();
                    if (!jsonObject.isNull("questionTrade")) {
                        questionTrade = gson.fromJson(jsonObject.optJSONObject("questionTrade").toString(), new TypeToken<QuestionTradeBean>() {
                        }.getType());
                        // The trade id is stored before the dialog opens because each pay option
                        // reads it when clicked.
                        tradeId = questionTrade.id;
                        showPayDialog();
                    } else {
                        showAlertDialog("错误", "支付方式获取失败");
                    }
                }
                // 使用余额支付
                else if (request.getTag().equalsIgnoreCase("questionPayTag")) {
                    // A successful cash payment reloads the balance and, once the dialog is
                    // confirmed, opens the answer page and closes this screen.
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                        @Override
                        public void onClick(View view) {
                            Intent answerPageIntent = QuestionAnswerActivity.createIntent(PFAskQuestionActivity.this, Integer.valueOf(questionId));
                            startActivity(answerPageIntent);
                            finish();
                        }
                    });
                }
            } else if (errorCode != 5 && request.getTag().equalsIgnoreCase("questionPayTag")) {
                showAlertDialog("提示", "支付失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after every success callback, including when parsing throws JSONException.
        dismissLoadingDialog();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String response) {
        dismissLoadingDialog();
        showCustomToast("操作失败,请检查网络");
    }

    /**
     * Fills the teacher card and question hints. It requires teacher and question to be non-null,
     * and a non-numeric star makes Float.valueOf throw.
     */
    public void bindTeacherInfo() {

        // Appends a size parameter to the portrait URL and decodes the image at 100x100.
        DraweeLoader.loadImage(PFInterface.imageAttachmentUrl(teacher.portrait) + "&size=100x", avatarView, new ResizeOptions(100, 100));

        nameView.setText(teacher.nickname);
        helpCountView.setText(String.format("已帮助%s人", teacher.q_purchased));

        if (TextUtils.isEmpty(teacher.star)) {
            ratingBar.setRating(0);
        } else {
            ratingBar.setRating(Float.valueOf(teacher.star));
        }

        if (TextUtils.isEmpty(teacher.service)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(teacher.service);
        }

        if (!TextUtils.isEmpty(question.placeholder)) {
            questionEdit.setHint(question.placeholder);
        }

        // Sets lastPrice to the current price, so comparisons in submitQuestion start from it.
        lastPrice = selectedPrice;

        if (!TextUtils.isEmpty(question.tips)) {
            // The tips are rendered as HTML.
            tipsView.setText(Html.fromHtml(question.tips));
        }
    }


    /**
     * Starts empty, so the first commit with non-empty text always publishes a new question.
     */
    private String lastQuestionText = "";
    private String lastPrice = "";

    /**
     * When the text and price both match the last commit and a question exists, the question is
     * reused: the pay dialog opens again if an order exists, otherwise a new order is created.
     * Both inner branches do the same thing. Example: commit "A" at 8 and close the dialog, then
     * commit "A" at 8 again and the dialog reopens; switch to 20 and a new question is published.
     */
    public void submitQuestion() {

        if (lastQuestionText.equalsIgnoreCase(questionEdit.getText().toString())) {
            if (selectedPrice.length() > 0) {
                if (lastPrice.equalsIgnoreCase(selectedPrice) && questionId.length() > 0) {
                    if (tradeId.length() > 0) {
                        // The loading dialog shown by the commit click is dismissed here, because
                        // this path sends no request.
                        showPayDialog();
                        dismissLoadingDialog();
                        return;
                    }
                    showLoadingDialog("请稍后...");
                    createTradeOrder(questionId);
                    return;
                }
            } else if (lastPrice.equalsIgnoreCase(selectedPrice) && questionId.length() > 0) {
                if (tradeId.length() > 0) {
                    showPayDialog();
                    dismissLoadingDialog();
                    return;
                }
                showLoadingDialog("请稍后...");
                createTradeOrder(questionId);
                return;
            }
        }
        // The text and price are recorded before publishing, so the next commit can be compared
        // against them.
        lastPrice = selectedPrice;
        lastQuestionText = questionEdit.getText().toString();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("toUserId", teacher.user_id);
            jsonObject.put("title", questionEdit.getText().toString());
            jsonObject.put("price", lastPrice);
            // "imgs" is added only when at least one upload succeeded; failed uploads are simply
            // missing from the list.
            if (uploadedImageIds.size() > 0) {
                JSONArray imageArray = new JSONArray();
                for (String imageId : uploadedImageIds) {
                    imageArray.put(imageId);
                }
                jsonObject.put("imgs", imageArray);
            }
            if (albumId != 0)
                jsonObject.put("albumId", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = PFInterface.questionPublishUrl();
        String requestTag = "questionPublishTag";
        // The response comes back under "questionPublishTag" and leads on to createTradeOrder.
        RoboSpiceInstance response = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), requestTag, this);
        putNetworkTask(response);
    }

    /**
     * Posts userId and questionId; the response is handled under "questionTradeTag", which stores
     * tradeId and opens the pay dialog.
     */
    public void createTradeOrder(String questionId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("questionId", questionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("PFAskQuestionActivity", "jsonObject = " + jsonObject.toString());

        String url = PFInterface.questionOrderUrl();
        String requestTag = "questionTradeTag";
        RoboSpiceInstance response = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), requestTag, this);
        putNetworkTask(response);
    }

    /**
     * Builds a fresh dialog on each call, listing options.payOptions; a click builds payBean
     * around the current tradeId and starts the chosen channel.
     */
    private void showPayDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(PFAskQuestionActivity.this).create();
        View contentView = LayoutInflater.from(PFAskQuestionActivity.this).inflate(R.layout.layout_question_pay, null);
        alertDialog.setView(contentView);

        PayAdapter payAdapter = new PayAdapter();
        ListView listView = (ListView) contentView.findViewById(R.id.pay_list);
        listView.setAdapter(payAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PFGoodsBuyActivity.PayOptions item = options.payOptions.get(i);
                Log.i("PFAskQuestionActivity", "onItemClick -> " + i + " " + item.title);
                // 保存支付数据
                payBean = new PFInsertCoinActivity.Bean();
                payBean.id = tradeId;
                // Alipay and wxpay run through PFPayer with this activity as listener; CASH_RMB
                // posts to the server, and any other channel does nothing.
                if (item.pay_channel.equals("alipay")) {
                    // 请求并开始支付宝支付
                    String payUrl = PFInterface.questionAlipayPayUrl();
                    PFPayer payer = new PFPayer.PFPayerTradeAlipay(PFAskQuestionActivity.this, payBean, payUrl);
                    payer.setListener(PFAskQuestionActivity.this);
                    payer.startPay();
                } else if (item.pay_channel.equals("wxpay")) {
                    // 请求并开始微信支付
                    String payUrl = PFInterface.questionWXPayUrl();
                    PFPayer payer = new PFPayer.PFPayerTradeWeichat(PFAskQuestionActivity.this, payBean, payUrl);
                    payer.setListener(PFAskQuestionActivity.this);
                    payer.startPay();
                } else if (item.pay_channel.equals("CASH_RMB")) {
                    payWithCash();
                }
            }
        });
        alertDialog.show();
        // Sizes the list to its rows after the dialog is shown.
        CommonUtils2.fitListViewHeight(listView);
    }

    /**
     * Posts only the trade id; the result arrives under "questionPayTag" in onRequestSuccess.
     */
    public void payWithCash() {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.questionPayUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", tradeId);
            String requestTag = "questionPayTag";
            RoboSpiceInstance response = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), requestTag, this);
            putNetworkTask(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPayFailed(PFPayer payer, Error result) {
        // Shows the error's message, or a fixed fallback when the result is null.
        showAlertDialog("支付结果", result != null ? result.getMessage() : "失败！");
    }

    /**
     * Ends the same way as a cash payment: it reloads the balance, then opens the answer page for
     * questionId and finishes.
     */
    @Override
    public void onPaySeccuss(PFPayer payer) {
        AccountInfoManager.sharedManager().reloadUserProperty();
        showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
            @Override
            public void onClick(View view) {
                Intent answerPageIntent = QuestionAnswerActivity.createIntent(PFAskQuestionActivity.this, Integer.valueOf(questionId));
                startActivity(answerPageIntent);
                finish();
            }
        });

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Passes every key event on to the default handling unchanged.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Uploads imagePaths[index], and its completion starts the next index, so uploads run one
     * after another. Three images go 0, 1, 2, then submitQuestion. The index must be within
     * imagePaths, which onClick ensures by starting only when the list is non-empty.
     */
    private void uploadImage(final int index) {

        String imagePath = imagePaths.get(index);

        UploadManager uploadManager = CommonUtils2.createUploadManager(context);

        // This local shadows the pay-options field. It sends the file as image/jpeg with CRC
        // checking on.
        UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);
        uploadManager.put(imagePath, null, QiniuTokenProvider.getImageUploadToken(), new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                // Only a successful upload records its returned "id"; a failure is skipped and the
                // chain continues.
                if (info.isOK()) {
                    uploadedImageIds.add(response.optString("id"));
                }
                // 依次上传下一张，全部完成后发布问题
                if (index < imagePaths.size() - 1) {
                    uploadImage(index + 1);
                } else {
                    submitQuestion();
                }
            }
        }, options);
    }
}
