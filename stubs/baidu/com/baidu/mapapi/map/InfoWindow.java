// Stand-in for the Baidu map SDK's InfoWindow: a view shown on the map for a point. BaiduMap shows
// its view as a child in the middle of the MapView; the offset is not used.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {

	final View view;
	final LatLng position;

	public InfoWindow(View view, LatLng position, int yOffset) {
		this.view = view;
		this.position = position;
	}
}
