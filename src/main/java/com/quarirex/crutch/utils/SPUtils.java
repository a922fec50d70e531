/*
 * Gives typed get and set calls over one private SharedPreferences file named sp_utils, which
 * every call opens by name from the given context. Writes use apply, so they reach memory at once
 * and disk later. A read that comes right after a write already sees the new value.
 */
package com.quarirex.crutch.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the screens keep: the admin flag of the current device, new-item flags, listen
 * numbers per user and device.
 */
public class SPUtils {

	private static final String SP_NAME = "sp_utils";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static void setBooleanValue(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).apply();
	}

	public static boolean getBooleanValue(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	/** The stored text, or "" when none. */
	public static String getStringValue(Context context, String key) {
		return getSp(context).getString(key, "");
	}

	public static void setStringValue(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).apply();
	}
}
