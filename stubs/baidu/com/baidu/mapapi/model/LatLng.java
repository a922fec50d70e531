// Stand-in for the Baidu map SDK's LatLng. The real SDK works in BD09 coordinates; this stand-in
// treats every LatLng as plain WGS84 degrees, as android.location gives them.
package com.baidu.mapapi.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
