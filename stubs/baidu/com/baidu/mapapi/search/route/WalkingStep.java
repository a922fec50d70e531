// Stand-in for a step of a route found by RoutePlanSearch: from its entrance to its exit, its
// length in metres and its direction in degrees clockwise from north (0-359).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class WalkingStep {

	private final LatLng entrance;
	private final LatLng exit;
	private final int distance;
	private final int direction;

	WalkingStep(LatLng entrance, LatLng exit, int distance, int direction) {
		this.entrance = entrance;
		this.exit = exit;
		this.distance = distance;
		this.direction = direction;
	}

	public LatLng getEntranceLocation() {
		return entrance;
	}

	public LatLng getExitLocation() {
		return exit;
	}

	public int getDistance() {
		return distance;
	}

	public int getDirection() {
		return direction;
	}
}
