// Stand-in for the Baidu map SDK's PoiInfo: one place found by PoiSearch, from a Geocoder Address
// (feature name, first address line, position in plain WGS84).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/**
 * Baidu's PoiInfo also has uid, city and phoneNum, which this stub lacks.
 */
public class PoiInfo {

	public String name;
	public String address;
	public LatLng location;
}
