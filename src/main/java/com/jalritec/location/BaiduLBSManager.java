package com.jalritec.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Holds the device position for the whole app. requestLocation asks the location client for one
 * fix; a network fix is kept here, saved under "location" (mLat/mLon, as the map screens read it)
 * and announced with NOTIFICATION_DEVICE_LOCATION_LOADED. Until a fix arrives the position is
 * the one saved last time, or "0" (no fix) on each axis.
 */
public class BaiduLBSManager implements BDLocationListener {

	private static BaiduLBSManager instance;

	private Context context;
	private LocationClient locationClient;
	private String latitude = "0";
	private String longitude = "0";

	public static synchronized BaiduLBSManager getInstance() {
		if (instance == null) {
			instance = new BaiduLBSManager();
		}
		return instance;
	}

	private BaiduLBSManager() {
	}

	public void init(Context context, Activity activity) {
		this.context = context.getApplicationContext();

		SharedPreferences sp = this.context.getSharedPreferences("location", Context.MODE_PRIVATE);
		float mLat = sp.getFloat("mLat", 0);
		float mLon = sp.getFloat("mLon", 0);
		if (mLat != 0 && mLon != 0) {
			setLatitude(mLat);
			setLongitude(mLon);
		}

		if (locationClient == null) {
			locationClient = new LocationClient(this.context);
			locationClient.registerLocationListener(this);
		}
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationClient.setLocOption(option);
	}

	/** Does nothing before init. */
	public void requestLocation() {
		if (locationClient != null) {
			locationClient.start();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		locationClient.stop();
		if (location == null || location.getLocType() != BDLocation.TypeNetWorkLocation) {
			return;
		}
		setLatitude((float) location.getLatitude());
		setLongitude((float) location.getLongitude());

		SharedPreferences.Editor editor = context.getSharedPreferences("location", Context.MODE_PRIVATE).edit();
		editor.putFloat("mLat", (float) location.getLatitude());
		editor.putFloat("mLon", (float) location.getLongitude());
		editor.apply();

		context.sendBroadcast(new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED"));
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(float latitude) {
		this.latitude = String.valueOf(latitude);
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = String.valueOf(longitude);
	}
}
