/*
 * Missing lat or lng parse as 0, and flag is false in every freshly parsed point.
 */
package com.quarirex.crutch.entity;

/**
 * One track point of a device: times "yyyyMMddHHmmss", locationType 0 LBS, 1 GPS, 2 WIFI. flag is
 * set by the track screen.
 */
public class GpsPointInfo {

	public double lat;
	public double lng;
	public String devtime;
	public String gpstime;
	public int locationType;
	public boolean flag;
}
