/*
 * Stand-in for the Baidu map SDK (not served; its map renderer is native code): a plain view with
 * no map tiles. It draws the markers and the user's position of its BaiduMap over a plain
 * background, pans when dragged, reports taps on markers and holds the info window's view.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private boolean zoomControlsShown = true;
    private boolean scaleControlShown = true;
    private InfoWindow infoWindow;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in draws no zoom controls; the setting is kept. */
    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
    }

    /** The stand-in draws no scale bar; the setting is kept. */
    public void showScaleControl(boolean show) {
        scaleControlShown = show;
    }

    /** Nothing to resume: the stand-in draws only when it is invalidated. */
    public void onResume() {
    }

    /** Nothing to pause: the stand-in runs no render loop. */
    public void onPause() {
    }

    /** Nothing to release: the stand-in holds no native map. */
    public void onDestroy() {
    }

    void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        if (window.view.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.view.getParent()).removeView(window.view);
        }
        addView(window.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void hideInfoWindow(InfoWindow window) {
        if (infoWindow == window) {
            infoWindow = null;
        }
        removeView(window.view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null && infoWindow.view.getParent() == this) {
            View child = infoWindow.view;
            Point point = map.getProjection().toScreenLocation(infoWindow.position);
            int childLeft = point.x - child.getMeasuredWidth() / 2;
            int childBottom = point.y - infoWindow.yOffset;
            child.layout(childLeft, childBottom - child.getMeasuredHeight(),
                    childLeft + child.getMeasuredWidth(), childBottom);
        }
        // A layout with a size is posted each time, but BaiduMap.dispatchLoaded acts only on its
        // first call. The map therefore counts as loaded once it has been laid out, whereas the
        // Baidu SDK reports the map loaded only when the map itself has finished loading.
        if (getWidth() > 0 && getHeight() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    map.dispatchLoaded();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Overlay overlay : new ArrayList<>(map.getOverlays())) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                Point point = projection.toScreenLocation(marker.getPosition());
                Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
                if (bitmap != null && !bitmap.isRecycled()) {
                    canvas.drawBitmap(bitmap, point.x - bitmap.getWidth() / 2f, point.y - bitmap.getHeight(), null);
                } else {
                    paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
                    canvas.drawCircle(point.x, point.y - dot(), dot(), paint);
                }
            }
        }
        // The position is a plain dot of fixed size, placed from latitude and longitude only. The
        // Baidu SDK's location layer also draws an accuracy circle.
        MyLocationData location = map.getMyLocationData();
        if (map.isMyLocationEnabled() && location != null) {
            Point point = projection.toScreenLocation(new LatLng(location.latitude, location.longitude));
            paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
            canvas.drawCircle(point.x, point.y, dot() / 2, paint);
        }
    }

    private float dot() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    /**
     * Only one-finger panning and taps are handled, and UiSettings is not read here. getX and getY
     * give the first pointer, so a two-finger pinch pans the map instead of zooming it, as the
     * Baidu SDK's gestures would.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.dispatchTouch(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    map.dispatchDragStart();
                }
                if (dragging) {
                    LatLng target = map.getProjection().centerMovedBy(lastX - event.getX(), lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                    map.dispatchDrag(target);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.dispatchDragEnd();
                } else {
                    Marker marker = markerAt(event.getX(), event.getY());
                    if (marker != null) {
                        map.dispatchMarkerClick(marker);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.dispatchDragEnd();
                }
                return true;
            default:
                return true;
        }
    }

    /** The topmost marker whose icon covers the pixel, or null. */
    private Marker markerAt(float x, float y) {
        List<Overlay> overlays = map.getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (!(overlays.get(i) instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) overlays.get(i);
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            float halfWidth = bitmap != null ? bitmap.getWidth() / 2f : dot();
            float height = bitmap != null ? bitmap.getHeight() : 2 * dot();
            if (x >= point.x - halfWidth && x <= point.x + halfWidth && y >= point.y - height && y <= point.y) {
                return marker;
            }
        }
        return null;
    }
}
