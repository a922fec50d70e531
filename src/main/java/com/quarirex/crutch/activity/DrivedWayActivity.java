/*
 * Shows a device's recorded track for one day on a Baidu map and replays it point by point. On
 * create, the activity fetches the days that have records and the device's latest position, then
 * requests the track for the date shown in playback_time_tv. A returned track loses consecutive
 * duplicate points and goes to drawTrackWalk, which places the start, end and device markers and
 * posts DrawRouteRunnable on mHandler. Each run step sends messages back to mHandler to add a
 * segment and a dot, moves the device marker, and reposts itself after the current delay. Date
 * buttons and calendar callbacks lead to requestDriveTrack, which with clearAllOverlay empties the
 * shared overlay fields and lists before a new track; tapping a marker opens an info window whose
 * address comes from a reverse geocode.
 */
package com.quarirex.crutch.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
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
import com.quarirex.crutch.bitmapmanager.BitmapCacheManager;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DrivingTrackPointsAck;
import com.quarirex.crutch.entity.GpsPointInfo;
import com.quarirex.crutch.entity.LocationInfo;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.utils.CommonHelper;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.view.CircleImageView;
import com.quarirex.crutch.view.calendar.CalendarDialog;
import com.quarirex.crutch.view.calendar.OnCalendarListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行驶轨迹
 * 
 */
public class DrivedWayActivity extends BaseActivity implements View.OnClickListener,OnCalendarListener,BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {
    /**
     * Message codes handled by mHandler; DrawRouteRunnable sends PLAY, ADD_POINT, ADD_LINE and
     * STOP, and PAUSE shares the STOP branch.
     */
    private final static int TYPE_DRIVED_WAY_STOP= 1;
    private final static int TYPE_DRIVED_WAY_PAUSE = 2;
    private final static int TYPE_DRIVED_WAY_PLAY= 3;
    private final static int TYPE_DRIVED_WAY_ADD_POINT= 4;
    private final static int TYPE_DRIVED_WAY_ADD_LINE = 5;

    private String TAG = "DrivedWayFragment";


    /**
     * Compared with GpsPointInfo.locationType: GPS_TYPE picks the dot icon in addPointOverlay, and
     * all three pick the type label in showInfoWindow.
     */
    private static final int LBS_TYPE = 0, GPS_TYPE = 1, WIFI_TYPE = 2;
    /**
     * Bundle keys under which each track marker carries its point time and location type, read
     * back in onMarkerClick.
     */
    private static String POINT_TIME = "point_time";
    private static String LOCATION_TYPE = "location_type";
    /**
     * Appended to a "yyyy-MM-dd" date in requestDriveTrack, so a single date spans the whole day
     * from midnight to the last second.
     */
    private static String START_TIME = " 00:00:00";
    private static String END_TIME = " 23:59:59";

    private App application;
    private MapView mapview;
    public BaiduMap baiduMap;
    /**
     * Set only by getCurDeviceLatlng; once it is non-null, setLocationInfo stops recentring the
     * map on the phone's own fix.
     */
    private LatLng mDeviceLatLng = null;// 设备经纬度
    private DrawRouteRunnable mDrawRouteRunnable;

    private  Overlay startOverlay;// 开始点
    BitmapDescriptor mLbsBitmapDescriptor;
    BitmapDescriptor mGpsBitmapDescriptor;

    private OverlayOptions deviceOptions;// 设备头像
    private int mLineColor;// 路径颜色
    private float radius;
    private ProgressBar mProgressBar;
    public View vBabyIcon;
    private CircleImageView ivBabyIcon;

    private View mPlaybackLayout;
    private TextView lastDayTv, nextDayTv, playback_time_tv;
    private String sDate, eDate;
    private Marker endMarker, mDeviceMarker;


    /**
     * Every segment and dot added during playback is kept here, so requestDriveTrack and
     * clearAllOverlay can remove them before a new track is drawn.
     */
    private List<Overlay> lineOverlayList = new ArrayList<Overlay>();
    private List<Overlay> pointOverlayList = new ArrayList<Overlay>();

    private double lat;
    private double lng;
    /**
     * Days that have records, filled by getHasRecordDate and handed by reference to each new
     * CalendarDialog.
     */
    List<String> dates = new ArrayList<String>();
    /**
     * Device sn seen at the last onResume; a different sn on a later resume triggers a full reset.
     */
    private String lastSn = null;

    private ImageView ivContral;

    /**
     * Created while the activity is constructed on the main thread, so its messages and the posted
     * DrawRouteRunnable run where map overlays may be changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 绘制路线
                case TYPE_DRIVED_WAY_ADD_LINE:
                    // msg.obj is a fresh two-point list built by one run step, so each segment
                    // joins the previous point to the current one.
                    lineOverlayList.add(baiduMap.addOverlay(new PolylineOptions().width(8).color(mLineColor).points((List<LatLng>) msg.obj)));
                    break;
                // 正在绘制路线
                case TYPE_DRIVED_WAY_PLAY:
                    ivContral.setImageResource(R.drawable.sound_stop_n);
                    break;
                // 点的overlay
                case TYPE_DRIVED_WAY_ADD_POINT:
                    GpsPointInfo info = (GpsPointInfo) msg.obj;
                    addPointOverlay(info);
                    break;
                // 路线绘制结束、暂停
                case TYPE_DRIVED_WAY_STOP:
                case TYPE_DRIVED_WAY_PAUSE:
                    ivContral.setImageResource(R.drawable.sound_play_n);
                    break;
                // Delivered because onCreate registers this handler with App; the fix only
                // recentres the map until the device position is known.
                case App.ACTION_LOCATION_CHANGE:// 定位信息改变
                    LocationInfo lacInfo = (LocationInfo) msg.obj;
                    setLocationInfo(lacInfo.lat, lacInfo.lon, lacInfo.city, lacInfo.addr, lacInfo.radius);
                    break;
                default:
                    break;
            }
        };
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drivedway);
        initTitleBar();

        mapview=(MapView) findViewById(R.id.mapview);
        baiduMap = mapview.getMap();
        baiduMap.setOnMarkerClickListener(this);
        baiduMap.setOnMapClickListener(this);
        mapview.showZoomControls(false);
        // The geocoder sends reverse-geocode results to listener, which writes the address line of
        // the marker info window.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(listener);

        application = (App) getApplication();
        application.regestMyLocationListenerHandler(mHandler);

        mPlaybackLayout = findViewById(R.id.dw_play_layout);
        lastDayTv = (TextView) findViewById(R.id.last_day_tv);
        nextDayTv = (TextView) findViewById(R.id.next_day_tv);
        playback_time_tv = (TextView) findViewById(R.id.playback_time_tv);
        ivContral = (ImageView) findViewById(R.id.playback_contral);
        mProgressBar = (ProgressBar) findViewById(R.id.play_seek_bar);
        mProgressBar.setProgress(0);
        mSpeedBtn = (Button) findViewById(R.id.playback_speed_btn);
        mSpeedBtn.setOnClickListener(this);

        // One info window view is inflated once and reused for every marker tap; showInfoWindow
        // and the geocode listener rewrite its three text views.
        mInfoWindowV = LayoutInflater.from(this).inflate(R.layout.infowindow_drivedway, null);
        mTimeTv = (TextView) mInfoWindowV.findViewById(R.id.info_time_tv);
        mAddrTv = (TextView) mInfoWindowV.findViewById(R.id.info_address_tv);
        mLocationTypeTv = (TextView) mInfoWindowV.findViewById(R.id.location_type_tv);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        startFormat = new SimpleDateFormat("yyyy-MM-dd");

        // The stored values are step delays in milliseconds for DrawRouteRunnable, so a smaller
        // number replays faster; missing values default to 500, 1000 and 1500.
        speed_height = ContextUtil.toInt(ConfigurationData.readSpDataString(this, "track_quick", "500"));
        speed_middle = ContextUtil.toInt(ConfigurationData.readSpDataString(this, "track_intermediate", "1000"));
        speed_low = ContextUtil.toInt(ConfigurationData.readSpDataString(this, "track_slow", "1500"));
        Log.e("app_config", "speed_height:" + speed_height + "=====" + "speed_middle:" + speed_middle + "=====" + "speed_low:" + speed_low);
        mGpsBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.history_slider_dot);
        mLbsBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.history_point_purple);
        mLineColor = Color.rgb(31, 147, 235);

        // This view is rendered into the device marker icon through
        // BitmapDescriptorFactory.fromView, so a new head image shows only after the icon is
        // rebuilt from it.
        vBabyIcon = LayoutInflater.from(this).inflate(R.layout.layout_device_map_headicon, null);
        ivBabyIcon = (CircleImageView) vBabyIcon.findViewById(R.id.device_head_iv);
        vBabyIcon.findViewById(R.id.device_online_iv).setVisibility(View.GONE);

        // Formatting today with the date-only pattern and parsing it back gives local midnight,
        // the threshold the date watcher uses to hide the next-day button.
        String todayDate = startFormat.format(new Date());
        try {
            todayTimeMillis = startFormat.parse(todayDate).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // 获取有记录的日期和设备当前位置
        if (mAck != null) {
            getHasRecordDate(mAck.sn);
            getCurDeviceLatlng();
        }
        // setListener must run before playback_time_tv is read, because it is what writes today's
        // date into that view.
        setListener();
        String date = playback_time_tv.getText().toString();
        // Loads today's track as soon as the screen opens.
        requestDriveTrack(mAck.sn, date, date);

    }

    /**
     * Local midnight of the day the activity was created, compared with the chosen date in the
     * watcher added by setListener.
     */
    private long todayTimeMillis;

    private void setListener() {
        // Registered before the setText below, so the initial text already runs the check: a
        // chosen date at or after today's midnight hides the next-day button, and an earlier date
        // shows it.
        playback_time_tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                long curChooseDate = 0;
                try {
                    Date date = startFormat.parse(s.toString());
                    curChooseDate = date.getTime();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (curChooseDate >= todayTimeMillis) {
                    nextDayTv.setVisibility(View.INVISIBLE);
                } else {
                    nextDayTv.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // sDate and eDate both hold the opening day; onEnter falls back to them when the calendar
        // returns an empty choice.
        Date date = new Date();
        eDate = startFormat.format(date);
        sDate = startFormat.format(date);
        playback_time_tv.setText(startFormat.format(date));
        playback_time_tv.setOnClickListener(this);
        lastDayTv.setOnClickListener(this);
        nextDayTv.setOnClickListener(this);
        ivContral.setOnClickListener(this);
    }

    /**
     * Keeps the phone's latest fix for getCurDeviceLatlng's fallback; a zero or negative latitude
     * or longitude counts as no fix and never moves the map.
     */
    private void setLocationInfo(double lat, double lng, String city, String addr, float radius) {
        this.lat = lat;
        this.lng = lng;
        this.city = city;
        this.addr = addr;
        this.radius = radius;
        if (mDeviceLatLng == null && lat > 0 && lng > 0) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17));
        }
    }

    /**
     * Only a change of device sn between resumes clears the record dates and the overlays; the
     * first resume just records the sn.
     */
    @Override
    public void onResume() {
        super.onResume();
        application.startLocation(false);
        mapview.onResume();
        if (mAck != null) {
            if (!TextUtils.isEmpty(lastSn) && !lastSn.equals(mAck.sn)) {
                dates.clear();
                getHasRecordDate(mAck.sn);
                clearAllOverlay();
            }
            lastSn = mAck.sn;
        }
    }

    /**
     * Playback halts by clearing the flag and removing the pending post, and the icon switches to
     * play, so toggle resumes from the same index.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDrawRouteRunnable != null) {
            ivContral.setImageResource(R.drawable.sound_play_n);
            mDrawRouteRunnable.stopDraw();
            mHandler.removeCallbacks(mDrawRouteRunnable);
        }
        if (mCalendarDialog != null && mCalendarDialog.isShowing()) {
            mCalendarDialog.dismiss();
        }
        mapview.onPause();
        application.stopLocation();
    }

    @Override
    protected void onDestroy() {
        // Closes any loading indicator opened by requestDriveTrack before the activity goes away.
        CommonHelper.closeProgress();
        super.onDestroy();
        clearAllOverlay();
        // After this, a reverseGeoCode call throws, and showInfoWindow catches that.
        mSearch.destroy();
        mapview.onDestroy();
        application.unRegestMyLocationListenerHandler(mHandler);

    }

    /**
     * Resets the playback bar and removes every overlay of the previous track before the request,
     * so old segments never mix with a new day.
     */
    private void requestDriveTrack(String sn, String startTime, String endTime) {
        mPlaybackLayout.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
        // Dropping the runnable reference makes toggle and the speed button do nothing until
        // drawTrackWalk builds a new one.
        if (mDrawRouteRunnable != null) {
            mDrawRouteRunnable.stopDraw();
            mHandler.removeCallbacks(mDrawRouteRunnable);
            mDrawRouteRunnable = null;
        }
        if (startOverlay != null) {
            startOverlay.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        if (mDeviceMarker != null) {
            mDeviceMarker.remove();
        }
        for (Overlay overlay : lineOverlayList) {
            overlay.remove();
        }
        lineOverlayList.clear();
        for (Overlay overlay : pointOverlayList) {
            overlay.remove();
        }
        pointOverlayList.clear();
        CommonHelper.showProgress(this,getString(R.string.isLoading));
        // For example, a startTime and endTime of the same "yyyy-MM-dd" become that date with "
        // 00:00:00" and " 23:59:59" appended.
        NetWorkManager.getInstance().findTrackHis(sn, new StringBuilder(String.valueOf(startTime)).append(START_TIME).toString(), new StringBuilder(String.valueOf(endTime)).append(END_TIME).toString(), new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                // There are four outcomes: no data or an unparsable reply shows the load-failure
                // toast, a non-zero resultCode shows the server's message, an empty point list
                // shows the no-track toast, and otherwise the track is drawn.
                CommonHelper.closeProgress();
                if (data == null) {
                    ToastUtils.showLong(DrivedWayActivity.this, R.string.df_load_fail);
                } else {
                    DrivingTrackPointsAck driveTrackPointsAck = HttpResultParser.paserDrivingTrackPoint(new String(data));
                    if (driveTrackPointsAck != null) {
                        if (driveTrackPointsAck.resultCode == 0) {
                            List<GpsPointInfo> drivingTrackPoints = driveTrackPointsAck.driveTrackPoints;
                            // Only a non-empty list gets past here, and filterTrackData always
                            // keeps the first point, so drawTrackWalk's get(0) always finds a
                            // point.
                            if (drivingTrackPoints != null && drivingTrackPoints.size() > 0) {
                                mPlaybackLayout.setVisibility(View.VISIBLE);
                                Log.d(TAG, "过滤前size=" +drivingTrackPoints.size());
                                // 去除重合点
                                drawTrackWalk(filterTrackData(drivingTrackPoints));
                                // The calendar is dismissed only after a track is drawn, so it
                                // stays open when the chosen day has no data.
                                if (mCalendarDialog != null) {
                                    mCalendarDialog.dismiss();
                                }
                            } else {
                                ToastUtils.showLong(DrivedWayActivity.this, R.string.df_no_drived_way);
                            }
                        } else {
                            ToastUtils.showLong(DrivedWayActivity.this, driveTrackPointsAck.mMsg);
                        }
                    } else {
                        ToastUtils.showLong(DrivedWayActivity.this, R.string.df_load_fail);
                    }
                }
            }
        });
    }

    /**
     * 过滤路线点，去除重合的
     * 
     * @param points
     * @return
     */
    private List<GpsPointInfo> filterTrackData(List<GpsPointInfo> points) {
        // Removes only consecutive repeats, by exact equality of both coordinates; for example A,
        // A, B, A becomes A, B, A. An empty input gives an empty list.
        List<GpsPointInfo> distancelist = new ArrayList<GpsPointInfo>();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                distancelist.add(points.get(i));
            } else {
                GpsPointInfo lastPoint = points.get(i - 1);
                GpsPointInfo curPoint = points.get(i);
                if (lastPoint.lat != curPoint.lat || lastPoint.lng != curPoint.lng) {
                    distancelist.add(curPoint);
                }
            }
        }
        return distancelist;
    }

    /**
     * 过滤路线点，过滤点满足时间间隔合格的点，但是跳跃间隔较大其步行线路会有跨越目标，跳跃显示。
     * 
     * @param points
     * @return
     */
    private List<GpsPointInfo> filterTrackDataByTimeInterval(List<GpsPointInfo> points) {
        // gpstime strings are read as yyyyMMddHHmmss; when a pair fails to parse, nothing is added
        // and index keeps its value.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        List<GpsPointInfo> tempList = new ArrayList<GpsPointInfo>();
        // A single point is returned as is; an empty list skips the loop and comes back empty.
        if (points.size() == 1) {
            tempList.add(points.get(0));
        } else {
            int length = points.size();
            // index is the anchor compared with the candidate point i + 1; after a kept point it
            // moves to that point, otherwise it moves to point i.
            int index = 0;
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    tempList.add(points.get(i));
                }
                if (i + 1 < length) {
                    GpsPointInfo firstPoint = points.get(index);
                    GpsPointInfo secoundPoint = points.get(i + 1);
                    try {
                        Date firstDate = format.parse(firstPoint.gpstime);
                        long firstInterval = firstDate.getTime();
                        Date secoundDate = format.parse(secoundPoint.gpstime);
                        long secoundInterval = secoundDate.getTime();
                        // Example with times at 0 s, 30 s and 2 min: p1 is 30 s after p0, so it is
                        // dropped and the anchor stays at p0 (i = 0); p2 is 120 s after p0, so it
                        // is kept and becomes the anchor.
                        long interval = secoundInterval - firstInterval;
                        // 时间间隔>半小时
                        if (interval > 1800000) {
                            // 标记为断点
                            secoundPoint.flag = true;
                            tempList.add(secoundPoint);
                            index = i + 1;
                        }
                        // 半小时>时间间隔>1分钟 添加显示
                        else if (interval <= 1800000 && interval > 60000) {
                            tempList.add(secoundPoint);
                            index = i + 1;
                        } else {
                            index = i;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tempList;
    }

    /**
     * 过滤路线点，过滤点满足距离合格的点，但是跳跃间隔较大其步行线路会有跨越目标，跳跃显示。
     * 
     * @param points
     * @return
     */
    private List<GpsPointInfo> filterTrackDataByDistance(List<GpsPointInfo> points) {
        // A single point is returned as is; an empty list comes back empty.
        List<GpsPointInfo> tempList = new ArrayList<GpsPointInfo>();
        if (points.size() == 1) {
            tempList.add(points.get(0));
        } else {
            int length = points.size();
            // Same anchor scheme as the time filter, but the test is a distance over 50 metres
            // from distanceBetweenOrderBy; a point within 50 m is dropped and the anchor moves to
            // point i.
            int index = 0;
            for (int i = 0; i < length; i++) {
                if (i == 0) {
                    tempList.add(points.get(i));
                }
                if (i + 1 < length) {
                    GpsPointInfo firstPoint = points.get(index);
                    GpsPointInfo secoundPoint = points.get(i + 1);
                    if (distanceBetweenOrderBy(firstPoint.lat, firstPoint.lng, secoundPoint.lat, secoundPoint.lng) > 50) {
                        tempList.add(secoundPoint);
                        index = i + 1;
                    } else {
                        index = i;
                    }
                }
            }
        }
        return tempList;
    }

    // 球面两点间距离（米）
    private double distanceBetweenOrderBy(double lat1, double lng1, double lat2, double lng2) {
        // Great-circle distance: the square root below is the chord between the two points on a
        // unit sphere, and 2·asin(chord/2) turns it into the central angle, which is then scaled
        // by R.
        double dd = 0.017453292519943295;// 角度转弧度
        double x1 = lat1 * dd;
        double x2 = lat2 * dd;
        double y1 = lng1 * dd;
        double y2 = lng2 * dd;
        double R = 6.371004E06;// 地球半径（米）
        // Example: two points on the equator one degree of longitude apart give a chord of about
        // 0.017453, an angle of the same size, and about 111,195 m.
        double distance = 2.0 * R * Math.asin(Math.sqrt(2.0 - 2.0 * Math.cos(x1) * Math.cos(x2) * Math.cos(y1 - y2)
                - 2.0 * Math.sin(x1) * Math.sin(x2)) / 2.0);
        return distance;
    }

    /**
     * The caller passes at least one point; with exactly one, the start and end markers sit on the
     * same spot.
     */
    protected void drawTrackWalk(List<GpsPointInfo> points) {
        // Max equals the point count, and the runnable sets progress to the number of points
        // already reached, so a full replay ends with progress equal to max, which toggle checks
        // to rewind.
        mProgressBar.setMax(points.size());
        mPlaybackLayout.setVisibility(View.VISIBLE);
        GpsPointInfo gpi = points.get(0);
        // The extra bundle lets onMarkerClick open the info window for this marker; the device
        // marker has no bundle, so tapping it only recentres the map.
        Bundle extraBundle = new Bundle();
        extraBundle.putString(POINT_TIME, gpi.gpstime);
        extraBundle.putInt(LOCATION_TYPE, gpi.locationType);
        LatLng startLl = new LatLng(gpi.lat, gpi.lng);
        OverlayOptions startOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.point_start_b)).position(startLl).extraInfo(extraBundle);
        startOverlay = baiduMap.addOverlay(startOptions);
        if (points.size() > 1) {
            gpi = points.get(points.size() - 1);
        }
        Bundle endExtraBundle = new Bundle();
        endExtraBundle.putString(POINT_TIME, gpi.gpstime);
        endExtraBundle.putInt(LOCATION_TYPE, gpi.locationType);
        LatLng endLl = new LatLng(gpi.lat, gpi.lng);
        OverlayOptions endOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.point_end_b)).position(endLl).extraInfo(endExtraBundle);
        endMarker = (Marker) baiduMap.addOverlay(endOptions);

        // 添加设备图标
        deviceOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(vBabyIcon)).position(startLl).anchor(0.5f, 0.75f);
        // The device marker starts on the first point and is moved by each run step.
        mDeviceMarker = (Marker) baiduMap.addOverlay(deviceOptions);


        // The head image arrives asynchronously; the marker icon is then rebuilt from vBabyIcon,
        // and a missing bitmap falls back to a built-in image.
        BitmapCacheManager.getInstance(this).loadImage(CurDeviceInfo.getInstance().getHeadIconPath(), new BitmapCacheManager.RetrieveBitmapListener() {

            @Override
            public void onBitmapRetrieve(Bitmap bitmap, String imgName) {
                if (bitmap != null) {
                    ivBabyIcon.setImageBitmap(bitmap);
                } else {
                    if (CurDeviceInfo.getInstance().getSex() == 1) {
                        ivBabyIcon.setImageResource(R.drawable.terminal);
                    } else {
                        ivBabyIcon.setImageResource(R.drawable.terminal);
                    }
                }

                if (mDeviceMarker != null) {
                    mDeviceMarker.setIcon(BitmapDescriptorFactory.fromView(vBabyIcon));
                } else {
                    // If there is no device marker at this point, one is created at the start
                    // point with the same options.
                    deviceOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromView(vBabyIcon)).position(startLl).anchor(0.5f, 0.75f);
                    mDeviceMarker = (Marker) baiduMap.addOverlay(deviceOptions);
                }
            }
        });

        // An animation failure is caught and printed, so playback still starts.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(startLl, 17);
        try {
            baiduMap.animateMapStatus(u);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A new runnable starts at index 0 with the middle delay and is posted without delay, so
        // its first step places the marker at once.
        mDrawRouteRunnable = new DrawRouteRunnable(points);
        mHandler.post(mDrawRouteRunnable);
        ivContral.setImageResource(R.drawable.sound_stop_n);
    }

    /**
     * Each dot carries time and type like the start and end markers; GPS points get one icon and
     * every other type the other, and the overlay is kept for later removal.
     */
    private void addPointOverlay(GpsPointInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString(POINT_TIME, info.gpstime);
        bundle.putInt(LOCATION_TYPE, info.locationType);
        // 添加小点
        LatLng latLng = new LatLng(info.lat, info.lng);
        BitmapDescriptor bitmapDescriptor;
        if (info.locationType == GPS_TYPE) {
            bitmapDescriptor = mGpsBitmapDescriptor;
        } else {
            bitmapDescriptor = mLbsBitmapDescriptor;
        }
        OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmapDescriptor).extraInfo(bundle).anchor(0.5f, 0.5f);
        Overlay overlay = baiduMap.addOverlay(option);
        pointOverlayList.add(overlay);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last_day_tv:
                if (mCalendarDialog != null && mCalendarDialog.isShowing()) {
                    mCalendarDialog.chooseLastDay();
                } else {
                    chooseDay(-1);
                }
                break;
            case R.id.playback_time_tv:
                if (mCalendarDialog != null && mCalendarDialog.isShowing()) {
                    mCalendarDialog.dismiss();
                } else {
                    // A new dialog is built each time, given the current dates list and this
                    // activity as listener for onDateChange and onEnter.
                    mCalendarDialog = new CalendarDialog(this, playback_time_tv, dates, this);
                    mCalendarDialog.showCustomDate(playback_time_tv.getText().toString());
                }
                break;
            case R.id.next_day_tv:
                if (mCalendarDialog != null && mCalendarDialog.isShowing()) {
                    mCalendarDialog.chooseNextDay();
                } else {
                    chooseDay(1);
                }
                break;
            case R.id.playback_contral:
                toggle();
                break;
            // 切换播放速度
            case R.id.playback_speed_btn:
                // Cycles the step delay middle → low → high → middle, with button images labelled
                // 2x, 1x and 3x in that order; removing and reposting applies the new delay at
                // once and also starts stepping if playback was paused.
                if (mDrawRouteRunnable != null) {
                    mHandler.removeCallbacks(mDrawRouteRunnable);
                    if (mDrawRouteRunnable.getSpeed() == speed_height) {
                        mDrawRouteRunnable.setSpeed(speed_middle);
                        mSpeedBtn.setBackgroundResource(R.drawable.btn_speed_2x);
                    } else if (mDrawRouteRunnable.getSpeed() == speed_middle) {
                        mDrawRouteRunnable.setSpeed(speed_low);
                        mSpeedBtn.setBackgroundResource(R.drawable.btn_speed_1x);
                    } else if (mDrawRouteRunnable.getSpeed() == speed_low) {
                        mDrawRouteRunnable.setSpeed(speed_height);
                        mSpeedBtn.setBackgroundResource(R.drawable.btn_speed_3x);
                    }
                    mHandler.post(mDrawRouteRunnable);
                }
                break;
            default:
                break;
        }
    }

    /**
     * flag is the day offset, -1 or 1 from onClick; an empty or unparsable date falls back to
     * today, and Calendar.add carries across month and year ends, so the last day of a month plus
     * one gives the first of the next.
     */
    private void chooseDay(int flag) {
        String curDate = playback_time_tv.getText().toString();
        Calendar cal = Calendar.getInstance();
        Date date = null;
        if (TextUtils.isEmpty(curDate)) {
            date = cal.getTime();
        } else {
            try {
                date = startFormat.parse(curDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (date == null) {
            date = cal.getTime();

        }
        cal.setTime(date);
        cal.add(Calendar.DATE, flag);
        String newDate = startFormat.format(cal.getTime());
        playback_time_tv.setText(newDate);
        requestDriveTrack(mAck.sn, newDate, newDate);
    }
    
    /**
     * Builds "year-month-01" with the month zero-padded to two digits, e.g. 3 becomes 03 and 12
     * stays 12; this only changes the text, which reruns the next-day check, and loads no track.
     */
    @Override
    public void onDateChange(int year, int month) {
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append("-");
        if (String.valueOf(month).length() == 1) {
            sb.append(0);
        }
        sb.append(month);
        sb.append("-");
        sb.append("01");
        playback_time_tv.setText(sb.toString());
    }
    
    @Override
    public void onEnter(String curChooseDate) {
        if (mAck != null) {
            if (!TextUtils.isEmpty(curChooseDate)) {
                playback_time_tv.setText(curChooseDate);
                String startDate = curChooseDate;
                String endDate = curChooseDate;
                requestDriveTrack(mAck.sn, startDate, endDate);
            } else {
                requestDriveTrack(mAck.sn, sDate, eDate);
            }
        }
    }
    
    CalendarDialog mCalendarDialog;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat startFormat;
    private Button mSpeedBtn;
    private long speed_height;
    private long speed_middle;
    private long speed_low;
    
    /**
     * Draws one point per run on mHandler; the index i persists across posts, so pausing with
     * removeCallbacks and posting again continues where it stopped.
     */
    class DrawRouteRunnable implements Runnable {
        private boolean isPlay = false;
        /**
         * Read from the outer field when the runnable is built, so each new track starts at the
         * middle delay.
         */
        private long speed = speed_middle;
        private List<GpsPointInfo> mPoints;
        
        public DrawRouteRunnable(List<GpsPointInfo> points) {
            this.mPoints = points;
        }
        
        public boolean isPlaying() {
            return isPlay;
        }
        
        public void stopDraw() {
            isPlay = false;
        }
        
        public void setSpeed(long speed) {
            this.speed = speed;
        }
        
        public long getSpeed() {
            return speed;
        }
        
        /**
         * Only the index is rewound; segments and dots already on the map stay until
         * requestDriveTrack or clearAllOverlay removes them.
         */
        public void setProgress(int index) {
            if (mPoints != null) {
                i = index;
            }
        }
        
        /**
         * Index of the next point to draw, also used as the progress value after each step.
         */
        int i = 0;
        @Override
        public void run() {
            isPlay = true;
            
            List<LatLng> points = new ArrayList<LatLng>();
            // Example with three points: step 1 (i = 0) only moves the marker, step 2 adds segment
            // p0–p1 and a dot at p1, step 3 adds segment p1–p2 and no dot, and with i = 3 sends
            // STOP.
            if (i < mPoints.size()) {
                // 正在播放
                mHandler.sendEmptyMessage(TYPE_DRIVED_WAY_PLAY);
                final LatLng end = new LatLng(mPoints.get(i).lat, mPoints.get(i).lng);
                if (i > 0) {
                    points.clear();
                    GpsPointInfo info = mPoints.get(i - 1);
                    points.add(new LatLng(info.lat, info.lng));
                    info = mPoints.get(i);
                    points.add(new LatLng(info.lat, info.lng));
                    Message msg = mHandler.obtainMessage();
                    msg.what = TYPE_DRIVED_WAY_ADD_LINE;
                    msg.obj = points;
                    mHandler.sendMessage(msg);
                }
                // The first and last points get no dot, because the start and end markers already
                // mark them.
                if (i != 0 && i != mPoints.size() - 1) {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TYPE_DRIVED_WAY_ADD_POINT;
                    msg.obj = mPoints.get(i);
                    mHandler.sendMessage(msg);
                }
                i++;
                // This runs on the main thread already, so the block executes at once; i has
                // already been incremented, so progress counts the points reached, e.g. 1 after
                // the first step.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (mDeviceMarker != null) {
                            mDeviceMarker.setPosition(end);
                        }
                        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(end));
                        mProgressBar.setProgress(i);
                    }
                });
            }
            // Also reached when a finished runnable is posted again without a rewind, which then
            // only sends STOP.
            if (i >= mPoints.size()) {
                // 播放完毕
                mHandler.sendEmptyMessage(TYPE_DRIVED_WAY_STOP);
                stopDraw();
                return;
            }
            // Schedules the next step after speed milliseconds; stopDraw alone does not cancel
            // this post, so callers also call removeCallbacks.
            mHandler.postDelayed(this, speed);
        }
    };
    
    /**
     * Pauses or resumes the current runnable; resuming hides any open info window and rewinds to
     * the first point when the bar shows the replay finished. Does nothing before a track has been
     * drawn.
     */
    public void toggle() {
        if (mDrawRouteRunnable != null) {
            if (mDrawRouteRunnable.isPlaying()) {
                ivContral.setImageResource(R.drawable.sound_play_n);
                mDrawRouteRunnable.stopDraw();
                mHandler.removeCallbacks(mDrawRouteRunnable);
            } else {
                baiduMap.hideInfoWindow();
                ivContral.setImageResource(R.drawable.sound_stop_n);
                if (mProgressBar.getProgress() == mProgressBar.getMax()) {
                    mDrawRouteRunnable.setProgress(0);
                }
                mHandler.post(mDrawRouteRunnable);
            }
        }
    }
    
    /**
     * Reports false when no track has been drawn.
     */
    public boolean isPlaying() {
        return (mDrawRouteRunnable != null) ? (mDrawRouteRunnable.isPlaying()) : false;
    }
    
    protected GeoCoder mSearch;
    private TextView mAddrTv, mTimeTv, mLocationTypeTv;
    private String city, addr;
    /**
     * Only reverse results are used; a successful one replaces the loading text with the address
     * and reopens the window at the returned location, but only while dot overlays exist.
     */
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
        
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            } else {
            }
            
        }
        
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                if (pointOverlayList.size() > 0) {
                    baiduMap.hideInfoWindow();
                    mAddrTv.setText(result.getAddress());
                   
                    InfoWindow infoWindow = new InfoWindow(mInfoWindowV, result.getLocation(), 0);
                    baiduMap.showInfoWindow(infoWindow);
                }
            }
        }
    };
    private View mInfoWindowV;
    
    /**
     * Shows the window at once with the formatted time, the type label and a loading text, then
     * the reverse geocode callback writes the address; a gpstime in yyyyMMddHHmmss becomes
     * yyyy-MM-dd HH:mm, and a parse failure leaves the time text null.
     */
    private void showInfoWindow(String gpsTime, int locationType, LatLng ll) {
        try {
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
            String time = null;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = format.parse(gpsTime);
                SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                time = displayFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            baiduMap.hideInfoWindow();
            mTimeTv.setText(time);
            // Unknown location types keep the LBS label.
            int locationTypeId = R.string.lbs_location;
            switch (locationType) {
                case LBS_TYPE:
                    locationTypeId = R.string.lbs_location;
                    break;
                case GPS_TYPE:
                    locationTypeId = R.string.gps_location;
                    break;
                case WIFI_TYPE:
                    locationTypeId = R.string.wifi_location;
                    break;
                default:
                    break;
            }
            mLocationTypeTv.setText(locationTypeId);
            mAddrTv.setText(R.string.isLoading);
            InfoWindow infoWindow = new InfoWindow(mInfoWindowV, ll, 0);
            baiduMap.showInfoWindow(infoWindow);
        } catch (Exception e) {
            Log.e(TAG, "当GeoCoder 已经被销毁时，还调用此方法会导致异常!");
        }
        
    }
    
    /**
     * Removes the same overlays as requestDriveTrack, and also hides the info window and rewinds
     * and drops the runnable; called on device change and on destroy.
     */
    private void clearAllOverlay() {
        mProgressBar.setProgress(0);
        mPlaybackLayout.setVisibility(View.GONE);
        baiduMap.hideInfoWindow();
        if (mDrawRouteRunnable != null) {
            mDrawRouteRunnable.stopDraw();
            mDrawRouteRunnable.setProgress(0);
            mHandler.removeCallbacks(mDrawRouteRunnable);
            mDrawRouteRunnable = null;
        }
        if (startOverlay != null) {
            startOverlay.remove();
        }
        if (endMarker != null) {
            endMarker.remove();
        }
        if (mDeviceMarker != null) {
            mDeviceMarker.remove();
        }
        for (Overlay overlay : lineOverlayList) {
            overlay.remove();
        }
        lineOverlayList.clear();
        for (Overlay overlay : pointOverlayList) {
            overlay.remove();
        }
        pointOverlayList.clear();
    }
    
    
    
    /**
     * On a reply whose retCode is "0", the dates list is refilled with the non-empty uploadtime
     * strings; other codes leave it empty, and a null reply leaves it untouched.
     */
    private void getHasRecordDate(String sn) {
        NetWorkManager.getInstance().getDataCurrent(sn, new NetResult() {
            
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                try {
                    if (data != null) {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode");
                        dates.clear();
                        if ("0".equals(retCode)) {
                            JSONArray array = jo.getJSONArray("data");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    String uploadTime = array.getJSONObject(i).optString("uploadtime");
                                    if (!TextUtils.isEmpty(uploadTime)) {
                                        dates.add(uploadTime);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Uses the first point of the reply as the device position; if its coordinates are not both
     * positive, the phone's last fix from setLocationInfo is used instead, and either way the map
     * zooms to level 17 on it.
     */
    private void getCurDeviceLatlng() {
        NetWorkManager.getInstance().queryDriveTrack(mAck.sn, "baidu", new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
                    if (info != null && info.driveTrackPoints != null && info.driveTrackPoints.size() > 0) {
                        GpsPointInfo lastPointInfo = info.driveTrackPoints.get(0);
                        if (lastPointInfo.lat > 0 && lastPointInfo.lng > 0) {
                            mDeviceLatLng = new LatLng(lastPointInfo.lat, lastPointInfo.lng);
                            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(mDeviceLatLng, 17));
                        } else if (lat > 0 && lng > 0) {
                            mDeviceLatLng = new LatLng(lat, lng);
                            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(mDeviceLatLng, 17));
                        }
                    }
                }
            }
        });
    }
    
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Recentres on the tapped marker, and opens the info window only for markers that carry
        // the time and type bundle.
        Bundle bundle = marker.getExtraInfo();
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(marker.getPosition()));
        if (bundle != null) {
            String gpsTime = bundle.getString(POINT_TIME);
            int locationType = bundle.getInt(LOCATION_TYPE);
            showInfoWindow(gpsTime, locationType, marker.getPosition());
        }
        return false;
    }

    
    @Override
    public void onMapClick(LatLng latlng) {
        baiduMap.hideInfoWindow();
    }

    @Override
    public boolean onMapPoiClick(MapPoi arg0) {
        return false;
    }

    /**
     * Sets the title and makes the back button finish the activity.
     */
    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.title_tv);
        tvTitle.setText(R.string.position_tab_track);
        findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DrivedWayActivity.this.finish();
            }
        });
    }

}
