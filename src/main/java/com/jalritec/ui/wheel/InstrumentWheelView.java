/*
 * Backs a wheel of instrument labels. An adapter turns each label into a centred WheelTextView
 * tagged with its position. The selection listener enlarges the chosen item, sets the items
 * directly before and after it to the smaller size, and copies the selected label into a text
 * view. Positions are plain indexes into the label array, so the wheel's items and the labels must
 * stay in the same order.
 */
package com.jalritec.ui.wheel;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalritec.ui.wheel.widget.TosAdapterView;
import com.jalritec.ui.wheel.widget.TosGallery;
import com.jalritec.ui.wheel.widget.WheelView;
import com.jalritec.util.DensityUtils;

public class InstrumentWheelView extends View {

	private WheelView wheelView = null;
	private TextView textView = null;
	private Context context = null;

	public InstrumentWheelView(Context context) {
		super(context);
		this.context = context;
		setup();
	}

	/**
	 * updateSelectedText indexes this array with the wheel's selected position.
	 */
	private String[] labels = {
			"通用", "里尔琴"
};

	private void setup() {

	}

	private TosAdapterView.OnItemSelectedListener itemSelectedListener = new TosAdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view,
									int position, long id) {

			((WheelTextView) view).setTextSize(30);
			// The tag is the adapter position stored in getView. It is used as the child index for
			// the neighbour lookups below.
			int pos = Integer.parseInt(view.getTag().toString());

			// change the text size of the neighbors views
			if (pos < parent.getChildCount() - 1)
				((WheelTextView)parent.getChildAt(pos + 1)).setTextSize(25);
			// The bounds checks skip a neighbour that does not exist at either end. At position 0,
			// for example, only child 1 is reset to 25.
			if (pos > 0)
				((WheelTextView)parent.getChildAt(pos - 1)).setTextSize(25);

			updateSelectedText();
		}

		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {

		}
	};

	private void updateSelectedText() {
		int pos = wheelView.getSelectedItemPosition();
		String text = String.format("%s", labels[pos]);
		textView.setText(text);
	}

	/**
	 * Adapter over a string array whose rows are full-width views of fixed height. getItem and
	 * getItemId carry no data, so the listener reads the position from each view's tag instead.
	 */
	private class NumberAdapter extends BaseAdapter {
		int mHeight = 50;
		String[] mData = null;

		public NumberAdapter(String[] data) {
			// mHeight starts at 50 and is replaced once by the result of DensityUtils.dpToPx. That
			// value is used as every row's height.
			mHeight = DensityUtils.dpToPx(context, mHeight);
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public View getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WheelTextView btn = null;
			// A recycled view already has its layout params, text size and gravity, so only its
			// text and tag are refreshed below.
			if (convertView == null) {
				btn = new WheelTextView(context);
				btn.setLayoutParams(new TosGallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, mHeight));
				btn.setTextSize(25);
				btn.setGravity(Gravity.CENTER);
				convertView = btn;
			} else {
				btn = (WheelTextView) convertView;
			}
			for(int index = 0; index < mData.length; index++){
				Log.i("getView", "data = " + mData[position]);
			}
			btn.setText(mData[position]);
			// onItemSelected parses this tag back into the position.
			btn.setTag(position);

			return btn;
		}

	}
	
	
}
