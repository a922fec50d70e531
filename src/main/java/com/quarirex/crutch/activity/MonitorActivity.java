/*
 * Shows a map with the phone's own position and the selected device's last reported position,
 * address, location type, report time, battery level and weather. The phone's fixes arrive from
 * App as messages on mHandler. While the screen is resumed, a self-rescheduling runnable polls the
 * device's track. A good point goes to showCurPosition, which starts reverse geocoding (which may
 * fetch weather), a battery and mode query (which can change the polling interval and accurate
 * mode), an optional locate command and a marker update. Switching device through the grid dialog
 * broadcasts action_change_sn, which MonitorReceiver answers with an immediate position query.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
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
import com.quarirex.crutch.adapter.CommonAdapter;
import com.quarirex.crutch.adapter.ViewHolder;
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.entity.DrivingTrackPointsAck;
import com.quarirex.crutch.entity.GpsPointInfo;
import com.quarirex.crutch.entity.LocationInfo;
import com.quarirex.crutch.entity.WeatherBean;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.CircleImageView;
import com.torteren.datacenter.aidl.HttpParam;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Thirty minutes in milliseconds (1000*60*30 = 1,800,000). A successful reverse geocode asks
     * for weather again only once this much time has passed since the last request, or when no
     * weather has been parsed yet.
     */
    private static final long WEATHER_INTERVAL=1000*60*30;

    /**
     * getDeviceQ copies this into deviceLocationRefreshTime when the device reports WIFI_TYPE as
     * its current positioning type.
     */
    private static final int DEFAULT_ACCURATE_LOCATION_TIME=10000;//精准定位10s获取一次服务器定位
    /**
     * Also the default for the "dw_interval" preference read in onCreate, and the interval
     * getDeviceQ sets for any type other than WIFI_TYPE.
     */
    private static final int DEFAULT_COMMON_LOCATION_TIME=15000;//普通定位15s

    /**
     * Holds this activity so the dialog, adapter and network callbacks inside anonymous classes
     * can use it as their Context.
     */
    private Context context=this;
    private App mApp;
    private BaiduMap mBaiduMap;
    private ImageView ivDevicePower,ivDeviceTemperature;
    private TextView tvNoDeviceLocInfo,tvDeviceNickName,tvDeviceLocType,tvDeviceLocTime,tvDeviceLocAddress,tvDevicePower,tvDeviceTemperature;
    private LinearLayout layoutDeviceLocInfo;

    /**
     * Zero means no fix yet. The checks elsewhere treat the phone as located when either
     * coordinate is positive.
     */
    private double mLat=0;//当前用户所在位置
    private double mLon=0;
    private String mCity;
    private String mAddress;

    private View deviceHeadLayout;
    private CircleImageView ivHeadIcon;
    /**
     * Null while no device position is shown. unknownCurPosition removes it, and device_loc_btn
     * and deviceRoutePlan do nothing while it is null.
     */
    private Marker mDeviceMarker=null;
    private MapView mMapView;
    private GeoCoder mSearch;

    private WeatherBean weatherBean;
    private WeatherBean.WeatherDeatil weatherDetail;
    /**
     * Time in epoch milliseconds when weather was last requested. It starts at 0, so the first
     * successful reverse geocode fetches weather.
     */
    private long lastGetWeatherTime=0;
    
    /**
     * Delay in milliseconds between polls of the device position. onCreate sets it from the
     * preference, then each successful getDeviceQ reply overwrites it with 10000 or 15000.
     */
    private int deviceLocationRefreshTime;
    
    /**
     * Compared with GpsPointInfo.locationType in showCurPosition and with the curPositionType
     * field of the getDeviceQ reply.
     */
    private static final int LBS_TYPE=0;
    private static final int GPS_TYPE=1;
    private static final int WIFI_TYPE=2;
    
    /**
     * Recomputed in each showCurPosition call and decides whether that call sends pushDw.
     */
    private boolean needPushDw=true;
    /**
     * Set while a track query is in flight so that overlapping triggers (the timer and the
     * change-sn broadcast) don't send a second request. It is cleared when the reply arrives.
     */
    private boolean isPositioning=false;
    private boolean isAccurateMode=false;//精准定位模式
    /**
     * Only WIFI_TYPE switches isAccurateMode on.
     */
    private int curLocationType=GPS_TYPE;//设备当前定位方式
    /**
     * A sliding window of formatted report times used only in accurate mode. After each check the
     * oldest entry is dropped, so it holds two entries between calls once filled.
     */
    private List<String> historyTimes=new ArrayList<String>();

    private CommonAdapter<DeviceInfoBean> mAdapter;

    /**
     * A Handler built with no Looper binds to the thread that constructs the activity, the main
     * thread. Location messages and the polling runnable therefore both run on the UI thread and
     * can touch views and fields directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case App.ACTION_LOCATION_CHANGE://本机定位结果
                LocationInfo info=(LocationInfo) msg.obj;
                mLat=info.lat;
                mLon=info.lon;
                mCity=info.city;
                mAddress=info.addr;
                // Only latitude and longitude come from the fix. Accuracy is fixed at 0 and
                // direction at 100.
                MyLocationData locData = new MyLocationData.Builder()
                .accuracy(0)  
                .direction(100)  
                .latitude(mLat)  
                .longitude(mLon).build();  
                // Covers a message handled before initView has assigned the map.
                if(mBaiduMap!=null){
                    mBaiduMap.setMyLocationData(locData);
                }
                break;
            default:
                break;
          }
        }
      };
      
      /*定时刷新设备位置*/
      Runnable updateDevicePosition=new Runnable() {
            
            // Each run queries the device position when mAck is set, then reschedules itself with
            // the current deviceLocationRefreshTime. An interval changed by getDeviceQ takes
            // effect on the next cycle. onResume starts the loop after 1 s and onPause removes the
            // pending run, which stops it.
            @Override
            public void run() {
                Log.e(TAG, "updateCarPosition============================================>");
                if(mAck!=null){
                    getDeviceCurLocation();
                }
                // Reschedules even when mAck is null, so polling keeps going until onPause.
                mHandler.postDelayed(this, deviceLocationRefreshTime);
            }
        };
        
        /**
         * Registered in initReceiver from onCreate and unregistered in onDestroy.
         */
        private MonitorReceiver receiver=new MonitorReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);
        initTitleBar();
        mApp=(App) getApplication();
        // The handler is registered before location starts, so it is in place for the first fix
        // App posts.
        mApp.regestMyLocationListenerHandler(mHandler);
        mApp.startLocation(true);
        initView();
        initReceiver();
        // The stored preference is a string and is converted with ContextUtil.toInt. This value is
        // used only until the first getDeviceQ reply replaces it.
        deviceLocationRefreshTime=ContextUtil.toInt(ConfigurationData.readSpDataString(this, "dw_interval",String.valueOf(DEFAULT_COMMON_LOCATION_TIME)));
        // Created after initView because its listener writes into tvDeviceLocAddress. It is
        // destroyed in onDestroy.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(listener);
    }

    /**
     * Forward geocoding results are not acted on. Reverse results set the address text and may
     * trigger the weather request.
     */
    private OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            }
        }

        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                ReverseGeoCodeResult.AddressComponent ac = result.getAddressDetail();
                tvDeviceLocAddress.setText(result.getAddress());
                long curTime=System.currentTimeMillis();
                // Worked case: if weather was requested 20 minutes ago, a new address does not
                // refetch it; after 31 minutes it does. lastGetWeatherTime is stamped when the
                // request is sent, not when it succeeds. While weatherBean is null, every
                // successful reverse geocode tries again.
                if(weatherBean==null||curTime-lastGetWeatherTime>WEATHER_INTERVAL){
                    getDeviceLocWeather(result.getLocation(),ac.city);
                    lastGetWeatherTime=curTime;
                }
            } else {
                // On a failed or null result the address shows the load_fail text. deviceRoutePlan
                // later passes this text on as the destination address.
                tvDeviceLocAddress.setText(R.string.load_fail);
            }
        }
    };

    private void initView() {
        layoutDeviceLocInfo=(LinearLayout) fView(R.id.device_locInfo_layout);
        tvNoDeviceLocInfo=(TextView) fView(R.id.no_device_info_tv);
        tvDeviceNickName=(TextView) fView(R.id.device_nickname_tv);
        tvDeviceLocType=(TextView) fView(R.id.device_locType_tv);
        tvDeviceLocTime=(TextView) fView(R.id.device_locTime_tv);
        tvDeviceLocAddress=(TextView) fView(R.id.device_locAddress_tv);
        tvDevicePower=(TextView) fView(R.id.device_powerRatio_tv);
        tvDeviceTemperature=(TextView) fView(R.id.device_temperature_tv);
        ivDevicePower=(ImageView) fView(R.id.device_powerRatio_iv);
        ivDeviceTemperature=(ImageView) fView(R.id.device_temperature_iv);
        fView(R.id.device_cut_iv).setOnClickListener(this);
        fView(R.id.device_navigation_iv).setOnClickListener(this);
        fView(R.id.weather_layout).setOnClickListener(this);
        fView(R.id.map_loc_btn).setOnClickListener(this);
        fView(R.id.device_loc_btn).setOnClickListener(this);
        fView(R.id.map_zoomin_btn).setOnClickListener(this);
        fView(R.id.map_zoomout_btn).setOnClickListener(this);
        // deviceHeadLayout is inflated but never attached to the window. setDeviceMarker turns it
        // into the marker icon with fromView, so ivHeadIcon must be set before setDeviceMarker
        // runs.
        deviceHeadLayout = LayoutInflater.from(this).inflate(R.layout.layout_device_map_headicon, null);
        ivHeadIcon= (CircleImageView) deviceHeadLayout.findViewById(R.id.device_head_iv);
        deviceHeadLayout.findViewById(R.id.device_online_iv).setVisibility(View.GONE);
        mMapView = (MapView) findViewById(R.id.mapview);
        mBaiduMap = mMapView.getMap();
        // Enables the my-location layer that mHandler feeds with setMyLocationData. onDestroy
        // turns it off.
        mBaiduMap.setMyLocationEnabled(true);
        // The built-in zoom controls are hidden; map_zoomin_btn and map_zoomout_btn in onClick
        // take their place.
        mMapView.showZoomControls(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_cut_iv:
                showCutDeviceDialog();
                break;
            case R.id.device_navigation_iv:
                deviceRoutePlan();
                break;
            case R.id.map_loc_btn:
                // Centers on the phone only when a fix has been stored; otherwise it shows a
                // toast.
                if(mLat>0||mLon>0){
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(mLat,mLon)));
                }else{
                    ToastUtils.showLong(this, R.string.loc_fail);
                }
                break;
            case R.id.device_loc_btn:
                if(mDeviceMarker!=null){
                    mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(mDeviceMarker.getPosition()));
                }
                break;
            case R.id.map_zoomin_btn:
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomIn());
                break;
            case R.id.map_zoomout_btn:
                mBaiduMap.animateMapStatus(MapStatusUpdateFactory.zoomOut());
                break;
            case R.id.weather_layout:
                // The weather screen opens only after a weather reply has been parsed. The bean is
                // passed as the "weather_info_s" extra.
                if(weatherBean!=null){
                    Intent intent=new Intent(this, WeatherActivity.class);
                    intent.putExtra("weather_info_s", weatherBean);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
   }
    
    /**
     * Rebuilds the adapter from CurDeviceInfo's device list each time the dialog opens, so the
     * grid shows the current list. Tapping a tile always closes the dialog. Only a device whose sn
     * differs from mAck.sn starts a switch, so mAck must be set when a tile is tapped.
     */
    private void showCutDeviceDialog(){
        initDeviceListAdapter();
        View view=LayoutInflater.from(context).inflate(R.layout.dialog_cut_device, null);
        GridView gridView=(GridView) view.findViewById(R.id.gridview);
        final AlertDialog dialog=new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).setView(view).create();
        view.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                dialog.dismiss();
                DeviceInfoBean item=(DeviceInfoBean) mAdapter.getItem(position);
                if(!mAck.sn.equals(item.getSn())){
                    cutDevice(item);
                }
            }
        });
        dialog.show();
    }

    private void initDeviceListAdapter() {
        // Each tile loads its head icon asynchronously through BitmapCacheManager. The terminal
        // drawable is used when the path is empty or the bitmap comes back null.
        mAdapter=new CommonAdapter<DeviceInfoBean>(this, CurDeviceInfo.getInstance().getDeviceList(),R.layout.item_device_info) {
            @Override
            public void convert(final ViewHolder holder, DeviceInfoBean item) {
                if(!TextUtils.isEmpty(item.getHeadIconPath())){
                    BitmapCacheManager.getInstance(MonitorActivity.this.context).loadImage(item.getHeadIconPath(), new BitmapCacheManager.RetrieveBitmapListener() {
                        
                        @Override
                        public void onBitmapRetrieve(Bitmap bitmap, String path) {
                            if(bitmap!=null){
                                holder.setImageView(R.id.icon_iv, bitmap);
                            }else{
                                holder.setImageView(R.id.icon_iv, R.drawable.terminal);
                            }
                        }
                    });
                }else{
                    holder.setImageView(R.id.icon_iv, R.drawable.terminal);
                }
                holder.setTextView(R.id.name_tv, item.getNickName());
            }
        };
    }
    
    private void cutDevice(final DeviceInfoBean item){
        // Asks the server to bind the chosen sn, passing "0" and the current userId. A null reply
        // or unparsable JSON is dropped after printing the stack trace. A non-zero retCode shows
        // the server message as a toast.
        NetWorkManager.getInstance().changeDevice(item.getSn(),"0",mAck.userId, new NetResult() {
                    
                    @Override
                    public void onResult(int callingId, int reNet, byte[] data) {
                        if (data!=null) {
                            try{
                                JSONObject jo = new JSONObject(new String(data));
                                if(jo!=null){
                                    String retCode = jo.getString("retCode");
                                    String message=jo.getString("message");
                                    if ("0".equals(retCode)) {
                                        sendBroadcast(new Intent("action_device_repair_succ"));
                                        // mAck.sn and CurDeviceInfo are updated before
                                        // action_change_sn is broadcast, because MonitorReceiver
                                        // answers that broadcast with getDeviceCurLocation, which
                                        // reads mAck.sn for the new device.
                                        mAck.sn=item.getSn();
                                        CurDeviceInfo.getInstance().initData(item);
                                        sendBroadcast(new Intent("action_change_sn"));
                                    }else{
                                        ToastUtils.showLong(context, message);
                                    }
                                }
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /*
     * 获取设备的地理坐标
     */
    private void getDeviceCurLocation(){
        // Flow: fetch the device's track points and use the first point as its current position. A
        // null reply, a parse failure, a non-zero resultCode, an empty list or a non-positive
        // coordinate all lead to unknownCurPosition.
        if(isPositioning)
            return;
        isPositioning=true;//防止短时间内重复请求
        NetWorkManager.getInstance().queryDriveTrack(mAck.sn,"baidu", new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
              // Cleared before parsing so that any reply, good or bad, lets the next poll send a
              // query.
              isPositioning=false;
              if(data!=null){
                    DrivingTrackPointsAck info=HttpResultParser.paserDrivingTrackPoint(new String(data));
                    if(info!=null){
                        if(info.resultCode==0){
                            if(info.driveTrackPoints.size()>0){
                                GpsPointInfo deviceCurPoint=info.driveTrackPoints.get(0);
                                LatLng latLng=new LatLng(deviceCurPoint.lat,deviceCurPoint.lng);
                                // Both coordinates must be positive. For example, lat 30.5 with
                                // lng 114.3 is shown, while lat 0 with any lng is treated as
                                // unknown. The phone-position checks accept either coordinate.
                                if(deviceCurPoint.lat>0&&deviceCurPoint.lng>0){
                                    showCurPosition(latLng,deviceCurPoint);
                                }else{
                                    unknownCurPosition();
                                }
                            }else{
                                unknownCurPosition();
                            }
                        }else{
                            unknownCurPosition();
                        }
                    }else{
                        unknownCurPosition();
                    }
                }else{
                    unknownCurPosition();
                }
            }
        });
    }
    
    /**
     * Swaps the info panel for the no-info text and centers the map on the phone at zoom 17 if it
     * has a fix. It also removes the marker, which disables device_loc_btn and the navigation
     * button until a position arrives again.
     */
    private void unknownCurPosition(){
        layoutDeviceLocInfo.setVisibility(View.GONE);
        tvNoDeviceLocInfo.setVisibility(View.VISIBLE);
        if(mLat>0||mLon>0){
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(mLat, mLon), 17.0f));
        }
        if(mDeviceMarker!=null){
            mDeviceMarker.remove();
            mDeviceMarker=null;
        }
    }
    
    /*
     * 显示设备的地理坐标
     */
    private void showCurPosition(final LatLng latLng,GpsPointInfo deviceCurPoint){
        // Starts two asynchronous requests (reverse geocode for the address and weather,
        // getDeviceQ for battery and mode), then fills the name, type and time at once. The
        // isAccurateMode read below therefore comes from the previous getDeviceQ reply, not from
        // the one this call starts.
        layoutDeviceLocInfo.setVisibility(View.VISIBLE);
        tvNoDeviceLocInfo.setVisibility(View.GONE);
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        getDeviceQ();
        tvDeviceNickName.setText(CurDeviceInfo.getInstance().getNickName());
        int locTypeResId;
        // An unrecognised locationType is displayed as LBS.
        switch (deviceCurPoint.locationType) {
            case LBS_TYPE:
                locTypeResId=R.string.lbs_location;
                break;
            case GPS_TYPE:
                locTypeResId=R.string.gps_location;
                break;
            case WIFI_TYPE:
                locTypeResId=R.string.wifi_location;
                break;
            default:
                locTypeResId=R.string.lbs_location;
                break;
            }
        tvDeviceLocType.setText(locTypeResId);
        String time="";
        try{
            // devtime is expected as 14 digits, year through seconds, and is reformatted with
            // dashes and colons. Any exception, including a null devtime, leaves the time as an
            // empty string.
            SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
            Date date=format.parse(deviceCurPoint.devtime);
            SimpleDateFormat displayFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time=displayFormat.format(date);
        }catch(Exception e){
            e.printStackTrace();
        }
        tvDeviceLocTime.setText(time);
        
        // In accurate mode the locate command is sent only when the last three displayed times are
        // equal, meaning the device has reported no newer fix over three polls. Trace: times A, A,
        // A push and leave the window A, A; a following A pushes again. A, A, B does not push and
        // leaves A, B. The first two polls with an empty window don't push. Empty strings from
        // failed parses count as equal. Outside accurate mode, every displayed position pushes.
        if(isAccurateMode){//如果当前为高频率定位模式需过滤
            historyTimes.add(time);
            if(historyTimes.size()<3){
                needPushDw=false;
            }else{
                String firsTime=historyTimes.get(0);
                String secondTime=historyTimes.get(1);
                String thirdTime=historyTimes.get(2);
                if(firsTime.equals(secondTime)&&firsTime.equals(thirdTime)){
                    needPushDw=true;
                }else{
                    needPushDw=false;
                }
                historyTimes.remove(0);
            }
        }else{
            needPushDw=true;
        }
        if(needPushDw){
            pushDw();
        }

        // Sex is read before the async load so the callback can use it as a final local.
        String path=CurDeviceInfo.getInstance().getHeadIconPath();
        final int sex=CurDeviceInfo.getInstance().getSex();
        if(!TextUtils.isEmpty(path)){
            // setDeviceMarker is called inside the callback so the marker snapshot includes the
            // loaded head image rather than the previous one.
            BitmapCacheManager.getInstance(this).loadImage(path, new BitmapCacheManager.RetrieveBitmapListener() {
                
                @Override
                public void onBitmapRetrieve(Bitmap bitmap, String path) {
                    if(bitmap!=null){
                        ivHeadIcon.setImageBitmap(bitmap);
                    }else{
                        if(sex==1){
                            ivHeadIcon.setImageResource(R.drawable.terminal);
                        }else{
                            ivHeadIcon.setImageResource(R.drawable.terminal);
                        }
                    }
                    setDeviceMarker(latLng);
                }
            });
        }else{
            if(sex==1){
                ivHeadIcon.setImageResource(R.drawable.terminal);
            }else{
                ivHeadIcon.setImageResource(R.drawable.terminal);
            }
            setDeviceMarker(latLng);
        }
    }
    
    /**
     * fromView snapshots deviceHeadLayout on each call, so a new head image shows on the next
     * update. An existing marker is moved and re-iconed; otherwise a marker centred on the point
     * with anchor 0.5, 0.5 is added.
     */
    private void setDeviceMarker(LatLng latLng){
        if (mDeviceMarker != null) {
            mDeviceMarker.setIcon(BitmapDescriptorFactory.fromView(deviceHeadLayout));
            mDeviceMarker.setPosition(latLng);
        } else {
            MarkerOptions option = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(deviceHeadLayout)).position(latLng).anchor(0.5f, 0.5f);
            mDeviceMarker=(Marker) mBaiduMap.addOverlay(option);
        }
        // Runs in both branches, so each successful poll re-centres the map on the device at zoom
        // 17.
        mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 17.0f));
    }
    
    /**
     * Requests weather for the device's coordinates and city with today's date as yyyy-MM-dd. The
     * reply's "data" string is parsed into weatherBean only when retCode is "0".
     */
    private void getDeviceLocWeather(LatLng ll,String cityName){
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
        String dateString=format.format(new Date());
        NetWorkManager.getInstance().getWeather(ll.latitude, ll.longitude, cityName, dateString, new NetResult() {
            
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data!=null) {
                    try{
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        if ("0".equals(retCode)) {
                            String weatherData=jo.getString("data");
                            // Assigned even when parsing returns null. A null bean makes the next
                            // successful reverse geocode fetch again, whatever the time.
                            weatherBean=HttpResultParser.paserWeatherBean(weatherData);
                            if(weatherBean!=null&&weatherBean.weatherDataList.size()>0){
                                weatherDetail=weatherBean.weatherDataList.get(0);
                                // Worked example: low "12" and high "20" give "12~20℃". The icon
                                // is hidden when getWeatherDrawble returns -1.
                                String temperatureRange=weatherDetail.low+"~"+weatherDetail.high+"℃";
                                tvDeviceTemperature.setText(temperatureRange);
                                int drawbleId=getWeatherDrawble(weatherDetail.weather);
                                if(drawbleId!=-1){
                                    ivDeviceTemperature.setImageResource(drawbleId);
                                    ivDeviceTemperature.setVisibility(View.VISIBLE);
                                }else{
                                    ivDeviceTemperature.setVisibility(View.GONE);
                                }
                           }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reads battery level and current positioning type for mAck.sn. The battery text and icon are
     * updated on every reply, so a failed reply shows "0%".
     */
    private void getDeviceQ(){
       NetWorkManager.getInstance().queryDeviceQ(mAck.sn, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                // Stays 0 on a null reply, a non-zero retCode or a JSON error, and that 0 maps to
                // the battery_charging icon.
                int elec=0;
                if (data!=null) {
                      try{
                          JSONObject jo = new JSONObject(new String(data));
                          if(jo!=null){
                              String retCode = jo.getString("retCode");
                              String message=jo.getString("message");
                              if ("0".equals(retCode)) {
                                  JSONObject obj=jo.getJSONObject("data");
                                  elec=obj.optInt("elec");
                                  // A missing curPositionType counts as GPS_TYPE, which keeps
                                  // common mode.
                                  curLocationType=obj.optInt("curPositionType",GPS_TYPE);
                                  // WIFI_TYPE selects accurate mode and a 10 s poll; any other
                                  // type gives common mode and a 15 s poll. The change reaches the
                                  // timer on its next reschedule.
                                  isAccurateMode=(curLocationType==WIFI_TYPE)?true:false;
                                  if(isAccurateMode){//精准模式下10s限制1次服务器定位请求
                                      deviceLocationRefreshTime=DEFAULT_ACCURATE_LOCATION_TIME;
                                  }else{
                                      deviceLocationRefreshTime=DEFAULT_COMMON_LOCATION_TIME;
                                  }
                              }else{
                                  ToastUtils.showLong(MonitorActivity.this, message);
                              }
                          }
                      }catch(JSONException e){
                          e.printStackTrace();
                      }
                  }
                tvDevicePower.setText(elec+"%");
                ivDevicePower.setImageResource(getPowerDrawble(elec));
            }
        });
    }

    /**
     * 定位命令
     */
    private void pushDw(){
        // Sends the locate command as form parameters built from mAck. The reply is only logged;
        // success or failure changes no state.
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("serviceType", String.valueOf(13)));
        params.add(new HttpParam("devicetype", String.valueOf(2)));
        params.add(new HttpParam("command", "watch_dw"));
        NetWorkManager.getInstance().locationDevice(params, new NetResult() {

            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data!=null) {
                    try{
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        String message=jo.getString("message");
                        Log.e(TAG,"pushDw:===========================>"+("0".equals(retCode)?"成功":message));
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Needs a shown device marker. The start point is the phone's stored fix and address, which
     * may still be 0 and null if no fix has arrived. The end point is the marker position with
     * whatever text the address view holds.
     */
    private void deviceRoutePlan(){
        if(mDeviceMarker==null){
            return;
        }
        Intent intent = new Intent(this, NaviRoutePlanActivity.class);
        Bundle data=new Bundle();
        data.putString("navigation_start_poi_name","start");
        data.putString("navigation_start_poi_address",mAddress);
        data.putDouble("navigation_start_poi_lat",mLat);
        data.putDouble("navigation_start_poi_lon",mLon);
        data.putString("navigation_end_poi_name","end");
        data.putString("navigation_end_poi_address",tvDeviceLocAddress.getText().toString());
        data.putDouble("navigation_end_poi_lat",mDeviceMarker.getPosition().latitude);
        data.putDouble("navigation_end_poi_lon",mDeviceMarker.getPosition().longitude);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Four actions are registered, but MonitorReceiver acts on action_change_sn alone.
     */
    private void initReceiver() {
        IntentFilter filter=new IntentFilter();
        filter.addAction("action_change_sn");
        filter.addAction("baby_info_change");
        filter.addAction("action_device_repair_fail");
        filter.addAction("action_device_repair_succ");
        ContextUtil.registerPrivateReceiver(this, receiver, filter);
    }

    private void unRegistReceiver() {
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        mApp.startLocation(false);
        // The first poll runs 1 s after resuming, and later ones follow deviceLocationRefreshTime.
        mHandler.postDelayed(updateDevicePosition, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
        mApp.stopLocation();
        // removeCallbacks drops the pending run, so a paused screen does no polling. The next
        // onResume starts one fresh loop.
        mHandler.removeCallbacks(updateDevicePosition);
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate acquired: the receiver, the geocoder, the location handler and
        // the map with its location layer.
        super.onDestroy();
        unRegistReceiver();
        mSearch.destroy();
        mApp.unRegestMyLocationListenerHandler(mHandler);
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
    }
    
    /**
     * Sets the title text; the back button finishes the activity.
     */
    private void initTitleBar() {
        ((TextView)findViewById(R.id.title_tv)).setText(R.string.position_tab_location);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private class MonitorReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if("action_change_sn".equals(action)){
                // Triggers an immediate query outside the timer. If a query is already in flight,
                // the isPositioning guard makes this call return without requesting.
                getDeviceCurLocation();
            }else if("action_device_repair_fail".equals(action)){
                
            }else if("action_device_repair_succ".equals(action)){
                
            }
        }
    }
    
    /**
     * Worked ranges: 81–100 gives battery_100, 61–80 battery_75, 41–60 battery_50 and 21–40
     * battery_20. Everything else, including 0–20, negatives and values above 100, gives
     * battery_charging. For example 85 maps to battery_100 and 15 to battery_charging.
     */
    private int getPowerDrawble(int elec){
        return elec<=100&&elec>80?R.drawable.battery_100:elec<=80&&elec>60?R.drawable.battery_75:elec<=60&&elec>40?R.drawable.battery_50:elec<=40&&elec>20?R.drawable.battery_20:R.drawable.battery_charging;
    }
    
    public int getWeatherDrawble(String weather){
        int resId=-1;
        // Checks run top to bottom and the first match wins, because contains() also matches
        // inside longer descriptions. Descriptions that carry two terms must be tested before the
        // single terms they contain, and a longer name before a shorter one inside it (a grade
        // inside a longer one counts only outside it). Returns -1 for null, empty or unmatched text.
        if(!TextUtils.isEmpty(weather)){
                // Example: a description with both 雷阵雨 and 冰雹 matches here before the single 雷阵雨
                // check further down.
                if(weather.contains("雷阵雨") && weather.contains("冰雹")){
                    resId=R.drawable.leizhenyu_bingbao;
                }else if(weather.contains("小雨")&& weather.contains("中雨")){
                    resId=R.drawable.xiaoyu_zhongyu;
                }else if(weather.contains("中雨")&& weather.contains("大雨")){
                    resId=R.drawable.zhongyu_dayu;
                }else if(weather.contains("大雨")&& weather.contains("暴雨")){
                    resId=R.drawable.dayu_baoyu;
                }else if(weather.replace("大暴雨","").contains("暴雨")&& weather.contains("大暴雨")){
                    resId=R.drawable.baoyu_dabaoyu;
                }else if(weather.replace("特大暴雨","").contains("大暴雨")&& weather.contains("特大暴雨")){
                    resId=R.drawable.dabaoyu_tedabaoyu;
                }else if(weather.contains("小雪")&& weather.contains("中雪")){
                    resId=R.drawable.xiaoxue_zhongxue;
                }else if(weather.contains("中雪")&& weather.contains("大雪")){
                    resId=R.drawable.zhongxue_daxue;
                }else if(weather.contains("大雪")&& weather.contains("暴雪")){
                    resId=R.drawable.daxue_baoxue;
                }else if(weather.contains("雨夹雪")){
                    resId=R.drawable.yujiaxue;
                }else if(weather.contains("小雨")){
                    resId=R.drawable.xiaoyu;
                }else if(weather.contains("中雨")){
                    resId=R.drawable.zhongyu;
                }else if(weather.contains("大雨")){
                    resId=R.drawable.dayu;
                }else if(weather.contains("特大暴雨")){
                    resId=R.drawable.tedabaoyu;
                }else if(weather.contains("大暴雨")){
                    resId=R.drawable.dabaoyu;
                }else if(weather.contains("暴雨")){
                    resId=R.drawable.baoyu;
                }else if(weather.contains("阵雪")){
                    resId=R.drawable.zhenxue;
                }else if(weather.contains("小雪")){
                    resId=R.drawable.xiaoxue;
                }else if(weather.contains("中雪")){
                    resId=R.drawable.zhongxue;
                }else if(weather.contains("大雪")){
                    resId=R.drawable.daxue;
                }else if(weather.contains("暴雪")){
                    resId=R.drawable.baoxue;
                }else if(weather.contains("雾")){
                    resId=R.drawable.wu;
                }else if(weather.contains("冻雨")){
                    resId=R.drawable.dongyu;
                }else if(weather.contains("强沙尘暴")){
                    resId=R.drawable.qiangshachenbao;
                }else if(weather.contains("沙尘暴")){
                    resId=R.drawable.shachenbao;
                }else if(weather.contains("浮尘")){
                    resId=R.drawable.fuchen;
                }else if(weather.contains("扬沙")){
                    resId=R.drawable.yangsha;
                }else if(weather.contains("霾")){
                    resId=R.drawable.wumai;
                }
                else if(weather.contains("多云")){
                    resId=R.drawable.duoyun;
                }
                else if(weather.contains("雷阵雨")){
                    resId=R.drawable.leizhenyu;
                }else if(weather.contains("阵雨")){
                    resId=R.drawable.zhenyu;
                }else if(weather.contains("阴")){
                    resId=R.drawable.yin;
                }else if(weather.contains("晴")){
                    resId=R.drawable.qing;
                }
        }
        return resId;
    }
}
