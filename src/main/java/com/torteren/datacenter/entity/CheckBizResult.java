package com.torteren.datacenter.entity;

/**
 * The access server's check-in answer: mRet 238 = accepted, with the business address and the session.
 */
public class CheckBizResult {

	public int mRet;
	public int userId;
	public String mSessionId;
	public String mTeaKey;
	public String mBusiIP;
	public int mPort;
}
