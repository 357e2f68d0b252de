/*
 * Shows a map of nearby teachers with a drawer list beneath it, and fetches that list from the
 * server around a chosen point and radius. On creation it draws cached results first. Once the map
 * has loaded it fetches the city list if needed and then starts one location fix. The fix centers
 * the map, saves the coordinates and triggers the first teacher request. Map gestures, the refresh
 * tip, search results, the return button and city-change broadcasts all lead to new requests
 * through requestTeachers. The requesting flag, loadedTeachers and the static screenRadius are
 * shared by these paths. Each response rebuilds both the list adapter and the clustered map
 * markers.
 */
package com.jalritec.ychmusic.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.ScreenDensity;
import com.jalritec.location.BaiduLBSManager;
import com.jalritec.model.DataClusterEntity;
import com.jalritec.model.TeacherBean;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BaiduMapUtils;
import com.jalritec.view.DrawerListView;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.jalritec.ychmusic.util.PermissionUtil;
import com.jalritec.ychmusic.activity2.PFCityActivity;
import com.jalritec.ychmusic.activity2.PFSearchLessonActivity;
import com.jalritec.ychmusic.activity3.personal.PersonalInfoActivity;
import com.jalritec.ychmusic.adapter.TeacherAdapter;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.Cluster;
import com.jalritec.ychmusic.baidu.map.mapapi.clusterutil.clustering.ClusterManager;
import com.zennerel.appconfig.AppSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.htmlview.HtmlViewHelper;

/**
 * Map screen for nearby teachers: tracks map movement, takes the center point of the map
 * and requests the nearby teacher list from the server.
 */
public class PFDatingActivity extends BaseActivity implements View.OnClickListener, OnGetGeoCoderResultListener, RoboSpiceInterface {

    /**
     * Radius in meters sent with every teacher request; updateScreenRadius overwrites it after
     * each finished map movement, so it tracks the visible area rather than staying at the
     * default.
     */
    public static float screenRadius = 5000;   // Default search radius is 5000 meters
    public static float maxRadius = 30000; // Maximum search radius in meters
    /**
     * Tag for teacher requests; it is checked in onRequestSuccess and used as the key into
     * MainActivity.preloadCache.
     */
    private final String requestTag = "request_yueke";
    private Button searchButton;
    private ImageView returnButton;
    private TextView tipsText;
    private TextView leftText;
    private MapView mapView;
    private TextView rightText;
    private DrawerListView teacherListView;
    private List<TeacherBean> teachers;
    private TeacherAdapter teacherAdapter;
    private List<DataClusterEntity> clusterEntities;
    private TextView emptyText;
    private TextView applyText;
    private RelativeLayout headerLayout;
    private Context context;
    /**
     * True while a teacher request is in flight; it is set before requestTeachers in
     * requestNearbyTeachers and refreshAtLocation, and cleared only in onRequestSuccess and
     * onRequestFailed.
     */
    private boolean requesting;

    private LocationClient locationClient;
    /**
     * Fallback coordinates, used when no user-selected, cached or device location exists and when
     * a location fix fails.
     */
    private float defaultLatitude = 30.663795f;
    private float defaultLongitude = 104.072365f;
    public MyLocationListenner locationListener = new MyLocationListenner();
    /**
     * Lets the location listener center the map, save the coordinates and refresh only for the
     * first good fix of this activity instance.
     */
    boolean firstLocate = true;
    /**
     * Current search keywords; empty means no filter. They are passed to every request and to the
     * search screen.
     */
    private String keywords = "";
    /**
     * Last device coordinates; 0 means unknown. They are loaded from the "location" preferences
     * and updated by the first successful fix.
     */
    private float cachedLongitude = 0;
    private float cachedLatitude = 0;
    /**
     * Teachers from the latest response or from the preload cache; refreshAtLocation and
     * updateTeacherMarkers read them to decide between re-requesting and redrawing.
     */
    private List<TeacherBean> loadedTeachers = new ArrayList<>();

    /**
     * Request code for the search screen; onActivityResult acts only on results carrying this
     * code.
     */
    private int searchRequestCode = 1;

    private BaiduMap baiduMap;
    /**
     * Marker whose icon was swapped on selection; the map touch listener restores selectedIcon on
     * it and then clears both fields.
     */
    public Marker selectedMarker = null;
    public BitmapDescriptor selectedIcon = null;
    private GeoCoder geoCoder;
    private double cacheDuration = 300 * 2 * 1000;
    private Boolean refreshFlag = true;
    private Integer itemWidth = 200;
    private Integer itemHeight = 200;
    private Integer bubbleWidth = 400;
    private Integer bubbleHeight = 150;
    private InfoWindow infoWindow;
    private View headerView;
    /**
     * Nonzero while a city change is pending, so that the next successful teacher response is
     * written to the preload cache.
     */
    private float zoomLevel = 13;
    private LatLng centerPoint = null;
    private boolean isTeacher = false;
    private boolean isConcertApply = false;
    private BaiduMapUtils mapUtils;
    public static PFDatingActivity instance = null;
    public static float densityScale = 0;
    private float touchDownX = 0;
    private LocationChangeReceiver locationChangeReceiver = new LocationChangeReceiver();
    /**
     * Set by LocationChangeReceiver; the next successful teacher response is written to the
     * preload cache and the flag is reset.
     */
    private boolean cityChanged = false;
    /**
     * Extra query text from the launching intent, appended to the city-list URL in
     * requestCityList.
     */
    private String attach = null;

    /**
     * Builds the launch intent; attach may be null, in which case the city-list URL is used
     * unchanged.
     */
    public static Intent createIntent(Context context, String attach) {
        Intent intent = new Intent(context, PFDatingActivity.class);
        intent.putExtra("attach", attach);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        context = this;
        attach = getIntent().getStringExtra("attach");

        // Static handle to the live screen; onDestroy clears it only if it still points at this
        // instance.
        instance = this;
        new ScreenDensity(this);

        // densityScale: ratio of the screen density to 320 dpi
        densityScale = ((float) ScreenDensity.getDensityDpi()) / 320;
        // Pixel sizes are defined for 320 dpi and scaled here; on a 480 dpi screen densityScale is
        // 1.5, so itemWidth 200 becomes 300 and bubbleHeight 150 becomes 225.
        itemWidth = (int) (itemWidth * densityScale);
        itemHeight = (int) (itemHeight * densityScale);
        bubbleWidth = (int) (bubbleWidth * densityScale);
        bubbleHeight = (int) (bubbleHeight * densityScale);

        clusterEntities = new ArrayList<>();

        // initViews creates the adapter and the map before initEvents attaches listeners, so this
        // order is required.
        initViews();
        initEvents();
        // This receiver reacts only to intents carrying a "city" extra, and it is unregistered in
        // onDestroy.
        registerReceiver(locationChangeReceiver, new IntentFilter("NOTIFICATION_LOCATION_CHANGE"));

    }

    /**
     * Shows the last saved teacher response immediately, before any network result arrives. With
     * no cache entry, loadedTeachers stays empty and the list is cleared.
     */
    private void loadCachedTeachers() {
        String responseString = MainActivity.preloadCache.get(requestTag);
        JSONObject responseObject = null;

        Gson gson = new Gson();

        loadedTeachers.clear();

        if (responseString != null) {
            try {
                responseObject = new JSONObject(responseString);
                if (!responseObject.isNull("teachers")) {
                    // Gson replaces the list object, so loadedTeachers points at a new list after
                    // this call rather than at the one cleared above.
                    loadedTeachers = gson.fromJson(responseObject.optJSONArray("teachers").toString(), new TypeToken<ArrayList<TeacherBean>>() {
                    }.getType());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (loadedTeachers != null) {
            // The adapter holds this same list instance, so it is changed in place instead of
            // being replaced.
            teachers.clear();

            teachers.addAll(loadedTeachers);
            teacherAdapter.notifyDataSetChanged();

        }
    }

    /**
     * The message is shown only when the teacher list is empty; with any teachers, both the
     * message and the apply link are hidden.
     */
    private void showEmptyMessage(String message) {
        emptyText.setText(message);
        if (teachers.size() > 0) {
            emptyText.setVisibility(View.GONE);
            applyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);

            switch (message) {
                // The no-teachers message turns the header into a red prompt with an icon and an
                // apply link, and enables the header so that a tap opens teacher certification
                // through onClick.
                case "附近还没有老师，敬请期待":
                    emptyText.setTextColor(context.getResources().getColor(R.color.state_red));
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_map_tishi, 0, 0);
                    applyText.setVisibility(View.VISIBLE);
                    headerLayout.setEnabled(true);

                    break;
                // The disconnected message and any other text show gray with no icon, and the
                // header is disabled so that it cannot be tapped.
                case "似乎已断开与互联网的连接":
                default:
                    emptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    emptyText.setTextColor(context.getResources().getColor(R.color.text_gray_normal));
                    applyText.setVisibility(View.GONE);
                    headerLayout.setEnabled(false);

                    break;
            }


        }
    }

    @Override
    protected void initViews() {
        leftText = (TextView) findViewById(R.id.tv_left);
        rightText = (TextView) findViewById(R.id.tv_right);
        searchButton = (Button) findViewById(R.id.btn_search);
        mapView = (MapView) findViewById(R.id.mv_map);
        returnButton = (ImageView) findViewById(R.id.iv_return);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        teacherListView = (DrawerListView) findViewById(R.id.dlv_teacher);

        headerView = LayoutInflater.from(context).inflate(
                R.layout.header_dating, null);
        headerLayout = (RelativeLayout) headerView
                .findViewById(R.id.rl_dating_header);
        emptyText = (TextView) headerView
                .findViewById(R.id.tv_empty);
        applyText = (TextView) headerView.findViewById(R.id.tv_apply);


        // A city the user picked takes precedence over the city detected from location for the
        // label.
        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getUserSelectedCity())) {
            rightText.setText(AccountInfoManager.sharedManager().getUserSelectedCity());
        } else if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getLocationCity())) {
            rightText.setText(AccountInfoManager.sharedManager().getLocationCity());
        }

        tipsText.setText("正在加载当前屏幕范围内老师");


        teachers = new ArrayList<>();
        teacherAdapter = new TeacherAdapter(context, teachers, true);
        // The header is added before the adapter is set; because of this, list positions are
        // shifted by one, which the item click listener in initEvents accounts for.
        teacherListView.getmInnerContainer().addHeaderView(headerView);
        teacherListView.getmInnerContainer().setAdapter(teacherAdapter);

        // This must come after the adapter exists, because loadCachedTeachers notifies it.
        loadCachedTeachers();

        initMapAndLocation();
    }

    /**
     * Update the current region radius according to currently visible area.
     */
    private void updateScreenRadius() {
        // The radius is half of the shorter side of the visible area.
        int mapWidth = mapView.getWidth();
        // Map size in pixels; before the view is laid out both are 0 and every projected point
        // collapses to the same place.
        int mapHeight = mapView.getHeight();

        Point mapCenter = new Point(mapWidth / 2, mapHeight / 2);
        Point firstPosition;
        // On a landscape map the sample point is the top edge center, so the distance is half the
        // height; otherwise it is the left edge middle, giving half the width. A 1080x1920 map
        // samples (0, 960), and the radius is the ground distance covered by 540 pixels.
        if (mapWidth > mapHeight) {
            firstPosition = new Point(mapWidth / 2, 0);
        } else {
            firstPosition = new Point(0, mapHeight / 2);
        }

        LatLng mapCenterLatLng = baiduMap.getProjection().fromScreenLocation(mapCenter);
        LatLng firstPositionLatLng = baiduMap.getProjection().fromScreenLocation(firstPosition);
        screenRadius = (float) DistanceUtil.getDistance(mapCenterLatLng, firstPositionLatLng);
        // The cap follows the visible radius, so both values are equal after every map movement.
        maxRadius = screenRadius;

    }

    /**
     * Requests the teachers around the given point, or around the map center when it is null.
     *
     * @param center The center point of the map
     */
    private void requestNearbyTeachers(LatLng center) {
        // Only one teacher request runs at a time. The flag is reset once the teacher request
        // completes or fails.
        if (!requesting) {
            // The flag is set before the request starts, so map touches and repeated refresh taps
            // are ignored until the response or failure arrives.
            requesting = true;

            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();

            Point mapCenter = new Point(mapWidth / 2, mapHeight / 2);

            if (center == null) {
                // A null center means the current map center, found by projecting the middle pixel
                // of the view to coordinates.
                center = baiduMap.getProjection().fromScreenLocation(mapCenter);
            }


            requestTeachers(keywords, (float) center.longitude, (float) center.latitude, screenRadius);
        }
    }

    @Override
    protected void initEvents() {
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        tipsText.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        headerLayout.setOnClickListener(this);


        teacherListView.getmInnerContainer().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the header view, so the teacher index is position minus one.
                if (position - 1 < teachers.size()) {
                    TeacherBean curTeacher = teachers.get(position - 1);
                    startActivity(PersonalInfoActivity.buildIntent(PFDatingActivity.this,
                            Integer.valueOf(curTeacher.user_id),
                            curTeacher.nickname));
                }
            }
        });

    }

    private void initMapAndLocation() {

        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(this);
        locationClient = new LocationClient(this);
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        // Requests GPS, address details and coordinates in the bd09ll system from the location
        // client.
        option.setOpenGps(true);// 打开gps
        option.setAddrType("all");// 返回的定位结果包含地址信息
        option.setCoorType("bd09ll");// 设置坐标类型
        // A fix every 1000 ms is requested, but the listener stops the client after the first fix
        // it receives, so each start yields one position.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        locationClient.setLocOption(option);

        SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
        cachedLatitude = sp.getFloat("mLat", 0);
        cachedLongitude = sp.getFloat("mLon", 0);

        // A zero in either preference means nothing was saved, and the values fall back to
        // BaiduLBSManager.
        if (cachedLatitude == 0.0f || cachedLongitude == 0.0f) {
            cachedLatitude = Float.valueOf(BaiduLBSManager.getInstance().getLatitude());
            cachedLongitude = Float.valueOf(BaiduLBSManager.getInstance().getLongitude());
        }

        // Initial center priority: the user-selected point when both coordinates are positive,
        // then the BaiduLBSManager position when the cached coordinates are positive, else the
        // defaults.
        if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0 && AccountInfoManager.sharedManager().getUserSelectedLongitude() > 0) {
            centerPoint = new LatLng(AccountInfoManager.sharedManager().getUserSelectedLatitude(), AccountInfoManager.sharedManager().getUserSelectedLongitude());
        } else {
            if (cachedLatitude > 0 && cachedLongitude > 0) {
                centerPoint = new LatLng(Double.valueOf(BaiduLBSManager.getInstance().getLatitude()), Double.valueOf(BaiduLBSManager.getInstance().getLongitude()));
            } else {

                centerPoint = new LatLng(defaultLatitude, defaultLongitude);
            }
        }

        // The adapter gets this point as the user location, presumably for per-teacher distances;
        // refreshAtLocation updates it later.
        teacherAdapter.setUserLocation(centerPoint);
        mapUtils = new BaiduMapUtils(context, mapView, centerPoint);

        mapUtils.getClusterManager().setOnClusterClickListener(new ClusterManager.OnClusterClickListener<DataClusterEntity>() {

            @Override
            public boolean onClusterClick(Cluster<DataClusterEntity> cluster) {
                List<DataClusterEntity> clusterItems;
                Collection<DataClusterEntity> items = cluster.getItems();
                // The cluster items are reused when already a List and copied otherwise; each
                // item's data is cast to TeacherBean.
                if (items instanceof List<?>) {
                    clusterItems = (List<DataClusterEntity>) items;
                } else {
                    clusterItems = new ArrayList<>(items);
                }

                List<TeacherBean> teachers = new ArrayList<TeacherBean>();
                for (DataClusterEntity dc : clusterItems) {
                    TeacherBean teacher = (TeacherBean) dc.getData();
                    teachers.add(teacher);
                }
                onTeachersSelected(cluster.getPosition(), teachers);
                return true;
            }
        });

        mapUtils.getClusterManager().setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<DataClusterEntity>() {

            @Override
            public boolean onClusterItemClick(DataClusterEntity item) {

                List<TeacherBean> teachers = new ArrayList<TeacherBean>();

                TeacherBean teacher = (TeacherBean) item.getData();
                teachers.add(teacher);

                onTeachersSelected(item.getPosition(), teachers);
                return true;
            }
        });

        // The radius is recomputed after every pan or zoom, so the next request covers what is
        // actually on screen.
        mapUtils.getClusterManager().setOnMapStatusChangeFinishListener(new ClusterManager.OnMapStatusChangeFinishListner() {

            @Override
            public void onMapStatusChangeFinish(MapStatus arg0) {
                updateScreenRadius();
            }
        });


        baiduMap = mapUtils.getBaiduMap();

        baiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // Reset clicked marker
                if (selectedMarker != null) {

                    if (selectedIcon != null) {
                        selectedMarker.setIcon(selectedIcon);
                    }

                    selectedMarker = null;
                    selectedIcon = null;
                }

                baiduMap.hideInfoWindow();

                // Update tips whenever map is moved
                if (!requesting) {
                    // Only the horizontal finger offset is compared: a press at x=100 moving to
                    // 105 is treated as jitter, while a move to 115 changes the tip and leaves the
                    // teacher and concert modes.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = motionEvent.getX();

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float currentX = motionEvent.getX();

                        // 判断用户的触碰事件是否是由于移动手指，还是说因为手抖导致了不必要的触碰
                        if (Math.abs(touchDownX - currentX) < 10) {
                            ;
                        } else {
                            tipsText.setText("点击查看当前屏幕范围内老师");


                            if (isTeacher) {
                                resetTeacherMode();
                            }

                            if (isConcertApply) {
                                resetConcertApply();
                            }
                        }
                    }
                }
            }
        });

        baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                // With no cities loaded yet, requestCityList starts the location client after its
                // response; otherwise location starts immediately. Either way, the first fix comes
                // only after the map has loaded.
                if (MusicApplication.cityList.size() == 0) {
                    requestCityList();
                } else {
                    locationClient.start();
                }
            }
        });

        // Only a toast is shown when both fine and coarse permissions are missing; the location
        // client was still configured above.
        if (!PermissionUtil.hasPermission(PFDatingActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !PermissionUtil.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showCustomToast("获取定位权限失败，请允许授权");
        }
    }

    /**
     * Called from the first location fix. It updates the city label, leaves both modes and wipes
     * the map overlays. It then either requests teachers around the given point or just redraws
     * markers from teachers already loaded.
     */
    private void refreshAtLocation(float locationLatitude, float locationLongitude) {
        rightText.setText(AccountInfoManager.sharedManager().getLocationCity());

        if (!TextUtils.isEmpty(AccountInfoManager.sharedManager().getUserSelectedCity())) {
            rightText.setText(AccountInfoManager.sharedManager().getUserSelectedCity());
        }

        resetConcertApply();
        resetTeacherMode();

        baiduMap.clear();

        // Simply refresh the nearby teachers when current loaded teacher list is empty
        if (loadedTeachers.size() == 0) {
            tipsText.setText("正在加载当前屏幕范围内老师");

            // The new center also becomes the adapter's user location before the request, so list
            // distances use the same point.
            centerPoint = new LatLng(locationLatitude, locationLongitude);
            teacherAdapter.setUserLocation(centerPoint);

            // The flag is set directly here, because this path skips the check in
            // requestNearbyTeachers.
            requesting = true;
            requestTeachers(keywords, locationLongitude, locationLatitude, screenRadius);
        } else {
            // 如果已经有加载到的老师，直接更新老师标记。无需重复请求。
            updateTeacherMarkers();
        }
    }


    /**
     * 点击地图上的一组老师聚类Marker
     *
     * @param position fixed position clicked
     * @param teachers teachers at the marker
     */
    private void onTeachersSelected(LatLng position, List<TeacherBean> teachers) {
        // The two mode flags take precedence over normal selection: teacher mode opens the profile
        // editor, and concert mode opens the apply page on the web base URL.
        if (isTeacher) {
            startActivity(new Intent(this, PFTeacherModifyActivity.class));
        } else if (isConcertApply) {
            HtmlViewHelper.openLink(String.format("%s%s", AppSettings.wwwBaseUrl, "/concert/apply.html"), this, false);
        } else {
            // An empty or null group does nothing, a single teacher opens that profile, and two or
            // more show the list bubble at the cluster position.
            if (teachers == null || teachers.size() < 1) {
                // OK, do nothing
            } else if (teachers.size() == 1) {
                TeacherBean teacher = teachers.get(0);

                final Intent intent = PersonalInfoActivity.buildIntent(PFDatingActivity.this,
                        Integer.valueOf(teacher.user_id),
                        teacher.nickname);
                startActivity(intent);
            }
            // Bubble clicked
            else {
                showTeacherListBubble(position, teachers);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == searchRequestCode) {
            // The search screen returns "keywords"; an empty value restores the placeholder text
            // in gray.
            keywords = data.getStringExtra("keywords");
            if (keywords != null && !keywords.isEmpty()) {
                searchButton.setText(keywords);
                searchButton.setTextColor(getResources().getColor(R.color.black_light));
            } else {
                searchButton.setText("试试搜索钢琴、古筝");
                searchButton.setTextColor(getResources().getColor(R.color.gray_light));
            }

            int mapWidth = mapView.getWidth();
            int mapHeight = mapView.getHeight();

            Point mapCenter = new Point(mapWidth / 2, mapHeight / 2);

            // The new search runs around the current map center with the current radius.
            // requestTeachers is called directly, so the requesting flag is neither checked nor
            // set on this path.
            LatLng center = baiduMap.getProjection().fromScreenLocation(mapCenter);

            requestTeachers(keywords, (float) center.longitude, (float) center.latitude, screenRadius);

            // The list is scrolled back to the top and the drawer reset, so the new results start
            // from the first row.
            teacherListView.getmInnerContainer().setSelection(0);
            teacherListView.resetDrawer();
        }
    }

    private void requestTeachers(String keywords, float longitude, float latitude, float radius) {
        // The trim applies only to the URL; the keywords field keeps its untrimmed value.
        keywords = keywords.trim();

        String locationYuekeUrl = PFInterface.datingTeacherUrl(keywords, longitude, latitude, radius);

        int cityCode = AccountInfoManager.sharedManager().getUserSelectedCityCode();
        // The city parameter is added only when a city code is selected and the server supplied
        // its parameter name through var_city in requestCityList. For example, a name "city_id"
        // with code 12 appends "&city_id=12".
        if (cityCode > -1 && AccountInfoManager.sharedManager().getCityVarCode().length() > 0) {
            locationYuekeUrl += "&" + AccountInfoManager.sharedManager().getCityVarCode() + "=" + cityCode;
        }


        int cacheTime = 0;

        // The task is registered with putNetworkTask, and this activity receives the result
        // through onRequestSuccess or onRequestFailed.
        this.putNetworkTask(RoboSpiceManager.getInstance().startGetRequest(this, locationYuekeUrl, 74, requestTag, cacheTime, this));
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance instance, String resultString, String urlStr) {
        dismissLoadingDialog();
        // Any open cluster bubble is closed, since its teachers may no longer match the new
        // result.
        baiduMap.hideInfoWindow();
        requesting = false;

        JSONObject responseObject = null;
        try {
            responseObject = new JSONObject(resultString);
            int errorCode = responseObject.optInt("errorCode");
            // A response is applied only when errorCode is 0 and the tag matches; otherwise the
            // no-teachers message is shown and the current list stays as it was.
            if (errorCode == 0 && instance.getTag().equalsIgnoreCase(requestTag)) {
                Gson gson = new Gson();

                loadedTeachers.clear();

                if (!responseObject.isNull("teachers")) {
                    loadedTeachers = gson.fromJson(responseObject.optJSONArray("teachers").toString(), new TypeToken<ArrayList<TeacherBean>>() {
                    }.getType());
                }


                requesting = false;

                // After a city change the raw response is saved under requestTag, so
                // loadCachedTeachers shows it on the next creation of this screen.
                if (cityChanged) {
                    // 保存到预加载缓存
                    MainActivity.preloadCache.put(requestTag, resultString);
                    cityChanged = false;
                }

                if (loadedTeachers != null) {
                    teachers.clear();

                    teachers.addAll(loadedTeachers);
                    teacherAdapter.notifyDataSetChanged();
                }

                // This call comes after the list update because showEmptyMessage decides
                // visibility from the size of teachers.
                showEmptyMessage("附近还没有老师，敬请期待");
                updateTeacherMarkers();
            } else {
                showEmptyMessage("附近还没有老师，敬请期待");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showEmptyMessage("似乎已断开与互联网的连接");
        }
    }

    /**
     * Rebuilds the cluster items from loadedTeachers, each entity pairing a teacher's coordinates
     * with the teacher, and updates the tip with the teacher count.
     */
    private void updateTeacherMarkers() {
        //添加一个支持参数的聚合点。
        if (loadedTeachers.size() > 0) {
            clusterEntities.clear();
            for (int i = 0; i < loadedTeachers.size(); i++) {
                TeacherBean bean = loadedTeachers.get(i);

                LatLng latLng = new LatLng(bean.latitude, bean.longitude);

                DataClusterEntity teacherEntity = new DataClusterEntity(latLng, bean);

                clusterEntities.add(teacherEntity);
            }

            mapUtils.setClusterData(clusterEntities);
        }

        if (loadedTeachers.size() > 0) {
            tipsText.setText(String.format("附近有%s位老师", loadedTeachers.size()));
        } else {
            // setClusterData ignores an empty list, so the old markers are cleared here.
            clusterEntities.clear();
            mapUtils.getClusterManager().clearItems();
            mapUtils.getClusterManager().cluster();
            tipsText.setText("附近没有找到老师");
        }
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
        dismissLoadingDialog();
        // The flag is cleared on failure too, otherwise touches and refresh taps would stay
        // blocked.
        requesting = false;

        showCustomToast("似乎已断开与互联网的连接");
        showEmptyMessage("似乎已断开与互联网的连接");
        baiduMap.hideInfoWindow();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult arg0) {

    }

    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
        // A successful reverse geocode saves the city name, with its "市" suffix removed, as the
        // location city and broadcasts two notifications. This is skipped while a teacher request
        // is running.
        if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            if (!requesting) {
                String city = result.getAddressDetail().city.replace("市", "");
                AccountInfoManager.sharedManager().saveLocationCity(city);

                PFDatingActivity.this.sendBroadcast(new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED"));

                // 发送位置修改广播
                PFDatingActivity.this.sendBroadcast(new Intent("NOTIFICATION_LOCATION_CHANGE"));
            }
        } else {
            showCustomToast("定位失败");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_return) {
            // The map returns to the last device coordinates and requests teachers there, then
            // MainActivity is told of the return.
            mapUtils.moveMapTo(new LatLng(cachedLatitude, cachedLongitude), false);

            requestTeachers(keywords, cachedLongitude, cachedLatitude, screenRadius);

            MainActivity.activeInstance.onReturnToLocation();
        } else if (id == R.id.tv_tips) {
            // 点击刷新按钮刷新老师列表
            tipsText.setText("正在加载当前屏幕范围内老师");
            // A null center makes requestNearbyTeachers use the current map center, and its flag
            // ignores taps while a request is running.
            requestNearbyTeachers(null);
        } else if (id == R.id.rl_dating_header) {
            // Teacher certification opens only when checkPhone accepts, with the message shown for
            // an unbound phone.
            if (checkPhone("老师认证需要您先绑定手机")) {
                startActivity(new Intent(context, PFTeacherModifyActivity.class));
            }
        } else if (id == R.id.tv_right) {
            startActivity(new Intent(context, PFCityActivity.class));
        } else if (id == R.id.tv_left) {
            onBackPressed();
        } else if (id == R.id.btn_search) {
            // The search screen gets the device coordinates and the current keywords, and its
            // result comes back to onActivityResult under searchRequestCode.
            startActivityForResult(PFSearchLessonActivity.createIntent(this, cachedLongitude, cachedLatitude, keywords), searchRequestCode);
        }
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onDestroy() {
        // Location is stopped and the map destroyed first; nulling mapView makes any late fix
        // return early in the listener.
        locationClient.stop();
        baiduMap.setMyLocationEnabled(false);
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        geoCoder.destroy();
        if (instance == this) {
            instance = null;
        }

        selectedMarker = null;
        selectedIcon = null;

        // Unregistering here pairs with the registration in onCreate.
        unregisterReceiver(locationChangeReceiver);

        super.onDestroy();
    }

    /**
     * Class definition for a custom locationListener
     */
    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // map view 销毁后不再处理新接收的位置
            if (location == null || mapView == null)
                return;

            // The client stops on each fix, so the periodic scan span never delivers a second
            // position.
            locationClient.stop();

            // Any fix type other than a network or GPS fix is treated as a failure. In that case
            // the default coordinates are shown as the user's position and nothing is requested.
            if (location.getLocType() != BDLocation.TypeNetWorkLocation
                    && location.getLocType() != BDLocation.TypeGpsLocation) {
                // On a failed fix the default coordinates are shown as the user's position; the
                // map is not moved and nothing is requested.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(100).latitude(defaultLatitude)
                        .longitude(defaultLongitude).build();
                baiduMap.setMyLocationData(locData);

                showCustomToast("定位失败");

            } else {

                // 构造定位数据
                final MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();

                baiduMap.setMyLocationData(locData);

                if (firstLocate) {
                    firstLocate = false;
                    cachedLongitude = (float) locData.longitude;
                    cachedLatitude = (float) locData.latitude;

                    // The first good fix is shared through BaiduLBSManager and saved to
                    // preferences; initMapAndLocation reads these as cachedLatitude and
                    // cachedLongitude next time.
                    BaiduLBSManager.getInstance().setLatitude(cachedLatitude);
                    BaiduLBSManager.getInstance().setLongitude(cachedLongitude);

                    LatLng bd_ll = new LatLng(location.getLatitude(), location.getLongitude());
                    // 若用户修改了当前位置，跳转并刷新老师列表

                    if (AccountInfoManager.sharedManager().getUserSelectedLatitude() > 0) {
                        // A positive user-selected latitude moves the map there instead of to the
                        // device position.
                        bd_ll = new LatLng(AccountInfoManager.sharedManager().getUserSelectedLatitude(), AccountInfoManager.sharedManager().getUserSelectedLongitude());
                    }

                    //移动到某经纬度
                    mapUtils.moveMapTo(bd_ll, false);

                    SharedPreferences sp = getSharedPreferences("location", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putFloat("mLon", cachedLongitude);
                    editor.putFloat("mLat", cachedLatitude);
                    editor.apply();

                    /**
                     * 若已经通过切换位置获得位置。
                     * 则使用其请求老师列表
                     */
                    if (AccountInfoManager.sharedManager().getUserSelectedCityCode() > -1) {
                        refreshAtLocation(AccountInfoManager.sharedManager().getUserSelectedLatitude(), AccountInfoManager.sharedManager().getUserSelectedLongitude());
                    } else {
                        refreshAtLocation(cachedLatitude, cachedLongitude);
                    }
                }
            }
        }

    }

    /**
     * Adapter for the cluster bubble list. getItem returns null and getItemId returns 0, so the
     * bubble's click listener reads the teacher from each row's TeacherHolder tag instead.
     */
    class TeachersAdapter extends BaseAdapter {
        private List<TeacherBean> mClusterItems;
        private LayoutInflater mInflater;

        public TeachersAdapter(List<TeacherBean> teachers) {
            this.mClusterItems = teachers;
            this.mInflater = LayoutInflater.from(PFDatingActivity.this.getApplicationContext());
        }

        @Override
        public int getCount() {
            return mClusterItems.size();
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


            // A recycled row is reused only when it carries a holder tag; otherwise a new row is
            // inflated and its views are looked up once.
            boolean hasView = convertView != null && convertView.getTag() != null;

            TeacherHolder holder;

            if (hasView) {
                holder = (TeacherHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.list_item_teacher, null);

                holder = new TeacherHolder();

                holder.photo = (InstrumentedDraweeView) convertView.findViewById(R.id.teacher_photo);
                holder.teacher_name = (TextView) convertView.findViewById(R.id.teacher_name);
                holder.teach_tag = (TextView) convertView.findViewById(R.id.teach_tag);
            }

            TeacherBean teacher = mClusterItems.get(position);

            holder.userId = Integer.valueOf(teacher.user_id);

            // The portrait URL is sized to the photo view's current dimensions, and passing the
            // old controller lets Fresco reuse it for recycled rows.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(PFInterface.imageAttachmentUrl(teacher.portrait, new PFInterface.Size(holder.photo.getWidth(), holder.photo.getHeight())))).build();


            AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(holder.photo.getController())
                    .setControllerListener(holder.photo.getListener())
                    .setAutoPlayAnimations(true)
                    .build();

            holder.photo.setController(draweeController);

            // A null tag or nickname leaves the text unchanged, so a recycled row can keep the
            // previous teacher's text.
            if (teacher.teach_tags != null) {
                holder.teach_tag.setText(teacher.teach_tags);
            }

            if (teacher.nickname != null) {
                holder.teacher_name.setText(teacher.nickname);
            }


            convertView.setTag(holder);

            return convertView;
        }

    }

    /**
     * Row holder; userId and the name view are read back when a bubble row is tapped, because the
     * adapter exposes no item.
     */
    class TeacherHolder {
        int userId;
        InstrumentedDraweeView photo;
        TextView teacher_name;
        TextView teach_tag;
    }

    // Shows a bubble listing the teachers of one cluster
    private void showTeacherListBubble(LatLng position, List<TeacherBean> teachers) {
        // The bubble shows at the cluster position with no vertical offset. It is kept in
        // infoWindow and closed by any map touch or teacher response.
        View customizedLayout = LayoutInflater.from(this).inflate(
                R.layout.layout_map_multiple_teacher_list, null, false);

        ListView listView = (ListView) customizedLayout
                .findViewById(R.id.teacher_list);
        listView.setAdapter(new TeachersAdapter(teachers));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TeacherHolder teacher = (TeacherHolder) view.getTag();

                if (teacher != null) {
                    startActivity(
                            PersonalInfoActivity.buildIntent(PFDatingActivity.this,
                                    teacher.userId, teacher.teacher_name.getText().toString()));
                }
            }
        }
        );

        infoWindow = new InfoWindow(customizedLayout, position, 0);
        baiduMap.showInfoWindow(infoWindow);
    }

    private void resetConcertApply() {

        // Clears every overlay on the map, not only mode-specific ones; refreshAtLocation calls
        // this and resetTeacherMode before clearing again.
        baiduMap.clear();

        isConcertApply = false;
    }


    private void resetTeacherMode() {

        baiduMap.clear();

        isTeacher = false;
    }

    /**
     * Handles city picks broadcast with a "city" extra. It drops loaded teachers and both caches
     * so that the next response is saved fresh, then moves the map to the city, or to the device
     * coordinates when the city latitude is not positive.
     */
    private class LocationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PFCityActivity.City city = (PFCityActivity.City) intent.getParcelableExtra("city");
            if (city != null) {
                rightText.setText(city.name);

                // 清空已经加载到的位置缓存
                loadedTeachers.clear();
                // The next successful teacher response will be stored in the preload cache, which
                // is emptied just below.
                cityChanged = true;
                // 清除预加载缓存
                MainActivity.preloadCache.clear();

                LatLng bd_ll;

                if (Float.valueOf(city.latitude) > 0) {
                    bd_ll = new LatLng(Double.valueOf(city.latitude), Double.valueOf(city.longitude));
                } else {
                    bd_ll = new LatLng(cachedLatitude, cachedLongitude);
                }

                //移动到某经纬度
                mapUtils.moveMapTo(bd_ll, true);

                // 移动ListView到起始位置。
                teacherListView.getmInnerContainer().setSelection(0);
                teacherListView.resetDrawer();
            }
        }
    }

    /**
     * 请求城市列表
     */
    private void requestCityList() {
        // The URL carries the package name, app version and platform. attach, when present, is
        // appended after "&"; for example, attach "a=1" gives citiesUrl followed by "&a=1".
        String citiesUrl = PFInterface.locationCitiesUrl(
                MusicApplication.getInstance().getPackageName(),
                MusicApplication.getInstance().getAppVersion(),
                "Android");

        String locationQuery = null;
        if (attach != null) {
            locationQuery = String.format("%s&%s", citiesUrl, attach);

        } else {
            locationQuery = citiesUrl;
        }


        RoboSpiceManager.getInstance().startGetRequest(
                this,
                locationQuery,
                false,
                "",
                0,
                new RoboSpiceInterface() {
                    @Override
                    public void onRequestSuccess(RoboSpiceInstance instance, String resultString, String urlStr) {
                        JSONObject responseObject = null;
                        try {
                            responseObject = new JSONObject(resultString);
                            int errorCode = responseObject.optInt("errorCode");
                            if (errorCode == 0) {
                                Gson gson = new Gson();

                                if (!responseObject.isNull("cities")) {
                                    // The cities are stored app-wide, which lets onMapLoaded skip
                                    // this request next time, and listeners are told through a
                                    // broadcast.
                                    MusicApplication.cityList = gson.fromJson(responseObject.optJSONArray("cities").toString(), new TypeToken<List<PFCityActivity.Cities>>() {
                                    }.getType());

                                    // 发送城市列表加载广播
                                    Intent intent = new Intent("NOTIFICATION_DEVICE_LOCATION_LOADED");
                                    PFDatingActivity.this.sendBroadcast(intent);
                                }
                                if(!responseObject.isNull("var_city")){
                                    String varCityString=responseObject.optString("var_city");
                                    // The saved name becomes the city query parameter that
                                    // requestTeachers appends.
                                    AccountInfoManager.sharedManager().saveCityVarCode(varCityString);
                                }
                            } else {
                                Log.i("PFMapActivity", "errorDetail");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Location starts after every success or parse error, and on failure
                        // below, so the first fix is never blocked by the city list.
                        locationClient.start();
                    }

                    @Override
                    public void onRequestFailed(RoboSpiceInstance instance, String urlStr) {
                        locationClient.start();
                    }

                }
        );
    }
}
