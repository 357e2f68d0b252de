package com.jalritec.ui.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view group whose children come from an adapter, one of them selected. The child at index i
 * shows the adapter's item i.
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

	public static final int INVALID_POSITION = -1;

	/**
	 * Told each time the selected item changes, or that none is selected (empty adapter).
	 */
	public interface OnItemSelectedListener {

		void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(TosAdapterView<?> parent);
	}

	private OnItemSelectedListener onItemSelectedListener;

	int selectedPosition = INVALID_POSITION;

	public TosAdapterView(Context context) {
		super(context);
	}

	public TosAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TosAdapterView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	public final OnItemSelectedListener getOnItemSelectedListener() {
		return onItemSelectedListener;
	}

	public int getSelectedItemPosition() {
		return selectedPosition;
	}

	public View getSelectedView() {
		if (selectedPosition < 0 || selectedPosition >= getChildCount()) {
			return null;
		}
		return getChildAt(selectedPosition);
	}

	/**
	 * Makes position the selected item and tells the listener when that changes it.
	 */
	void setSelectedPositionInt(int position) {
		if (position == selectedPosition) {
			return;
		}
		selectedPosition = position;
		fireOnSelected();
	}

	private void fireOnSelected() {
		if (onItemSelectedListener == null) {
			return;
		}
		T adapter = getAdapter();
		if (selectedPosition >= 0 && adapter != null && selectedPosition < adapter.getCount()) {
			onItemSelectedListener.onItemSelected(this, getSelectedView(), selectedPosition,
					adapter.getItemId(selectedPosition));
		} else {
			onItemSelectedListener.onNothingSelected(this);
		}
	}
}
