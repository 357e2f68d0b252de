/*
 * A menu fragment whose buttons each start another screen: recording on a staff, discovery, the
 * user's works, score search in a web view, the tuner and video generation. initViews finds the
 * buttons, and initEvents attaches listeners to them, so it needs initViews to have run first.
 */
package com.jalritec.ychmusic.activity2.record;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.ychmusic.BaseFragment;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.activity.PFDiscoveryFragment;
import com.jalritec.ychmusic.activity.PFRecordStaveActivity;
import com.jalritec.ychmusic.activity.WebViewActivity;
import com.jalritec.ychmusic.activity.creation.generate.CreationGenerateActivity;
import com.jalritec.ychmusic.activity3.soupu.SoupuActivity;
import com.zennerel.appconfig.AppSettings;
import com.zennerel.tuner.MainActivity;

import java.util.ArrayList;

public class PFRecordGuideFragment extends BaseFragment 
{

    private View discoveryButton;

	private View recordButton;
	private View worksButton;
	private View scoreButton;
	private View tunerButton;
	private View videoButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_pfrecord_guide, container, false);

		return view;
	}

	@Override
	protected void initViews() {
		discoveryButton = findViewById(R.id.btn2discovery);
		recordButton = findViewById(R.id.btn2record);
		worksButton = findViewById(R.id.btn2works);
		tunerButton = findViewById(R.id.btn2turner);
		videoButton = findViewById(R.id.btn2video);
		scoreButton = findViewById(R.id.btn2qupu);
	}

	@Override
	protected void initEvents() {
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), PFRecordStaveActivity.class);
				// NO_HISTORY keeps the recording screen off the back stack once the user leaves
				// it.
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				
				startActivity(intent);
			}
		});
		
		discoveryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PFDiscoveryFragment.class));
			}
		});
		
		worksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the logged-in user's own id and nickname, so PFWorksActivity opens in its
				// owner view.
				startActivity(PFWorksActivity.createIntent(
						getActivity(), 
						AccountInfoManager.sharedManager().loginUserId(), 
						AccountInfoManager.sharedManager().loginUserNickname()));
			}
		});
		
		scoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				WebViewActivity.PFWebOption option = new WebViewActivity.PFWebOption();
				// The score search page opens with its menu disabled.
				option.setMenuAble(false);
				
				// The base URL is joined to "/Pu/search" with no separator, so a base ending in
				// "/" gives a double slash.
				String url = String.format("%s%s", AppSettings.wwwBaseUrl,
						"/Pu/search");
				startActivity(SoupuActivity.createIntent(getActivity(), url,
						option));
			}
		});
		
		tunerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This MainActivity is the tuner's, imported from com.zennerel.tuner, not the
				// app's main screen.
				startActivity(MainActivity.class);
			}
		});
		
		videoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Passes zero or empty values for every argument, including an empty list.
				startActivity(CreationGenerateActivity.createIntent(mActivity, 0, "", 0,
						"", 0, new ArrayList<>()));
			}
		});
	}

	@Override
	protected void init() {
		
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
