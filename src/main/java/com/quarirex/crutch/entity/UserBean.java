/*
 * One shared instance holds the logged-in user's id and current device sn, copied from the login
 * answer by initData. MsgDBOper keys stored messages by both.
 */
package com.quarirex.crutch.entity;

import com.torteren.datacenter.entity.UserLoginACK;

/**
 * The logged-in user: id and current device's sn.
 */
public class UserBean {

	private static UserBean sInstance;

	public int userId;
	public String sn;

	public static synchronized UserBean getInstance() {
		if (sInstance == null) {
			sInstance = new UserBean();
		}
		return sInstance;
	}

	public void initData(UserLoginACK ack) {
		userId = ack.userId;
		sn = ack.sn;
	}
}
