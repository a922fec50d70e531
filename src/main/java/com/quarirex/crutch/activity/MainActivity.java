/*
 * Hosts the signed-in main screen. It swaps a home fragment and a user fragment in one container,
 * holds the user bean, and polls the server for the selected device's latest track point while the
 * screen is resumed. Each poll result goes from getDeviceCurLocation through showCurLocation to a
 * battery and mode query and a reverse geocode. The geocode listener then fills in the address
 * and, at most every half hour, the weather. Broadcasts registered in initView and removed in
 * onDestroy drive reloads after a device change, message badges, push views and a global finish.
 * Startup also reconnects when no user or device is known, loads the device list and checks for an
 * app update, which can lead into a download-and-install flow through mHandler.
 */
package com.quarirex.crutch.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quarirex.crutch.App;
import com.quarirex.crutch.R;
import com.quarirex.crutch.entity.AppUpdateEntity;
import com.quarirex.crutch.entity.CurDeviceInfo;
import com.quarirex.crutch.entity.DeviceInfoBean;
import com.quarirex.crutch.entity.DrivingTrackPointsAck;
import com.quarirex.crutch.entity.GpsPointInfo;
import com.quarirex.crutch.entity.LocationInfo;
import com.quarirex.crutch.entity.UserBean;
import com.quarirex.crutch.entity.WeatherBean;
import com.quarirex.crutch.fragment.HomeFragment;
import com.quarirex.crutch.fragment.UserFragment;
import com.quarirex.crutch.networkmanager.HttpResultParser;
import com.quarirex.crutch.networkmanager.NetResult;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.quarirex.crutch.pushmsg.PushMessageManager;
import com.quarirex.crutch.pushmsg.PushViewEventListener;
import com.quarirex.crutch.pushmsg.PushViewType;
import com.quarirex.crutch.service.DataCenterService;
import com.quarirex.crutch.utils.ConfigurationData;
import com.quarirex.crutch.utils.ContextUtil;
import com.quarirex.crutch.utils.DesUtil;
import com.quarirex.crutch.utils.FileUtils;
import com.quarirex.crutch.utils.SPUtils;
import com.quarirex.crutch.utils.ToastUtils;
import com.quarirex.crutch.utils.UserTempData;
import com.quarirex.crutch.utils.mediautils.DownladManager;
import com.quarirex.crutch.utils.mediautils.MediaUitl;
import com.torteren.datacenter.aidl.HttpParam;
import com.torteren.datacenter.entity.UserLoginACK;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private static final String TAG = "MainActivity";
    private Context mContext = this;
    private App mApp;
    private TextView tvTopTitle;
    private ImageView ivHomepage, ivMessage, ivSettings;
    private ImageView ivMsgHasNew, ivSetHasNew;
    private FragmentManager mFragmentManager;
    /**
     * Fragment currently shown in content_frame. It is null until onCreate's first switchContent,
     * and switchContent compares against it to skip switching to the fragment already shown.
     */
    private Fragment mContent;

    private HomeFragment mHomeFragment;             //首页  
    private UserFragment mUserFragment;             //用户中心


    /**
     * User state for the session. It starts as UserBean.getInstance() and is replaced when a
     * set_user_bean broadcast arrives; its sn selects which device every poll, info load and
     * update check asks about.
     */
    public UserBean mAck;
    /**
     * Phone position taken from the App location callback; both stay 0 until the first
     * ACTION_LOCATION_CHANGE message arrives.
     */
    public double mLat = 0;  //当前纬度
    public double mLon = 0;  //当前经度
    public String mCity;
    public String mAddress;
    /**
     * Cleared on the first phone location fix.
     */
    public boolean isFirstLocal = true;

    private boolean needPushDw = true;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the minimum gap between weather requests triggered by
     * reverse-geocode results.
     */
    private static final long WEATHER_INTERVAL = 30 * 60 * 1000;
    /**
     * Last parsed weather response. While it is null, every successful reverse geocode sends a new
     * weather request, whatever the interval.
     */
    private WeatherBean weatherBean;                                //天气bean
    private WeatherBean.WeatherDeatil weatherDetail;
    /**
     * Reverse geocoder created in initView. Its results arrive in listener below, and it is
     * destroyed in onDestroy.
     */
    private GeoCoder mSearch; //获取经纬度的地址

    NotificationManager mDownloadNM;
    Notification mDownloadNotification;

    /**
     * Message codes for mHandler, sent by the download callbacks in upgrade so that install or
     * error handling runs in handleMessage.
     */
    private static final int TYPE_UPDATE_SUCCESS = 2;
    private static final int TYPE_UPDATE_FAILURE = 3;
    /**
     * Notification id cancelled when a download finishes, whether it succeeded or failed.
     */
    private static final int ID_UPDATE = 6001;

    /**
     * Poll intervals in ms for the device position: 10000 when the device reports precise mode,
     * and 15000 otherwise. 15000 is also the default when dw_interval is not stored.
     */
    private static final int DEFAULT_ACCURATE_LOCATION_TIME = 10000;
    private static final int DEFAULT_COMMON_LOCATION_TIME = 15000;


    /**
     * Created on the main thread with no looper argument, so it is bound to the main looper. It
     * receives phone location updates from App and the update-download results, and it runs the
     * updateDevicePosition poll chain.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case App.ACTION_LOCATION_CHANGE:
                    // 手机定位结果
                    LocationInfo info = (LocationInfo) msg.obj;
                    // Copies the phone fix into the public fields. Nothing else is triggered here,
                    // so readers only see the new values when they next read them.
                    mLat = info.lat;
                    mLon = info.lon;
                    mCity = info.city;
                    mAddress = info.addr;
                    if (isFirstLocal) {
                        isFirstLocal = false;
                    }
                    break;

                case TYPE_UPDATE_SUCCESS:
                    if (mDownloadNM != null) {
                        mDownloadNM.cancel(ID_UPDATE);
                    }
                    // The local file path is derived from AppUpdateEntity.packPath each time. The
                    // system installer is opened only when ContextUtil accepts the APK; otherwise
                    // the file is deleted so that a later attempt downloads it afresh.
                    if (ContextUtil.verifyApkAvailability(mContext, MediaUitl.getNetworkDownloadPath(mContext, AppUpdateEntity.getInstance().packPath))) {
                        // 更新版本
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            File apk_file = new File(MediaUitl.getNetworkDownloadPath(mContext, AppUpdateEntity.getInstance().packPath));
                            Log.i(TAG, "apk_file:" + apk_file.getAbsolutePath());
                            // ACTION_VIEW with the package-archive MIME type hands the file to the
                            // system installer. Any exception thrown while building or starting
                            // the intent is only logged.
                            intent.setDataAndType(Uri.fromFile(apk_file), "application/vnd.android.package-archive");
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 删除文件
                        String filePath = MediaUitl.getNetworkDownloadPath(mContext, AppUpdateEntity.getInstance().packPath);
                        // action_upgrade is broadcast only when the deletion succeeded; this
                        // activity's own receiver accepts that action and does nothing with it.
                        boolean delSucc = FileUtils.getInstance().delFile(filePath);
                        if (delSucc) {
                            Intent it = new Intent("action_upgrade");
                            sendBroadcast(it);
                        }
                    }
                    break;
                case TYPE_UPDATE_FAILURE:
                    if (mDownloadNM != null) {
                        mDownloadNM.cancel(ID_UPDATE);
                    }
                    // The download-failure toast is always shown, with a second toast added when
                    // there is no network connection.
                    ToastUtils.showLong(mContext, R.string.download_fail);

                    if (!ContextUtil.isNetworkConnected(mContext)) {
                        ToastUtils.showLong(mContext, R.string.network_connection_is_broken);
                        return;
                    }
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Takes the shared user bean before anything below reads mAck.
        mAck = UserBean.getInstance();
        initView();

        // With no user id or no device serial, it starts the data-centre service, restores the
        // cached bean and logs in again with the stored credentials after decrypting them.
        if (UserBean.getInstance().userId <= 0 || TextUtils.isEmpty(UserBean.getInstance().sn)) {
            // 重连
            startService(new Intent(this, DataCenterService.class));
            UserTempData.assignUserBean(mContext);
            String account = getDecryptByKey("account");
            String password = getDecryptByKey("password");
            // The login request is not awaited, so onCreate continues with the bean as it is now.
            // A later set_user_bean broadcast, when received, replaces mAck.
            NetWorkManager.getInstance().requestLogin(account, password, getApplicationContext());

        }
        // mContent is still null here, so switchContent takes its add-only branch and home becomes
        // the current fragment.
        switchContent(mContent, mHomeFragment);
        ivHomepage.setSelected(true);
        tvTopTitle.setText(R.string.app_name);

        // Caches the bean as it stands, before the serial fallback below is applied.
        UserTempData.cacheUserBean(mContext, mAck);

        // Falls back to the serial held by CurDeviceInfo when the user bean has none, so that the
        // loads below can target a device.
        if (mAck != null && TextUtils.isEmpty(mAck.sn)
                && !TextUtils.isEmpty(CurDeviceInfo.getInstance().getSn())) {
            mAck.sn = CurDeviceInfo.getInstance().getSn();
        }

        // Shows the device panel before the info request returns. The receiver later calls this
        // with false when a device change leaves no serial.
        mHomeFragment.showDeviceInfo(true);
        // These four requests run independently. Their callbacks update the home fragment and
        // CurDeviceInfo in whatever order the responses return.
        loadDeviceInfo(mAck);
        getDeviceCurLocation(mAck);
        getDeviceList(mAck.userId);
        checkUpdate();
    }

    @Override
    public void onClick(View view) {
        // The message tab opens a separate activity and clears the new-message badge without
        // switching fragments. The other two tabs update the selection state and the title, then
        // swap fragments.
        switch (view.getId()) {
            case R.id.mian_msg_layout:
                ivMsgHasNew.setVisibility(View.GONE);
                startActivity(new Intent(this, MsgsActivity.class));
                break;
            case R.id.mian_settings_layout:
                ivMessage.setSelected(false);
                ivHomepage.setSelected(false);
                ivSettings.setSelected(true);
                tvTopTitle.setText(R.string.me_device_manager);
                // Created again only if null. initView already creates both fragments, so the same
                // instance is normally shown again with its state kept.
                if (mUserFragment == null) {
                    mUserFragment = new UserFragment();
                }
                switchContent(mContent, mUserFragment);
                break;
            case R.id.main_homepage_iv:
                ivMessage.setSelected(false);
                ivHomepage.setSelected(true);
                ivSettings.setSelected(false);
                tvTopTitle.setText(R.string.app_name);
                if (mHomeFragment == null) {
                    mHomeFragment = new HomeFragment();
                }
                switchContent(mContent, mHomeFragment);
                break;

            default:
                break;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        mApp.startLocation(false);
        startAutoLocationDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApp.stopLocation();
        stopAutoLocationDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PushMessageManager.getInstance().dismiss();
        unRegistReceiver();
        mApp.unRegestMyLocationListenerHandler(mHandler);

        if (mSearch != null) {
            mSearch.destroy();
        }
    }

    /**
     * 加载不同的fragment显示内容
     *
     * @param from 切换fragment
     * @param to   被切换到fragment
     */
    public void switchContent(Fragment from, Fragment to) {
        // Does nothing when the target is already current. With a current fragment, it hides that
        // fragment and then adds the target if it is not yet added, or shows it again, so hidden
        // fragments keep their views. With no current fragment, it only adds the target. mContent
        // is updated before commit, which is applied asynchronously.
        if (mContent != to) {
            if (null != from) {
                mContent = to;
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                if (!to.isAdded()) { // 先判断是否被add过
                    transaction.hide(from).add(R.id.content_frame, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
                } else {
                    transaction.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
                }
            } else {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.add(R.id.content_frame, to).commit();
                mContent = to;
            }
        }
    }

    /**
     * Must run before the switchContent and loads in onCreate, because those use mFragmentManager,
     * both fragments and the geocoder. onDestroy undoes the location handler, receiver and
     * geocoder set up here.
     */
    private void initView() {
        tvTopTitle = (TextView) findViewById(R.id.top_title_tv);
        ivMessage = (ImageView) findViewById(R.id.main_msg_iv);
        ivHomepage = (ImageView) findViewById(R.id.main_homepage_iv);
        ivSettings = (ImageView) findViewById(R.id.main_settings_iv);
        ivMsgHasNew = (ImageView) findViewById(R.id.main_msg_has_new_iv);
        ivSetHasNew = (ImageView) findViewById(R.id.main_set_has_new_iv);

        findViewById(R.id.mian_msg_layout).setOnClickListener(this);
        ivHomepage.setOnClickListener(this);
        findViewById(R.id.mian_settings_layout).setOnClickListener(this);

        mFragmentManager = getSupportFragmentManager();
        mHomeFragment = new HomeFragment();
        mUserFragment = new UserFragment();


        mApp = (App) getApplication();
        // Registers mHandler for ACTION_LOCATION_CHANGE messages; onDestroy unregisters it.
        mApp.regestMyLocationListenerHandler(mHandler);
        mApp.startLocation(true);
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(listener);
        initReceiver();

        // The stored dw_interval string becomes the first poll interval, defaulting to 15000.
        // getDeviceQ later overwrites it with 10000 or 15000, depending on the mode the device
        // reports.
        deviceLocationRefreshTime = ContextUtil.toInt(ConfigurationData.readSpDataString(mContext, "dw_interval", String.valueOf(DEFAULT_COMMON_LOCATION_TIME)));
    }

    private void initReceiver() {
        // Every action added here needs a branch in MainReceiver.onReceive; an action without a
        // branch is received and silently dropped.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_talk_back");
        filter.addAction("action_has_new_msg");
        filter.addAction("action_change_sn");
        filter.addAction("baby_info_change");
        filter.addAction("action_finish_all_activity");
        filter.addAction("action_push_msg");
        filter.addAction("action_sound_record");
        filter.addAction("action_upgrade");
        filter.addAction("action_device_repair_fail");
        filter.addAction("action_device_repair_succ");
        filter.addAction("set_user_bean");
        // Registered through ContextUtil rather than directly. unRegistReceiver, called from
        // onDestroy, is its only unregistration.
        ContextUtil.registerPrivateReceiver(this, receiver, filter);
    }

    private void unRegistReceiver() {
        unregisterReceiver(receiver);
    }

    /**
     * 接收广播
     */
    class MainReceiver extends BroadcastReceiver {

        /**
         * Dispatches by action string. Several actions only set flags, and some are accepted and
         * deliberately left unhandled.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_change_sn".equals(action)
                    || "baby_info_change".equals(action)) {
                // A device change reloads info and position only when a serial is known; otherwise
                // the home fragment hides the device panel.
                if (mAck != null && !TextUtils.isEmpty(mAck.sn)) {
                    loadDeviceInfo(mAck);
                    getDeviceCurLocation(mAck);
                } else {
                    mHomeFragment.showDeviceInfo(false);
                }
            } else if ("action_has_new_msg".equals(action)) {
                ivMsgHasNew.setVisibility(View.VISIBLE);
            } else if ("action_talk_back".equals(action)) {
                // These two branches only persist has-new flags in SharedPreferences.
                SPUtils.setBooleanValue(MainActivity.this, "discover_talk_has_new", true);
            } else if ("action_sound_record".equals(action)) {
                SPUtils.setBooleanValue(MainActivity.this, "discover_record_has_new", true);
            } else if ("action_finish_all_activity".equals(action)) {
                // loginOut in this class also sends this action, so logging out finishes this
                // activity through here as well.
                finish();
            } else if ("action_push_msg".equals(action)) {// push消息显示view
                // Type 1 opens the offline view and type 30 the passive view. The type defaults to
                // -1 when absent, and any other value is ignored.
                int type = intent.getIntExtra("type", -1);
                String content = intent.getStringExtra("content");
                switch (type) {
                    case 1:
                        showOffline(content);
                        break;
                    case 30:
                        showPassive(content);
                        break;
                }
            } else if ("action_upgrade".equals(action)) {
                // ignore

            } else if ("action_device_repair_fail".equals(action)) {
                // 不处理
            } else if ("action_device_repair_succ".equals(action)) {
                // 不处理
            } else if ("set_user_bean".equals(action)) {
                // Fills the bean from the login result carried as a serializable extra, then
                // reassigns mAck from the singleton and caches it, so later polls use the new
                // serial and user id.
                UserLoginACK ack = (UserLoginACK) intent.getSerializableExtra("data");
                UserBean.getInstance().initData(ack);
                mAck = UserBean.getInstance();
                UserTempData.cacheUserBean(mContext, mAck);
            }
        }
    }

    /**
     * Created at construction, so it already exists when initReceiver registers it.
     */
    private MainReceiver receiver = new MainReceiver();
    /**
     * Delay in ms between device position polls, set from the config in initView and by
     * getDeviceQ.
     */
    private int deviceLocationRefreshTime;//device设备的位置刷新时间
    private boolean isAccurateMode = false;  //定位模式，true：精确定位
    private int curLocationType = 1;//当前位置类型
    /**
     * True while a track query is pending. getDeviceCurLocation returns early while it is set, so
     * a second query is not started on top of one in flight.
     */
    private boolean isPositioning;
    /**
     * Time the last weather request was sent, not the time its response arrived; 0 means none has
     * been sent yet.
     */
    private long lastGetWeatherTime = 0;//上次获取天气的时间

    /**
     * 打开定位设备的方法
     */
    public void startAutoLocationDevice() {
        // The first poll comes after 1000 ms, and each run reschedules itself. onResume and
        // onPause pair this method with stopAutoLocationDevice.
        mHandler.postDelayed(updateDevicePosition, 1000);
    }

    /**
     * 关闭定位设备的方法
     */
    public void stopAutoLocationDevice() {
        // removeCallbacks drops every pending post of updateDevicePosition, ending the chain until
        // the next onResume.
        mHandler.removeCallbacks(updateDevicePosition);
    }

    Runnable updateDevicePosition = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "updateCarPosition============================================>");
            if (mAck != null) {
                getDeviceCurLocation(mAck);
            }
            // Reschedules with the current interval, so a change made by getDeviceQ takes effect
            // from the next poll. The query itself is skipped while a previous one is still
            // pending.
            mHandler.postDelayed(this, deviceLocationRefreshTime);
        }
    };

    /**
     * 推送定位
     */
    private void pushDw() {
        // Sends the watch_dw command for the current user and serial. The callback only logs:
        // success when retCode is "0", otherwise the server's message.
        List<HttpParam> params = new ArrayList<HttpParam>();
        params.add(new HttpParam("userid", String.valueOf(mAck.userId)));
        params.add(new HttpParam("sn", mAck.sn));
        params.add(new HttpParam("serviceType", String.valueOf(13)));
        params.add(new HttpParam("devicetype", String.valueOf(2)));
        params.add(new HttpParam("command", "watch_dw"));
        NetWorkManager.getInstance().locationDevice(params, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));

                        String retCode = jo.getString("retCode"); // 是否成功
                        String message = jo.getString("message"); // 信息
                        Log.e(TAG, "pushDw:" + "===========================>" + (("0".equals(retCode)) ? "成功" : message));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * 获取设备当前位置信息百度信息
     */
    private void getDeviceCurLocation(UserBean ack) {
        // Takes the first returned track point as the device's current position. Every failure
        // ends in unknownCurPosition: no data, a null parse, a non-zero resultCode, an empty list,
        // or a coordinate that is not above 0. A valid point goes to showCurLocation.
        if (isPositioning) {
            return;
        }
        // Without a device serial there is nothing to query.
        if (ack == null || TextUtils.isEmpty(mAck.sn)) {
            return;
        }

        // Set before the request is sent, so a poll or broadcast arriving in the meantime returns
        // at the guard above.
        isPositioning = true;
        final String coord_type = "baidu";
        NetWorkManager.getInstance().queryDriveTrack(ack.sn, coord_type, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                // Cleared first, so every outcome, including all the failure branches, allows the
                // next poll to query again.
                isPositioning = false;
                if (data != null) {
                    DrivingTrackPointsAck info = HttpResultParser.paserDrivingTrackPoint(new String(data));
                    if (info != null) {
                        if (info.resultCode == 0) {
                            if (info.driveTrackPoints.size() > 0) {
                                GpsPointInfo deviceCurPoint = info.driveTrackPoints.get(0);
                                LatLng latLng = new LatLng(deviceCurPoint.lat, deviceCurPoint.lng);
                                // Only strictly positive coordinates count. For example, a point
                                // at 0,0 or one with a negative latitude is shown as an unknown
                                // position.
                                if (deviceCurPoint.lat > 0 && deviceCurPoint.lng > 0) {
                                    showCurLocation(latLng, deviceCurPoint);
                                } else {
                                    unknownCurPosition();
                                }
                            } else {
                                unknownCurPosition();
                            }

                        } else {
                            unknownCurPosition();
                        }

                    } else {
                        unknownCurPosition();
                    }

                } else {
                    unknownCurPosition();
                }
            }
        });
    }

    /**
     * 获取当前设备的电量以及定位方式
     */
    private void getDeviceQ() {
        // Reads battery level and positioning type for mAck.sn. elec starts at 0, so any failure
        // still calls setPower with 0. A curPositionType of 2 selects precise mode and the 10000
        // ms poll interval; any other value, or 1 when it is absent, selects 15000 ms.
        if (mAck != null) {
            NetWorkManager.getInstance().queryDeviceQ(mAck.sn, new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    int elec = 0;
                    if (data != null) {
                        try {
                            JSONObject jo = new JSONObject(new String(data));
                            if (jo != null) {
                                String retCode = jo.getString("retCode"); // 是否成功
                                String message = jo.getString("message"); // 信息
                                if ("0".equals(retCode)) {
                                    JSONObject obj = jo.getJSONObject("data");
                                    elec = obj.optInt("elec");
                                    curLocationType = obj.optInt("curPositionType", 1);
                                    isAccurateMode = 2 == curLocationType ? true : false;
                                    if (isAccurateMode) {//精准定位
                                        deviceLocationRefreshTime = DEFAULT_ACCURATE_LOCATION_TIME;
                                    } else {
                                        deviceLocationRefreshTime = DEFAULT_COMMON_LOCATION_TIME;
                                    }
                                } else {
                                    // A non-zero retCode shows the server's message as a toast and
                                    // leaves the interval unchanged.
                                    ToastUtils.showLong(mContext, message);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    mHomeFragment.setPower(elec);
                }
            });
        }
    }


    /**
     * 获取设备所在位置的天气
     *
     * @param ll
     * @param cityName
     */
    private void getDeviceLocWeather(LatLng ll, String cityName) {
        // Asks for weather at the given coordinates and city, with today's date formatted as
        // yyyy-MM-dd.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        NetWorkManager.getInstance().getWeather(ll.latitude, ll.longitude, cityName, simpleDateFormat.format(new Date()), new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        String retCode = jo.getString("retCode"); // 是否成功
                        if ("0".equals(retCode)) {
                            weatherBean = HttpResultParser.paserWeatherBean(jo.getString("data"));
                            // Only the first entry is shown, as low~high℃; for example, low 12 and
                            // high 20 give 12~20℃. If parsing returns null, weatherBean becomes
                            // null, and the next successful reverse geocode asks again regardless
                            // of the interval.
                            if (weatherBean != null && weatherBean.weatherDataList.size() > 0) {
                                weatherDetail = weatherBean.weatherDataList.get(0);
                                String temperature = weatherDetail.low + "~" + weatherDetail.high + "℃";
                                mHomeFragment.setWeather(temperature, weatherDetail.weather);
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
     * 未知位置
     */
    private void unknownCurPosition() {
        // Every failure path of getDeviceCurLocation ends here.
        mHomeFragment.unknownCurPosition();
    }

    /**
     * 显示定位
     *
     * @param latLng
     * @param deviceCurPoint
     */
    private void showCurLocation(LatLng latLng, final GpsPointInfo deviceCurPoint) {
        // For each valid position, it refreshes the battery level and poll mode, and starts a
        // reverse geocode whose result reaches listener. It also shows the point's devtime,
        // reformatted from yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss. If devtime cannot be parsed, an
        // empty string is shown instead.
        getDeviceQ();
        if (mSearch != null) {
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        }
        String time = "";
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = simpleDateFormat.parse(deviceCurPoint.devtime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHomeFragment.setLocationTime(time);
    }


    /**
     * 获取设备信息
     */
    private void loadDeviceInfo(UserBean ack) {
        if (ack != null) {
            // Fetches details for ack.sn and the user id. On retCode "0" with a parsed bean, it
            // fills the CurDeviceInfo singleton, stores isAdmin as role == 0, and then calls the
            // home fragment's setDeviceInfo. That order ensures the singleton is filled first. Any
            // other response changes nothing.
            NetWorkManager.getInstance().loadDeviceInfo(ack.sn, String.valueOf(ack.userId), new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (data != null) {
                        try {
                            JSONObject obj = new JSONObject(new String(data));
                            if (obj != null) {
                                String retCode = obj.optString("retCode"); //是否成功
                                if ("0".equals(retCode)) {
                                    String dataJson = obj.getString("data");
                                    final DeviceInfoBean info = HttpResultParser.parseDeviceInfo(dataJson);
                                    if (info != null) {
                                        CurDeviceInfo.getInstance().initData(info);

                                        // 保存设备是否是管理员,权限不同显示不同
                                        SPUtils.setBooleanValue(MainActivity.this, "isAdmin", info.getRole() == 0 ? true : false);

                                        mHomeFragment.setDeviceInfo();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取设备列表
     */
    private void getDeviceList(int userId) {
        // Only the first page of up to 50 devices is requested. A successful parse replaces the
        // list in CurDeviceInfo, which showPassive uses to pick a device after an unbind.
        int curPage = 1;
        int pageSize = 50;
        NetWorkManager.getInstance().queryDeviceList(userId, curPage, pageSize, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode"); // 是否成功
                            if ("0".equals(retCode)) {
                                String dataJson = jo.getString("data");
                                List<DeviceInfoBean> tempList = HttpResultParser.parseDeviceList(dataJson);
                                CurDeviceInfo.getInstance().setDeviceList(tempList);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 升级
     */
    private void checkUpdate() {
        // Normalises the installed version name to four digits. Dots are removed, the first four
        // characters are kept, and missing ones are padded with '0'. For example, 1.2.3 becomes
        // 123 and then 1230, and 2.3.4.5.6 becomes 2345. An empty name is sent as it is.
        String versonName = ContextUtil.getAppVersionName(this);

        if (!TextUtils.isEmpty(versonName)) {
            versonName = versonName.replace(".", "");
            StringBuilder sb = new StringBuilder();
            // 前4位
            for (int i = 0; i < 4; i++) {
                if (i < versonName.length()) {
                    sb.append(versonName.charAt(i));
                } else {
                    sb.append("0");
                }
            }
            versonName = sb.toString();
        }

        // The version is sent as a one-element JSON array built by concatenation, for example
        // [{"packType":"115","version":"1230"}].
        String verson = "[" + "{\"packType\":\"" + "115" + "\",\"version\":\"" + versonName + "\"}" + "]";
        NetWorkManager.getInstance().checkUpgrade(mAck.sn, verson, new NetResult() {
            @Override
            public void onResult(int callingId, int reNet, byte[] data) {
                // isForced stays "0" unless an update is offered. The dialog therefore opens only
                // when the first entry has flag "0" and its info has isforced "1".
                String isForced = "0";
                if (data != null) {
                    try {
                        JSONObject jo = new JSONObject(new String(data));
                        if (jo != null) {
                            String retCode = jo.getString("retCode"); // 是否成功
                            if ("0".equals(retCode)) {
                                JSONArray array = jo.getJSONArray("data");
                                if (array != null && array.length() > 0) {
                                    AppUpdateEntity update = AppUpdateEntity.getInstance();
                                    jo = array.getJSONObject(0);
                                    // Per the field comment, flag "0" means an update exists. A
                                    // missing flag defaults to "1", meaning no update, and leaves
                                    // AppUpdateEntity untouched.
                                    String flag = jo.optString("flag", "1"); // 是否更新 1否 0是
                                    if ("0".equals(flag)) {
                                        update.flag = flag;
                                        jo = jo.getJSONObject("info");
                                        update.fileName = jo.optString("fileName");
                                        update.verson = jo.optString("version"); // 版本
                                        update.packPath = jo.optString("packPath");
                                        update.versionDesc = jo.optString("versionDesc");
                                        isForced = jo.optString("isforced", "0");
                                        // 判断是否已经有了该APK是否要删除
                                        PackageInfo info = ContextUtil.getApkInfo(mContext, update.packPath);
                                        if (info != null) {
                                            int curApkVersonCode = info.versionCode;
                                            if (curApkVersonCode < ContextUtil.getAppVersionCode(mContext)) {
                                                FileUtils.getInstance().delFile(MediaUitl.getNetworkDownloadPath(mContext, update.packPath));
                                            }
                                        } else {
                                            FileUtils.getInstance().delFile(MediaUitl.getNetworkDownloadPath(mContext, update.packPath));
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // 强制升级
                if ("1".equals(isForced)) {
                    showForceUpgradeDialog();
                }
            }
        });
    }

    /**
     * Offers only two choices, upgrade or exit. Cancelling calls exitApp, which logs out and
     * finishes this activity.
     */
    private void showForceUpgradeDialog() {
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_message, null);
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(R.string.must_upgrade_msg);
        Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
        Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
        final AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade();
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitApp();
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    public void upgrade() {
        // Downloads packPath through DownladManager and forwards the outcome to mHandler as
        // TYPE_UPDATE_SUCCESS or TYPE_UPDATE_FAILURE, so installing or showing the error happens
        // in handleMessage. Progress is only logged.
        final AppUpdateEntity update = AppUpdateEntity.getInstance();
        // 下载
        DownladManager.getInstance(this).downloadVideo(update.packPath, 3, new DownladManager.VideoCacheManagerDownLoadListener() {
            @Override
            public void onDownLoadSucceed() {
                Log.i(TAG, "onDownLoadSucceed");
                MainActivity.this.mHandler.sendEmptyMessage(MainActivity.TYPE_UPDATE_SUCCESS);
            }

            @Override
            public void onDownLoadFailure() {
                Log.i(TAG, "onDownLoadFailure");
                // 失败后删除文件
                MainActivity.this.mHandler.sendEmptyMessage(MainActivity.TYPE_UPDATE_FAILURE);
                // On failure, the partial file at the download path is also removed, so a retry
                // starts from an empty file.
                if (!TextUtils.isEmpty(update.packPath)) {
                    File file = new File(MediaUitl.getNetworkDownloadPath(mContext, update.packPath));
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }

            @Override
            public void onDonwLoading(int progress) {
                Log.i(TAG, "progress:" + progress);
            }
        });

    }


    // 获取经纬度的地址的监听器
    OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // Runs after each reverseGeoCode call from showCurLocation. On success, it shows the
            // address and refreshes the weather for the result's location and city when none is
            // held or more than 30 minutes have passed. For example, with the last request at
            // 10:00, a result at 10:20 is skipped and one at 10:31 fetches again. On failure, it
            // passes a null address.
            if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                ReverseGeoCodeResult.AddressComponent ac = result.getAddressDetail();
                mHomeFragment.setLocationAddress(result.getAddress());

                long curTime = System.currentTimeMillis();
                if (weatherBean == null || (curTime - lastGetWeatherTime) > WEATHER_INTERVAL) {//如果从来没有获取过tempture或者超过半个小时
                    getDeviceLocWeather(result.getLocation(), ac.city);
                    // Stamped when the request is sent, so a slow response still blocks another
                    // request for 30 minutes unless weatherBean is null.
                    lastGetWeatherTime = curTime;
                }

            } else {
                mHomeFragment.setLocationAddress(null);
            }
        }
    };

    /**
     * Time of the last back press that showed the exit hint. It is 0 at first, so the first press
     * always shows the hint.
     */
    private long oldMillis;

    /**
     * 实现退出方法 判断keyDown的按键代码与后退键代码相等 如果相等， 证明用户点击的就是后退键。 接着获取当前的触发时间
     * 判断两次触发时间是否距离3000ms ，如果小于 则调用finish（）方法 否则提示用户在按一次
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long newMillis = System.currentTimeMillis();
            // A second back press within 3000 ms of the hint cancels all notifications and
            // finishes. Otherwise the time is recorded and the hint shown, and false is returned
            // without calling super.
            if (newMillis - oldMillis <= 3000) {
                hideNotification();
                finish();
                flag = true;
            } else {
                oldMillis = newMillis;
                ToastUtils.showLong(this, R.string.exit_try_again);
                flag = false;
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }


    /**
     * Command and serial from the last passive push. They are kept in fields because the view's
     * listener reads them when the user responds, after showPassive has returned.
     */
    String command = null;
    String sn = null;

    /**
     * 显示被动页
     *
     * @param content
     */
    private void showPassive(String content) {
        String details = null;
        // Reset on each call so that a parse failure cannot leave the previous push's command
        // active.
        command = null;
        sn = null;

        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jo = new JSONObject(content);
                if (jo != null) {
                    // getString throws when a key is missing, so the fields after it stay null.
                    // For example, if command is absent, details is set but type stays null.
                    details = jo.getString("details");
                    command = jo.getString("command");
                    sn = jo.getString("des");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PushViewType type = null;
        // Maps the three known commands to view types; any other command passes a null type to
        // show.
        if ("watch_unBind".equals(command)) {
            type = PushViewType.UNBIND;
        } else if ("watch_bind_device".equals(command)) {
            type = PushViewType.SETGUARDIAN;
        } else if ("watch_become_admin".equals(command)) {
            type = PushViewType.SETADMIN;
        }

        PushMessageManager.getInstance().show(this, type, details, new PushViewEventListener() {
            @Override
            public void onListener(int postion) {
                // On unbind, it removes the device from CurDeviceInfo. If devices remain, the
                // first becomes current and action_change_sn, which this activity also listens
                // for, reloads its data; otherwise the serial is cleared. Becoming admin sets
                // isAdmin only when the push concerns the current serial. The view is dismissed in
                // every case.
                if ("watch_unBind".equals(command)) {
                    // 移除Device
                    CurDeviceInfo.getInstance().delDevice(sn);
                    Log.i(TAG, "main push DeviceList.size = " + CurDeviceInfo.getInstance().getDeviceList().size());
                    // 移除之后,如果还有设备,默认显示第一台
                    if (CurDeviceInfo.getInstance().getDeviceList().size() > 0) {
                        MainActivity.this.mAck.sn = CurDeviceInfo.getInstance().getDeviceList().get(0).getSn();
                        sendBroadcast(new Intent("action_change_sn"));
                    } else {
                        MainActivity.this.mAck.sn = null;
                    }
                } else if ("watch_bind_device".equals(command)) {
                    // 设置监护人,不处理
                } else if ("watch_become_admin".equals(command)) {

                    // 设置管理员
                    if (mAck.sn != null && mAck.sn.equals(sn)) {
                        SPUtils.setBooleanValue(MainActivity.this, "isAdmin", true);
                    }
                }
                PushMessageManager.getInstance().dismiss();
            }
        });
    }

    /**
     * 显示离线页
     */
    private void showOffline(String content) {
        // Uses the pushed text, or, when it is empty, the account_other_device_login string filled
        // with the current HH:mm. Choice 0 turns off auto-login, returns to LoginActivity with
        // CLEAR_TOP and finishes; any other choice runs exitApp.
        String offlineContent = content;

        if (TextUtils.isEmpty(content)) {
            String time = null;
            if (TextUtils.isEmpty(time)) {
                time = new SimpleDateFormat("HH:mm").format(new Date());
            }

            offlineContent = getString(R.string.account_other_device_login, time);
        }

        PushMessageManager.getInstance().show(this, PushViewType.OFFLINE, offlineContent, new PushViewEventListener() {
            @Override
            public void onListener(int postion) {
                if (postion == 0) {
                    ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
                    Intent intent = new Intent(mContext, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    exitApp();
                }
            }
        });
    }

    /**
     * 退出
     */
    protected void exitApp() {
        // Clears notifications and cached user data, then sends changeDevice with "1" for the
        // current serial and user. Logout follows without waiting for that reply.
        hideNotification();
        UserTempData.clearValue(mContext);
        // 通知服务器设备离线
        if (mAck != null) {
            NetWorkManager.getInstance().changeDevice(mAck.sn, "1", mAck.userId, new NetResult() {
                @Override
                public void onResult(int callingId, int reNet, byte[] data) {
                    if (data != null) {
                        try {
                            JSONObject jo = new JSONObject(new String(data));
                            if (jo != null) {
                                String retCode = jo.getString("retCode"); // 是否成功
                                if ("0".equals(retCode)) {
                                    Log.i(TAG, mAck.sn+"设备离线设置成功");
                                } else {
                                    Log.i(TAG, mAck.sn+"设备离线设置失败");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Called straight away, so the changeDevice callback may run after this activity has
        // finished; it only logs.
        loginOut();
    }

    /**
     * 退出登录
     */
    private void loginOut() {
        // Logs out through NetWorkManager and disables auto-login. It then broadcasts
        // action_finish_all_activity, which this activity's receiver also answers with finish().
        NetWorkManager.getInstance().requestLoginOut(this);
        ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
        // 结束所有其他Activity
        Intent intent = new Intent("action_finish_all_activity");
        sendBroadcast(intent);
        finish();
    }
    /**
     * 隐藏通知栏
     */
    private void hideNotification() {
        // Cancels every notification the app has posted, not only the update one.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    /**
     * 获取解密后的字段方法
     *
     * @param key
     * @return
     */
    private String getDecryptByKey(String key) {
        // Reads the stored string for key and decrypts it with DesUtil.DES_KEY. A missing value
        // and a failed decryption both yield an empty string, which onCreate passes to
        // requestLogin unchanged.
        String content = ConfigurationData.readSpDataString(getApplicationContext(), key, "");
        if (!TextUtils.isEmpty(content)) {
            try {
                content = DesUtil.decrypt(content, DesUtil.DES_KEY);
            } catch (Exception e) {
                e.printStackTrace();
                content = "";
            }
        }
        return content;
    }

}
