/*
 * Shows the screen that follows a publish and lets the user open the published topic or share its
 * link to one of three targets. The type, id and shareUrl values come from intent extras read in
 * initViews.
 */
package com.jalritec.ychmusic.activity3.lessons;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.jalritec.util.PFShare;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity2.topic.TopicActivity;

public class PublishSuccessActivity extends BaseActivity {

	private Type type;
	private String id;
	private PFShare shareHelper;
	private String shareUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_publish_success);

		initViews();
		initEvents();
	}

	@Override
	protected void initViews()
	{
		shareHelper = new PFShare(this);
		Intent intent = getIntent();
		type = (Type) intent.getSerializableExtra("type");
		id = intent.getStringExtra("id");
		shareUrl = intent.getStringExtra("shareUrl");
	}

	@Override
	protected void initEvents()
	{

	}

	/**
	 * For WORK nothing happens; for TALK the id is parsed as an int, that topic is opened, and
	 * this screen is then left.
	 */
	public void onSee(View v)
	{
		switch (type) {
			case WORK:
				break;
			default:
				startActivity(TopicActivity.createIntentById(context, Integer.parseInt(id)));
				onBackPressed();
				break;
		}

	}

	public void onClose(View v)
	{
		onBackPressed();
	}

	public void onWeChat(View v)
	{
		// Each share button does nothing when shareUrl is null or empty; the three buttons differ
		// only in the share target.
		if(!TextUtils.isEmpty(shareUrl)) {
			shareHelper.shareByType(shareUrl, PFShare.ShareType.TYPE_WeChat_TALK);
		}
	}

	public void onFriends(View v)
	{
		if(!TextUtils.isEmpty(shareUrl)) {
			shareHelper.shareByType(shareUrl, PFShare.ShareType.Type_WeChat_TIMELINE);
		}
	}

	public void onSina(View v)
	{
		if(!TextUtils.isEmpty(shareUrl)) {
			shareHelper.shareByType(shareUrl, PFShare.ShareType.Type_WeiBo);
		}
	}

	public enum Type
	{
		TALK,
		WORK
	}
}
