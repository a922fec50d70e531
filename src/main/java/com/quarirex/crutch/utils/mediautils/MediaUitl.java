/*
 * Maps a URL to a file in the app's download folder. The folder is on external storage when that
 * is available, else under internal files, and it is created on every call.
 */
package com.quarirex.crutch.utils.mediautils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded files are kept.
 */
public class MediaUitl {

	/**
	 * The local file a URL downloads to: the app's download folder plus the URL's last path
	 * segment.
	 */
	public static String getNetworkDownloadPath(Context context, String url) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
		}
		dir.mkdirs();
		String name = url == null ? null : Uri.parse(url).getLastPathSegment();
		if (name == null || name.length() == 0) {
			// With no usable last segment, the name comes from the URL's hash code; a null URL
			// hashes the text "null".
			name = "download_" + String.valueOf(url).hashCode();
		}
		return new File(dir, name).getAbsolutePath();
	}
}
