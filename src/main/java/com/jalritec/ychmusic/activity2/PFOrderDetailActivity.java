/*
 * Shows one lesson order and lets the current account act on it as teacher or as student. The
 * order comes either as a parcelable in the launch intent or by id. It is then fetched from the
 * server on each pull-to-refresh, and updateViews fills the header cells from it.
 * OrderDetailAdapter renders exactly one status row, chosen from the order status, the account's
 * role and the two grades. Action methods post JSON and tag their request, and onRequestSuccess
 * sends each tag to its own handling, refetches the order and broadcasts the change. While an
 * order awaits acceptance, a Timer ticks once a second through countdownHandler, and that handler
 * counts down the shared static hour, minute and second fields.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OrderRemarkEditCell;
import com.jalritec.common.OrderStyleCell;
import com.jalritec.common.OrderUserCell;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFOrderStatus;
import com.jalritec.common.ServerTimeSync;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFLessonDetailActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PFHeaderListener for the back and cancel buttons, and RoboSpiceInterface so that
 * every network reply comes back through onRequestSuccess or onRequestFailed.
 */
public class PFOrderDetailActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {

    /**
     * Extra key for the parcelable order. broadcastOrderChanged reuses this key so that listeners
     * read the same layout.
     */
    private static final String INTENT_PARAM_ORDER = "INTENT_PARAM_ORDER";

    private static final String INTENT_PARAM_ORDER_ID = "INTENT_PARAM_ORDER_ID";

    private PFHeader header;
    private SrlListView listView;

    /**
     * Non-null only while a countdown is running; onDestroy and the expiry branch of
     * countdownHandler cancel it and clear it.
     */
    Timer timer;

    TimerTask timerTask;
    private OrderDetailAdapter adapter;
    /**
     * Server id of the order that requestOrderInfo fetches; it stays 0 when the intent carries
     * neither order extra.
     */
    int orderId;
    /**
     * Latest order data, either from the intent or replaced wholesale by each successful refresh;
     * most of the UI code reads its fields without a null check and so needs it set first.
     */
    PFOrderActivity.Bean order;
    private EmojiTextView courseTitleView;
    private TextView priceView;
    private OrderStyleCell addressCell;
    private OrderStyleCell remarkCell;
    private OrderRemarkEditCell remarkEditCell;
    private OrderUserCell userCell;
    private PFOrderStatus status;
    /**
     * Configured in onCreate to pad integers to at least two digits, so 5 formats as "05" in the
     * countdown text.
     */
    private DecimalFormat twoDigitFormat = new DecimalFormat();

    /**
     * Optional extra query text that requestOrderInfo appends to the order-info URL.
     */
    private String attachment = null;

    /**
     * The countdown fields are static, so every instance of this activity shares them; -1 marks
     * "not computed", and getView overwrites them on each bind.
     */
    static int countdownHours = -1;
    static int countdownMinutes = -1;
    static int countdownSeconds = -1;
    /**
     * Builds an intent that carries the whole order plus its id. onCreate then shows the order at
     * once, before the first refresh returns.
     */
    static public Intent newIntentForOrder(Context context, PFOrderActivity.Bean order) {
        Intent intent = new Intent();
        intent.setClass(context, PFOrderDetailActivity.class);
        intent.putExtra(INTENT_PARAM_ORDER, order);
        intent.putExtra(INTENT_PARAM_ORDER_ID, Integer.valueOf(order.id));
        return intent;
    }

    /**
     * Builds an intent with only the id, so the screen stays empty until the automatic refresh
     * loads the order.
     */
    static public Intent newIntentForOrderId(Context context, int orderId) {
        Intent intent = new Intent();
        intent.setClass(context, PFOrderDetailActivity.class);
        intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
        return intent;
    }

    /**
     * Like newIntentForOrderId, but also stores a string under "attach" that requestOrderInfo
     * later appends to the request URL.
     */
    static public Intent newIntentForOrderIdAttach(Context context, int orderId,String attach) {
        Intent intent = new Intent();
        intent.setClass(context, PFOrderDetailActivity.class);
        intent.putExtra(INTENT_PARAM_ORDER_ID, orderId);
        intent.putExtra("attach", attach);
        return intent;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        twoDigitFormat.setMinimumIntegerDigits(2);
        Intent intent = getIntent();
        // The parcelable extra takes precedence. If neither extra is present, orderId keeps its
        // default 0.
        if (intent.hasExtra(INTENT_PARAM_ORDER)) {
            order = intent.getParcelableExtra(INTENT_PARAM_ORDER);
            orderId = intent.getIntExtra(INTENT_PARAM_ORDER_ID, 0);
        } else if (intent.hasExtra(INTENT_PARAM_ORDER_ID)) {
            orderId = intent.getIntExtra(INTENT_PARAM_ORDER_ID, 0);
        }
        // Null when the launcher did not supply "attach", and requestOrderInfo then sends the bare
        // URL.
        attachment = intent.getStringExtra("attach");
        setContentView(R.layout.activity_pforder_detail);
        // initViews must run before initEvents, because initEvents sets the adapter on the list
        // and the refresh listener that initViews looks up.
        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {

        // Cancelling the Timer stops further ticks, so countdownHandler no longer writes to a view
        // of a destroyed activity.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        if (timerTask != null){
            timerTask = null;
        }
        // Because the countdown fields are static, they are reset here so that a later instance
        // does not start from stale values.
        countdownHours = -1;
        countdownMinutes = -1;
        countdownSeconds = -1;
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.chatlist_header);
        // The cancel button starts hidden; updateViews shows it only for a student whose order
        // status is cancelable.
        header.getmRightBtn().setVisibility(View.GONE);
        header.getmRightBtn().setText("取消订单");
        header.setDefaultTitle("订单详情", "");
        listView = (SrlListView) findViewById(R.id.lv_content);

        View headView = getLayoutInflater().inflate(R.layout.common_order_datail_head, null);
        headView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // The head view is added as a non-selectable header, so the adapter's single status row
        // sits below the order summary.
        listView.addHeaderView(headView, null, false);
        addressCell = (OrderStyleCell) headView.findViewById(R.id.address);
        remarkEditCell = (OrderRemarkEditCell) headView.findViewById(R.id.remark2);

        remarkCell = (OrderStyleCell) headView.findViewById(R.id.remark1);
        remarkCell.leftButton.setVisibility(View.GONE);
        userCell = (OrderUserCell) headView.findViewById(R.id.usercell);
        courseTitleView = (EmojiTextView) headView.findViewById(R.id.name);
        priceView = (TextView) headView.findViewById(R.id.price_content);

        // When only an id was passed, order is still null here and this call changes nothing; the
        // refresh triggered in initEvents fills the views later.
        updateViews();

    }
    /**
     * True when the logged-in user is this order's teacher, found by parsing teacher_id and
     * comparing it with the account id; false whenever order is null.
     */
    private boolean isTeacher(){
        return order != null && Integer.valueOf(order.teacher_id)==AccountInfoManager.sharedManager().loginUserId();
    }
    /**
     * Copies the current order into the header cells and recomputes status; it is called on
     * creation, after each refresh and when the countdown reaches zero.
     */
    private void updateViews()
    {
        if (order != null){
            // status drives both the header here and the adapter's row type; getCount returns 0
            // until this line has run once.
            this.status = PFOrderStatus.ValueOf(order.status);

            header.getmRightBtn().setVisibility(View.GONE);
            // Only the student side may cancel, and only while PFOrderStatus reports the status as
            // cancelable; onRightClicked repeats the role check.
            if (!isTeacher()&&status.isCancelable()) {
                header.getmRightBtn().setVisibility(View.VISIBLE);
            }

            // The user cell always shows the other party: a teacher sees the student's profile,
            // and a student sees the teacher's.
            if (isTeacher() && order.user != null) {

                userCell.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PersonalInfoActivity.buildIntent(PFOrderDetailActivity.this, Integer.valueOf(order.user_id), order.user.nickname));
                    }
                });

                userCell.setNickname(order.user.nickname);
                // A gender string equal to "0", in any case, is passed as the boolean flag to
                // setAge.
                userCell.setAge(order.user.birthday,order.user.gender.equalsIgnoreCase("0"));
                userCell.setRating(order.user.grade);
                userCell.setPortrat(Integer.valueOf(order.user.portrait));
                userCell.setButton("查看资料");

            } else if (!isTeacher() && order.teacher != null) {

                // Same wiring as the teacher branch, but it opens the teacher's profile, using
                // teacher_id.
                userCell.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PersonalInfoActivity.buildIntent(PFOrderDetailActivity.this, Integer.valueOf(order.teacher_id), order.teacher.nickname));
                    }
                });

                userCell.setNickname(order.teacher.nickname);
                userCell.setAge(order.teacher.birthday, order.teacher.gender.equalsIgnoreCase("0"));
                userCell.setRating(order.teacher.grade);
                userCell.setPortrat(Integer.valueOf(order.teacher.portrait));
                userCell.setButton("查看资料");
            }

            // The address is written only when the teacher has one, so a missing address leaves
            // whatever text the cell already had.
            if (order.teacher != null && !TextUtils.isEmpty(order.teacher.address)) {
                addressCell.contentView.setText(order.teacher.address);
            }
            addressCell.titleView.setText("上课地点");
            addressCell.leftButton.setText("课程详情");
            // The lesson-detail button needs both course_id and teacher_id as integers, and it is
            // rebound on every update.
            addressCell.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PFLessonDetailActivity.createIntentByIds(PFOrderDetailActivity.this, Integer.valueOf(order.course_id), Integer.valueOf(order.teacher_id)));
                }
            });

            courseTitleView.setText(order.course.title);
            priceView.setText(order.price);
            // The read-only remark cell shows the other party's message and hides itself when that
            // message is empty; the edit cell below holds the viewer's own remark.
            if (isTeacher()){
                remarkCell.titleView.setText("学生留言");
                if (!TextUtils.isEmpty(order.user_remark)){
                    remarkCell.contentView.setText(order.user_remark);
                    remarkCell.setVisibility(View.VISIBLE);
                }else {
                    remarkCell.setVisibility(View.GONE);
                }

                // The edit cell is hidden only when the viewer has no remark and the status no
                // longer accepts remarks at the order's expire time; an existing remark is always
                // shown.
                if (!TextUtils.isEmpty(order.teacher_remark)){
                remarkEditCell.defaultText = order.teacher_remark;
                remarkEditCell.contentEdit.setText(order.teacher_remark);
                }else if (!status.isRemarkable(Long.valueOf(order.expire))){
                    remarkEditCell.setVisibility(View.GONE);
                }
            }else {
                remarkCell.titleView.setText("老师留言");
                if (!TextUtils.isEmpty(order.teacher_remark)){
                    remarkCell.contentView.setText(order.teacher_remark);
                    remarkCell.setVisibility(View.VISIBLE);
                }else {
                    remarkCell.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(order.user_remark)){
                    remarkEditCell.defaultText = order.user_remark;
                    remarkEditCell.contentEdit.setText(order.user_remark);
                }else if (!status.isRemarkable(Long.valueOf(order.expire))){
                    remarkEditCell.setVisibility(View.GONE);
                }
            }

            // Editing is allowed only while isRemarkable holds for order.expire; once it does not,
            // the hint is also cleared so the disabled field looks empty.
            remarkEditCell.contentEdit.setEnabled(status.isRemarkable(Long.valueOf(order.expire)));
            if (!status.isRemarkable(Long.valueOf(order.expire))){
                remarkEditCell.contentEdit.setHint("");
            }
            // The send button's visibility is recalculated only while it is visible, so once it is
            // set to GONE later updates do not bring it back.
            if (remarkEditCell.leftButton.getVisibility()==View.VISIBLE) {
                remarkEditCell.leftButton.setVisibility((!status.isRemarkable(Long.valueOf(order.expire).longValue())) ? View.GONE : View.VISIBLE);
            }
            // Sends the trimmed text of the edit field; submitRemark decides from the role whether
            // it is stored as the teacher's or the student's remark.
            remarkEditCell.leftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitRemark(remarkEditCell.contentEdit.getText().toString().trim());
                }
            });
        }
    }

    @Override
    protected void initEvents() {
        // The adapter reads status and order from the activity directly, so notifyDataSetChanged
        // is enough to redraw the status row.
        adapter = new OrderDetailAdapter();
        listView.setAdapter(adapter);
        header.setListener(this);
        listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                requestOrderInfo();
            }
        });
        // autoRefresh starts the first requestOrderInfo, which loads the order when only an id was
        // passed.
        listView.autoRefresh();

    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {
        // The role check is repeated here, so a teacher's tap on the right button does nothing
        // even if the button is visible.
        if (!isTeacher()) {
            cancelOrder();
        }
    }

    /**
     * Receives one message per second from the TimerTask on the main looper, so it can update
     * timeView safely. It counts the static countdown fields down by one second per tick.
     */
    Handler countdownHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            System.out.println("handle!");

            // Only the exact 0:00:00 state counts as expiry. Then the row shows the expired text,
            // updateViews runs again so that the remark controls follow the new state, and the
            // timer stops.
            if (countdownHours == 0&&
                countdownMinutes == 0&&
                countdownSeconds == 0)
            {
                timeView.setText("过期!");
                timeView.setTextColor(getResources().getColor(R.color.black_light));
                updateViews();
                if (timer != null){
                    timer.cancel();
                    timer = null;
                }
                if (timerTask != null){
                    timerTask = null;
                }
            }
            else
            {
                // The borrow works like a clock. From 1:00:00, seconds 0 becomes 59, minutes 0
                // becomes 59 and hours drops to 0, which gives 0:59:59; from 0:05:00 the result is
                // 0:04:59.
                if (countdownSeconds == 0) {
                    countdownSeconds = 59;
                    if (countdownMinutes==0) {
                        countdownMinutes = 59;
                        countdownHours--;
                    }else {
                        countdownMinutes--;
                    }
                }else {
                    countdownSeconds--;
                }
                // Each part is padded by twoDigitFormat, so 0, 4 and 59 print as 00:04:59.
                timeView.setText("剩余时间 " +twoDigitFormat.format(countdownHours) + ":" +twoDigitFormat.format(countdownMinutes) + ":" +twoDigitFormat.format(countdownSeconds));
            }
        }
    };
    /**
     * Points at the time label of the current status row; getView sets it for the apply-row types
     * before the timer is started.
     */
    TextView timeView;

    /**
     * Fetches the order by id, tagged freshRequestTag so that onRequestSuccess replaces order and
     * redraws.
     */
    private void requestOrderInfo(){
        String url = PFInterface.courseTradeOrderInfo(orderId);
        if (attachment != null){
            // The attachment is joined with '&', so the base URL is expected to already have a
            // query part; for example, "...?id=7" becomes "...?id=7&" followed by the attach text.
            url = String.format("%s&%s",url,attachment);
        }
        // putNetworkTask registers the request with the base activity. The literal 74 and the
        // trailing 0 are passed through to startGetRequest as they are.
        putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(PFOrderDetailActivity.this,url, 74,"freshRequestTag",0, this));
    }
    /**
     * Runs all handling on the UI thread. It parses the reply, sends it by request tag, refetches
     * the order after each action, and finally writes status back into order and broadcasts the
     * change.
     */
    @Override
    public void onRequestSuccess(final RoboSpiceInstance request, final String response,final String requestURI) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
                try {
                    JSONObject dataObject = new JSONObject(response);
                    // errorCode 0 means success, and code 5 is dropped silently. Any other code,
                    // or a body that fails to parse as JSON, goes to onRequestFailed.
                    int errorCode = dataObject.optInt("errorCode");
                    if (errorCode == 0) {
                        // A refresh replaces order only when courseTrade is non-null. updateViews
                        // then recomputes status from the server copy, and the adapter redraws.
                        if (request.getTag().equalsIgnoreCase("freshRequestTag")){
                            Gson gson = new Gson();

                            if (!dataObject.isNull("courseTrade")){
                                order = gson.fromJson(dataObject.optJSONObject("courseTrade").toString(), PFOrderActivity.Bean.class);
                                updateViews();
                            }
                            adapter.notifyDataSetChanged();
                        }else if (request.getTag().equalsIgnoreCase("loadRequestTag"))
                        {
                            // Action replies share one pattern: a non-empty errorDetail is shown
                            // as a toast, otherwise a fixed success text appears, and then the
                            // order is refetched.
                            if (!dataObject.isNull("errorDetail") && !TextUtils.isEmpty(dataObject.optString("errorDetail"))) {
                                showCustomToast(dataObject.optString("errorDetail"));
                            } else {
                                showCustomToast("发送留言成功");
                            }
                            requestOrderInfo();
                        }else if (request.getTag().equalsIgnoreCase("acceptRequestTag")){
                            if (!dataObject.isNull("errorDetail") && !TextUtils.isEmpty(dataObject.optString("errorDetail"))) {
                                showCustomToast(dataObject.optString("errorDetail"));
                            } else {
                                showCustomToast("订单已接收");
                            }
                            // status is set locally so the row changes at once; the following
                            // refresh overwrites it with the server value.
                            status = PFOrderStatus.ACCEPTED;
                            adapter.notifyDataSetChanged();
                            requestOrderInfo();
                        }else if (request.getTag().equalsIgnoreCase("gradeRequestTag")){
                            if (!dataObject.isNull("errorDetail") && !TextUtils.isEmpty(dataObject.optString("errorDetail"))) {
                                showCustomToast(dataObject.optString("errorDetail"));
                            } else {
                                showCustomToast("已评分");
                            }
                            // Only a student's grade moves the local status to FINISHED; after a
                            // teacher grades, the status is left for the refresh to update.
                            if (!isTeacher())
                                status = PFOrderStatus.FINISHED;
                            adapter.notifyDataSetChanged();
                            requestOrderInfo();
                        }else if (request.getTag().equalsIgnoreCase("payRequestTag")){
                            if (!dataObject.isNull("errorDetail") && !TextUtils.isEmpty(dataObject.optString("errorDetail"))) {
                                showCustomToast(dataObject.optString("errorDetail"));
                            } else {
                                showCustomToast("已支付");
                            }
                            status = PFOrderStatus.PAID;
                            adapter.notifyDataSetChanged();
                            requestOrderInfo();
                        }else if (request.getTag().equalsIgnoreCase("renewalRequestTag")){
                            if (!dataObject.isNull("errorDetail") && !TextUtils.isEmpty(dataObject.optString("errorDetail"))) {
                                showCustomToast(dataObject.optString("errorDetail"));
                            } else {
                                showCustomToast("新订单已生成");
                            }
                            // Renewal creates a different order. Listeners are told that an order
                            // was added, and a new detail screen opens with the id from the reply;
                            // this screen stays on the back stack.
                            broadcastOrderAdded();
                            startActivity(PFOrderDetailActivity.newIntentForOrderId(PFOrderDetailActivity.this,Integer.valueOf(dataObject.optString("id"))));
                        }else if (request.getTag().equalsIgnoreCase("cancelRequestTag")){
                            if (!dataObject.isNull("errorDetail") && !TextUtils.isEmpty(dataObject.optString("errorDetail"))) {
                                showCustomToast(dataObject.optString("errorDetail"));
                            } else {
                                showCustomToast("订单已取消");
                            }
                            status = PFOrderStatus.CANCELED;
                            adapter.notifyDataSetChanged();
                            requestOrderInfo();
                        }
                        // Runs after every successful tag, the refresh included. It copies the
                        // possibly locally changed status into order before broadcasting, so
                        // listeners see the same state as this screen.
                        if (order != null) {
                            order.status = status.getName();
                            broadcastOrderChanged();
                        }
                    } else if (errorCode != 5) {
                        onRequestFailed(request, requestURI);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onRequestFailed(request, requestURI);
                }
                // Reached on every path except an exception thrown outside the JSON parse, so the
                // pull-to-refresh spinner is stopped after success and after failure.
                listView.stopRefreshing();
            }
        });
    }

    /**
     * Sends the changed order and its id under the same extra keys that newIntentForOrder uses;
     * order must be non-null.
     */
    private void broadcastOrderChanged()
    {
        Intent intent = new Intent("NOTIFICATION_ORDER_CHANGED");
        intent.putExtra(INTENT_PARAM_ORDER, order);
        intent.putExtra(INTENT_PARAM_ORDER_ID, Integer.valueOf(order.id));
        this.sendBroadcast(intent);
    }
    /**
     * Carries no extras; receivers only learn that some order was added.
     */
    private void broadcastOrderAdded()
    {
        Intent intent = new Intent("NOTIFICATION_ORDER_ADD");
        this.sendBroadcast(intent);
    }

    /**
     * Also called from inside the UI-thread runnable in onRequestSuccess. The dialog calls run on
     * the caller's thread, and only stopRefreshing is posted to the UI thread.
     */
    @Override
    public void onRequestFailed(RoboSpiceInstance request, String requestURI) {
        dismissLoadingDialog();
        showAlertDialog("提示", "请求异常，请稍后重试");
        // Posted with runOnUiThread so that callbacks arriving from a background thread can still
        // stop the refresh spinner.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.stopRefreshing();
            }
        });
    }

    /**
     * Posts the remark under the loadRequestTag tag. Empty text is still sent, because trimming
     * happens at the call site and no emptiness check is made here.
     */
    public void submitRemark(String remarkString)  {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.courseTradeRemarkUrl();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(order.id));
            // The same endpoint stores either side's remark; the JSON key is chosen by role.
            if (isTeacher()){
                jsonObject.put("teacherRemark", remarkString);
            }else {
                jsonObject.put("userRemark", remarkString);
            }

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "loadRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Teacher-side accept, reached from the apply row's button. On success, onRequestSuccess sets
     * status to ACCEPTED and refreshes.
     */
    public void acceptOrder()  {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.courseTradeAcceptUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(order.id));
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "acceptRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a grade from the rating bar, already cast to an int. The key is teacherGrade or
     * userGrade, depending on role.
     */
    public void submitGrade(int grade)  {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.courseTradeGradeUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(order.id));
            if (isTeacher()){
                jsonObject.put("teacherGrade", grade);
            }else {
                jsonObject.put("userGrade", grade);
            }
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "gradeRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Student payment. The parameter is a grade, sent as userGrade in the same request, so paying
     * also submits the student's rating.
     */
    public void payOrder(int grade)  {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.courseTradePayUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(order.id));
            jsonObject.put("userGrade", grade);

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "payRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks the server for a follow-up order. The reply's "id" field becomes the id of the next
     * detail screen opened in onRequestSuccess.
     */
    public void renewOrder()  {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.courseTradeRenewalUrl();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(order.id));
            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "renewalRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posted only from onRightClicked for a student. On success the local status becomes CANCELED,
     * and the row switches to the cancelled layout.
     */
    public void cancelOrder()  {
        showLoadingDialog("提交中,请稍后...");
        try {
            String url = PFInterface.courseTradeCancelUrl();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.valueOf(order.id));

            putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "cancelRequestTag", this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * View holders cache each row layout's child views in the view's tag, so a recycled row skips
     * findViewById; each holder matches one inflated layout.
     */
    class ApplyItemHolder {
        TextView time;
    }
    class ApplyTeacherItemHolder {
        TextView time;
        Button button;
    }

    /**
     * Shared by TYPE_ACCEPT and TYPE_PAYED_NOT_GRADE, both inflated from order_status_accept; tips
     * is looked up only for TYPE_ACCEPT.
     */
    class AcceptItemHolder {
        Button button;
        TextView title;
        TextView tips;
        RatingBar ratingBar;
    }
    /**
     * ratingBar2 holds the viewer's own grade and ratingBar1 the other party's grade. labelNone
     * replaces ratingBar1 and labelOther when the other party has not graded.
     */
    class FinishHolder {
        Button button;
        TextView labelOther;
        TextView labelNone;
        RatingBar ratingBar1;
        RatingBar ratingBar2;
    }


    class CancelItemHolder {
        TextView title;
    }

    /**
     * Always shows at most one row, the status panel; its layout type is derived from the
     * activity's status, order and role each time it is requested.
     */
    private class OrderDetailAdapter extends BaseAdapter {
        final int TYPE_COUNT = 6;
        final int TYPE_APPLY_USER = 0;
        final int TYPE_APPLY_TEACHER = 1;
        final int TYPE_ACCEPT = 2;
        final int TYPE_FINISH_OR_RENEW = 3;
        final int TYPE_CANCEL_OR_OUTOFTIME = 4;
        final int TYPE_PAYED_NOT_GRADE = 5;

        private final LayoutInflater mInflater;
        public OrderDetailAdapter() {
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {

            // The default covers REJECTED, CANCELED and every status not listed below, so any such
            // status shows the cancelled-or-expired row.
            int type = TYPE_CANCEL_OR_OUTOFTIME;
            switch (status){
                case ORDER:
                    // An ORDER whose expire time is already past the server clock is drawn as
                    // expired, even before the server changes its status.
                    long now = ServerTimeSync.currentServerTime();
                    boolean bDisable = Long.valueOf(order.expire)<now;
                    if (!bDisable){
                        type = isTeacher() ? TYPE_APPLY_TEACHER : TYPE_APPLY_USER;
                    }else {
                        type = TYPE_CANCEL_OR_OUTOFTIME;
                    }
                    break;
                // A student always gets the rate-and-pay row. A teacher gets the grade row only
                // while teacher_grade is "0"; after grading, the teacher gets the finished row.
                case ACCEPTED:
                    type = TYPE_ACCEPT;
                    if (isTeacher()){
                        type = order.teacher_grade.equals("0") ? TYPE_ACCEPT : TYPE_FINISH_OR_RENEW;
                    }
                    break;
                case PAID:
                    // Both sides get the grade row until their own grade is set. For example, a
                    // student with user_grade "0" sees TYPE_PAYED_NOT_GRADE, while the same order
                    // shows TYPE_FINISH_OR_RENEW to a teacher whose teacher_grade is "4".
                    type = isTeacher() ? (order.teacher_grade.equals("0") ?TYPE_PAYED_NOT_GRADE:TYPE_FINISH_OR_RENEW) : (order.user_grade.equals("0") ?TYPE_PAYED_NOT_GRADE:TYPE_FINISH_OR_RENEW);
                    break;
                case FINISHED:
                    type = TYPE_FINISH_OR_RENEW;
                    break;
                default:
                    break;
            }
            return type;
        }

        @Override
        public int getCount() {
            // Zero rows until updateViews has set status from a loaded order, which keeps getView
            // from reading a null order.
            return status != null ? 1 : 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view;
            ApplyItemHolder holder1=null;
            ApplyTeacherItemHolder holder2=null;
            AcceptItemHolder holder3 = null;
            FinishHolder holder4 = null;
            CancelItemHolder holder5 = null;

            // A recycled view's holder is cast by the type computed now. This relies on the list
            // passing back only a convertView of the same view type, which getViewTypeCount makes
            // possible.
            if (convertView != null && convertView.getTag() != null) {
                switch (type) {
                    case TYPE_APPLY_USER:
                        holder1 = (ApplyItemHolder) convertView.getTag();
                        break;
                    case TYPE_APPLY_TEACHER:
                        holder2 = (ApplyTeacherItemHolder) convertView.getTag();
                        break;
                    case TYPE_ACCEPT:
                    case TYPE_PAYED_NOT_GRADE:
                        holder3 = (AcceptItemHolder) convertView.getTag();
                        break;
                    case TYPE_FINISH_OR_RENEW:
                        holder4 = (FinishHolder) convertView.getTag();
                        break;
                    case TYPE_CANCEL_OR_OUTOFTIME:
                        holder5 = (CancelItemHolder) convertView.getTag();
                        break;
                }
                view = convertView;
            } else {
                switch (type) {
                    case TYPE_APPLY_USER:
                        view = mInflater.inflate(R.layout.order_status_apply_user, null);
                        holder1 = new ApplyItemHolder();
                        holder1.time = (TextView) view.findViewById(R.id.status_time);
                        view.setTag(holder1);
                        break;
                    case TYPE_APPLY_TEACHER:
                        view = mInflater.inflate(R.layout.order_status_apply_teacher, null);
                        holder2 = new ApplyTeacherItemHolder();
                        holder2.time = (TextView) view.findViewById(R.id.status_time);
                        holder2.button = (Button) view.findViewById(R.id.button_sure);
                        view.setTag(holder2);
                        break;
                    case TYPE_ACCEPT:
                        view = mInflater.inflate(R.layout.order_status_accept, null);
                        holder3 = new AcceptItemHolder();
                        holder3.ratingBar = (RatingBar) view.findViewById(R.id.room_ratingbar);
                        holder3.button = (Button) view.findViewById(R.id.button_sure);
                        holder3.title = (TextView) view.findViewById(R.id.status_title);
                        holder3.tips = (TextView) view.findViewById(R.id.status_tips);
                        view.setTag(holder3);
                        break;
                    // Same layout as TYPE_ACCEPT but without the tips lookup; the title is
                    // overwritten on bind to show the paid state.
                    case TYPE_PAYED_NOT_GRADE:
                        view = mInflater.inflate(R.layout.order_status_accept, null);
                        holder3 = new AcceptItemHolder();
                        holder3.ratingBar = (RatingBar) view.findViewById(R.id.room_ratingbar);
                        holder3.button = (Button) view.findViewById(R.id.button_sure);
                        holder3.title = (TextView) view.findViewById(R.id.status_title);
                        view.setTag(holder3);
                        break;
                    case TYPE_FINISH_OR_RENEW:
                        view = mInflater.inflate(R.layout.order_status_accept_finish, null);
                        holder4 = new FinishHolder();
                        holder4.ratingBar1 = (RatingBar) view.findViewById(R.id.room_ratingbar1);
                        holder4.ratingBar2 = (RatingBar) view.findViewById(R.id.room_ratingbar2);
                        holder4.labelOther = (TextView) view.findViewById(R.id.label_other);
                        holder4.labelNone = (TextView) view.findViewById(R.id.label_none);
                        holder4.button = (Button) view.findViewById(R.id.button_sure);
                        view.setTag(holder4);
                        break;
                    case TYPE_CANCEL_OR_OUTOFTIME:
                        view = mInflater.inflate(R.layout.order_status_cancel, null);
                        holder5 = new CancelItemHolder();
                        holder5.title = (TextView) view.findViewById(R.id.status_title);
                        view.setTag(holder5);
                        break;
                    default:
                        view = null;
                        break;
                }
            }
            // The remaining time is recomputed from the server clock on every bind, and the
            // division treats the difference as seconds. For example, 3725 gives hours 1, minutes
            // 62 % 60 = 2 and seconds 5, which is 01:02:05.
            long now = ServerTimeSync.currentServerTime();
            long expire = Long.valueOf(order.expire);
            long countdown = expire - now;
            countdownHours = (int) (countdown / 3600);
            countdownMinutes = (int) ((countdown / 60)%60);
            countdownSeconds = (int) (countdown % 60);

            switch (type) {
                case TYPE_APPLY_USER:
                    timeView = holder1.time;

                    // A timer is created only when none exists, so repeated binds of the row (for
                    // example, after notifyDataSetChanged) do not start extra timers; the first
                    // tick fires with no delay.
                    if (timerTask == null){
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = 0;
                                countdownHandler.sendMessage(message);
                            }
                        };
                        timer= new Timer();
                        timer.schedule(timerTask, 0, 1000);
                    }
                    break;
                case TYPE_APPLY_TEACHER:

                    timeView = holder2.time;

                    if (timerTask == null){
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                message.what = 0;
                                countdownHandler.sendMessage(message);
                            }
                        };
                        timer= new Timer();
                        timer.schedule(timerTask, 0, 1000);
                    }
                    holder2.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            acceptOrder();
                        }
                    });
                    break;
                case TYPE_ACCEPT:
                    final AcceptItemHolder finalAcceptHolder = holder3;
                    // The action stays disabled until a rating above zero is chosen. The listener
                    // keeps it in step, and the rating is truncated to an int when sent, so 3.5
                    // stars is sent as 3.
                    holder3.button.setEnabled(holder3.ratingBar.getRating() > 0);
                    holder3.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            finalAcceptHolder.button.setEnabled(rating > 0);
                        }
                    });
                    if (isTeacher()){
                        holder3.button.setText("完成上课");
                        holder3.tips.setText("• 每次上课以后记得评星。");
                    }else {
                        holder3.button.setText("确认支付");
                        holder3.tips.setText("• 每次上课以后记得评星。\n• 每次上课以后,您需要先“评星”,然后点击“确认支付”进行支付。");
                    }

                    // The same button grades for the teacher but pays, carrying the grade, for the
                    // student.
                    holder3.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isTeacher()){
                                submitGrade((int)finalAcceptHolder.ratingBar.getRating());
                            }else {
                                payOrder((int)finalAcceptHolder.ratingBar.getRating());
                            }
                        }
                    });
                    break;
                case TYPE_PAYED_NOT_GRADE:
                    holder3.title.setText("已支付");
                    holder3.button.setText("评分");

                    final AcceptItemHolder finalAcceptHolder4 = holder3;
                    holder3.button.setEnabled(holder3.ratingBar.getRating() > 0);
                    holder3.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            finalAcceptHolder4.button.setEnabled(rating > 0);
                        }
                    });
                    holder3.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitGrade((int)finalAcceptHolder4.ratingBar.getRating());
                        }
                    });
                    break;
                case TYPE_FINISH_OR_RENEW:
                    // The holder is read back from the view's tag, so this works for fresh and
                    // recycled views alike. Grades arrive as strings and are parsed with
                    // Float.valueOf.
                    FinishHolder foundHolder4 = (FinishHolder) view.getTag();
                    if (isTeacher()){
                        foundHolder4.ratingBar2.setRating(Float.valueOf(order.teacher_grade));
                        if (order.user_grade.equalsIgnoreCase("0")) {
                            foundHolder4.ratingBar1.setVisibility(View.GONE);
                            foundHolder4.labelOther.setVisibility(View.GONE);
                            foundHolder4.labelNone.setVisibility(View.VISIBLE);
                        }else {
                            foundHolder4.ratingBar1.setRating(Float.valueOf(order.user_grade));
                            foundHolder4.ratingBar1.setVisibility(View.GONE);
                            foundHolder4.ratingBar1.setVisibility(View.VISIBLE);
                            foundHolder4.labelOther.setVisibility(View.VISIBLE);
                            foundHolder4.labelNone.setVisibility(View.GONE);
                        }
                    }else {
                        foundHolder4.ratingBar2.setRating(Float.valueOf(order.user_grade));
                        if (order.teacher_grade.equalsIgnoreCase("0")) {
                            foundHolder4.ratingBar1.setVisibility(View.GONE);
                            foundHolder4.labelOther.setVisibility(View.GONE);
                            foundHolder4.labelNone.setVisibility(View.VISIBLE);
                        }else {
                            foundHolder4.ratingBar1.setRating(Float.valueOf(order.teacher_grade));
                            foundHolder4.ratingBar1.setVisibility(View.VISIBLE);
                            foundHolder4.labelOther.setVisibility(View.VISIBLE);
                            foundHolder4.labelNone.setVisibility(View.GONE);
                        }
                    }
                    // Only students can renew; for a teacher, the renew button is hidden.
                    if (isTeacher()){
                        holder4.button.setVisibility(View.GONE);
                    }else {
                        foundHolder4.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                renewOrder();
                            }
                        });
                }
                    break;
                case TYPE_CANCEL_OR_OUTOFTIME:
                    // Both REJECTED and an unexpired-status ORDER that is past its expire time
                    // show the expired text. In the ORDER case, the header's cancel button is also
                    // hidden, because the order can no longer be cancelled here.
                    if (status == PFOrderStatus.REJECTED) {
                        holder5.title.setText("订单已过期");
                    } else if (status == PFOrderStatus.CANCELED) {
                        holder5.title.setText("订单已取消");
                    }else if (status == PFOrderStatus.ORDER) {
                        holder5.title.setText("订单已过期");
                        header.getmRightBtn().setVisibility(View.GONE);
                    }
                    break;
            }

            return view;
        }
    }
}
