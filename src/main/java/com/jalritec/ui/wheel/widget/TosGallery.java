/*
 * Lays out one child per adapter item, end to end along the strip, with the first item centred at
 * scroll offset 0, so the offset that centres item i is the distance from the first item's centre
 * to item i's centre. Drags move that offset directly, and flings hand it to the Scroller.
 * computeScroll advances the Scroller and, when a fling ends, starts a short glide to the nearest
 * item. When that glide ends, the item becomes selected through setSelectedPositionInt. The
 * flinging, settling and dragging flags track which of these currently owns the offset, and
 * pendingSelection carries a selection asked for before layout until onLayout can apply it.
 */
package com.jalritec.ui.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * A strip of the adapter's items that scrolls by dragging and flinging and always comes to rest
 * with one item in its centre: that item is the selected one. Horizontal unless set vertical.
 */
public class TosGallery extends TosAdapterView<Adapter> {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/**
	 * Size of an item view along and across the strip.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	/**
	 * Registered with dataSetObserver while set; setAdapter unregisters the previous one before
	 * replacing it.
	 */
	private Adapter adapter;
	/**
	 * Picks the axis: scrollY and child heights when VERTICAL, scrollX and child widths otherwise.
	 */
	private int orientation = HORIZONTAL;
	/**
	 * Drives both the fling and the settle glide; computeScroll reads its position on each frame.
	 */
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	/**
	 * Distance in pixels a move along the strip must exceed before onInterceptTouchEvent takes the
	 * gesture from a child.
	 */
	private final int touchSlop;
	/**
	 * True from onFling until the Scroller stops, when computeScroll turns it into a settle.
	 */
	private boolean flinging;
	/**
	 * True while the glide started by settle runs; when it ends, the nearest item is selected.
	 */
	private boolean settling;
	/**
	 * Position asked for by setSelection while child positions were not yet known; onLayout
	 * scrolls to it and resets it.
	 */
	private int pendingSelection = INVALID_POSITION;
	/**
	 * While set, onLayout leaves the offset to the finger instead of re-centring the selection.
	 */
	private boolean dragging;
	private float downX;
	private float downY;

	/**
	 * Any change or invalidation of the adapter rebuilds every child and re-selects.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillFromAdapter();
		}

		@Override
		public void onInvalidated() {
			fillFromAdapter();
		}
	};

	public TosGallery(Context context) {
		this(context, null);
	}

	public TosGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TosGallery(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling or glide so the finger takes over at the current offset;
				// returning true lets the detector go on to report scrolls and flings.
				scroller.forceFinished(true);
				flinging = false;
				settling = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The detector's distance is previous minus current position, so a finger moving
				// up 30 px gives +30 and the content follows the finger; clamp keeps the offset
				// between the first and the last item.
				float distance = isVertical() ? distanceY : distanceX;
				scrollToOffset(clamp(getOffset() + Math.round(distance)));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Fling velocity is positive when the finger moves right or down, which must lower
				// the offset, hence the minus sign.
				int velocity = -Math.round(isVertical() ? velocityY : velocityX);
				int offset = getOffset();
				if (isVertical()) {
					scroller.fling(0, offset, 0, velocity, 0, 0, 0, maxOffset());
				} else {
					scroller.fling(offset, 0, velocity, 0, 0, maxOffset(), 0, 0);
				}
				flinging = true;
				// Starts the frames in which computeScroll advances the fling.
				postInvalidate();
				return true;
			}
		});
		// A ViewGroup skips its own drawing by default; this turns drawing on for this view.
		setWillNotDraw(false);
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		// The axis decides how children are measured and placed.
		requestLayout();
	}

	public int getOrientation() {
		return orientation;
	}

	boolean isVertical() {
		return orientation == VERTICAL;
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Stops the old adapter's changes from rebuilding this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		// Clearing the selection first makes fillFromAdapter start the new data at item 0 rather
		// than at an index from the old adapter.
		setSelectedPositionInt(INVALID_POSITION);
		fillFromAdapter();
	}

	/**
	 * Scrolls the item at position to the centre and selects it.
	 */
	public void setSelection(int position) {
		// A null adapter or an out-of-range position is ignored.
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		// Cancels any fling or glide so that its end cannot select another item afterwards.
		scroller.forceFinished(true);
		flinging = false;
		settling = false;
		// Before the view has a size, or while a layout is pending, child positions are stale and
		// offsetOf would be wrong, so the scroll waits for onLayout.
		if (getWidth() > 0 && getHeight() > 0 && !isLayoutRequested()) {
			scrollToOffset(offsetOf(position));
		} else {
			pendingSelection = position;
		}
		// The selection changes at once, even when the scroll is deferred.
		setSelectedPositionInt(position);
	}

	/**
	 * One child per adapter item, the old children handed back to the adapter for reuse.
	 */
	private void fillFromAdapter() {
		int count = adapter == null ? 0 : adapter.getCount();
		// Old children are kept so the adapter can reuse the one at the same index; with 3 old and
		// 5 new items, items 3 and 4 get null.
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, i < old.length ? old[i] : null, this);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			// Params that are already this class's LayoutParams are kept; others are converted,
			// and missing ones get the default for the current axis.
			if (params == null || !checkLayoutParams(params)) {
				params = params == null ? generateDefaultLayoutParams() : generateLayoutParams(params);
			}
			// Adding in layout skips a layout request per child; the single requestLayout below
			// covers them all.
			addViewInLayout(child, i, params, true);
		}
		requestLayout();
		invalidate();
		if (count == 0) {
			setSelectedPositionInt(INVALID_POSITION);
		} else {
			// Keeps the current selection if it is still in range, otherwise uses the first item;
			// with item 7 selected and 5 new items, item 0 is selected.
			setSelection(selectedPosition >= 0 && selectedPosition < count ? selectedPosition : 0);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Fills the strip across and takes its natural length along it.
		return isVertical()
				? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				: new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// across is the largest child size across the strip; along is the sum of child sizes along
		// it.
		int across = 0;
		int along = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int widthSpec;
			int heightSpec;
			if (isVertical()) {
				widthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
				// Along the strip a fixed size is exact, and anything else is unspecified so the
				// child takes its natural length; across, the usual spec against the parent minus
				// padding applies.
				heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				heightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
			}
			child.measure(widthSpec, heightSpec);
			if (isVertical()) {
				across = Math.max(across, child.getMeasuredWidth());
				along += child.getMeasuredHeight();
			} else {
				across = Math.max(across, child.getMeasuredHeight());
				along += child.getMeasuredWidth();
			}
		}
		int width;
		int height;
		if (isVertical()) {
			// Content plus padding, at least the suggested minimum, fitted to the parent's spec by
			// resolveSize.
			width = resolveSize(Math.max(across + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec);
			height = resolveSize(Math.max(along + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec);
		} else {
			width = resolveSize(Math.max(along + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec);
			height = resolveSize(Math.max(across + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Items follow each other along the strip; at offset 0 the first item sits in the centre.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		int width = r - l;
		int height = b - t;
		View first = getChildAt(0);
		if (isVertical()) {
			int contentHeight = height - getPaddingTop() - getPaddingBottom();
			// Centres the first item; with a content height of 300 and a first item of 60, top is
			// paddingTop + 120, and each later child follows directly after the one before.
			int top = getPaddingTop() + (contentHeight - first.getMeasuredHeight()) / 2;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				int left = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight() - child.getMeasuredWidth()) / 2;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				top += child.getMeasuredHeight();
			}
		} else {
			int contentWidth = width - getPaddingLeft() - getPaddingRight();
			int left = getPaddingLeft() + (contentWidth - first.getMeasuredWidth()) / 2;
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				int top = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - child.getMeasuredHeight()) / 2;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
				left += child.getMeasuredWidth();
			}
		}
		// A deferred selection is applied now that positions are known; otherwise the selection is
		// re-centred unless a gesture or animation currently owns the offset.
		if (pendingSelection != INVALID_POSITION) {
			scrollToOffset(offsetOf(pendingSelection));
			pendingSelection = INVALID_POSITION;
		} else if (selectedPosition >= 0 && selectedPosition < count && !flinging && !settling && !dragging) {
			scrollToOffset(offsetOf(selectedPosition));
		}
	}

	/**
	 * The scroll offset that puts the centre of the item at position in the strip's centre.
	 */
	private int offsetOf(int position) {
		// Returns 0 when the strip is empty or position has no child. With heights 60, 60 and 80,
		// the third item's centre is at 160 and the first item's at 30, giving 130.
		View first = getChildAt(0);
		View item = getChildAt(position);
		if (first == null || item == null) {
			return 0;
		}
		if (isVertical()) {
			return (item.getTop() + item.getHeight() / 2) - (first.getTop() + first.getHeight() / 2);
		}
		return (item.getLeft() + item.getWidth() / 2) - (first.getLeft() + first.getWidth() / 2);
	}

	private int maxOffset() {
		// The offset that centres the last item is the furthest the strip may scroll.
		return getChildCount() == 0 ? 0 : offsetOf(getChildCount() - 1);
	}

	private int clamp(int offset) {
		// When maxOffset is 0 the result is always 0.
		return Math.max(0, Math.min(offset, maxOffset()));
	}

	private int getOffset() {
		return isVertical() ? getScrollY() : getScrollX();
	}

	private void scrollToOffset(int offset) {
		if (isVertical()) {
			scrollTo(0, offset);
		} else {
			scrollTo(offset, 0);
		}
	}

	/**
	 * The item whose centre lies nearest the strip's centre at the current offset.
	 */
	private int positionNearestCentre() {
		// Checks every child; ties go to the lower index because only a strictly smaller distance
		// replaces the best, and an empty strip gives INVALID_POSITION.
		int offset = getOffset();
		int nearest = INVALID_POSITION;
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			int distance = Math.abs(offsetOf(i) - offset);
			if (distance < best) {
				best = distance;
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * Glides to the item nearest the centre; it is selected once the glide ends.
	 */
	private void settle() {
		int position = positionNearestCentre();
		if (position == INVALID_POSITION) {
			return;
		}
		int offset = getOffset();
		int target = offsetOf(position);
		// Already centred, so the item is selected without a glide.
		if (target == offset) {
			setSelectedPositionInt(position);
			return;
		}
		if (isVertical()) {
			scroller.startScroll(0, offset, 0, target - offset);
		} else {
			scroller.startScroll(offset, 0, target - offset, 0);
		}
		// Clearing flinging makes computeScroll treat the end of this animation as the end of a
		// settle.
		flinging = false;
		settling = true;
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		// While the Scroller runs, the offset follows it, clamped to the item range.
		if (scroller.computeScrollOffset()) {
			scrollToOffset(clamp(isVertical() ? scroller.getCurrY() : scroller.getCurrX()));
			postInvalidate();
			return;
		}
		// A finished fling leads to a settle, which may select at once when it lands exactly on an
		// item; a finished settle selects the centred item.
		if (flinging) {
			flinging = false;
			settle();
		} else if (settling) {
			settling = false;
			setSelectedPositionInt(positionNearestCentre());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			// The detector sees DOWN here because a child may consume it, and then onTouchEvent
			// would not receive it; returning false leaves taps to the child.
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				dragging = false;
				gestureDetector.onTouchEvent(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				// Only movement along the strip counts; once it exceeds the slop, the rest of the
				// gesture comes to onTouchEvent.
				float moved = isVertical() ? Math.abs(ev.getY() - downY) : Math.abs(ev.getX() - downX);
				if (moved > touchSlop) {
					dragging = true;
					return true;
				}
				return false;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An empty strip takes no touches.
		if (getChildCount() == 0) {
			return false;
		}
		// The detector runs first so that onFling has set flinging before the UP check below;
		// otherwise a settle would replace the fling.
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE) {
			dragging = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dragging = false;
			// A release without a fling, whether after a drag or a tap, settles on the nearest
			// item.
			if (!flinging) {
				settle();
			}
		}
		return true;
	}
}
