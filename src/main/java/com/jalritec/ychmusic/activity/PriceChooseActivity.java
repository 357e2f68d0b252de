/*
 * Lets the user pick a price from a grid and returns it to the caller. The grid lists "0" followed
 * by the comma-separated values from AccountInfoManager.getMusicPublishPrices(), and the incoming
 * "price" extra is preselected. A tap stores the choice as the "price" extra with RESULT_OK and
 * finishes, so one tap both selects and closes.
 */
package com.jalritec.ychmusic.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.adapter.WorkPriceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PriceChooseActivity extends BaseActivity {
	private PFHeader topBar;
	private GridView gridView;
	private WorkPriceAdapter adapter;
	private String price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_choose);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		topBar = (PFHeader) findViewById(R.id.top_bar);
		gridView = (GridView) findViewById(R.id.gv_content);

		topBar.setDefaultTitle("收费设置", "");
		topBar.getmRightBtn().setVisibility(View.GONE);

		price = getIntent().getStringExtra("price");
		// A missing or empty price extra is treated as "0", which always matches the first grid
		// entry.
		if (TextUtils.isEmpty(price)) {
			price = "0";
		}
		List<String> priceList = new ArrayList<>();
		String prices = AccountInfoManager.sharedManager().getMusicPublishPrices();
		// The values are split without trimming, so a stored list "5,10" gives the grid [0, 5,
		// 10], while "5, 10" would give the entry " 10".
		String[] priceStrings = prices.split(",");
		priceList.add("0");
		Collections.addAll(priceList, priceStrings);

		adapter = new WorkPriceAdapter(context, priceList);
		gridView.setAdapter(adapter);
		// Matching is an exact string comparison: an incoming "10" selects index 2 above, and a
		// value not in the list leaves nothing selected.
		if (priceList.contains(price)) {
			int position = priceList.indexOf(price);
			adapter.setSelectedIndex(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void initEvents() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectedIndex(position);
				adapter.notifyDataSetChanged();

				Intent data = new Intent();
				data.putExtra("price", adapter.getSelectedItem());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		topBar.setListener(new PFHeader.PFHeaderListener() {
			@Override
			public void onRightClicked() {

			}

			@Override
			public void onLeftClicked() {
				onBackPressed();
			}
		});
	}
}
