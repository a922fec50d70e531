// Stand-in for the Baidu location SDK's LocationClient. It hands on to Android's LocationManager
// (network provider, plus GPS when setOpenGps(true)) and, for the address, to the Geocoder kept by
// SDKInitializer. Each fix reaches the registered BDLocationListeners on the main looper. start()
// also hands on the last known position, if any. Coordinates are plain WGS84.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			handOn(location);
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		long span = option.scanSpan < 1000 ? 0 : option.scanSpan;
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, span, 0, fixListener, Looper.getMainLooper());
		if (option.openGps) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, span, 0, fixListener, Looper.getMainLooper());
		}
		requestLocation();
	}

	public void stop() {
		started = false;
		manager.removeUpdates(fixListener);
		handler.removeCallbacksAndMessages(null);
	}

	/** Hands on the last known position (the newer of network and, with setOpenGps(true), GPS), if any. */
	private void requestLocation() {
		Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location gps = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
		if (gps != null && (last == null || gps.getTime() >= last.getTime())) {
			last = gps;
		}
		if (last != null) {
			handOn(last);
		}
	}

	private void handOn(Location location) {
		final BDLocation bd = new BDLocation();
		bd.latitude = location.getLatitude();
		bd.longitude = location.getLongitude();
		bd.radius = location.getAccuracy();
		if (!option.needAddress) {
			post(bd);
			return;
		}
		SDKInitializer.getGeocoder().getFromLocation(bd.latitude, bd.longitude, 1, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				if (!addresses.isEmpty()) {
					bd.city = addresses.get(0).getLocality();
					bd.addrStr = addresses.get(0).getAddressLine(0);
				}
				post(bd);
			}

			@Override
			public void onError(String message) {
				post(bd);
			}
		});
	}

	private void post(final BDLocation bd) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(bd);
				}
				if (started && option.scanSpan < 1000) {
					stop();
				}
			}
		});
	}
}
