/*
 * Addresses are null, not empty, when the server omits them; lat and lon default to 0 and fenceId
 * to -1 when missing.
 */
package com.quarirex.crutch.entity;

import java.io.Serializable;

/**
 * A safety fence: fenceId -1 = new; mindType 0 in and out, 1 in, 2 out; status 0 open, 1 closed;
 * mapType 0 Baidu.
 */
public class FenceBaseInfo implements Serializable {

	public int fenceId;
	public int radius;
	public int mindType;
	public double lat;
	public double lon;
	public String desc;
	public String baidu_address;
	public String google_address;
	public int mapType;
	public int status;
}
