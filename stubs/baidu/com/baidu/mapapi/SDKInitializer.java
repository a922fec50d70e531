// Stand-in for the Baidu map SDK's SDKInitializer. initialize makes one android.location.Geocoder,
// which the location client and every search of this stand-in use for addresses and place names
// (a test feeds it through Robolectric's ShadowGeocoder).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {

	private static Geocoder geocoder;

	public static void initialize(Context context) {
		geocoder = new Geocoder(context.getApplicationContext());
	}

	/** The Geocoder made by initialize. */
	public static Geocoder getGeocoder() {
		return geocoder;
	}
}
