/*
 * Shows a list of ImageViews in a pager with dots beneath, maps page indexes to picture indexes,
 * and can turn pages on a timer. setData passes the views to an inner adapter that reads the same
 * imageViews list, and builds one dot per picture. onPageSelected records currentPosition and
 * lights a dot; once the pager rests, onPageScrollStateChanged jumps without animation from an
 * extra end page to its real twin. The timer is a Runnable on a Handler: each run sends a WHEEL or
 * WHEEL_WAIT message, and both repost the Runnable. setCycle or setWheel must come before setData,
 * because setData reads isCycle.
 */
package com.jalritec.cycleviewpager.lib;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalritec.cycleviewpager.model.CycleImageItem;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A picture pager fragment that can run round (cycle) and turn by itself (wheel). When cycling,
 * the views passed to setData hold one extra page at each end (the last picture first, the first
 * picture last); landing on one of them jumps to the real page, so paging never ends.
 */
public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener {

    /** Notified when the shown picture is tapped. */
    public interface ImageCycleViewListener {
        void onImageClick();
    }

    /**
     * Message codes: WHEEL turns a page, WHEEL_WAIT only re-arms the timer.
     */
    private static final int WHEEL = 100;
    private static final int WHEEL_WAIT = 101;

    private final List<ImageView> imageViews = new ArrayList<>();
    private ImageView[] indicators;
    private SwitchViewPager viewPager;
    private LinearLayout indicatorLayout;
    private ImageCycleViewListener listener;
    private ViewPagerAdapter adapter;

    private boolean isCycle = false;
    private boolean isWheel = false;
    /**
     * Timer period in milliseconds.
     */
    private int time = 5000;
    /**
     * A page index of the pager, not a picture index; when cycling it is one above the picture
     * index.
     */
    private int currentPosition = 0;
    private boolean isScrolling = false;
    /**
     * When the user last released the pager or the timer last fired, in milliseconds; the Runnable
     * compares it with time.
     */
    private long releaseTime = 0;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == WHEEL && imageViews.size() != 0) {
                if (!isScrolling) {
                    // The move onto an end page is turned into the real page once it settles.
                    int position = currentPosition + 1;
                    if (position > imageViews.size() - 1) {
                        // With pictures A,B,C the cycling views are C,A,B,C,A, so from page 3 (C)
                        // the next turn lands on page 4, the extra A. Going past the last page
                        // sends the pager to page 1 when cycling and to page 0 otherwise.
                        position = isCycle ? 1 : 0;
                    }
                    viewPager.setCurrentItem(position, true);
                }
                // This runs even while the user is dragging, so the timer keeps going and tries
                // again after another period.
                releaseTime = System.currentTimeMillis();
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, time);
            } else if (msg.what == WHEEL_WAIT && imageViews.size() != 0) {
                // Waits a whole further period without turning.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, time);
            }
        }
    };

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // When the activity is gone or finishing, or wheel is off, no message is sent, so
            // nothing reposts the Runnable and the chain stops.
            if (getActivity() != null && !getActivity().isFinishing() && isWheel) {
                long now = System.currentTimeMillis();
                // A page the user just turned stays a full period before the next turn.
                if (now - releaseTime > time - 500) {
                    // For time 5000, a release 3000 ms ago fails 3000 > 4500 and waits a further
                    // period; a release 4600 ms ago turns the page now.
                    handler.sendEmptyMessage(WHEEL);
                } else {
                    handler.sendEmptyMessage(WHEEL_WAIT);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_cycle_viewpager_contet, container, false);
        viewPager = (SwitchViewPager) view.findViewById(R.id.cycle_view_pager);
        indicatorLayout = (LinearLayout) view.findViewById(R.id.cycle_indicator);
        return view;
    }

    /** Clears the pages, ready for setData. */
    public void initialize() {
        // Stops a pending timer run.
        handler.removeCallbacks(runnable);
        imageViews.clear();
        currentPosition = 0;
        if (indicatorLayout != null) {
            indicatorLayout.removeAllViews();
        }
    }

    public void setData(List<ImageView> views, List<CycleImageItem> list, ImageCycleViewListener listener) {
        setData(views, list, listener, 0);
    }

    /**
     * views: the page views (with the two extra end pages when cycling); list: the pictures;
     * showPosition: the picture to show first.
     */
    public void setData(List<ImageView> views, List<CycleImageItem> list, ImageCycleViewListener listener, int showPosition) {
        this.listener = listener;
        imageViews.clear();
        // With no views the whole fragment view is hidden, and the method returns before any dots
        // or adapter are built.
        if (views.size() == 0) {
            if (getView() != null) {
                getView().setVisibility(View.GONE);
            }
            return;
        }
        imageViews.addAll(views);

        int ivSize = views.size();
        // Cycling views carry two extra end pages, so five views give three dots; two views would
        // leave none, so one dot is made.
        indicators = new ImageView[isCycle ? ivSize - 2 : ivSize];
        if (isCycle && indicators.length == 0) {
            indicators = new ImageView[1];
        }
        indicatorLayout.removeAllViews();
        for (int i = 0; i < indicators.length; i++) {
            // Each dot is inflated with getActivity(), so the fragment must already be attached.
            View dotLayout = LayoutInflater.from(getActivity()).inflate(R.layout.view_cycle_viewpager_indicator, indicatorLayout, false);
            indicators[i] = (ImageView) dotLayout.findViewById(R.id.image_indicator);
            indicatorLayout.addView(dotLayout);
        }

        adapter = new ViewPagerAdapter();
        // The first dot is lit before the adapter is set; after that, onPageSelected keeps the
        // dots in step.
        setIndicator(0);
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        // showPosition counts pictures. Values below 0, or not below the number of views, fall
        // back to 0, and cycling adds one to skip the leading extra page.
        if (showPosition < 0 || showPosition >= views.size()) {
            showPosition = 0;
        }
        if (isCycle) {
            showPosition = showPosition + 1;
        }
        viewPager.setCurrentItem(showPosition);
    }

    /** Puts the dots in the middle under the pictures. */
    public void setIndicatorCenter() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicatorLayout.setLayoutParams(params);
        indicatorLayout.setGravity(Gravity.CENTER);
    }

    public void setIndicatorVisible(boolean visible) {
        indicatorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public boolean isCycle() {
        return isCycle;
    }

    /** Turns pages by itself every time ms; only while cycling. */
    public void setWheel(boolean isWheel) {
        this.isWheel = isWheel;
        // Wheel implies cycling, so turning it on makes the next setData read its views with end
        // pages.
        isCycle = isCycle || isWheel;
        if (isWheel) {
            // The first check runs time ms after this call.
            handler.postDelayed(runnable, time);
        }
    }

    public boolean isWheel() {
        return isWheel;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /** (Re)starts turning pages by itself when wheel is on. */
    public void startCycle() {
        handler.removeCallbacks(runnable);
        if (isWheel) {
            // Resetting releaseTime and removing earlier posts leaves one timer. Its first turn
            // comes one period after this call, since time minus 500 is then exceeded.
            releaseTime = System.currentTimeMillis();
            handler.postDelayed(runnable, time);
        }
    }

    public void stopCycle() {
        handler.removeCallbacks(runnable);
    }

    public void setScrollable(boolean enable) {
        viewPager.setScrollable(enable);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentItem(int position) {
        // Takes a page index, not a picture index, and jumps without animation.
        viewPager.setCurrentItem(position, false);
    }

    /** Redraws the pages (e.g. once their pictures have loaded). */
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void hide() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    /** A tap counts only while the pager is at rest. */
    public boolean isImageClickable() {
        return !isScrolling;
    }

    public SwitchViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // A drag sets isScrolling, which makes the timer skip its turn and makes taps not
            // count. The early return keeps the flag set.
            isScrolling = true;
            return;
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            // At rest the pager jumps to currentPosition, which onPageSelected has already moved
            // from an end page to its real twin; on a real page this is the page already shown.
            // The release also restarts the timer's wait.
            releaseTime = System.currentTimeMillis();
            viewPager.setCurrentItem(currentPosition, false);
        }
        // Both settling and idle clear the flag.
        isScrolling = false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int max = imageViews.size() - 1;
        currentPosition = position;
        if (isCycle) {
            // Pictures A,B,C give views C,A,B,C,A with max 4. Page 4 maps to position 1 and dot 0,
            // page 0 maps to position 3 and dot 2, and page 2 maps to dot 1.
            if (position == 0) {
                currentPosition = max - 1;
            } else if (position == max) {
                currentPosition = 1;
            }
            position = currentPosition - 1;
        }
        setIndicator(position);
    }

    private void setIndicator(int selectedPosition) {
        // Null before the first setData. A position outside the dots lights none.
        if (indicators == null) {
            return;
        }
        for (int i = 0; i < indicators.length; i++) {
            if (indicators[i] != null) {
                indicators[i].setBackgroundResource(i == selectedPosition
                        ? R.drawable.icon_point_pre : R.drawable.icon_point);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the pending timer run, so it cannot turn the pager after the view is gone.
        handler.removeCallbacks(runnable);
        super.onDestroyView();
    }

    private class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Counts every view, including the end pages. It reads the shared list, so it follows
            // changes made by setData and initialize.
            return imageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages reuse the caller's ImageViews instead of creating views, and each click is
            // forwarded to the listener given to setData.
            ImageView v = imageViews.get(position);
            if (listener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onImageClick();
                    }
                });
            }
            // A view can have only one parent, so a view still attached elsewhere is detached
            // first; otherwise addView would throw.
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            container.addView(v);
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged, as called by refreshData, drop and rebuild
            // every page.
            return POSITION_NONE;
        }
    }

    /** ViewPager whose swiping can be switched off. */
    public static class SwitchViewPager extends ViewPager {
        private boolean scrollable = true;

        public SwitchViewPager(Context context) {
            super(context);
        }

        public SwitchViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setScrollable(boolean scrollable) {
            this.scrollable = scrollable;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // When not scrollable, false is returned without calling the ViewPager, so it never
            // sees the touch and cannot start a drag.
            return scrollable && super.onTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return scrollable && super.onInterceptTouchEvent(ev);
        }
    }
}
