/*
 * Stores the user id and the current device sn of UserBean in a private preferences file, and
 * copies them back into the UserBean singleton after a restart. cacheUserBean writes both values,
 * assignUserBean reads them back, and clearValue empties the file. After clearValue,
 * assignUserBean leaves the bean as it is.
 */
package com.quarirex.crutch.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarirex.crutch.entity.UserBean;

/**
 * Keeps the logged-in user's id and current device across runs, so a restarted app can log in
 * again with them.
 */
public class UserTempData {

	private static final String SP_NAME = "user_temp_data";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_SN = "sn";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/** Puts the kept id and device into UserBean; a value never kept leaves the bean's own. */
	public static void assignUserBean(Context context) {
		SharedPreferences sp = getSp(context);
		UserBean bean = UserBean.getInstance();
		bean.userId = sp.getInt(KEY_USER_ID, bean.userId);
		bean.sn = sp.getString(KEY_SN, bean.sn);
	}

	public static void cacheUserBean(Context context, UserBean bean) {
		// Both values go into one editor and one apply, so they are stored together.
		getSp(context).edit().putInt(KEY_USER_ID, bean.userId).putString(KEY_SN, bean.sn).apply();
	}

	public static void clearValue(Context context) {
		getSp(context).edit().clear().apply();
	}
}
