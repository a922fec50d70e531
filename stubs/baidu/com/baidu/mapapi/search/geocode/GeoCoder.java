// Stand-in for the Baidu map SDK's GeoCoder. reverseGeoCode hands on to the android.location.Geocoder
// kept by SDKInitializer; the answer reaches the listener later, on the main looper.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class GeoCoder {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	/**
	 * Only onGetReverseGeoCodeResult is ever called here, since this stub has no
	 * geocode(GeoCodeOption), unlike the Baidu SDK's GeoCoder, whose forward geocode answers
	 * through onGetGeoCodeResult.
	 */
	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(option.location);
		SDKInitializer.getGeocoder().getFromLocation(option.location.latitude, option.location.longitude, 1,
				new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				if (!addresses.isEmpty()) {
					result.address = addresses.get(0).getAddressLine(0);
					result.addressDetail.city = addresses.get(0).getLocality();
					result.error = SearchResult.ERRORNO.NO_ERROR;
				}
				answer(result);
			}

			@Override
			public void onError(String message) {
				answer(result);
			}
		});
		return true;
	}

	private void answer(final ReverseGeoCodeResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
