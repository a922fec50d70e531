/*
 * Tells whether a string is a mobile number by matching a precompiled pattern. null returns false
 * instead of throwing.
 */
package com.quarirex.crutch.utils;

import java.util.regex.Pattern;

/**
 * Input checks.
 */
public class ValidationUtils {

	/** A Chinese mobile number: 11 digits starting with 1. */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}
}
