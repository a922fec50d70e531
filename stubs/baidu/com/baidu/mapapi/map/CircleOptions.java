// Stand-in for the Baidu map SDK's CircleOptions. Centre, stroke and fill are taken but not used
// (nothing is drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {

	private int radius;

	public CircleOptions center(LatLng center) {
		return this;
	}

	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}

	@Override
	Overlay newOverlay() {
		return new Circle(radius);
	}
}
