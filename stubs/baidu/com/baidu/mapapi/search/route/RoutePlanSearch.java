// Stand-in for the Baidu map SDK's RoutePlanSearch, with a plain walkingSearch(from, to). It has no
// road data: the route is the straight line between the two points, split into equal steps of at
// most 500 m (at most 5 steps, at least 1), measured with android.location.Location.distanceBetween.
// The answer reaches the listener later, on the main looper.
package com.baidu.mapapi.search.route;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class RoutePlanSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean walkingSearch(LatLng from, LatLng to) {
		float[] line = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, line);
		int n = Math.max(1, Math.min(5, (int) Math.ceil(line[0] / 500)));
		final WalkingRouteResult result = new WalkingRouteResult();
		LatLng entrance = from;
		for (int i = 1; i <= n; i++) {
			LatLng exit = new LatLng(from.latitude + (to.latitude - from.latitude) * i / n,
					from.longitude + (to.longitude - from.longitude) * i / n);
			float[] step = new float[1];
			Location.distanceBetween(entrance.latitude, entrance.longitude, exit.latitude, exit.longitude, step);
			result.steps.add(new WalkingStep(exit));
			result.distance += Math.round(step[0]);
			entrance = exit;
		}
		result.error = SearchResult.ERRORNO.NO_ERROR;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetWalkingRouteResult(result);
				}
			}
		});
		return true;
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
