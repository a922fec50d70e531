// Stand-in for the Baidu map SDK's ReverseGeoCodeResult: the address Geocoder found for a point
// (first address line; locality as city), NO_ERROR when one was found, else RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

	/**
	 * Only city is kept here, while Baidu's AddressComponent also has province, district, street
	 * and streetNumber.
	 */
	public static class AddressComponent {
		public String city;
	}

	final LatLng location;
	String address;
	final AddressComponent addressDetail = new AddressComponent();

	ReverseGeoCodeResult(LatLng location) {
		this.location = location;
	}

	public String getAddress() {
		return address;
	}

	/** The point that was looked up. */
	public LatLng getLocation() {
		return location;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}
}
