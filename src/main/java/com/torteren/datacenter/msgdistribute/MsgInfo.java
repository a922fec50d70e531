package com.torteren.datacenter.msgdistribute;

/**
 * One push message: its type and its content as the server sent it.
 */
public class MsgInfo {

	public int type;
	public String content;
}
