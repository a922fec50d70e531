// Stand-in for the Baidu map SDK's PoiSearch, with a plain searchInCity(city, keyword).
// It hands on to android.location.Geocoder.getFromLocationName (the Geocoder kept by SDKInitializer)
// with "city keyword" (just the keyword when city is empty), at most 10 places; places without a
// position are left out. The answer reaches the listener later, on the main looper.
package com.baidu.mapapi.search.poi;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(String city, String keyword) {
		final PoiResult result = new PoiResult();
		String name = TextUtils.isEmpty(city) ? keyword : city + " " + keyword;
		SDKInitializer.getGeocoder().getFromLocationName(name, 10, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				for (Address a : addresses) {
					if (a.hasLatitude() && a.hasLongitude()) {
						PoiInfo p = new PoiInfo();
						p.name = a.getFeatureName();
						p.address = a.getAddressLine(0);
						p.location = new LatLng(a.getLatitude(), a.getLongitude());
						result.allPoi.add(p);
					}
				}
				if (!result.allPoi.isEmpty()) {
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

	private void answer(final PoiResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
