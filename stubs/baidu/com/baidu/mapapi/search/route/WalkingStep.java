// Stand-in for a step of a route found by RoutePlanSearch: the point where the step ends.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

/**
 * Baidu's is the nested WalkingRouteLine.WalkingStep and also gives instructions and way points;
 * this stub keeps only the exit point.
 */
public class WalkingStep {

	private final LatLng exit;

	WalkingStep(LatLng exit) {
		this.exit = exit;
	}

	public LatLng getExitLocation() {
		return exit;
	}
}
