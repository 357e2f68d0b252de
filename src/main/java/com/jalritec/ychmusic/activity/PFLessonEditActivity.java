/*
 * Lets the user edit an existing lesson's title, price and introduction, then posts the changes to
 * the server. onCreate reads the lesson that createIntent packed into the intent, and initViews
 * fills the three inputs from it. The header's right button validates the inputs, checks that
 * something changed, and calls saveCourse. The left button asks for confirmation before discarding
 * edits. onRequestSuccess handles the reply: on errorCode 0 it broadcasts
 * "NOTIFICATION_COURSE_ADD" so the lesson list reloads, then it closes the screen.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.emoji.EmojiEditText;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PFLessonEditActivity extends BaseActivity implements PFHeader.PFHeaderListener, RoboSpiceInterface {
	PFLessonManageActivity.Bean lesson;
	EditText priceInput;
	EmojiEditText titleInput;
	EmojiEditText contentInput;
	private PFHeader header;

	/**
	 * The extra key here must match the one onCreate checks, or the lesson is not read back.
	 */
	public static  Intent createIntent(Context context, PFLessonManageActivity.Bean lesson){
		Intent i = new Intent();
		i.setClass(context, PFLessonEditActivity.class);
		i.putExtra("INTENT_PARAM_LESSON", lesson);
		return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		
		// lesson has to be set before initViews runs, because initViews reads its title, price and
		// content straight away.
		if (i.hasExtra("INTENT_PARAM_LESSON")) {
			lesson = i.getParcelableExtra("INTENT_PARAM_LESSON");
		}
		
		setContentView(R.layout.activity_pflesson_edit);
		
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setText("保存");
		header.setDefaultTitle("课程修改", "");
		
		titleInput = (EmojiEditText)findViewById(R.id.title);
		contentInput = (EmojiEditText)findViewById(R.id.content);
		priceInput = (EditText)findViewById(R.id.price);
		
		titleInput.setText(lesson.title);
		priceInput.setText(lesson.price);
		contentInput.setText(lesson.content);
	}

	@Override
	protected void initEvents() {
		header.setListener(this);
	}
	
	/**
	 * Returns true when any input's text differs from the lesson's stored field. The comparison is
	 * untrimmed while saveCourse trims, so adding only a trailing space counts as a change.
	 */
	private boolean isModified() {
		return !( priceInput.getText().toString().equals(lesson.price)
		&& contentInput.getText().toString().equals(lesson.content) 
		&& titleInput.getText().toString().equals(lesson.title));
	}
	
	boolean validateTitle() {
		boolean valid = true;
		if (TextUtils.isEmpty(titleInput.getText())) {
			showCustomToast("请输入课程名称");
			valid = false;
		}
		return valid;
	}
	
	boolean validatePrice() {
		boolean valid = true;
		if (TextUtils.isEmpty(priceInput.getText())) {
			showCustomToast("请输入课程价格");
			valid = false;
		} 
		else {
			try {
				// The parsed value is discarded; the call only checks the text is an int. For
				// example, "120" passes, while "12.5" or a number beyond int range throws and
				// shows the price error.
				Integer.valueOf(priceInput.getText().toString());
			} catch (Exception e) {
				valid = false;
				showCustomToast("请输入正确的课程价格");
			}
		}
		return valid;
	}
	
	boolean validateIntro() {
		boolean valid = true;
		if (TextUtils.isEmpty(contentInput.getText())) {
			showCustomToast("请输入课程介绍");
			valid = false;
		} 
		return valid;
	}
	
	/**
	 * The && short-circuits, so only the first failing check (title, then price, then intro) runs
	 * and shows its toast.
	 */
	private boolean validateInputs() {
		boolean valid = true;
		valid = valid && validateTitle();
		valid = valid && validatePrice();
		valid = valid && validateIntro();
		return valid;
	}

	@Override
	public void onLeftClicked() {
		if (isModified()) {
			showAlertDialog("提示", "放弃对课程的修改？", new OnEnsureListener() {
				@Override
				public void ensure(boolean ensure) {
					if (ensure) {
						finish();
					}
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onRightClicked() {
		// Validation runs before the change check, so invalid text is reported even when nothing
		// was edited.
		if (validateInputs()) {
			if (isModified()) {
				saveCourse();
			} else {
				showAlertDialog("提示", "您还没修改过课程");
			}
		}
	}

	private void saveCourse() {
		String url = PFInterface.courseSave();
		JSONObject body = new JSONObject();
		try {
			// The fields are sent at the top level and again inside a nested "course" object.
			body.put("user_id", AccountInfoManager.sharedManager().loginUserId());
			body.put("id", lesson.id);
			body.put("title", titleInput.getText().toString().trim());
			body.put("content", contentInput.getText().toString().trim());
			body.put("price", priceInput.getText().toString().trim());
			// The nested copy comes from reparsing the body's serialized text, so it holds
			// user_id, id, title, content and price but not itself.
			JSONObject course = new JSONObject(body.toString());
			body.put("course", course);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RoboSpiceInstance request = RoboSpiceManager.getInstance().startPostRequest(this,
					url, body.toString(), "", this);
		putNetworkTask(request);
		showLoadingDialog("加载中");
	}
	
	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String result,
			String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
			}
		});
		try {
			JSONObject obj = new JSONObject(result);
			int errorCode = obj.optInt("errorCode");
			// optInt returns 0 when "errorCode" is absent, so a reply without it counts as
			// success. Code 5 is ignored with no dialog. Any other code shows the failure dialog.
			if (errorCode == 0) {
				sendBroadcast(new Intent("NOTIFICATION_COURSE_ADD"));
				showCustomToast("课程表修改成功");
				finish();
			}  else if (errorCode != 5) {
				onRequestFailed(instance, urlStr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Unparseable replies also go to the failure path, which dismisses the loading dialog
			// again before alerting.
			onRequestFailed(instance, urlStr);
		}
	}
	
	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLoadingDialog();
				showAlertDialog("提示", "修改课程失败");
			}
		});
	}
}
