/*
 * Lets the user pick a city from the groups held in MusicApplication.cityGroups, or fall back to
 * the device-located city, and hands the choice back. showCities rebuilds one titled ListView per
 * group inside scroll_layout, each backed by a CityAdapter whose row holders carry the City that
 * onItemClick later reads. Every pick is saved into AccountInfoManager, returned through setResult
 * under the "city" extra, broadcast as NOTIFICATION_LOCATION_CHANGE, and then the activity
 * finishes. Tapping the empty layout fetches the groups from the server, replaces the shared
 * cityGroups and renders them again.
 */
package com.jalritec.ychmusic.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ListHolder;
import com.jalritec.common.PFHeader;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.CommonUtils2;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFCityActivity extends BaseActivity implements AdapterView.OnItemClickListener  , PFHeader.PFHeaderListener,RoboSpiceInterface{

    private PFHeader header = null;
    private TextView cityText = null;
    private LinearLayout locationLayout = null;
    private LinearLayout emptyLayout = null;
    /**
     * Cells that showCities has added, kept so the next rebuild can remove exactly those views;
     * without this list a refresh would stack a second copy of every group under the first.
     */
    private final List<View> cityCells = new ArrayList<View>();

    /**
     * Parcelable city record carried in the result intent and the broadcast; every field is a
     * string, so code, latitude and longitude are parsed only when a city is picked from the list.
     */
    public static class City implements Parcelable {
        public String id;
        public String name;

        public String longitude;
        public String latitude;

        public String code;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order (id, name, longitude, latitude, code) must match the reads in
         * City(Parcel); swapping two lines would silently exchange values, such as latitude and
         * longitude.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeString(this.longitude);
            dest.writeString(this.latitude);
            dest.writeString(this.code);
        }

        public City() {
        }

        protected City(Parcel in) {
            this.id = in.readString();
            this.name = in.readString();
            this.longitude = in.readString();
            this.latitude = in.readString();
            this.code = in.readString();
        }

        public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
            @Override
            public City createFromParcel(Parcel source) {
                return new City(source);
            }

            @Override
            public City[] newArray(int size) {
                return new City[size];
            }
        };
    }

    /**
     * One titled group of cities; Gson fills title and cities from each element of the server's
     * cities array, so these field names must match the JSON keys.
     */
    public static class Cities implements Parcelable {
        public String title;
        public ArrayList<City> cities;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            // Written with writeTypedList and read back with createTypedArrayList(City.CREATOR),
            // so each element uses City's own parcel layout.
            dest.writeTypedList(cities);
        }

        public Cities() {
        }

        protected Cities(Parcel in) {
            this.title = in.readString();
            this.cities = in.createTypedArrayList(City.CREATOR);
        }

        public static final Parcelable.Creator<Cities> CREATOR = new Parcelable.Creator<Cities>() {
            @Override
            public Cities createFromParcel(Parcel source) {
                return new Cities(source);
            }

            @Override
            public Cities[] newArray(int size) {
                return new Cities[size];
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfcity);
        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        header = (PFHeader) findViewById(R.id.activity_header);
        header.setDefaultTitle("切换城市", "");
        header.setListener(this);
        locationLayout = (LinearLayout) findViewById(R.id.layout_location);
        cityText = (TextView) findViewById(R.id.location_city);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        // Device-located city name; when present it is offered as the first choice, otherwise the
        // empty layout is revealed.
        String currentCityStr = AccountInfoManager.sharedManager().getLocationCity();

        if ((currentCityStr != null) && (!currentCityStr.isEmpty()) && (currentCityStr.length()>0)) {
            cityText.setText(currentCityStr);
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Picking the located city clears any manual choice with sentinel values: an
                    // empty name, code -1 and coordinates 0.
                    AccountInfoManager.sharedManager().saveUserSelectedCity("");
                    AccountInfoManager.sharedManager().saveUserSelectedCityCode(-1);

                    AccountInfoManager.sharedManager().saveUserSelectedLatitude(0);
                    AccountInfoManager.sharedManager().saveUserSelectedLongitude(0);

                    // The returned City mirrors those sentinels but keeps the located name, so
                    // receivers get id and code "-1" and coordinates "0".
                    City city = new City();
                    city.name = currentCityStr;
                    city.id = "-1";
                    city.latitude = "0";
                    city.longitude = "0";
                    city.code = "-1";
                    Intent it = new Intent();
                    it.putExtra("city", city);
                    setResult(RESULT_OK, it);

					// The same City goes both to the caller through setResult and to any receiver
					// of NOTIFICATION_LOCATION_CHANGE.
					Intent intent=new Intent("NOTIFICATION_LOCATION_CHANGE");
					intent.putExtra("city",city);
					sendBroadcast(intent);

                    finish();
                }
            });
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Tapping the empty layout is the only path in this activity that asks the server for
        // cities.
        emptyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				requestCities();
            }
        });
    }

    @Override
    protected void initEvents() {
		// Renders whatever groups are already stored in MusicApplication.cityGroups; no request is
		// made on start.
		showCities();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The holder set in CityAdapter.getView carries the City bound to this row, so the click
        // needs no index lookup into the group list.
        ListHolder.CityHolder holder = (ListHolder.CityHolder)view.getTag();
        City city = holder.city;
        if (city == null) {
            Log.i("PFCityActivity", "City is null");
        } else {
            Log.i("PFCityActivity", "City " + city.name);
            Log.i("PFCityActivity", "City " + city.id);
            Log.i("PFCityActivity", "City " + city.latitude);
            Log.i("PFCityActivity", "City " + city.longitude);
            Log.i("PFCityActivity", "City " + city.code);
            // code must be an integer string and latitude and longitude float strings, or valueOf
            // throws NumberFormatException; for example code "12" is saved as 12 and latitude
            // "39.9" as 39.9f.
            AccountInfoManager.sharedManager().saveUserSelectedCity(city.name);
            AccountInfoManager.sharedManager().saveUserSelectedCityCode(Integer.valueOf(city.code));
            AccountInfoManager.sharedManager().saveUserSelectedLatitude(Float.valueOf(city.latitude));
            AccountInfoManager.sharedManager().saveUserSelectedLongitude(Float.valueOf(city.longitude));
            Intent it = new Intent();
            it.putExtra("city", city);
            setResult(RESULT_OK, it);
			Intent intent=new Intent("NOTIFICATION_LOCATION_CHANGE");
			intent.putExtra("city",city);
			sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onLeftClicked() {
        finish();
    }

    @Override
    public void onRightClicked() {

    }

    /**
     * Adapter over one group's City list; getItem returns null and getItemId 0, so rows expose
     * their City through the holder tag instead.
     */
    private class CityAdapter extends BaseAdapter {

        private ArrayList<City> mList;
        private LayoutInflater mInflater;

        public CityAdapter(ArrayList<City> list) {
            mList = list;
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ListHolder.CityHolder holder;
            City city = null;
            if ((convertView == null) || (convertView.getTag(0) == null)) {
                convertView = mInflater.inflate(R.layout.list_item_city, null);
                holder = new ListHolder.CityHolder();
                holder.cityName = (TextView)convertView.findViewById(R.id.location_city);

                convertView.setTag(holder);
            } else {
                holder = (ListHolder.CityHolder)convertView.getTag();
            }
            // The holder's city is reassigned on every bind, so a reused row reports the City now
            // at its position.
            city = holder.city = mList.get(position);

            holder.cityName.setText(city.name);
            return convertView;
        }

    }

    private void requestCities() {

        // The cities endpoint is built from the app's package name, its version and the platform
        // string "Android".
        String url = PFInterface.locationCitiesUrl(MusicApplication.getInstance().getPackageName(), MusicApplication.getInstance().getAppVersion(), "Android");
        RoboSpiceInstance task = RoboSpiceManager.getInstance().startGetRequest(
                this,
                url,
                false,
                "",
                0,
                this);
        // Registered with the base activity through putNetworkTask; the reply arrives in
        // onRequestSuccess or onRequestFailed.
        putNetworkTask(task);
    }

	@Override
	public void onRequestSuccess(RoboSpiceInstance instance, String responseStr, String urlStr) {
        try {
            final JSONObject json = new JSONObject(responseStr);
			// optInt yields 0 when errorCode is absent, so a reply without that key counts as
			// success; a missing or null cities key leaves the stored groups unchanged.
			if (json.optInt("errorCode") == 0) {
                Gson gson = new Gson();
				if (!json.isNull("cities")) {
					JSONArray citiesArray = json.optJSONArray("cities");
                    // Overwrites the application-wide cityGroups, so any other code reading that
                    // field sees the new list too, then redraws.
                    MusicApplication.cityGroups = gson.fromJson(citiesArray.toString(), new TypeToken<List<Cities>>(){}.getType());
					showCities();
				}
			}
        } catch (JSONException e){
            // A malformed reply is only logged; the screen keeps its current groups.
            e.printStackTrace();
        }
	}

	/**
	 * A failed request changes nothing, and the empty layout stays tappable for another try.
	 */
	@Override
	public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {

	}

	private void showCities() {
		// Old cells are removed before new ones are inflated, so a call after a refresh replaces
		// the groups rather than appending them.
		LinearLayout containerLayout = (LinearLayout)findViewById(R.id.scroll_layout);
		for (View oldCell : cityCells) {
			containerLayout.removeView(oldCell);
		}
		cityCells.clear();
        for(int i=0;i<MusicApplication.cityGroups.size();i++){
			Cities cities = MusicApplication.cityGroups.get(i);
			View cell = getLayoutInflater().inflate(R.layout.layout_cities_list, null);
			TextView title = (TextView)cell.findViewById(R.id.citi_title);
			title.setText(cities.title);
			ListView cityList = (ListView)cell.findViewById(R.id.city_list);
			cityList.setAdapter(new CityAdapter(cities.cities));
			cityList.setTag(cities.cities);
			CommonUtils2.fitListViewHeight(cityList);
			cityList.setOnItemClickListener(this);
			containerLayout.addView(cell);
			cityCells.add(cell);
		}
		// This overrides the visibility set in initViews: the empty layout shows only when there
		// are no groups, and is hidden whenever groups exist even if there is no located city.
		if (MusicApplication.cityGroups.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}
}
