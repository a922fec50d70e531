/*
 * Sets up process-wide services when the app starts: the map SDK, the shared network proxy handed
 * to NetWorkManager, and a location client that asks for a GPS fix with an address every second
 * while started. Each fix goes to MyLocationListener, which copies it into the one shared
 * LocationInfo and posts it to every registered Handler. startLocation, stopLocation and the
 * listener share mLock and the isOneTimes flag, so a one-shot request stops the client after the
 * first result that has a city. Screens must register a Handler to get fixes and unregister it
 * when they go away.
 */
package com.quarirex.crutch;

import android.app.Application;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.quarirex.crutch.entity.LocationInfo;
import com.quarirex.crutch.networkmanager.NetWorkManager;
import com.torteren.datacenter.aidl.IErrorRespone;
import com.torteren.datacenter.network.NetworkCenterProxy;
import com.torteren.datacenter.utils.DataCenterLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class App extends Application {

    public static final String TAG = "Application";
    /**
     * Passed to setNetProxy as it is; nothing in this class puts entries into it.
     */
    private HashMap<String, String> mProperties = new HashMap<String, String>();
    private IErrorRespone iError;
    private NetworkCenterProxy mNetProxy;
    public LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;
    public LocationInfo myLocationInfo;
    /**
     * Copy-on-write lets handlers be added or removed while the listener is iterating, without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Handler> locationListenerHandler = new CopyOnWriteArrayList<Handler>();
    /**
     * The what-code of each location message; its obj is the shared myLocationInfo.
     */
    public final static int ACTION_LOCATION_CHANGE = 6666;

    @Override
    public void onCreate() {
        super.onCreate();
		SDKInitializer.initialize(this);
		initNetWorkManager();
		
		mLocationClient = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); 
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        // Interval in milliseconds between location requests while the client runs.
        int span=1000;
        option.setOpenGps(true);//设置是否使用gps
        option.setScanSpan(span);//设置发起定位请求的间隔
        option.setIsNeedAddress(true);//要求返回地址信息
        mLocationClient.setLocOption(option);
        mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
    }

    // 为true时，收到一次定位结果后即停止定位
    boolean isOneTimes;
    /**
     * Guards isOneTimes, myLocationInfo and start/stop of the client between UI calls and the
     * listener callback.
     */
    Object mLock = new Object();

    /**
     * The flag is set even if the client is already running, so startLocation(true) during a
     * continuous run turns it into a one-shot run that ends after the next fix.
     */
    public void startLocation(boolean isOnceTime) {
        synchronized (mLock) {
            this.isOneTimes = isOnceTime;
            if (mLocationClient != null) {
                if (!mLocationClient.isStarted()) {
                    mLocationClient.start();
                }
            }
        }
    }

    /**
     * Clears one-shot mode and stops only a running client; on a stopped client only the flag
     * changes.
     */
    public void stopLocation() {
        synchronized (mLock) {
            this.isOneTimes = false;
            if (mLocationClient != null) {
                if (mLocationClient.isStarted()) {
                    mLocationClient.stop();
                }
            }
        }
    }
    
    public void regestMyLocationListenerHandler(Handler mHandler){
        locationListenerHandler.add(mHandler);
    }
    
    public void unRegestMyLocationListenerHandler(Handler mHandler){
        locationListenerHandler.remove(mHandler);
    }

    /**
     * 监听函数，有新位置的时候，更新位置信息并通知已注册的Handler
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Fixes without a city are dropped, so they neither reach handlers nor end a one-shot
            // run.
            if (location == null || location.getCity()==null) {
                return;
            }
            synchronized (mLock) {
                // One LocationInfo is reused and overwritten on each fix, so a handler holding its
                // reference later sees the newest values.
                if (myLocationInfo == null) {
                    myLocationInfo = new LocationInfo();
                }
                myLocationInfo.city = location.getCity();
                myLocationInfo.addr = location.getAddrStr();
                myLocationInfo.radius = location.getRadius();
                myLocationInfo.lat = location.getLatitude();
                myLocationInfo.lon = location.getLongitude();
                Iterator<Handler> hIt = locationListenerHandler.iterator();
                while(hIt.hasNext()){
                    hIt.next().obtainMessage(ACTION_LOCATION_CHANGE, myLocationInfo).sendToTarget();
                }
                // Stops after the handlers are notified; the flag stays set until the next
                // startLocation or stopLocation call.
                if (isOneTimes) {
                    mLocationClient.stop();
                }
            }
        }
    }

	private void initNetWorkManager() {
		// The null check makes the proxy and the NetWorkManager wiring happen only once per App
		// instance.
		if (iError == null) {
			iError = new IErrorRespone() {

				@Override
				public void onErrorRespone(int errDeal) {
					if (errDeal == 0xFC) {//relogin
						DataCenterLog.d(TAG, "Relogin");
					} else if (errDeal == 0xFB) {//logout
						DataCenterLog.e(TAG, "LogOut");
					} else {
						DataCenterLog.e(TAG, "onErrorRespone----" + Integer.toHexString(0xFF & errDeal));
					}
				}
			};
			mNetProxy = new NetworkCenterProxy(this, "", "", iError);
		    NetWorkManager mng = NetWorkManager.getInstance();
		    mng.setNetProxy(mNetProxy, mProperties);
		}
	}

	
}
