/*
 * Stand-in for yydcdut's SlideAndDragListView (not served): a ListView whose rows slide aside to
 * show menu buttons and can be long-pressed and dragged to a new place in their data list.
 */
package com.yydcdut.sdlv;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows slide sideways (by a horizontal swipe) to show the menu's buttons for that side; a tap on
 * a button goes to the menu item listener, whose answer closes the menu (0), keeps it open (1) or
 * deletes the row (2, through the item delete listener). A long press starts dragging the row.
 */
public class SlideAndDragListView extends DragListView {

    public interface OnSlideListener {
        void onSlideOpen(View view, View parentView, int position, int direction);

        void onSlideClose(View view, View parentView, int position, int direction);
    }

    public interface OnMenuItemClickListener {
        /** Returns 0 to close the menu, 1 to keep it open, 2 to delete the row. */
        int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction);
    }

    public interface OnItemDeleteListener {
        void onItemDelete(View view, int position);
    }

    public interface OnListItemLongClickListener {
        void onListItemLongClick(View view, int position);
    }

    private static final int MENU_CLOSE = 0;
    private static final int MENU_DELETE = 2;
    private static final int MODE_NONE = 0;
    private static final int MODE_SLIDE = 1;
    private static final int MODE_DRAG = 2;

    private Menu menu;
    private OnSlideListener onSlideListener;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnItemDeleteListener onItemDeleteListener;
    private OnListItemLongClickListener onListItemLongClickListener;

    private final int touchSlop;
    private int mode = MODE_NONE;
    private float downX;
    private float downY;
    private int downPosition = -1;
    private Row downRow;
    /** The row whose menu is open, its data position and side. */
    private Row openRow;
    private int openPosition = -1;
    private int openDirection;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (mode != MODE_NONE || downPosition < 0 || downRow == null) {
                return;
            }
            if (onListItemLongClickListener != null) {
                onListItemLongClickListener.onListItemLongClick(downRow.content, downPosition);
            }
            if (canDrag()) {
                closeMenu(false);
                mode = MODE_DRAG;
                MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                SlideAndDragListView.super.dispatchTouchEvent(cancel);
                cancel.recycle();
                startDrag(downPosition);
            }
        }
    };

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
        refresh();
    }

    public void setOnSlideListener(OnSlideListener listener) {
        this.onSlideListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnItemDeleteListener(OnItemDeleteListener listener) {
        this.onItemDeleteListener = listener;
    }

    public void setOnListItemLongClickListener(OnListItemLongClickListener listener) {
        this.onListItemLongClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = MODE_NONE;
                downX = ev.getX();
                downY = ev.getY();
                int listPosition = pointToPosition((int) downX, (int) downY);
                downPosition = listPosition == INVALID_POSITION ? -1 : listPosition - getHeaderViewsCount();
                View child = listPosition == INVALID_POSITION ? null : getChildAt(listPosition - getFirstVisiblePosition());
                downRow = child instanceof Row ? (Row) child : null;
                if (openRow != null && downRow != openRow) {
                    closeMenu(true);
                }
                if (downRow != null) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (mode == MODE_NONE) {
                    if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                        removeCallbacks(longPress);
                    }
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && downRow != null
                            && menu != null && menu.widthOn(dx < 0 ? -1 : 1) + (downRow == openRow ? 1 : 0) > 0) {
                        mode = MODE_SLIDE;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mode == MODE_SLIDE) {
                    float start = downRow == openRow ? openOffset(openDirection) : 0;
                    downRow.slideTo(start + dx);
                    return true;
                }
                if (mode == MODE_DRAG) {
                    int over = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (over != INVALID_POSITION) {
                        dragTo(over - getHeaderViewsCount());
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (mode == MODE_SLIDE) {
                    settle(downRow, downPosition);
                    mode = MODE_NONE;
                    return true;
                }
                if (mode == MODE_DRAG) {
                    mode = MODE_NONE;
                    endDrag();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** The row offset at which the menu on the given side is fully open. */
    private float openOffset(int direction) {
        return direction < 0 ? -menu.widthOn(-1) : menu.widthOn(1);
    }

    private void settle(Row row, int position) {
        float offset = row.content.getTranslationX();
        int direction = offset < 0 ? -1 : 1;
        int width = menu.widthOn(direction);
        if (width > 0 && Math.abs(offset) > width / 2f) {
            row.slideTo(openOffset(direction));
            boolean wasOpen = openRow == row && openDirection == direction;
            openRow = row;
            openPosition = position;
            openDirection = direction;
            if (!wasOpen && onSlideListener != null) {
                onSlideListener.onSlideOpen(row.content, row, position, direction);
            }
        } else {
            row.slideTo(0);
            if (openRow == row) {
                closeMenu(false);
            }
        }
    }

    private void closeMenu(boolean animate) {
        if (openRow == null) {
            return;
        }
        Row row = openRow;
        int position = openPosition;
        int direction = openDirection;
        openRow = null;
        openPosition = -1;
        if (animate) {
            row.content.animate().translationX(0).setDuration(150).start();
            row.hideMenusLater();
        } else {
            row.slideTo(0);
        }
        if (onSlideListener != null) {
            onSlideListener.onSlideClose(row.content, row, position, direction);
        }
    }

    private void onMenuButton(Row row, View button, int buttonPosition, int direction) {
        int position = row.position;
        int result = onMenuItemClickListener == null ? MENU_CLOSE
                : onMenuItemClickListener.onMenuItemClick(button, position, buttonPosition, direction);
        if (result == MENU_CLOSE || result == MENU_DELETE) {
            closeMenu(false);
        }
        if (result == MENU_DELETE && onItemDeleteListener != null) {
            onItemDeleteListener.onItemDelete(row.content, position);
        }
    }

    /** A row: the adapter's view above the menu buttons of both sides. */
    private class Row extends FrameLayout {
        final LinearLayout rightMenu;
        final LinearLayout leftMenu;
        final Menu builtFor = menu;
        View content;
        int position;

        Row(Context context) {
            super(context);
            rightMenu = menuRow(context, -1, Gravity.RIGHT);
            leftMenu = menuRow(context, 1, Gravity.LEFT);
        }

        private LinearLayout menuRow(Context context, final int direction, int gravity) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setVisibility(INVISIBLE);
            List<MenuItem> items = menu == null ? java.util.Collections.<MenuItem>emptyList() : menu.itemsOn(direction);
            for (int i = 0; i < items.size(); i++) {
                final int buttonPosition = i;
                MenuItem item = items.get(i);
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.text);
                button.setTextColor(item.textColor);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.textSize);
                if (item.background != null) {
                    button.setBackground(item.background.getConstantState() != null
                            ? item.background.getConstantState().newDrawable() : item.background);
                }
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuButton(Row.this, v, buttonPosition, direction);
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity));
            return row;
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                ViewGroup.LayoutParams params = view.getLayoutParams();
                addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height));
            }
        }

        /** Moves the row's view sideways by offset, showing the menu on the side it uncovers. */
        void slideTo(float offset) {
            int leftWidth = menu == null ? 0 : menu.widthOn(1);
            int rightWidth = menu == null ? 0 : menu.widthOn(-1);
            offset = Math.max(-rightWidth, Math.min(leftWidth, offset));
            content.animate().cancel();
            content.setTranslationX(offset);
            rightMenu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
            leftMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            boolean follow = menu != null && !menu.slideOver;
            rightMenu.setTranslationX(follow ? rightWidth + offset : 0);
            leftMenu.setTranslationX(follow ? offset - leftWidth : 0);
        }

        void hideMenusLater() {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (content.getTranslationX() == 0) {
                        rightMenu.setVisibility(INVISIBLE);
                        leftMenu.setVisibility(INVISIBLE);
                    }
                }
            }, 160);
        }
    }

    /** Wraps each view of the caller's adapter in a Row. */
    private class RowAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        RowAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = convertView instanceof Row && ((Row) convertView).builtFor == menu
                    ? (Row) convertView : new Row(getContext());
            if (row == openRow && position != openPosition) {
                openRow = null;
                openPosition = -1;
            }
            row.position = position;
            row.setContent(adapter.getView(position, row.content, row));
            row.slideTo(position == openPosition ? openOffset(openDirection) : 0);
            if (position == openPosition) {
                openRow = row;
            }
            row.setAlpha(position == dragPosition && menu != null && menu.transparentWhileDragging ? 0.5f : 1f);
            return row;
        }
    }
}
