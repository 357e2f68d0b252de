/*
 * Shows one lesson with its teacher above an empty pull-to-refresh list, and lets another user
 * call the teacher or book the lesson. The intent carries either a full lesson Bean or only lesson
 * and user ids. Either way, a refresh requests the course and its user, and fillViews copies them
 * into the header cells. Three request tags share one pair of callbacks: freshRequestTag for the
 * detail, loadRequestTag for a booking from the meet button, and fourthRequestTag for a booking
 * fired when the user dials the teacher's own number. On one's own lesson, the booking footer and
 * the more-lessons button are hidden.
 */
package com.jalritec.ychmusic.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.OrderStyleCell;
import com.jalritec.common.OrderUserCell;
import com.jalritec.common.PFDialFooter;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.PFNearbyLessonActivity;
import com.jalritec.ychmusic.activity2.PFOrderActivity;
import com.jalritec.ychmusic.activity2.PFOrderDetailActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonDetailActivity extends BaseActivity implements PFDialFooter.DialListener, PFHeader.PFHeaderListener, RoboSpiceInterface {
	/**
	 * Null until the intent supplies a Bean or a detail load succeeds; onMeet and submitOrder
	 * refuse to book while it is null.
	 */
	PFNearbyLessonActivity.Bean lesson;
	int lessonId;
	int userId;
	
	private PFHeader header;
	private PFDialFooter footer;
	
	private SrlListView listView;
	private LessonDetailAdapter adapter;
	
	private EmojiTextView nameView;
	private TextView priceView;
	private OrderStyleCell addressCell;
	private OrderStyleCell aboutCell;
	
	private OrderUserCell userCell;
	
	private PFOrderActivity.Teacher teacher;
	
	private PhoneStateBroadCastReceiver phoneStateReceiver;
	
	/**
	 * The ids are boxed with Integer.valueOf so the activity can read them back with getIntExtra.
	 */
	public static Intent createIntent(Context context, PFNearbyLessonActivity.Bean bean) {
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra("INTENT_PARAM_LESSON", bean);
		intent.putExtra("INTENT_PARAM_LESSON_ID", Integer.valueOf(bean.id));
		intent.putExtra("INTENT_PARAM_USERID", Integer.valueOf(bean.user_id));
		
		return intent;
	}
	
	public static Intent createIntentByIds(Context context, int lessonId, int userId){
		Log.i("PFMapActivity","lessonId = " + lessonId + ", userId" + userId );
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra("INTENT_PARAM_LESSON_ID", lessonId);
		intent.putExtra("INTENT_PARAM_USERID", userId);
		return intent;
		
	}
	
	/**
	 * attach is later appended to the detail request URL after an ampersand.
	 */
	public static Intent createIntentByIdsAndAttach(Context context, 
			int lessonId, int userId, String attach) {
		Log.i("PFMapActivity", "lessonId = " + lessonId + ", userId" + userId );
		Intent intent = new Intent();
		intent.setClass(context, PFLessonDetailActivity.class);
		intent.putExtra("INTENT_PARAM_LESSON_ID", lessonId);
		intent.putExtra("INTENT_PARAM_USERID", userId);
		intent.putExtra("attach", attach);
		return intent;
	}
	
	/**
	 * Set in onCreate before initViews runs, because initViews uses it to hide controls.
	 */
	boolean isSelf = false;
	private String attach = null;
	class CourseBean {

	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		
		// With a Bean, ownership comes from the lesson's embedded user id; with only ids, it comes
		// from the user id extra. With neither extra, both ids stay 0 and isSelf stays false.
		if (intent.hasExtra("INTENT_PARAM_LESSON")) {
			lesson = intent.getParcelableExtra("INTENT_PARAM_LESSON");
			lessonId = intent.getIntExtra("INTENT_PARAM_LESSON_ID", 0);
			userId = intent.getIntExtra("INTENT_PARAM_USERID", 0);
			isSelf = (Integer.valueOf(lesson.user.id) == AccountInfoManager.sharedManager().loginUserId());
		} else if (intent.hasExtra("INTENT_PARAM_LESSON_ID")) {
			lessonId = intent.getIntExtra("INTENT_PARAM_LESSON_ID", 0);
			userId = intent.getIntExtra("INTENT_PARAM_USERID", 0);
			isSelf = (userId == AccountInfoManager.sharedManager().loginUserId());
		}
		attach = intent.getStringExtra("attach");
		
		setContentView(R.layout.activity_pflesson_detail);
		initViews();
		initEvents();
		
		// Watches outgoing calls for the whole life of the activity; onDestroy unregisters it, so
		// the two calls must stay paired.
		phoneStateReceiver = new PhoneStateBroadCastReceiver();
    	this.registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
	}
	
	@Override
	protected void onDestroy() {
		this.unregisterReceiver(phoneStateReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		header = (PFHeader)this.findViewById(R.id.chatlist_header);
		if (isSelf) {
			header.getmRightBtn().setVisibility(View.GONE);
		} else {
			header.getmRightBtn().setText("更多课程");
		}
		
		header.setDefaultTitle("课程详情", "");
		
		listView = (SrlListView)findViewById(R.id.lv_content);
		
		// Inflated without a parent, so the view has no layout params; full width and content
		// height are set here before it becomes a list header.
		View view = getLayoutInflater().inflate(R.layout.common_lesson_datail_head, null);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		listView.addHeaderView(view);
		
		addressCell = (OrderStyleCell)view.findViewById(R.id.address);
		addressCell.leftButton.setVisibility(View.GONE);
		addressCell.titleView.setText("上课地点");
		
		aboutCell =  (OrderStyleCell)view.findViewById(R.id.about);
		aboutCell.titleView.setText("课程介绍");
		aboutCell.leftButton.setVisibility(View.GONE);
		
		userCell = (OrderUserCell)view.findViewById(R.id.usercell);
		
		nameView = (EmojiTextView)view.findViewById(R.id.name);
		priceView = (TextView)view.findViewById(R.id.price_content);
		
		// teacher is still null here, so only the Bean's text is filled. footer is looked up after
		// this call, which works only because the teacher branch that uses footer is skipped on
		// this first pass.
		fillViews();
		
		footer = (PFDialFooter)this.findViewById(R.id.im_chat_foot_ly);
		
		// An owner gets no call or book buttons, so they cannot book their own lesson.
		if (isSelf) {
			footer.setVisibility(View.GONE);
		} else {
			footer.setListener(this);
		}
	}
	
	/**
	 * Runs once from initViews with the intent's Bean, and again after each successful detail load
	 * with the server's lesson and teacher.
	 */
	private void fillViews(){
		if (lesson != null) {
			aboutCell.contentView.setText(lesson.content);
			nameView.setText(lesson.title);
			priceView.setText(lesson.price);
		}
		
		if (teacher != null){
			userCell.leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// lesson is non-null here because it is set in the same step as teacher.
					startActivity(PersonalInfoActivity.buildIntent(PFLessonDetailActivity.this, Integer.valueOf(lesson.user_id), teacher.nickname));
					
				}
			});
			
			userCell.setNickname(teacher.nickname);
			userCell.setAge(teacher.birthday, teacher.gender.equalsIgnoreCase("0"));
			userCell.setRating(teacher.grade);
			userCell.setPortrat( Integer.valueOf(teacher.portrait));
			userCell.setDistanceWithPosition(teacher.longitude, teacher.latitude);
			
			userCell.setButton("查看资料");
			
			footer.setPhone(teacher.phone);
			
			// An empty teacher address leaves the address cell's text unchanged.
			if (!TextUtils.isEmpty(teacher.address)) {
				addressCell.contentView.setText(teacher.address);
			}
			
		}
		
		
	}
	
	@Override
	protected void initEvents() {
		adapter = new LessonDetailAdapter();
		listView.setAdapter(adapter);
		
		header.setListener(this);
		listView.setAdapter(adapter);
		
		
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// loadDetail is reached only through this refresh listener.
				loadDetail();
			}

		});
		
		listView.autoRefresh();
	}
	

	@Override
	public void onLeftClicked() {
		finish();
		
	}

	@Override
	public void onRightClicked() {
		// Does nothing until a detail load has filled teacher.
		if (!isSelf && teacher !=null) {
			startActivity(PFLessonsActivity.createIntent(this, Integer.valueOf(teacher.id), teacher.schedule));
		}
		
	}
	
	/**
	 * The tag routes the reply in onRequestSuccess. With attach "a=1" and a course URL U, the
	 * request goes to "U&a=1".
	 */
	private void loadDetail() {
		String requesturl = PFInterface.courseInfo(lessonId);
		String tag = "freshRequestTag";
		if (attach != null) {
			requesturl = String.format("%s&%s", requesturl, attach) ;
		}
		putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, requesturl,
				74, tag, 0, this));
	}

	@Override
	public void onRequestSuccess(final RoboSpiceInstance request, final String msg, final String url) {
		PFLessonDetailActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PFLessonDetailActivity.this.dismissLoadingDialog();
				try {
					JSONObject jsonObject = new JSONObject(msg);
					int errcode = jsonObject.optInt("errorCode");
					
					if (errcode == 0) {
						// The three tag checks are independent ifs; each request carries exactly
						// one of these tags.
						if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
							
							Gson gson = new Gson();
							// A reply without a course leaves the views as they were.
							if (jsonObject.isNull("course")) {
								// TODO 错误处理
							} else {
								lesson = gson.fromJson(jsonObject.optJSONObject("course").toString(),  PFNearbyLessonActivity.Bean.class);
								teacher = gson.fromJson(jsonObject.optJSONObject("course").optJSONObject("user").toString(),  PFOrderActivity.Teacher.class);
								fillViews();
							}
							
							adapter.notifyDataSetChanged();
							
						}
						if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
							showCustomToast("预约成功");
							
							broadcastOrderAdd();
							// The new order's id is read from the reply's top-level id field and
							// parsed to an int.
							startActivity(PFOrderDetailActivity.newIntentForOrderId(PFLessonDetailActivity.this, Integer.valueOf(jsonObject.optString("id"))));
						}
						if (request.getTag().equalsIgnoreCase("fourthRequestTag")) {
							broadcastOrderAdd();
							startActivity(PFOrderDetailActivity.newIntentForOrderId(PFLessonDetailActivity.this, Integer.valueOf(jsonObject.optString("id"))));
						}
					} else {
						// A non-zero errorCode goes to the same path as a network failure.
						onRequestFailed(request, url);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				} 
					
				// Runs after both parsed and unparseable replies; for booking replies there may be
				// no spinner to stop.
				PFLessonDetailActivity.this.listView.stopRefreshing();
				
			}
		});

	}
	
	private void broadcastOrderAdd(){
		sendBroadcast(new Intent("NOTIFICATION_ORDER_ADD"));
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String msg) {
		// Booking failures from the meet button get an alert. Detail failures and dial-triggered
		// booking failures only stop the spinner.
		if (instance.getTag().equalsIgnoreCase("loadRequestTag")) {
			this.dismissLoadingDialog();
			showAlertDialog("提示", "定单生成异常，请稍后重试");
		} else {
			PFLessonDetailActivity.this.runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					PFLessonDetailActivity.this.listView.stopRefreshing();
				
				}
			});
		}
		
		
	}
	
	/**
	 * Becomes true once the tip has shown or a dial-triggered booking has run; after that, onMeet
	 * books directly.
	 */
	private boolean tipShown = false;
	/**
	 * The tip replaces the booking only when the stored tip flag for this screen is on, it has not
	 * shown during this visit, and the teacher has a phone. Saving false turns the flag off for
	 * later visits too; the next tap then books at the lesson's price.
	 */
	@Override
	public void onMeet() {
		//调用下单接口
		
		if (AccountInfoManager.sharedManager().isActivityTips("PFLessonDetailActivity") 
				&& (tipShown == false)
				&& teacher != null
				&& !TextUtils.isEmpty(teacher.phone) ) {
			tipShown = true;
			AccountInfoManager.sharedManager().saveActivityTips(false, "PFLessonDetailActivity");
			this.showAlertDialog("提示", "联系老师能更好的沟通,增加约课成功率哦!");
			
			//这里跳对话框出来 显示文字..
		} else {
			if (lesson != null){
				// The lesson's price string is parsed to a float here, then turned into a double
				// in placeOrder.
				placeOrder(lessonId, Float.valueOf(lesson.price));	
			} else {
				showCustomToast("请求失败，请稍后重试");
			}
		}
		
	}

	@Override
	public void onPhone() {
		callTeacher();
	}
	
	/**
	 * Books without a loading dialog and sends the lesson's price as stored, unlike placeOrder.
	 * The reply is tagged fourthRequestTag, so success shows no toast.
	 */
	public void submitOrder() {
		if (lesson != null) {
			if (!AccountInfoManager.sharedManager().isUserLogined()) {
				// A logged-out user is sent to phone login instead of booking.
				startActivity(PFPhoneLoginActivity.class);
			}
			else {
				try {
					String RequestURL = PFInterface.courseTradeOrderUrl();
					JSONObject jsontor = new JSONObject();
					jsontor.put("courseId", this.lessonId);
					jsontor.put("price", this.lesson.price);
					jsontor.put("userId", AccountInfoManager.sharedManager().loginUserId());
					putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, RequestURL, jsontor.toString(), "fourthRequestTag", PFLessonDetailActivity.this));
				} catch (Exception e) {
				
				}
			}
		}
		
	}
	
	
	
	public void placeOrder(int courseId, float price) {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(PFPhoneLoginActivity.class);
		}
		else {
			this.showLoadingDialog("提交中,请稍后...");
			try {
				String RequestURL = PFInterface.courseTradeOrderUrl();
				JSONObject jsontor = new JSONObject();
				jsontor.put("courseId", courseId);
				// Going through Float.toString keeps the decimal form. 99.9f becomes 99.9, whereas
				// a direct widening cast would give 99.90000152587891.
				jsontor.put("price", Double.parseDouble(Float.toString(price)));
				jsontor.put("userId", AccountInfoManager.sharedManager().loginUserId());
				putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, RequestURL, jsontor.toString(), "loadRequestTag", PFLessonDetailActivity.this));
			} catch (Exception e) {
			
			}
		}
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. If the
	 * user then dials, the receiver below sees the outgoing call.
	 */
	private void callTeacher() {
		if (!AccountInfoManager.sharedManager().isUserLogined()) {
			startActivity(PFPhoneLoginActivity.class);
		}
		else {
			String phoneStr = null;
			if (teacher != null) {
				phoneStr = teacher.phone;	
			}
			if (phoneStr != null) {
				Intent mIntent = new Intent( Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneStr) ); 
				startActivity(mIntent); 
				
			} else {
				showCustomToast("请求失败，请稍后重试");
			}
		}
	}
	
	public class PhoneStateBroadCastReceiver extends BroadcastReceiver   
	{  
	    private static final String TAG = "PhoneStateBroadCastReceiver";  
	    private boolean mIncomingFlag = false;  
	    private String mIncomingNumber = null;  
	    
	    @Override  
	    public void onReceive(Context context, Intent intent)   
	    {  
	        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL"))   
	        {  
	        	// 如果是拨打电话
			    mIncomingFlag = false;  
			    String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			    // Only a call to the teacher's exact number, ignoring letter case, triggers a
			    // booking. Setting tipShown first stops onMeet from showing the tip afterwards.
			    if (PFLessonDetailActivity.this.teacher != null
			    		&& phoneNumber.equalsIgnoreCase(PFLessonDetailActivity.this.teacher.phone)) {
			    	tipShown = true;
			    	submitOrder();
			    }
	        }  
	    }  
	}  
	
	/**
	 * getCount returns 0, so the list shows only the header view added in initViews and acts as a
	 * pull-to-refresh container.
	 */
	private class LessonDetailAdapter extends BaseAdapter {
		
		int TYPE_COUNT = 2;
		int TYPE_PRICE = 0;
		int TYPE_CONTENT = 1;
		@Override
		public int getCount() {
			return 0;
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
		public View getView(int position, View arg1, ViewGroup arg2) {
			
			return null;
		}
	}

}
