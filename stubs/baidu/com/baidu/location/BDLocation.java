// Stand-in for the Baidu location SDK's BDLocation: one fix as LocationClient hands it on, taken
// from an android.location.Location (plain WGS84 degrees, not BD09) and, when asked for, the
// android.location.Geocoder address of that point.
package com.baidu.location;

public class BDLocation {

	/** locType of a fix from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** locType of a fix from the network provider. */
	public static final int TypeNetWorkLocation = 161;

	double latitude;
	double longitude;
	float radius;
	int locType;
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

	public int getLocType() {
		return locType;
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
