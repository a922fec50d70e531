/*
 * Reads and writes app settings in one private SharedPreferences file, decrypting DES-encrypted
 * values on read with DesUtil.
 */
package com.quarirex.crutch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's settings: login account and password (DES), auto-login, refresh intervals.
 */
public class ConfigurationData {

	private static final String SP_NAME = "configuration_data";

	private static SharedPreferences getSp(Context context) {
		// Every key lives in the one file named by SP_NAME, private to this app.
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static String readSpDataString(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	/** The DES-encrypted value of the key, decrypted; "" when there is none or it does not decrypt. */
	public static String readSpDecrypted(Context context, String key) {
		String content = readSpDataString(context, key, "");
		if (!TextUtils.isEmpty(content)) {
			try {
				content = DesUtil.decrypt(content, DesUtil.DES_KEY);
			} catch (Exception e) {
				e.printStackTrace();
				// A value that fails to decrypt gives "", the same as a missing one, so callers
				// cannot tell the two apart.
				content = "";
			}
		}
		return content;
	}

	public static void saveSpDataString(Context context, String key, String value) {
		// apply writes to disk in the background, but the new value can be read at once.
		getSp(context).edit().putString(key, value).apply();
	}

	public static boolean readSpDataBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void saveSpDataBoolean(Context context, String key, boolean value) {
		getSp(context).edit().putBoolean(key, value).apply();
	}
}
