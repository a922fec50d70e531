// Stand-in for the Baidu map SDK's BitmapDescriptor: the image of a marker, kept as its source (a
// drawable resource id or a view); nothing is drawn.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {

	final int resourceId;
	final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}
}
