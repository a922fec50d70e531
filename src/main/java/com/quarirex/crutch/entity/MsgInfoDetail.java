/*
 * The first eight fields come from JSON or from MsgDBOper. The last four are never stored, so
 * messages read back from the database have them null or 0.
 */
package com.quarirex.crutch.entity;

/**
 * An alert message of a device; time is "yyyy-MM-dd HH:mm:ss". serviceId marks it read on the
 * server. date, locTime, flag and lineFlag are set by the message list.
 */
public class MsgInfoDetail {

	public String id;
	public String serviceId;
	public int msgType;
	public String lat;
	public String lng;
	public String time;
	public String msgContent;
	public String address;
	public String date;
	public String locTime;
	public int flag;
	public int lineFlag;
}
