// Stand-in for the route RoutePlanSearch finds: its steps in order and its length in metres (the
// sum of the steps). Always NO_ERROR.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Baidu puts getAllStep and getDistance on the WalkingRouteLine items of getRouteLines(), not on
 * the result itself as here.
 */
public class WalkingRouteResult extends SearchResult {

	final List<WalkingStep> steps = new ArrayList<WalkingStep>();
	int distance;

	public List<WalkingStep> getAllStep() {
		return steps;
	}

	public int getDistance() {
		return distance;
	}
}
