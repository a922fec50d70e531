/*
 * Prepares pictures for upload. getSmallBitmap decodes a picture shrunk by a power of two, and
 * compressLocalPic writes that bitmap as a JPEG into the app cache under a time-stamped name,
 * returning its path or "". Callers later remove such copies with deleteTempFile. galleryAddPic
 * only asks the media scanner to index a file.
 */
package com.quarirex.crutch.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures taken or picked for upload: thumbnail, compressed copy, media scan.
 */
public class PictureUtil {

	/** Start of the names of compressed copies; callers delete files whose path contains it. */
	public static final String COMPRESS_TEMP_FILE_NAME = "compress_temp_";

	/** Longest sides of the thumbnail and of the compressed copy. */
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	private static final int JPEG_QUALITY = 80;

	/** Tells the media scanner about the picture, so galleries show it. */
	public static void galleryAddPic(Context context, String path) {
		// The null MIME types let the scanner infer the type. No callback is given, so the call
		// returns before scanning ends.
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/** The picture decoded at most about 480 x 800, or null when it is no picture. */
	public static Bitmap getSmallBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles only while both halved sides stay at or above the limits: 4000 x
		// 3000 gives 2 (1000 / 750 stops it), so it decodes at 2000 x 1500. When the file can't be
		// read, the bounds are not positive and the loop doesn't run.
		while (options.outWidth / (sampleSize * 2) >= MAX_WIDTH && options.outHeight / (sampleSize * 2) >= MAX_HEIGHT) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes a smaller JPEG copy of the picture into the cache and returns its path, or "" when
	 * the picture could not be read or written.
	 */
	public static String compressLocalPic(Context context, String path) {
		Bitmap bitmap = getSmallBitmap(path);
		if (bitmap == null) {
			return "";
		}
		// The millisecond stamp keeps the names of successive copies apart. The prefix is what
		// callers look for when they delete copies.
		File file = new File(context.getCacheDir(), COMPRESS_TEMP_FILE_NAME + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				// A partly written copy is removed, so no unusable file stays in the cache.
				file.delete();
				return "";
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			file.delete();
			return "";
		} finally {
			CommonHelper.closeQuietly(out);
			// The decoded pixels are freed on every exit, whether or not the write succeeded.
			bitmap.recycle();
		}
	}

	/** Deletes the file at the path, if there is one. */
	public static void deleteTempFile(String path) {
		FileUtils.getInstance().delFile(path);
	}
}
