/*
 * Builds the path of the image cache folder under the app's cache directory, creates the folder on
 * every call and returns the path with a trailing separator.
 */
package com.quarirex.crutch.utils;

import android.content.Context;

import java.io.File;

/**
 * Folders the app keeps its files in.
 */
public class PathUtil {

	/** The image disk cache, ending with a separator; made when missing. */
	public static String getImageCachePath(Context context) {
		File dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}
}
