/*
 * Lets the user pick a place from a map and a list of nearby or searched points of interest, and
 * returns the choice to the caller as an activity result. Once the map has loaded and a location
 * permission is held, the location client takes one fix. That fix is reverse-geocoded to learn the
 * city and street, and the street then drives a 2000 m nearby search whose pages fill the list.
 * Typed queries search the whole city instead, and dragging the map reverse-geocodes its new
 * centre so the list follows it. The shared fields keyword, pageNum, searching and locationReady
 * decide which kind of search refresh and load-more repeat, and whether a result page replaces or
 * extends the list.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.poi.PoiSortType;
import com.jalritec.common.PFHeader;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.view.SrlListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.util.PermissionUtil;

import java.util.ArrayList;

public class PFChoseLocationActivity extends BaseActivity implements OnGetGeoCoderResultListener,
		OnGetPoiSearchResultListener, PFHeader.PFHeaderListener {
	// 头部
	private PFHeader header;
	/**
	 * Renders poiInfos directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private LocationsAdapter adapter;
	// 搜索框
	private SearchView searchView;
	// 定位
	private LocationClient locationClient;
	private MapView mapView;
	private BaiduMap baiduMap;
	private InputMethodManager inputMethodManager;
	// poi搜索
	private PoiSearch poiSearch = null;
	/**
	 * Rows shown by the list; a page 0 result replaces its contents and later pages are appended.
	 */
	private ArrayList<PoiInfo> poiInfos = new ArrayList<PoiInfo>();
	/**
	 * Stays empty until the user submits a query or a reverse geocode supplies a street; searchPoi
	 * returns at once for an empty keyword.
	 */
	private String keyword = "";
	// 位置监听类
	public MyLocationListenner locationListener = new MyLocationListenner();
	// 经纬度
	private float longitude = 0f;
	/**
	 * Holds either the last device fix or, after a map move, the geocoded map centre; both are
	 * floats, so about seven significant digits survive.
	 */
	private float latitude = 0f;
	// 位置是否解析完成
	private boolean locationReady = false;
	// 反地址编码对象
	private GeoCoder geoCoder = null;
	// 分页索引
	private int pageNum = 0;
	// 定位到的城市
	private String city = "";
	// 是否第一次定位
	private boolean firstLocate = true;
	// 是否搜索
	private boolean searching = false;
	// 地址列表
	private SrlListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_location);
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);
		locationClient = new LocationClient(this);
		locationClient.registerLocationListener(locationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 300000 ms (five minutes), but the listener stops the client after
		// each fix it receives.
		option.setScanSpan(300000);
		locationClient.setLocOption(option);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		header = (PFHeader) findViewById(R.id.chatlist_header);
		header.getmRightBtn().setVisibility(View.VISIBLE);
		header.getmRightBtn().setText("不显示");
		header.setDefaultTitle("选择地址", "");
		header.setListener(this);
		listView = (SrlListView) findViewById(R.id.location_list);
		adapter = new LocationsAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				position--;
				// getItem returns null, so the chosen text and coordinates come from the holder
				// bound in getView; city is whatever the last successful reverse geocode set.
				LocationHolder holder = (LocationHolder) view.getTag();
				String location = holder.location.getText().toString();
				Intent intent = new Intent();
				intent.putExtra("location", location);
				intent.putExtra("lon", (float) holder.position.longitude);
				intent.putExtra("lat", (float) holder.position.latitude);
				intent.putExtra("city", city);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		listView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh always restarts at page 0 and reruns searchPoi with the current keyword,
				// so it is always a city search, never a nearby one.
				pageNum = 0;
				searchPoi(keyword);
			}
		});
		listView.setOnLoadMoreListener(new SrlListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Loads the next page of the same keyword with the same kind of search.
				pageNum++;
				if (searching || !locationReady) {
					searchPoi(keyword);
				} else if (poiSearch != null) {
					poiSearch.searchNearby(new PoiNearbySearchOption().radius(2000)
							.sortType(PoiSortType.distance_from_near_to_far).keyword(keyword).pageNum(pageNum).pageCapacity(20)
							.location(new LatLng(latitude, longitude)));
				}
			}
		});
		// Fires onRefresh immediately; with keyword still empty nothing is searched, so the list
		// first fills from the reverse geocode of the initial fix.
		listView.autoRefresh();
		searchView = (SearchView) findViewById(R.id.search_view);
		searchView.setIconifiedByDefault(false);
		searchView.setSubmitButtonEnabled(false);
		searchView.setQueryHint("搜索");
		searchView.setBackgroundResource(R.drawable.bg_pinglun_hd);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Resetting pageNum makes onGetPoiResult replace the list instead of appending to
				// it.
				keyword = s;
				pageNum = 0;
				searchPoi(keyword);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				if (TextUtils.isEmpty(s)) {
				}
				return false;
			}
		});
		//修改样式
		styleSearchView();
		// 初始化反地址编码对象
		geoCoder = GeoCoder.newInstance();
		geoCoder.setOnGetGeoCodeResultListener(this);
		initMap();
	}

	@Override
	protected void initEvents() {

	}

	private void styleSearchView() {
		// The plate, text field and magnifier icon are SearchView internals, reached through
		// platform ids looked up by name.
		int editPlateId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		searchView.findViewById(editPlateId).setBackgroundResource(
				R.drawable.selector_commen_input);
		int editTextId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		EditText txtSearch = ((EditText) searchView.findViewById(editTextId));
		LinearLayout.LayoutParams para = (LinearLayout.LayoutParams)txtSearch.getLayoutParams();
		para.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		float textSize = getResources().getDimensionPixelSize(R.dimen.list_text_small_size);
		txtSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		txtSearch.setTextColor(getResources().getColor(R.color.black_light));
		// The leading space is covered by the search icon through an ImageSpan over index 0 to 1;
		// the icon is 1.3 times the text size, e.g. a 30 px text gives a 39 px square.
		SpannableString ss = new SpannableString(" 搜索地址");
		Drawable d = getResources().getDrawable(R.drawable.ico_sousuo_hd);
		d.setBounds(0, 0, (int) (textSize * 1.3F), (int) (textSize * 1.3F));
		ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		txtSearch.setHint(ss);
		int searchImgId = searchView.getContext().getResources()
				.getIdentifier("android:id/search_mag_icon", null, null);
		ImageView v = (ImageView) searchView.findViewById(searchImgId);
		// A zero-size layout hides the built-in magnifier while leaving it in the hierarchy.
		v.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	}

	//地图相关
	private void initMap() {
		mapView = (MapView) findViewById(R.id.bmapView);
		mapView.showZoomControls(false);
		mapView.showScaleControl(false);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		// 设置地图不能旋转
		baiduMap.getUiSettings().setRotateGesturesEnabled(false);
		baiduMap.getUiSettings().setCompassEnabled(false);
		baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
		baiduMap.setMaxAndMinZoomLevel(19, 5);
		// Coordinates saved by the first fix of an earlier visit centre the map before any fix
		// arrives; only positive values pass, so a missing entry (default 0) leaves the map's
		// default view.
		SharedPreferences locationMsg = getSharedPreferences("location", MODE_PRIVATE);
		latitude = locationMsg.getFloat("mLat", 0);
		longitude = locationMsg.getFloat("mLon", 0);
		if (latitude > 0 && longitude > 0) {
			MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
			baiduMap.animateMapStatus(status);
		}
		baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(13));
		// Without either location permission the method returns before any map listener is set, so
		// the client never starts, locationReady stays false and every keyword search is skipped.
		if (!PermissionUtil.hasPermission(PFChoseLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				!PermissionUtil.hasPermission(PFChoseLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			showCustomToast("获取定位权限失败，请允许授权");
			return;
		}
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// This is the only place the client starts, so the activity normally gets a single
				// fix.
				locationClient.start();
			}
		});
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				// While keyword results are shown, camera moves, including the move to the first
				// result, do not replace them with a nearby search.
				if (!searching) {
					geocodeMapCenter();
				}
			}
		});
		baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
			@Override
			public void onTouch(MotionEvent motionEvent) {
				// Any touch on the map ends keyword mode, so the drag that follows re-geocodes the
				// new centre.
				searching = false;
			}
		});
		Button locateBtn = (Button) findViewById(R.id.locate_button);
		locateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// latitude and longitude may already hold a geocoded map centre rather than the
				// device fix, because geocodeMapCenter overwrites them.
				MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(new LatLng(latitude, longitude));
				baiduMap.animateMapStatus(status);
			}
		});
	}

	// 反地址查找中心坐标所处位置
	private void geocodeMapCenter() {
		// The view's screen centre, e.g. (540, 400) for a 1080 x 800 map, is projected to
		// coordinates that become the new search origin; pageNum is reset so the nearby search
		// answering this geocode replaces the list.
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		Point center = new Point(w / 2, h / 2);
		LatLng point = baiduMap.getProjection().fromScreenLocation(center);
		latitude = (float) point.latitude;
		longitude = (float) point.longitude;
		pageNum = 0;
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point));
	}

	// 搜索poi
	private void searchPoi(String key) {
		if (!key.isEmpty()) {
			searchView.clearFocus();
			hideKeyboard();
			// 未定位完成时不搜索
			if (!locationReady) {
				// Before the first successful reverse geocode there is no city, so only the
				// indicators are closed and no request is sent.
				listView.stopRefreshing();
				listView.finishLoadMore();
				return;
			}
			// Marks the list as holding city keyword results; this blocks map-centre geocoding and
			// makes load-more page this city search.
			searching = true;
			poiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(key).pageNum(pageNum).pageCapacity(20));
		}
	}

	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		// Returns RESULT_OK without an intent, unlike a row pick, which sets location, lon, lat
		// and city.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		// Every outcome closes both indicators first, so a failed page does not leave them
		// running.
		dismissLoadingDialog();
		listView.stopRefreshing();
		listView.finishLoadMore();
		// A not-found result empties the list only when it answers the first page.
		if (poiResult == null
				|| poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
			showCustomToast("未找到结果");
			if (pageNum == 0) {
				poiInfos.clear();
			}
			adapter.notifyDataSetChanged();
			return;
		}
		// Other error codes fall through and leave the list as it was.
		if (poiResult.error == SearchResult.ERRORNO.NO_ERROR) {
			if (pageNum == 0) {
				poiInfos.clear();
			}
			poiInfos.addAll(poiResult.getAllPoi());
			adapter.notifyDataSetChanged();
			// Only keyword results move the map, to the first row; because searching is still
			// true, that move does not start a geocode.
			if (poiInfos.size() > 0 && searching) {
				MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(poiInfos.get(0).location);
				baiduMap.animateMapStatus(status);
			}
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
		// A failed reverse geocode keeps the previous city and locationReady values, so an earlier
		// success still allows keyword searches.
		if (reverseGeoCodeResult == null
				|| reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
			showCustomToast("定位失败，请检查GPS是否打开");
			return;
		} else {
			// Used as the search scope by searchPoi and returned to the caller on a pick.
			city = reverseGeoCodeResult.getAddressDetail().city;
			locationReady = true;
			// The street name becomes the keyword, so refresh after a map move searches that street
			// in the city and load-more pages this nearby search, not the last typed text.
			keyword = reverseGeoCodeResult.getAddressDetail().street;

			if (poiSearch != null) {
				// pageNum is 0 after a map move; after a device fix it keeps whatever value it
				// already had.
				poiSearch.searchNearby(new PoiNearbySearchOption().radius(2000)
						.sortType(PoiSortType.distance_from_near_to_far).keyword(keyword).pageNum(pageNum).pageCapacity(20)
						.location(new LatLng(latitude, longitude)));
			}
		}
	}

	//定位监听类
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location is ignored and the client is left running.
			if (location != null) {
				// The coordinates stored below are read back from this built MyLocationData.
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						.direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude())
						.build();
				longitude = (float) locData.longitude;
				latitude = (float) locData.latitude;

				// Stopping here limits each start of the client to one delivered fix.
				locationClient.stop();

				LatLng loc = new LatLng(latitude, longitude);
				geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(loc));

				// Only the first fix of this activity moves the map and is saved to
				// BaiduLBSManager and to the preferences that initMap reads on the next visit.
				if (firstLocate) {
					firstLocate = false;
					MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
					baiduMap.animateMapStatus(mapStatusUpdate);
					longitude = (float) locData.longitude;
					latitude = (float) locData.latitude;
					BaiduLBSManager.getInstance().setLatitude(latitude);
					BaiduLBSManager.getInstance().setLongitude(longitude);
					SharedPreferences locationMsg = getSharedPreferences("location", MODE_PRIVATE);
					SharedPreferences.Editor editor = locationMsg.edit();
					editor.putFloat("mLon", longitude);
					editor.putFloat("mLat", latitude);
					editor.apply();
				}
			}
		}
	}

	private boolean hideKeyboard() {
		// Hides the keyboard only when the window's input mode is not STATE_HIDDEN and some view
		// has focus; returns the result of the hide call, otherwise false.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				return inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return false;
	}


	@Override
	protected void onDestroy() {
		// poiSearch is nulled so the null checks in load-more and in the reverse-geocode callback
		// skip searches after destruction.
		poiSearch.destroy();
		poiSearch = null;
		locationClient.unRegisterLocationListener(locationListener);
		locationClient.stop();
		geoCoder.destroy();
		mapView.onDestroy();
		super.onDestroy();
	}

	class LocationHolder {
		TextView location;
		LatLng position;
	}

	/**
	 * getItem and getItemId return placeholders, so a row's data is reached through its
	 * LocationHolder tag.
	 */
	class LocationsAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public LocationsAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return poiInfos.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			LocationHolder holder;
			// A recycled view without a holder tag is inflated anew; holder.position is rewritten
			// on every bind, so a recycled row always carries the coordinates of the item it
			// shows.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.list_item_location_item, null);
				holder = new LocationHolder();
				holder.location = (TextView) convertView.findViewById(R.id.location);
				convertView.setTag(holder);
			} else {
				holder = (LocationHolder) convertView.getTag();
			}
			String show = poiInfos.get(position).name;
			holder.location.setText(show);
			holder.position = poiInfos.get(position).location;

			return convertView;
		}

	}

}
