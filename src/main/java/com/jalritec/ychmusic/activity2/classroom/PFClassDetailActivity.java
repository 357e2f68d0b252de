/*
 * Shows the detail page of one class and lets the user sign up for it or, once their order is
 * paid, enter its group chat. onCreate takes either a parcelled Bean or a bare id from the Intent.
 * It renders whatever it already has, then the refresh listener's fetchDetail GET request returns
 * through onRequestSuccess. That callback parses the weike, userTrade, options and comments
 * sections of the JSON into fields, and bindData redraws every section from whichever of those
 * fields is set. The comments list is shared with CommentAdapter, which reads it through the outer
 * instance on each call.
 */
package com.jalritec.ychmusic.activity2.classroom;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.NumberFormatUtil;
import com.jalritec.common.AutoSwipeRefreshLayout;
import com.jalritec.common.PFConcertStatus;
import com.jalritec.common.PFGoodsOrderStatus;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFPhotoViewPager;
import com.jalritec.common.PFStyleTitle;
import com.jalritec.common.DateUtil;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.util.PFFrescoUtils;
import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFPhoneLoginActivity;
import com.jalritec.ychmusic.activity2.concert.PFConcertDetailActivity;
import com.jalritec.ychmusic.activity2.group.PFGroupChatActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlView;

/**
 * Acts as its own header listener, list item click listener and network callback, so all header
 * taps, comment row taps and request results land in the methods below.
 */
public class PFClassDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
    public static PFClassDetailActivity instance = null;
    private HtmlView optionContentView;
    private HtmlView commonDescriptionView;
    private HtmlView attentionDescriptionView;
    private PFPhotoViewPager photoPager;
    private TextView priceView;
    private PFHeader header;
    private TextView titleView;
    private TextView timeView;
    private TextView statusView;
    private TextView optionTitleView;
    private TextView supportNumView;
    private TextView daysView;
    private TextView nameView;
    private TextView ageView;
    private InstrumentedDraweeView photoView;
    ArrayList<InstrumentedDraweeView> supportPhotos;
    private AutoSwipeRefreshLayout refreshLayout;
    private ListView commentList;
    private CommentAdapter commentAdapter;
    private ScrollView scrollView;
    private TextView priceTitleView;
    private PFStyleTitle supportTitle;
    private PFStyleTitle commentTitle;
    private View teacherView;
    private Button buyButton;
    private Button priceTailButton;
    private PFShare share;
    /**
     * Class data, either passed in through WEIKE_DATA or parsed from the "weike" response section;
     * while null, bindData skips every class-specific section.
     */
    private Bean concertBean;
    /**
     * The user's order for this class; a PAID status turns the buy button into an entry to the
     * class group chat.
     */
    private PFWeikeTradeDetailsActivity.Bean tradeBean;
    /**
     * Supplies shareLink for the share button and orderTips for the option section; null until the
     * first response arrives.
     */
    private PFConcertDetailActivity.OptionsBean optionsBean;
    /**
     * Goes into the request URL and into the supporter and comment screens' intents; stays 0 when
     * neither extra is present.
     */
    private int weikeId;
    /**
     * Optional extra query text that fetchDetail appends to the request URL.
     */
    private String attachParams;
    /**
     * Shared by the adapter, the comment screens and onItemClick; onRequestSuccess replaces the
     * object rather than filling it.
     */
    private ArrayList<PFWeikeCommentActivity.Comment> comments = new ArrayList<PFWeikeCommentActivity.Comment>();

    public static Intent intentForId(Context context, int weikeId){
        Intent it = new Intent(context, PFClassDetailActivity.class);
        it.putExtra("WEIKE_ID", weikeId);
        return it;
    }

    /**
     * Bean is Parcelable, so the whole object travels in the extras and the page can render before
     * the network replies.
     */
    public static Intent intentForBean(Context context, Bean bean){
        Intent it = new Intent(context, PFClassDetailActivity.class);
        it.putExtra("WEIKE_DATA", bean);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfclass_detail);

        // WEIKE_DATA wins over WEIKE_ID when both are present; Integer.valueOf throws
        // NumberFormatException if the bean's id is null or not numeric.
        if(getIntent().hasExtra("WEIKE_DATA")){
            concertBean = getIntent().getParcelableExtra("WEIKE_DATA");
            weikeId = Integer.valueOf(concertBean.id);
        }else if(getIntent().hasExtra("WEIKE_ID")){
            weikeId = getIntent().getIntExtra("WEIKE_ID", 0);
        }
        // May be null; fetchDetail only appends it when it is non-empty.
        attachParams = getIntent().getStringExtra("attach");
        // initViews ends in bindData, so views must be found before anything is bound, and
        // initEvents then starts the load.
        initViews();
        initEvents();
    }


    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        header.getmRightBtn().setText("分享");
        header.setDefaultTitle("", "");

        scrollView= (ScrollView) findViewById(R.id.scroll);
        photoPager= (PFPhotoViewPager) findViewById(R.id.photopager);

        titleView = (TextView) findViewById(R.id.title);
        timeView = (TextView)findViewById(R.id.time);
        statusView = (TextView)findViewById(R.id.status);

        optionTitleView = (TextView) findViewById(R.id.option_title);
        supportNumView = (TextView) findViewById(R.id.option_support_num);
        daysView = (TextView) findViewById(R.id.option_days);
        optionContentView = (HtmlView ) findViewById(R.id.option_content2);
        commonDescriptionView= (HtmlView ) findViewById(R.id.common_description);
        attentionDescriptionView= (HtmlView ) findViewById(R.id.attention_description);
        priceTailButton = (Button) findViewById(R.id.price_tail);

        nameView = (TextView) findViewById(R.id.concert_common_name);
        ageView = (TextView) findViewById(R.id.concert_common_age);
        photoView = (InstrumentedDraweeView) findViewById(R.id.concert_common_photo);
        teacherView = findViewById(R.id.teacher);

        // Slots are stored in reverse: index 0 is like_photo_5 and index 4 is like_photo_1. The
        // avatar loop in bindData depends on this order.
        InstrumentedDraweeView photo = (InstrumentedDraweeView) findViewById(R.id.like_photo_5);
        supportPhotos = new ArrayList<InstrumentedDraweeView>();
        supportPhotos.add(0,photo);
        photo= (InstrumentedDraweeView) findViewById(R.id.like_photo_4);
        supportPhotos.add(1,photo);
        photo= (InstrumentedDraweeView) findViewById(R.id.like_photo_3);
        supportPhotos.add(2,photo);
        photo= (InstrumentedDraweeView) findViewById(R.id.like_photo_2);
        supportPhotos.add(3,photo);
        photo= (InstrumentedDraweeView) findViewById(R.id.like_photo_1);
        supportPhotos.add(4,photo);

        supportTitle = (PFStyleTitle) findViewById(R.id.support_title);
        supportTitle.setLineVisible(View.GONE);

        commentTitle = (PFStyleTitle) findViewById(R.id.support_title2);
        commentTitle.setLineVisible(View.GONE);

        priceTitleView = (TextView) findViewById(R.id.price_title);
        priceView = (TextView)findViewById(R.id.price);
        buyButton=(Button)findViewById(R.id.buyButton);

        refreshLayout = (AutoSwipeRefreshLayout) findViewById(R.id.srl_content);

        commentList = (ListView) findViewById(R.id.user_comments);

        // add the CommentAdapter
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setOnItemClickListener(this);

        // With a parcelled bean this shows the class at once; with only an id, concertBean is
        // still null here and only the option and comment sections are touched.
        bindData();
    }

    @Override
    protected void initEvents() {
        header.setListener(this);

        // The refresh listener is the only shown caller of fetchDetail, so pulling down repeats
        // the same request.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchDetail();
            }
        });
        // Starts the first load without waiting for a pull gesture from the user.
        refreshLayout.autoRefresh();
    }

    @Override
    public void onLeftClicked() {
        onBackPressed();
    }

    @Override
    public void onRightClicked() {
        // PFShare is created on the first tap and reused afterwards. Nothing is shared until
        // options with a non-empty shareLink have been loaded.
        if(share == null)
            share = new PFShare(this);
        if(optionsBean!=null&&!TextUtils.isEmpty(optionsBean.shareLink)){
            share.share(optionsBean.shareLink);
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance roboSpiceInstance, String content, String url) {

        dismissLoadingDialog();
        try {
            // Extract response in JSON
            JSONObject json = new JSONObject(content);

            // errorCode 0 means success
            if (0 == json.optInt("errorCode")) {

                // The tag given in fetchDetail routes the response here; the other tag only shows
                // a toast and then rebinds.
                if(roboSpiceInstance.getTag().equalsIgnoreCase("freshRequestTag")){
                    // Succeeded fetching content

                    Gson gson = new Gson();
                    // A section replaces its field only when the key is present and non-null. A
                    // response without "userTrade", for example, keeps the previous tradeBean.
                    if(!json.isNull("weike")){
                        concertBean = gson.fromJson(json.optJSONObject("weike").toString(),Bean.class);
                    }
                    if(!json.isNull("userTrade")){
                        tradeBean = gson.fromJson(json.optJSONObject("userTrade").toString(),PFWeikeTradeDetailsActivity.Bean.class);
                    }
                    if(!json.isNull("options")){
                        optionsBean = gson.fromJson(json.optJSONObject("options").toString(),PFConcertDetailActivity.OptionsBean.class);
                    }
                    if(!json.isNull("comments")){
                        // The old list is emptied, then swapped for the one Gson builds. Gson
                        // yields an ArrayList for a List type, which makes the cast hold, and the
                        // adapter sees the new list through the outer field.
                        comments.clear();
                        comments=(ArrayList<PFWeikeCommentActivity.Comment>) gson.fromJson(json.optJSONArray("comments").toString(), new TypeToken<List<PFWeikeCommentActivity.Comment>>() {}.getType());
                    }
                    if(!json.isNull("title")){
                        // A non-null "title" replaces the empty header title set in initViews.
                        header.setDefaultTitle(json.getString("title"),"");
                    }
                    // A pre-cached reply binds and returns here, so the second bindData at the end
                    // does not run twice for it.
                    if(roboSpiceInstance.isPreCache()) {
                        bindData();
                        return;
                    }
                }else if(roboSpiceInstance.getTag().equalsIgnoreCase("otherRequestTag")){
                    showCustomToast("订单已生成");
                }

            }else{
                // A non-zero errorCode only stops the spinner; control still falls through to the
                // bindData below with the existing fields.
                onRequestFailed(roboSpiceInstance, url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Reached after a fresh success, after an errorCode failure and after a JSONException, so
        // the page always redraws and the spinner always stops.
        bindData();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance roboSpiceInstance, String s) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Takes a View so it can serve as a click handler. A paid order opens the group chat by
     * group_id; otherwise a non-empty price leads to startParticipation.
     */
    public void onBuy(View view) {
        if(tradeBean != null && PFGoodsOrderStatus.ValueOf(tradeBean.status) == PFGoodsOrderStatus.PAID){
            PFGroupChatActivity.startGroupChat(this, concertBean.group_id, null);
        }else if(concertBean!=null&&!TextUtils.isEmpty(concertBean.price)){
            startParticipation(weikeId,concertBean.price,1);
        }
    }

    /**
     * Rebuilds every section from the current fields, so it can run any number of times. Later
     * steps deliberately override the button state set by earlier ones.
     */
    private void bindData(){
        refreshLayout.setRefreshing(false);

        // The button starts disabled; only the status branches below enable it.
        buyButton.setEnabled(false);

        if(concertBean != null){
            //图片
            if (concertBean.imgs != null) {
                // imgs holds comma-separated image references, one pager page per entry.
                photoPager.setImages(concertBean.imgs.split(","));
            }
            //标题
            if(!TextUtils.isEmpty(concertBean.title)){
                titleView.setText(concertBean.title);
            }
            //开课时间
            if(!TextUtils.isEmpty(concertBean.show_time)){
                timeView.setText("开课时间:"+DateUtil.formatToMinute(concertBean.show_time));
            }

            statusView.setVisibility(View.GONE);
            // Only a FAILED or FINISHED status hides the button at this step.
            if(PFConcertStatus.ValueOf(concertBean.status) != PFConcertStatus.FAILED && PFConcertStatus.ValueOf(concertBean.status) != PFConcertStatus.FINISHED){
            }else{
                buyButton.setVisibility(View.GONE);
                buyButton.setEnabled(false);
            }

            // For SUCCESSFUL or FINANCING, the button reads full when support_num reaches max_num.
            // With max_num 20 and support_num 20 it is disabled; with support_num 19 it is
            // enabled.
            if(PFConcertStatus.ValueOf(concertBean.status) == PFConcertStatus.SUCCESSFUL
                    || PFConcertStatus.ValueOf(concertBean.status) == PFConcertStatus.FINANCING ){
                //支持按钮
                if (concertBean.max_num<=concertBean.support_num) {
                    buyButton.setText("名额已满");
                    buyButton.setEnabled(false);
                } else {
                    buyButton.setText("立即报名");
                    buyButton.setEnabled(true);
                }

                // Any friendlyTime result for end_time other than "刚刚" marks sign-up as ended,
                // overriding the label chosen just above.
                if (!DateUtil.friendlyTime(concertBean.end_time).equalsIgnoreCase("刚刚")) {
                    buyButton.setText("报名结束");
                    buyButton.setEnabled(false);
                }
            }

            // A paid order overrides every earlier button state. It makes the button visible and
            // enabled even when the status hid it, and it replaces the price with a signed-up
            // label.
            if(tradeBean != null && PFGoodsOrderStatus.ValueOf(tradeBean.status) == PFGoodsOrderStatus.PAID){
                buyButton.setText("进入班级");
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setEnabled(true);
                priceTitleView.setText("已报名");
                priceView.setVisibility(View.GONE);
            }

            // The count and deadline texts are set only once at least one person has joined. With
            // 0 supporters those views keep their previous text.
            if (concertBean.support_num > 0) {
                //进度
                float progress = Integer.valueOf(concertBean.support_num)*1.0f / Integer.valueOf(concertBean.min_num);

                //参与人数
                supportNumView.setText("参与人数:"+concertBean.support_num);

                //倒计时
                daysView.setText("报名截止:"+DateUtil.formatToMinute(concertBean.end_time));

                if(!DateUtil.friendlyTime(concertBean.end_time).equalsIgnoreCase("刚刚")){
                    daysView.setText("已结束");
                }
            }

            //价格
            if (!TextUtils.isEmpty(concertBean.price)) {
                // Double.valueOf throws on a non-numeric price. The formatted amount is split at
                // the dot so the integer part can be drawn larger.
                String price = NumberFormatUtil.formatAmountFixed(Double.valueOf(concertBean.price));
                String priceTemps[]=price.split("\\.");
                String price1="";
                // split returns an empty array only when the text is made up of dots alone; the
                // raw price string is used then.
                if(priceTemps.length>0){
                    price1=priceTemps[0];
                }else{
                    price1=concertBean.price;
                }

                // getColor returns a packed int that is written straight into the font colour
                // attribute.
                priceView.setText(Html.fromHtml("<big><font color='"+getResources().getColor(R.color.price) +"'>" + String.format("%s", price1)+"</font></big>"+"元"));
                if(priceTemps.length>1){
                    // With two parts, for a formatted text of 199.50, "199" is drawn big and ".50"
                    // normal, both before the unit. This replaces the single-part text set above.
                    priceView.setText(Html.fromHtml("<big><font color='"+getResources().getColor(R.color.price) +"'>" + priceTemps[0]+"</font></big>"+
                            "<font color='"+getResources().getColor(R.color.price) +"'>"+"."+priceTemps[1]+"</font>"+"元"));
                }
            }

            Log.i("PFConcertDetailActivity", "text html = " + priceView.getText().toString().trim());

            //描述
            if(!TextUtils.isEmpty(concertBean.description)) {
                // The description arrives HTML-escaped, so it is unescaped and wrapped in a div
                // before HtmlView parses it.
                String content = StringEscapeUtils.unescapeHtml4(concertBean.description);
                commonDescriptionView.loadHtml("<div>"+content+"</div>");
            }

            //注意事项
            if(!TextUtils.isEmpty(concertBean.notes)) {
                String content = StringEscapeUtils.unescapeHtml4(concertBean.notes);
                attentionDescriptionView.loadHtml("<div>"+content+"</div>");
                // The notes section and its divider are shown only when notes exist; bindData
                // never hides them again.
                findViewById(R.id.attention_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.attention_line).setVisibility(View.VISIBLE);
            }

            if(concertBean.user != null){
                // The portrait loads only while the view has no controller. Later refreshes keep
                // the first image even if the portrait changes.
                if(photoView.getController()==null)
                    PFFrescoUtils.loadVectorFromAttachment(concertBean.user.portrait, photoView, this);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PFClassDetailActivity.this.startActivity(
                                PersonalInfoActivity.buildIntent(
                                        PFClassDetailActivity.this,
                                        Integer.valueOf(concertBean.user.id),
                                        concertBean.user.nickname));
                    }
                });
                nameView.setText(concertBean.user.nickname);
                // The teacher badge shows only when is_teacher is the string "1".
                teacherView.setVisibility((!TextUtils.isEmpty(concertBean.user.is_teacher) && "1".equalsIgnoreCase(concertBean.user.is_teacher)) ? View.VISIBLE : View.GONE);
            }

            if(!TextUtils.isEmpty(concertBean.begin_time))
                ageView.setText("发起时间:" + concertBean.begin_time);

            // max is capped at 5, the number of slots. The loop fills slot i with user max-i-1:
            // with 3 users, like_photo_5 gets user 2, like_photo_4 user 1 and like_photo_3 user 0.
            // Unfilled slots keep their layout visibility.
            if(concertBean.supportUsers!= null){
                int max = 5;
                if(concertBean.supportUsers.size()<=max)
                    max = concertBean.supportUsers.size();
                // String.format with no arguments just returns the text.
                String label = String.format("查看全部");
                supportTitle.setSubTitle(label);
                supportTitle.setClickable(true);
                supportTitle.subTitleText.setTextColor(getResources().getColor(R.color.text_gray_normal));
                supportTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PFClassDetailActivity.this.startActivity(
                                PFWeikeSupportusersActivity.createIntent(
                                        PFClassDetailActivity.this,
                                        weikeId));
                    }
                });

                for (int i = 0; i < max; i++) {
                    Log.i("PFConcertDetailActivity", "portrait i = " + i);
                    InstrumentedDraweeView photo = supportPhotos.get(i);
                    photo.setVisibility(View.VISIBLE);
                    PFFrescoUtils.loadVectorFromAttachment(concertBean.supportUsers.get(max-i-1).portrait, photo, this);
                }
            }
        }//-------concertBean---------

        // Order tips are also stored escaped; they are unescaped and shown in small grey text.
        if (optionsBean != null&&!TextUtils.isEmpty(optionsBean.orderTips)) {
            String content = StringEscapeUtils.unescapeHtml4(optionsBean.orderTips).toString();
            optionContentView.loadHtml("<div style='font-size:14;color:#afafaf'>" + content + "</div>");
        }

        //评论
        String label = String.format("查看全部");
        commentTitle.setSubTitle(label);
        commentTitle.setClickable(true);
        commentTitle.subTitleText.setTextColor(getResources().getColor(R.color.text_gray_normal));
        // The comment screen receives the list as it is at the moment of the tap, not as it was
        // when this listener was created.
        commentTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PFClassDetailActivity.this.startActivity(
                        PFWeikeCommentActivity.createIntent(
                                PFClassDetailActivity.this,
                                weikeId,
                                comments));
            }});
        // The adapter is only notified when there are comments. fitListViewHeight runs afterwards
        // so it measures the new rows.
        if(comments.size()>0) {
            //绑定数据 显示评论列表
            commentAdapter.notifyDataSetChanged();
            CommonUtils2.fitListViewHeight(commentList);
        }
    }

    /**
     * With attachParams "a=1", the request URL becomes the weike URL followed by "&a=1".
     */
    private void fetchDetail(){
        //加载课程详情
        String Url= PFInterface.weiketUrl(weikeId);
        if(!TextUtils.isEmpty(attachParams))
            Url = String.format("%s&%s", Url, attachParams);
        // The "freshRequestTag" tag is what selects the parsing branch in onRequestSuccess.
        RoboSpiceInstance cr = RoboSpiceManager.getInstance().startGetRequest(this, Url, 74, "freshRequestTag",0,this);
        this.putNetworkTask(cr);
    }

    /**
     * A logged-out user is sent to phone login. Otherwise the participation screen gets the
     * current bean and options; the parameters themselves are not read.
     */
    private void startParticipation(int weike_id, String price, int multiple) {

        if (!AccountInfoManager.sharedManager().isUserLogined()) {
            startActivity(PFPhoneLoginActivity.class);
        } else {
            startActivity(PFParticpationActivity.newIntent(this, concertBean, optionsBean));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position goes to the comment screen along with the full list.
        this.startActivity(PFWeikeCommentActivity.createIntent(this, weikeId, comments,position));
    }

    /**
     * getCount reads the outer list each time, so a replaced list is picked up on the next notify.
     * getItem and getItemId return placeholders, because getView and the click listeners index the
     * list directly.
     */
    private class CommentAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public CommentAdapter(){
            mInflater = LayoutInflater.from(PFClassDetailActivity.this.getApplicationContext());
        }
        @Override
        public int getCount() {
            return PFClassDetailActivity.this.comments.size();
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
            CommentHolder h;
            // A recycled row is reused through its holder tag; a view without a tag is inflated
            // anew.
            if(convertView==null||convertView.getTag()==null) {
                convertView = mInflater.inflate(R.layout.list_comment_item_singleline, null);
                h = new CommentHolder();
                h.photo = (InstrumentedDraweeView)convertView.findViewById(R.id.work_comment_portrait);
                h.nickname=(TextView)convertView.findViewById(R.id.work_comment_nickname);
                h.comment=(EmojiTextView)convertView.findViewById(R.id.work_comment_content);
                h.date=(TextView)convertView.findViewById(R.id.work_comment_date);
                convertView.setTag(h);
            } else
                h = (CommentHolder) convertView.getTag();

            PFWeikeCommentActivity.Comment comment=PFClassDetailActivity.this.comments.get(position);

            InstrumentedDraweeView photo=h.photo;
            if(comment.user!=null) {
                // The portrait is requested as a square at the small vector dimension, in pixels.
                int w = (int)PFClassDetailActivity.this.getResources().getDimension(R.dimen.photo_vactor_size_small);
                Uri uri= Uri.parse(PFInterface.imageAttachmentUrl(comment.user.getPortrait(),
                        new PFInterface.Size(w, w)));
                ImageRequest req= ImageRequestBuilder.newBuilderWithSource(uri).build();
                PipelineDraweeControllerBuilder builder= Fresco.newDraweeControllerBuilder().setImageRequest(req);
                // Passing the old controller lets Fresco reuse it when a recycled row gets a new
                // image.
                photo.setController(builder.setOldController(photo.getController())
                        .setControllerListener(photo.getListener())
                        .setAutoPlayAnimations(true).build());
            }
            // The row position is stored under the view's own id as key, which the shared click
            // listener reads back.
            photo.setTag(photo.getId(), position);
            photo.setOnClickListener(iconClickListener);
            if(comment.user!=null&&comment.user.getNickname()!=null)
                h.nickname.setText(comment.user.getNickname());
            if(comment.content!=null) {
                // Replies show the parent's nickname before the text. Both are HTML-encoded before
                // Html.fromHtml, so markup typed by users shows as plain text.
                if(comment.parent_id!=null&&comment.parent!=null&&comment.parent.nickname!=null)
                    h.comment.setText(Html.fromHtml(
                            "回复 <font color='"+PFClassDetailActivity.this.getResources().getColor(R.color.black_deep)+"' >"+TextUtils.htmlEncode(comment.parent.nickname)+"</font> : "+TextUtils.htmlEncode(comment.content)));
                else
                    h.comment.setText(comment.content);
            }

            if(comment.create_time!=null) {
                String datestr= DateUtil.friendlyTime(comment.create_time);
                h.date.setText(datestr);
            }

            return convertView;
        }

        /**
         * One listener serves every row; it finds the comment from the position tag set in
         * getView.
         */
        View.OnClickListener iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.work_comment_portrait) {
                    // The position tag comes from getView; user_id is parsed with Integer.valueOf,
                    // which throws if it is not numeric.
                    PFWeikeCommentActivity.Comment comment=PFClassDetailActivity.this.comments.get((Integer) v.getTag(v.getId()));
                    if (comment.user == null)
                        return;
                    PFClassDetailActivity.this.startActivity(
                            PersonalInfoActivity.buildIntent(
                                    PFClassDetailActivity.this,
                                    Integer.valueOf(comment.user_id),
                                    comment.user.getNickname()));
                }
            }
        };
    }

    /**
     * Caches one row's child views so getView skips findViewById on recycled rows.
     */
    class CommentHolder {
        InstrumentedDraweeView photo;
        TextView nickname;
        EmojiTextView comment;
        TextView date;
    }

    /**
     * Gson fills these public fields by name from the "weike" JSON object, and Parcelable carries
     * them through intent extras.
     */
    public static class Bean implements Parcelable {

        public String id;
        public String user_id;
        public String title;
        public String description;
        public String imgs;
        public String icon;
        public String price;
        public String begin_time;
        public String end_time;
        public String show_time;
        public int min_num;
        public int max_num;
        public String status;
        public int limit_min;
        public int limit_max;
        public int support_num;
        public PFConcertDetailActivity.UserBean user;
        public String group_id;
        public ArrayList<PFConcertDetailActivity.UserBean> supportUsers;

        public String notes;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match the read order in Bean(Parcel) field for field; a
            // field added to one side only shifts every later read.
            dest.writeString(this.id);
            dest.writeString(this.user_id);
            dest.writeString(this.title);
            dest.writeString(this.icon);
            dest.writeString(this.price);
            dest.writeString(this.show_time);
            dest.writeString(this.imgs);
            dest.writeInt(this.min_num);
            dest.writeInt(this.max_num);
            dest.writeInt(this.limit_min);
            dest.writeInt(this.limit_max);
            dest.writeString(this.begin_time);
            dest.writeString(this.end_time);
            dest.writeString(this.status);
            dest.writeString(this.notes);
            dest.writeInt(this.support_num);
            dest.writeString(this.description);
            // A null user is written as null and read back as null by readParcelable.
            dest.writeParcelable(this.user, 0);
            dest.writeString(this.group_id);
            // A null supportUsers list is written as a marker that createTypedArrayList turns back
            // into null.
            dest.writeTypedList(supportUsers);
        }

        public Bean() {
        }

        protected Bean(Parcel in) {
            this.id = in.readString();
            this.user_id = in.readString();
            this.title = in.readString();
            this.icon = in.readString();
            this.price = in.readString();
            this.show_time = in.readString();
            this.imgs = in.readString();
            this.min_num = in.readInt();
            this.max_num = in.readInt();
            this.limit_min = in.readInt();
            this.limit_max = in.readInt();
            this.begin_time = in.readString();
            this.end_time = in.readString();
            this.status = in.readString();
            this.notes = in.readString();
            this.support_num = in.readInt();
            this.description = in.readString();
            this.user = in.readParcelable(PFConcertDetailActivity.UserBean.class.getClassLoader());
            this.group_id = in.readString();
            this.supportUsers = in.createTypedArrayList(PFConcertDetailActivity.UserBean.CREATOR);
        }

        /**
         * Android uses this CREATOR to rebuild a Bean from the intent extras in onCreate.
         */
        public static final Parcelable.Creator<Bean> CREATOR = new Parcelable.Creator<Bean>() {
            public Bean createFromParcel(Parcel source) {
                return new Bean(source);
            }

            public Bean[] newArray(int size) {
                return new Bean[size];
            }
        };
    }
}
