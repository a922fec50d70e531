/*
 * Reads the screen width in pixels and turns dip values into pixels, both from the context's
 * display metrics.
 */
package com.quarirex.crutch.utils;

import android.content.Context;

/**
 * Screen size and dip to pixel conversion.
 */
public class DensityUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5.
		return (int) (dpValue * scale + 0.5f);
	}
}
