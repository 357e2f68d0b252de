/*
 * Lays its children out in a grid of square cells spread over the width, and handles touches
 * itself to move them around. Size and column count are recomputed from the first child or the
 * measured width on each pass. The touch listener records the last finger position, which the
 * long-click handler uses to choose the child to pick up. Moves then drag that child directly, and
 * the lift either reorders the children or counts as a tap. The view must be measured before cells
 * or columns are known; before that, cellSize is 0 and indexAt finds nothing.
 */
package com.jalritec.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Lays its children out in a grid of equal cells (the width of the first child, or a quarter of
 * the width) and lets the user reorder them: a long press picks a child up, dragging moves it,
 * and lifting drops it at the cell under the finger and reports the move to the
 * OnRearrangeListener. A tap reports the child to the OnItemClickListener. While addEnabled is
 * set, the last child is an "add" button: it is never picked up and nothing is dropped after it.
 */
public class DraggableGridView extends ViewGroup implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * Public flag that onLongClick, onTouch and lastMovable read at each touch, so the add
     * button's role follows its current value.
     */
    public boolean addEnabled = false;

    private OnRearrangeListener onRearrangeListener;
    private AdapterView.OnItemClickListener onItemClickListener;

    /**
     * Index of the picked-up child, or -1 when nothing is being dragged.
     */
    private int dragged = -1;
    /**
     * The cell where the dragged child will be dropped; it only changes when the finger is over a
     * movable cell.
     */
    private int lastTarget = -1;
    /**
     * The last touch position. onLongClick has no coordinates of its own and uses it.
     */
    private float lastX, lastY;
    /**
     * Cleared when the finger moves more than 2 px before a pick-up, so that gesture does not end
     * as a tap.
     */
    private boolean enabled = true;

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
        setOnTouchListener(this);
        setOnLongClickListener(this);
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        this.onRearrangeListener = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * With 400 px of inner width and a first child without a positive layout width, each cell is
     * 400 / 4 = 100.
     */
    private int cellSize() {
        if (getChildCount() > 0) {
            LayoutParams lp = getChildAt(0).getLayoutParams();
            if (lp != null && lp.width > 0) {
                return lp.width;
            }
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        return width > 0 ? width / 4 : 0;
    }

    /**
     * Full cells that fit, at least 1. With a 400 px inner width and 120 px cells this gives 3
     * columns.
     */
    private int columns() {
        int cell = cellSize();
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        return cell > 0 ? Math.max(1, width / cell) : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is stored first because cellSize and columns read the measured width.
        setMeasuredDimension(width, 0);
        int cell = cellSize();
        int cols = columns();
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        // Rounds up, so 5 children in 4 columns need 2 rows. Rows have no gap between them.
        int rows = (getChildCount() + cols - 1) / cols;
        int height = rows * cell + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize();
        int cols = columns();
        // Spare width is spread between the columns. With 400 px inside, 3 columns and 120 px
        // cells, the gap is (400 - 360) / 2 = 20.
        int gap = cols > 1 ? (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - cols * cell) / (cols - 1) : 0;
        for (int i = 0; i < getChildCount(); i++) {
            // The dragged child is skipped, so a layout pass does not pull it away from the
            // finger.
            if (i == dragged) {
                continue;
            }
            int left = getPaddingLeft() + (i % cols) * (cell + gap);
            int top = getPaddingTop() + (i / cols) * cell;
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The dragged child is drawn last, on top of the others.
        if (dragged == -1 || dragged >= childCount) {
            return i;
        }
        // With 4 children and child 1 dragged, drawing order is 0, 2, 3, 1.
        if (i == childCount - 1) {
            return dragged;
        }
        return i >= dragged ? i + 1 : i;
    }

    /** Index of the child cell under (x, y), or -1. */
    private int indexAt(float x, float y) {
        int cell = cellSize();
        if (cell <= 0) {
            return -1;
        }
        int cols = columns();
        int gap = cols > 1 ? (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - cols * cell) / (cols - 1) : 0;
        // A point in the gap to the right of a cell counts as that cell.
        int col = (int) ((x - getPaddingLeft()) / (cell + gap));
        int row = (int) ((y - getPaddingTop()) / cell);
        if (x < getPaddingLeft() || y < getPaddingTop() || col >= cols) {
            return -1;
        }
        int index = row * cols + col;
        // Rows below the last child give -1, the same as a point outside the grid.
        return index < getChildCount() ? index : -1;
    }

    private int lastMovable() {
        return addEnabled ? getChildCount() - 2 : getChildCount() - 1;
    }

    @Override
    public boolean onLongClick(View v) {
        if (!enabled || !isLongClickable()) {
            return false;
        }
        // The long press uses the position from the last down or move event.
        int index = indexAt(lastX, lastY);
        if (index != -1 && index <= lastMovable()) {
            dragged = index;
            lastTarget = index;
            View child = getChildAt(index);
            // Makes the picked-up child partly see-through while it is carried.
            child.setAlpha(0.7f);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                enabled = true;
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The offset from the previous move event, so the child follows the finger by the
                // same amount.
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                if (dragged != -1) {
                    View child = getChildAt(dragged);
                    child.layout((int) (child.getLeft() + dx), (int) (child.getTop() + dy),
                            (int) (child.getRight() + dx), (int) (child.getBottom() + dy));
                    int target = indexAt(lastX, lastY);
                    // Over the add button, an empty cell or a gap, the earlier target is kept.
                    if (target != -1 && target <= lastMovable()) {
                        lastTarget = target;
                    }
                    return true;
                } else if (Math.abs(dx) > 2 || Math.abs(dy) > 2) {
                    enabled = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != -1) {
                    View child = getChildAt(dragged);
                    child.setAlpha(1f);
                    int from = dragged;
                    int to = lastTarget;
                    // Cleared before the reorder, so the layout pass below places every child in
                    // its cell again.
                    dragged = -1;
                    lastTarget = -1;
                    if (to != -1 && to != from) {
                        // After removal, adding at `to` puts the child at index `to`. Moving from
                        // 1 to 3 in 5 children leaves it at index 3.
                        removeViewAt(from);
                        addView(child, to);
                        if (onRearrangeListener != null) {
                            onRearrangeListener.onRearrange(from, to);
                        }
                    }
                    requestLayout();
                    return true;
                } else if (enabled && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int index = indexAt(event.getX(), event.getY());
                    if (index != -1) {
                        View child = getChildAt(index);
                        // The add button runs its own click listener. Other children go to the
                        // item listener, with a null parent and with the index as both position
                        // and id.
                        if (addEnabled && index == getChildCount() - 1) {
                            child.performClick();
                        } else if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(null, child, index, index);
                        }
                        // the lift is consumed here, so the press's pending long click goes too
                        cancelLongPress();
                        return true;
                    }
                }
                break;
        }
        // Returning false lets the view's normal touch handling run, and that handling is what
        // detects the long press.
        return false;
    }
}
