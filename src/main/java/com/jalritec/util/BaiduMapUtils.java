/*
 * Sets up a map view with fixed gesture and control settings and a marker cluster manager, then
 * centres it on a given or stored location. It feeds the manager teacher entries whose avatars are
 * loaded one at a time. setClusterData starts a chain of tasks; each loads one avatar on a
 * background thread and then starts the next one on the main thread. The last task replaces the
 * manager's items and reclusters. A later setClusterData call makes any older chain stop at its
 * next step.
 */
package com.jalritec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.jalritec.api.PFInterface;
import com.jalritec.model.DataClusterEntity;
import com.jalritec.model.TeacherBean;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.ClusterManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduMapUtils {

	private List<DataClusterEntity> dataList;
	private ClusterManager<DataClusterEntity> clusterManager;
	/**
	 * Keyed by teacher user_id and only ever added to. A user's avatar is therefore fetched at
	 * most once per instance, unless a null was stored for it.
	 */
	private Map<String, Bitmap> bitmapCache = new HashMap<>();
	private BaiduMap baiduMap;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Images are cached on disk but not in memory. The same placeholder drawable is shown for
	 * empty URIs, for failures and while loading.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_touxiang_bg_hd)
			.showImageOnFail(R.drawable.pic_touxiang_bg_hd).imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnLoading(R.drawable.pic_touxiang_bg_hd).cacheOnDisk(true).resetViewBeforeLoading(true)
			.cacheInMemory(false).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

	public BaiduMapUtils(Context context, MapView mMapView, LatLng latLng) {

		mMapView.showZoomControls(false);
		mMapView.showScaleControl(false);

		baiduMap = mMapView.getMap();
		clusterManager = new ClusterManager<DataClusterEntity>(context, baiduMap);

		baiduMap.setMyLocationEnabled(true);

		baiduMap.getUiSettings().setRotateGesturesEnabled(false);
		baiduMap.getUiSettings().setCompassEnabled(false);
		baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		// Zoom is limited to 5 through 19, and moveMapTo's default of 13 falls inside that range.
		baiduMap.setMaxAndMinZoomLevel(19, 5);

		baiduMap.setOnMapStatusChangeListener(clusterManager);
		baiduMap.setOnMarkerClickListener(clusterManager);

		// A stored position is used only when no point was passed and both stored values are
		// non-zero, so 0 counts as "not stored". If neither is available, latLng stays null and
		// the map is only zoomed.
		SharedPreferences sharedPreferences = context.getSharedPreferences("location", Context.MODE_PRIVATE);
		float mLat = sharedPreferences.getFloat("mLat", 0);
		float mLon = sharedPreferences.getFloat("mLon", 0);

		if (latLng == null && mLat != 0 && mLon != 0) {
			latLng = new LatLng(mLat, mLon);
		}
		moveMapTo(latLng, true);
	}

	public void setClusterData(List<DataClusterEntity> dataList) {
		// A null or empty list is ignored, which leaves the current markers and any running chain
		// untouched.
		if (dataList != null && dataList.size() > 0) {
			// A copy, so a caller refilling its own list starts a new chain instead of changing a running one.
			this.dataList = new ArrayList<>(dataList);
			new DownloadAvatarTask().execute(0);
		}
	}

	public ClusterManager<DataClusterEntity> getClusterManager() {
		return clusterManager;
	}

	public BaiduMap getBaiduMap() {
		return baiduMap;
	}

	/**
	 * 移动地图到指定位置。
	 *
	 * @param isDefaultZoom - 是否使用默认的缩放级别
	 */
	public void moveMapTo(LatLng point, boolean isDefaultZoom) {
		// Any exception from the map is printed and swallowed, so the caller cannot tell that a
		// move did not happen.
		try {
			// 更新地图的显示范围。
			MapStatus.Builder mapBuilder = new MapStatus.Builder();
			// With no point the map keeps its centre, and with isDefaultZoom false it keeps its
			// zoom. moveMapTo(null, false) therefore leaves both as they are.
			if (point != null) {
				mapBuilder.target(point);
			}
			if (isDefaultZoom) {
				mapBuilder.zoom(13f);
			}
			MapStatus mapStatus = mapBuilder.build();
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class DownloadAvatarTask extends AsyncTask<Integer, String, String> {
		private int index;
		/**
		 * Captured when the task object is created, so every task in a chain carries that chain's
		 * list forward.
		 */
		private final List<DataClusterEntity> list = dataList;
		@Override
		protected String doInBackground(Integer... params) {
			index = params[0];
			// Each entry's data is cast to TeacherBean, so the list may hold only teacher entries.
			TeacherBean teacher = (TeacherBean) list.get(index).getData();
			String avatarUrl = PFInterface.imageAttachmentUrl(String.format("%s%s", teacher.portrait, "&size=100x"));
			Bitmap bitMap = bitmapCache.get(teacher.user_id);
			if (bitMap == null) {
				// This is a blocking load, which is allowed because it runs on the task's
				// background thread.
				bitMap = imageLoader.loadImageSync(avatarUrl, displayOptions);
				bitmapCache.put(teacher.user_id, bitMap);
			}
			teacher.setAvatar(bitMap);
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A reference comparison. If setClusterData has installed a new list since this chain
			// began, this chain stops here and leaves the markers to the newer one.
			if (list != dataList) {
				return;
			}
			// For a list of 3, tasks run for indexes 0, 1 and 2. The task for index 2 adds all
			// three items at once, so no marker appears until every avatar has been tried.
			if (index >= list.size() - 1) {
				clusterManager.clearItems();
				clusterManager.addItems(list);
				clusterManager.cluster();
			} else {
				new DownloadAvatarTask().execute(index + 1);
			}
		}
	}
}
