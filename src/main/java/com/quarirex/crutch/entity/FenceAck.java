/*
 * After a failed parse, retCode is -1 and data is null.
 */
package com.quarirex.crutch.entity;

import java.util.List;

/**
 * The fences of a device; retCode 0 = OK.
 */
public class FenceAck {

	public int retCode;
	public List<FenceInfo> data;
}
