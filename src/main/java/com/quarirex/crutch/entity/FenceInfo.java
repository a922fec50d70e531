/*
 * The parser fills only baseInfo; ll starts null.
 */
package com.quarirex.crutch.entity;

import com.baidu.mapapi.model.LatLng;

/**
 * A fence in the list; ll is set by the list screen.
 */
public class FenceInfo {

	public FenceBaseInfo baseInfo;
	public LatLng ll;
}
