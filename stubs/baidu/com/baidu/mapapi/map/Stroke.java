// Stand-in for the Baidu map SDK's Stroke: the outline of a circle. Width and colour are taken but
// not used (nothing is drawn).
package com.baidu.mapapi.map;

public class Stroke {

	public Stroke(int strokeWidth, int color) {
	}
}
