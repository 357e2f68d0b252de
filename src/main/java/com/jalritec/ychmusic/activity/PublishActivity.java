/*
 * Lets a user edit and publish a post built from the WorkEntity passed in the "data" extra. The
 * post is a video or audio work, or a text post (TALK), and can be sent to another user as a
 * priced question. initViews picks the type from which media path is set, fills the views and, for
 * video and audio, saves the draft through greenDAO. The header's right button starts one of two
 * paths: a chained Qiniu photo upload that ends in publishQuestion or publishTalk, or uploadWork's
 * background multipart upload. Picker screens report back to onActivityResult under request codes
 * 233 to 237. PublishReceiver takes the question result and may request an order, show the pay
 * dialog and, after payment, call finishAfterPublish.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chinark.apppickimagev3.ui.PhotoWallActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPayer;
import com.jalritec.common.StaticGridView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.model.TalkBean;
import com.jalritec.model.WorkEntity;
import com.jalritec.qiniu.QiniuTokenProvider;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ui.customview.MyGridView;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.util.CommonUtils;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.DensityUtils;
import com.jalritec.util.DraweeLoader;
import com.jalritec.util.KeyboardUtils;
import com.jalritec.util.SoftKeyBoardUtils;
import com.jalritec.util.greendao.DaoManager;
import com.jalritec.util.greendao.gen.WorkEntityDao;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.creation.detail.CreationRouterActivity;
import com.jalritec.ychmusic.activity2.PFGoodsBuyActivity;
import com.jalritec.ychmusic.activity2.topic.PFTopicSearchActivity;
import com.jalritec.ychmusic.activity2.topic.TopicActivity;
import com.jalritec.ychmusic.activity3.lessons.PublishSuccessActivity;
import com.jalritec.ychmusic.activity3.question.QuestionTradeBean;
import com.jalritec.ychmusic.adapter.SelectablePriceAdapter;
import com.jalritec.ychmusic.dialog.CustomDialogInterface;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.yixia.camera.demo.ui.record.MediaPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.MultipartUploadRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

public class PublishActivity extends BaseActivity implements PFPayer.PayerListener, RoboSpiceInterface {

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static Activity instance;
    private PFHeader headerBar;
    private RelativeLayout previewLayout;
    /**
     * Chosen once in initViews: VIDEO when the work has a video path, else AUDIO when it has an
     * audio path, else TALK. It decides the layout, what the publish button uploads, and how
     * onBackPressed and PublishReceiver react.
     */
    private Type publishType;

    private RelativeLayout videoLayout;
    private SimpleDraweeView coverView;

    private LinearLayout audioLayout;
    private TextView durationView;
    private TextView audioTipsView;

    private LinearLayout topicLayout;
    private TextView topicView;

    private EditText contentEdit;

    private StaticGridView imageGrid;
    /**
     * The draft being edited, read from the "data" intent extra. Every picker result writes into
     * it and saveWork persists it. A toUserId above zero turns the post into a question to that
     * user, which changes validation, upload fields and the closing flow.
     */
    private WorkEntity work;
    private WorkEntityDao workDao;
    private AccountInfoManager accountManager;

    /**
     * Local file paths of the attached photos, in grid order. They start from the work's
     * comma-separated picture array, grow with compressed picks (request 235) and shrink on
     * NOTIFICATION_PHOTO_DELETE. PhotoAdapter caps the list at nine.
     */
    private List<String> photoPaths;

    /**
     * Server ids of the photos uploaded in the current attempt, in the same order as photoPaths.
     * They are cleared before each TALK upload and sent as the imgs array by publishTalk or
     * publishQuestion.
     */
    private List<String> uploadedIds;
    private PhotoAdapter photoAdapter;
    /**
     * Created lazily on the first uploadImage call, together with uploadOptions and uploadToken,
     * and reused for the rest of the chain and for later attempts.
     */
    private UploadManager uploadManager;
    private UploadOptions uploadOptions;
    private String uploadToken;
    private PublishReceiver publishReceiver;

    private ImageView topicIcon;
    private TextView priceView;
    private TextView locationView;
    /**
     * Id of the created music work, read from the question broadcast for non-TALK posts.
     * finishAfterPublish opens the creation screen only when this is above zero.
     */
    private int musicId = 0;

    private RelativeLayout questionPriceLayout;
    private TextView toUserNameView;
    private MyGridView priceGrid;
    private SelectablePriceAdapter priceAdapter;

    /**
     * Payment choices taken from the question order response. showPayDialog and PayAdapter both
     * index payOptions.payOptions, so this must be set before either runs.
     */
    private PFGoodsBuyActivity.Options payOptions;
    /**
     * Posts the login user id and the question id to the question order endpoint under the tag
     * questionTradeTag. The response lands in this activity's onRequestSuccess, which parses the
     * options and the trade and then opens the pay dialog. A JSONException while building the body
     * is only logged, so the request still goes out with whatever fields were already put.
     */
    public void requestQuestionOrder(String questionId){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", AccountInfoManager.sharedManager().loginUserId());
            jsonObject.put("questionId", questionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("PublishActivity", "jsonObject = " + jsonObject.toString());
        String url = PFInterface.questionOrderUrl();
        putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "questionTradeTag", this));
    }

    /**
     * Trade parsed from the order response. Only its id is used afterwards, copied into tradeId
     * for the payers and payByCash.
     */
    private QuestionTradeBean questionTrade;
    /**
     * Shows a dialog that lists payOptions.payOptions, with the optional payTips HTML unescaped
     * and wrapped in a div. Tapping an entry starts payment for tradeId by pay_channel. "alipay"
     * and "wxpay" run a PFPayer that reports back through this activity's PayerListener.
     * "CASH_RMB" goes through payByCash. Any other channel does nothing.
     */
    private void showPayDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_question_pay, null);
        dialog.setView(view);
        HtmlView pay_tips = (HtmlView)view.findViewById(R.id.pay_tips);
        if(!TextUtils.isEmpty(payOptions.payTips)) {
            pay_tips.loadHtml("<div>" + StringEscapeUtils.unescapeHtml4(payOptions.payTips) + "</div>");
            pay_tips.setVisibility(View.VISIBLE);
        }else{
            pay_tips.setVisibility(View.GONE);
        }

        PayAdapter adapter = new PayAdapter();
        ListView listview = (ListView)view.findViewById(R.id.pay_list);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes payOptions.payOptions directly, the same list PayAdapter uses
                // for getCount and getView, so row and option always line up.
                PFGoodsBuyActivity.PayOptions payOption = payOptions.payOptions.get(position);
                Log.i("PublishActivity", "onItemClick -> " + position + " " + payOption.title);
                // A fresh bean is built on each tap and carries only the trade id to the payer,
                // together with the channel's pay URL.
                payBean = new PFInsertCoinActivity.Bean();
                payBean.id = tradeId;
                PFPayer payer = null;
                if(payOption.pay_channel.equals("alipay")){
                    String url = PFInterface.questionAlipayPayUrl();
                    payer = new PFPayer.PFPayerTradeAlipay(PublishActivity.this, payBean, url);
                    payer.setListener(PublishActivity.this);
                    payer.startPay();
                }else if(payOption.pay_channel.equals("wxpay")){
                    String url = PFInterface.questionWXPayUrl();
                    payer = new PFPayer.PFPayerTradeWeichat(PublishActivity.this, payBean, url);
                    payer.setListener(PublishActivity.this);
                    payer.startPay();
                }else if(payOption.pay_channel.equals("CASH_RMB")) {
                    payByCash();
                }
            }
        });

        dialog.show();
        // Dismissing the pay dialog asks whether to give up. Confirming finishes the activity
        // without paying. Declining calls showPayDialog again, so the user is kept in this loop
        // until they pay or leave.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showAlertDialog("提示", "不支付，您的提问将不会被老师收到", new OnEnsureListener() {
                    @Override
                    public void ensure(boolean ensure) {
                        if(ensure) {
                            finish();
                        }else{
                            showPayDialog();
                        }
                    }
                });
            }
        });
        CommonUtils2.enableImmersiveMode(listview);
    }

    private PFInsertCoinActivity.Bean payBean;
     /**
      * Pays from the account balance. It posts the trade id to the question pay endpoint with the
      * tag questionPayTag and leaves a loading dialog up. onRequestSuccess dismisses the dialog
      * and, on errorCode 0, reloads the account and shows the success dialog that leads to
      * finishAfterPublish.
      */
     public void payByCash() {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.questionPayUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", tradeId);
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(PublishActivity.this, url, jsonObject.toString(), "questionPayTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // PFPayer.PayerListener
    @Override
    public void onPayFailed(PFPayer payer, Error error) {
        showAlertDialog("支付结果", error != null ? error.getMessage() : "失败！");
    }

    @Override
    public void onPaySeccuss(PFPayer payer) {
        AccountInfoManager.sharedManager().reloadUserProperty();
        showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
            @Override
            public void onClick(View view) {
                finishAfterPublish();
            }
        });
    }

    /**
     * Opens the published result, then closes this screen. A TALK with a parsed talkBean opens its
     * topic page; Integer.parseInt throws on a non-numeric id. A non-TALK post with musicId above
     * zero opens the creation router. Otherwise nothing opens. RESULT_OK and finish are posted one
     * second later on a Handler bound to the calling thread's looper, so the next screen starts
     * before this one closes.
     */
    private void finishAfterPublish(){
        if (publishType == Type.TALK && talkBean != null && !TextUtils.isEmpty(talkBean.id)) {
            Intent intent = TopicActivity.createIntentById(context, Integer.parseInt(talkBean.id));
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }else if(publishType != Type.TALK && musicId > 0){
            Intent intent = new Intent(PublishActivity.this, CreationRouterActivity.class);
            intent.putExtra("musicId", musicId);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }, 1000);
    }
     @Override
     public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    private enum Type {
        VIDEO, AUDIO, TALK
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        instance = this;
        initViews();
        initEvents();
    }

    /**
     * Question id from the question publish broadcast. A value above zero starts the paid order
     * flow through requestQuestionOrder.
     */
    private String questionId;
    /**
     * Talk parsed from the question broadcast for TALK posts. finishAfterPublish uses its id to
     * open the topic page.
     */
    private TalkBean talkBean;

    @Override
    protected void initViews() {
        headerBar = (PFHeader) findViewById(R.id.top_bar);
        previewLayout = (RelativeLayout) findViewById(R.id.rl_preview);

        videoLayout = (RelativeLayout) findViewById(R.id.rl_video);
        coverView = (SimpleDraweeView) findViewById(R.id.dv_cover);

        audioLayout = (LinearLayout) findViewById(R.id.ll_audio);
        durationView = (TextView) findViewById(R.id.tv_duration);
        audioTipsView = (TextView) findViewById(R.id.tv_audio_tips);

        topicLayout = (LinearLayout) findViewById(R.id.ll_topic);
        topicView = (TextView) findViewById(R.id.tv_topic);
        contentEdit = (EditText) findViewById(R.id.et_content);

        imageGrid = (StaticGridView) findViewById(R.id.gv_image);

        topicIcon = (ImageView) findViewById(R.id.iv_topic);
        priceView = (TextView) findViewById(R.id.tv_price);
        locationView = (TextView) findViewById(R.id.tv_location);

        questionPriceLayout = (RelativeLayout) findViewById(R.id.rl_question_price);
        toUserNameView = (TextView)findViewById(R.id.tv_toUserName);
        priceGrid = (MyGridView)findViewById(R.id.gv_prices);
        headerBar.setDefaultTitle("新动态", "");
        headerBar.getmRightBtn().setVisibility(View.VISIBLE);
        // The right header button is the publish action. Its icon switches to the question variant
        // while a question price is selected.
        headerBar.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_publish, 0);

        // Listens for the payment, question result, photo delete and account property broadcasts
        // that PublishReceiver handles. From Android 13 (TIRAMISU) it is registered with
        // RECEIVER_NOT_EXPORTED, so other apps cannot deliver to it.
        publishReceiver = new PublishReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("wechat_pay_success");
        filter.addAction("NOTIFICATION_MUSIC_QUESTION");
        filter.addAction("NOTIFICATION_PHOTO_DELETE");
        filter.addAction("NOTIFICATION_PROPERTY_SUC");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(publishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(publishReceiver, filter);
        }

        workDao = DaoManager.getDaoSession(context).getWorkEntityDao();
        accountManager = AccountInfoManager.sharedManager();
        work = (WorkEntity) getIntent().getSerializableExtra("data");
        if (work != null) {
            // A question to another user shows the price grid, built from the account's
            // comma-separated question prices.
            if(work.getToUserId() > 0) {
                questionPriceLayout.setVisibility(View.VISIBLE);
                toUserNameView.setText(String.format("向 %s 提问", work.getToUserName()));

                String originPriceString = AccountInfoManager.sharedManager().getQuestionPrices();
                List<String> prices = new ArrayList<String>();
                // items keeps the split prices so the click listener can look up a price by grid
                // position; prices is the list copy given to the adapter. For example, "0,5,10"
                // gives three cells.
                final String[] items = originPriceString.split(",");
                Collections.addAll(prices, items);
                priceAdapter = new SelectablePriceAdapter(context, prices);
                priceGrid.setSelector(R.color.transparent);
                priceGrid.setAdapter(priceAdapter);
                // Starts with no selection and a price of "0". The loop then preselects the first
                // entry equal to "0". With prices "5,10,20" nothing is selected and the plain icon
                // stays. With "0,5,10" cell 0 is selected and the header shows the question icon.
                priceAdapter.setSelectedPosition(-1);
                work.setPrice("0");
                for (int index = 0; index < prices.size(); index++) {
                    String price = prices.get(index);
                    if(price.equals(work.getPrice())){
                        headerBar.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_question_publish, 0);
                        priceAdapter.setSelectedPosition(index);
                        work.setPrice(price);
                        break;
                    }
                }

                priceAdapter.notifyDataSetChanged();

                // Tapping the selected cell clears it, sets the price back to "0" and restores the
                // plain publish icon. Tapping any other cell selects it, stores items[position] as
                // the price and shows the question icon.
                priceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (priceAdapter.getSelectedPosition() == position) {
                            priceAdapter.setSelectedPosition(-1);
                            priceAdapter.notifyDataSetChanged();
                            work.setPrice("0");
                            headerBar.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_publish, 0);
                        } else {
                            priceAdapter.setSelectedPosition(position);
                            priceAdapter.notifyDataSetChanged();
                            work.setPrice(items[position]);
                            headerBar.getmRightBtn().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selector_question_publish, 0);
                        }
                    }
                });
            }else{
                questionPriceLayout.setVisibility(View.GONE);
            }

            // Video wins over audio when both paths are set. Only video hides the photo grid;
            // audio and TALK posts can carry photos.
            if (!TextUtils.isEmpty(work.getVideoPath())) {
                publishType = Type.VIDEO;
                videoLayout.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);
                imageGrid.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(work.getAudioPath())) {
                publishType = Type.AUDIO;
                videoLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                imageGrid.setVisibility(View.VISIBLE);

                // Splits the duration in milliseconds into zero-padded minutes and seconds. For
                // example, 125000 ms gives minute 2 and second (125000 − 120000) / 1000 = 5, shown
                // as 02:05. Minutes above 99 print with more digits.
                int minute = work.getDuration() / (60 * 1000);
                String minuteStr = minute < 10 ? String.format("0%s", minute) : String.format("%s", minute);

                int second = (work.getDuration() - minute * 60 * 1000) / 1000;
                String secondStr = second < 10 ? String.format("0%s", second) : String.format("%s", second);
                durationView.setText(String.format("音频 %s:%s", minuteStr, secondStr));

                // The tip text depends on whether a score XML path exists; onAudio passes that
                // path to the preview as scorePath.
                if (TextUtils.isEmpty(work.getXmlPath())) {
                    audioTipsView.setText("音频播放");
                } else {
                    audioTipsView.setText("查看曲谱");
                }
            } else {
                publishType = Type.TALK;
                videoLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                imageGrid.setVisibility(View.VISIBLE);
                KeyboardUtils.showKeyboard(context, contentEdit);
            }

            // The cover is loaded from its local file path. For an audio post with photos,
            // saveWork later replaces the cover path with the first photo.
            DraweeLoader.loadImage(String.format("file://%s", work.getCoverPath()), coverView);

            // A missing topic name resets the id to -1. publishTalk and publishQuestion send topic
            // fields only for ids above zero, so -1 means no topic.
            if (TextUtils.isEmpty(work.getTopicName())) {
                work.setTopicId(-1);
            } else {
                topicLayout.setVisibility(View.VISIBLE);
                topicView.setText(String.format("#%s#", work.getTopicName()));
                topicIcon.setSelected(true);
            }
            if (!TextUtils.isEmpty(work.getTitle())) {
                contentEdit.setText(work.getTitle());
                contentEdit.setSelection(work.getTitle().length());
            }

            // Both lists are created only when a work was supplied. uploadImage, saveWork and the
            // adapters rely on them.
            photoPaths = new ArrayList<String>();
            uploadedIds = new ArrayList<String>();
            // An empty picture array leaves no photos. Otherwise each comma-separated entry
            // becomes one path, in the stored order.
            if (!TextUtils.isEmpty(work.getPictureArray())) {
                String[] items = work.getPictureArray().split(",");
                Collections.addAll(photoPaths, items);
            }
            photoAdapter = new PhotoAdapter();
            imageGrid.setAdapter(photoAdapter);

            if (!TextUtils.isEmpty(work.getLocation())) {
                locationView.setText(work.getLocation());
                locationView.setSelected(true);
            } else {
                locationView.setText("显示位置");
                locationView.setSelected(false);
            }

            // The for-sale price (priceRmb) is shown only to teachers and never for TALK posts. A
            // missing or "0" value is normalised to "0", with an empty, unselected label.
            if (publishType == Type.TALK) {
                priceView.setVisibility(View.GONE);
            } else {
                if (accountManager.isTeacher()) {
                    priceView.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(work.getPriceRmb()) && !"0".equals(work.getPriceRmb())) {
                        priceView.setText(work.getPriceRmb());
                        priceView.setSelected(true);
                    } else {
                        work.setPriceRmb("0");
                        priceView.setText("");
                        priceView.setSelected(false);
                    }
                } else {
                    priceView.setVisibility(View.GONE);
                }
                // Video and audio works are written to the database right away, which gives them
                // the id that drafts and uploadWork use. TALK posts are not saved here.
                saveWork();
            }
        } else {
            showCustomToast("数据有误，请重试");
            finish();
        }
    }

    @Override
    protected void initEvents() {
        headerBar.setListener(new PFHeader.PFHeaderListener() {
            @Override
            public void onLeftClicked() {
                onBackPressed();
            }

            @Override
            public void onRightClicked() {
                if (accountManager.isUserLogined()) {
                    if(work.getToUserId() > 0){
                        if(TextUtils.isEmpty(contentEdit.getText().toString())){
                            showCustomToast("请输入提问内容");
                            return;
                        }
                    }
                    if (!CommonUtils.isFastClick()) {
                        if (publishType == Type.TALK) {
                            showLoadingDialog("上传中");
                            uploadedIds.clear();
                            uploadImage(0);
                        } else {
                            uploadWork();
                        }
                    }
                } else {
                    startActivity(new Intent(context, PFPhoneLoginActivity.class));
                }
            }
        });

        // The media preview is hidden while the soft keyboard is up, which gives the text box
        // room, and is shown again when the keyboard closes.
        SoftKeyBoardUtils.attachListener(this, new SoftKeyBoardUtils.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                previewLayout.setVisibility(View.GONE);
            }

            @Override
            public void keyBoardHide(int height) {
                previewLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 233:
                    if (data != null && data.hasExtra("TOPIC_NAME") && data.hasExtra("TOPIC_ID")) {
                        work.setTopicName(data.getStringExtra("TOPIC_NAME"));
                        String topicId = data.getStringExtra("TOPIC_ID");
                        // An empty topic id is stored as 0. The JSON publish calls treat 0 like no
                        // topic because they need an id above zero, while uploadWork sends it as
                        // "0" together with the name.
                        if (TextUtils.isEmpty(topicId)) {
                            work.setTopicId(0);
                        } else {
                            work.setTopicId(Integer.parseInt(topicId));
                        }

                        topicLayout.setVisibility(View.VISIBLE);
                        topicView.setText(String.format("#%s#", work.getTopicName()));
                        topicIcon.setSelected(true);
                    }
                    break;
                case 234:
                    if (data != null && data.hasExtra("coverPath")) {
                        work.setCoverPath(data.getStringExtra("coverPath"));
                        DraweeLoader.loadImage(String.format("file://%s", work.getCoverPath()), coverView);
                    }
                    break;
                case 235:
                    if (data != null && data.hasExtra("paths")) {
                        // Each picked file is compressed on the application executor, and a
                        // loading dialog is shown per file. Every result dismisses the dialog and
                        // appends the compressed path unless it is null. Photos are therefore
                        // appended in the order their tasks complete.
                        final ArrayList<String> photos = data.getStringArrayListExtra("paths");
                        if (photos != null && photos.size() > 0) {
                            for (int index = 0; index < photos.size(); index++) {
                                final Uri uri = Uri.fromFile(new File(photos.get(index)));

                                BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
                                    @Override
                                    public void onResult(BitmapCompressTask.CompressBean bean) {
                                        dismissLoadingDialog();
                                        if (bean.path != null) {
                                            photoPaths.add(bean.path);
                                            photoAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                putAsyncTask(task.executeOnExecutor(MusicApplication.executor, uri));
                                showLoadingDialog("图片处理中");
                            }
                        }
                    }
                    break;
                case 236:
                    // City and location are joined with a full-width comma. A result missing
                    // either extra clears the location and zeroes the coordinates, so coming back
                    // with no place removes the shown one.
                    if (data != null && data.hasExtra("city") && data.hasExtra("location")) {
                        work.setLocation(String.format("%s，%s", data.getStringExtra("city"), data.getStringExtra("location")));
                        work.setLon(data.getFloatExtra("lon", 0));
                        work.setLat(data.getFloatExtra("lat", 0));
                        locationView.setSelected(true);
                        locationView.setText(work.getLocation());
                    } else {
                        work.setLocation(null);
                        work.setLon(0);
                        work.setLat(0);
                        locationView.setSelected(false);
                        locationView.setText("显示位置");
                    }
                    break;
                case 237:
                    // An empty or "0" price clears the for-sale price to "0" and an unselected,
                    // empty label. Any other value is stored, shown and marked selected.
                    if (data != null && data.hasExtra("price")) {
                        String price = data.getStringExtra("price");
                        if (!TextUtils.isEmpty(price) && !"0".equals(price)) {
                            work.setPriceRmb(price);
                            priceView.setText(work.getPriceRmb());
                            priceView.setSelected(true);
                        } else {
                            work.setPriceRmb("0");
                            priceView.setText("");
                            priceView.setSelected(false);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(publishReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        work.setTitle(contentEdit.getText().toString());
        work.setCreateTime(System.currentTimeMillis());
        switch (publishType) {
            case VIDEO:
            case AUDIO:
                if(work.getToUserId() > 0){
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("要取消提问吗？")
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (work.getId() != null) {
                                        workDao.deleteByKey(work.getId());
                                    }
                                    finish();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }else {
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
                            .setMessage("动态尚未发布，是否保存到草稿箱？")
                            .setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (work.getId() != null) {
                                        workDao.deleteByKey(work.getId());
                                    }
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            })
                            .setPositiveButton("存草稿", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveWork();
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            })
                            .setCancelable(true)
                            .show();
                }
                break;
            default:
                if (!TextUtils.isEmpty(work.getTitle()) || (photoPaths != null && photoPaths.size() > 0)) {
                    new AlertDialog.Builder(context)
                            .setTitle("提示")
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
                } else {
                    super.onBackPressed();
                }
                break;
        }
    }

    /**
     * Copies the text and time into the work and joins photoPaths with commas into the picture
     * array. For example, a.jpg and b.jpg give "a.jpg,b.jpg", because substring drops the trailing
     * comma. For audio, the first photo becomes the cover. With no photos the array is empty and
     * the cover is left as is. A null id means a new row: insert returns the row id, which is
     * stored so later saves update that row.
     */
    private void saveWork() {
        work.setTitle(contentEdit.getText().toString());
        work.setCreateTime(System.currentTimeMillis());
        if (photoPaths != null && photoPaths.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String path : photoPaths) {
                builder.append(path).append(",");
            }
            work.setPictureArray(builder.substring(0, builder.length() - 1));
            if (publishType == Type.AUDIO) {
                work.setCoverPath(photoPaths.get(0));
            }
        } else {
            work.setPictureArray("");
        }

        if (work.getId() == null) {
            work.setId(workDao.insert(work));
        } else {
            workDao.update(work);
        }
    }

    /**
     * Uploads photoPaths[index] to Qiniu and calls itself again from the completion handler, so
     * photos go up one after another and uploadedIds keeps their order. A failed request, or a
     * response without an id, stops the chain with an alert showing info.error. After the last
     * photo, or at once when index is past the list, it publishes a question if toUserId is above
     * zero, else a talk. With two photos, index 0 completes, index 1 uploads, then publishing
     * starts.
     */
    private void uploadImage(final int index) {
        if (photoPaths != null && photoPaths.size() > index) {
            if (uploadManager == null) {
                uploadManager = CommonUtils2.createUploadManager(context);
                uploadOptions = new UploadOptions(null, "image/jpeg", true, null, null);
                uploadToken = QiniuTokenProvider.getImageUploadToken();
            }
            final String path = photoPaths.get(index);
            uploadManager.put(path, null, uploadToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            String imgId = null;
                            // The id is read only from a successful response. Otherwise imgId
                            // stays null and the chain stops at this photo.
                            if (info.isOK()) {
                                imgId = response.optString("id", "");
                            }
                            if (TextUtils.isEmpty(imgId)) {
                                dismissLoadingDialog();
                                showAlertDialog("提示", info.error);
                            } else {
                                uploadedIds.add(imgId);
                                if (photoPaths.size() > index + 1) {
                                    uploadImage(index + 1);
                                } else {
                                    if(work.getToUserId() > 0){
                                        publishQuestion();
                                    }else {
                                        publishTalk();
                                    }
                                }
                            }
                        }
                    }, uploadOptions);
        } else {
            if(work.getToUserId() > 0){
                publishQuestion();
            }else {
                publishTalk();
            }
        }
    }

    /**
     * Builds the question body from the login user, uploaded image ids, current text, target user,
     * album id and selected price. Topic fields are added when the topic id is above zero, and
     * location with coordinates when a location is set. A JSONException leaves jsonString null,
     * which ends in a failure toast. A response whose errorCode is not 0, or that cannot be
     * parsed, hides the loading dialog and shows a failure toast.
     */
    private void publishQuestion() {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", accountManager.loginUserId());
            JSONArray imgs = new JSONArray();
            if (uploadedIds != null && uploadedIds.size() > 0) {
                for (int index = 0; index < uploadedIds.size(); index++) {
                    imgs.put(uploadedIds.get(index));
                }
            }
            jsonObject.put("imgs", imgs);
            jsonObject.put("content", contentEdit.getText().toString());

            jsonObject.put("toUserId", work.getToUserId());
            jsonObject.put("albumId", work.getAlbumId());

            jsonObject.put("price", work.getPrice());

            if (work.getTopicId() > 0) {
                jsonObject.put("topicId", work.getTopicId());
                jsonObject.put("topicName", work.getTopicName());
            }

            if (!TextUtils.isEmpty(work.getLocation())) {
                jsonObject.put("location", work.getLocation());
                jsonObject.put("lat", work.getLat());
                jsonObject.put("lon", work.getLon());
            }

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(jsonString)) {
            putNetworkTask(
                    RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.topicQuestion(), jsonString, "loadRequestTag", new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance instance, String result, String keyHash) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("errorCode");
                                if (code == 0) {
                                    // The raw response is rebroadcast for PublishReceiver to
                                    // continue with. The loading dialog stays up here, and the
                                    // receiver dismisses it when it handles the broadcast.
                                    Intent intent = new Intent(new Intent("NOTIFICATION_MUSIC_QUESTION"));
                                    intent.putExtra("msg", result);
                                    MusicApplication.getInstance().sendBroadcast(intent);
                                } else {
                                    onRequestFailed(instance, keyHash);
                                }
                            } catch (JSONException e) {
                                onRequestFailed(instance, keyHash);
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance instance, String keyHash) {
                            dismissLoadingDialog();
                            showCustomToast("发布失败");
                        }
                    }));
        } else {
            dismissLoadingDialog();
            showCustomToast("发布失败");
        }
    }

    /**
     * Builds the talk body like publishQuestion, but without a target user or price. An album id
     * above zero is sent in one of two forms. For the "album_training" type it goes in an event
     * object, with the total time when that is nonzero. For any other type it is a plain albumId
     * field.
     */
    private void publishTalk() {
        String jsonString = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", accountManager.loginUserId());
            JSONArray imgs = new JSONArray();
            if (uploadedIds != null && uploadedIds.size() > 0) {
                for (int index = 0; index < uploadedIds.size(); index++) {
                    imgs.put(uploadedIds.get(index));
                }
            }
            jsonObject.put("imgs", imgs);
            jsonObject.put("content", contentEdit.getText().toString());

            if (work.getTopicId() > 0) {
                jsonObject.put("topicId", work.getTopicId());
                jsonObject.put("topicName", work.getTopicName());
            }

            if (!TextUtils.isEmpty(work.getLocation())) {
                jsonObject.put("location", work.getLocation());
                jsonObject.put("lat", work.getLat());
                jsonObject.put("lon", work.getLon());
            }

            if (work.getAlbumId() > 0) {
                if ("album_training".equals(work.getType())) {
                    JSONObject object = new JSONObject();
                    object.put("type", work.getType());
                    object.put("albumId", work.getAlbumId());
                    if (work.getTotalTime() != 0) {
                        object.put("duration", work.getTotalTime());
                    }
                    jsonObject.put("event", object);
                } else {
                    jsonObject.put("albumId", work.getAlbumId());
                }
            }

            jsonString = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(jsonString)) {
            putNetworkTask(
                    RoboSpiceManager.getInstance().startPostRequest(this, PFInterface.topicTalkUrl(), jsonString, "loadRequestTag", new RoboSpiceInterface() {
                        @Override
                        public void onRequestSuccess(RoboSpiceInstance instance, String result, String urlStr) {
                            TalkBean talk = null;
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.optInt("errorCode");
                                if (code == 0) {
                                    Gson gson = new Gson();
                                    if (!jsonObject.isNull("talk")) {
                                        talk = gson.fromJson(jsonObject.optJSONObject("talk").toString(), new TypeToken<TalkBean>() {
                                        }.getType());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (talk == null) {
                                onRequestFailed(instance, urlStr);
                            } else {
                                Intent intent = new Intent("NOTIFICATION_TALK_ADD");
                                intent.putExtra("topicId", Integer.valueOf(talk.topic_id));
                                intent.putExtra("topic", talk);
                                sendBroadcast(intent);

                                Intent intent1 = new Intent(context, PublishSuccessActivity.class);
                                intent1.putExtra(
                                        "shareUrl", talk.link);
                                intent1.putExtra("id", talk.id);
                                intent1.putExtra("type", PublishSuccessActivity.Type.TALK);
                                startActivity(intent1);
                                dismissLoadingDialog();
                                finish();
                            }
                        }

                        @Override
                        public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                            dismissLoadingDialog();
                            showCustomToast("发布失败");
                        }
                    }));
        } else {
            dismissLoadingDialog();
            showCustomToast("发布失败");
        }
    }

    /**
     * Queues a background multipart upload of a video or audio work with its fields. Afterwards it
     * either finishes or, for a question, keeps a loading dialog up. Audio uploads send the audio
     * file, the optional score XML and the cover as picture. Video uploads send the video file and
     * the cover.
     */
    private void uploadWork() {
        // Saved first so the work has an id, whose string form goes to MultipartUploadRequest.
        saveWork();
        MultipartUploadRequest request = new MultipartUploadRequest(this, String.format("%s", work.getId()));
        try {
            if (TextUtils.isEmpty(work.getVideoPath())) {
                request.addParameter("audioPath", work.getAudioPath());
                request.addFileToUpload(work.getAudioPath(), "audio", null, "audio/x-wav");

                if (!TextUtils.isEmpty(work.getXmlPath())) {
                    request.addParameter("xmlPath", work.getXmlPath());
                    request.addFileToUpload(work.getXmlPath(), "xml", null, "application/xml");
                }

                if (!TextUtils.isEmpty(work.getCoverPath())) {
                    request.addFileToUpload(work.getCoverPath(), "picture", null, "image/jpeg");
                }

                // Starts at index 1 because saveWork has made photoPaths[0] the audio cover, which
                // is already sent as picture. Three photos give picture, picture1 and picture2.
                if (photoPaths != null && photoPaths.size() > 1) {
                    // 从第二张开始传
                    for (int index = 1; index < photoPaths.size(); index++) {
                        request.addFileToUpload(photoPaths.get(index), "picture" + index, null, "image/jpeg");
                    }
                }
            } else {
                request.addParameter("videoPath", work.getVideoPath());
                request.addFileToUpload(work.getVideoPath(), "video", null, "video/mpeg");
                request.addFileToUpload(work.getCoverPath(), "picture", null, "image/jpeg");
            }

            if (work.getAlbumId() > 0) {
                request.addParameter("albumId", String.valueOf(work.getAlbumId()));
            }

            if(work.getToUserId() > 0) {
                request.addParameter("toUserId", String.valueOf(work.getToUserId()));
            }

            // Empty prices are set to "0" on the work before being sent, so the request carries a
            // value for both fields.
            if(TextUtils.isEmpty(work.getPrice())){
                work.setPrice("0");
            }

            if(TextUtils.isEmpty(work.getPriceRmb())){
                work.setPriceRmb("0");
            }
            request.addParameter("price", work.getPrice());
            request.addParameter("priceRmb", work.getPriceRmb());

            request.addParameter("title", work.getTitle());
            // A missing topic is sent as an empty name with id -1, and a missing location as an
            // empty string with zero coordinates. The JSON publish calls leave these fields out
            // instead.
            if (TextUtils.isEmpty(work.getTopicName())) {
                work.setTopicName("");
                work.setTopicId(-1);
            }
            request.addParameter("topicName", work.getTopicName());
            request.addParameter("topicId", String.valueOf(work.getTopicId()));

            if (TextUtils.isEmpty(work.getLocation())) {
                work.setLocation("");
                work.setLat(0);
                work.setLon(0);
            }
            request.addParameter("location", work.getLocation());
            request.addParameter("lon", String.valueOf(work.getLon()));
            request.addParameter("lat", String.valueOf(work.getLat()));

            request.addDuration(work.getDuration());

            // Progress shows in a default upload notification, and setMaxRetries(1) allows one
            // retry.
            request.setNotificationConfig(new UploadNotificationConfig());

            request.setMaxRetries(1);

            request.startUpload();

            setResult(Activity.RESULT_OK);
            showCustomToast("开始上传作品");
        } catch (Exception e) {
            e.printStackTrace();
            showCustomToast("数据出错，发布失败");
            if (work.getToUserId() > 0) {
                return;
            }
        }

        // Any question that reaches this line has a price of at least "0", set in the try block
        // above, so it keeps the activity open behind a loading dialog and waits for
        // PublishReceiver's NOTIFICATION_MUSIC_QUESTION handling. Other posts finish right away.
        if(work.getToUserId() > 0 && !TextUtils.isEmpty(work.getPrice())){
            showLoadingDialog("正在发布...");
        }else {
            finish();
        }
    }

    /**
     * Opens the video preview for result 234, which may return a new coverPath that
     * onActivityResult applies.
     */
    public void onVideo(View view) {
        Intent intent = new Intent(context, MediaPreviewActivity.class);
        intent.putExtra("videoPath", work.getVideoPath());
        intent.putExtra("duration", work.getDuration());
        intent.putExtra("previewCoverPath", work.getCoverPath());
        intent.putExtra("mode", MediaPreviewActivity.Mode.PREVIEW);
        startActivityForResult(intent, 234);
    }

    /**
     * Opens the audio preview with the score path. It is started without a result, and 234 is
     * passed only as the from extra.
     */
    public void onAudio(View view) {
        Intent intent = new Intent(context, AudioPreviewActivity.class);
        intent.putExtra("audioPath", work.getAudioPath());
        intent.putExtra("scorePath", work.getXmlPath());
        intent.putExtra("duration", work.getDuration());
        intent.putExtra("from", 234);
        startActivity(intent);
    }

    /**
     * Removes the topic: hides the label and resets the work to an empty name and id -1, the same
     * no-topic state initViews sets.
     */
    public void onTopicTV(View view) {
        topicLayout.setVisibility(View.GONE);
        topicView.setText("");
        topicIcon.setSelected(false);
        work.setTopicName("");
        work.setTopicId(-1);
    }

    /**
     * Opens topic search; the picked name and id come back under request 233.
     */
    public void onTopicIV(View view) {
        startActivityForResult(new Intent(context, PFTopicSearchActivity.class), 233);
    }

    /**
     * Passes the current for-sale price so the chooser can start from it; the chosen price comes
     * back under 237.
     */
    public void onPrice(View view) {
        Intent intent = new Intent(context, PriceChooseActivity.class);
        intent.putExtra("price", work.getPriceRmb());
        startActivityForResult(intent, 237);
    }

    /**
     * The chosen place comes back under 236. A result without city and location clears the current
     * one.
     */
    public void onLocation(View view) {
        startActivityForResult(new Intent(context, PFChoseLocationActivity.class), 236);
    }

    /**
     * Trade id from the order response, used by both the PFPayer bean and payByCash.
     */
    private String tradeId;
    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String result, String keyHash) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("errorCode");
            if (code == 0) {
                if ("questionTradeTag".equalsIgnoreCase(instance.getTag())) {
                    Gson gson = new Gson();
                    if (!jsonObject.isNull("options")) {
                        payOptions = gson.fromJson(jsonObject.optJSONObject("options").toString(), new TypeToken<PFGoodsBuyActivity.Options>() {
                        }.getType());
                    }
                    // The pay dialog needs both the trade and the options. payOptions may still be
                    // null here if the options object was missing.
                    if (!jsonObject.isNull("questionTrade") && payOptions != null) {
                        questionTrade = gson.fromJson(jsonObject.optJSONObject("questionTrade").toString(), new TypeToken<QuestionTradeBean>() {
                        }.getType());
                        tradeId = questionTrade.id;
                        showPayDialog();
                    } else {
                        showAlertDialog("错误", "支付方式获取失败");
                    }
                } else if ("questionPayTag".equalsIgnoreCase(instance.getTag())) {
                    AccountInfoManager.sharedManager().reloadUserProperty();
                    showSingleButtonDialog("提示", "支付成功", new CustomDialogInterface() {
                        @Override
                        public void onClick(View view) {
                            finishAfterPublish();
                        }
                    });
                }
            }else if(code != 5){
                if ("questionPayTag".equalsIgnoreCase(instance.getTag())) {
                    showAlertDialog("提示", "支付失败");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dismissLoadingDialog();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String keyHash) {
        dismissLoadingDialog();
        showCustomToast("操作失败,请检查网络");
    }

    /**
     * Rows mirror payOptions.payOptions, so the options must be set before this adapter is built.
     * Each row loads the option's icon, an attachment id parsed as an integer, at a square size of
     * the dp_20 dimension in pixels through Fresco, reusing the view's old controller, and shows
     * the option's title. A CASH_RMB option with an empty title shows the account balance instead.
     */
    public class PayAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public PayAdapter() {
            mInflater = LayoutInflater.from(PublishActivity.this);
        }

        @Override
        public int getCount() {
            return payOptions.payOptions.size();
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
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_question_pay, null);
            }
            InstrumentedDraweeView icon = (InstrumentedDraweeView) view.findViewById(R.id.pay_icon);
            TextView name = (TextView) view.findViewById(R.id.pay_name);
            PFGoodsBuyActivity.PayOptions option = payOptions.payOptions.get(position);
            int size = (int) getResources().getDimension(R.dimen.dp_20);
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(Integer.valueOf(option.icon), new PFInterface.Size(size, size)))).build();
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(icon.getController())
                    .setControllerListener(icon.getListener())
                    .setAutoPlayAnimations(true)
                    .build();
            icon.setController(controller);
            name.setText(option.title);
            if(option.pay_channel.equals("CASH_RMB")){
                if(option.title.length() <= 0) {
                    name.setText("余额: " + AccountInfoManager.sharedManager().userPropertyRMB());
                }
            }
            return view;
        }
    }

    /**
     * Handles the actions registered in initViews, on the main thread. wechat_pay_success ends the
     * flow like a successful payment. NOTIFICATION_PROPERTY_SUC repeats initViews' teacher price
     * check after the account data reloads. NOTIFICATION_PHOTO_DELETE removes the photo at the
     * given index.
     */
    private class PublishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "wechat_pay_success":
                    finishAfterPublish();
                    break;
                case "NOTIFICATION_PROPERTY_SUC":
                    if (accountManager.isTeacher()) {
                        priceView.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(work.getPriceRmb()) && !"0".equals(work.getPriceRmb())) {
                            priceView.setText(work.getPriceRmb());
                            priceView.setSelected(true);
                        } else {
                            work.setPriceRmb("0");
                            priceView.setText("");
                            priceView.setSelected(false);
                        }
                    } else {
                        priceView.setVisibility(View.GONE);
                    }
                    break;
                case "NOTIFICATION_PHOTO_DELETE": {
                    // An index of -1, or one past the end, is ignored. Removing shifts later
                    // photos down, which matches the positions the grid shows after
                    // notifyDataSetChanged.
                    if (intent.hasExtra("index")) {
                        int index = intent.getIntExtra("index", -1);
                        if (index >= 0 && photoPaths.size() > index) {
                            photoPaths.remove(index);
                            photoAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                // Result of publishing a question. "fail", or a nonzero errorCode, shows a failure
                // toast. On errorCode 0, a TALK post parses the talk and announces it with
                // NOTIFICATION_TALK_ADD; other posts take musicId from music.id. Both then check
                // questionId. An absent, null or non-positive id counts as published and leads to
                // finishAfterPublish. A positive id starts the paid order through
                // requestQuestionOrder.
                case "NOTIFICATION_MUSIC_QUESTION":
                    // Dismissed first because both publish paths leave the loading dialog up; a
                    // later branch may show it again for the order request.
                    dismissLoadingDialog();
                    String msg = intent.getStringExtra("msg");
                    if (!TextUtils.isEmpty(msg)) {
                        if ("fail".equalsIgnoreCase(msg)) {
                            showCustomToast("发布失败，请稍后重试...");
                        } else {
                            try {
                                JSONObject result = new JSONObject(msg);
                                int code = result.optInt("errorCode");
                                if (code == 0) {
                                    if (publishType == Type.TALK) {
                                        Gson gson = new Gson();
                                        talkBean = gson.fromJson(result.optJSONObject("talk").toString(), new TypeToken<TalkBean>() {
                                        }.getType());
                                        if (talkBean == null) {
                                            showCustomToast("发布失败，请稍后重试...");
                                        } else {
                                            Intent intent1 = new Intent("NOTIFICATION_TALK_ADD");
                                            intent1.putExtra("topicId", Integer.valueOf(talkBean.id));
                                            intent1.putExtra("topic", talkBean);
                                            sendBroadcast(intent1);

                                            if (!result.has("questionId") || result.isNull("questionId")) {
                                                showCustomToast("发布成功");
                                                finishAfterPublish();
                                            }else{
                                                questionId = result.optString("questionId");
                                                if(Integer.valueOf(questionId) > 0){
                                                    showLoadingDialog("请稍后...");
                                                    requestQuestionOrder(questionId);
                                                }else{
                                                    showCustomToast("发布成功");
                                                    finishAfterPublish();
                                                }
                                            }
                                        }
                                        dismissLoadingDialog();
                                    } else {

                                        if (result.has("music")) {
                                            if (!result.isNull("music")) {
                                                JSONObject jsonObject = result.optJSONObject("music");
                                                if (jsonObject.has("id")) {
                                                    if (!jsonObject.isNull("id")) {
                                                        String musicIdString = jsonObject.optString("id");
                                                        musicId = Integer.valueOf(musicIdString);
                                                    }
                                                }
                                            }
                                        }
                                        if (!result.has("questionId") || result.isNull("questionId")) {
                                            showCustomToast("发布成功");
                                            finishAfterPublish();
                                        }else{
                                            questionId = result.optString("questionId");
                                            if(Integer.valueOf(questionId) > 0){
                                                showLoadingDialog("请稍后...");
                                                requestQuestionOrder(questionId);
                                            }else{
                                                showCustomToast("发布成功");
                                                finishAfterPublish();
                                            }
                                        }
                                    }
                                } else {
                                    showCustomToast("发布失败，请稍后重试...");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Grid of attached photos with a trailing add cell. Below nine photos, getCount is size + 1
     * and the last position is the add cell. At nine photos the grid shows exactly nine photo
     * cells and no add cell. Three photos give four cells: positions 0 to 2 are photos and 3 is
     * the add button.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a photo and type 1 the add cell. The add cell exists only at the last
            // position of a grid that is not full.
            return isFull() || position != getCount() - 1 ? 0 : 1;
        }

        boolean isFull() {
            return photoPaths.size() >= 9;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return isFull() ? 9 : (photoPaths.size() + 1);
        }

        /**
         * Valid only for photo positions. The add cell's position equals photoPaths.size() and has
         * no path.
         */
        @Override
        public Object getItem(int position) {
            return photoPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PhotoHolder photoHolder = null;
            AddHolder addHolder = null;
            int viewType = getItemViewType(position);

            // A recycled view without a tag is treated as new. Its tag holder tells which layout
            // it came from, and the two view types keep photo and add views from being recycled
            // into each other.
            if (view == null || view.getTag() == null) {
                // Each cell is a quarter of the screen width after 30dp of spacing. A screen 1080
                // px wide at density 3 gives (1080 − 90) / 4 = 247 px square.
                int width = (DensityUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 30.0F)) / 4;

                switch (viewType) {
                    case 0:
                        view = LayoutInflater.from(context).inflate(R.layout.talk_photo_item, null);
                        photoHolder = new PhotoHolder();
                        photoHolder.imageView = (InstrumentedDraweeView) view.findViewById(R.id.photo_talk);
                        photoHolder.imageView.getLayoutParams().height = width;
                        photoHolder.imageView.getLayoutParams().width = width;
                        view.setTag(photoHolder);
                        break;
                    case 1:
                        view = LayoutInflater.from(context).inflate(R.layout.talk_photo_add, null);
                        addHolder = new AddHolder();
                        addHolder.addButton = (ImageButton) view.findViewById(R.id.btn_add);
                        addHolder.addButton.getLayoutParams().height = width;
                        addHolder.addButton.getLayoutParams().width = width;
                        view.setTag(addHolder);
                        break;
                }
            } else {
                switch (viewType) {
                    case 0:
                        photoHolder = (PhotoHolder) view.getTag();
                        break;
                    case 1:
                        addHolder = (AddHolder) view.getTag();
                        break;
                }
            }

            switch (viewType) {
                case 0:
                    // Tapping a photo passes the whole path list and this position to the local
                    // photo detail screen.
                    photoHolder.imageView.setImageURI(Uri.fromFile(new File(photoPaths.get(position))));
                    photoHolder.imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = PFLocalPhotoDetailsActivity.createIntent(context, photoPaths.toArray(new String[photoPaths.size()]), position);
                            startActivity(intent);
                        }
                    });
                    break;
                case 1:
                    addHolder.addButton.setFocusable(false);
                    addHolder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The photo wall is limited to the remaining slots, 9 minus the
                            // current count, so two photos allow 7 more. Its picks come back under
                            // request 235.
                            Intent intent = PhotoWallActivity.createIntent(context, false, 0, (9 - photoPaths.size()));
                            startActivityForResult(intent, 235);
                        }
                    });
                    break;
            }

            return view;
        }

        private class PhotoHolder {
            InstrumentedDraweeView imageView;
        }

        private class AddHolder {
            ImageButton addButton;
        }
    }
}
