/*
 * Lets the user enter a new lesson's title, price and description, then posts them to the
 * course-save endpoint. The header's right button runs the three validators in order. Only if all
 * pass does it build the JSON body and start a POST that reports back to this activity. The left
 * button closes the screen at once when every field is empty, and asks for confirmation otherwise.
 * An errorCode of 0 broadcasts NOTIFICATION_COURSE_ADD and closes the screen. Code 5 shows
 * nothing, and any other code or an unparseable reply ends in a failure alert.
 */
package com.jalritec.ychmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonAddActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{
	private PFHeader header;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pflesson_edit);
		initViews();
		initEvents();
	}
	
	EditText titleInput;
	EditText priceInput;
	EditText contentInput;
	
	@Override
	protected void initViews() {
		header = (PFHeader)this.findViewById(R.id.chatlist_header);
		header.getmRightBtn().setText("保存");
		header.setDefaultTitle("课程修改", "");
		
		titleInput = (EditText)this.findViewById(R.id.title);
		contentInput = (EditText)this.findViewById(R.id.content);
		priceInput = (EditText)this.findViewById(R.id.price);
		
	}

	
	@Override
	protected void initEvents() {
		header.setListener(this);
	}
	
	/**
	 * True when at least one field holds any text, whitespace included, because isEmpty does not
	 * trim; this decides whether leaving needs confirmation.
	 */
	private boolean hasInput() {
		return !TextUtils.isEmpty(titleInput.getText()) ||  !TextUtils.isEmpty(priceInput.getText())
				||  !TextUtils.isEmpty(contentInput.getText());
	}
	
	/**
	 * Whitespace-only titles pass this check but become an empty string when saveCourse trims
	 * them.
	 */
	boolean validateTitle() {
		boolean isValid = true;
		if (TextUtils.isEmpty(titleInput.getText())) {
			isValid = false;
			showCustomToast("请输入课程名称");
		} 
		
		return isValid;
	}
	
	/**
	 * Only whole numbers pass: "120" and "-5" parse, while "12.5" fails with a toast. This parses
	 * the trimmed text, the same value that is sent later.
	 */
	boolean validatePrice() {
		boolean isValid = false;
		
		if (TextUtils.isEmpty(priceInput.getText())) {
			showCustomToast("请输入课程价格");
		} else {
			try {
				Integer.valueOf(priceInput.getText().toString().trim());
				isValid = true;
			} catch (Exception e) {
				showCustomToast("请输入正确的课程价格");
			}
		}
		
		return isValid;
	}
	
	
	boolean validateIntro() {
		boolean isValid = true;
		if (TextUtils.isEmpty(contentInput.getText())) {
			isValid = false;
			showCustomToast("请输入课程介绍");
		}
			
		return isValid;
	}
	
	/**
	 * The && chain stops at the first failing check, so each tap shows at most one toast, for the
	 * first bad field in title, price, description order.
	 */
	private boolean validateInputs(){
		return validateTitle() && validatePrice() && validateIntro();
	}

	@Override
	public void onLeftClicked() {
		if (hasInput()) {
			// The screen closes only when the listener is called with true; otherwise the entered
			// text stays.
			showAlertDialog("提示", "放弃课程添加？", new OnEnsureListener() {
				@Override
				public void ensure(boolean flag) {
					if (flag){
						PFLessonAddActivity.this.finish();
					}
				}
			});
		} else {
			PFLessonAddActivity.this.finish();
		}
		
		
	}
	
	@Override
	public void onRightClicked() {
		if (validateInputs()) {
			saveCourse();
		}
	}
	
	/** 保存课程 */
	private void saveCourse() {
		String url = PFInterface.courseSave();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("user_id", AccountInfoManager.sharedManager().loginUserId());
			jsonObject.put("title", this.titleInput.getText().toString().trim());
			jsonObject.put("content", this.contentInput.getText().toString().trim());
			// Price goes out as the trimmed string, not as the integer that validatePrice parsed.
			jsonObject.put("price", this.priceInput.getText().toString().trim());
			// The nested object is parsed from the body's text before this put, so it holds copies
			// of user_id, title, content and price while the top level keeps them too.
			jsonObject.put("course", new JSONObject(jsonObject.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The tag is empty; neither callback below looks at it.
		putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, jsonObject.toString(), "", this));
		
		// Shown after the request is queued; both callbacks dismiss it.
		this.showLoadingDialog("加载中");
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, final String response, String url) {
		PFLessonAddActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PFLessonAddActivity.this.dismissLoadingDialog();
		}});
		try {
			JSONObject jsonObject = new JSONObject(response);
			// optInt returns 0 when errorCode is missing, so a reply without that field counts as
			// success.
			int status = jsonObject.optInt("errorCode");
			if (status == 0) {
				// 成功添加课程
				sendBroadcast(new Intent("NOTIFICATION_COURSE_ADD"));
				PFLessonAddActivity.this.showCustomToast("添加课程成功");
				PFLessonAddActivity.this.finish();
			} else if (status == 5) {
				// 错误码 5 时不提示失败
			}  else {
				// Any other non-zero code is handled like a network failure, with an alert.
				onRequestFailed(instance, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onRequestFailed(instance, url);
		}
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		// Dialog work is posted to the UI thread; this method is also called directly from
		// onRequestSuccess for bad replies.
		PFLessonAddActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PFLessonAddActivity.this.dismissLoadingDialog();
				showAlertDialog("提示", "添加课程失败");
				
			}
		});
	}
}
