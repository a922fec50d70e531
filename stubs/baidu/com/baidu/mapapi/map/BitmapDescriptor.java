// Stand-in for the Baidu map SDK's BitmapDescriptor: the image of a marker. It keeps nothing of its
// source (a drawable resource id or a view); nothing is drawn.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
