// Stand-in for the Baidu map SDK's Circle: a radius in metres. Its centre is taken but not used
// (nothing is drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Circle extends Overlay {

	private int radius;

	Circle(int radius) {
		this.radius = radius;
	}

	public void setCenter(LatLng center) {
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}
}
