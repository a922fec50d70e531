/*
 * The point list starts empty, and the parser clears it on failure, so parsed results always have
 * a list to iterate.
 */
package com.quarirex.crutch.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A track answer: resultCode 0 = OK, mMsg the server's message.
 */
public class DrivingTrackPointsAck {

	public int resultCode;
	public String mMsg;
	public List<GpsPointInfo> driveTrackPoints = new ArrayList<GpsPointInfo>();
}
