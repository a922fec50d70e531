// Stand-in for the Baidu location SDK's LocationClientOption. The location mode and the coordinate
// type are taken but not used: positions stay plain WGS84 as android.location gives them.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean openGps;
	int scanSpan;
	boolean needAddress;

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	/** Also listen to the GPS provider (the network provider is always used). */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** Interval between fixes in ms; below 1000 the client stops after one fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Look up the address (city, address line) of each fix with android.location.Geocoder. */
	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
