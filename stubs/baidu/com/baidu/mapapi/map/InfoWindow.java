// Stand-in for the Baidu map SDK's InfoWindow: a view shown on the map for a point. BaiduMap shows
// its view as a child in the middle of the MapView; the point and the offset are not used.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	final View view;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
	}
}
