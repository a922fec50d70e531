/*
 * Lets the user create or edit a circular geofence on a Baidu map. The fence from the starting
 * intent fills the form. A new fence is centred once the first location fix arrives, on the
 * device's latest track point or else the phone's own position; an existing fence is centred on
 * its stored point straight away. Map taps, POI search results and the radius seek bar move or
 * resize one marker and circle pair, and each move reverse geocodes the point into the address
 * label. Submitting turns the marker, circle and form into request parameters, sends an add or an
 * update request, and closes with RESULT_OK on success.
 */
package com.quarirex.crutch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quarirex.crutch.App;
import com.quarirex.crutch.BaseActivity;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.DrivingTrackPointsAck;
import com.quarirex.crutch.entity.FenceBaseInfo;
import com.quarirex.crutch.entity.GpsPointInfo;
import com.quarirex.crutch.entity.LocationInfo;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ToastUtils;
import com.torteren.datacenter.aidl.HttpParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFenceActivity extends BaseActivity implements View.OnClickListener, BaiduMap.OnMapClickListener {
    
    // 最小圆半径
    public static final int MIN_RADIUS = 300;
    /**
     * Reverse geocoder whose results arrive in listener; it is created in onCreate and destroyed
     * in onDestroy.
     */
    private GeoCoder mSearch;

    // UI相关
    private CheckBox cb_switch;
    private EditText et_addFence_area;
    private TextView tv_addFence_area;
    private TextView tv_addFence_area_radius;
    private SeekBar radius_seekbar;

    // 地图相关
    private MapView mapView;    // 地图View
    private BaiduMap baiduMap;

    // 覆盖物相关
    private BitmapDescriptor mBitmapDescriptor;
    /**
     * The marker and circle are created together on the first setOnMap call and only moved after
     * that; both submit paths do nothing while they are null.
     */
    private Marker mMarkerOverlay;
	private Circle mCircleOverlay;
	private CheckBox cb_in;
    private CheckBox cb_out;
    /**
     * This instance is replaced in onCreate by the fence from the intent, whose fenceId decides
     * between adding and updating.
     */
    private FenceBaseInfo info = new FenceBaseInfo();
    /**
     * City from the latest successful reverse geocode, passed to the POI search screen; it is null
     * until a geocode succeeds.
     */
    private String search_city;

	protected LatLng mDeviceLatLng;

    /**
     * Radius given to a newly created circle; the seek bar keeps it equal to progress plus
     * MIN_RADIUS.
     */
    private int currProgress = MIN_RADIUS;
    /**
     * True only for a new fence until the first location update arrives, so the device position is
     * fetched just once.
     */
    private boolean isFirstInit;
    /**
     * Latest phone location from the location handler, used as the fallback centre when the device
     * has no usable track point.
     */
    private double lat;
    private double lng;
    private App application;
    
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() { 
        public void onGetGeoCodeResult(GeoCodeResult result) { 
        } 
        
        // Shows the resolved address and remembers its city; a null or failed result leaves the
        // previous label and city untouched.
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) { 
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                String areaAddress = result.getAddress();
                ReverseGeoCodeResult.AddressComponent addressDetail = result.getAddressDetail();
                tv_addFence_area.setText(areaAddress);
                search_city = addressDetail.city;
            } 
        } 
    };
    
    /**
     * Registered with the App in onCreate and unregistered in onDestroy; updateLocation keeps only
     * the latitude and longitude of each fix.
     */
    Handler mLocHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == App.ACTION_LOCATION_CHANGE) {
                LocationInfo info = (LocationInfo) msg.obj;
                updateLocation(info.lat, info.lon, info.city, info.addr, info.radius);
            }
        }
    };

    /**
     * The geocoder and location handler must exist before setUpView runs, because it may reverse
     * geocode and place the overlays for an existing fence.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfence);
        initTitleBar();
        
        // 初始化地图
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setOnMapClickListener(this);
        // 初始化搜索模块，注册事件监听  
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(listener);
        
        application = (App) getApplication();
        application.regestMyLocationListenerHandler(mLocHandler);
       
        // setUpView reads this fence's fields right away, so the intent has to supply it.
        info = (FenceBaseInfo) getIntent().getSerializableExtra("base_change_info");
        // 初始化控件
        radius_seekbar = (SeekBar) findViewById(R.id.radius_seekbar);
        tv_addFence_area_radius = (TextView) findViewById(R.id.tv_addFence_area_radius);
        tv_addFence_area_radius.setText(getString(R.string.addfence_radius, MIN_RADIUS));
        tv_addFence_area = (TextView) findViewById(R.id.tv_addFence_area);
        cb_in = (CheckBox) findViewById(R.id.cb_addfence_inarea);
        cb_out = (CheckBox) findViewById(R.id.cb_addfence_outarea);
        cb_switch = (CheckBox) fView(R.id.switch_cb);
        et_addFence_area = (EditText) findViewById(R.id.et_addFence_area);
        mBitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_gcoding);
        setUpView();
        setListener();
    }

    private void setListener() {
        fView(R.id.btn_addFence_add_area).setOnClickListener(this);
        fView(R.id.ll_cb_in).setOnClickListener(this);
        fView(R.id.ll_cb_out).setOnClickListener(this);
        // 设置进度条的监听
        radius_seekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Adds MIN_RADIUS to the progress, so progress 200 gives 500; the label
                        // and the circle follow each change.
                        currProgress = progress + MIN_RADIUS;
                        tv_addFence_area_radius.setText(getString(
                                R.string.addfence_radius, currProgress));
                        // 改变提示圆圈的半径
                        changeCircleRadius(currProgress);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Tapping a row toggles its checkbox, so the whole row acts as the tap target. Submit adds
        // the fence when it still has the default id and updates it otherwise.
        switch (v.getId()) {
            case R.id.ll_cb_in:
                if (cb_in.isChecked()) {
                    cb_in.setChecked(false);
                } else {
                    cb_in.setChecked(true);
                }
                break;
            case R.id.ll_cb_out:
                if (cb_out.isChecked()) {
                    cb_out.setChecked(false);
                } else {
                    cb_out.setChecked(true);
                }
                break;
            case R.id.btn_addFence_add_area:
                if (info.fenceId == SecureFenceListActivity.DEFAULT_FENCEID) {
                    addSecureFence();
                } else {
                    changeFence();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置各个资源
     */
    private void setUpView() {
        currProgress = info.radius;
        tv_addFence_area_radius.setText(getString(R.string.addfence_radius, currProgress));
        et_addFence_area.setText(info.desc);
        // Maps mindType to the boxes: 0 checks both, 1 only entering, 2 only leaving; any other
        // value leaves the boxes as laid out.
        switch (info.mindType) {
            case 0:
                cb_in.setChecked(true);
                cb_out.setChecked(true);
                break;
            case 1:
                cb_in.setChecked(true);
                cb_out.setChecked(false);
                break;
            case 2:
                cb_out.setChecked(true);
                cb_in.setChecked(false);
                break;
            default:
                break;
        }
        // A checked switch stands for status 0, the same value getHttpParams sends.
        cb_switch.setChecked(info.status==0);
        // Progress is the radius minus MIN_RADIUS, so a stored radius of 800 gives progress 500.
        // The seek bar listener is attached later in setListener, so this call does not run
        // onProgressChanged.
        radius_seekbar.setProgress(currProgress - MIN_RADIUS);
        // A new fence waits for the first location update to be centred; an existing one is
        // centred now on its stored point.
        if (info.fenceId == SecureFenceListActivity.DEFAULT_FENCEID) {
            isFirstInit = true;
        } else {
            isFirstInit = false;
            LatLng curLL = new LatLng(info.lat, info.lon);
            String address = info.baidu_address;
            // Without a stored address, the geocoder callback fills the label; setOnMap below
            // issues another reverse geocode either way.
            if (address == null) {
                mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(curLL));
            } else {
                tv_addFence_area.setText(address);
            }

            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16.0f));
            setOnMap(curLL);
        }
    }

    /**
     * Update path with the same checks and parameters as addSecureFence, plus fenceId. Until a
     * point has been chosen on the map, nothing is sent and no message is shown.
     */
    protected void changeFence() {
        String addressName = et_addFence_area.getText().toString();
        String address = tv_addFence_area.getText().toString();
        if (TextUtils.isEmpty(addressName)) {
            ToastUtils.showLong(this, R.string.addfence_area_cannot_be_null);
            return;
        }
        if (mMarkerOverlay != null && mCircleOverlay != null ) {
            int mindType = getMindType();
            if (mindType == -1) {
                ToastUtils.showLong(this, R.string.addfence_atleast_one);
                return;
            }
            // 发送请求
            List<HttpParam> params = getHttpParams(addressName, address, mindType);
            params.add(new HttpParam("fenceId", String.valueOf(info.fenceId)));
            CommonHelper.showProgress(this, getString(R.string.fs_upding_area));
            NetWorkManager.getInstance().updateFence(params, new NetResult() {

                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    // The progress dialog closes first on every outcome. retCode 0 finishes with
                    // RESULT_OK; otherwise the server message is shown, or a generic failure when
                    // the message is missing or the JSON is malformed.
                    CommonHelper.closeProgress();
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            int retCode = obj.getInt("retCode");
                            if (retCode == 0) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ToastUtils.showLong(AddFenceActivity.this, obj.optString("message", getString(R.string.update_fail)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.showLong(AddFenceActivity.this, R.string.update_fail);
                        }
                    } else {
                        ToastUtils.showLong(AddFenceActivity.this, R.string.request_error);
                    }
                }
            });
        }
    }

    /**
     * Builds the shared request body from the marker position and the circle's actual radius, so
     * callers must first check that both overlays are non-null. Status is 0 when the switch is
     * checked and 1 otherwise.
     */
    private List<HttpParam> getHttpParams(String addressName, String address, int mindType) {
        LatLng curLL = mMarkerOverlay.getPosition();
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("fenceType", "0"));
        params.add(new HttpParam("source", "2"));
        params.add(new HttpParam("desc", addressName));
        params.add(new HttpParam("mindType", String.valueOf(mindType)));
        params.add(new HttpParam("lon", String.valueOf(curLL.longitude)));
        params.add(new HttpParam("lat", String.valueOf(curLL.latitude)));
        params.add(new HttpParam("radius", String.valueOf(mCircleOverlay
                .getRadius())));
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("timeType", "0"));
        params.add(new HttpParam("mapType", "0"));
        params.add(new HttpParam("baiduAddress", address));
        params.add(new HttpParam("status", cb_switch.isChecked()?"0" : "1"));
        return params;
    }

    /**
     * 添加电子围栏
     */
    protected void addSecureFence() {
        String addressName = et_addFence_area.getText().toString();
        String address = tv_addFence_area.getText().toString();
        if (TextUtils.isEmpty(addressName)) {
            ToastUtils.showLong(getApplicationContext(),
                    R.string.addfence_area_cannot_be_null);
            return;
        }
        if (mMarkerOverlay != null && mCircleOverlay != null ) {
            int mindType = getMindType();
            if (mindType == -1) {
                ToastUtils.showLong(getApplicationContext(),
                        R.string.addfence_atleast_one);
                return;
            }
            // 发送请求
            List<HttpParam> params = getHttpParams(addressName, address, mindType);
            CommonHelper.showProgress(this, getString(R.string.fs_adding_area));
            NetWorkManager.getInstance().addfence(params, new NetResult() {

                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    CommonHelper.closeProgress();
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            int retCode = obj.getInt("retCode");
                            if (retCode == 0) {
                                // On success, the new id from the data field is stored in info
                                // before finishing.
                                int fenceId = obj.getInt("data");
                                info.fenceId = fenceId;
                                setResult(RESULT_OK);
                                finish();
                                return;
                            }
                            // getString throws when message is missing. That case, malformed JSON
                            // and a null body all end in the generic add-failure toast.
                            String message = obj.getString("message");
                            Toast.makeText(AddFenceActivity.this, message, Toast.LENGTH_SHORT).show();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(AddFenceActivity.this, R.string.fs_add_area_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 获取警告类型
     * 
     * @return 0 进入和离开，1 进入，2 离开，-1 未选择
     */
    private int getMindType() {
        int mindType = -1;
        // When both boxes are checked the result is 0, before the single-box cases are tried.
        if (cb_in.isChecked() && cb_out.isChecked()) {
            mindType = 0;
        } else {
            if (cb_in.isChecked()) { // 进入
                mindType = 1;
            } else if (cb_out.isChecked()) { // 离开
                mindType = 2;
            }
        }
        return mindType;
    }

    /**
     * 记录当前位置，首次定位时查询设备位置
     */
    protected void updateLocation(double latitude, double longitude,String city ,String address ,float accuracy) {
        // Every fix refreshes lat and lng. Only the first fix for a new fence starts the device
        // query; city, address and accuracy are not used.
        lat = latitude;
        lng = longitude;
        if (isFirstInit) {
            isFirstInit = false;
            getCurDeviceLatlng();
        }
    }
    
    private void getCurDeviceLatlng() {
        // 发送请求
        NetWorkManager.getInstance().queryDriveTrack(mAck.sn, "baidu", new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                LatLng curLL;
                if (data != null) {
                    DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
                    if (info.driveTrackPoints.size() > 0) {
                        GpsPointInfo lastPointInfo = info.driveTrackPoints.get(0);
                        if (lastPointInfo.lat > 0 && lastPointInfo.lng > 0) {
                            curLL = new LatLng(lastPointInfo.lat, lastPointInfo.lng);
                            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16.0f));
                            setOnMap(curLL);
                            return;
                        }
                    }
                }
                if (lat > 0 && lng > 0) {
                    curLL = new LatLng(lat, lng);
                    baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16.0f));
                    setOnMap(curLL);
                }
            }
        });
        
    }

    /**
     * Location updates run only while the screen is in the foreground; onPause stops them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        application.startLocation(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        application.stopLocation();
    }

    /**
     * Unregisters the handler so no location message reaches this activity after it is destroyed,
     * then releases the geocoder and the map.
     */
    @Override
    protected void onDestroy() {
        CommonHelper.closeProgress();
        super.onDestroy();
        application.unRegestMyLocationListenerHandler(mLocHandler);
        mSearch.destroy();
        mapView.onDestroy();
    }

    /**
     * 
     * 设置地图信息
     * 
     * @param ll
     */
    private void setOnMap(LatLng ll) {
        // Every placement starts a reverse geocode, which updates the address label and
        // search_city.
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        // The overlays are created once, using the current radius; later calls only move them.
        if (mCircleOverlay == null) {
            CircleOptions circleOptions = new CircleOptions()
                    .center(ll)
                    .radius(currProgress)
                    .stroke(new Stroke(2, 0xAA19A9DA))
                    .fillColor(0x99C4E2EE);
            
            MarkerOptions clickMarker = new MarkerOptions().position(ll).icon(mBitmapDescriptor);
            mCircleOverlay = (Circle) baiduMap.addOverlay(circleOptions);
            mMarkerOverlay = (Marker) baiduMap.addOverlay(clickMarker);
            
        }
        mCircleOverlay.setCenter(ll);
        mMarkerOverlay.setPosition(ll);
        
    }

    /**
     * Before any point is placed, the radius lives only in currProgress and is applied when
     * setOnMap creates the circle.
     */
    private void changeCircleRadius(int currProgress) {
        if (mCircleOverlay != null) {
            mCircleOverlay.setRadius(currProgress);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        setOnMap(latLng);
    }

    /**
     * POI taps are not handled here and do not move the fence.
     */
    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Takes this as the POI search result whatever the request code. Zero or negative
        // coordinates, which include the 0 default for missing extras, are ignored.
        if (resultCode == RESULT_OK) {
            double lat = data.getDoubleExtra("lat", 0);
            double lng = data.getDoubleExtra("lng", 0);
            if (lat > 0 && lng > 0) {
                LatLng curLL = new LatLng(lat, lng);
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(curLL, 16.0f));
                setOnMap(curLL);
            }
        }
    }

    /**
     * The right button opens POI search with request code 1, passing the last geocoded city, which
     * may be null; the choice comes back in onActivityResult.
     */
    private void initTitleBar() {
        TextView title_tv = (TextView) findViewById(R.id.title_tv);
        title_tv.setText(R.string.add_fence_addarea);
        Button btnRight = (Button) findViewById(R.id.right_btn);
        btnRight.setBackgroundResource(R.drawable.btn_search);
        btnRight.setVisibility(View.VISIBLE);
        btnRight.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFenceActivity.this, PoiSearchActivity.class);
                intent.putExtra("city", search_city);
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddFenceActivity.this.finish();
            }
        });
    }
}
