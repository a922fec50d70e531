package com.torteren.datacenter.utils;

import android.util.Log;

/**
 * The library's log.
 */
public class DataCenterLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
