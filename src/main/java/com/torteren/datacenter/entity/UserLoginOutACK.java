package com.torteren.datacenter.entity;

/**
 * The logout answer (0x0014).
 */
public class UserLoginOutACK {

	public int mnRet;
}
