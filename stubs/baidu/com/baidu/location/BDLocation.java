// Stand-in for the Baidu location SDK's BDLocation: one fix as LocationClient hands it on, taken
// from an android.location.Location (plain WGS84 degrees, not BD09) and, when asked for, the
// android.location.Geocoder address of that point.
package com.baidu.location;

public class BDLocation {

	double latitude;
	double longitude;
	float radius;
	String city;
	String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	/** Locality of the Geocoder address, or null when no address is known. */
	public String getCity() {
		return city;
	}

	/** First address line of the Geocoder address, or null. */
	public String getAddrStr() {
		return addrStr;
	}
}
