/*
 * grade reads as 0 when the server's JSON has no grade.
 */
package com.quarirex.crutch.entity;

/**
 * One slot of the family (SOS) numbers or of the white list; sent back as JSON by Gson.
 */
public class Linkman {

	public String alias;
	public String number;
	public int grade;
}
