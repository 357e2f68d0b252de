package com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Projection;
import com.jalritec.model.TeacherBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the items that lie within {@link #CLUSTER_DISTANCE_DP} of each other at the current zoom
 * level and shows one marker per group on the map: an item alone shows its teacher's avatar (a
 * plain dot while none is loaded), a group shows its size. The groups are made again when the zoom
 * level changes. It takes the map's status changes and marker clicks, and hands a click on to the
 * item or cluster listener.
 */
public class ClusterManager<T extends ClusterItem> implements BaiduMap.OnMapStatusChangeListener,
        BaiduMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnMapStatusChangeFinishListner {
        void onMapStatusChangeFinish(MapStatus status);
    }

    /** Items closer than this on screen, on either axis, share a marker. */
    private static final int CLUSTER_DISTANCE_DP = 100;
    private static final int ICON_SIZE_DP = 48;

    private final Context context;
    private final BaiduMap baiduMap;
    private final List<T> items = new ArrayList<>();
    private final Map<Marker, Cluster<T>> markers = new HashMap<>();
    private float clusteredZoom = Float.NaN;

    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private OnMapStatusChangeFinishListner mapStatusChangeFinishListener;

    public ClusterManager(Context context, BaiduMap baiduMap) {
        this.context = context;
        this.baiduMap = baiduMap;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void setOnMapStatusChangeFinishListener(OnMapStatusChangeFinishListner listener) {
        mapStatusChangeFinishListener = listener;
    }

    public void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /** Forgets the items; their markers stay until the next cluster(). */
    public void clearItems() {
        items.clear();
    }

    /** Groups the items at the map's zoom level and replaces the markers shown. */
    public void cluster() {
        clusteredZoom = baiduMap.getMapStatus().zoom;
        List<Cluster<T>> clusters = makeClusters();

        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();

        for (Cluster<T> cluster : clusters) {
            Marker marker = (Marker) baiduMap.addOverlay(new MarkerOptions()
                    .position(cluster.getPosition())
                    .icon(iconFor(cluster)));
            markers.put(marker, cluster);
        }
    }

    /**
     * Takes the items in order; each item not yet in a group starts one with every other free
     * item inside the square of CLUSTER_DISTANCE_DP around it.
     */
    private List<Cluster<T>> makeClusters() {
        Projection projection = baiduMap.getProjection();
        float span = CLUSTER_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        List<Point> points = new ArrayList<>();
        for (T item : items) {
            points.add(projection.toScreenLocation(item.getPosition()));
        }

        List<Cluster<T>> clusters = new ArrayList<>();
        boolean[] taken = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (taken[i]) {
                continue;
            }
            StaticCluster<T> cluster = new StaticCluster<>();
            Point center = points.get(i);
            for (int j = i; j < items.size(); j++) {
                Point point = points.get(j);
                if (!taken[j] && Math.abs(point.x - center.x) <= span / 2 && Math.abs(point.y - center.y) <= span / 2) {
                    taken[j] = true;
                    cluster.add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private BitmapDescriptor iconFor(Cluster<T> cluster) {
        int size = (int) (ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if (cluster.getSize() == 1) {
            Object data = cluster.getItems().iterator().next().getData();
            Bitmap avatar = data instanceof TeacherBean ? ((TeacherBean) data).getAvatar() : null;
            if (avatar != null) {
                return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(avatar, size, size, true));
            }
            paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawCircle(size / 2f, size / 2f, size / 4f, paint);
        } else {
            paint.setColor(Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(cluster.getSize()), size / 2f,
                    size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        }
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status) {
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
    }

    /** Groups again when the zoom level changed, then tells the finish listener. */
    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        if (!items.isEmpty() && status.zoom != clusteredZoom) {
            cluster();
        }
        if (mapStatusChangeFinishListener != null) {
            mapStatusChangeFinishListener.onMapStatusChangeFinish(status);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = markers.get(marker);
        if (cluster == null) {
            return false;
        }
        if (cluster.getSize() == 1) {
            return clusterItemClickListener != null
                    && clusterItemClickListener.onClusterItemClick(cluster.getItems().iterator().next());
        }
        return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
    }
}
