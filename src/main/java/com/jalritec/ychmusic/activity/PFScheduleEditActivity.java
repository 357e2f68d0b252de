/*
 * Lets a teacher edit their class schedule in a PFSchedule view and save it to the server from the
 * header's right button. The teacher object arrives as a parcelable extra written by createIntent.
 * Its schedule string both fills the view and serves as the baseline for hasScheduleChanged.
 * Leaving with changes asks for confirmation, and saving without changes shows a notice instead of
 * sending. teacher.schedule is updated and a course-modified broadcast sent only after the server
 * returns error code 0.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PFSchedule;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PFScheduleEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface{

	private PFHeader header;

	PersonalInfoActivity.Teacher teacher;
	
	private PFSchedule scheduleView;
	
	public static Intent createIntent(Context context, PersonalInfoActivity.Teacher teacher ) {
		Intent intent = new Intent();
		intent.setClass(context, PFScheduleEditActivity.class);
		intent.putExtra("INTENT_PARAM_TECHER", teacher);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// The extra key must match the one written in createIntent.
		if(intent.hasExtra("INTENT_PARAM_TECHER"))
			this.teacher = intent.getParcelableExtra("INTENT_PARAM_TECHER");
		setContentView(R.layout.activity_pfschedule_edit);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setText("保存");
		header.setDefaultTitle("课程表设置", "");
		
		scheduleView = (PFSchedule)findViewById(R.id.schedule);
		scheduleView.setSchedule(teacher.schedule);
		
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
	}
	
	/**
	 * Compares the stored schedule with the view's string, ignoring case. A null stored schedule
	 * counts as unchanged only when the view's string is also empty: null against "" is unchanged,
	 * but null against any non-empty string is changed.
	 */
	boolean hasScheduleChanged(){
		boolean isModified = true;
		if(teacher.schedule != null) {
			if (teacher.schedule.equalsIgnoreCase(scheduleView.getScheduleString())) {
				isModified = false;
			}
		} else {
			if (TextUtils.isEmpty(scheduleView.getScheduleString())) {
				isModified = false;
			}		
		}
		return isModified;
	}
	
	@Override
	public void onLeftClicked() {
		// Only a positive answer in the dialog closes the screen; a negative answer keeps the
		// edits open.
		if(hasScheduleChanged()) {
			showAlertDialog("提示", "放弃对上课时间的修改？", new OnEnsureListener() {

				@Override
				public void ensure(boolean isPositive) {
					if(isPositive)
						finish();
				}});
		} else
			finish();
	}

	@Override
	public void onRightClicked() {
		if(hasScheduleChanged())
			submitSchedule();
		else
			showAlertDialog("提示", "您还没修改过课程表");
	}
	
	private void submitSchedule() {
		String url = PFInterface.teachModifyScheduleUrl();
		JSONObject params = new JSONObject();
		try {
			params.put("userId", AccountInfoManager.sharedManager().loginUserId());
			// The request sends the array form from getScheduleArr, while the change check and the
			// local copy use getScheduleString.
			params.put("schedule", scheduleView.getScheduleArr());
			// The local copy is updated only once the server confirms the save.
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonString = params.toString();
		// An empty tag is passed, since this activity sends only this one kind of request.
		RoboSpiceInstance instance = RoboSpiceManager.getInstance().startPostRequest(this, url, jsonString, "", this);
		putNetworkTask(instance);
		showLoadingDialog("加载中");
	}

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String responseStr,
			String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		try {
			JSONObject obj = new JSONObject(responseStr);
			int errorCode = obj.optInt("errorCode");
			if (errorCode == 0) {
				// The view's string becomes the new baseline, so hasScheduleChanged returns false
				// until the next edit.
				teacher.schedule = scheduleView.getScheduleString();
				sendBroadcast(new Intent("NOTIFICATION_COURSE_MODIFY"));
				showAlertDialog("提示", "课程表修改成功");
			}else if (errorCode == 5) {
				// error code 5 is not reported as a failure
			} else {
				this.onRequestFailed(instance, url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that cannot be parsed is handled like a server error and shows the failure
			// dialog.
			this.onRequestFailed(instance, url);
		}
		
	}

	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showAlertDialog("提示", "修改课程表失败");
			}
		});	
	}

}
