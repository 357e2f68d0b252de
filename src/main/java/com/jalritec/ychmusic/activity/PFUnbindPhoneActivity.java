/*
 * Shows the logged-in user's bound phone number in masked form under a header whose left button
 * closes the screen. maskPhoneNumber is static, so PFSettingActivity uses it to render the same
 * masked text in its list.
 */
package com.jalritec.ychmusic.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFUnbindPhoneActivity extends BaseActivity implements PFHeader.PFHeaderListener {

	//view
	private PFHeader header;
	private TextView phoneNumberText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfunbind_phone);
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.GONE);
		header.setDefaultTitle("手机绑定", "");
		header.setListener(this);
		
		phoneNumberText = (TextView) findViewById(R.id.text_phonenumber);
		phoneNumberText.setText(maskPhoneNumber(AccountInfoManager.sharedManager().loginUserPhoneNum()));
	}

	@Override
	protected void initEvents() {
	}
	
	/**
	 * Null or empty input gives an empty string. Otherwise it keeps the last two characters and a
	 * prefix of length minus nine characters (at least two), with seven asterisks between.
	 * 13812345678 gives 13*******78, and a 13-digit number keeps four leading digits.
	 */
	public static String maskPhoneNumber(String phoneNumber)
	{
		String maskPhone = "";
		
		if (TextUtils.isEmpty(phoneNumber)) 
		{
			maskPhone = "";
		}
		else
		{
			int beginIndex = phoneNumber.length()-2;
			int count = phoneNumber.length()-2-7<=0 ? 2 : phoneNumber.length()-2-7;
			
			String prefix = phoneNumber.substring(0,count);
			String suffix = phoneNumber.substring(beginIndex, phoneNumber.length());
			
			maskPhone = String.format("%s*******%s", prefix,suffix);
		}
		
		return maskPhone;
	}
	
	@Override
	public void onLeftClicked() {
		finish();
	}
	@Override
	public void onRightClicked() {
	}
	
}
